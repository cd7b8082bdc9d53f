/*
 * Service subclass that installs an ILBLEManagerFullBinder as its binder after base creation.
 */
package hk.teldato.ble.full;

import hk.teldato.ble.ILBLEManagerFullBinder;

public class ILBLEManagerService extends hk.teldato.ble.ILBLEManagerService {
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		binder = new ILBLEManagerFullBinder(this);
	}
	
}
