package com.sinch.android.rtc;

/**
 * Stand-in for the Sinch error (the SDK is not served here); push token registration never fails
 * in this process, so none is made.
 */
public class SinchError {
}
