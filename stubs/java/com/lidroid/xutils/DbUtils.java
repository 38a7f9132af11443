// Replacement for xUtils 2 (com.lidroid.xutils), which no registry serves; written from the project's callers.
package com.lidroid.xutils;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A small ORM over android SQLite. One table per entity class: the name from @Table, else the
 * class name with '.' replaced by '_'. The id is the @Id field, else a field named _id or id,
 * and is the INTEGER PRIMARY KEY AUTOINCREMENT. Every other non-static, non-transient,
 * non-@Transient field of a stored type (primitives and their boxes, String, Date, byte[]),
 * inherited ones too, is a column named by @Column or the field's name. A table is created on the
 * first write; until then finds give null, count gives 0 and deletes do nothing.
 */
public class DbUtils {

    public interface DbUpgradeListener {
        void onUpgrade(DbUtils db, int oldVersion, int newVersion);
    }

    private static final String TAG = "DbUtils";
    private static final Map<String, DbUtils> INSTANCES = new HashMap<String, DbUtils>();
    private static final Map<Class<?>, Entity> ENTITIES = new ConcurrentHashMap<Class<?>, Entity>();

    private final SQLiteDatabase db;
    /** Tables known to exist. */
    private final Set<String> tables = Collections.synchronizedSet(new HashSet<String>());
    private volatile boolean allowTransaction;
    private volatile boolean debug;

    private DbUtils(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * One instance per database name. When the stored version differs from dbVersion, the
     * listener is told, or, without one, every table is dropped.
     */
    public static synchronized DbUtils create(Context context, String dbName, int dbVersion,
                                              DbUpgradeListener listener) {
        DbUtils dbUtils = INSTANCES.get(dbName);
        if (dbUtils == null) {
            dbUtils = new DbUtils(context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null));
            INSTANCES.put(dbName, dbUtils);
        }
        int oldVersion = dbUtils.db.getVersion();
        if (oldVersion != dbVersion) {
            if (oldVersion != 0) {
                if (listener != null) {
                    listener.onUpgrade(dbUtils, oldVersion, dbVersion);
                } else {
                    dbUtils.dropAllTables();
                }
            }
            dbUtils.db.setVersion(dbVersion);
        }
        return dbUtils;
    }

    /** Each write runs in its own transaction. */
    public DbUtils configAllowTransaction(boolean allowTransaction) {
        this.allowTransaction = allowTransaction;
        return this;
    }

    /** Logs each SQL statement. */
    public DbUtils configDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    // ---------------------------------------------------------------- reads

    @SuppressWarnings("unchecked")
    public <T> T findFirst(Selector selector) throws DbException {
        Entity e = entity(selector.getEntityType());
        if (!tableExists(e)) {
            return null;
        }
        List<Object> rows = query(e, selector, true);
        return rows.isEmpty() ? null : (T) rows.get(0);
    }

    /** null while the table does not exist, else the (possibly empty) list. */
    @SuppressWarnings("unchecked")
    public <T> List<T> findAll(Selector selector) throws DbException {
        Entity e = entity(selector.getEntityType());
        if (!tableExists(e)) {
            return null;
        }
        return (List<T>) query(e, selector, false);
    }

    public long count(Class<?> entityType) throws DbException {
        return count(Selector.from(entityType));
    }

    public long count(Selector selector) throws DbException {
        Entity e = entity(selector.getEntityType());
        if (!tableExists(e)) {
            return 0;
        }
        String sql = "SELECT COUNT(*) FROM " + quote(e.table);
        String[] args = null;
        WhereBuilder where = selector.getWhere();
        if (where != null && where.getSql().length() > 0) {
            sql += " WHERE " + where.getSql();
            args = where.getArgs();
        }
        log(sql);
        try {
            return DatabaseUtils.longForQuery(db, sql, args);
        } catch (SQLException ex) {
            throw new DbException(ex);
        }
    }

    // ---------------------------------------------------------------- writes

    /** Inserts without the id; the id is not written back. */
    public void save(final Object entity) throws DbException {
        write(new Work() {
            public void run() throws DbException {
                insert(entity(entity.getClass()), entity);
            }
        });
    }

    public void saveAll(final List<?> entities) throws DbException {
        write(new Work() {
            public void run() throws DbException {
                for (Object entity : entities) {
                    insert(entity(entity.getClass()), entity);
                }
            }
        });
    }

    /** Inserts and writes the new id into the entity. */
    public boolean saveBindingId(final Object entity) throws DbException {
        write(new Work() {
            public void run() throws DbException {
                insertBindingId(entity(entity.getClass()), entity);
            }
        });
        // This stub always returns true and reports a failed insert by throwing a DbException
        // instead. xUtils 2 returns false when it cannot get the new id.
        return true;
    }

    public void saveBindingIdAll(final List<?> entities) throws DbException {
        write(new Work() {
            public void run() throws DbException {
                for (Object entity : entities) {
                    insertBindingId(entity(entity.getClass()), entity);
                }
            }
        });
    }

    /**
     * An id of 0 inserts and writes the new id into the entity; any other id updates the row with
     * that id (and changes nothing when there is none).
     */
    public void saveOrUpdate(final Object entity) throws DbException {
        write(new Work() {
            public void run() throws DbException {
                Entity e = entity(entity.getClass());
                long id = e.idOf(entity);
                if (id == 0) {
                    insertBindingId(e, entity);
                } else {
                    update(e, entity, id);
                }
            }
        });
    }

    /** Deletes the entity's row by id; an id of 0 is an error. */
    public void delete(final Object entity) throws DbException {
        final Entity e = entity(entity.getClass());
        final long id = e.idOf(entity);
        if (id == 0) {
            throw new DbException("delete: " + e.table + " entity has no id");
        }
        if (!tableExists(e)) {
            return;
        }
        write(new Work() {
            public void run() throws DbException {
                execute("DELETE FROM " + quote(e.table) + " WHERE " + quote(e.id.name) + " = ?",
                        new Object[]{id});
            }
        });
    }

    public void delete(Class<?> entityType, final WhereBuilder where) throws DbException {
        final Entity e = entity(entityType);
        if (!tableExists(e)) {
            return;
        }
        write(new Work() {
            public void run() throws DbException {
                String sql = "DELETE FROM " + quote(e.table);
                Object[] args = new Object[0];
                if (where != null && where.getSql().length() > 0) {
                    sql += " WHERE " + where.getSql();
                    args = where.getArgs();
                }
                execute(sql, args);
            }
        });
    }

    public void deleteAll(Class<?> entityType) throws DbException {
        delete(entityType, null);
    }

    // ---------------------------------------------------------------- SQL

    private interface Work {
        void run() throws DbException;
    }

    private void write(Work work) throws DbException {
        boolean transaction = allowTransaction;
        if (transaction) {
            db.beginTransaction();
        }
        try {
            work.run();
            if (transaction) {
                db.setTransactionSuccessful();
            }
        } catch (SQLException ex) {
            throw new DbException(ex);
        } finally {
            if (transaction) {
                db.endTransaction();
            }
        }
    }

    private void log(String sql) {
        if (debug) {
            Log.d(TAG, sql);
        }
    }

    private static String quote(String name) {
        return '"' + name + '"';
    }

    private boolean tableExists(Entity e) throws DbException {
        if (tables.contains(e.table)) {
            return true;
        }
        try {
            boolean exists = DatabaseUtils.longForQuery(db,
                    "SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?",
                    new String[]{e.table}) > 0;
            if (exists) {
                tables.add(e.table);
            }
            return exists;
        } catch (SQLException ex) {
            throw new DbException(ex);
        }
    }

    private void createTableIfNotExist(Entity e) throws DbException {
        if (tableExists(e)) {
            return;
        }
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(e.table))
                .append(" (").append(quote(e.id.name)).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Col c : e.columns) {
            sql.append(", ").append(quote(c.name)).append(' ').append(c.sqlType());
        }
        sql.append(')');
        execute(sql.toString(), new Object[0]);
        tables.add(e.table);
    }

    private void dropAllTables() {
        List<String> names = new ArrayList<String>();
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'"
                + " AND name NOT LIKE 'sqlite_%' AND name <> 'android_metadata'", null);
        try {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        for (String name : names) {
            String sql = "DROP TABLE IF EXISTS " + quote(name);
            log(sql);
            db.execSQL(sql);
        }
        tables.clear();
    }

    private void execute(String sql, Object[] args) {
        execute(sql, args, false);
    }

    /** Runs a statement with its values bound by type; for an insert, returns the new row id. */
    private long execute(String sql, Object[] args, boolean insert) {
        log(sql);
        SQLiteStatement statement = db.compileStatement(sql);
        try {
            for (int i = 0; i < args.length; i++) {
                bind(statement, i + 1, args[i]);
            }
            if (insert) {
                return statement.executeInsert();
            }
            statement.execute();
            return 0;
        } finally {
            statement.close();
        }
    }

    private static void bind(SQLiteStatement statement, int index, Object value) {
        if (value == null) {
            statement.bindNull(index);
        } else if (value instanceof Float || value instanceof Double) {
            statement.bindDouble(index, ((Number) value).doubleValue());
        } else if (value instanceof Number) {
            statement.bindLong(index, ((Number) value).longValue());
        } else if (value instanceof Boolean) {
            statement.bindLong(index, ((Boolean) value) ? 1 : 0);
        } else if (value instanceof Date) {
            statement.bindLong(index, ((Date) value).getTime());
        } else if (value instanceof byte[]) {
            statement.bindBlob(index, (byte[]) value);
        } else {
            statement.bindString(index, value.toString());
        }
    }

    private long insert(Entity e, Object entity) throws DbException {
        createTableIfNotExist(e);
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(quote(e.table));
        Object[] args = new Object[e.columns.size()];
        if (args.length == 0) {
            sql.append(" DEFAULT VALUES");
        } else {
            StringBuilder marks = new StringBuilder();
            sql.append(" (");
            for (int i = 0; i < args.length; i++) {
                Col c = e.columns.get(i);
                sql.append(i == 0 ? "" : ", ").append(quote(c.name));
                marks.append(i == 0 ? "?" : ", ?");
                args[i] = c.get(entity);
            }
            sql.append(") VALUES (").append(marks).append(')');
        }
        long rowId = execute(sql.toString(), args, true);
        if (rowId == -1) {
            throw new DbException("insert into " + e.table + " failed");
        }
        return rowId;
    }

    private void insertBindingId(Entity e, Object entity) throws DbException {
        e.id.setId(entity, insert(e, entity));
    }

    private void update(Entity e, Object entity, long id) throws DbException {
        createTableIfNotExist(e);
        if (e.columns.isEmpty()) {
            return;
        }
        StringBuilder sql = new StringBuilder("UPDATE ").append(quote(e.table)).append(" SET ");
        Object[] args = new Object[e.columns.size() + 1];
        for (int i = 0; i < e.columns.size(); i++) {
            Col c = e.columns.get(i);
            sql.append(i == 0 ? "" : ", ").append(quote(c.name)).append(" = ?");
            args[i] = c.get(entity);
        }
        sql.append(" WHERE ").append(quote(e.id.name)).append(" = ?");
        args[args.length - 1] = id;
        execute(sql.toString(), args);
    }

    private List<Object> query(Entity e, Selector selector, boolean first) throws DbException {
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(quote(e.table));
        String[] args = null;
        WhereBuilder where = selector.getWhere();
        if (where != null && where.getSql().length() > 0) {
            sql.append(" WHERE ").append(where.getSql());
            args = where.getArgs();
        }
        if (selector.getOrderBy() != null) {
            sql.append(" ORDER BY ").append(selector.getOrderBy());
        }
        if (first) {
            sql.append(" LIMIT 1");
        }
        log(sql.toString());
        List<Object> rows = new ArrayList<Object>();
        Cursor cursor;
        try {
            cursor = db.rawQuery(sql.toString(), args);
        } catch (SQLException ex) {
            throw new DbException(ex);
        }
        try {
            while (cursor.moveToNext()) {
                rows.add(e.fromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return rows;
    }

    // ---------------------------------------------------------------- mapping

    private static Entity entity(Class<?> type) throws DbException {
        Entity e = ENTITIES.get(type);
        if (e == null) {
            e = new Entity(type);
            ENTITIES.put(type, e);
        }
        return e;
    }

    /** A mapped field. */
    private static final class Col {
        final Field field;
        final String name;

        Col(Field field, String name) {
            this.field = field;
            this.name = name;
            field.setAccessible(true);
        }

        static boolean stored(Class<?> t) {
            return t.isPrimitive() || t == String.class || t == Integer.class || t == Long.class
                    || t == Short.class || t == Byte.class || t == Float.class || t == Double.class
                    || t == Boolean.class || t == Character.class || t == Date.class
                    || t == byte[].class;
        }

        String sqlType() {
            Class<?> t = field.getType();
            if (t == float.class || t == double.class || t == Float.class || t == Double.class) {
                return "REAL";
            }
            if (t == String.class || t == char.class || t == Character.class) {
                return "TEXT";
            }
            if (t == byte[].class) {
                return "BLOB";
            }
            return "INTEGER";
        }

        Object get(Object entity) throws DbException {
            try {
                Object value = field.get(entity);
                return value instanceof Character ? value.toString() : value;
            } catch (IllegalAccessException ex) {
                throw new DbException(ex);
            }
        }

        void setId(Object entity, long id) throws DbException {
            try {
                Class<?> t = field.getType();
                if (t == int.class || t == Integer.class) {
                    field.set(entity, (int) id);
                } else {
                    field.set(entity, id);
                }
            } catch (IllegalAccessException ex) {
                throw new DbException(ex);
            }
        }

        /** Sets the field from the cursor; a NULL leaves a primitive field as it is. */
        void read(Cursor cursor, int index, Object entity) throws IllegalAccessException {
            Class<?> t = field.getType();
            if (cursor.isNull(index)) {
                if (!t.isPrimitive()) {
                    field.set(entity, null);
                }
                return;
            }
            Object value;
            if (t == int.class || t == Integer.class) {
                value = cursor.getInt(index);
            } else if (t == long.class || t == Long.class) {
                value = cursor.getLong(index);
            } else if (t == short.class || t == Short.class) {
                value = cursor.getShort(index);
            } else if (t == byte.class || t == Byte.class) {
                value = (byte) cursor.getInt(index);
            } else if (t == float.class || t == Float.class) {
                value = cursor.getFloat(index);
            } else if (t == double.class || t == Double.class) {
                value = cursor.getDouble(index);
            } else if (t == boolean.class || t == Boolean.class) {
                value = cursor.getInt(index) != 0;
            } else if (t == char.class || t == Character.class) {
                String s = cursor.getString(index);
                value = s.isEmpty() ? '\0' : s.charAt(0);
            } else if (t == Date.class) {
                value = new Date(cursor.getLong(index));
            } else if (t == byte[].class) {
                value = cursor.getBlob(index);
            } else {
                value = cursor.getString(index);
            }
            field.set(entity, value);
        }
    }

    /** The table of one entity class. */
    private static final class Entity {
        final Class<?> type;
        final String table;
        final Col id;
        /** The columns other than the id. */
        final List<Col> columns = new ArrayList<Col>();

        Entity(Class<?> type) throws DbException {
            this.type = type;
            Table t = type.getAnnotation(Table.class);
            table = t != null && t.name().length() > 0 ? t.name() : type.getName().replace('.', '_');

            List<Field> fields = new ArrayList<Field>();
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                Collections.addAll(fields, c.getDeclaredFields());
            }
            Field idField = null;
            for (Field f : fields) {
                if (f.isAnnotationPresent(Id.class)) {
                    idField = f;
                    break;
                }
            }
            // without @Id: a field named _id, else one named id
            for (Field f : fields) {
                if (idField == null && f.getName().equals("_id")) {
                    idField = f;
                }
            }
            for (Field f : fields) {
                if (idField == null && f.getName().equals("id")) {
                    idField = f;
                }
            }
            if (idField == null) {
                throw new DbException(type.getName() + " has no id field");
            }
            Class<?> idType = idField.getType();
            // Only int and long ids are accepted here, and the id column is always created as an
            // auto-increment key. xUtils 2 also takes other id types, such as String, as a plain
            // primary key without auto-increment.
            if (idType != int.class && idType != long.class && idType != Integer.class
                    && idType != Long.class) {
                throw new DbException(type.getName() + ": id must be an int or long");
            }
            id = new Col(idField, columnName(idField));

            Set<String> names = new HashSet<String>();
            names.add(id.name);
            for (Field f : fields) {
                int mod = f.getModifiers();
                if (f == idField || Modifier.isStatic(mod) || Modifier.isTransient(mod)
                        || f.isSynthetic() || f.isAnnotationPresent(Transient.class)
                        || !Col.stored(f.getType())) {
                    continue;
                }
                String name = columnName(f);
                if (names.add(name)) {
                    columns.add(new Col(f, name));
                }
            }
        }

        private static String columnName(Field f) {
            Column c = f.getAnnotation(Column.class);
            return c != null && c.column().length() > 0 ? c.column() : f.getName();
        }

        long idOf(Object entity) throws DbException {
            Object value = id.get(entity);
            return value == null ? 0 : ((Number) value).longValue();
        }

        Object fromCursor(Cursor cursor) throws DbException {
            try {
                Constructor<?> constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
                Object entity = constructor.newInstance();
                int index = cursor.getColumnIndex(id.name);
                if (index >= 0) {
                    id.read(cursor, index, entity);
                }
                for (Col c : columns) {
                    index = cursor.getColumnIndex(c.name);
                    if (index >= 0) {
                        c.read(cursor, index, entity);
                    }
                }
                return entity;
            } catch (ReflectiveOperationException ex) {
                throw new DbException(ex);
            }
        }
    }
}
