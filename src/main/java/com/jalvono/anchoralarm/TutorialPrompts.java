/*
 * Shows Material tap-target prompts that spotlight the activity's floating buttons, the toolbar's
 * navigation button, and switches or fields inside the navigation drawer. Texts come from string
 * resources. The anchor, my-location, layer and menu prompts form a chain, each started from the
 * previous prompt's state listener, so showAnchorPrompt runs the whole tour. The battery, radius,
 * hexagon, SMS and sound prompts stand alone. Targets are looked up at the moment a prompt is
 * built, so those views and drawer items must already exist.
 */
package com.jalvono.anchoralarm;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.google.android.material.navigation.NavigationView;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

public class TutorialPrompts {
    private NavigationView navigationView;
    private MainActivity activity;

    /**
     * The drawer is looked up only once, here, so the activity's layout must be set before this
     * object is built; every drawer-item prompt uses this reference.
     */
    public TutorialPrompts(MainActivity a){
        this.activity = a;
        navigationView = activity.findViewById(R.id.nav_view);

    }

    /**
     * Chained prompts run anchor, then my location, then layer, then menu. Only the finished and
     * dismissed states start the next prompt; any other state ends the chain.
     */
    public void showLayerPrompt() {
        // Every call builds a new Builder, so no prompt state is kept between calls.
        MaterialTapTargetPrompt.Builder sequence = new MaterialTapTargetPrompt.Builder(activity);

        sequence.setTarget(activity.findViewById(R.id.fab_layer));

        sequence.setPrimaryText(activity.getString(R.string.prompt_fab_layer_primary));
        sequence.setSecondaryText(activity.getString(R.string.prompt_fab_layer_secondary));
        sequence.setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
            @Override
            public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int state) {
                if (state == MaterialTapTargetPrompt.STATE_FINISHED || state == MaterialTapTargetPrompt.STATE_DISMISSED) {
                    showMenuPrompt();
                }
            }
        });
        sequence.show();
    }

    public void showAnchorPrompt(){
        MaterialTapTargetPrompt.Builder sequence = new MaterialTapTargetPrompt.Builder(activity);

        sequence.setTarget(activity.findViewById(R.id.fab_anchor));

        sequence.setPrimaryText(activity.getString(R.string.prompt_fab_anchor_primary));
        sequence.setSecondaryText(activity.getString(R.string.prompt_fab_anchor_secondary));
        sequence.setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
            @Override
            public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int state) {
                if (state == MaterialTapTargetPrompt.STATE_FINISHED || state == MaterialTapTargetPrompt.STATE_DISMISSED) {
                    showMyLocationPrompt();
                }
            }
        });
        sequence.show();
    }

    public void showBatteryPrompt() {

        // The drawer item's action view is cast to CompoundButton, so that item's action layout
        // must be a switch or check box, or the cast throws ClassCastException.
        CompoundButton compoundMonitorBattery = (CompoundButton) MenuItemCompat.getActionView(navigationView.getMenu().findItem(R.id.nav_monitor_battery));

        MaterialTapTargetPrompt.Builder sequence = new MaterialTapTargetPrompt.Builder(activity);

        sequence.setTarget(compoundMonitorBattery);

        sequence.setPrimaryText(activity.getString(R.string.prompt_mi_battery_primary));
        sequence.setSecondaryText(activity.getString(R.string.prompt_mi_battery_secondary));
        // The listener ignores every state, so this prompt ends without starting another.
        sequence.setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
            @Override
            public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int state) {

            }
        });
        sequence.show();
    }

    public void showRadiusPrompt() {

        // The prompt targets the text field inside the drawer item's action view, not the menu row
        // itself.
        TextView geofenceRadiusTextField = navigationView.getMenu().findItem(R.id.nav_default_geofence_radius).getActionView().findViewById(R.id.tv_set_default_radius);

        String secondary;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(JalvoNoApp.getAppContext());
        // The unit is stored as a string index: "1" selects the feet wording, and any other
        // number, including the default "0", the metres wording. A non-numeric value makes
        // parseInt throw NumberFormatException.
        int currentDistanceUnitIndex = Integer.parseInt(settings.getString("distance_unit_list", "0")); // 0 is the default value if the preference could not be found

        if (currentDistanceUnitIndex == 1) {
            secondary = activity.getString(R.string.prompt_mi_default_radius_secondary_feet);
        } else {
            secondary = activity.getString(R.string.prompt_mi_default_radius_secondary_meters);
        }

        MaterialTapTargetPrompt.Builder sequence = new MaterialTapTargetPrompt.Builder(activity);

        sequence.setTarget(geofenceRadiusTextField);

        sequence.setPrimaryText(activity.getString(R.string.prompt_mi_default_radius_primary));
        sequence.setSecondaryText(secondary);
        // Like the other stand-alone prompts, nothing follows when this one closes.
        sequence.setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
            @Override
            public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int state) {

            }
        });
        sequence.show();
    }

    public void showHexagonPrompt() {

        // Same cast as the battery prompt: the polygon item's action view must be a
        // CompoundButton.
        CompoundButton compoundPolygonGeofence = (CompoundButton) MenuItemCompat.getActionView(navigationView.getMenu().findItem(R.id.nav_geofence_polygon));

        MaterialTapTargetPrompt.Builder sequence = new MaterialTapTargetPrompt.Builder(activity);

        sequence.setTarget(compoundPolygonGeofence);

        sequence.setPrimaryText(activity.getString(R.string.prompt_mi_hexagon_primary));
        sequence.setSecondaryText(activity.getString(R.string.prompt_mi_hexagon_secondary));
        sequence.setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
            @Override
            public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int state) {

            }
        });
        sequence.show();
    }

    public void showMyLocationPrompt() {

        MaterialTapTargetPrompt.Builder sequence = new MaterialTapTargetPrompt.Builder(activity);

        sequence.setTarget(activity.findViewById(R.id.fab_mylocation));

        sequence.setPrimaryText(activity.getString(R.string.prompt_fab_my_location_primary));
        sequence.setSecondaryText(activity.getString(R.string.prompt_fab_my_location_secondary));
        sequence.setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
            @Override
            public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int state) {
                if (state == MaterialTapTargetPrompt.STATE_FINISHED || state == MaterialTapTargetPrompt.STATE_DISMISSED) {
                    showLayerPrompt();
                }
            }
        });
        sequence.show();
    }

    public void showSmsPrompt() {

        // The SMS item's action view is cast the same way and must be a CompoundButton.
        CompoundButton compoundSendSMS = (CompoundButton) MenuItemCompat.getActionView(navigationView.getMenu().findItem(R.id.nav_send_sms));

        MaterialTapTargetPrompt.Builder sequence = new MaterialTapTargetPrompt.Builder(activity);

        sequence.setTarget(compoundSendSMS);

        sequence.setPrimaryText(activity.getString(R.string.prompt_mi_sms_primary));
        sequence.setSecondaryText(activity.getString(R.string.prompt_mi_sms_secondary));
        sequence.setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
            @Override
            public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int state) {

            }
        });
        sequence.show();
    }

    public void showSoundPrompt() {

        // The sound item's action view is cast the same way and must be a CompoundButton.
        CompoundButton compoundPlaySound = (CompoundButton) MenuItemCompat.getActionView(navigationView.getMenu().findItem(R.id.nav_play_sound));

        MaterialTapTargetPrompt.Builder sequence = new MaterialTapTargetPrompt.Builder(activity);

        sequence.setTarget(compoundPlaySound);

        sequence.setPrimaryText(activity.getString(R.string.prompt_mi_sound_primary));
        sequence.setSecondaryText(activity.getString(R.string.prompt_mi_sound_secondary));
        sequence.setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
            @Override
            public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int state) {

            }
        });
        sequence.show();
    }

    /**
     * Last prompt of the chain. A press on its focal target finishes it; it starts nothing further.
     */
    public void showMenuPrompt(){
        MaterialTapTargetPrompt.Builder sequence = new MaterialTapTargetPrompt.Builder(activity);

            sequence.setPrimaryText(R.string.prompt_menu_title);
            sequence.setSecondaryText(R.string.prompt_menu_description);
            // Padding and maximum text width are given as dimension resource ids, and the icon is
            // drawn in the focal circle.
            sequence.setFocalPadding(R.dimen.dp40);
            sequence.setAnimationInterpolator(new FastOutSlowInInterpolator());
            sequence.setMaxTextWidth(R.dimen.tap_target_menu_max_width);
            sequence.setIcon(R.drawable.ic_menu);
            // With auto dismiss and auto finish off, taps outside the target leave the prompt
            // showing. The focal-press handler below is the only code here that closes it.
            sequence.setAutoDismiss(false);
            sequence.setAutoFinish(false);

        // find hamburger button location
        Toolbar tbToolbar = activity.findViewById(R.id.toolbar);
        // Toolbar child 1 is taken as the navigation button. If the toolbar's child order changes
        // the prompt points at another view, and with fewer than two children getChildAt returns
        // null.
        View navButton = tbToolbar.getChildAt(1);

            sequence.setTarget(navButton);

            sequence.setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                @Override
                public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int state) {
                    if (state == MaterialTapTargetPrompt.STATE_FOCAL_PRESSED) {
                        // Finishing on the focal press is needed because auto finish is off;
                        // without this call the final prompt would stay on screen.
                        prompt.finish();
                    }
                }
            });
            sequence.show();
    }
}
