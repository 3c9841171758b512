/*
 * One call log entry held entirely as strings; call_duration defaults to "0 Sec" and every other
 * field to empty.
 */
package com.velnezo.android.model;

public class VoiceCalls {
    public String call_from = "";
    public String call_to = "";
    public String voiceCallType = "";
    public String sender_name_number = "";
    public String call_duration = "0 Sec";
    public String datetime = "";


    public VoiceCalls() {
    }
}
