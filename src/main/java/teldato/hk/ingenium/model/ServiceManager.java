package teldato.hk.ingenium.model;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.calterex.mesh.MeshService;

import teldato.hk.ingenium.database.Config;
import teldato.hk.ingenium.database.Device;
import teldato.hk.ingenium.database.Group;

/**
 * Bulb manager for mesh (generation 2) lamps, through a bound com.calterex.mesh.MeshService; call
 * initInstance before getInstance, or getInstance returns null.
 */
public class ServiceManager extends BaseBulbManager {
    private static ServiceManager instance;

    private Context mContext;
    private MeshService mService;
    private boolean mBound;

    /**
     * Receives the mesh service's messages.
     */
    private final Handler mMeshHandler = new Handler(Looper.getMainLooper());

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mService = ((MeshService.LocalBinder) iBinder).getService();
            mService.setHandler(mMeshHandler);
            // Values stored while unbound (e.g. by an import) are applied here.
            Config config = Config.getConfig();
            if (config.getNetworkID() != null && config.getNetworkID().length() > 0) {
                mService.setNetworkPassPhrase(config.getNetworkID());
            }
            mService.setNextDeviceId(config.getNextDeviceIndex() + 1);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mService = null;
        }
    };

    public static void initInstance(Context ctx) {
        if (instance == null) {
            instance = new ServiceManager(ctx);
        }
    }

    public static ServiceManager getInstance() {
        return instance;
    }

    private ServiceManager(Context ctx) {
        mContext = ctx;
    }

    public void connect() {
        if (!mBound) {
            Intent intent = new Intent(mContext, MeshService.class);
            mBound = mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Unbinding lets the mesh service stop, which closes every bridge link; connect() binds again.
     */
    public void disconnect() {
        if (mBound) {
            mContext.unbindService(mServiceConnection);
            mBound = false;
            mService = null;
        }
    }

    public void destroy() {
        disconnect();
    }

    public void discoverDevices(boolean enable) {
    }

    public void startCheckingScanInfo() {
    }

    public void stopCheckingScanInfo() {
    }

    public void setNextReceivedDeviceId(int id) {
        if (mService != null) {
            mService.setNextDeviceId(id);
        }
    }

    public void setNetworkID(String networkId) {
        if (mService != null) {
            mService.setNetworkPassPhrase(networkId);
        }
    }

    public void turnOnGroup(Group group, int deviceType) {
    }

    public void turnOffGroup(Group group, int deviceType) {
    }

    public void changeGroupBrightness(Group group, int deviceType, float brightness) {
    }

    public void setRGBColor(Device bulb, int color) {
    }

    public void setRGBColor(Group group, int deviceType, int color) {
    }

    public void changeDimmerToSwitch(Device dimmer) {
    }

    public void sendControllerGroupCmd(int meshDeviceId, long groupId, int position) {
    }

    public void sendControllerForgetCmd(int deviceId, int position) {
    }
}
