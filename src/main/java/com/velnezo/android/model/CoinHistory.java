/*
 * Wraps an initially empty, public list of Coins records and exposes it through a getter.
 */
package com.velnezo.android.model;

import java.util.ArrayList;

public class CoinHistory {

    public ArrayList<Coins> coinsHistory=new ArrayList<>();

    public CoinHistory() {
    }

    public ArrayList<Coins> getCoinsHistory() {
        return coinsHistory;
    }




}
