/*
 * Keeps a local SQLite ledger of coin transactions, each with call and chat coin amounts tagged
 * Credit or Debit, and pushes each new entry to the server. Callers must go through getInstance
 * first, because it builds the shared helper that every other method uses. addCoinTxn writes the
 * row with updated set to 0 and then starts an asynchronous sync whose success sets that flag to
 * 1. The balance methods sum the chat_coins or call_coins column by transaction type, and the
 * history method maps every row back into Coins objects.
 */
package com.velnezo.android.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.velnezo.android.api.apiApp;
import com.velnezo.android.api.e2Client;
import com.velnezo.android.item.ApiResponse;
import com.velnezo.android.model.CoinHistory;
import com.velnezo.android.model.Coins;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CoinsDatabaseManager {
    private static CoinsDatabaseManager instance = null;
    private static CoinDBHelper mDbHelper = null;

    private CoinsDatabaseManager() {}

    /**
     * The first call's context builds the helper; later calls return the same instance and ignore
     * the context they pass.
     */
    public static CoinsDatabaseManager getInstance(Context context) {
        if (instance == null) {
            instance = new CoinsDatabaseManager();
            mDbHelper = new CoinDBHelper(context);
        }
        return instance;
    }

    /**
     * Column names of the coin table; the id column is declared here rather than taken from
     * BaseColumns._ID.
     */
    public static class FeedEntry implements BaseColumns {
        static final String COLUMN_NAME_ID = "id";
        static final String COLUMN_NAME_MID = "memberID";
        static final String COLUMN_NAME_CALL_COINS = "call_coins";
        static final String COLUMN_NAME_CHAT_COINS = "chat_coins";
        static final String COLUMN_NAME_TXNTYPE = "txntype";
        static final String COLUMN_NAME_DESC = "description";
        static final String COLUMN_NAME_DATETIME = "txndatetime";
        static final String COLUMN_NAME_UPDATED = "updated";
        static final String TABLE_NAME = "tbl_coins";
    }

    private static final String TEXT_TYPE = " TEXT";
    private static final String INTEGER_TYPE = " INTEGER";
    private static final String REAL_TYPE = " REAL";
    private static final String COMMA_SEP = ",";
    /**
     * Column order matters because getCoinsHitory reads by position: id 0, memberID 1, call_coins
     * 2, chat_coins 3, txntype 4, description 5, txndatetime 6, and updated 7, which is never read
     * back. Rows inserted without a value for updated get 0.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + FeedEntry.TABLE_NAME + " (" +
                    FeedEntry.COLUMN_NAME_ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + COMMA_SEP +
                    FeedEntry.COLUMN_NAME_MID + TEXT_TYPE + COMMA_SEP +
                    FeedEntry.COLUMN_NAME_CALL_COINS + INTEGER_TYPE + COMMA_SEP +
                    FeedEntry.COLUMN_NAME_CHAT_COINS + INTEGER_TYPE + COMMA_SEP +
                    FeedEntry.COLUMN_NAME_TXNTYPE + TEXT_TYPE + COMMA_SEP +
                    FeedEntry.COLUMN_NAME_DESC + TEXT_TYPE + COMMA_SEP +
                    FeedEntry.COLUMN_NAME_DATETIME + REAL_TYPE + COMMA_SEP +
                    FeedEntry.COLUMN_NAME_UPDATED + INTEGER_TYPE + " DEFAULT 0)";

    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + FeedEntry.TABLE_NAME;

    private static class CoinDBHelper extends SQLiteOpenHelper {
        /**
         * Raising this value makes onUpgrade run on the next open, which deletes all stored coin
         * rows.
         */
        static final int DATABASE_VERSION = 1;
        static final String DATABASE_NAME = "VelneZoCoins.db";

        CoinDBHelper(Context context){
            super(context,DATABASE_NAME,null,DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE_ENTRIES);
        }

        /**
         * Drops and rebuilds the table, so any version change discards every stored transaction.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL(SQL_DELETE_ENTRIES);
            onCreate(db);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // A downgrade takes the same drop-and-recreate path as an upgrade.
            onUpgrade(db,oldVersion,newVersion);
        }
    }

    /**
     * The local insert is made before the server sync call, whose success sets the updated
     * column. Returns the new row id, or -1 if SQLiteDatabase.insert fails.
     */
    public long addCoinTxn(Coins coins) {
        //now update sql db
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(FeedEntry.COLUMN_NAME_MID,coins.mid);
        values.put(FeedEntry.COLUMN_NAME_CALL_COINS,coins.call_coins);
        values.put(FeedEntry.COLUMN_NAME_CHAT_COINS,coins.chat_coins);
        values.put(FeedEntry.COLUMN_NAME_TXNTYPE,coins.txnType);
        values.put(FeedEntry.COLUMN_NAME_DESC,coins.description);
        values.put(FeedEntry.COLUMN_NAME_DATETIME,coins.txnDatetime);
        values.put(FeedEntry.COLUMN_NAME_UPDATED,0);

        // Insert returns -1 on failure; the sync below still runs, and its later update then
        // matches no row.
        long newRowId = db.insert(FeedEntry.TABLE_NAME, null, values);
        updateToServer(coins, newRowId);
        return newRowId;
    }

    /**
     * Sends the transaction to the server through the callback API. Only a non-null body with
     * code 200 sets the row's updated flag to 1.
     */
    private void updateToServer(Coins coins, long rowId) {
        apiApp api = e2Client.getClient().create(apiApp.class);
        // enqueue returns at once and the callback runs after the HTTP exchange, so addCoinTxn
        // returns before the flag can change.
        api.syncWallet(coins.mid,coins.call_coins,coins.chat_coins,coins.txnType,coins.description,coins.txnDatetime).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (response.body()!=null) {
                    if (response.body().getCode() == 200) {
                        ContentValues values = new ContentValues();
                        values.put(FeedEntry.COLUMN_NAME_UPDATED,1);
                        // Matches the row by the id that insert returned, passed as a bound string
                        // argument.
                        mDbHelper.getWritableDatabase().update(FeedEntry.TABLE_NAME, values,
                                FeedEntry.COLUMN_NAME_ID + " = ?", new String[]{String.valueOf(rowId)});
                    }
                }
            }

            // A network failure leaves updated at 0, and nothing here retries the sync.
            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
            }
        });
    }

    /*
    Returns complete coin transaction history
     */
    public CoinHistory getCoinsHitory() {
        CoinHistory ch = new CoinHistory();
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        try {
            // There is no ORDER BY, so rows arrive in the table's stored order and are read by
            // column position as laid out in SQL_CREATE_ENTRIES.
            Cursor cursor = db.rawQuery("select * from " + FeedEntry.TABLE_NAME, null);
            while (cursor.moveToNext()) {
                Coins coins = new Coins();
                coins.id = cursor.getString(0);
                coins.mid = cursor.getString(1);
                coins.call_coins = cursor.getInt(2);
                coins.chat_coins = cursor.getInt(3);
                coins.txnType = cursor.getString(4);
                coins.description = cursor.getString(5);
                // txndatetime is declared REAL but read back as a long, so any fractional part is
                // dropped.
                coins.txnDatetime = cursor.getLong(6);
                ch.getCoinsHistory().add(coins);
            }
            cursor.close();
            return ch;
        } catch (Exception e) {
            // Any exception discards rows already read and yields an empty history instead of a
            // partial one.
            return new CoinHistory();
        }
    }

    /**
     * The balance is the Credit total minus the Debit total of chat_coins; for example, credits of
     * 500 and 200 with a debit of 150 give 550. Type matching is exact, so a row tagged 'credit'
     * counts on neither side, and the result can go negative.
     */
    public int getAvailChatCoins() {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        String sqlCredit = "SELECT SUM("+FeedEntry.COLUMN_NAME_CHAT_COINS+") FROM " + FeedEntry.TABLE_NAME + " WHERE "+FeedEntry.COLUMN_NAME_TXNTYPE+"='Credit'";
        Cursor cursorCredit = db.rawQuery(sqlCredit,null);
        int aggreResult1 = 0;
        // SUM always returns one row, NULL when nothing matches, so moveToFirst succeeds even on
        // an empty table and the value reads as 0.
        if(cursorCredit.moveToFirst()) {
             aggreResult1 = cursorCredit.getInt(0);
        }
        cursorCredit.close();

        String sqlDebit = "SELECT SUM("+FeedEntry.COLUMN_NAME_CHAT_COINS+") FROM " + FeedEntry.TABLE_NAME + " WHERE "+FeedEntry.COLUMN_NAME_TXNTYPE+"='Debit'";
        Cursor cursorDebit = db.rawQuery(sqlDebit,null);
        int aggreResult2 = 0;
        if (cursorDebit.moveToFirst()) {
            aggreResult2 = cursorDebit.getInt(0);
        }
        cursorDebit.close();
        return aggreResult1-aggreResult2;
    }

    /**
     * Total chat coins across Debit rows only; Credit rows are ignored.
     */
    public int getSpentChatCoins() {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        String sql = "SELECT SUM("+FeedEntry.COLUMN_NAME_CHAT_COINS+") FROM " + FeedEntry.TABLE_NAME + " WHERE "+FeedEntry.COLUMN_NAME_TXNTYPE+"='Debit'";
        Cursor cursor = db.rawQuery(sql,null);
        int aggreResult = 0;
        if(cursor.moveToFirst()) {
            aggreResult = cursor.getInt(0);
        }
        cursor.close();
        return aggreResult;
    }

    /**
     * Same Credit-minus-Debit arithmetic as getAvailChatCoins, applied to call_coins.
     */
    public int getAvailCallCoins() {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        String sqlCredit = "SELECT SUM("+FeedEntry.COLUMN_NAME_CALL_COINS+") FROM " + FeedEntry.TABLE_NAME + " WHERE "+FeedEntry.COLUMN_NAME_TXNTYPE+"='Credit'";
        Cursor cursorCredit = db.rawQuery(sqlCredit,null);
        int aggResult1 = 0;
        if(cursorCredit.moveToFirst())
            aggResult1 = cursorCredit.getInt(0);
        cursorCredit.close();

        String sqlDebit = "SELECT SUM("+FeedEntry.COLUMN_NAME_CALL_COINS+") FROM " + FeedEntry.TABLE_NAME + " WHERE "+FeedEntry.COLUMN_NAME_TXNTYPE+"='Debit'";
        Cursor cursorDebit = db.rawQuery(sqlDebit,null);
        int aggResult2 = 0;
        if(cursorDebit.moveToFirst())
            aggResult2 = cursorDebit.getInt(0);
        cursorDebit.close();
        return aggResult1-aggResult2;
    }

    /**
     * Debit total of call_coins, read the same way as in getSpentChatCoins.
     */
    public int getSpentCallCoins() {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        String sql = "SELECT SUM("+FeedEntry.COLUMN_NAME_CALL_COINS+") FROM " + FeedEntry.TABLE_NAME + " WHERE "+FeedEntry.COLUMN_NAME_TXNTYPE+"='Debit'";
        Cursor cursor = db.rawQuery(sql,null);
        int aggreResult = 0;
        if(cursor.moveToFirst()) {
            aggreResult = cursor.getInt(0);
        }
        cursor.close();
        return aggreResult;
    }

    /**
     * Erases every coin transaction by dropping and recreating the table in place, without
     * changing the database version.
     */
    public void dropDB() {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.execSQL(SQL_DELETE_ENTRIES);
        db.execSQL(SQL_CREATE_ENTRIES);
    }
}
