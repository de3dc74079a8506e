/*
 * Shows the logged-in user's subscriptions as a list of the compatible products from
 * NMSApplicationSettings. A placeholder appears when there are none, and a heading is built from
 * the user name. A second list view gets an adapter over its own list and is hidden. The bottom
 * warning button opens a WarningDialogFragment through onClickBottom, which styles the new dialog
 * and shows it with this fragment's manager.
 */
package com.brinotor.android.nms.ui.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.brinotor.android.nms.NMSApplicationSettings;
import com.brinotor.android.nms.NMSBrinotorProduct;
import com.brinotor.android.nms.BrinotorMobileServices;
import com.brinotor.android.nms.R;
import com.brinotor.android.nms.ui.utils.SubscriptionAdapter;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionsDialogFragment extends DialogFragment {

    List<NMSBrinotorProduct> productListCompatible;
    List<NMSBrinotorProduct> productListNotCompatible;
    Button doneButton;
    Button warningButton;
    Button pSettButton;
    ListView listView;
    ListView listViewNA;

    /**
     * The style is set before show so it applies when the dialog is created, and the string
     * resource becomes the fragment tag.
     */
    private void onClickBottom(DialogFragment df, int stringId) {
        df.setStyle(DialogFragment.STYLE_NORMAL,
                R.style.DialogFragmentTheme);
        FragmentManager fm = getFragmentManager();
        df.show(fm, getString(stringId));
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             @SuppressWarnings("unused") Bundle savedInstanceState) {
        // Both lists are created anew on each view creation, so recreating the view does not
        // duplicate entries.
        productListCompatible = new ArrayList<>();
        productListNotCompatible = new ArrayList<>();
        View view = inflater.inflate(R.layout.dialog_fragment_subscriptions,
                container, false);
        final List<NMSBrinotorProduct> products = NMSApplicationSettings
                .getProducts();
            // Only products whose isCompatible returns true are kept. getProducts must return a
            // non-null list, since the loop iterates it directly.
            for (NMSBrinotorProduct product : products) {

                if (product.isCompatible()) {
                    productListCompatible.add(product);
                }
            }
            doneButton = view.findViewById(R.id.sl_tb_sub_doneButton);
            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            // An empty compatible list reveals the empty-subscription placeholder; the list view
            // below is still set up with its empty adapter.
            if ((productListCompatible == null) || (productListCompatible.isEmpty())) {
                view.findViewById(R.id.empty_subscription).setVisibility(View.VISIBLE);
            }
            listView = view.findViewById(R.id.subListView);
            // The adapter needs the activity, which is present while an attached fragment creates
            // its view.
            SubscriptionAdapter adapter = new SubscriptionAdapter(getActivity()
                    .getBaseContext(), productListCompatible);
            listView.setAdapter(adapter);

            listViewNA = view.findViewById(R.id.subNAListView);
            listViewNA.setVisibility(View.GONE);


            SubscriptionAdapter adapterNA = new SubscriptionAdapter(getActivity()
                    .getBaseContext(), productListNotCompatible);
            listViewNA.setAdapter(adapterNA);

            TextView textV = view
                    .findViewById(R.id.subscriptionText);
            // The user name is passed as the format argument of subscription_0 to build the
            // heading text.
            String uName = BrinotorMobileServices.getUserName();
            textV.setText(getResources().getString(R.string.subscription_0,
                    uName));

            warningButton = view
                    .findViewById(R.id.sl_toolbarbottom_warningbutton);
            warningButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // onClickBottom applies the dialog theme and shows the warning dialog under
                    // the tag from warning_tag.
                    WarningDialogFragment df = new WarningDialogFragment();
                    onClickBottom(df, R.string.warning_tag);
                }
            });
        return view;
    }
}
