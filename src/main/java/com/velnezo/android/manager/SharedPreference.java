/*
 * Stores the login state, first-launch flag, user type, age, and per-minute call and per-chat coin
 * rates in one private preferences file, plus string values under any key. Each setter writes
 * through the shared editor and saves at once, and logOut empties the whole file.
 */
package com.velnezo.android.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.velnezo.android.config.Config;

/**
 * Wraps the "velnezo" preferences file with one editor reused for every write.
 */
public class SharedPreference {
    private Context mContext;
    private SharedPreferences mPreferences;
    private SharedPreferences.Editor mEditor;

    private static final String PREF_NAME = "velnezo";
    private static final String IS_FIRST_TIME_LAUNCH = "IsFirstTimeLaunch";
    private static final String IS_LOGGED_IN = "isLoggedIn";

    public SharedPreference(Context mContext) {
        this.mContext = mContext;
        this.mPreferences = mContext.getSharedPreferences(PREF_NAME,Context.MODE_PRIVATE);
        this.mEditor = mPreferences.edit();
    }

    public void setString(String key, String value) {
        mEditor.putString(key,value);
        mEditor.apply();
        mEditor.commit();
    }

    /**
     * A key that is absent yields an empty string rather than null.
     */
    public String getString(String key) {
        if (mPreferences.contains(key)) return mPreferences.getString(key,null);
        else return "";
    }


    /**
     * Reads true until setFirstTimeLaunch stores a value, and again after logOut clears the file.
     */
    public boolean isFirstTimeLaunch() {
        return mPreferences.getBoolean(IS_FIRST_TIME_LAUNCH,true);
    }

    public void setFirstTimeLaunch(boolean isFirstTime) {
        mEditor.putBoolean(IS_FIRST_TIME_LAUNCH,isFirstTime);
        mEditor.apply();
        mEditor.commit();
    }

    public boolean isLoggedin() {
        return mPreferences.getBoolean(IS_LOGGED_IN,false);
    }

    public void setLoggedin(boolean isLoggedIn) {
        mEditor.putBoolean(IS_LOGGED_IN,isLoggedIn);
        mEditor.apply();
        mEditor.commit();
    }

    public void setUserType(String userType) {
        mEditor.putString(Config.USER_TYPE,userType);
        mEditor.apply();
        mEditor.commit();
    }

    public String getUserType() {
        return mPreferences.getString(Config.USER_TYPE,"");
    }

    public void setCallRate(int rate) {
        mEditor.putInt(Config.COINS_DEDUCT_PER_MIN,rate);
        mEditor.apply();
        mEditor.commit();
    }

    public void setChatRate(int rate) {
        mEditor.putInt(Config.COINS_DEDUCT_PER_CHAT,rate);
        mEditor.apply();
        mEditor.commit();
    }

    /**
     * Falls back to 100 when no rate has been stored, for example right after logOut.
     */
    public int getCallRate() {
        return mPreferences.getInt(Config.COINS_DEDUCT_PER_MIN,100);
    }

    public int getChatRate() {
        return mPreferences.getInt(Config.COINS_DEDUCT_PER_CHAT,100);
    }

    public void setAge(String age) {
        mEditor.putString(Config.KEY_AGE,age);
        mEditor.apply();
        mEditor.commit();
    }

    public String getAge() {
        return mPreferences.getString(Config.KEY_AGE,"");
    }

    /**
     * clear removes every key in the file, not only the login state, so isFirstTimeLaunch reads
     * true again and both rates fall back to 100.
     */
    public void logOut() {
        mEditor.clear();
        mEditor.apply();
    }
}
