/*
 * Shows the signed-in user's products in a list under a banner with the user name, and offers
 * buttons to close the screen, log out or open a warning dialog. onCreateView inflates the layout,
 * reads the products from NMSApplicationSettings, wires the button listeners and binds the list
 * through SubscriptionAdapter. The done and logout buttons both end in back(), which pops this
 * fragment off the activity's back stack. The warning button builds a WarningDialogFragment and
 * hands it to onClickBottom, which styles it and shows it under a tag taken from a string
 * resource.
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
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.brinotor.android.nms.NMSApplicationSettings;
import com.brinotor.android.nms.NMSBrinotorProduct;
import com.brinotor.android.nms.BrinotorMobileServices;
import com.brinotor.android.nms.R;
import com.brinotor.android.nms.ui.utils.SubscriptionAdapter;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionsFragment extends Fragment {
    private Button doneButton;
    private ListView listView;
    private ListView listViewNA;
    private Button warningButton;

    private List<NMSBrinotorProduct> productListCompatible;
    private List<NMSBrinotorProduct> productListNotCompatible;

    public static String kTag = SubscriptionsFragment.class.getSimpleName();

    /**
     * Pops the back stack only while a host activity exists; once detached, getActivity returns
     * null and the call does nothing.
     */
    private void back(){
        FragmentActivity activity = getActivity();
        if (activity != null) activity.getSupportFragmentManager().popBackStack();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        productListCompatible = new ArrayList<>();
        productListNotCompatible = new ArrayList<>();
        View view = inflater.inflate(R.layout.dialog_fragment_subscriptions, container, false);

        // Replaces the empty list created above; the result may be null, which the empty-state
        // check below handles.
        productListCompatible = NMSApplicationSettings.getProducts();

        this.doneButton = view.findViewById(R.id.sl_tb_sub_doneButton);
        doneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View subscriptionsView) {
                back();
            }
        });

        Button logoutButton = view.findViewById(R.id.sl_tb_sub_logoutButton);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View subscriptionsView) {
                // Ends the session first, then closes the screen the same way the done button
                // does.
                BrinotorMobileServices.logout();
                back();
            }
        });

        /* Show the empty-state view when there are no products */
        if (productListCompatible == null || productListCompatible.isEmpty())view.findViewById(R.id.empty_subscription).setVisibility(View.VISIBLE);

        listView = view.findViewById(R.id.subListView);
        // getActivity is dereferenced without a check, so this needs the fragment to be hosted by
        // an activity when the view is created.
        SubscriptionAdapter adapter = new SubscriptionAdapter(this.getActivity().getBaseContext(), productListCompatible);
        listView.setAdapter(adapter);

        TextView subscriptionText = view.findViewById(R.id.subscriptionText);
        String email = BrinotorMobileServices.getUserName();
        // The user name fills the format argument of subscription_0.
        String text = this.getResources().getString(R.string.subscription_0, email);
        subscriptionText.setText(text);

        warningButton = view.findViewById(R.id.sl_toolbarbottom_warningbutton);

        warningButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                DialogFragment fragmentDialog = new WarningDialogFragment();
                onClickBottom(fragmentDialog, R.string.warning_tag);
            }

        });

        return view;
    }

    /**
     * With STYLE_NORMAL only the theme changes the dialog's look.
     */
    private void onClickBottom(DialogFragment fragmentDialog, int stringTag) {


        fragmentDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogFragmentTheme);
        // The tag is resolved from the resource id passed in, and the dialog is added to the
        // fragment manager this fragment belongs to.
        fragmentDialog.show(getFragmentManager(), getString(stringTag));

    }
}
