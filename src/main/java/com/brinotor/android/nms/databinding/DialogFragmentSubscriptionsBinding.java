/*
 * Binds the dialog_fragment_subscriptions layout, rooted in a LinearLayout, to thirteen typed
 * fields: a logo, a list of entries with an empty-state text, toolbar buttons and several
 * container layouts. inflate creates the tree and passes its root to bind. bind looks up every
 * field as a descendant of that root, one after another, and builds the binding only if all are
 * present. The first absent id ends the search and is reported in a NullPointerException, so the
 * order of the lookups decides which id the message names.
 */
package com.brinotor.android.nms.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brinotor.android.nms.R;

public final class DialogFragmentSubscriptionsBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView NvLogo;

    @NonNull
    public final TextView emptySubscription;

    @NonNull
    public final RelativeLayout mainSubscription;

    @NonNull
    public final RelativeLayout relProd;

    @NonNull
    public final RelativeLayout relSubMenu;

    @NonNull
    public final Button slTbSubDoneButton;

    @NonNull
    public final Button slTbSubLogoutButton;

    @NonNull
    public final TextView slToolbarTitleSb;

    @NonNull
    public final Button slToolbarbottomWarningbutton;

    @NonNull
    public final ListView subListView;

    @NonNull
    public final TextView subscriptionText;

    @NonNull
    public final RelativeLayout toolbarSubscription;

    /**
     * Typed as plain View, so any widget class carrying this id satisfies the binding, and callers
     * get no narrower type.
     */
    @NonNull
    public final View view;

    private DialogFragmentSubscriptionsBinding(@NonNull LinearLayout rootView,
            @NonNull ImageView NvLogo, @NonNull TextView emptySubscription,
            @NonNull RelativeLayout mainSubscription, @NonNull RelativeLayout relProd,
            @NonNull RelativeLayout relSubMenu, @NonNull Button slTbSubDoneButton,
            @NonNull Button slTbSubLogoutButton, @NonNull TextView slToolbarTitleSb,
            @NonNull Button slToolbarbottomWarningbutton, @NonNull ListView subListView,
            @NonNull TextView subscriptionText, @NonNull RelativeLayout toolbarSubscription,
            @NonNull View view) {
        this.rootView = rootView;
        this.NvLogo = NvLogo;
        this.emptySubscription = emptySubscription;
        this.mainSubscription = mainSubscription;
        this.relProd = relProd;
        this.relSubMenu = relSubMenu;
        this.slTbSubDoneButton = slTbSubDoneButton;
        this.slTbSubLogoutButton = slTbSubLogoutButton;
        this.slToolbarTitleSb = slToolbarTitleSb;
        this.slToolbarbottomWarningbutton = slToolbarbottomWarningbutton;
        this.subListView = subListView;
        this.subscriptionText = subscriptionText;
        this.toolbarSubscription = toolbarSubscription;
        this.view = view;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogFragmentSubscriptionsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogFragmentSubscriptionsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // false keeps the inflated root as the return value instead of parent, so bind gets the
        // LinearLayout it casts at the end.
        View root = inflater.inflate(R.layout.dialog_fragment_subscriptions, parent, false);
        // attachToParent true with a null parent fails here with a NullPointerException before any
        // view is bound.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogFragmentSubscriptionsBinding bind(@NonNull View rootView) {
        int id;
        // Lookups run in this order; if both relProd and subListView were absent, relProd is
        // checked earlier, so only its name appears in the exception.
        missingId: {
            id = R.id.NvLogo;
            // The found view is cast to ImageView at assignment, so a view with this id but a
            // different class throws ClassCastException instead of breaking out as missing.
            ImageView NvLogo = ViewBindings.findChildViewById(rootView, id);
            if (NvLogo == null) {
                break missingId;
            }

            id = R.id.empty_subscription;
            TextView emptySubscription = ViewBindings.findChildViewById(rootView, id);
            if (emptySubscription == null) {
                break missingId;
            }

            id = R.id.mainSubscription;
            RelativeLayout mainSubscription = ViewBindings.findChildViewById(rootView, id);
            if (mainSubscription == null) {
                break missingId;
            }

            id = R.id.relProd;
            RelativeLayout relProd = ViewBindings.findChildViewById(rootView, id);
            if (relProd == null) {
                break missingId;
            }

            id = R.id.relSubMenu;
            RelativeLayout relSubMenu = ViewBindings.findChildViewById(rootView, id);
            if (relSubMenu == null) {
                break missingId;
            }

            id = R.id.sl_tb_sub_doneButton;
            Button slTbSubDoneButton = ViewBindings.findChildViewById(rootView, id);
            if (slTbSubDoneButton == null) {
                break missingId;
            }

            id = R.id.sl_tb_sub_logoutButton;
            Button slTbSubLogoutButton = ViewBindings.findChildViewById(rootView, id);
            if (slTbSubLogoutButton == null) {
                break missingId;
            }

            id = R.id.sl_toolbar_title_sb;
            TextView slToolbarTitleSb = ViewBindings.findChildViewById(rootView, id);
            if (slToolbarTitleSb == null) {
                break missingId;
            }

            id = R.id.sl_toolbarbottom_warningbutton;
            Button slToolbarbottomWarningbutton = ViewBindings.findChildViewById(rootView, id);
            if (slToolbarbottomWarningbutton == null) {
                break missingId;
            }

            id = R.id.subListView;
            // Like every lookup in this block, the search covers only rootView's subtree, so an id
            // of the same name in another inflated layout cannot satisfy it.
            ListView subListView = ViewBindings.findChildViewById(rootView, id);
            if (subListView == null) {
                break missingId;
            }

            id = R.id.subscriptionText;
            TextView subscriptionText = ViewBindings.findChildViewById(rootView, id);
            if (subscriptionText == null) {
                break missingId;
            }

            id = R.id.toolbarSubscription;
            RelativeLayout toolbarSubscription = ViewBindings.findChildViewById(rootView, id);
            if (toolbarSubscription == null) {
                break missingId;
            }

            id = R.id.view;
            // With View as the target type, any view found under this id passes, and only its
            // absence sends control to the throw below.
            View view = ViewBindings.findChildViewById(rootView, id);
            if (view == null) {
                break missingId;
            }

            // The root is cast only after all thirteen lookups succeed, so a root that is not a
            // LinearLayout surfaces as a ClassCastException here, never as a missing-id error.
            return new DialogFragmentSubscriptionsBinding((LinearLayout) rootView, NvLogo,
                    emptySubscription, mainSubscription, relProd, relSubMenu, slTbSubDoneButton,
                    slTbSubLogoutButton, slToolbarTitleSb, slToolbarbottomWarningbutton, subListView,
                    subscriptionText, toolbarSubscription, view);
        }
        // id holds the first id whose lookup failed; getResourceName expands it to a
        // package:id/name string for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
