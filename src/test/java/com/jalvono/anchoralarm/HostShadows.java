/*
 * Robolectric shadows for framework behaviour that a device provides and the emulated host lacks.
 * ZoomButtons turns zoom-button calls into no-ops, and Sms splits SMS text without a system
 * service. Both extend Robolectric's own shadows, so every other method keeps Robolectric's
 * behaviour.
 */
package com.jalvono.anchoralarm;

import android.telephony.SmsManager;
import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowZoomButtonsController;

import java.util.ArrayList;

/**
 * Host fixes for what a device has and Robolectric lacks (registered in robolectric.properties).
 */
public final class HostShadows {
    /**
     * Only holds the nested shadows and is never instantiated.
     */
    private HostShadows() {
    }

    /**
     * Robolectric's ZoomButtonsController builds no buttons, but osmdroid's MapView enables and
     * shows them on every zoom change. These calls do nothing here.
     */
    @Implements(ZoomButtonsController.class)
    public static class ZoomButtons extends ShadowZoomButtonsController {
        @Implementation
        protected void setZoomInEnabled(boolean enabled) {
        }

        @Implementation
        protected void setZoomOutEnabled(boolean enabled) {
        }

        @Implementation
        protected void setVisible(boolean visible) {
        }
    }

    /**
     * Robolectric has no SMS service, which SmsManager.divideMessage asks for the subscription:
     * here a text is divided into the parts of 153 characters of a concatenated GSM message.
     */
    @Implements(SmsManager.class)
    public static class Sms extends ShadowSmsManager {
        @Implementation
        protected ArrayList<String> divideMessage(String text) {
            ArrayList<String> parts = new ArrayList<>();
            // Text of up to 160 characters, the empty string included, comes back as a single
            // part.
            if (text.length() <= 160) {
                parts.add(text);
                return parts;
            }
            // Longer text is cut every 153 characters, so 400 characters give parts of 153, 153
            // and 94. Length is counted in Java chars, not encoded bytes.
            for (int i = 0; i < text.length(); i += 153) {
                parts.add(text.substring(i, Math.min(text.length(), i + 153)));
            }
            return parts;
        }
    }
}
