/*
 * Binds the privacy_settings_row_layout layout, a RelativeLayout row, to a check box and three
 * text views. The row's root is also exposed as loginPrivacySettingsRowLayout. bind performs four
 * descendant lookups in a fixed order and casts the root after the first one. Each missing id
 * aborts the sequence with a NullPointerException naming it, so a returned binding always holds
 * every view.
 */
package com.brinotor.android.nms.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brinotor.android.nms.R;

public final class PrivacySettingsRowLayoutBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final CheckBox checkBoxSettingsPrivacy;

    /**
     * Same object as rootView, filled by casting the root instead of by searching for an id.
     */
    @NonNull
    public final RelativeLayout loginPrivacySettingsRowLayout;

    @NonNull
    public final TextView sub1Text;

    @NonNull
    public final TextView sub2Text;

    @NonNull
    public final TextView titleText;

    private PrivacySettingsRowLayoutBinding(@NonNull RelativeLayout rootView,
            @NonNull CheckBox checkBoxSettingsPrivacy,
            @NonNull RelativeLayout loginPrivacySettingsRowLayout, @NonNull TextView sub1Text,
            @NonNull TextView sub2Text, @NonNull TextView titleText) {
        this.rootView = rootView;
        this.checkBoxSettingsPrivacy = checkBoxSettingsPrivacy;
        this.loginPrivacySettingsRowLayout = loginPrivacySettingsRowLayout;
        this.sub1Text = sub1Text;
        this.sub2Text = sub2Text;
        this.titleText = titleText;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static PrivacySettingsRowLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static PrivacySettingsRowLayoutBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // false returns the row's root rather than parent, while parent still supplies layout
        // params, so bind receives the RelativeLayout it casts.
        View root = inflater.inflate(R.layout.privacy_settings_row_layout, parent, false);
        // With attachToParent true, a null parent throws a NullPointerException at addView.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static PrivacySettingsRowLayoutBinding bind(@NonNull View rootView) {
        int id;
        // A break carries id out of this block as the first missing view's id; only a full run of
        // lookups reaches the return inside.
        missingId: {
            id = R.id.checkBoxSettingsPrivacy;
            // Like every lookup here, the found view is cast to the declared type on assignment,
            // so a same-id view of another class raises ClassCastException.
            CheckBox checkBoxSettingsPrivacy = ViewBindings.findChildViewById(rootView, id);
            if (checkBoxSettingsPrivacy == null) {
                break missingId;
            }

            // Runs only once checkBoxSettingsPrivacy is found, so a non-RelativeLayout root that
            // lacks that check box is reported as missing, not as a bad cast.
            RelativeLayout loginPrivacySettingsRowLayout = (RelativeLayout) rootView;

            // These ids are the same R constants the location settings row binding uses; the
            // search is scoped to this rootView, so each row binds only its own views.
            id = R.id.sub1Text;
            TextView sub1Text = ViewBindings.findChildViewById(rootView, id);
            if (sub1Text == null) {
                break missingId;
            }

            id = R.id.sub2Text;
            TextView sub2Text = ViewBindings.findChildViewById(rootView, id);
            if (sub2Text == null) {
                break missingId;
            }

            id = R.id.titleText;
            TextView titleText = ViewBindings.findChildViewById(rootView, id);
            if (titleText == null) {
                break missingId;
            }

            return new PrivacySettingsRowLayoutBinding((RelativeLayout) rootView,
                    checkBoxSettingsPrivacy, loginPrivacySettingsRowLayout, sub1Text, sub2Text,
                    titleText);
        }
        // The thrown message names the first id that was not found, so a layout edit that removes
        // one of these views fails right at bind time.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
