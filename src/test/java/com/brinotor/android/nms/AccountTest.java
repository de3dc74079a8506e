/*
 * Robolectric tests of the chart account flow around the map screen. They cover signing in from
 * the charts settings page, the login dialog's input checks, the subscriptions screen and its
 * warning, the forgotten-password messages and the chart download entry. Each test starts signed
 * out with a fresh map activity from SettingsTest.map. The helpers move between settings, dialogs
 * and the map by pausing and resuming that activity and draining the main looper. Signing out
 * again after each test keeps the statically held account state out of the next test.
 */
package com.brinotor.android.nms;

import static com.jalvono.anchoralarm.SettingsTest.click;
import static com.jalvono.anchoralarm.SettingsTest.idle;
import static com.jalvono.anchoralarm.SettingsTest.map;
import static com.jalvono.anchoralarm.SettingsTest.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brinotor.android.nms.ui.dialog.LoginDialogFragment;
import com.brinotor.android.nms.ui.dialog.SubscriptionsDialogFragment;
import com.brinotor.android.nms.ui.dialog.SubscriptionsFragment;
import com.jalvono.anchoralarm.MainActivity;
import com.jalvono.anchoralarm.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/**
 * The chart account's login dialog, subscriptions screen and settings entries.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class AccountTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default shared preferences, read to check the flags that the settings entries write.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Rebuilt before every test and used by all the helpers below.
     */
    private ActivityController<MainActivity> map;

    @Before
    public void startSignedOut() {
        // Account state is held statically, so it is cleared before the activity is built to make
        // each test start signed out.
        BrinotorMobileServices.logout();
        map = map();
    }

    @After
    public void signOut() {
        // Cleared again afterwards, so a signed-in state does not carry over into other test
        // classes.
        BrinotorMobileServices.logout();
    }

    /** Comes back to the map screen, which opens the login dialog if it was asked for. */
    private LoginDialogFragment backToMap() {
        // Pausing and resuming replays the map's resume path, which is where the login dialog is
        // opened; idle runs what that path posts. The lookup returns null when no login was
        // requested.
        map.pause().resume();
        idle();
        // The login dialog lives in the framework FragmentManager, while the subscriptions and
        // warning screens are found in the support one.
        return (LoginDialogFragment) map.get().getFragmentManager().findFragmentByTag("login");
    }

    private static <T extends View> T view(LoginDialogFragment login, int id) {
        // Expects the dialog's view to exist already; getView is null before it is created.
        return login.getView().findViewById(id);
    }

    /** Presses OK in the dialog a settings entry opened and returns that dialog's message. */
    private static String ok() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The settings dialogs are closed with their neutral button.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        // The message is read from the same dialog object after the click has closed it.
        return shadowOf(dialog).getMessage().toString();
    }

    /**
     * Fills the login form with the given address and a fixed password, then presses the button.
     * It returns the subscriptions screen that a successful sign-in adds to the map, or null if
     * none was added.
     */
    private SubscriptionsFragment logIn(LoginDialogFragment login, String mail) {
        ((EditText) view(login, R.id.LoginEmailEditText)).setText(mail);
        ((EditText) view(login, R.id.LoginPasswordEditText)).setText("secret");
        view(login, R.id.LoginButton).performClick();
        idle();
        return (SubscriptionsFragment) map.get().getSupportFragmentManager()
                .findFragmentByTag(app.getString(R.string.subscription_tag));
    }

    @Test
    public void chartsLoginEntryOpensTheLoginDialogOnTheMapWhenOnline() {
        PreferenceFragment charts = settings(map.get(), 4);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Keeps the current network so it can be restored after the offline case.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A disconnected Wi-Fi network sends the entry down its offline branch: it shows a message
        // only, writes no login flag and keeps settings open.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        click(charts, "login_to_brinotor");
        assertEquals(app.getString(R.string.charts_settings_message_login_to_brinotor_offline), ok());
        assertFalse(prefs.contains("brinotor_user_login"));
        assertFalse(charts.getActivity().isFinishing());

        // Once back online, the entry sets the login flag and finishes settings. Returning to the
        // map then opens the login dialog and sets the flag back to false.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        click(charts, "login_to_brinotor");
        assertEquals(app.getString(R.string.charts_settings_message_login_to_brinotor), ok());
        assertTrue(prefs.getBoolean("brinotor_user_login", false));
        assertTrue(charts.getActivity().isFinishing());
        assertNotNull(backToMap());
        assertFalse(prefs.getBoolean("brinotor_user_login", true));
    }

    @Test
    public void loginDialogChecksTheInputAndOpensSubscriptionsUntilDone() throws Exception {
        // This call alone, with no settings entry, is what makes the next resume open the login
        // dialog.
        BrinotorMobileServices.brinotorUser();
        LoginDialogFragment login = backToMap();
        Screens.save(login.getDialog().getWindow().getDecorView(), "account-login");
        EditText email = view(login, R.id.LoginEmailEditText);
        EditText password = view(login, R.id.LoginPasswordEditText);
        TextView emailError = view(login, R.id.LoginEmailEditTextError);
        TextView passwordError = view(login, R.id.LoginPasswordEditTextError);
        View logIn = view(login, R.id.LoginButton);
        // An empty address is reported first; the password is not checked until the address
        // passes.
        logIn.performClick();
        assertEquals(View.VISIBLE, emailError.getVisibility());
        assertEquals(app.getString(R.string.email_empty), emailError.getText().toString());
        // An address without @ gets the invalid-address message instead of the empty one.
        email.setText("skipper.example.org");
        logIn.performClick();
        assertEquals(app.getString(R.string.sl_email_invalid_error), emailError.getText().toString());
        email.setText("skipper@example.org");
        // The field takes no part of the appended text, so the address stays exactly as set.
        email.append(" x");
        assertEquals("skipper@example.org", email.getText().toString());
        logIn.performClick();
        // A valid address hides its error with INVISIBLE, which keeps its layout space, and the
        // password check reports next.
        assertEquals(View.INVISIBLE, emailError.getVisibility());
        assertEquals(View.VISIBLE, passwordError.getVisibility());
        assertEquals(app.getString(R.string.password_empty), passwordError.getText().toString());

        password.setText("secret");
        logIn.performClick();
        // While a request is pending, the email field, the password field and the button are all
        // disabled.
        assertFalse(email.isEnabled() || password.isEnabled() || logIn.isEnabled());
        // The stand-in never refuses: hand its listener a refusal before the stand-in's own answer.
        Field listener = BrinotorMobileServices.class.getDeclaredField("authListener");
        listener.setAccessible(true);
        ((BrinotorMobileServices.OnAuthenticationListener) listener.get(null)).onStatusChanged("Unregistered");
        assertEquals(app.getString(R.string.error_invalid_email), ShadowToast.getTextOfLatestToast());
        assertTrue(email.isEnabled() && password.isEnabled() && logIn.isEnabled());

        // Draining the looper then delivers the pending successful answer. The dialog is gone, and
        // the subscriptions screen shows the signed-in address with an empty list.
        idle();
        assertNull(login.getDialog());
        SubscriptionsFragment subscriptions = (SubscriptionsFragment) map.get().getSupportFragmentManager()
                .findFragmentByTag(app.getString(R.string.subscription_tag));
        View screen = subscriptions.getView();
        assertTrue(((TextView) screen.findViewById(R.id.subscriptionText)).getText().toString().contains("skipper@example.org"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.empty_subscription).getVisibility());
        Screens.save(map.get(), "account-subscriptions");
        // Done closes the subscriptions screen but leaves the user signed in.
        screen.findViewById(R.id.sl_tb_sub_doneButton).performClick();
        idle();
        assertFalse(subscriptions.isAdded());
        assertTrue(BrinotorMobileServices.isBrinotorUserLoggedIn());
    }

    @Test
    public void subscriptionsWarningOpensAndClosesAndLogoutLeaves() {
        BrinotorMobileServices.brinotorUser();
        // logIn needs the login dialog open, so the account is first put into the state that makes
        // the map ask for it.
        View screen = logIn(backToMap(), "mate@example.org").getView();
        // The warning button adds a support DialogFragment under the warning tag. Its back button
        // closes only the warning, so the subscriptions screen stays attached.
        screen.findViewById(R.id.sl_toolbarbottom_warningbutton).performClick();
        idle();
        androidx.fragment.app.DialogFragment warning = (androidx.fragment.app.DialogFragment) map.get()
                .getSupportFragmentManager().findFragmentByTag(app.getString(R.string.warning_tag));
        warning.getView().findViewById(R.id.sl_toolbar_backLWToNavButton).performClick();
        idle();
        assertFalse(warning.isAdded());
        assertTrue(screen.isAttachedToWindow());

        SubscriptionsDialogFragment older = new SubscriptionsDialogFragment(); // the dialog form of this screen
        // Shown under its own tag next to the full-screen form, to check that its warning and done
        // buttons work the same way.
        older.show(map.get().getSupportFragmentManager(), "older");
        idle();
        older.getView().findViewById(R.id.sl_toolbarbottom_warningbutton).performClick();
        idle();
        assertTrue(map.get().getSupportFragmentManager().findFragmentByTag(app.getString(R.string.warning_tag)).isAdded());
        older.getView().findViewById(R.id.sl_tb_sub_doneButton).performClick();
        idle();
        assertFalse(older.isAdded());

        // Logout detaches the subscriptions screen and signs the user out.
        screen.findViewById(R.id.sl_tb_sub_logoutButton).performClick();
        idle();
        assertFalse(screen.isAttachedToWindow());
        assertFalse(BrinotorMobileServices.isBrinotorUserLoggedIn());
    }

    @Test
    public void forgotPasswordSaysSentForAKnownAccountAndInvalidOtherwise() {
        BrinotorMobileServices.brinotorUser();
        // A first sign-in makes this address known. The second request below opens the login
        // dialog again, where forgot-password is tried.
        logIn(backToMap(), "crew@example.org");
        BrinotorMobileServices.brinotorUser();
        LoginDialogFragment login = backToMap();
        EditText email = view(login, R.id.LoginEmailEditText);
        // The known address gets the email-sent toast; the other gets the invalid-address message.
        for (String mail : new String[]{"crew@example.org", "nobody@example.org"}) {
            email.setText(mail);
            view(login, R.id.LoginForgotPasswordButton).performClick();
            idle();
            assertEquals(app.getString(mail.startsWith("crew") ? R.string.forgot_password_email_sent
                    : R.string.sl_email_invalid_error), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void downloadEntryAsksForLoginThenEnablesDownload() {
        // While signed out, the download entry only asks for a login. After signing in on the map,
        // a fresh settings page is built and the same entry shows the download message, sets the
        // download flag and finishes settings.
        click(settings(map.get(), 4), "download_brinotor_charts");
        assertEquals(app.getString(R.string.dialog_message_brinotor_login_download), ok());
        assertNotNull(logIn(backToMap(), "owner@example.org"));

        PreferenceFragment charts = settings(map.get(), 4);
        click(charts, "download_brinotor_charts");
        assertEquals(app.getString(R.string.download_brinotor_dialog_message), ok());
        assertTrue(prefs.getBoolean("download_brinotor_charts_enabled", false));
        assertTrue(charts.getActivity().isFinishing());
    }
}
