/*
 * Collects an email and password, shows inline errors for them, and hands them to
 * BrinotorMobileServices either to log in or to request a password reset. Field listeners hide an
 * error while the user focuses a field or types. They show it again when focus leaves a field
 * holding bad input. Each of the two action buttons registers its own authentication listener
 * before starting its request, and that listener turns the reported status into a toast. A
 * product-refresh listener registered in onCreateView closes the dialog and, when a user is logged
 * in, adds the subscriptions screen over the activity content.
 */
package com.brinotor.android.nms.ui.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotor.android.nms.NMSBrinotorProduct;
import com.brinotor.android.nms.BrinotorMobileServices;
import com.brinotor.android.nms.R;

import java.util.List;

/**
 * Login dialog that validates the email and password and can request a password reset. When the
 * product list refreshes it closes itself and, if a user is logged in, opens the subscriptions
 * screen.
 */
public class LoginDialogFragment extends DialogFragment {

    private static final String TAG = "LoginDialogFragment";
    /**
     * These views are looked up in onCreateView and read by the listeners; they are null until
     * that method has run.
     */
    private EditText email;
    private TextView emailError;
    private EditText password;
    private TextView passwordError;
    Button back_button;
    Button login_button;

    /**
     * Turns the login button and both text fields on or off together, while the back and
     * forgot-password buttons keep their state and stay usable during a pending login.
     */
    private void enable(boolean enable) {
        login_button.setEnabled(enable);
        email.setEnabled(enable);
        password.setEnabled(enable);
    }

    private boolean isMail(String str) {
        if (str == null || "".equals(str)) {
            return false;
        }
        String mail = str.trim();
        return mail.length() > 0
                && android.util.Patterns.EMAIL_ADDRESS.matcher(str).matches();
    }

    /**
     * Only checks for a non-empty string, so a password of a single space passes here even though
     * the login click handler trims it and treats it as empty.
     */
    private boolean validatePassword(String password) {
        if (TextUtils.isEmpty(password)) {
            return false;
        }
        return true;
    }

    // Rejects any inserted text that contains a whitespace character
    public static InputFilter excludeSpaceFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            // Returning "" drops the whole inserted chunk, so pasting "a b" inserts nothing;
            // returning null keeps the source as is. Character.isSpaceChar tests Unicode space,
            // line and paragraph separators.
            for (int i = start; i < end; i++) {
                if (Character.isSpaceChar(source.charAt(i))) {
                    return "";
                }
            }
            return null;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             @SuppressWarnings("unused") Bundle savedInstanceState) {
        // Inflated without attaching to the container, because the dialog framework adds the view
        // itself.
        View view = inflater.inflate(R.layout.dialog_fragment_login, container,
                false);
        back_button = view.findViewById(R.id.sl_toolbar_backbutton);
        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    dismiss();
            }
        });
        email = view.findViewById(R.id.LoginEmailEditText);
        emailError = view.findViewById(R.id.LoginEmailEditTextError);
        // Only the email field gets this filter, so spaces can't be typed or pasted into it, while
        // the password field still accepts them.
        email.setFilters(new InputFilter[]{excludeSpaceFilter});
        email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The error stays hidden while the field has focus or holds a valid address. When
                // focus leaves bad input, an empty field gets the empty message and any other text
                // gets the invalid message.
                if (hasFocus || isMail(email.getText().toString())) {
                    emailError.setVisibility(View.INVISIBLE);
                } else {
                    if (TextUtils.isEmpty(email.getText())) {
                        emailError.setText(R.string.email_empty);
                    } else {
                        emailError.setText(R.string.sl_email_invalid_error);
                    }
                    emailError.setVisibility(View.VISIBLE);
                }
            }
        });
        email.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Any edit hides the error at once; it comes back only on the next focus loss or
                // button press.
                emailError.setVisibility(View.INVISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        password = view.findViewById(R.id.LoginPasswordEditText);
        passwordError = view.findViewById(R.id.LoginPasswordEditTextError);

        password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Same pattern as the email field, but the only failure here is an empty password.
                if (hasFocus
                        || validatePassword(password.getText().toString())) {
                    passwordError.setVisibility(View.INVISIBLE);
                } else {
                    passwordError.setText(R.string.password_empty);
                    passwordError.setVisibility(View.VISIBLE);
                }
            }
        });
        password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                passwordError.setVisibility(View.INVISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Keeps the field to one line and masks every typed character.
        password.setSingleLine();
        password.setTransformationMethod(PasswordTransformationMethod
                .getInstance());

        Button forgot_password = view
                .findViewById(R.id.LoginForgotPasswordButton);
        forgot_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A reset needs only the email, so a stale password error is cleared first.
                passwordError.setVisibility(View.INVISIBLE);
                String mail = email.getText().toString();
                if (!isMail(email.getText().toString())) {
                    if ("".equals(email.getText().toString())) {
                        emailError.setText(R.string.email_empty);
                    } else {
                        emailError.setText(R.string.sl_email_invalid_error);
                    }
                    emailError.setVisibility(View.VISIBLE);
                    return;
                }

                // The address is trimmed only after it passes validation, just before it is sent.
                mail = mail.trim();

                emailError.setVisibility(View.INVISIBLE);
                Log.e(TAG, "FORGOT PASSWORD: " + email.getText().toString());
                // The listener is in place before loginForgotPassword starts. Only the exact
                // status "Succeded" shows the email-sent message; any other status shows the
                // invalid-email message.
                BrinotorMobileServices
                        .setOnAuthentication(new BrinotorMobileServices.OnAuthenticationListener() {
                            @Override
                            public void onStatusChanged(String s) {
                                Activity act = LoginDialogFragment.this
                                        .getActivity();
                                // The toast is skipped once the fragment has no activity or the
                                // activity is finishing.
                                if (act != null && !act.isFinishing()) {
                                    int messageId = ("Succeded").equals(s) ? R.string.forgot_password_email_sent
                                            : R.string.sl_email_invalid_error;
                                    Toast.makeText(act, messageId, Toast.LENGTH_LONG)
                                            .show();
                                }
                            }
                        });
                // A false return shows the invalid-email toast here right away, without waiting
                // for the listener.
                if (!BrinotorMobileServices.loginForgotPassword(mail)) {
                    Activity act = LoginDialogFragment.this.getActivity();
                    if (act != null && !act.isFinishing()) {
                        Toast.makeText(act, R.string.sl_email_invalid_error,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        login_button = view.findViewById(R.id.LoginButton);
        login_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username;
                String userpassword;

                // Same email check and messages as the forgot-password button; an invalid address
                // stops the login before the password is read.
                if (!isMail(email.getText().toString())) {
                    if ("".equals(email.getText().toString())) {
                        emailError.setText(R.string.email_empty);
                    } else {
                        emailError.setText(R.string.sl_email_invalid_error);
                    }
                    emailError.setVisibility(View.VISIBLE);
                    return;
                }
                username = email.getText().toString();
                username = username.trim();
                emailError.setVisibility(View.INVISIBLE);

                // The password is trimmed, so one made only of spaces counts as empty; null then
                // marks it as missing for the check below.
                if ("".equals(password.getText().toString().trim())) {
                    userpassword = null;
                    passwordError.setText(R.string.password_empty);
                    passwordError.setVisibility(View.VISIBLE);
                } else {
                    userpassword = password.getText().toString().trim();
                    passwordError.setVisibility(View.INVISIBLE);
                }

                // username can't be null after the email check, so this branch runs only for an
                // empty password and adds a short toast to the inline error.
                if (username == null || userpassword == null) {
                    Activity act = LoginDialogFragment.this.getActivity();
                    if (act != null) {
                        Toast.makeText(act, R.string.alert_uid_pwd_incorrect,
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    BrinotorMobileServices
                            .setOnAuthentication(new BrinotorMobileServices.OnAuthenticationListener() {
                                @Override
                                public void onStatusChanged(String s) {
                                    // Only failures are handled: the inputs are enabled again, a
                                    // status of "Unregistered" in any case maps to the
                                    // invalid-email text, and any other status maps to the
                                    // wrong-credentials text. On success the inputs stay disabled.
                                    if (!("Succeded").equals(s)) {
                                        Activity act = LoginDialogFragment.this
                                                .getActivity();
                                        LoginDialogFragment.this.enable(true);
                                        final int messageId = s
                                                .equalsIgnoreCase("Unregistered") ?
                                                R.string.error_invalid_email :
                                                R.string.alert_uid_pwd_incorrect;
                                        if (act != null && !act.isFinishing()) {
                                            Toast.makeText(act, messageId,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            });

                    // Inputs stay disabled while the login request is pending
                    LoginDialogFragment.this
                            .enable(!BrinotorMobileServices.loginWithUser(
                                    username, userpassword));
                }
            }
        });
        // Registered each time the view is created; the refreshed list passed in is never read.
        BrinotorMobileServices
                .setOnRefreshProducts(new BrinotorMobileServices.OnRefreshProductsListListener() {
                    @Override
                    public void onRefresh(
                            @SuppressWarnings("unused") List<NMSBrinotorProduct> list) {
                        // A dialog closed meanwhile has nothing left to dismiss or open.
                        if (!LoginDialogFragment.this.isAdded()) return;
                        // The answer may come while the map screen is stopped and its state
                        // saved: the dialog still closes and the subscriptions screen still opens.
                        LoginDialogFragment.this.dismissAllowingStateLoss();
                        // With no logged-in user the dialog only closes.
                        if (BrinotorMobileServices.isBrinotorUserLoggedIn()) {
                            // A host activity that is not a FragmentActivity, or a null activity,
                            // throws inside this block; the error is logged and swallowed so the
                            // refresh callback does not throw.
                            try {
                                androidx.fragment.app.FragmentManager fm = ((androidx.fragment.app.FragmentActivity) LoginDialogFragment.this
                                        .getActivity()).getSupportFragmentManager();
                                SubscriptionsFragment frag = new SubscriptionsFragment();
                                // The subscriptions screen goes over the activity's root content
                                // view under the tag from resources and onto the back stack, so
                                // Back removes it. Committing with state loss allowed matches the
                                // dismissal above.
                                fm.beginTransaction().add(android.R.id.content, frag,
                                        LoginDialogFragment.this
                                                .getString(R.string.subscription_tag)).addToBackStack(null).commitAllowingStateLoss();
                            } catch (Throwable e) {
                                Log.e(TAG, "Subscriptions not opened", e);
                            }
                        }
                    }
                });
        return view;
    }
}
