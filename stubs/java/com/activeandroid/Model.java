// Stand-in for ActiveAndroid (com.michaelpardo:activeandroid), which no registry serves: the base of every
// table class (rows are built with the public no-arg constructor).
package com.activeandroid;

public abstract class Model {
    Long mId;

    /** The row Id; null until the first save. */
    public final Long getId() {
        return mId;
    }

    /** Inserts the row when it has no Id yet, else updates the row with this Id. */
    public final Long save() {
        return ActiveAndroid.save(this);
    }

    public final void delete() {
        ActiveAndroid.delete(this);
    }

    /** Same table (class) and same row Id; an unsaved model equals only itself. */
    @Override
    public boolean equals(Object obj) {
        if (mId == null || !(obj instanceof Model)) return this == obj;
        return getClass() == obj.getClass() && mId.equals(((Model) obj).mId);
    }

    @Override
    public int hashCode() {
        return mId == null ? super.hashCode() : 31 * getClass().hashCode() + mId.hashCode();
    }
}
