/*
 * Holds the title, description and buy-button views of one product row, each looked up once by id.
 * A tap on the buy button becomes a callback that carries the row's current adapter position.
 */
package com.jalvono.anchoralarm.purchase.items;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalvono.anchoralarm.R;

/**
 * Views of one product row; the buy button reports the row's position.
 */
public class SkuViewHolder extends RecyclerView.ViewHolder {

    public interface SkuClickListener {
        void onSkuClick(int whichOne);
    }

    public final TextView titleText;
    public final TextView descriptionText;
    public final Button buyButton;

    public SkuViewHolder(View itemView, final SkuClickListener listener) {
        super(itemView);
        titleText = itemView.findViewById(R.id.title);
        descriptionText = itemView.findViewById(R.id.description);
        buyButton = itemView.findViewById(R.id.state_button);
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the click happens, not when the holder is built, so it
                // stays right after rows move; it is RecyclerView.NO_POSITION (-1) while the
                // holder has no adapter position.
                listener.onSkuClick(getAdapterPosition());
            }
        });
    }
}
