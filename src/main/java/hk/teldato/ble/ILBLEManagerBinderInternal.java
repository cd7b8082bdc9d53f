/*
 * Base service binder; it drops the passed service and returns null unless a subclass overrides
 * getService.
 */
package hk.teldato.ble;

import android.os.Binder;

class ILBLEManagerBinderInternal extends Binder {

    public ILBLEManagerBinderInternal(ILBLEManagerService service) {
    }

    // Subclasses supply the actual service.
    public ILBLEManagerService getService() {
        return null;
    }
}
