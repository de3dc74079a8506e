/*
 * Binds the location_settings_row_layout layout, a RelativeLayout row, to a check box and three
 * text views. inflate creates the row and passes its root to bind. bind searches the root's
 * descendants for each of the four ids in turn. It returns a binding only when all four are
 * present; otherwise it throws a NullPointerException naming the first missing id.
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

public final class LocationSettingsRowLayoutBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final CheckBox checkBoxSettingsLocation;

    @NonNull
    public final TextView sub1Text;

    @NonNull
    public final TextView sub2Text;

    @NonNull
    public final TextView titleText;

    private LocationSettingsRowLayoutBinding(@NonNull RelativeLayout rootView,
            @NonNull CheckBox checkBoxSettingsLocation, @NonNull TextView sub1Text,
            @NonNull TextView sub2Text, @NonNull TextView titleText) {
        this.rootView = rootView;
        this.checkBoxSettingsLocation = checkBoxSettingsLocation;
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
    public static LocationSettingsRowLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LocationSettingsRowLayoutBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // false keeps the row's own root as the return value while still applying parent's layout
        // params; the row is attached to parent only on request.
        View root = inflater.inflate(R.layout.location_settings_row_layout, parent, false);
        // A true attachToParent needs a non-null parent, because addView is called on it directly.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LocationSettingsRowLayoutBinding bind(@NonNull View rootView) {
        int id;
        // A failed lookup breaks to the code after this block with id set to the view that was
        // missing; a full pass returns the binding from inside.
        missingId: {
            id = R.id.checkBoxSettingsLocation;
            // Each result is cast to the declared type at assignment, so a view with this id but
            // another class throws ClassCastException rather than breaking out as missing.
            CheckBox checkBoxSettingsLocation = ViewBindings.findChildViewById(rootView, id);
            if (checkBoxSettingsLocation == null) {
                break missingId;
            }

            // R.id.sub1Text, sub2Text and titleText are the same constants the privacy settings
            // row binding uses; each search is confined to this rootView, so the rows do not mix.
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

            // The root is cast only after every lookup succeeds, so a root that is not a
            // RelativeLayout shows up here as a ClassCastException.
            return new LocationSettingsRowLayoutBinding((RelativeLayout) rootView,
                    checkBoxSettingsLocation, sub1Text, sub2Text, titleText);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
