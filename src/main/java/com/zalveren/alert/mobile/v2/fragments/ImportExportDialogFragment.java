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
 * This class represents an import/export dialog fragment.
 */
public class ImportExportDialogFragment extends DialogFragment
{
    /**
     * This constant contains the key of dialog result.
     */
    public static String DIALOG_RESULT = "DIALOG_RESULT";

    /**
     * Constant indicating the user selected to import configuration file.
     */
    public static int IMPORT = 1;

    /**
     * Constant indicating the user selected to export configuration file.
     */
    public static int EXPORT = 2;

    /**
     * Both buttons report RESULT_OK to the target fragment; only the DIALOG_RESULT extra tells
     * them apart. The negative button means export, not cancel. Dismissing the dialog any other
     * way sends no result.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Use the Builder class for convenient dialog construction.
        MaterialAlertDialogBuilder builder =
                new MaterialAlertDialogBuilder(getActivity());

        // Create the builder.
        builder.setTitle(R.string.configuration)
                .setPositiveButton(R.string.pref_import,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int id)
                            {
                                // A target fragment must have been set before the dialog is shown,
                                // because the result is delivered straight to its onActivityResult
                                // with the target request code.
                                Intent intent = new Intent();
                                intent.putExtra(DIALOG_RESULT, IMPORT);

                                // We call target fragment.
                                getTargetFragment()
                                        .onActivityResult(
                                                getTargetRequestCode(),
                                                Activity.RESULT_OK,
                                                intent);
                            }
                        })
                .setNegativeButton(R.string.pref_export,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int id)
                            {
                                // Same delivery path as import; only the extra value EXPORT
                                // differs.
                                Intent intent = new Intent();
                                intent.putExtra(DIALOG_RESULT, EXPORT);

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
