package teldato.hk.ingenium.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

/**
 * Contains information about network setting such as Network ID as well
 * as access authorization.
 */
@Table(name = "Config")
public class Config extends Model {

    public static int UNKNOWN_ID = -1;

    /**
     * Returns the single Config row, creating and saving a default one when the table is empty, so
     * it never returns null.
     */
    public static Config getConfig() {
        Config config = new Select().
                from(Config.class).
                executeSingle();
        if (config == null) {
            config = new Config();
            config.save();
        }

        return config;
    }

    /**
     * Copies every field onto the stored row rather than saving newConfig, keeping one row; a null
     * argument changes nothing.
     */
    public static void setConfig(Config newConfig) {
        Config config = getConfig();
        if (newConfig != null) {
            config.setConfigId(newConfig.getConfigId());
            config.setNextDeviceIndex(newConfig.getNextDeviceIndex());
            config.setNextGroupIndex(newConfig.getNextGroupIndex());
            config.setAuthRequired(newConfig.getAuthRequired());
            config.setNetworkID(newConfig.getNetworkID());
            config.save();
        }
    }

    @Column(name = "authRequired")
    int authRequired;



    @Column(name = "configId")
    int configId;

    @Column(name = "nextDeviceIndex")
    int nextDeviceIndex;

    @Column(name = "nextGroupIndex")
    int nextGroupIndex;

    @Column(name = "networkId")
    String networkID;

    public Config() {
        this.configId = UNKNOWN_ID;
        //the default device id is 0x00008000
        this.nextDeviceIndex = Device.DEVICE_ADDR_BASE;
        this.nextGroupIndex = 0;
    }

    public Config(int configId, int deviceIndex, int groupIndex, String networkId, boolean authRequired) {
        this.configId = configId;
        this.nextDeviceIndex = deviceIndex;
        this.nextGroupIndex = groupIndex;
        this.networkID = networkId;
        this.authRequired = (authRequired) ? 1 : 0;
    }

    public int getAuthRequired() {
        return this.authRequired;
    }

    public void setAuthRequired(int authRequired) {
        this.authRequired = authRequired;
    }

    public int getConfigId() {
        return configId;
    }

    public void setConfigId(int configId) {
        this.configId = configId;
    }

    public int getNextDeviceIndex() {
        return nextDeviceIndex;
    }

    public void setNextDeviceIndex(int nextDeviceIndex) {
        this.nextDeviceIndex = nextDeviceIndex;
    }

    public int getNextGroupIndex() {
        return this.nextGroupIndex;
    }

    public void setNextGroupIndex(int nextGroupIndex) {
        this.nextGroupIndex = nextGroupIndex;
    }

    public String getNetworkID() {
        return networkID;
    }

    public void setNetworkID(String networkId) {
        this.networkID = networkId;
    }

    /**
     * Returns the current group index and advances it by 128 before saving, so successive groups
     * get 0, 128, 256 and so on.
     */
    public int getNextGroupIndexAndIncrement() {
        int id = this.nextGroupIndex;
        this.nextGroupIndex += Group.GROUP_INCREMENT;
        this.save();
        return id;
    }

    /**
     * Rebuilds the next ids from the highest stored device mesh id and group id, never going below
     * the defaults 0x00008000 and 0. For devices the maximum itself is stored (its user adds 1);
     * for groups the id 128 above the highest, which getNextGroupIndexAndIncrement hands out as is.
     */
    public void setSettingNextIds() {
        int startDeviceId = Device.DEVICE_ADDR_BASE;
        int startGroupId = Group.GROUP_ADDR_BASE;
        List<Device> bulbs = Device.getAll();
        List<Group> groups = Group.getAll();
        for (int i = 0; i < bulbs.size();  i++) {
            if (startDeviceId < bulbs.get(i).getMeshDeviceId()) {
                startDeviceId = bulbs.get(i).getMeshDeviceId();
            }
        }
        for (int i = 0; i < groups.size(); i++) {
            if (startGroupId < groups.get(i).getgId()) {
                startGroupId = groups.get(i).getgId();
            }
        }

        setNextDeviceIndex(startDeviceId);
        setNextGroupIndex(groups.isEmpty() ? startGroupId : startGroupId + Group.GROUP_INCREMENT);
        save();

    }
}
