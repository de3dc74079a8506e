package com.jalvono.anchoralarm;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

/**
 * Shows single-target prompts. R.id.nav_view must already be in the activity layout when this is
 * constructed; otherwise the menu lookups below fail.
 */
public class TutorialPrompts {
    private NavigationView navigationView;
    private MainActivity activity;

    public TutorialPrompts(MainActivity a){
        this.activity = a;
        navigationView = (NavigationView) activity.findViewById(R.id.nav_view);

    }

    /**
     * Chained prompts run anchor, then my location, then layer, then menu. Only states 4 and 6
     * start the next prompt; any other state ends the chain.
     */
    public void showLayerPrompt() {
        uk.co.samstewart.materialtaptargetprompt.MaterialTapTargetPrompt.Builder sequence = new uk.co.samstewart.materialtaptargetprompt.MaterialTapTargetPrompt.Builder(activity);

        sequence.setTarget(activity.findViewById(R.id.fab_layer));

        sequence.setPrimaryText(activity.getString(R.string.prompt_fab_layer_primary));
        sequence.setSecondaryText(activity.getString(R.string.prompt_fab_layer_secondary));
        sequence.setPromptStateChangeListener(new uk.co.samstewart.materialtaptargetprompt.MaterialTapTargetPrompt.PromptStateChangeListener() {
            @Override
            public void onPromptStateChanged(uk.co.samstewart.materialtaptargetprompt.MaterialTapTargetPrompt prompt, int state) {
                if (state == 4 || state == 6) {
                    showMenuPrompt();
                }
            }
        });
        sequence.show();
    }

    public void showAnchorPrompt(){
        uk.co.samstewart.materialtaptargetprompt.MaterialTapTargetPrompt.Builder sequence = new uk.co.samstewart.materialtaptargetprompt.MaterialTapTargetPrompt.Builder(activity);

        sequence.setTarget(activity.findViewById(R.id.fab_anchor));

        sequence.setPrimaryText(activity.getString(R.string.prompt_fab_anchor_primary));
        sequence.setSecondaryText(activity.getString(R.string.prompt_fab_anchor_secondary));
        sequence.setPromptStateChangeListener(new uk.co.samstewart.materialtaptargetprompt.MaterialTapTargetPrompt.PromptStateChangeListener() {
            @Override
            public void onPromptStateChanged(uk.co.samstewart.materialtaptargetprompt.MaterialTapTargetPrompt prompt, int state) {
                if (state == 4 || state == 6) {
                    showMyLocationPrompt();
                }
            }
        });
        sequence.show();
    }

    public void showBatteryPrompt() {

        // The result for the menu item is cast to CompoundButton. Any other view type throws
        // ClassCastException here.
        CompoundButton compoundMonitorBattery = (CompoundButton) androidx.core.view.MenuItemCompat.getActionView(navigationView.getMenu().findItem(R.id.nav_monitor_battery));

        uk.co.samstewart.materialtaptargetprompt.MaterialTapTargetPrompt.Builder sequence = new uk.co.samstewart.materialtaptargetprompt.MaterialTapTargetPrompt.Builder(activity);

        sequence.setTarget(compoundMonitorBattery);

        sequence.setPrimaryText(activity.getString(R.string.prompt_mi_battery_primary));
        sequence.setSecondaryText(activity.getString(R.string.prompt_mi_battery_secondary));
        // Empty listener: the battery, radius, hexagon, SMS and sound prompts each stand alone and
        // start no further prompt.
        sequence.setPromptStateChangeListener(new uk.co.samstewart.materialtaptargetprompt.MaterialTapTargetPrompt.PromptStateChangeListener() {
            @Override
            public void onPromptStateChanged(uk.co.samstewart.materialtaptargetprompt.MaterialTapTargetPrompt prompt, int state) {

            }
        });
        sequence.show();
    }

    public void showRadiusPrompt() {

        // The menu item must have an action view that contains tv_set_default_radius; otherwise
        // this line fails.
        TextView geofenceRadiusTextField = (TextView) navigationView.getMenu().findItem(R.id.nav_default_geofence_radius).getActionView().findViewById(R.id.tv_set_default_radius);

        String secondary;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(JalvoNoApp.getAppContext());
        // The unit is stored as a string and parsed. A non-numeric value throws
        // NumberFormatException. Index 1 selects the feet text; any other value selects the meters
        // text.
        int currentDistanceUnitIndex = Integer.parseInt(settings.getString("distance_unit_list", "0")); // 0 is the default value if the preference could not be found

        if (currentDistanceUnitIndex == 1) {
            secondary = activity.getString(R.string.prompt_mi_default_radius_secondary_feet);
        } else {
            secondary = activity.getString(R.string.prompt_mi_default_radius_secondary_meters);
        }

        uk.co.samstewart.materialtaptargetprompt.MaterialTapTargetPrompt.Builder sequence = new uk.co.samstewart.materialtaptargetprompt.MaterialTapTargetPrompt.Builder(activity);

        sequence.setTarget(geofenceRadiusTextField);

        sequence.setPrimaryText(activity.getString(R.string.prompt_mi_default_radius_primary));
        sequence.setSecondaryText(secondary);
        sequence.setPromptStateChangeListener(new uk.co.samstewart.materialtaptargetprompt.MaterialTapTargetPrompt.PromptStateChangeListener() {
            @Override
            public void onPromptStateChanged(uk.co.samstewart.materialtaptargetprompt.MaterialTapTargetPrompt prompt, int state) {

            }
        });
        sequence.show();
    }

    public void showHexagonPrompt() {

        CompoundButton compoundPolygonGeofence = (CompoundButton) androidx.core.view.MenuItemCompat.getActionView(navigationView.getMenu().findItem(R.id.nav_geofence_polygon));

        uk.co.samstewart.materialtaptargetprompt.MaterialTapTargetPrompt.Builder sequence = new uk.co.samstewart.materialtaptargetprompt.MaterialTapTargetPrompt.Builder(activity);

        sequence.setTarget(compoundPolygonGeofence);

        sequence.setPrimaryText(activity.getString(R.string.prompt_mi_hexagon_primary));
        sequence.setSecondaryText(activity.getString(R.string.prompt_mi_hexagon_secondary));
        sequence.setPromptStateChangeListener(new uk.co.samstewart.materialtaptargetprompt.MaterialTapTargetPrompt.PromptStateChangeListener() {
            @Override
            public void onPromptStateChanged(uk.co.samstewart.materialtaptargetprompt.MaterialTapTargetPrompt prompt, int state) {

            }
        });
        sequence.show();
    }

    public void showMyLocationPrompt() {

        uk.co.samstewart.materialtaptargetprompt.MaterialTapTargetPrompt.Builder sequence = new uk.co.samstewart.materialtaptargetprompt.MaterialTapTargetPrompt.Builder(activity);

        sequence.setTarget(activity.findViewById(R.id.fab_mylocation));

        sequence.setPrimaryText(activity.getString(R.string.prompt_fab_my_location_primary));
        sequence.setSecondaryText(activity.getString(R.string.prompt_fab_my_location_secondary));
        sequence.setPromptStateChangeListener(new uk.co.samstewart.materialtaptargetprompt.MaterialTapTargetPrompt.PromptStateChangeListener() {
            @Override
            public void onPromptStateChanged(uk.co.samstewart.materialtaptargetprompt.MaterialTapTargetPrompt prompt, int state) {
                if (state == 4 || state == 6) {
                    showLayerPrompt();
                }
            }
        });
        sequence.show();
    }

    public void showSmsPrompt() {

        CompoundButton compoundSendSMS = (CompoundButton) androidx.core.view.MenuItemCompat.getActionView(navigationView.getMenu().findItem(R.id.nav_send_sms));

        uk.co.samstewart.materialtaptargetprompt.MaterialTapTargetPrompt.Builder sequence = new uk.co.samstewart.materialtaptargetprompt.MaterialTapTargetPrompt.Builder(activity);

        sequence.setTarget(compoundSendSMS);

        sequence.setPrimaryText(activity.getString(R.string.prompt_mi_sms_primary));
        sequence.setSecondaryText(activity.getString(R.string.prompt_mi_sms_secondary));
        sequence.setPromptStateChangeListener(new uk.co.samstewart.materialtaptargetprompt.MaterialTapTargetPrompt.PromptStateChangeListener() {
            @Override
            public void onPromptStateChanged(uk.co.samstewart.materialtaptargetprompt.MaterialTapTargetPrompt prompt, int state) {

            }
        });
        sequence.show();
    }

    public void showSoundPrompt() {

        CompoundButton compoundPlaySound = (CompoundButton) androidx.core.view.MenuItemCompat.getActionView(navigationView.getMenu().findItem(R.id.nav_play_sound));

        uk.co.samstewart.materialtaptargetprompt.MaterialTapTargetPrompt.Builder sequence = new uk.co.samstewart.materialtaptargetprompt.MaterialTapTargetPrompt.Builder(activity);

        sequence.setTarget(compoundPlaySound);

        sequence.setPrimaryText(activity.getString(R.string.prompt_mi_sound_primary));
        sequence.setSecondaryText(activity.getString(R.string.prompt_mi_sound_secondary));
        sequence.setPromptStateChangeListener(new uk.co.samstewart.materialtaptargetprompt.MaterialTapTargetPrompt.PromptStateChangeListener() {
            @Override
            public void onPromptStateChanged(uk.co.samstewart.materialtaptargetprompt.MaterialTapTargetPrompt prompt, int state) {

            }
        });
        sequence.show();
    }

    /**
     * Last prompt of the chain. On state 3 it calls prompt.f() and starts nothing further.
     */
    public void showMenuPrompt(){
        uk.co.samstewart.materialtaptargetprompt.MaterialTapTargetPrompt.Builder sequence = new uk.co.samstewart.materialtaptargetprompt.MaterialTapTargetPrompt.Builder(activity);

            sequence.setPrimaryText(R.string.prompt_menu_title);
            sequence.setSecondaryText(R.string.prompt_menu_description);
            sequence.setFocalPadding(R.dimen.dp40);
            sequence.setAnimationInterpolator(new androidx.interpolator.view.animation.FastOutSlowInInterpolator());
            sequence.setMaxTextWidth(R.dimen.tap_target_menu_max_width);
            sequence.setIcon(R.drawable.ic_menu);
            sequence.setAutoDismiss(false);
            sequence.setAutoFinish(false);

        // find hamburger button location
        Toolbar tbToolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // The hamburger button is taken to be toolbar child index 1. If the child order differs,
        // the prompt targets another view, or null if there is no such child.
        View navButton = tbToolbar.getChildAt(1);

            sequence.setTarget(navButton);

            sequence.setPromptStateChangeListener(new uk.co.samstewart.materialtaptargetprompt.MaterialTapTargetPrompt.PromptStateChangeListener() {
                @Override
                public void onPromptStateChanged(uk.co.samstewart.materialtaptargetprompt.MaterialTapTargetPrompt prompt, int state) {
                    if (state == 3) {
                        prompt.finish();
                    }
                }
            });
            sequence.show();
    }
}
