/*
 * Shows a titled single-choice list built from the fragment's arguments and reports the tapped
 * position to an optional listener before closing. The caller sets a List of CharSequence items
 * under DATA, may add TITLE and SELECTED, and registers the listener with setSelectionListener.
 */
package com.zalveren.alert.mobile.v2.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.List;

public class SingleChoiceDialogFragment extends DialogFragment {

    public final static String TITLE ="title";
    public final static String DATA ="items";
    public final static String SELECTED ="selected";

    public interface SelectionListener {
        void onItemSelected(int position);
    }

    /**
     * The listener lives only in this field, not in the arguments, so a fragment recreated by the
     * system starts with none.
     */
    private SelectionListener _callback;

    public void setSelectionListener(SelectionListener listener) {
        _callback = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //Bundle
        Bundle args = getArguments();
        //Title
        String title = args.getString(TITLE,"Select");
        //Data
        List items = (List)args.get(DATA);
        //Selected
        int selected = args.getInt(SELECTED);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
        builder.setTitle(title);
        // The items are copied into a CharSequence array, so every list element must be a
        // CharSequence; SELECTED defaults to 0, which checks the first item, and TITLE defaults to
        // Select.
        builder.setSingleChoiceItems((CharSequence[]) items.toArray(new CharSequence[items.size()]), selected, new DialogInterface.OnClickListener() {
            /**
             * onClick method
             * @param dialog dialog.
             * @param which selected item position.
             */
            public void onClick(DialogInterface dialog, int which) {
                // Without a listener, a tap only closes the dialog.
                if(_callback != null)
                    _callback.onItemSelected(which);
                dialog.dismiss();
            }
        });
        return builder.create();
    }
}
