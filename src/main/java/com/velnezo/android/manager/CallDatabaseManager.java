/*
 * Keeps a local SQLite log of voice calls and pushes each new call to the backend. A single static
 * instance and helper own VelnezoCall.db. addcalls inserts a row with updated = 0, then starts an
 * asynchronous syncCalls request, and a 200 reply sets updated = 1 on that row by its cid.
 * getListCalls reads every row back in table order, and dropDB empties the table by recreating it.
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
import com.velnezo.android.model.ListVoiceCall;
import com.velnezo.android.model.VoiceCalls;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/*Database Manager to manage Call Data Base*/

public class CallDatabaseManager {


    /**
     * The instance and helper are static, so every caller of getInstance shares one database
     * connection helper.
     */
    private static CallDatabaseManager instance;
    private static CallDBHelper mDbHelper;

    private CallDatabaseManager() {

    }

    /**
     * Only the Context passed on the first call is kept by the helper; contexts passed on later
     * calls are ignored.
     */
    public static CallDatabaseManager getInstance(Context context){
        if( instance == null ){
            instance = new CallDatabaseManager();
            mDbHelper = new CallDBHelper(context);
        }
        return instance;
    }


    /**
     * BaseColumns adds an _ID constant, but the table keys rows on cid instead.
     */
    public static class FeedEntry implements BaseColumns {
        static final String TABLE_NAME = "voicecalls";
        static final String COLUMN_NAME_ID = "cid";
        static final String COLUMN_NAME_FROM = "call_from";
        static final String COLUMN_NAME_MID = "memberID";
        static final String COLUMN_NAME_NAME = "name";
        static final String COLUMN_NAME_DURATION = "duration";
        static final String COLUMN_NAME_CALLTYPE = "call_type";
        static final String COLUMN_NAME_UPDATED = "updated";
        static final String COLUMN_NAME_DATETIME = "call_datetime";
    }

    /**
     * Opens VelnezoCall.db at version 1. Raising DATABASE_VERSION triggers onUpgrade, which
     * discards all stored calls.
     */
    private static class CallDBHelper extends SQLiteOpenHelper {

        // If you change the database schema, you must increment the database version.
        static final int DATABASE_VERSION = 1;
        static final String DATABASE_NAME = "VelnezoCall.db";

        CallDBHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE_ENTRIES);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Discard the data and start over
            db.execSQL(SQL_DELETE_ENTRIES);
            onCreate(db);
        }
        /**
         * SQLiteOpenHelper throws on a downgrade by default; routing it to onUpgrade drops and
         * rebuilds the table instead.
         */
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onUpgrade(db, oldVersion, newVersion);
        }
    }
    private static final String TEXT_TYPE = " TEXT";
    private static final String INTEGER_TYPE = " INTEGER";
    private static final String COMMA_SEP = ",";
    /**
     * Column order matters: getListCalls reads by position, 1 call_from, 2 memberID, 3 call_type,
     * 4 name, 5 duration, 6 call_datetime.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + FeedEntry.TABLE_NAME + " (" +
                    FeedEntry.COLUMN_NAME_ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + COMMA_SEP +
                    FeedEntry.COLUMN_NAME_FROM + TEXT_TYPE + COMMA_SEP +
                    FeedEntry.COLUMN_NAME_MID + TEXT_TYPE + COMMA_SEP +
                    FeedEntry.COLUMN_NAME_CALLTYPE + TEXT_TYPE + COMMA_SEP +
                    FeedEntry.COLUMN_NAME_NAME + TEXT_TYPE + COMMA_SEP +
                    FeedEntry.COLUMN_NAME_DURATION + TEXT_TYPE + COMMA_SEP +
                    FeedEntry.COLUMN_NAME_DATETIME + TEXT_TYPE + COMMA_SEP +
                    FeedEntry.COLUMN_NAME_UPDATED + INTEGER_TYPE +
                    " )";


    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + FeedEntry.TABLE_NAME;

    /**
     * Inserts one row, then requests a server sync that sets the row's updated flag once the server
     * accepts it. The return value is the new cid, or -1 if SQLite rejects the insert.
     */
    public long addcalls(VoiceCalls m){

        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(FeedEntry.COLUMN_NAME_FROM, m.call_from);
        // The callee id is stored in the memberID column and read back into call_to.
        values.put(FeedEntry.COLUMN_NAME_MID, m.call_to);
        values.put(FeedEntry.COLUMN_NAME_CALLTYPE, m.voiceCallType);
        values.put(FeedEntry.COLUMN_NAME_NAME, m.sender_name_number);
        values.put(FeedEntry.COLUMN_NAME_DURATION, m.call_duration);
        values.put(FeedEntry.COLUMN_NAME_DATETIME, m.datetime);
        // 0 marks a call not yet accepted by the server; only updateToServer's success path sets
        // it to 1.
        values.put(FeedEntry.COLUMN_NAME_UPDATED, 0);


        // Insert the new row, returning the primary key value of the new row
        long cid = db.insert(FeedEntry.TABLE_NAME, null, values);
        // The sync starts even when cid is -1, and in that case its later update matches no row.
        updateToServer(m, cid);
        return cid;
    }

    /**
     * Runs asynchronously through enqueue, so addcalls returns before the server answers and the
     * flag update happens later in the callback.
     */
    private void updateToServer(VoiceCalls v, long cid) {
        Call<ApiResponse> call = e2Client.getClient().create(apiApp.class).syncCalls(
                v.call_from,
                v.call_to,
                v.voiceCallType,
                v.call_duration,
                v.datetime
        );
        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                // body() is null for non-2xx replies or an empty body, and in that case the row
                // stays unsynced.
                if( response.body() != null ){
                    // Only an ApiResponse code of 200 marks the row; any other code leaves updated
                    // at 0, and nothing here retries.
                    if(  response.body().getCode() == 200 ){
                        ContentValues values = new ContentValues();
                        values.put(FeedEntry.COLUMN_NAME_UPDATED, 1);
                        mDbHelper.getWritableDatabase().update(FeedEntry.TABLE_NAME, values,
                                FeedEntry.COLUMN_NAME_ID + " = ?", new String[]{String.valueOf(cid)});
                    }
                }
            }

            // Network failures are dropped silently, so the row keeps updated = 0.
            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
            }
        });
    }

    /**
     * Each call becomes its own insert and its own server request, with no transaction, so a
     * failure partway leaves the earlier rows stored.
     */
    public void addListCalls(ListVoiceCall m) {
        for (VoiceCalls ls : m.getListVoiceCall()) {
            addcalls(ls);
        }
    }

    /**
     * Skips cid and updated when building each VoiceCalls. Any exception returns an empty list and
     * discards the rows already read.
     */
    public ListVoiceCall getListCalls(){
        ListVoiceCall lc = new ListVoiceCall();
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        try {
            Cursor cursor = db.rawQuery("select * from " + FeedEntry.TABLE_NAME, null);
            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    VoiceCalls v = new VoiceCalls();
                    v.call_from = cursor.getString(1);
                    v.call_to = cursor.getString(2);
                    v.voiceCallType = cursor.getString(3);
                    v.sender_name_number = cursor.getString(4);
                    v.call_duration = cursor.getString(5);
                    v.datetime = cursor.getString(6);

                    lc.getListVoiceCall().add(v);
                } while (cursor.moveToNext());
            }
            cursor.close();
            return lc;
        } catch (Exception e) {
            return new ListVoiceCall();
        }
    }

    /**
     * Drops and recreates the table, which deletes every call; SQLite also clears the
     * AUTOINCREMENT counter for a dropped table, so cids restart.
     */
    public void dropDB() {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.execSQL(SQL_DELETE_ENTRIES);
        db.execSQL(SQL_CREATE_ENTRIES);
    }
}
