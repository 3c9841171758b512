package com.sinch.android.rtc;

import org.json.JSONObject;

import java.util.Map;

/**
 * Stand-in for the Sinch push pair (the SDK is not served here): the data message that the app's
 * backend pushes to the callee. Its text form is that data as JSON.
 */
public class PushPair {
    private final Map<String, String> data;

    PushPair(Map<String, String> data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return new JSONObject(data).toString();
    }
}
