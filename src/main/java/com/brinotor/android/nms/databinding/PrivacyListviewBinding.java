/*
 * Binds the privacy_listview layout, a RelativeLayout root holding a check box and three text
 * views, to typed fields. The root is exposed twice, as getRoot() and as privacySettingsListView.
 * Both inflate overloads delegate to bind, which checks the four descendant ids in order. If all
 * are present, bind returns a binding; if one is absent, it throws a NullPointerException naming
 * the first id it could not find.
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

public final class PrivacyListviewBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final CheckBox checkBox;

    /**
     * Same object as rootView; bind takes it with a cast rather than an id search.
     */
    @NonNull
    public final RelativeLayout privacySettingsListView;

    @NonNull
    public final TextView text2PrivacyDescr;

    @NonNull
    public final TextView textPrivacyDescr;

    @NonNull
    public final TextView textPrivacyTitle;

    private PrivacyListviewBinding(@NonNull RelativeLayout rootView, @NonNull CheckBox checkBox,
            @NonNull RelativeLayout privacySettingsListView,
            @NonNull TextView text2PrivacyDescr, @NonNull TextView textPrivacyDescr,
            @NonNull TextView textPrivacyTitle) {
        this.rootView = rootView;
        this.checkBox = checkBox;
        this.privacySettingsListView = privacySettingsListView;
        this.text2PrivacyDescr = text2PrivacyDescr;
        this.textPrivacyDescr = textPrivacyDescr;
        this.textPrivacyTitle = textPrivacyTitle;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static PrivacyListviewBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static PrivacyListviewBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false makes inflate return the RelativeLayout root instead of parent, which bind
        // then casts.
        View root = inflater.inflate(R.layout.privacy_listview, parent, false);
        // parent must be non-null when attachToParent is true, since addView is called on it
        // directly.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static PrivacyListviewBinding bind(@NonNull View rootView) {
        int id;
        // Any failed lookup breaks out of this block with id naming that view; the lines after the
        // block turn it into the exception.
        missingId: {
            id = R.id.checkBox;
            // findChildViewById looks only among rootView's descendants, never at rootView, which
            // is why the root-level field below is obtained by casting.
            CheckBox checkBox = ViewBindings.findChildViewById(rootView, id);
            if (checkBox == null) {
                break missingId;
            }

            // This cast follows the checkBox lookup, so a wrong-type root that also lacks checkBox
            // is reported as a missing view instead of a ClassCastException.
            RelativeLayout privacySettingsListView = (RelativeLayout) rootView;

            id = R.id.text2PrivacyDescr;
            TextView text2PrivacyDescr = ViewBindings.findChildViewById(rootView, id);
            if (text2PrivacyDescr == null) {
                break missingId;
            }

            id = R.id.textPrivacyDescr;
            TextView textPrivacyDescr = ViewBindings.findChildViewById(rootView, id);
            if (textPrivacyDescr == null) {
                break missingId;
            }

            id = R.id.textPrivacyTitle;
            TextView textPrivacyTitle = ViewBindings.findChildViewById(rootView, id);
            if (textPrivacyTitle == null) {
                break missingId;
            }

            return new PrivacyListviewBinding((RelativeLayout) rootView, checkBox,
                    privacySettingsListView, text2PrivacyDescr, textPrivacyDescr, textPrivacyTitle);
        }
        // getResourceName gives a package:id/name form, for example one ending in
        // id/textPrivacyTitle when only that lookup failed.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
