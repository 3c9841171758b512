/*
 * Plain holder for one coin entry: call and chat coin counts, a description, a type and a long
 * datetime.
 */
package com.velnezo.android.model;

public class Coins {
    public String id;
    public String mid;
    public int call_coins;
    public int chat_coins;
    public String description;
    public String txnType;
    public long txnDatetime;

    public Coins() {
    }
}
