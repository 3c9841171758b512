/*
 * Online flag and long timestamp, the same pair FireChatUtilService writes under each user's
 * status node.
 */
package com.velnezo.android.model;

public class Status {
    public boolean isOnline = false;
    public long timestamp = 0;

    public Status() {
    }
}
