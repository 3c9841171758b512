package com.velnezo.android.item;

/*This class is used to convert json element to an object of BPackage class*/

public class BPackage {
    /**
     * Field names match the JSON keys, so renaming one leaves it unset after parsing.
     */
    public String id;
    public String package_name;
    public String package_image;
    public String package_amount;
    public String package_info;

    public int call_coins;
    public int call_rate;
    public int chat_rate;
    public int chat_coins;

    public long purchase_date;
}
