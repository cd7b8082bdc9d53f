/*
 * Pairs a raw appearance byte code with a short display name for a scanned device.
 */
package teldato.hk.ingenium.other;

public class Appearance {
    public byte[] mAppearanceCode;
    public String mShortName;

    public Appearance(byte[] appearanceCode, String shortName) {
        mAppearanceCode = appearanceCode;
        mShortName = shortName;
    }
}
