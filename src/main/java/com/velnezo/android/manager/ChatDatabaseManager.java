/*
 * Keeps a local SQLite table of chat members, holding an id and a name, in VelnezoChat.db behind a
 * single static instance. addMember inserts a member only if its id is not already stored, and
 * addListMember applies it to each member of a list. getListMembers reads every row back, and
 * dropDB empties the table by recreating it.
 */
package com.velnezo.android.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.velnezo.android.model.ChatMember;
import com.velnezo.android.model.ListMembers;

/*Database Manager to manage Chat Data Base*/

public class ChatDatabaseManager {

    private static ChatDatabaseManager instance;
    private static ChatDBHelper mDbHelper;

    private ChatDatabaseManager() {

    }

    /**
     * The Context from the first call builds the helper; later calls return the same instance and
     * ignore their argument.
     */
    public static ChatDatabaseManager getInstance(Context context){
        if( instance == null ){
            instance = new ChatDatabaseManager();
            mDbHelper = new ChatDBHelper(context);
        }
        return instance;
    }


    public static class FeedEntry implements BaseColumns {
        static final String TABLE_NAME = "members";
        static final String COLUMN_NAME_ID = "memberID";
        static final String COLUMN_NAME_NAME = "name";
    }

    /**
     * Opens VelnezoChat.db at version 1; any version change in either direction drops the members
     * table and recreates it empty.
     */
    private static class ChatDBHelper extends SQLiteOpenHelper {

        // If you change the database schema, you must increment the database version.
        static final int DATABASE_VERSION = 1;
        static final String DATABASE_NAME = "VelnezoChat.db";

        ChatDBHelper(Context context) {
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
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onUpgrade(db, oldVersion, newVersion);
        }
    }
    private static final String TEXT_TYPE = " TEXT";
    private static final String COMMA_SEP = ",";
    /**
     * memberID is column 0 and name is column 1, the positions getListMembers reads by.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + FeedEntry.TABLE_NAME + " (" +
                    FeedEntry.COLUMN_NAME_ID + " TEXT PRIMARY KEY" + COMMA_SEP +
                    FeedEntry.COLUMN_NAME_NAME + TEXT_TYPE +
                    " )";

    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + FeedEntry.TABLE_NAME;


    /**
     * Looks up the id before inserting, so a repeated id is skipped and its stored name is not
     * updated. Without this check the primary key would make the insert fail and return -1.
     */
    public void addMember(ChatMember m){
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(FeedEntry.COLUMN_NAME_ID, m.id);
        values.put(FeedEntry.COLUMN_NAME_NAME, m.name);

        Cursor cursor = db.rawQuery("SELECT * FROM "+ FeedEntry.TABLE_NAME + " WHERE " + FeedEntry.COLUMN_NAME_ID + " = ?", new String[]{String.valueOf(m.id)});
        if( cursor.getCount() < 1 ){
            // Insert the new row, returning the primary key value of the new row
            db.insert(FeedEntry.TABLE_NAME, null, values);
        }
        cursor.close();
    }

    /**
     * Members are added one by one with no transaction, so duplicates within the list collapse to
     * the first name seen.
     */
    public void addListMember(ListMembers m) {
        for (ChatMember cm : m.getListMember()) {
            addMember(cm);
        }
    }

    /**
     * Rows come back in table order. Any exception yields an empty ListMembers rather than the
     * partial list.
     */
    public ListMembers getListMembers(){
        ListMembers lm = new ListMembers();
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        try {
            Cursor cursor = db.rawQuery("select * from " + FeedEntry.TABLE_NAME, null);
            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    ChatMember member = new ChatMember();
                    member.id = cursor.getString(0);
                    member.name = cursor.getString(1);

                    lm.getListMember().add(member);
                } while (cursor.moveToNext());
            }
            cursor.close();
            return lm;
        } catch (Exception e) {
            return new ListMembers();
        }
    }

    /**
     * Drops and recreates the table, which removes every stored member.
     */
    public void dropDB() {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.execSQL(SQL_DELETE_ENTRIES);
        db.execSQL(SQL_CREATE_ENTRIES);
    }
}
