/*
 * Power on/off state of a device, starting as OFF, with a copy that carries both the known flag
 * and the power state.
 */
package teldato.hk.ingenium;

import com.calterex.mesh.PowerModelApi;

public class PowState extends DeviceState {
    PowerModelApi.PowerState mPowerState;

    public PowState() {
        super();
        mPowerState = PowerModelApi.PowerState.OFF;
    }

    public PowState(PowState state) {
        super(state);
        mPowerState = state.mPowerState;
    }

    @Override
    public DeviceState deepCopy() {
        // The copy shares the enum value, which needs no cloning since enum constants are single
        // instances.
        PowState copy = new PowState(this);
        copy.setPowerState(mPowerState);
        return copy;
    }

    public StateType getType() {
        return StateType.POWER;
    }

    public PowerModelApi.PowerState getPowerState() {
        return mPowerState;
    }

    public void setPowerState(PowerModelApi.PowerState state) {
        mPowerState = state;
    }

    /**
     * Maps OFF to 0 and every other value, including null, to 1.
     */
    public int getPower() {
        if (mPowerState == PowerModelApi.PowerState.OFF) {
            return 0;
        }
        else {
            return 1;
        }
    }
}
