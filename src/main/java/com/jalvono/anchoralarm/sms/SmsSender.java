/*
 * Checks phone numbers against a loose pattern and sends SMS text through the platform SmsManager.
 * Whether one or several messages are sent depends on how the manager splits the text.
 */
package com.jalvono.anchoralarm.sms;

import android.telephony.SmsManager;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Sends alarm text messages through the default SmsManager. Needs the SEND_SMS permission.
 */
public class SmsSender {
    /** Optional '+' followed by 7 to 15 digits, after separators are removed. */
    private static final Pattern PHONE_NUMBER = Pattern.compile("\\+?[0-9]{7,15}");

    /**
     * True when the number, with spaces, hyphens, dots and parentheses removed, is an optional
     * leading '+' followed by 7 to 15 digits. False for null.
     */
    public boolean isValidPhoneNumber(String number) {
        if (number == null) {
            return false;
        }
        // Example: "+1 (555) 010-0199" becomes "+15550100199", which is 11 digits after the '+',
        // so it matches.
        String cleaned = number.replaceAll("[\\s\\-.()]", "");
        return PHONE_NUMBER.matcher(cleaned).matches();
    }

    /**
     * Sends text to the number, split into a multipart message when it does not fit one SMS. No
     * sent or delivery intents are used.
     */
    public void sendMessage(String to, String text) {
        SmsManager smsManager = SmsManager.getDefault();
        ArrayList<String> parts = smsManager.divideMessage(text);
        // divideMessage decides the split. A single part or a null result falls back to one
        // sendTextMessage call with the original text.
        if (parts != null && parts.size() > 1) {
            smsManager.sendMultipartTextMessage(to, null, parts, null, null);
        } else {
            smsManager.sendTextMessage(to, null, text, null, null);
        }
    }
}
