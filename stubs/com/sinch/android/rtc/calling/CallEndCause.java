package com.sinch.android.rtc.calling;

/**
 * Stand-in for the Sinch end causes (the SDK is not served here): hung up once established,
 * canceled before.
 */
public enum CallEndCause { HUNG_UP, CANCELED }
