package teldato.hk.ingenium.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The lamp's CS keys merged into an image before it is sent. */
@RunWith(RobolectricTestRunner.class)
public class OTAUpdateManagerTest {

    private static CskeyItem key(int offset, int... value) {
        CskeyItem key = new CskeyItem("key", 1, offset, value.length);
        for (int i = 0; i < value.length; i++) {
            key.value[i] = (byte) value[i];
        }
        return key;
    }

    @Test
    public void eachKeyReplacesItsBytesOfTheImageAndAKeyPastItsEndRefusesIt() {
        ArrayList<CskeyItem> keys = new ArrayList<>(Arrays.asList(key(1, 0xA1, 0xA2), key(4, 0xB1)));
        byte[] image = {0, 1, 2, 3, 4, 5};
        assertArrayEquals(new byte[] {0, (byte) 0xA1, (byte) 0xA2, 3, (byte) 0xB1, 5}, OTAUpdateManager.mergeCsKeys(image, keys));
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 5}, image);

        keys.add(key(5, 0xC1, 0xC2));
        assertNull(OTAUpdateManager.mergeCsKeys(image, keys));
    }
}
