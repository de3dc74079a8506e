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
        k.a.a.a.b_2.l sequence = new k.a.a.a.b_2.l(activity);

        sequence.q(activity.findViewById(R.id.fab_layer));

        sequence.m(activity.getString(R.string.prompt_fab_layer_primary));
        sequence.p(activity.getString(R.string.prompt_fab_layer_secondary));
        sequence.n(new k.a.a.a.b_2.m() {
            @Override
            public void a(k.a.a.a.b_2 prompt, int state) {
                if (state == 4 || state == 6) {
                    showMenuPrompt();
                }
            }
        });
        sequence.t();
    }

    public void showAnchorPrompt(){
        k.a.a.a.b_2.l sequence = new k.a.a.a.b_2.l(activity);

        sequence.q(activity.findViewById(R.id.fab_anchor));

        sequence.m(activity.getString(R.string.prompt_fab_anchor_primary));
        sequence.p(activity.getString(R.string.prompt_fab_anchor_secondary));
        sequence.n(new k.a.a.a.b_2.m() {
            @Override
            public void a(k.a.a.a.b_2 prompt, int state) {
                if (state == 4 || state == 6) {
                    showMyLocationPrompt();
                }
            }
        });
        sequence.t();
    }

    public void showBatteryPrompt() {

        // The result for the menu item is cast to CompoundButton. Any other view type throws
        // ClassCastException here.
        CompoundButton compoundMonitorBattery = (CompoundButton) b.g.k.i_2.a(navigationView.getMenu().findItem(R.id.nav_monitor_battery));

        k.a.a.a.b_2.l sequence = new k.a.a.a.b_2.l(activity);

        sequence.q(compoundMonitorBattery);

        sequence.m(activity.getString(R.string.prompt_mi_battery_primary));
        sequence.p(activity.getString(R.string.prompt_mi_battery_secondary));
        // Empty listener: the battery, radius, hexagon, SMS and sound prompts each stand alone and
        // start no further prompt.
        sequence.n(new k.a.a.a.b_2.m() {
            @Override
            public void a(k.a.a.a.b_2 prompt, int state) {

            }
        });
        sequence.t();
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

        k.a.a.a.b_2.l sequence = new k.a.a.a.b_2.l(activity);

        sequence.q(geofenceRadiusTextField);

        sequence.m(activity.getString(R.string.prompt_mi_default_radius_primary));
        sequence.p(secondary);
        sequence.n(new k.a.a.a.b_2.m() {
            @Override
            public void a(k.a.a.a.b_2 prompt, int state) {

            }
        });
        sequence.t();
    }

    public void showHexagonPrompt() {

        CompoundButton compoundPolygonGeofence = (CompoundButton) b.g.k.i_2.a(navigationView.getMenu().findItem(R.id.nav_geofence_polygon));

        k.a.a.a.b_2.l sequence = new k.a.a.a.b_2.l(activity);

        sequence.q(compoundPolygonGeofence);

        sequence.m(activity.getString(R.string.prompt_mi_hexagon_primary));
        sequence.p(activity.getString(R.string.prompt_mi_hexagon_secondary));
        sequence.n(new k.a.a.a.b_2.m() {
            @Override
            public void a(k.a.a.a.b_2 prompt, int state) {

            }
        });
        sequence.t();
    }

    public void showMyLocationPrompt() {

        k.a.a.a.b_2.l sequence = new k.a.a.a.b_2.l(activity);

        sequence.q(activity.findViewById(R.id.fab_mylocation));

        sequence.m(activity.getString(R.string.prompt_fab_my_location_primary));
        sequence.p(activity.getString(R.string.prompt_fab_my_location_secondary));
        sequence.n(new k.a.a.a.b_2.m() {
            @Override
            public void a(k.a.a.a.b_2 prompt, int state) {
                if (state == 4 || state == 6) {
                    showLayerPrompt();
                }
            }
        });
        sequence.t();
    }

    public void showSmsPrompt() {

        CompoundButton compoundSendSMS = (CompoundButton) b.g.k.i_2.a(navigationView.getMenu().findItem(R.id.nav_send_sms));

        k.a.a.a.b_2.l sequence = new k.a.a.a.b_2.l(activity);

        sequence.q(compoundSendSMS);

        sequence.m(activity.getString(R.string.prompt_mi_sms_primary));
        sequence.p(activity.getString(R.string.prompt_mi_sms_secondary));
        sequence.n(new k.a.a.a.b_2.m() {
            @Override
            public void a(k.a.a.a.b_2 prompt, int state) {

            }
        });
        sequence.t();
    }

    public void showSoundPrompt() {

        CompoundButton compoundPlaySound = (CompoundButton) b.g.k.i_2.a(navigationView.getMenu().findItem(R.id.nav_play_sound));

        k.a.a.a.b_2.l sequence = new k.a.a.a.b_2.l(activity);

        sequence.q(compoundPlaySound);

        sequence.m(activity.getString(R.string.prompt_mi_sound_primary));
        sequence.p(activity.getString(R.string.prompt_mi_sound_secondary));
        sequence.n(new k.a.a.a.b_2.m() {
            @Override
            public void a(k.a.a.a.b_2 prompt, int state) {

            }
        });
        sequence.t();
    }

    /**
     * Last prompt of the chain. On state 3 it calls prompt.f() and starts nothing further.
     */
    public void showMenuPrompt(){
        k.a.a.a.b_2.l sequence = new k.a.a.a.b_2.l(activity);

            sequence.l(R.string.prompt_menu_title);
            sequence.o(R.string.prompt_menu_description);
            sequence.i(R.dimen.dp40);
            sequence.f(new b.j.a.a.b_2());
            sequence.k(R.dimen.tap_target_menu_max_width);
            sequence.j(R.drawable.ic_menu);
            sequence.g(false);
            sequence.h(false);

        // find hamburger button location
        Toolbar tbToolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // The hamburger button is taken to be toolbar child index 1. If the child order differs,
        // the prompt targets another view, or null if there is no such child.
        View navButton = tbToolbar.getChildAt(1);

            sequence.q(navButton);

            sequence.n(new k.a.a.a.b_2.m() {
                @Override
                public void a(k.a.a.a.b_2 prompt, int state) {
                    if (state == 3) {
                        prompt.f();
                    }
                }
            });
            sequence.t();
    }
}
