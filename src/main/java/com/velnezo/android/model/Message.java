/*
 * One chat message with sender, recipient, text, type, timestamp and delivered and seen flags,
 * defaulting to empty strings, zero and false.
 */
package com.velnezo.android.model;

public class Message {
    public String from = "";
    public String to = "";
    public String msg = "";
    public String type = "";
    public long timestamp = 0;
    public boolean delivered = false;
    public boolean seen = false;

    public Message() {
    }
}
