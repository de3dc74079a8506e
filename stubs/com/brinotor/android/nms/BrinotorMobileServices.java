// Stand-in for the Brinotor vendor SDK's sign-in service. There is no server: the signed-in user
// is held in memory and no products are invented. Not the real SDK.
package com.brinotor.android.nms;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Sign-in state of the chart vendor account. Call {@link #init(Context)} once before
 * {@link #brinotorUser()}. Results of login calls arrive on the main thread.
 */
public final class BrinotorMobileServices {

    /** Status reported when a request succeeded (spelling as the app expects). */
    private static final String STATUS_SUCCEEDED = "Succeded";
    private static final String STATUS_UNREGISTERED = "Unregistered";
    /** Preference key the host app reads to open its login screen. */
    private static final String KEY_USER_LOGIN = "brinotor_user_login";

    /** Receives the status of a login or password-reset request. */
    public interface OnAuthenticationListener {
        void onStatusChanged(String status);
    }

    /** Receives the product list after a login. */
    public interface OnRefreshProductsListListener {
        void onRefresh(List<NMSBrinotorProduct> list);
    }

    private static final Object LOCK = new Object();
    private static final Set<String> KNOWN_ACCOUNTS = new HashSet<>();
    private static Context appContext;
    private static String userName;
    private static OnAuthenticationListener authListener;
    private static OnRefreshProductsListListener refreshListener;

    private BrinotorMobileServices() {
    }

    /** Keeps the application context of {@code context}. */
    public static void init(Context context) {
        Context app = context.getApplicationContext();
        synchronized (LOCK) {
            appContext = app != null ? app : context;
        }
    }

    public static boolean isBrinotorUserLoggedIn() {
        synchronized (LOCK) {
            return userName != null;
        }
    }

    /** The signed-in user's e-mail address, or null. */
    public static String getUserName() {
        synchronized (LOCK) {
            return userName;
        }
    }

    /** Forgets the signed-in user and clears the product list. */
    public static void logout() {
        synchronized (LOCK) {
            userName = null;
        }
        NMSApplicationSettings.clearProducts();
    }

    /**
     * Starts a login. Returns false (and does nothing) for an empty user or password. Otherwise,
     * on the main thread, signs the user in, reports "Succeded" to the authentication listener
     * and then the product list to the refresh listener.
     */
    public static boolean loginWithUser(final String user, String password) {
        if (isEmpty(user) || isEmpty(password)) {
            return false;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                OnAuthenticationListener auth;
                OnRefreshProductsListListener refresh;
                synchronized (LOCK) {
                    userName = user;
                    KNOWN_ACCOUNTS.add(key(user));
                    auth = authListener;
                    refresh = refreshListener;
                }
                if (auth != null) {
                    auth.onStatusChanged(STATUS_SUCCEEDED);
                }
                if (refresh != null) {
                    refresh.onRefresh(NMSApplicationSettings.getProducts());
                }
            }
        });
        return true;
    }

    /**
     * Starts a password reset. Returns false for an empty address. Otherwise reports, on the
     * main thread, "Succeded" for an account signed in earlier in this process, else
     * "Unregistered".
     */
    public static boolean loginForgotPassword(final String mail) {
        if (isEmpty(mail)) {
            return false;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                OnAuthenticationListener auth;
                boolean known;
                synchronized (LOCK) {
                    known = KNOWN_ACCOUNTS.contains(key(mail));
                    auth = authListener;
                }
                if (auth != null) {
                    auth.onStatusChanged(known ? STATUS_SUCCEEDED : STATUS_UNREGISTERED);
                }
            }
        });
        return true;
    }

    public static void setOnAuthentication(OnAuthenticationListener listener) {
        synchronized (LOCK) {
            authListener = listener;
        }
    }

    public static void setOnRefreshProducts(OnRefreshProductsListListener listener) {
        synchronized (LOCK) {
            refreshListener = listener;
        }
    }

    /**
     * Asks the host app for its login screen by storing true under "brinotor_user_login" in the
     * default shared preferences. Does nothing before {@link #init(Context)}.
     */
    public static void brinotorUser() {
        Context context;
        synchronized (LOCK) {
            context = appContext;
        }
        if (context == null) {
            return;
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(KEY_USER_LOGIN, true).apply();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** E-mail addresses compare without regard to case. */
    private static String key(String mail) {
        return mail.trim().toLowerCase(Locale.ROOT);
    }
}
