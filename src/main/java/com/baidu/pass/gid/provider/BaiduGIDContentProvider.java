/*
 * Exposes one SQLite table of process names to other components through the ContentProvider
 * interface. Its authority is the app's package name plus ".BaiduGidContentProvider", as
 * getContentUri builds it. Insert, query and update all act on that one table whatever URI is
 * passed, while delete and getType do nothing and return 0 and null.
 */
package com.baidu.pass.gid.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

public class BaiduGIDContentProvider extends ContentProvider {
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "BaiduGid.db";
    private static final String TABLE_NAME = "BaiduGid";

    public static String logTag = "BaiduGIDContentProvider";

    private DatabaseHelper dbHelper;
    private SQLiteDatabase database;

    public static Uri getContentUri(Context context) {
        return Uri.parse("content://" + context.getPackageName() + ".BaiduGidContentProvider");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Returns null rather than the new row's URI, so a caller cannot learn the inserted _ID from
     * this call. The writable handle is kept in the database field.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Log.e(logTag, "insert");
        database = dbHelper.getWritableDatabase();
        database.insert(TABLE_NAME, "", values);
        return null;
    }

    /**
     * Only constructs the helper. The database file is created or opened on the first
     * getReadableDatabase or getWritableDatabase call, and that first open runs
     * DatabaseHelper.onCreate.
     */
    @Override
    public boolean onCreate() {
        dbHelper = new DatabaseHelper(getContext());
        return dbHelper != null;
    }

    /**
     * Passes the projection, selection, its arguments and the sort order straight to a query on
     * the table, with no grouping or having clause, and the URI plays no part.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Log.e(logTag, "query");

        SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        sqlBuilder.setTables(TABLE_NAME);

        return sqlBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        database = dbHelper.getWritableDatabase();
        return database.update(TABLE_NAME, values, selection, selectionArgs);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("Create table " + TABLE_NAME + "( " + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + ProcessColumns.PROCESS_NAME_COLUMN + " TEXT);");
        }

        /**
         * Any version change drops the table and recreates it empty, so the stored process names
         * are lost.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
        }
    }

    public static final class ProcessColumns implements BaseColumns {
        public static final String PROCESS_NAME_COLUMN = "PROCESS_NAME";
    }
}
