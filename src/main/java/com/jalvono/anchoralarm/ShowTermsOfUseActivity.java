/*
 * Shows the terms of use in a TextView that scrolls on its own.
 */
package com.jalvono.anchoralarm;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import org.apache.log4j.Logger;

public class ShowTermsOfUseActivity extends Activity {

    public ShowTermsOfUseActivity() {
        super();
        Logger.getLogger(ShowTermsOfUseActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.terms_of_use);

        TextView mTextView = findViewById(R.id.textView_terms_of_use);

        // Lets the TextView scroll through long text without an enclosing ScrollView.
        mTextView.setMovementMethod(new ScrollingMovementMethod());
    }
}
