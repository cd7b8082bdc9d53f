/*
 * Binder that keeps the full-package service and returns it from getService, narrowing the return
 * type to that service class.
 */
package hk.teldato.ble;

public class ILBLEManagerFullBinder extends ILBLEManagerBinderInternal {
    public hk.teldato.ble.full.ILBLEManagerService service;

    public ILBLEManagerFullBinder(hk.teldato.ble.full.ILBLEManagerService service) {
        super(service);
        this.service = service;
    }

    @Override
    public hk.teldato.ble.full.ILBLEManagerService getService() {
        return service;
    }
}
