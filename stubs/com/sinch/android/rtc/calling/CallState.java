package com.sinch.android.rtc.calling;

/**
 * Stand-in for the Sinch call states (the SDK is not served here).
 */
public enum CallState { INITIATING, PROGRESSING, ESTABLISHED, ENDED }
