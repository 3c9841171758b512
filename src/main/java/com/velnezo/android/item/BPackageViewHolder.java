/*
 * A RecyclerView holder for one package row whose view references are not looked up by the holder
 * itself. The constructor only hands itemView to the superclass, so the image and text fields stay
 * null until a caller passes them in through the setters. Getters return whatever was last set.
 */
package com.velnezo.android.item;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/*Holds the views of one package item*/

public class BPackageViewHolder extends RecyclerView.ViewHolder {

    private Button btnChoose;

    private ImageView packageImageBox;
    private TextView packageAmountText, packageNameText, packageInfoText;
    private CheckBox packageCheck;

    /**
     * The setters must be called with views taken from itemView before any getter is used; until
     * then each getter returns null.
     */
    public BPackageViewHolder(View itemView) {
        super(itemView);
    }

    public ImageView getPackageImage() {
        return packageImageBox;
    }

    public void setPackageImage(ImageView packageImage) {
        this.packageImageBox = packageImage;
    }

    public TextView getaPackageName() {
        return packageNameText;
    }

    public void setaPackageName(TextView aPackageName) {
        this.packageNameText = aPackageName;
    }

    public TextView getaPackageInfo() {
        return packageInfoText;
    }

    public void setaPackageInfo(TextView aPackageInfo) {
        this.packageInfoText = aPackageInfo;
    }

    public TextView getPackageAmount() {
        return packageAmountText;
    }

    public void setPackageAmount(TextView packageAmount) {
        this.packageAmountText = packageAmount;
    }
}
