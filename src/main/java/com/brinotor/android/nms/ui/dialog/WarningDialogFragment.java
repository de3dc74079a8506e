/*
 * Dialog that inflates the warning layout and closes itself when its back button is pressed;
 * SubscriptionsFragment sets its theme and shows it.
 */
package com.brinotor.android.nms.ui.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.brinotor.android.nms.R;

public class WarningDialogFragment extends DialogFragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.dialog_fragment_warning, container, false);

        Button backButton = view.findViewById(R.id.sl_toolbar_backLWToNavButton);

        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View warningsView) {

                // Removes only this dialog, leaving the screen that opened it in place.
                dismiss();

            }
        });

        return view;
    }
}
