/*
 * Users profile plus an id string; ChatService keys its per-member maps by that id.
 */
package com.velnezo.android.model;

public class ChatMember extends Users{
    public String id;

    public ChatMember() {
    }
}
