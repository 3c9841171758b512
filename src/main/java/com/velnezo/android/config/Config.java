/*
 * Holds app-wide constants: string keys and literal values, request codes, the backend base URL,
 * gender, call-type and transaction labels, and two timing values. Fields declared without final
 * can be reassigned at run time by any code.
 */
package com.velnezo.android.config;

public class Config {
    
    public static final String PROFILE_PIC = "profile_pic";
    public static final String USER_TYPE = "USERTYPE";
    public static final String VOICE_CALL_TYPE = "CALL_TYPE";

    /**
     * Not final, so any code can change this request code at run time.
     */
    public static int REQUEST_CODE_REGISTER = 2000;

    /**
     * Keep the trailing slash: Retrofit requires a base URL to end in "/", and relative paths such
     * as those in apiApp resolve against it.
     */
    public static final String BASE_URL = "https://backend.example/";

    public static final String KEY_EMPTY = "";

    public static final String KEY_MALE = "MALE";
    public static final String KEY_FEMALE = "FEMALE";


    /**
     * Lookups keyed by this constant match on the literal value, so changing the text changes the
     * key itself.
     */
    public static final String USERNAME = "UESR_NAME";
    public static final String KEY_NAME = "KEY_NAME";
    public static final String KEY_EMAIL = "KEY_EMAIL";
    public static final String KEY_MOBILE = "KEY_MOBILE";
    public static final String KEY_AGE = "AGE";


    public static final String ACTION_FCM_TOKEN = "ACTION_FCM_TOKEN";

    public static final String DEVICE_TOKEN = "DEVICE_TOKEN";

    public static final String CREDIT = "Credit";
    public static final String DEBIT = "Debit";

    public static final String VOICE_IN_CALL = "IN_CALL";
    public static final String VOICE_OUT_CALL = "OUT_CALL";
    public static final String VOICE_MISSED_CALL = "MISSED_CALL";

    public static final String PAID_CHAT_SCHEME = "PAID";
    public static final String CHAT_SCHEME = "chat_scheme";

    /**
     * The value "CALL_RATE" is the key that gets matched, not the constant's name.
     */
    public static final String COINS_DEDUCT_PER_MIN = "CALL_RATE";
    public static final String COINS_DEDUCT_PER_CHAT = "CHAT_RATE";

    public static String STR_EXTRA_ACTION = "action";
    public static String STR_EXTRA_USERNAME = "username";
    public static String STR_EXTRA_PASSWORD = "password";
    public static String STR_EXTRA_ACTION_LOGIN = "login";
    public static String STR_EXTRA_ACTION_RESET = "resetpass";
    public static String INTENT_KEY_CHAT_ID = "friendid";
    public static String INTENT_KEY_CHAT_FRIEND = "friendname";
    /**
     * Both timing values are mutable longs; TIME_TO_OFFLINE is four times TIME_TO_REFRESH (120000
     * = 4 × 30000).
     */
    public static long TIME_TO_REFRESH = 30000;
    public static long TIME_TO_OFFLINE = 120000;
}
