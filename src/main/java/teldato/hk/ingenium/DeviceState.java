/*
 * Base class for a device state snapshot. Subclasses supply their StateType and a deep copy, while
 * this class tracks whether the state has been learned yet; the flag starts false, and the copy
 * constructor carries it over.
 */
package teldato.hk.ingenium;

public abstract class DeviceState {
    public enum StateType {NONE,
        LIGHT,
        POWER};

    private boolean mStateKnown = false;

    public DeviceState() {
        mStateKnown = false;
    }

    public DeviceState(DeviceState state) {
        mStateKnown = state.mStateKnown;
    }

    public abstract DeviceState deepCopy();
    public abstract StateType getType();

    public boolean isStateKnown() {
        return mStateKnown;
    }

    public void setStateKnown(boolean mStateKnown) {
        this.mStateKnown = mStateKnown;
    }
}
