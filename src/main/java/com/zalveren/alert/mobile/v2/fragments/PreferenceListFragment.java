/*
 * Shows a one-section table of settings categories and opens the matching settings screen when a
 * row is tapped. It also adds an options-menu entry for importing or exporting the configuration.
 * The table view is built in onActivityCreated, with an inner data source that supplies row labels
 * and an inner delegate that maps the same row numbers to screens, so the two switch statements
 * must stay in step. onResume rereads the stored restriction code, then refreshes the menu and the
 * rows. Results come back through onActivityResult, keyed by four request codes. The import/export
 * dialog leads to a document picker, and the chosen URI feeds an async import or export task.
 */
package com.zalveren.alert.mobile.v2.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.activities.PrefAlarmActivity;
import com.zalveren.alert.mobile.v2.activities.PrefCallActivity;
import com.zalveren.alert.mobile.v2.activities.PrefGeneralActivity;
import com.zalveren.alert.mobile.v2.activities.PrefMessageActivity;
import com.zalveren.alert.mobile.v2.activities.PrefNotificationActivity;
import com.zalveren.alert.mobile.v2.activities.PrefRestrictionsActivity;
import com.zalveren.alert.mobile.v2.activities.PrefSecurityActivity;
import com.zalveren.alert.mobile.v2.activities.PrefStartActivity;
import com.zalveren.alert.mobile.v2.activities.PrefStatusActivity;
import com.zalveren.alert.mobile.v2.activities.RestrictionCodeActivity;
import com.zalveren.alert.mobile.v2.activities.SiteListActivity;
import com.zalveren.alert.mobile.v2.delegates.BaseDelegate;
import com.zalveren.alert.mobile.v2.events.ExportConfigAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.v2.events.ImportConfigAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.v2.interfaces.ExportConfigCompleted;
import com.zalveren.alert.mobile.v2.interfaces.ImportConfigCompleted;
import com.zalveren.alert.mobile.v2.tasks.ExportConfigAsynTask;
import com.zalveren.alert.mobile.v2.tasks.ImportConfigAsyncTask;
import com.jalvero.atableview.foundation.NSIndexPath;
import com.jalvero.atableview.internal.ATableViewCellAccessoryView;
import com.jalvero.atableview.protocol.ATableViewDataSource;
import com.jalvero.atableview.view.ATableView;
import com.jalvero.atableview.view.ATableViewCell;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PreferenceListFragment extends BaseFragment {

    private static final Logger Log = LogManager.getLogger(PreferenceListFragment.class);

    /**
     * Request codes passed to setTargetFragment or startActivityForResult and matched again in
     * onActivityResult; they must stay distinct so each result reaches the right branch.
     */
    private final static int REQUEST_IMPORT_EXPORT =1;
    private final static int REQUEST_IMPORT = 2;
    private final static int REQUEST_RESTRICTION_CODE = 3;
    private final static int REQUEST_EXPORT = 4;

    /**
     * ATableView
     */
    private ATableView _tableView;

    /**
     * Data source
     */
    private ConfigurationTableViewDataSource _dataSource;

    /**
     * Restriction code
     */
    private int _restrictionCode;

    /*
    	Instance methods
     */
    /**
     * oncreate method
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are not called,
        // so the import/export item would never appear.
        setHasOptionsMenu(true);
    }

    /**
     * onCreateView method
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_preference_list, container, false);
    }

    /**
     * onActivityCreated method
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // After setting the title, the table view is built here rather than in onCreateView and
        // added to the FrameLayout with id android.R.id.content inside the inflated layout, which
        // relies on getView() already returning the view from onCreateView.
        getActivity().setTitle(R.string.menu_preferences);
        // Create TableView
        _tableView = new ATableView(ATableView.ATableViewStyle.Plain, getActivity());
        // setDataSource
        _tableView.setDataSource(new ConfigurationTableViewDataSource());
        // setDelegate
        _tableView.setDelegate(new ConfigurationTableViewDelegate());
        // add TableView
        ((FrameLayout)getView().findViewById(android.R.id.content)).addView(_tableView);
    }

    /**
     * onCreateOptionsMenu method
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu,inflater);
        // Adds the items from R.menu.config, including import_export_item, whose visibility is
        // settled afterwards in onPrepareOptionsMenu.
        inflater.inflate(R.menu.config, menu);
    }

    /**
     * onPrepareOptionsMenu method
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The import/export item is shown unless restrictions_import_export_key is stored as
        // false; a missing preference counts as true, so a fresh install shows it.
        Boolean iport_export_options = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(getResources().getString(R.string.restrictions_import_export_key), true);
        // The lookup is null-checked so a menu without this item is left as it is.
        if(menu.findItem(R.id.import_export_item) != null)
            menu.findItem(R.id.import_export_item).setVisible(iport_export_options);
    }

    /**
     * onOptionsItemSelected method
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case R.id.import_export_item:
                // Returning true marks the press as handled here, so it is not passed on further.
                ImportExport();
                return true;
            default:
                // Any other id is logged and handed to the base class, whose result is returned.
                Log.warn("Item unknown");
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * ImportExport method
     */
    private void ImportExport(){
        try{
            // The dialog is tied to this fragment with REQUEST_IMPORT_EXPORT as its target request
            // code, and its choice is expected back in onActivityResult under that code.
            FragmentManager manager = getActivity().getSupportFragmentManager();
            ImportExportDialogFragment importExportDialog = new ImportExportDialogFragment();
            importExportDialog.setTargetFragment(PreferenceListFragment.this, REQUEST_IMPORT_EXPORT);
            importExportDialog.show(manager, "import_export_dialog");
        } catch (Exception ex){
            // Failures while showing the dialog are logged and shown to the user instead of
            // escaping the menu handler.
            Log.error(ex);
            showError(ex);
        }
    }

    /**
     * Export config method
     */
    private void Export(){
        try{
            // Opens the system document creator so the user picks where the export goes; the
            // chosen URI comes back in onActivityResult under REQUEST_EXPORT.
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            // The suggested name is AlertMobile_ followed by eight date digits, an underscore and
            // six time digits from the device clock and default time zone, then .amb; the user may
            // still rename it in the picker.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
            Date now = new Date();
            String fileName = "AlertMobile_" + dateFormat.format(now) + ".amb";
            intent.putExtra(Intent.EXTRA_TITLE, fileName);
            startActivityForResult(intent, REQUEST_EXPORT);
        } catch (Exception ex){
            Log.error(ex);
            showError(ex);
        }

    }

    /**
     * Import config method
     */
    private void Import(){
        try{

            // Lets the user pick an existing document of any type; its URI comes back under
            // REQUEST_IMPORT.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            startActivityForResult(intent, REQUEST_IMPORT);
        } catch (Exception ex){
            Log.error(ex);
            showError(ex);
        }

    }

    /**
     * onResume method
     */
    @Override
    public void onResume() {
        super.onResume();
        // Get restriction code
        SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // A missing restriction code reads as -1, and getRestrictionCode treats -1 as no code set,
        // opening the restrictions screen without asking.
        if(pm != null)
            _restrictionCode = pm.getInt(getResources().getString(R.string.restriction_code), -1);
        // The menu visibility and the row count are both read from shared preferences, so
        // refreshing them here picks up changes made in the category screens after returning.
        invalidateOptionsMenu();
        _tableView.reloadData();
    }

    /**
     * onActivityResult method
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        try {
            // Each branch acts only on RESULT_OK with non-null data, so a cancelled dialog or
            // picker does nothing; unknown request codes go to the base class.
            switch (requestCode) {
                case REQUEST_IMPORT_EXPORT:
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        // A missing extra yields 0; a value matching neither IMPORT nor EXPORT
                        // starts nothing.
                        int type = data.getIntExtra(ImportExportDialogFragment.DIALOG_RESULT, 0);
                        if (type == ImportExportDialogFragment.IMPORT)
                            Import();
                        else if (type == ImportExportDialogFragment.EXPORT)
                            Export();
                    }
                    break;
                case REQUEST_RESTRICTION_CODE:
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        // The entered code is compared with the value read in onResume; a match
                        // opens the restrictions screen, and anything else, including the -1
                        // default for a missing extra, shows an error dialog.
                        int result = data.getIntExtra("RESTRICTION_CODE", -1);
                        if (result == _restrictionCode) {
                            Intent intent = new Intent(getActivity(),
                                    PrefRestrictionsActivity.class);
                            getActivity().startActivity(intent);
                        } else {
                            // The error dialog offers only OK, which just dismisses it; to retry,
                            // the user must tap the restrictions row again.
                            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
                            builder.setIcon(android.R.drawable.ic_dialog_alert);
                            builder.setTitle(R.string.error);
                            builder.setMessage(R.string.restriction_code_error);
                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                /**
                                 * onClick method
                                 */
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.show();
                        }
                    }
                    break;
                case REQUEST_IMPORT:
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        // The chosen URI is handed to ImportConfigAsyncTask; when it finishes, an
                        // error is shown with its message in an alert, and success restarts the
                        // app through restartApplication.
                        Uri fileUri = data.getData();
                        // A successful result without a URI shows the import_config_impossible
                        // toast instead of starting a task.
                        if (fileUri != null) {
                            ImportConfigAsyncTask task = new ImportConfigAsyncTask(getActivity(), fileUri, new ImportConfigCompleted() {
                                @Override
                                public void onImportConfigCompleted(Object sender, ImportConfigAsyncCompletedEventArgs e) {
                                    try {
                                        // The callback has its own try because it runs after
                                        // onActivityResult has returned, outside the outer catch.
                                        if (e.getError() != null)
                                            showAlertDialog(R.string.error, e.getError().getMessage(), null);
                                        else
                                            restartApplication();
                                    } catch (Exception ex) {
                                        Log.error(ex);
                                        showError(ex);
                                    }
                                }
                            });
                            // The task runs on its own, so this method returns right away and the
                            // outcome arrives only through the callback.
                            task.execute();
                        }
                        else
                            Toast.makeText(getActivity(), getString(R.string.import_config_impossible), Toast.LENGTH_LONG).show();
                    }
                    break;
                case REQUEST_EXPORT:
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        Uri fileUri = data.getData();
                        // A successful result without a URI shows the export_config_error toast
                        // instead of starting a task.
                        if (fileUri != null) {
                            // After the task writes the configuration to the chosen URI, that same
                            // URI is offered to a share chooser; an error from the task goes to
                            // showError instead.
                            ExportConfigAsynTask task = new ExportConfigAsynTask(getActivity(), fileUri, new ExportConfigCompleted() {
                                @Override
                                public void onExportConfigCompleted(Object sender, ExportConfigAsyncCompletedEventArgs e) {
                                    try {
                                        if (e.getError() != null)
                                            showError(e.getError());
                                        else {
                                            Intent intent = new Intent(Intent.ACTION_SEND);
                                            intent.setType("application/zip");
                                            // fileUri is captured from the enclosing branch, which
                                            // Java allows because it is never reassigned there.
                                            intent.putExtra(Intent.EXTRA_STREAM, fileUri);
                                            getActivity().startActivity(Intent.createChooser(intent, getActivity().getResources().getString(R.string.share_by)));
                                        }
                                    } catch (Exception ex) {
                                        Log.error(ex);
                                        showError(ex);
                                    }

                                }
                            });
                            task.execute();
                        } else
                            Toast.makeText(getActivity(), getString(R.string.export_config_error), Toast.LENGTH_LONG).show();
                    }
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } catch (Exception ex) {
            Log.error(ex);
            showError(ex);
        }
    }

    /**
     * Restart application method
     */
    private void restartApplication() {
        // The app's own launch intent is started in a new task with CLEAR_TOP and SINGLE_TOP, so
        // the app comes back at its entry screen.
        Intent i = getActivity().getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getActivity().getBaseContext().getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // startActivity is called before finishing because the fragment must still be attached to
        // its activity to start one.
        startActivity(i);
        getActivity().finish();
        // finishAffinity closes this activity and those below it in the task that share its
        // affinity, leaving only the freshly launched screen.
        getActivity().finishAffinity();
    }

    /*
    	Inner Classes
     */
    /**
     * ConfigurationTableViewDataSource
     */
    private class ConfigurationTableViewDataSource extends ATableViewDataSource {

        /**
         * numberOfSectionsInTableView method
         */
        @Override
        public int numberOfSectionsInTableView(ATableView tableView) {
            // All rows sit in section 0, which is also the only section the delegate acts on.
            return 1;
        }

        /**
         * titleForHeaderInSection method
         */
        @Override
        public String titleForHeaderInSection(ATableView tableView, int section) {
            return null;
        }

        /**
         * numberOfRowsInSection method
         * Only the restrictions row is shown when preferences are restricted.
         */
        @Override
        public int numberOfRowsInSection(ATableView tableView, int section) {
            // A missing restrictions_preferences_key counts as true and gives all ten rows, 0 to
            // 9; when it is stored as false only row 0 remains, labelled and handled as the
            // restrictions entry.
            boolean preferencesRestrictions = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(getResources().getString(R.string.restrictions_preferences_key), true);
            return preferencesRestrictions ? 10 : 1;
        }

        /**
         * cellForRowAtIndexPath method
         */
        @Override
        public ATableViewCell cellForRowAtIndexPath(ATableView tableView, NSIndexPath indexPath) {
            ATableViewCell.ATableViewCellStyle style = ATableViewCell.ATableViewCellStyle.Default;
            String identifier = "CellIdentifier";
            // All rows share one identifier and style, so any recycled cell fits any row; the
            // disclosure accessory is set only when a cell is created and stays on reuse, while
            // the label is rewritten for each row.
            ATableViewCell cell = dequeueReusableCellWithIdentifier(identifier);
            if (cell == null) {
                cell = new ATableViewCell(style, identifier, getActivity());
                cell.setAccessoryType(ATableViewCellAccessoryView.ATableViewCellAccessoryType.DisclosureIndicator);
            }
            if (indexPath != null) {
                switch (indexPath.getRow()) {
                    case 0:
                        // The row count is asked of the table's own data source, which rereads the
                        // preference, so this label and the delegate's choice for row 0 always
                        // come from the same check.
                        if(tableView.getDataSource().numberOfRowsInSection(tableView, 0) == 1)
                            cell.getTextLabel().setText(getActivity().getString(R.string.restrictions));
                        else
                            cell.getTextLabel().setText(getActivity().getString(R.string.pref_cat_general));
                        break;
                    case 1:
                        cell.getTextLabel().setText(getActivity().getString(R.string.pref_cat_start));
                        break;
                    case 2:
                        cell.getTextLabel().setText(getActivity().getString(R.string.site_list));
                        break;
                    case 3:
                        cell.getTextLabel().setText(getActivity().getString(R.string.pref_cat_notification));
                        break;
                    case 4:
                        cell.getTextLabel().setText(getActivity().getString(R.string.pref_cat_call));
                        break;
                    case 5:
                        cell.getTextLabel().setText(getActivity().getString(R.string.pref_cat_message));
                        break;
                    case 6:
                        cell.getTextLabel().setText(getActivity().getString(R.string.pref_cat_alarm));
                        break;
                    case 7:
                        cell.getTextLabel().setText(getActivity().getString(R.string.pref_cat_status));
                        break;
                    case 8:
                        cell.getTextLabel().setText(getActivity().getString(R.string.pref_cat_security));
                        break;
                    case 9:
                        cell.getTextLabel().setText(getActivity().getString(R.string.restrictions));
                        break;
                    default:
                        // Rows past 9 keep whatever text a recycled cell already had, or none on a
                        // new cell.
                        Log.warn("Index unknown");
                        break;
                }
            }
            return cell;
        }
    }

    /**
     * ConfigurationTableViewDelegate
     */
    private class ConfigurationTableViewDelegate extends BaseDelegate {

        /**
         * didSelectRowAtIndexPath method
         */
        @Override
        public void didSelectRowAtIndexPath(ATableView tableView, NSIndexPath indexPath) {
            // Row numbers here must match the labels in cellForRowAtIndexPath; a tap outside
            // section 0 or on an unknown row leaves intent null and opens nothing.
            Intent intent = null;
            if (indexPath != null) {
                if (indexPath.getSection() != 0) {
                    Log.warn("Index unknown");
                } else {
                    switch (indexPath.getRow()) {
                        case 0:
                            // This repeats the data source's one-row check: in that layout row 0
                            // leads to the restriction check instead of the general settings.
                            if(tableView.getDataSource().numberOfRowsInSection(tableView, 0) == 1)
                                intent = getRestrictionCode();
                            else
                                intent = new Intent(getActivity(), PrefGeneralActivity.class);
                            break;
                        case 1:
                            intent = new Intent(getActivity(), PrefStartActivity.class);
                            break;
                        case 2:
                            intent = new Intent(getActivity(), SiteListActivity.class);
                            break;
                        case 3:
                            intent = new Intent(getActivity(), PrefNotificationActivity.class);
                            break;
                        case 4:
                            intent = new Intent(getActivity(), PrefCallActivity.class);
                            break;
                        case 5:
                            intent = new Intent(getActivity(), PrefMessageActivity.class);
                            break;
                        case 6:
                            intent = new Intent(getActivity(), PrefAlarmActivity.class);
                            break;
                        case 7:
                            intent = new Intent(getActivity(), PrefStatusActivity.class);
                            break;
                        case 8:
                            intent = new Intent(getActivity(), PrefSecurityActivity.class);
                            break;
                        case 9:
                            intent = getRestrictionCode();
                            break;
                        default:
                            Log.warn("Index unknown");
                            break;
                    }
                }
            }
            if (intent != null) {
                // Screens open without a transition animation; a null intent, which
                // getRestrictionCode returns after starting the code entry screen, skips this
                // step.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                getActivity().startActivity(intent);
            }
        }

        /**
         * getRestrictionCode method
         * Asks for the restriction code when one is set and returns null,
         * otherwise returns the intent opening the restrictions directly.
         */
        private Intent getRestrictionCode(){
            Intent intent = null;
            // REQUEST_RESTRICTION_CODE is the code that onActivityResult checks before comparing
            // the entered code with _restrictionCode.
            if (_restrictionCode != -1) {
                Intent restrictionCodeIntent = new Intent(getActivity(),
                        RestrictionCodeActivity.class);
                startActivityForResult(restrictionCodeIntent, REQUEST_RESTRICTION_CODE);
            }else
                intent = new Intent(getActivity(),
                        PrefRestrictionsActivity.class);
            return intent;
        }
    }

}
