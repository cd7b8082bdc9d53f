/*
 * Checks that a low-energy scan on the default adapter reports one device to its callback, with
 * its address, name, signal strength and scan record.
 */
package hk.teldato.bluetooth;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BluetoothAdapterTest {

    @Test
    public void leScanReportsTheSimulatedDevice() {
        final List<String> found = new ArrayList<>();
        BluetoothAdapter.getDefaultAdapter().startLeScan(new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                found.add(device.getAddress() + " " + device.getName() + " " + rssi + " " + scanRecord.length);
            }
        });
        // Nothing waits after startLeScan, so the device must be reported before that call
        // returns; a second report would fail the singletonList comparison.
        assertEquals(Collections.singletonList("12:34:56:78:12:34 Neonlite -90 0"), found);
    }
}
