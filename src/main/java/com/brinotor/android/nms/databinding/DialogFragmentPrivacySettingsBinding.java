/*
 * Binds the dialog_fragment_privacy_settings layout, rooted in a ScrollView, to typed fields for
 * its content container, toolbar, title and back button. inflate builds the view tree and hands
 * the root to bind. bind checks four required descendants in a fixed order and either builds the
 * binding or throws a NullPointerException naming the first id it could not find. The root object
 * is exposed twice: through getRoot() and through the scroll field.
 */
package com.brinotor.android.nms.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brinotor.android.nms.R;

public final class DialogFragmentPrivacySettingsBinding implements ViewBinding {
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final LinearLayout loginPrivacySettingsFragment;

    /**
     * Holds the same ScrollView as rootView, since bind takes it by casting the root instead of by
     * an id lookup.
     */
    @NonNull
    public final ScrollView scroll;

    @NonNull
    public final Button slToolbarBackLPSToNavButton;

    @NonNull
    public final TextView slToolbarTitle;

    @NonNull
    public final RelativeLayout toolbarPrivacySetting;

    private DialogFragmentPrivacySettingsBinding(@NonNull ScrollView rootView,
            @NonNull LinearLayout loginPrivacySettingsFragment, @NonNull ScrollView scroll,
            @NonNull Button slToolbarBackLPSToNavButton, @NonNull TextView slToolbarTitle,
            @NonNull RelativeLayout toolbarPrivacySetting) {
        this.rootView = rootView;
        this.loginPrivacySettingsFragment = loginPrivacySettingsFragment;
        this.scroll = scroll;
        this.slToolbarBackLPSToNavButton = slToolbarBackLPSToNavButton;
        this.slToolbarTitle = slToolbarTitle;
        this.toolbarPrivacySetting = toolbarPrivacySetting;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogFragmentPrivacySettingsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogFragmentPrivacySettingsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // false keeps the returned view as the inflated root rather than parent, which bind needs;
        // attaching, if asked for, happens on the next lines.
        View root = inflater.inflate(R.layout.dialog_fragment_privacy_settings, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogFragmentPrivacySettingsBinding bind(@NonNull View rootView) {
        int id;
        // Each failed lookup breaks out of this block with id still set to the missing view's id,
        // so the code after the block knows what to report; a complete pass returns from inside
        // and never reaches the throw.
        missingId: {
            id = R.id.loginPrivacySettingsFragment;
            // ViewBindings.findChildViewById searches rootView's descendants, not rootView itself,
            // which is why the root-level field below is taken by a cast.
            LinearLayout loginPrivacySettingsFragment = ViewBindings.findChildViewById(rootView, id);
            if (loginPrivacySettingsFragment == null) {
                break missingId;
            }

            // This cast runs only after the first lookup succeeds, so a wrong-type root that also
            // lacks loginPrivacySettingsFragment is reported as a missing view, not as a
            // ClassCastException.
            ScrollView scroll = (ScrollView) rootView;

            id = R.id.sl_toolbar_backLPSToNavButton;
            Button slToolbarBackLPSToNavButton = ViewBindings.findChildViewById(rootView, id);
            if (slToolbarBackLPSToNavButton == null) {
                break missingId;
            }

            id = R.id.sl_toolbar_title;
            TextView slToolbarTitle = ViewBindings.findChildViewById(rootView, id);
            if (slToolbarTitle == null) {
                break missingId;
            }

            id = R.id.toolbarPrivacySetting;
            RelativeLayout toolbarPrivacySetting = ViewBindings.findChildViewById(rootView, id);
            if (toolbarPrivacySetting == null) {
                break missingId;
            }

            return new DialogFragmentPrivacySettingsBinding((ScrollView) rootView,
                    loginPrivacySettingsFragment, scroll, slToolbarBackLPSToNavButton,
                    slToolbarTitle, toolbarPrivacySetting);
        }
        // The message carries the full resource name, so a layout edit that drops or renames one
        // of these ids shows up here at bind time.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
