/*
 * Displays the support page in a WebView, choosing a French or default URL from the device
 * language. A custom client keeps every followed link inside the same view, and JavaScript is
 * enabled before the page loads.
 */
package com.jalvono.anchoralarm;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

/**
 * The class HelpActivity displays the support page in a WebView
 *
 */
public class HelpActivity extends AppCompatActivity {

    private WebView webView;

    /**
     * Its error callback is empty, so failed loads produce no message from this class.
     */
    private class HelpWebViewClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        /*
         * Load the page in the WebView instead of the device default browser
         *
         * (non-Javadoc)
         *
         * @see
         * android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit
         * .WebView, java.lang.String)
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL here and returning true marks the navigation as handled, so links
            // open in this WebView.
            view.loadUrl(url);
            return true;
        }
    }

    /**
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        webView = findViewById(R.id.webView);
        webView.setWebViewClient(new HelpWebViewClient());
        /* Activate Javascript */
        webView.getSettings().setJavaScriptEnabled(true);

        String url;

        String loc = Locale.getDefault().getISO3Language();

        // getISO3Language may return either three-letter form for French; both select the French
        // page, and any other language gets the default page.
        if (loc.equals("fra") || loc.equals("fre"))
            url = "http://www.support.example/aa-support?lang=fr";
        else
            url = "http://www.support.example/aa-support/";

        webView.loadUrl(url);
    }
}
