/*
 * Stores purchased coin packages in a local SQLite table and reads them back as a purchase
 * history. getInstance must run first, because it creates the shared helper that addPurchaseTxn,
 * getPurchaseHitory and dropDB all use. Each insert records the package's coin counts, rates,
 * info, amount and date, with updated set to 0. Unlike the coin ledger, no server call follows an
 * insert, and nothing in this class changes that flag.
 */
package com.velnezo.android.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.velnezo.android.item.BPackage;
import com.velnezo.android.model.PurchaseHistory;

public class PurchaseDatabaseManager {
    private static PurchaseDatabaseManager instance = null;
    private static PurchaseDBHelper mDbHelper = null;

    private PurchaseDatabaseManager() {}

    /**
     * Only the first call's context is used to build the helper; the same instance is returned
     * afterwards.
     */
    public static PurchaseDatabaseManager getInstance(Context context) {
        if (instance == null) {
            instance = new PurchaseDatabaseManager();
            mDbHelper = new PurchaseDBHelper(context);
        }
        return instance;
    }

    public static class FeedEntry implements BaseColumns {
        static final String COLUMN_NAME_ID = "id";
        static final String COLUMN_NAME_PACKAGE_NAME = "package_name";
        static final String COLUMN_NAME_CALL_COINS = "call_coins";
        static final String COLUMN_NAME_CHAT_COINS = "chat_coins";
        static final String COLUMN_NAME_CALL_RATE = "call_rate";
        static final String COLUMN_NAME_CHAT_RATE = "chat_rate";
        static final String COLUMN_NAME_INFO = "package_info";
        static final String COLUMN_NAME_AMOUNT = "package_amount";
        static final String COLUMN_NAME_DATE = "purchase_date";
        static final String COLUMN_NAME_UPDATED = "updated";
        static final String TABLE_NAME = "tbl_purchase";
    }

    private static final String TEXT_TYPE = " TEXT";
    private static final String INTEGER_TYPE = " INTEGER";
    private static final String REAL_TYPE = " REAL";
    private static final String COMMA_SEP = ",";
    /**
     * getPurchaseHitory reads by position, so this order is binding: id 0, package_name 1,
     * call_coins 2, chat_coins 3, call_rate 4, chat_rate 5, package_info 6, package_amount 7,
     * purchase_date 8; updated, at 9, is never read. package_amount is TEXT, so the amount is kept
     * as the string given.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + FeedEntry.TABLE_NAME + " (" +
                    FeedEntry.COLUMN_NAME_ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + COMMA_SEP +
                    FeedEntry.COLUMN_NAME_PACKAGE_NAME + TEXT_TYPE + COMMA_SEP +
                    FeedEntry.COLUMN_NAME_CALL_COINS + INTEGER_TYPE + COMMA_SEP +
                    FeedEntry.COLUMN_NAME_CHAT_COINS + INTEGER_TYPE + COMMA_SEP +
                    FeedEntry.COLUMN_NAME_CALL_RATE + INTEGER_TYPE + COMMA_SEP +
                    FeedEntry.COLUMN_NAME_CHAT_RATE + INTEGER_TYPE + COMMA_SEP +
                    FeedEntry.COLUMN_NAME_INFO + TEXT_TYPE + COMMA_SEP +
                    FeedEntry.COLUMN_NAME_AMOUNT + TEXT_TYPE + COMMA_SEP +
                    FeedEntry.COLUMN_NAME_DATE + REAL_TYPE + COMMA_SEP +
                    FeedEntry.COLUMN_NAME_UPDATED + INTEGER_TYPE + " DEFAULT 0)";

    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + FeedEntry.TABLE_NAME;
    
    private static class PurchaseDBHelper extends SQLiteOpenHelper {
        static final int DATABASE_VERSION = 1;
        static final String DATABASE_NAME = "db_purchase.db";
        
        PurchaseDBHelper(Context context) {
            super(context,DATABASE_NAME,null,DATABASE_VERSION);
        }
        
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE_ENTRIES);
        }

        /**
         * Any version change, up or down, drops tbl_purchase and recreates it empty.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL(SQL_DELETE_ENTRIES);
            onCreate(db);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onUpgrade(db,oldVersion,newVersion);
        }
    }

    /**
     * Returns the new row id, or -1 if SQLiteDatabase.insert fails.
     */
    public long addPurchaseTxn(BPackage bp) {
        //now update sql db
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(FeedEntry.COLUMN_NAME_PACKAGE_NAME,bp.package_name);
        values.put(FeedEntry.COLUMN_NAME_CALL_COINS,bp.call_coins);
        values.put(FeedEntry.COLUMN_NAME_CHAT_COINS,bp.chat_coins);
        values.put(FeedEntry.COLUMN_NAME_CALL_RATE,bp.call_rate);
        values.put(FeedEntry.COLUMN_NAME_CHAT_RATE,bp.chat_rate);
        values.put(FeedEntry.COLUMN_NAME_INFO,bp.package_info);
        values.put(FeedEntry.COLUMN_NAME_AMOUNT,bp.package_amount);
        values.put(FeedEntry.COLUMN_NAME_DATE,bp.purchase_date);
        values.put(FeedEntry.COLUMN_NAME_UPDATED,0);

        return db.insert(FeedEntry.TABLE_NAME, null, values);
    }

    /*
    Returns complete purchase history
     */
    public PurchaseHistory getPurchaseHitory() {
        PurchaseHistory ph = new PurchaseHistory();
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        try {
            // There is no ORDER BY, so rows arrive in the table's stored order.
            Cursor cursor = db.rawQuery("select * from " + FeedEntry.TABLE_NAME, null);
            while (cursor.moveToNext()) {
                BPackage bp = new BPackage();
                bp.id = cursor.getString(0);
                bp.package_name = cursor.getString(1);
                bp.call_coins = cursor.getInt(2);
                bp.chat_coins = cursor.getInt(3);
                bp.call_rate = cursor.getInt(4);
                bp.chat_rate = cursor.getInt(5);
                bp.package_info = cursor.getString(6);
                bp.package_amount = cursor.getString(7);
                // purchase_date is a REAL column read back as a long, so any fraction is
                // truncated.
                bp.purchase_date = cursor.getLong(8);
                ph.getPurchaseHistory().add(bp);
            }
            cursor.close();
            return ph;
        } catch (Exception e) {
            // Any exception drops the rows already collected and returns an empty history.
            return new PurchaseHistory();
        }
    }

    /**
     * Deletes all purchase rows by dropping and recreating the table; the database version stays
     * the same.
     */
    public void dropDB() {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.execSQL(SQL_DELETE_ENTRIES);
        db.execSQL(SQL_CREATE_ENTRIES);
    }
}
