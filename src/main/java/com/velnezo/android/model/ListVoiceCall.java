/*
 * Holds an initially empty list of VoiceCalls; the getter returns the field itself, so callers
 * change it in place.
 */
package com.velnezo.android.model;

import java.util.ArrayList;

public class ListVoiceCall {

    private ArrayList<VoiceCalls> listVoiceCall = new ArrayList<VoiceCalls>();

    public ListVoiceCall() { }

    public ArrayList<VoiceCalls> getListVoiceCall() {
        return listVoiceCall;
    }



}
