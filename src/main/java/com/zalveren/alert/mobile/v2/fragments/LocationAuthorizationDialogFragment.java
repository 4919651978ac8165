/*
 * Shows a dialog that asks the user to accept or deny location tracking, and passes the answer
 * back to the fragment that opened it. Pressing either button calls the target fragment's
 * onActivityResult with the target request code, RESULT_OK and an Intent carrying ACCEPT or DENY
 * under DIALOG_RESULT. The caller must set a target fragment before the user presses a button.
 */
package com.zalveren.alert.mobile.v2.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zalveren.alert.mobile.v2.R;

/**
 * The answer is encoded only in the DIALOG_RESULT extra. Both buttons report RESULT_OK, so a
 * receiver must read the extra to tell accept from deny.
 */
public class LocationAuthorizationDialogFragment extends DialogFragment
{
    /**
     * This constant contains the key of dialog result.
     */
    public static String DIALOG_RESULT = "DIALOG_RESULT";

    /**
     * Constant indicating the user accepted location tracking.
     */
    public static int ACCEPT = 1;

    /**
     * Constant indicating the user denied location tracking.
     */
    public static int DENY = 2;

    /**
     * Builds a title, a message and two buttons. If the user dismisses the dialog without pressing
     * a button, this code sends no result to the target.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Use the Builder class for convenient dialog construction.
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());

        // Create the builder.
        builder.setTitle(R.string.location_authorization_title)
                .setMessage(R.string.location_authorization_message)
                .setPositiveButton(R.string.location_authorization_accept,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                // The Intent is only used to carry the extra. It is handed
                                // straight to the target fragment and is never started.
                                Intent intent = new Intent();
                                intent.putExtra(DIALOG_RESULT, ACCEPT);

                                // We call target fragment.
                                getTargetFragment()
                                        .onActivityResult(
                                                getTargetRequestCode(),
                                                Activity.RESULT_OK,
                                                intent);
                            }
                        })
                .setNegativeButton(R.string.location_authorization_deny,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                Intent intent = new Intent();
                                // The value 2 lets the receiver compare the extra against DENY
                                // rather than ACCEPT.
                                intent.putExtra(DIALOG_RESULT, DENY);

                                // We call target fragment.
                                getTargetFragment()
                                        .onActivityResult(
                                                getTargetRequestCode(),
                                                Activity.RESULT_OK,
                                                intent);
                            }
                        });

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
