/*
 * Package-visible bundle of UUID and name filters, a Handler, a start-scan flag and an id, which
 * defaults to empty.
 */
package hk.teldato.ble;

import android.os.Handler;

import java.util.List;
import java.util.UUID;

public class ILBLEServiceConnection {
    List<UUID> uuidList;
    List<String> nameList;
    Handler handler;
    boolean shouldStartScan;
    String id = "";
}
