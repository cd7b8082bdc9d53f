/*
 * Persists numbered lighting scenes through ActiveAndroid, one row per scene keyed by its own
 * sceneId column, which is separate from the model's row id. New scenes take the next number after
 * the current maximum and are saved at once, and lookups and deletes go by that number. The bulb
 * checks ask SceneSettingInfo for the devices stored against this sceneId and test their type or
 * generation, so a scene with no setting rows reports false for each check.
 */
package teldato.hk.ingenium.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.util.SQLiteUtils;

import java.util.List;

@Table(name="Scene")
public class Scene extends Model {

    @Column(name="sceneId")
    int sceneId;
    @Column(name="name")
    String name;

    public Scene() {
        super();
    }

    /**
     * Names the scene from its id, so id 3 gives "Scene 3"; the row is not saved here.
     */
    public Scene(int sceneId) {
        super();
        this.sceneId = sceneId;
        this.name = "Scene " + Integer.toString(sceneId);
    }

    public static List<Scene> getAll(){
        return new Select().from(Scene.class).execute();
    }

    public static void deleteAll() {
        new Delete().from(Scene.class).execute();
    }

    public static void deleteScene(int sceneId) {
        new Delete().from(Scene.class).where("sceneId = ?", sceneId).execute();
    }


    public static Scene getScene(int sceneId) {
        return new Select().from(Scene.class).where("sceneId = ?", sceneId).executeSingle();
    }

    /**
     * Reads the largest stored sceneId with a raw SQL MAX over the Scene table; createNewScene
     * adds one to it.
     */
    public static int getLastSceneId() {
        return SQLiteUtils.intQuery("SELECT MAX(sceneId) from Scene", null);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSceneId() {
        return sceneId;
    }

    public void setSceneId(int sceneId) {
        this.sceneId = sceneId;
    }

    /**
     * Allocates ids as maximum plus one, so with scenes 1, 2 and 5 stored the new scene gets 6 and
     * gaps are not reused; the scene is saved before it is returned.
     */
    public static Scene createNewScene() {
        int newSceneId = getLastSceneId() + 1;
        Scene scene = new Scene(newSceneId);
        scene.save();
        return scene;
    }

    /**
     * True when at least one setting row of this scene points at a device whose getType equals
     * type.
     */
    public boolean hasBulbType(int type) {
        List<Device> bulbs = SceneSettingInfo.getSpecificTypeBulbListInScene(sceneId, type);
        return bulbs.size() > 0;
    }

    /**
     * Scans the devices of this scene's setting rows and stops at the first generation-one bulb;
     * hasMeshBulb does the same for generation two.
     */
    public boolean hasGenOneBulb() {
        List<Device> bulbs = SceneSettingInfo.getBulbListInScene(sceneId);
        for (Device bulb : bulbs) {
            if (bulb.generation == Device.BULB_GENERATION_ONE) {
                return true;
            }
        }
        return false;
    }

    public boolean hasMeshBulb() {
        List<Device> bulbs = SceneSettingInfo.getBulbListInScene(sceneId);
        for (Device bulb : bulbs) {
            if (bulb.generation == Device.BULB_GENERATION_TWO) {
                return true;
            }
        }
        return false;
    }

}
