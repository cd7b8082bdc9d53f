/*
 * Records a scanned device's uuid, its hash, an optional appearance and when it was last seen. The
 * constructor stamps the current time and updated() refreshes it. isInfoValid() counts the entry
 * as fresh for 15 seconds after the last stamp.
 */
package teldato.hk.ingenium.other;

public class ScanInfo { // info about a scanned device and when it was last seen
    private static final long TIME_SCAN_INFO_VALID_MS = 15000;  // scan info valid time (ms)

    public String uuid;
    public int uuidHash;
    public Appearance appearance;
    public boolean isTick;
    public long timeStamp;
    public ScanInfo(String uuid, int uuidHash)
    {
        this.uuid = uuid;
        this.uuidHash = uuidHash;
        isTick = false;
        updated();
    }
    public void updated()
    {
        timeStamp = System.currentTimeMillis();
    }
    public void setAppearance(Appearance newAppearance)
    {
        appearance = newAppearance;
    }
    public boolean isInfoValid()
    {
        // For example, an entry stamped at 1000 ms stays valid until just before 16000 ms; the
        // strict < makes an age of exactly 15000 ms stale.
        return (System.currentTimeMillis() - timeStamp) < TIME_SCAN_INFO_VALID_MS;
    }
    public Appearance getAppearance()
    {
        return appearance;
    }
}
