/*
 * Parses raw BLE advertisement bytes into a local name, manufacturer data and a list of service
 * UUIDs. The constructor walks the payload as a sequence of length-type-data structures and files
 * each data block in a map by its type code. It then pulls out the few types it understands. The
 * two UUID helpers share the services list and create it on first use, so it stays null when no
 * service type appears.
 */
package hk.teldato.ble;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ILBLEBroadcast implements Serializable {
    private static final String TAG = "ILBLEBroadcast";
    public final byte[] manufacturerData;
    String localName;
    List<UUID> services;

    public ILBLEBroadcast(byte[] advertisementData) {
        // Keyed by AD type code, so if a type appears twice only the last block seen is kept.
        Map<Integer, ByteBuffer> advertisementMap = new HashMap<>();

        int i =0;
        int len = 0;
        int type = 0;
        // State 0 reads the length byte, state 1 the type byte, and state 2 the len-1 data bytes.
        // Example: 02 01 06 gives len 2, type 0x01 and data {0x06}.
        int state = 0;

        while(i<advertisementData.length) {
            if(state==0) {
                len = advertisementData[i++] & 0xFF;
                if(len==0)
                    break; // Parsing information is done
                state = 1; // next is type
            } else if(state==1) {
                type = advertisementData[i++] & 0xFF; // 1 byte
                state = 2; // next is data, (len-1) x bytes
            } else if(state==2) {
                if(len-1 > advertisementData.length-i)
                    break; // Structure runs past the end of the advertisement
                // The buffer is exactly len-1 bytes, so array() later returns just this
                // structure's data; a length of 1 yields an empty block.
                ByteBuffer data = ByteBuffer.allocate(len-1).put(advertisementData,i,len-1);
                advertisementMap.put(type, data);
                //read the data : (len-1) x bytes
                i += len-1;
                state = 0; // next is len
            }
        }

        ByteBuffer data;

        data = advertisementMap.get(0x09); //Localname
        if(data!=null)
            localName = new String(data.array());

        // Type 0xFF is manufacturer-specific data; the final field is assigned on both branches.
        data = advertisementMap.get(0xFF);
        if(data!=null)
            manufacturerData = data.array();
        else
            manufacturerData = null;

        data = advertisementMap.get(0x02);
        // Types 0x02 and 0x03 are the incomplete and complete lists of 16-bit service UUIDs.
        retreive16bitService(data);
        data = advertisementMap.get(0x03);
        retreive16bitService(data);

        data = advertisementMap.get(0x06);
        retreive128bitService(data);
        data = advertisementMap.get(0x07);
        retreive128bitService(data);
    }

    private void retreive16bitService(ByteBuffer data) {
        if(data!=null) {
            if(services==null)
                services = new ArrayList<>();
            byte[] dataArray = data.array();

            // Only the first UUID of the list is read. Its two bytes are little-endian, so {0x0D,
            // 0x18} gives 0000180d-0000-1000-8000-00805f9b34fb on the Bluetooth base UUID.
            if( dataArray.length >= 2) {
                String uuidString = String.format("0000%02x%02x-0000-1000-8000-00805f9b34fb",
                        dataArray[1],
                        dataArray[0]);

                services.add(UUID.fromString(uuidString));
            }
        };
    }

    private void retreive128bitService(ByteBuffer data) {
        if(data!=null) {
            if(services==null)
                services = new ArrayList<>();
            byte[] dataArray = data.array();

            if( dataArray.length >= 16) {
            // The bytes are printed in reverse because a 128-bit UUID is sent little-endian; only
            // the first 16 bytes are used.
            String uuidString = String.format("%02x%02x%02x%02x-%02x%02x-%02x%02x-%02x%02x-%02x%02x%02x%02x%02x%02x",
                    dataArray[15], //00
                    dataArray[14], //01
                    dataArray[13], //02
                    dataArray[12], //03
                    dataArray[11], //04
                    dataArray[10], //05
                    dataArray[9], //06
                    dataArray[8], //07
                    dataArray[7], //08
                    dataArray[6], //09
                    dataArray[5], //10
                    dataArray[4], //11
                    dataArray[3], //12
                    dataArray[2], //13
                    dataArray[1], //14
                    dataArray[0]); //15

            services.add(UUID.fromString(uuidString));
        }
        };
    }

    public List<UUID> getServices() {
        return services;
    }
}
