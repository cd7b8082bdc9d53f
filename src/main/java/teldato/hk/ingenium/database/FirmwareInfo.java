/*
 * Keeps one row per device type with the firmware file name, version and download status; several
 * types can point at the same file. getFirmwareInfoByType inserts a default row for a type it has
 * not seen. Download status is set per file name across every row that uses that name. The
 * filename queries turn rows into lists of names.
 */
package teldato.hk.ingenium.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

@Table(name = "FirmwareInfo")
public class FirmwareInfo extends Model {
    /**
     * deviceType values used as the lookup key in getFirmwareInfoByType and getFirmwareInfo.
     */
    public static final String TYPE_STDW = "STDW";
    public static final String TYPE_DTW = "DTW";
    public static final String TYPE_CCT = "CCT";
    public static final String TYPE_RGBW = "RGBW";
    public static final String TYPE_REMOTE = "Remote";
    public static final String TYPE_WALL_PANEL = "WallPanel";
    //status is 0 if firmware has not been downloaded
    public static final int STATUS_NOT_DOWNLOAD = 0;
    public static final int STATUS_DOWNLOADED = 1;

    @Column(name = "deviceType")
    public String deviceType;

    @Column(name = "version")
    public String version;

    @Column(name = "filename")
    public String filename;

    @Column(name = "status")
    //if 0, the file has not been downloaded
    public int status;

    public FirmwareInfo() {
        super();
    }

    /**
     * A new type starts pointing at "default.json" with version "0" and is marked not downloaded,
     * so it shows up in the undownloaded queries until its status is updated.
     */
    public FirmwareInfo(String type) {
        super();
        this.deviceType = type;
        this.filename = "default.json";
        this.version = "0";
        this.status = STATUS_NOT_DOWNLOAD;
    }

    public static List<FirmwareInfo> getAllFirmwareInfo() {
        return new Select().
                from(FirmwareInfo.class).
                execute();
    }

    /**
     * Unlike getFirmwareInfo, which returns null for an unknown type, this saves and returns a
     * default row.
     */
    public static FirmwareInfo getFirmwareInfoByType(String deviceType) {
        FirmwareInfo firmwareInfo = new Select().
                from(FirmwareInfo.class).
                where("deviceType = ?", deviceType).
                executeSingle();
        if (firmwareInfo == null) {
            firmwareInfo = new FirmwareInfo(deviceType);
            firmwareInfo.save();
        }
        return firmwareInfo;
    }

    /**
     * Grouping by filename gives one row per file name, whatever its status; no order is set.
     */
    public static ArrayList<String> getFilenameList() {
        List<FirmwareInfo> firmwareInfos = new Select().distinct().
                from(FirmwareInfo.class).groupBy("filename").
                execute();
        ArrayList<String> filenames = new ArrayList<>();
        for (int i = 0; i < firmwareInfos.size(); i++) {
            filenames.add(firmwareInfos.get(i).filename);
        }
        return filenames;

    }

    /**
     * Removes duplicates with contains, so each name appears once, in the order its first row came
     * back.
     */
    public static ArrayList<String> getUnDownloadFilenames() {
        List<FirmwareInfo> firmwareInfos = new Select().
                from(FirmwareInfo.class).
                where("status = ?", STATUS_NOT_DOWNLOAD).
                execute();
        ArrayList<String> filenames = new ArrayList<>();
        for (int i = 0; i < firmwareInfos.size(); i++) {
            String name = firmwareInfos.get(i).filename;
            if (!filenames.contains(name)) {
                filenames.add(name);
            }
        }
        return filenames;
    }

    /**
     * Sets the same status on every row that shares the file name, so all types using that file
     * change together; a name with no rows changes nothing.
     */
    public static void updateFirmwareDownloadStatus(String filename, boolean isDownloaded) {
        List<FirmwareInfo> needDownloadFWs = new Select().
                from(FirmwareInfo.class).
                where("filename = ?", filename).
                execute();
        for (int j = 0; j < needDownloadFWs.size(); j++) {
            FirmwareInfo fw = needDownloadFWs.get(j);
            fw.status = (isDownloaded) ? STATUS_DOWNLOADED : STATUS_NOT_DOWNLOAD;
            fw.save();
        }
    }

    public static ArrayList<FirmwareInfo> getFirmwareInfoByName(String name) {
        List<FirmwareInfo> firmwareInfos = new Select().
                from(FirmwareInfo.class).
                where("filename = ?", name).
                execute();
        return new ArrayList<FirmwareInfo>(firmwareInfos);
    }

    /**
     * Returns whole rows rather than names, so a file name shared by several types appears once
     * for each of them.
     */
    public static ArrayList<FirmwareInfo> getUnDownloadedFirmware() {
        List<FirmwareInfo> firmwareInfos = new Select().
                from(FirmwareInfo.class).
                where("status = ?", STATUS_NOT_DOWNLOAD).
                execute();
        return new ArrayList<FirmwareInfo>(firmwareInfos);
    }


    /**
     * Returns null when the type has no row and never inserts one.
     */
    public static FirmwareInfo getFirmwareInfo(String type) {
        return new Select().
                from(FirmwareInfo.class).
                where("deviceType = ?", type).
                executeSingle();
    }
}
