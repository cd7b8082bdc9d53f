/*
 * Records a number for each pair of device id and model id. The device is referenced by a plain
 * int rather than a Device row, so lookups and deletes filter on that int directly.
 * deleteModelNumInDevice matches it against a device's mesh id.
 */
package teldato.hk.ingenium.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "ModelNum")
public class ModelNum extends Model {

    /**
     * A plain int with no foreign key, so deleting a Device does not cascade here;
     * deleteModelNumInDevice has to be called.
     */
    @Column(name = "deviceId")
    int deviceId;

    /**
     * The field modelNum maps to the column "modelId", which is the name the queries below use.
     */
    @Column(name = "modelId")
    int modelNum;

    @Column(name = "num")
    int numOfGroups;

    public ModelNum() {

    }

    public ModelNum(int _deviceId, int _modelId, int _num) {
        deviceId = _deviceId;
        modelNum = _modelId;
        numOfGroups = _num;
    }

    public static List<ModelNum> getAll() {
        return new Select().from(ModelNum.class).execute();
    }

    public static void deleteAll() {new Delete().from(ModelNum.class).execute();}

    public static List<ModelNum> getAllInLightBulb(int _deviceId) {
        return new Select().from(ModelNum.class).where("deviceId = ?", _deviceId).execute();
    }


    /**
     * Null when the device has no row for that model.
     */
    public static ModelNum getModelNumInDeviceModel(int _deviceId, int _modelId) {
        return new Select().from(ModelNum.class).where("deviceId = ?", _deviceId).and("modelId = ?", _modelId).executeSingle();
    }

    public static void deleteModelNumInDevice(Device device) {new Delete().from(ModelNum.class).where("deviceId = ?", device.getMeshDeviceId()).execute();}

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public int getModelId() {
        return modelNum;
    }

    public void setModelId(int modelId) {
        this.modelNum = modelId;
    }

    public int getNum() {
        return numOfGroups;
    }

    public void setNum(int num) {
        this.numOfGroups = num;
    }
}
