/*
 * Supplies BPackage items to an AdapterView, one row per package showing its image, name, info and
 * amount. getView reuses a recycled row when one is passed in and takes its BPackageViewHolder
 * from the view tag. Otherwise it inflates item_packages, looks up the four child views once and
 * keeps them in a new holder on the tag. Each row's image is fetched with Picasso.
 */
package com.velnezo.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnezo.android.R;
import com.velnezo.android.item.BPackage;
import com.velnezo.android.item.BPackageViewHolder;
import com.squareup.picasso.Picasso;

import java.util.List;

public class BPackageAdapter extends BaseAdapter {
    private List<BPackage> bPackageList = null;
    private Context ctx;

    public BPackageAdapter(Context ctx, List<BPackage> bPackageList) {
        this.ctx = ctx;
        this.bPackageList = bPackageList;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the view shows no rows instead of failing.
        return bPackageList != null ? bPackageList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return bPackageList != null ? bPackageList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id, so an id follows the slot, not the package, if the
        // list order changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BPackageViewHolder viewHolder = null;
        // Rows inflated below are tagged with their holder, so a recycled row from this adapter
        // always carries a BPackageViewHolder.
        if (convertView != null) {
            viewHolder = (BPackageViewHolder) convertView.getTag();
        } else {
            // init view holder.

            convertView = View.inflate(ctx, R.layout.item_packages, null);
            ImageView packageImage = convertView.findViewById(R.id.package_image);
            TextView text_package_name = convertView.findViewById(R.id.text_package_name);
            TextView text_package_info = convertView.findViewById(R.id.text_package_info);
            TextView text_package_amount = convertView.findViewById(R.id.text_package_amount);
            viewHolder = new BPackageViewHolder(convertView);
            viewHolder.setPackageImage(packageImage);
            viewHolder.setaPackageName(text_package_name);
            viewHolder.setaPackageInfo(text_package_info);
            viewHolder.setPackageAmount(text_package_amount);
            // Keeping the holder on the tag is what lets the recycled-view branch skip the four
            // findViewById lookups on later calls.
            convertView.setTag(viewHolder);

        }


        BPackage bPackage = bPackageList.get(position);

        // The package's image path is appended to a fixed base address, and the movie icon shows
        // until the download finishes. Picasso cancels any earlier request into the same
        // ImageView, so a reused row does not end up with the previous package's picture.
        Picasso.with(ctx).load("http://assets.example/" + bPackage.package_image)
                .placeholder(R.drawable.ic_movie).into(viewHolder.getPackageImage());

        // The holder's views are filled on every call, reused or new, because a recycled row still
        // shows the last package bound to it.
        viewHolder.getaPackageName().setText(bPackage.package_name);
        viewHolder.getaPackageInfo().setText(bPackage.package_info);
        viewHolder.getPackageAmount().setText(bPackage.package_amount);


        return convertView;
    }
}
