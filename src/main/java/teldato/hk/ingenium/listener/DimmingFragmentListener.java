/*
 * Single callback that receives a chosen Device.DimmingCurve value.
 */
package teldato.hk.ingenium.listener;

import teldato.hk.ingenium.database.Device;

public interface DimmingFragmentListener {
    void onDimmingCurveChosen(Device.DimmingCurve dimmingCurve);
}
