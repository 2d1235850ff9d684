/*
 * Reads and writes, in place, the favourites rows of a database file left by an older install. The
 * constructor only resolves the path, and open() sets db only when that file exists. Call isOpen()
 * or hasTable() before the query, transaction and write methods, which use db directly. Writes
 * build their columns in values(); reads take them in COLUMNS order.
 */
package com.zalrotix.seoulbus.legacy.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrotix.seoulbus.legacy.model.storage.LegacyFavoriteItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The favourites table that the app's older version kept in its database file; open() opens the
 * file only when it is there. Rows are read in the column order of LegacyFavoriteItem(Cursor).
 */
public class LegacyFavoriteDb {
    public static final String NAME = "seoulbus.db";
    private static final String TABLE = "favorites";
    /**
     * memo is read here but never written by values(), so inserts and updates leave that column
     * alone.
     */
    private static final String[] COLUMNS = {"_id", "label", "data", "hash", "weight", "date", "memo", "extra"};

    private final File file;
    private SQLiteDatabase db;

    public LegacyFavoriteDb(Context context) {
        file = context.getDatabasePath(NAME);
    }

    public void open() {
        if (file.exists()) {
            // No create flag is passed, but the exists() check above already keeps a missing file
            // from being opened.
            db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        }
    }

    public boolean isOpen() {
        return db != null && db.isOpen();
    }

    public void close() {
        db.close();
    }

    public boolean hasTable() {
        if (!isOpen()) {
            return false;
        }
        // sqlite_master lists the file's tables; moveToFirst() is true only when a row named
        // favorites was found.
        try (Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{TABLE})) {
            return cursor.moveToFirst();
        }
    }

    public List<LegacyFavoriteItem> getAllFavorites() {
        List<LegacyFavoriteItem> items = new ArrayList<>();
        // Rows come back by ascending weight, so the list is in the stored display order; an empty
        // table gives an empty list.
        try (Cursor cursor = db.query(TABLE, COLUMNS, null, null, null, null, "weight ASC")) {
            while (cursor.moveToNext()) {
                items.add(new LegacyFavoriteItem(cursor));
            }
        }
        return items;
    }

    /**
     * The runnable's writes commit together only if it returns normally; an exception skips
     * setTransactionSuccessful, endTransaction rolls them back, and the exception still
     * propagates.
     */
    public void runInTransaction(Runnable runnable) {
        db.beginTransaction();
        try {
            runnable.run();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void insertFavorite(LegacyFavoriteItem item) {
        db.insert(TABLE, null, values(item));
    }

    public void updateFavorite(LegacyFavoriteItem item) {
        // Matches on the item's row id; values() carries no _id, so the id itself is never
        // changed.
        db.update(TABLE, values(item), "_id = ?", new String[]{String.valueOf(item.getRowId())});
    }

    public void deleteFavorite(long rowId) {
        db.delete(TABLE, "_id = ?", new String[]{String.valueOf(rowId)});
    }

    /**
     * _id is left out, so an insert gets a new row id from SQLite and an update keeps the row's
     * id.
     */
    private static ContentValues values(LegacyFavoriteItem item) {
        ContentValues values = new ContentValues();
        values.put("label", item.getLabel());
        values.put("data", item.getData() == null ? null : item.getData().serialize());
        values.put("hash", item.getHash());
        values.put("weight", item.getWeight());
        values.put("date", item.getDate());
        values.put("extra", item.serializeExtra());
        return values;
    }
}
