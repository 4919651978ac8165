/*
 * Lists the selected site's patrols in a table and opens a start screen for the patrol the user
 * taps. Loading checks the login and then fetches the list. ConnectException and LoginException
 * are handed to connect or login, and the completion callbacks rerun the list fetch. A tap fetches
 * the full patrol and stores it in _patrol. It then replaces the container's content with
 * PatrolStartFragment on the back stack and detaches the table's data source, which onResume
 * attaches again. _siteId is read on each resume and used by the menu, the tap handler and
 * refresh.
 */
package com.zalveren.alert.mobile.v2.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zalveren.alert.mobile.sdk.entities.Patrol;
import com.zalveren.alert.mobile.sdk.events.GetPatrolAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.events.GetPatrolListAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.interfaces.GetPatrolCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.GetPatrolListCompleted;
import com.zalveren.alert.mobile.sdk.tasks.GetPatrolAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.GetPatrolListAsyncTask;
import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.datasources.PatrolListTableViewDataSource;
import com.zalveren.alert.mobile.v2.delegates.BaseDelegate;
import com.zalveren.alert.mobile.v2.entities.Site;
import com.zalveren.alert.mobile.v2.managers.SiteManager;
import com.jalvero.atableview.foundation.NSIndexPath;
import com.jalvero.atableview.protocol.ATableViewDataSource;
import com.jalvero.atableview.view.ATableView;

import java.net.ConnectException;

import javax.security.auth.login.LoginException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class represent the Patrol list screen
 */
public class PatrolFragment extends BaseFragment {
    /**
     * Request codes handed to connect and login and switched on in the completion callbacks.
     * REQUEST_GET_PATROLS is the one used when either the list fetch or a single-patrol fetch
     * fails.
     */
    private final static int REQUEST_UPDATE_SCREEN = 1;
    private final static int REQUEST_GET_PATROL = 1;
    private final static int REQUEST_GET_PATROLS = 2;

    private final static Logger Log = LogManager.getLogger(PatrolFragment.class);

    private ATableView _tableView;
    private PatrolListTableViewDataSource _dataSource;
    private long _siteId;
    /**
     * Becomes true once the user accepts the sync prompt; nothing here resets it.
     */
    private boolean _askRefresh = false;
    /**
     * Last patrol fetched by getPatrol, read by the tap callback to build the start screen's
     * arguments.
     */
    private Patrol _patrol;

    /**
     * On Create View
     *
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        Log.debug("->onCreateView(" + inflater + "," + container + ","+ savedInstanceState + ")");
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_patrol_list, container, false);

        // The table and its tap handler are built together with the view. The table is added to
        // the layout's container frame at the end of this method.
        _tableView = new ATableView(ATableView.ATableViewStyle.Plain, getActivity());
        _dataSource = new PatrolListTableViewDataSource(getActivity());
        _tableView.setDataSource(_dataSource);
        _tableView.setDelegate(new BaseDelegate() {
            @Override
            public void didSelectRowAtIndexPath(final ATableView tableView, NSIndexPath indexPath) {
                // Only a PatrolListTableViewDataSource can map the tapped index path to a patrol.
                // Any other data source, including none after the table was detached, ignores the
                // tap.
                ATableViewDataSource dataSource = tableView.getDataSource();
                if (dataSource != null && dataSource instanceof PatrolListTableViewDataSource) {
                    final Patrol patrol = ((PatrolListTableViewDataSource) dataSource).getPatrol(indexPath);
                    // The list row's patrol is used only for its id. The full patrol is fetched
                    // from the site and handed to the callback below.
                    getPatrol(_siteId, patrol.getId(), new GetPatrolCompleted() {
                        @Override
                        public void onGetPatrolCompleted(Object sender, GetPatrolAsyncCompletedEventArgs e) {
                            // _patrol holds the patrol just fetched, because getPatrol stores it
                            // before calling back. A null result, or a list left in the meantime,
                            // opens nothing.
                            if (_patrol != null && isAdded()) {
                                tableView.getContext();
                                // The start screen receives the patrol, position 0 and the site
                                // id. The first interval is added only when the patrol has one.
                                FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
                                PatrolStartFragment fragment = new PatrolStartFragment();
                                Bundle args = new Bundle();
                                args.putSerializable("patrol", _patrol);
                                args.putSerializable("position", 0);
                                args.putSerializable("siteId", _siteId);
                                if (_patrol.getHasIntervalFirst()) {
                                    args.putSerializable("interval", _patrol.getIntervalFirst());
                                }
                                fragment.setArguments(args);

                                // Whatever is in R.id.container is removed and replaced by the
                                // start screen. addToBackStack lets back return to this list.
                                FragmentTransaction transaction = fragmentManager.beginTransaction();
                                Fragment currentContainerFragment = fragmentManager.findFragmentById(R.id.container);
                                if (currentContainerFragment != null) {
                                    transaction.remove(currentContainerFragment);
                                }
                                // The table's data source is cleared while the list is off screen;
                                // onResume sets it back.
                                _tableView.setDataSource(null);
                                transaction.replace(R.id.container, fragment);
                                transaction.addToBackStack(null);
                                transaction.commit();
                            }
                        }
                    });
                }
            }
        });

        FrameLayout layout = (FrameLayout) view.findViewById(R.id.container);
        layout.addView(_tableView);
        Log.debug("<-onCreateView return" + view);
        return view;
    }

    /**
     * onResume() override from Fragment class
     */
    @Override
    public void onResume() {
        super.onResume();
        // Reattaches the data source that was cleared when a patrol was opened, before anything
        // redraws the table.
        _tableView.setDataSource(_dataSource);
        // The site is read on each resume, and a value of zero skips loading.
        _siteId = getSelectedSiteId();
        if(_siteId != 0) {
            _dataSource.setSiteId(_siteId);
            updateDisplay();
            // The prompt shows when the list is null, or when it is empty and no refresh has been
            // asked for yet. Only the positive button starts refresh.
            if (_dataSource.getPatrolList() == null || _dataSource.getPatrolList().size() == 0 && !_askRefresh) {
                showAlertDialog(R.string.info,
                        R.string.str_synchronisation_required,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                if (i == DialogInterface.BUTTON_POSITIVE) {
                                    refresh(_siteId);
                                    _askRefresh = true;
                                }
                            }
                        });
            }
        }
        super.onResume();
    }

    /**
     * onCreateOptionsMenu() override from Fragment class
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Cleared first so earlier items are not kept. menu_item shows only for a logged-in site,
        // and a failure looking the site up is logged while the menu is still built.
        menu.clear();
        inflater.inflate(R.menu.patrol_list, menu);
        try {
            MenuItem menuItem = menu.findItem(R.id.menu_item);
            Site site = SiteManager.getInstance().getSite(_siteId);
            if(site != null) {
                menuItem.setVisible(site.isLogged());
            } else {
                menuItem.setVisible(false);
            }
        } catch (Exception ex) {
            Log.error(ex);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * onOptionsItemSelected() override from Fragment class
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true, and unknown ones return the superclass result. The edit
        // action here only toggles row selection.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.edit_item:
                startActionMode(new EditAction());
                break;
            case R.id.refresh_item:
                refresh(_siteId);
                break;
            case R.id.disconnect_item:
                disconnect(_siteId);
                break;
            default:
                Log.warn("Item unknown");
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * onConnectCompleted() override method from BaseFragment class
     */
    @Override
    protected void onConnectCompleted(long siteId, int requestCode, Bundle data) {
        // After connect, only REQUEST_GET_PATROLS is resumed, by fetching the list again. Other
        // codes are logged.
        switch (requestCode) {
            case REQUEST_GET_PATROLS:
                getPatrolList(siteId);
                break;
            default:
                Log.warn("Request unknown");
                break;
        }
        super.onConnectCompleted(siteId, requestCode, data);
    }



    /**
     * onLoginIsCompleted() override method from BaseFragment class
     */
    @Override
    protected void onLoginIsCompleted(long siteId, int requestCode, Bundle data) {
        // After login, both a refresh that found the site logged out and a failed fetch rerun the
        // list fetch directly.
        switch (requestCode) {
            case REQUEST_UPDATE_SCREEN:
            case REQUEST_GET_PATROLS:
                getPatrolList(siteId);
                break;
            default:
                Log.warn("Request unknown");
                break;
        }
        super.onLoginIsCompleted(siteId, requestCode, data);
    }

    /**
     * refreshData() override method from BaseFragment class
     */
    @Override
    public void refreshData(long siteId) {
        super.refreshData(siteId);
        // Only the site currently shown is refreshed.
        if(siteId == _siteId) {
            refresh(_siteId);
        }
    }

    /**
     * The data source reloads first, then the table redraws from it.
     */
    private void updateDisplay() {
        _dataSource.reloadData();
        _tableView.reloadData();
    }

    /**
     * This method perform the refresh operation
     */
    public void refresh(long _siteId) {
        // The _siteId parameter hides the field. A logged-out site goes through login, and a
        // logged-in one fetches the list. Exceptions are logged and shown.
        try {
            Site site = SiteManager.getInstance().getSite(_siteId);
            if (site == null) {
                showNoSiteSelected();
            } else {
                if(!site.isLogged()) {
                    login(_siteId, REQUEST_UPDATE_SCREEN, new Bundle());
                } else {
                    getPatrolList(_siteId);
                }
            }
        } catch (Exception ex) {
            Log.error(ex);
            showError(ex);
        }
    }

    /**
     * The callback posts its work to the UI thread only when the fragment still has an activity.
     * An error is shown, and a non-null list redraws the table.
     */
    private void getPatrolList(final long _siteId) {
        try {
            Site site = SiteManager.getInstance().getSite(_siteId);
            if(site == null) {
                showNoSiteSelected();
            } else {
                GetPatrolListAsyncTask task =site.getPatrolListAsync(getActivity(), new GetPatrolListCompleted() {
                    @Override
                    public void onGetPatrolListCompleted(final Object sender, final GetPatrolListAsyncCompletedEventArgs e) {
                        if(getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Site site = (Site)sender;
                                    if(e != null) {
                                        if(e.getError() != null) {
                                            showError(e.getError());
                                        } else {
                                            if(e.getPatrolList() != null) {
                                                updateDisplay();
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    }
                }, null);
                if(task != null) {
                    task.execute();
                }
            }
        } catch (ConnectException ce) {
            // Connect and login failures start connect or login with REQUEST_GET_PATROLS, so the
            // fetch reruns after they complete.
            connect(_siteId, REQUEST_GET_PATROLS, new Bundle());
        } catch (LoginException  le) {
            login(_siteId, REQUEST_GET_PATROLS, new Bundle());
        } catch (Exception ex) {
            Log.error(ex);
            showError(ex);
        }
    }

    /**
     * Stores the fetched patrol in _patrol before passing the result on, so the caller's callback
     * can read it there.
     */
    private void getPatrol(final long _siteId, int id, final GetPatrolCompleted callback) {
        try {
            Site site = SiteManager.getInstance().getSite(_siteId);
            if(site == null) {
                showNoSiteSelected();
            } else {
                GetPatrolAsyncTask task = site.getPatrolAsync(getActivity(), id, new GetPatrolCompleted() {
                    @Override
                    public void onGetPatrolCompleted(Object sender, GetPatrolAsyncCompletedEventArgs e) {
                        _patrol = e.getPatrol();
                        callback.onGetPatrolCompleted(sender, e);
                    }
                }, null);
                if(task != null) {
                    task.execute();
                }
            }
        } catch (ConnectException ce) {
            // A connect or login failure here resumes with REQUEST_GET_PATROLS, which refetches
            // the list rather than this patrol, so the user has to tap the row again.
            connect(_siteId, REQUEST_GET_PATROLS, new Bundle());
        } catch (LoginException  le) {
            login(_siteId, REQUEST_GET_PATROLS, new Bundle());
        } catch (Exception ex) {
            Log.error(ex);
            showError(ex);
        }
    }

    /**
     * Action mode with no menu of its own. It allows row selection while open, and turns selection
     * off and reloads the table when closed.
     */
    private class EditAction implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            _tableView.setAllowsSelection(true);
            return false;
        }

        /**
         * No action items are inflated, so no click is handled.
         */
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            _tableView.setAllowsSelection(false);
            _tableView.reloadData();
        }
    }
}
