/*
 * Wraps an initially empty, public list of BPackage entries; getPurchaseHistory returns that same
 * list rather than a copy.
 */
package com.velnezo.android.model;

import com.velnezo.android.item.BPackage;

import java.util.ArrayList;

public class PurchaseHistory {

    public ArrayList<BPackage> purchaseHistory=new ArrayList<>();

    public PurchaseHistory() {
    }

    public ArrayList<BPackage> getPurchaseHistory() {
        return purchaseHistory;
    }




}
