package net.caldetra.mea.db.migration;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashSet;
import java.util.Set;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;

import net.caldetra.mea.model.greenDao.DaoMaster;

/**
 * Shared step of all migrations. Only the current schema is known, so a database of any older
 * version is brought to it: missing tables are created, missing columns are added, and existing
 * rows are kept.
 */
class Migration {

    public void applyMigration(SQLiteDatabase db, int oldVersion) {
        DaoMaster.createAllTables(db, true);
        for (AbstractDao<?, ?> dao : new DaoMaster(db).newSession().getAllDaos()) {
            String table = dao.getTablename();
            Set<String> columns = new HashSet<String>();
            Cursor cursor = db.rawQuery("PRAGMA table_info(\"" + table + "\")", null);
            try {
                while (cursor.moveToNext()) {
                    columns.add(cursor.getString(cursor.getColumnIndex("name")).toUpperCase());
                }
            } finally {
                cursor.close();
            }
            for (Property property : dao.getProperties()) {
                if (!columns.contains(property.columnName.toUpperCase())) {
                    db.execSQL("ALTER TABLE \"" + table + "\" ADD COLUMN \"" + property.columnName + "\" "
                            + columnType(property.type));
                }
            }
        }
    }

    private static String columnType(Class<?> type) {
        if (type == String.class) {
            return "TEXT";
        }
        if (type == Float.class || type == float.class) {
            return "REAL";
        }
        // Not-null properties have primitive types; a default keeps existing rows valid.
        return type.isPrimitive() ? "INTEGER NOT NULL DEFAULT 0" : "INTEGER";
    }
}
