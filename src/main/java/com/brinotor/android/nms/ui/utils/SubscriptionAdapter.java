/*
 * Shows each product in the list as a single text row holding the product's name.
 */
package com.brinotor.android.nms.ui.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brinotor.android.nms.NMSBrinotorProduct;
import com.brinotor.android.nms.R;

import java.util.List;

/**
 * One row per chart product, showing its name.
 */
public class SubscriptionAdapter extends ArrayAdapter<NMSBrinotorProduct> {

    public SubscriptionAdapter(Context context, List<NMSBrinotorProduct> products) {
        super(context, R.layout.subscription_row, products);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, and only its text is set again. The root of the row
        // layout must be a TextView, because both the recycled row and a newly inflated one are
        // cast to it.
        TextView row = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.subscription_row, parent, false));
        row.setText(getItem(position).getName());
        return row;
    }
}
