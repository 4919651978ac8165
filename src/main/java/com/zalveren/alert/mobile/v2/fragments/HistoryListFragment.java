package com.zalveren.alert.mobile.v2.fragments;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zalveren.alert.mobile.sdk.entities.AlarmHistory;
import com.zalveren.alert.mobile.sdk.events.GetAlarmHistoryListAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.interfaces.GetAlarmHistoryListCompleted;
import com.zalveren.alert.mobile.sdk.tasks.GetAlarmHistoryListAsyncTask;
import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.datasources.HistoryListTableViewDataSource;
import com.zalveren.alert.mobile.v2.delegates.BaseDelegate;
import com.zalveren.alert.mobile.v2.entities.Site;
import com.zalveren.alert.mobile.v2.managers.HistoryManager;
import com.zalveren.alert.mobile.v2.managers.SiteManager;
import com.jalvero.atableview.foundation.NSIndexPath;
import com.jalvero.atableview.protocol.ATableViewDataSource;
import com.jalvero.atableview.view.ATableView;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import javax.security.auth.login.LoginException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A fragment to display an alarm history list.
 */
public class HistoryListFragment extends BaseFragment
        implements HistoryManager.HistoryManagerListener
{
    /**
     * Request to require for a connexion or login.
     */
    private static final int REQUEST_GET_ALARM_HISTO_STATE = 0x01;

    /**
     * Log4j logger.
     */
    private static final Logger Log =
            LogManager.getLogger(HistoryListFragment.class);

    /**
     * This field contains identifier of site.
     */
    private long _siteId = -1;

    /**
     * Data source that provides data for the table view.
     */
    private HistoryListTableViewDataSource _dataSource;

    /**
     * TableView that display the list of alarm histories.
     */
    private ATableView _tableView;

    /**
     * This field contains filter text to display.
     */
    private String textFilter;

    /**
     * Threshold for very low priority.
     **/
    private int pickerVeryLowPrioThreshold;

    /**
     * Threshold for low priority.
     **/
    private int pickerLowPrioThreshold;

    /**
     * Threshold for medium priority.
     **/
    private int pickerMediumPrioThreshold;

    /**
     * Threshold for high priority.
     **/
    private int pickerHighPrioThreshold;

    /**
     * This method is called by Android when it is time for a fragment to
     * inflate its views. It must inflate its UI and configure any views
     * required at runtime. This method also provides access to the
     * {@link ViewGroup} parent view in which the fragment's UI hierarchy will
     * be embedded, and to the previously saved instance state, if any. It
     * returns the un-attached Android {@link View} inflated from XML. The
     * implementation must not attach the View to the root. A null value can be
     * returned if the fragment does not provide a UI.
     *
     * @param inflater           The {@link LayoutInflater} object that can be
     *                           used to inflate any views in the fragment, given
     *                           the XML.
     * @param container          The {@link ViewGroup} parent view to which the
     *                           fragment's UI should be attached.
     * @param savedInstanceState The previously saved instance state, or null if
     *                           none.
     * @return The Android {@link View} for the fragment's UI, or null if not
     * provided.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        // Debug trace on entry. The matching exit trace is logged just before the view is
        // returned.
        Log.debug("->onCreateView(" + inflater + "," +
                container + "," +
                savedInstanceState + ")");

        // First, we get preferences.
        final Context context = getContext();
        // The thresholds are read once per view creation, so a changed preference only takes
        // effect the next time the view is created.
        final SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);

        // The defaults are 1, 10, 100 and 1000. The filter dialog builds its priority ranges from
        // these four bounds, so they are expected to be in ascending order.
        pickerVeryLowPrioThreshold = prefs.getInt(
                context.getString(R.string.alarm_very_low_priority_threshold),
                1);
        pickerLowPrioThreshold = prefs.getInt(
                context.getString(R.string.alarm_low_priority_threshold),
                10);
        pickerMediumPrioThreshold = prefs.getInt(
                context.getString(R.string.alarm_medium_priority_threshold),
                100);
        pickerHighPrioThreshold = prefs.getInt(
                context.getString(R.string.alarm_high_priority_threshold),
                1000);

        // Second, we inflate the view.
        View view = inflater.inflate(R.layout.fragment_histo_list, container,
                false);

        // Third, we create the table view.
        _tableView = new ATableView(ATableView.ATableViewStyle.Plain, getActivity());

        // Fourth, we create data source for browsing data on screen.
        _dataSource = new HistoryListTableViewDataSource(getActivity());

        // Fifth, we associate data source to the table view.
        _tableView.setDataSource(_dataSource);

        // We set TableViewUpdater.
        _dataSource.setTableViewUpdater(this);

        // Sixth, we associate a delegate to handle events.
        _tableView.setDelegate(new BaseDelegate()
        {
            /**
             * Called when a cell is clicked by user.
             *
             * @param tableView A object representing the table view requesting this
             *                  information.
             * @param indexPath A index path locating the selected row in
             *                  {@code tableView}.
             */
            @Override
            public void didSelectRowAtIndexPath(ATableView tableView,
                                                NSIndexPath indexPath)
            {
                // If selection is enabled.
                if (tableView.getAllowsSelection() ||
                        tableView.getAllowsMultipleSelection())
                {
                    // We get selection.
                    int index = indexPath.getRow() + 1;
                    // The position used is the row plus one. Setting the opposite checked state
                    // and then the original one leaves the row's checked state as it was before
                    // the tap. Only the redraw request that follows has a visible effect.
                    boolean selection = tableView.isItemChecked(index);
                    tableView.setItemChecked(index, !selection);
                    tableView.setItemChecked(index, selection);

                    // And force to request layout to update display.
                    tableView.requestLayout();
                }
                else
                {
                    // We get data source.
                    ATableViewDataSource ds = tableView.getDataSource();

                    // If it is a history list data source.
                    if (ds != null && ds instanceof HistoryListTableViewDataSource)
                    {
                        // The instanceof test guarantees this cast succeeds. Any other kind of
                        // data source makes the tap do nothing.
                        HistoryListTableViewDataSource dataSource =
                                (HistoryListTableViewDataSource) ds;

                        // We get the corresponding site selected by user.
                        Site site = dataSource.getSite(indexPath);

                        // We get the corresponding history selected by user.
                        AlarmHistory history =
                                dataSource.getAlarmHistory(indexPath);

                        // If either the site or the history cannot be resolved for the tapped row,
                        // nothing is opened.
                        if (site != null && history != null)
                        {
                            // We set selected the corresponding site, if it is
                            // not the current.
                            if (site.getId() != _siteId)
                            {
                                // We set it as selected.
                                HistoryListFragment.this.setSelectedSite(site.getId());
                            }

                            // We create the detail fragment
                            HistoryDetailFragment fragment =
                                    HistoryDetailFragment.newInstance(site.getId(),
                                            history.getId());

                            // And finally, we show the history detail.
                            HistoryListFragment.this.showFragment(fragment);
                        }
                    }
                }
            }
        });

        // Seventh, we add the table view to the current layout.
        ((FrameLayout) view.findViewById(android.R.id.content)).addView(_tableView);

        // Eighth, we add this as listener of history manager.
        HistoryManager.getInstance().addHistoryManagerListener(this);

        // We return newly created view.
        final View ret = view;

        // Exit trace. The returned view holds the table view added above.
        Log.debug("<-onCreateView return" + ret);
        return ret;
    }

    /**
     * Called when the Fragment is visible to the user and actively running.
     * This is generally tied to Activity.onResume() of the containing
     * Activity's lifecycle.
     */
    @Override
    public void onResume()
    {
        Log.debug("->onResume()");

        // Calling super method.
        super.onResume();

        // Any failure while resolving the site or reloading is only logged. The fragment stays on
        // screen with whatever it displayed before.
        try
        {
            // We get current selected site.
            _siteId = this.getSelectedSiteId();

            // We set site identifier.
            _dataSource.setSiteId(_siteId);

            // We update the display
            updateDisplay(textFilter);
        }
        catch (Exception e)
        {
            // The exception is logged and not rethrown, so onResume always completes normally.
            Log.error(e);
        }

        Log.debug("<-onResume");
    }

    /**
     * Called when the options menu is being created. This is called only once,
     * the first time the options menu is displayed.
     *
     * @param menu     The options menu in which you place your items.
     * @param inflater The inflater, to create option menu items.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater
            inflater)
    {
        // We clear menu.
        menu.clear();

        // We inflate it.
        inflater.inflate(R.menu.histo_list, menu);

        // If this block throws, the items keep the visibility given in the menu resource. The
        // parent method is still called below.
        try
        {
            // We get menu items.
            MenuItem refreshItem = menu.findItem(R.id.refresh_item);
            MenuItem dateItem = menu.findItem(R.id.date_item);
            MenuItem menuItem = menu.findItem(R.id.menu_item);
            MenuItem sortItem = menu.findItem(R.id.sort_item);
            MenuItem filterItem = menu.findItem(R.id.filter_item);
            MenuItem disconnectItem = menu.findItem(R.id.disconnect_item);

            // We get the corresponding site selected by user.
            Site site = SiteManager.getInstance().getSite(_siteId);

            // With a selected site every action is shown, but disconnect only while the site is
            // logged in. Without a site all of them are hidden.
            if (site != null)
            {
                refreshItem.setVisible(true);
                dateItem.setVisible(true);
                menuItem.setVisible(true);
                sortItem.setVisible(true);
                filterItem.setVisible(true);
                // Menu visibility is computed from _siteId, so it reflects the site read in
                // onResume.
                disconnectItem.setVisible(site.isLogged());
            }
            else
            {
                // We hide menu items if no site is selected.
                refreshItem.setVisible(false);
                dateItem.setVisible(false);
                menuItem.setVisible(false);
                sortItem.setVisible(false);
                filterItem.setVisible(false);
                disconnectItem.setVisible(false);
            }
        }
        catch (Exception e)
        {
            Log.error(e);
        }

        // We call parent.
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * This hook is called whenever an item in your options menu is selected.
     * The default implementation simply returns false to perform the normal
     * menu handling.
     *
     * @param item The menu item that was selected.
     * @return Return false to allow normal menu processing to proceed, true to
     * consume it here.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item)
    {
        // Every handled item returns true to consume the event. Unknown items are passed on to the
        // parent class.
        switch (item.getItemId())
        {
            // Refresh menu item pressed.
            case R.id.refresh_item:
            {
                // We get alarm histories
                getAlarmHistories(_siteId);

                return true;
            }
            // Select date menu item pressed.
            case R.id.date_item:
            {
                // We select date.
                selectDate(_siteId);

                return true;
            }
            // Search menu item pressed.
            case R.id.search_item:
            {
                // We show search dialog.
                showSearchDialog();

                return true;
            }
            // Sort menu item pressed.
            case R.id.sort_item:
            {
                // We show sort dialog.
                showSortDialog();

                return true;
            }
            // Filter menu item pressed.
            case R.id.filter_item:
            {
                // We show filter dialog.
                showFilterDialog();

                return true;
            }
            // Disconnect menu item pressed.
            case R.id.disconnect_item:
            {
                // We disconnect.
                disconnect(_siteId);

                return true;
            }
            default:
            {
                Log.warn("Item unknown");

                // Returns the parent result, so items handled by the parent or the activity still
                // work.
                return super.onOptionsItemSelected(item);
            }
        }
    }

    /**
     * Called when the view previously created by
     * {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)} has been
     * detached from the fragment. The next time the fragment needs to be
     * displayed, a new view will be created. This is called after
     * {@link #onStop()} and before {@link #onDestroy()}. It is called
     * regardless of whether {@link #onCreateView(LayoutInflater, ViewGroup,
     * Bundle)} returned a non-null view. Internally it is called after the
     * view's state has been saved but before it has been removed from its
     * parent.
     */
    @Override
    public void onDestroyView()
    {
        // This removal pairs with the registration in onCreateView. Each view is registered at
        // most once, and a destroyed view stops receiving history events.
        Log.debug("->onDestroyView()");

        // Then, we remove this from listeners' list.
        HistoryManager.getInstance().removeHistoryManagerListener(this);

        // We notify super.
        super.onDestroyView();

        Log.debug("<-onDestroyView");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onConnectCompleted(long siteId, int request, Bundle data)
    {
        // The request is only replayed when data is non-null. getAlarmHistories always passes a
        // new Bundle, so its own retries pass this check.
        if (data != null)
        {
            switch (request)
            {
                // Get alarm history request.
                case REQUEST_GET_ALARM_HISTO_STATE:
                {
                    // We get the alarm histories again.
                    getAlarmHistories(siteId);

                    break;
                }
                default:
                    // Other request codes are not handled here; they are logged and still
                    // forwarded to the parent class.
                    Log.warn("Request unknown");
            }
        }

        // We call super.
        super.onConnectCompleted(siteId, request, data);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onLoginIsCompleted(long siteId, int request, Bundle data)
    {
        // Same replay rule as onConnectCompleted: a non-null data bundle together with
        // REQUEST_GET_ALARM_HISTO_STATE fetches the histories again.
        if (data != null)
        {
            switch (request)
            {
                // Get alarm history request.
                case REQUEST_GET_ALARM_HISTO_STATE:
                {
                    // We get the alarm histories again.
                    getAlarmHistories(siteId);

                    break;
                }
                default:
                    Log.warn("Request unknown");
            }
        }

        // We call super.
        super.onLoginIsCompleted(siteId, request, data);
    }

    /**
     * Updates the display
     *
     * @param textFilter The text filter
     */
    private void updateDisplay(String textFilter)
    {
        // We update data of the data source
        _dataSource.reloadData(textFilter);

        // We reload data
        _tableView.reloadData();
    }

    /**
     * Reload current display of history list.
     */
    public void reloadData()
    {
        // We reload it.
        _tableView.reloadData();
    }

    /**
     * Method that show the dialog to enter a search text.
     */
    private void showSearchDialog()
    {
        // We create builder.
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        // The entry is prefilled with the current filter, so the user edits the last search rather
        // than starting over.
        alert.setTitle(getString(R.string.search));

        // We create entry.
        final EditText editText = new EditText(getActivity());
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setText(textFilter);
        alert.setView(editText);

        // Sets positive button
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // We get text search
                textFilter = editText.getText().toString();

                // The text is stored in textFilter, so every later refresh from sorting,
                // filtering, date changes or server events applies the same search.
                _dataSource.reloadData(textFilter);
            }
        });

        // Sets negative button
        alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // Cancelling leaves textFilter unchanged.
                dialog.dismiss();
            }
        });

        // We show dialog.
        alert.create().show();
    }

    /**
     * Method to select the date.
     *
     * @param siteId Identifier of the selected site.
     */
    private void selectDate(final long siteId)
    {
        // Entry trace for the date selection.
        Log.trace("->selectDate(" + siteId + ")");

        try
        {
            // We get the corresponding site selected by user.
            Site site = SiteManager.getInstance().getSite(siteId);

            // Without a selected site no picker is shown, only the no-site message.
            if (site == null)
            {
                // We show no site selected.
                showNoSiteSelected();
            }
            else
            {
                // We get current date
                Calendar calendar = _dataSource.getDate();

                // We create the date picker
                DatePickerDialog dialog = new DatePickerDialog(getActivity(),
                        new DatePickerDialog.OnDateSetListener()
                        {
                            @Override
                            public void onDateSet(DatePicker view,
                                                  int year,
                                                  int month,
                                                  int day)
                            {
                                // Calendar.getInstance keeps the current time of day; only year,
                                // month and day are replaced. The picker's month is zero-based
                                // like Calendar.MONTH, so it is passed unchanged.
                                Calendar calendar = Calendar.getInstance();
                                calendar.set(Calendar.YEAR, year);
                                calendar.set(Calendar.MONTH, month);
                                calendar.set(Calendar.DAY_OF_MONTH, day);

                                // We set new calendar date.
                                _dataSource.setDate(calendar);

                                // We update data.
                                if (getActivity() != null)
                                {
                                    // The fragment may have been detached while the picker was
                                    // open. In that case the refresh is skipped, but the new date
                                    // is already stored.
                                    getActivity().runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            updateDisplay(textFilter);
                                        }
                                    });
                                }
                            }
                        }, calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
                // The picker opens on the date currently held by the data source.
                dialog.show();
            }
        }
        catch (Exception e)
        {
            // Any failure is both logged and shown to the user.
            Log.error(e);

            // We show error.
            showError(e);
        }

        Log.trace("<-selectDate");
    }

    /**
     * Method that returns the list of choices for sorting the list.
     *
     * @return A {@link ArrayList} list of {@link String} object containing the
     * choices to sort.
     */
    private ArrayList<String> getSortChoices()
    {
        // We create list that contains choices.
        ArrayList<String> choices = new ArrayList<>();

        // The order is significant: position 0 is descending and position 1 is ascending alarm
        // time. It must match getSortSelected and setSortSelected.
        choices.add(getString(R.string.alarm_sort_by_alarm_time_desc));
        choices.add(getString(R.string.alarm_sort_by_alarm_time_asc));

        // And we return the list of choices.
        return choices;
    }

    /**
     * Method that returns the selected sort choice.
     *
     * @return An integer that corresponds to the selected sort choice.
     */
    private int getSortSelected()
    {
        // 0 (descending) is the default when preferences are missing or hold an unrecognised
        // value.
        int id = 0;

        SharedPreferences prefs =
                android.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (prefs != null)
        {
            // We get selected option
            String option = prefs.getString(
                    getString(R.string.history_list_sort),
                    "ALARM_TIME DESC");

            // These strings must be exactly the ones written by setSortSelected, or the stored
            // choice falls back to position 0.
            if (option.equals("ALARM_TIME DESC"))
            {
                id = 0;
            }
            else if (option.equals("ALARM_TIME ASC"))
            {
                id = 1;
            }
        }

        // And we return selected sort option.
        return id;
    }

    /**
     * Method that saves the selected sort choice.
     *
     * @param which An integer that corresponds to the selected sort choice.
     */
    private void setSortSelected(int which)
    {
        // We get sort option.
        String option = null;

        // Only positions 0 and 1 map to a stored value. Any other position saves nothing and
        // leaves the previous sort in place.
        switch (which)
        {
            case 0:
                option = "ALARM_TIME DESC";
                break;
            case 1:
                option = "ALARM_TIME ASC";
                break;
            default:
                Log.warn("Choice unknown");
                break;
        }

        // Then, we save it.
        if (option != null)
        {
            SharedPreferences prefs =
                    android.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());

            if (prefs != null)
            {
                // We save option.
                SharedPreferences.Editor editor = prefs.edit();

                editor.putString(getString(R.string.history_list_sort), option);
                // apply updates the in-memory preferences at once and writes to disk later. The
                // updateDisplay call that follows therefore already sees the new sort.
                editor.apply();
            }
        }
    }

    /**
     * Method that shows the dialog allowing to sort the list.
     */
    private void showSortDialog()
    {
        // Any failure while building or showing the dialog is only logged, and the sort stays
        // unchanged.
        try
        {
            // We get sort choices.
            ArrayList<String> choices = getSortChoices();

            // We get sort selected.
            int id = getSortSelected();

            // We get the fragment manager.
            FragmentManager fm = getActivity().getSupportFragmentManager();

            // We create the choice dialog.
            SingleChoiceDialogFragment dialog =
                    new SingleChoiceDialogFragment();

            // We create arguments for the dialog.
            Bundle args = new Bundle();
            // The title, the choice list and the preselected position are passed to the dialog
            // under these argument keys.
            args.putString("title",
                    getString(R.string.sort_by));
            args.putStringArrayList("items", choices);
            args.putInt("selected", id);
            dialog.setArguments(args);

            // We show the dialog.
            dialog.show(fm, "dialog");

            // We associate a selection listener.
            dialog.setSelectionListener(new SingleChoiceDialogFragment.SelectionListener()
            {
                // A selection is saved before the display is refreshed, so the reload uses the new
                // order.
                @Override
                public void onItemSelected(int which)
                {
                    // We handle the selection to apply the sorting.
                    setSortSelected(which);

                    // We update the display.
                    updateDisplay(textFilter);
                }
            });
        }
        catch (Exception e)
        {
            Log.error(e);
        }
    }

    /**
     * Method that shows the dialog allowing to filter the list.
     */
    private void showFilterDialog()
    {
        try
        {
            // We create array that indicate choices.
            boolean[] choices = new boolean[5];

            SharedPreferences prefs =
                    android.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());

            if (prefs != null)
            {
                // We fill choices.
                choices[0] = prefs.getBoolean(
                        getResources().getString(R.string.pref_filter_priority1),
                        true);
                choices[1] = prefs.getBoolean(
                        getResources().getString(R.string.pref_filter_priority2),
                        true);
                choices[2] = prefs.getBoolean(
                        getResources().getString(R.string.pref_filter_priority3),
                        true);
                choices[3] = prefs.getBoolean(
                        getResources().getString(R.string.pref_filter_priority4),
                        true);
                choices[4] = prefs.getBoolean(
                        getResources().getString(R.string.pref_filter_priority5),
                        true);
            }

            // We create the dialog builder.
            MaterialAlertDialogBuilder builder =
                    new MaterialAlertDialogBuilder(getActivity());

            // We get filters strings.
            final String[] filters = getResources().getStringArray(R.array.AlarmHistoryFilters);
            // Each label gets its numeric range appended. With the default thresholds the ranges
            // read 0-1, 2-10, 11-100, 101-1000 and 1001-65535.
            final String[] filtersDescription = new String[filters.length];

            //We get description of filters
            for (int i = 0; i < filters.length; i++)
            {
                // Each band starts one above the previous threshold, so adjacent ranges never
                // overlap.
                if (i == 0)
                    filtersDescription[i] = filters[i] + " (0" + "-" +
                            (pickerVeryLowPrioThreshold) + ")";

                if (i == 1)
                    filtersDescription[i] = filters[i] + " (" + (pickerVeryLowPrioThreshold + 1) + "-" +
                            (pickerLowPrioThreshold) + ")";

                if (i == 2)
                    filtersDescription[i] = filters[i] + " (" + (pickerLowPrioThreshold + 1) + "-" +
                            (pickerMediumPrioThreshold) + ")";

                if (i == 3)
                    filtersDescription[i] = filters[i] + " (" + (pickerMediumPrioThreshold + 1) + "-" +
                            (pickerHighPrioThreshold) + ")";

                // The top band always ends at 65535, whatever the thresholds are.
                if (i == 4)
                    filtersDescription[i] = filters[i] + " (" + (pickerHighPrioThreshold + 1) + "-" +
                            (65535) + ")";
            }

            // We create the builder.
            builder.setTitle(R.string.filter)
                    .setMultiChoiceItems(filtersDescription,
                            choices,
                            new DialogInterface.OnMultiChoiceClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which,
                                                    boolean isChecked)
                                {
                                    // Ticking a box only changes this array. Nothing is saved
                                    // until OK is pressed, so Cancel discards the changes.
                                    choices[which] = isChecked;
                                }
                            })
                    // Add action buttons
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // All five flags are written together, so the stored filter always
                            // matches the dialog's final state.
                            SharedPreferences prefs =
                                    android.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
                            if (prefs != null)
                            {
                                // We get preference editor.
                                SharedPreferences.Editor editor = prefs.edit();

                                if (editor != null)
                                {
                                    // We update preferences.
                                    editor.putBoolean(
                                            getResources().getString(R.string.pref_filter_priority1),
                                            choices[0]);
                                    editor.putBoolean(
                                            getResources().getString(R.string.pref_filter_priority2),
                                            choices[1]);
                                    editor.putBoolean(
                                            getResources().getString(R.string.pref_filter_priority3),
                                            choices[2]);
                                    editor.putBoolean(
                                            getResources().getString(R.string.pref_filter_priority4),
                                            choices[3]);
                                    editor.putBoolean(
                                            getResources().getString(R.string.pref_filter_priority5),
                                            choices[4]);
                                    // The preferences are updated in memory before updateDisplay
                                    // runs, so the refresh applies the new filter.
                                    editor.apply();
                                }
                            }

                            dialog.dismiss();

                            // We update the display.
                            updateDisplay(textFilter);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // Cancelling saves nothing, and the previous filter stays active.
                            dialog.cancel();
                        }
                    });

            // We create and show dialog.
            builder.create().show();
        }
        catch (Exception e)
        {
            // A failure here is logged, and no dialog is shown.
            Log.error(e);
        }
    }

    /**
     * Method that get alarm histories
     *
     * @param siteId Identifier of the selected site.
     */
    private void getAlarmHistories(long siteId)
    {
        // Entry trace for the history request.
        Log.trace("->getAlarmHistories(" + siteId + ")");

        // A ConnectException leads to connect and a LoginException to login, both with
        // REQUEST_GET_ALARM_HISTO_STATE and a non-null Bundle. onConnectCompleted or
        // onLoginIsCompleted then fetch the histories again. Any other failure is shown to the
        // user.
        try
        {
            // We get the corresponding site selected by user.
            Site site = SiteManager.getInstance().getSite(siteId);

            // Without a selected site no request is sent.
            if (site == null)
            {
                // We show no site selected.
                showNoSiteSelected();
            }
            else
            {
                // We compute the bounds (UTC) of the selected day.
                Calendar calendarMin = Calendar.getInstance();
                Calendar calendarMax = Calendar.getInstance();
                Calendar calendarSelected = _dataSource.getDate();
                // The time zone is set before the fields, so the day's year, month and day are
                // read as UTC values.
                calendarMin.setTimeZone(TimeZone.getTimeZone("UTC"));
                calendarMin.set(Calendar.YEAR, calendarSelected.get(Calendar.YEAR));
                calendarMin.set(Calendar.MONTH, calendarSelected.get(Calendar.MONTH));
                calendarMin.set(Calendar.DAY_OF_MONTH, calendarSelected.get(Calendar.DAY_OF_MONTH));
                // The lower bound is 00:00:00 of the selected day.
                calendarMin.set(Calendar.HOUR_OF_DAY, 0);
                calendarMin.set(Calendar.MINUTE, 0);
                calendarMin.set(Calendar.SECOND, 0);

                calendarMax.setTimeZone(TimeZone.getTimeZone("UTC"));
                calendarMax.set(Calendar.YEAR, calendarSelected.get(Calendar.YEAR));
                calendarMax.set(Calendar.MONTH, calendarSelected.get(Calendar.MONTH));
                calendarMax.set(Calendar.DAY_OF_MONTH, calendarSelected.get(Calendar.DAY_OF_MONTH));
                // The upper bound is 23:59:59 of the same day. For a selected day D, the request
                // covers D 00:00:00 to D 23:59:59 in UTC.
                calendarMax.set(Calendar.HOUR_OF_DAY, 23);
                calendarMax.set(Calendar.MINUTE, 59);
                calendarMax.set(Calendar.SECOND, 59);

                // We request the alarm histories of the selected day.
                GetAlarmHistoryListAsyncTask task = site.getAlarmHistoryListAsync(
                        getActivity(),
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        calendarMin,
                        calendarMax,
                        null,
                        null,
                        new GetAlarmHistoryListCompleted()
                        {
                            @Override
                            public void onGetAlarmHistoryListCompleted(Object sender,
                                                                       final GetAlarmHistoryListAsyncCompletedEventArgs e)
                            {
                                // The result can arrive after the fragment has been detached. It
                                // is then dropped and nothing on screen changes.
                                if (getActivity() != null)
                                {
                                    getActivity().runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            // If there is an error.
                                            if (e.getError() != null)
                                            {
                                                // We display the error message.
                                                showError(e.getError());
                                            }
                                            else
                                            {
                                                // We update display.
                                                updateDisplay(textFilter);
                                            }
                                        }
                                    });
                                }
                            }
                        }, null);

                // If task is valid.
                if (task != null)
                {
                    // We start it.
                    task.execute();
                }
            }
        }
        catch (ConnectException ce)
        {
            // We show error
            Log.error(ce);

            // We reconnect user.
            this.connect(siteId, REQUEST_GET_ALARM_HISTO_STATE, new Bundle());
        }
        catch (LoginException le)
        {
            // We show error.
            Log.error(le);

            // We reconnect user.
            this.login(siteId, REQUEST_GET_ALARM_HISTO_STATE, new Bundle());
        }
        catch (Exception e)
        {
            // We show error.
            Log.error(e);

            // We display the error message.
            showError(e);
        }

        // Exit trace. This is reached after both success and handled failures.
        Log.trace("<-getAlarmHistories");
    }

    /**
     * This method is called when an alarm history is created by Alert server.
     *
     * @param sender       The sender which create this alarm history.
     * @param siteId       The identifier of the site.
     * @param alarmHistory The created alarm history.
     */
    @Override
    public void onAlarmHistoryCreated(final Object sender,
                                      final long siteId,
                                      AlarmHistory alarmHistory)
    {
        // Server events may arrive off the UI thread, so the refresh is posted to it.
        Log.debug("->onAlarmHistoryCreated(" + sender + "," +
                siteId + "," +
                alarmHistory + ")");

        // We first check the fragment is attached to an activity.
        if (getActivity() != null)
        {
            // We display the new alarm history.
            getActivity().runOnUiThread(new Runnable()
            {
                // Runs on the UI thread, so _siteId and the views are read there. Events for other
                // sites cause no refresh unless _siteId is 0.
                @Override
                public void run()
                {
                    // If there is no site selected or it is the current.
                    if (_siteId == 0 || siteId == _siteId)
                    {
                        // We update the display.
                        updateDisplay(textFilter);
                    }
                }
            });
        }

        // Exit trace. The refresh may still be pending on the UI thread at this point.
        Log.debug("<-onAlarmHistoryCreated");
    }

    /**
     * This method is called when an alarm history is updated by Alert server.
     *
     * @param sender       The sender which create this alarm history.
     * @param siteId       The identifier of the site.
     * @param alarmHistory The updated alarm history.
     */
    @Override
    public void onAlarmHistoryUpdated(final Object sender,
                                      final long siteId,
                                      AlarmHistory alarmHistory)
    {
        // Handled exactly like a creation event: a refresh for the current site, or for any site
        // when _siteId is 0.
        Log.debug("->onAlarmHistoryUpdated(" + sender + "," +
                siteId + "," +
                alarmHistory + ")");

        // We first check the fragment is attached to an activity.
        if (getActivity() != null)
        {
            // We display the updated alarm history.
            getActivity().runOnUiThread(new Runnable()
            {
                // The refresh reloads the whole list rather than only the updated entry.
                @Override
                public void run()
                {
                    // If there is no site selected or it is the current.
                    if (_siteId == 0 || siteId == _siteId)
                    {
                        // We update the display.
                        updateDisplay(textFilter);
                    }
                }
            });
        }

        // Exit trace. The refresh may still be pending on the UI thread at this point.
        Log.debug("<-onAlarmHistoryUpdated");
    }
}
