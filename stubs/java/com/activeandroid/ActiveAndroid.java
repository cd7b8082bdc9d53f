// Stand-in for ActiveAndroid (com.michaelpardo:activeandroid), which no registry serves: opens "Application.db"
// (version 1) with one table per model class, maps @Column fields to columns and keeps one instance per row.
package com.activeandroid;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import teldato.hk.ingenium.database.Config;
import teldato.hk.ingenium.database.ControllerSettings;
import teldato.hk.ingenium.database.Device;
import teldato.hk.ingenium.database.FirmwareInfo;
import teldato.hk.ingenium.database.Gen1Timer;
import teldato.hk.ingenium.database.Group;
import teldato.hk.ingenium.database.LightGroup;
import teldato.hk.ingenium.database.ModelNum;
import teldato.hk.ingenium.database.Scene;
import teldato.hk.ingenium.database.SceneSettingInfo;
import teldato.hk.ingenium.database.Timer;

public final class ActiveAndroid {
    /**
     * A fixed list of model classes gets a table here; the real library finds its model classes by
     * scanning the app's code or reading them from manifest meta-data.
     */
    private static final Class<?>[] MODELS = {Config.class, ControllerSettings.class, Device.class,
            FirmwareInfo.class, Gen1Timer.class, Group.class, LightGroup.class, ModelNum.class, Scene.class,
            SceneSettingInfo.class, Timer.class};

    private static final Map<Class<?>, List<Field>> sColumns = new HashMap<>();
    /**
     * Instances are kept until their row is deleted or the database is reopened; the real library
     * keeps them in a size-limited LRU cache.
     */
    private static final Map<String, Model> sEntities = new HashMap<>();
    private static Context sContext;
    private static SQLiteOpenHelper sHelper;

    /** Opens the database; a repeated call for the same application does nothing. */
    public static synchronized void initialize(Context context) {
        Context app = context.getApplicationContext();
        // A call with a different application context reopens the database here; the real library
        // ignores any call after the first.
        if (app == sContext) return;
        sContext = app;
        sEntities.clear();
        // The name and version are fixed here; the real library reads them from manifest
        // meta-data, with these values as defaults.
        sHelper = new SQLiteOpenHelper(app, "Application.db", null, 1) {
            @Override public void onConfigure(SQLiteDatabase db) {
                db.setForeignKeyConstraintsEnabled(true);
            }

            @Override public void onCreate(SQLiteDatabase db) {
                for (Class<?> type : MODELS) db.execSQL(createTableSql(type));
            }

            // Empty here, so raising the version changes no table; the real library runs the SQL
            // migration scripts from the app's assets on upgrade.
            @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static synchronized SQLiteDatabase getDatabase() {
        return sHelper.getWritableDatabase();
    }

    public static String getTableName(Class<?> type) {
        return type.getAnnotation(Table.class).name();
    }

    private static String idName(Class<?> type) {
        return type.getAnnotation(Table.class).id();
    }

    private static String columnName(Field field) {
        String name = field.getAnnotation(Column.class).name();
        return name.isEmpty() ? field.getName() : name;
    }

    private static synchronized List<Field> columns(Class<?> type) {
        List<Field> fields = sColumns.get(type);
        if (fields == null) {
            fields = new ArrayList<>();
            for (Field field : type.getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class)) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
            sColumns.put(type, fields);
        }
        return fields;
    }

    private static String createTableSql(Class<?> type) {
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(getTableName(type)).append(" (")
                .append(idName(type)).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : columns(type)) {
            Class<?> t = field.getType();
            sql.append(", ").append(columnName(field));
            if (Model.class.isAssignableFrom(t)) {
                sql.append(" INTEGER REFERENCES ").append(getTableName(t)).append('(').append(idName(t))
                        .append(") ON DELETE ").append(field.getAnnotation(Column.class).onDelete().name().replace('_', ' '))
                        .append(" ON UPDATE NO ACTION");
            } else if (t == float.class) {
                sql.append(" REAL");
            } else if (t == String.class || t.isEnum()) {
                sql.append(" TEXT");
            } else {
                sql.append(" INTEGER");
            }
        }
        return sql.append(')').toString();
    }

    /** A field value as stored: booleans 1/0, dates epoch ms, enums by name, models by row Id. */
    private static Object toSql(Object value) {
        if (value instanceof Boolean) return (Boolean) value ? 1 : 0;
        if (value instanceof Date) return ((Date) value).getTime();
        if (value instanceof Enum) return ((Enum<?>) value).name();
        if (value instanceof Model) return ((Model) value).getId();
        return value;
    }

    private static String[] toArgs(Object[] args) {
        String[] strings = new String[args.length];
        for (int i = 0; i < args.length; i++) strings[i] = toSql(args[i]).toString();
        return strings;
    }

    public static synchronized void execSQL(String sql, Object[] args) {
        getDatabase().execSQL(sql, toArgs(args));
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T extends Model> List<T> rawQuery(Class<?> type, String sql, Object[] args) {
        List<T> entities = new ArrayList<>();
        Cursor cursor = getDatabase().rawQuery(sql, toArgs(args));
        try {
            while (cursor.moveToNext()) entities.add((T) fromCursor(type, cursor));
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        } finally {
            cursor.close();
        }
        return entities;
    }

    /** Returns the row's one instance, with every non-NULL column loaded into its field. */
    private static Model fromCursor(Class<?> type, Cursor cursor) throws ReflectiveOperationException {
        long id = cursor.getLong(cursor.getColumnIndexOrThrow(idName(type)));
        String key = getTableName(type) + "@" + id;
        Model entity = sEntities.get(key);
        if (entity == null) {
            entity = (Model) type.getDeclaredConstructor().newInstance();
            entity.mId = id;
            sEntities.put(key, entity);
        }
        for (Field field : columns(type)) {
            int index = cursor.getColumnIndexOrThrow(columnName(field));
            if (cursor.isNull(index)) continue;
            Class<?> t = field.getType();
            if (t == int.class) field.setInt(entity, cursor.getInt(index));
            else if (t == long.class) field.setLong(entity, cursor.getLong(index));
            else if (t == float.class) field.setFloat(entity, cursor.getFloat(index));
            else if (t == boolean.class) field.setBoolean(entity, cursor.getInt(index) != 0);
            else if (t == Date.class) field.set(entity, new Date(cursor.getLong(index)));
            else if (t.isEnum()) field.set(entity, enumValue(t, cursor.getString(index)));
            else if (Model.class.isAssignableFrom(t)) field.set(entity, load(t, cursor.getLong(index)));
            else field.set(entity, cursor.getString(index));
        }
        return entity;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(Class<?> type, String name) {
        return Enum.valueOf((Class) type, name);
    }

    /** A referenced row: its cached instance, else loaded; null when the row is gone. */
    private static Model load(Class<?> type, long id) {
        Model entity = sEntities.get(getTableName(type) + "@" + id);
        if (entity != null) return entity;
        List<Model> rows = rawQuery(type, "SELECT * FROM " + getTableName(type) + " WHERE " + idName(type) + " = ?",
                new Object[]{id});
        return rows.isEmpty() ? null : rows.get(0);
    }

    static synchronized Long save(Model entity) {
        Class<?> type = entity.getClass();
        ContentValues values = new ContentValues();
        try {
            for (Field field : columns(type)) {
                Object value = toSql(field.get(entity));
                if (value == null) values.putNull(columnName(field));
                else if (value instanceof Float) values.put(columnName(field), (Float) value);
                else if (value instanceof Number) values.put(columnName(field), ((Number) value).longValue());
                else values.put(columnName(field), value.toString());
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        if (entity.mId == null) {
            entity.mId = getDatabase().insert(getTableName(type), null, values);
            sEntities.put(getTableName(type) + "@" + entity.mId, entity);
        } else {
            getDatabase().update(getTableName(type), values, idName(type) + " = ?", new String[]{entity.mId.toString()});
        }
        return entity.mId;
    }

    static synchronized void delete(Model entity) {
        Class<?> type = entity.getClass();
        getDatabase().delete(getTableName(type), idName(type) + " = ?", new String[]{entity.mId.toString()});
        sEntities.remove(getTableName(type) + "@" + entity.mId);
    }
}
