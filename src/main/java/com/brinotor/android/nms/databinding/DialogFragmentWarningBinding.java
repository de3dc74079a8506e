/*
 * Binds the dialog_fragment_warning layout, a ScrollView root, to typed fields for a logo, a
 * warning text, its containers, a toolbar title and a back button. Both inflate overloads end in
 * bind. bind makes seven descendant lookups in a fixed order and casts the root once in between
 * for the scroll field. Any absent id stops the sequence and raises a NullPointerException naming
 * that id; otherwise all fields are set together in the constructor and never change afterwards.
 */
package com.brinotor.android.nms.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brinotor.android.nms.R;

public final class DialogFragmentWarningBinding implements ViewBinding {
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final ImageView NvLogo;

    @NonNull
    public final LinearLayout loginWarningFragment;

    @NonNull
    public final TextView loginWarningText;

    @NonNull
    public final RelativeLayout mainWarning;

    /**
     * Same object as rootView: bind fills it by casting the root, not by searching for a child.
     */
    @NonNull
    public final ScrollView scroll;

    @NonNull
    public final Button slToolbarBackLWToNavButton;

    @NonNull
    public final TextView slToolbarTitle;

    @NonNull
    public final RelativeLayout toolbarWarning;

    private DialogFragmentWarningBinding(@NonNull ScrollView rootView, @NonNull ImageView NvLogo,
            @NonNull LinearLayout loginWarningFragment, @NonNull TextView loginWarningText,
            @NonNull RelativeLayout mainWarning, @NonNull ScrollView scroll,
            @NonNull Button slToolbarBackLWToNavButton, @NonNull TextView slToolbarTitle,
            @NonNull RelativeLayout toolbarWarning) {
        this.rootView = rootView;
        this.NvLogo = NvLogo;
        this.loginWarningFragment = loginWarningFragment;
        this.loginWarningText = loginWarningText;
        this.mainWarning = mainWarning;
        this.scroll = scroll;
        this.slToolbarBackLWToNavButton = slToolbarBackLWToNavButton;
        this.slToolbarTitle = slToolbarTitle;
        this.toolbarWarning = toolbarWarning;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogFragmentWarningBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogFragmentWarningBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating unattached keeps the returned view as the ScrollView root that bind expects;
        // parent only lends layout params.
        View root = inflater.inflate(R.layout.dialog_fragment_warning, parent, false);
        // parent must be non-null when attachToParent is true, since addView is called on it
        // without a check.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogFragmentWarningBinding bind(@NonNull View rootView) {
        int id;
        // A break leaves this block with id naming the view that was not found, and execution
        // continues at the resource-name lookup below; success returns from inside.
        missingId: {
            id = R.id.NvLogo;
            ImageView NvLogo = ViewBindings.findChildViewById(rootView, id);
            if (NvLogo == null) {
                break missingId;
            }

            id = R.id.loginWarningFragment;
            LinearLayout loginWarningFragment = ViewBindings.findChildViewById(rootView, id);
            if (loginWarningFragment == null) {
                break missingId;
            }

            id = R.id.loginWarningText;
            TextView loginWarningText = ViewBindings.findChildViewById(rootView, id);
            if (loginWarningText == null) {
                break missingId;
            }

            id = R.id.mainWarning;
            RelativeLayout mainWarning = ViewBindings.findChildViewById(rootView, id);
            if (mainWarning == null) {
                break missingId;
            }

            // Placed after four lookups, so a non-ScrollView root is only detected as a
            // ClassCastException if NvLogo, loginWarningFragment, loginWarningText and mainWarning
            // are all found first.
            ScrollView scroll = (ScrollView) rootView;

            id = R.id.sl_toolbar_backLWToNavButton;
            Button slToolbarBackLWToNavButton = ViewBindings.findChildViewById(rootView, id);
            if (slToolbarBackLWToNavButton == null) {
                break missingId;
            }

            // R.id.sl_toolbar_title is the same constant the privacy settings binding uses; the
            // search stays inside this rootView, so the matching id in the other layout never
            // interferes.
            id = R.id.sl_toolbar_title;
            TextView slToolbarTitle = ViewBindings.findChildViewById(rootView, id);
            if (slToolbarTitle == null) {
                break missingId;
            }

            id = R.id.toolbarWarning;
            RelativeLayout toolbarWarning = ViewBindings.findChildViewById(rootView, id);
            if (toolbarWarning == null) {
                break missingId;
            }

            return new DialogFragmentWarningBinding((ScrollView) rootView, NvLogo,
                    loginWarningFragment, loginWarningText, mainWarning, scroll,
                    slToolbarBackLWToNavButton, slToolbarTitle, toolbarWarning);
        }
        // The message names the first missing id, letting a layout change that drops a required
        // view be spotted when the binding is created.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
