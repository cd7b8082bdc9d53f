// Stand-in for Fabric (io.fabric.sdk.android, served by no public registry): with() starts no kits,
// so no crash reports are sent.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Kit... kits) {
    }
}
