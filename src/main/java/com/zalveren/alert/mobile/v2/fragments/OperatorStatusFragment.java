/*
 * Shows the operator statuses of the selected site in a table and lets the user pick one as their
 * own status. A refresh checks the site's login and then fetches the status list. Once the list
 * arrives it fetches the current status, and each step rebuilds the table on the UI thread. Site
 * calls that throw ConnectException or LoginException hand the work to connect or login with a
 * request code. onConnectCompleted and onLoginIsCompleted switch on that code to run the same step
 * again. _siteId is read on each resume and is shared by the menu, the edit mode and every refresh
 * path.
 */
package com.zalveren.alert.mobile.v2.fragments;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.view.ActionMode;

import com.zalveren.alert.mobile.sdk.entities.UserStatus;
import com.zalveren.alert.mobile.sdk.events.GetOrSetUserStatusAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.events.GetUserStatusListAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.interfaces.GetOrSetUserStatusCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.GetUserStatusListCompleted;
import com.zalveren.alert.mobile.sdk.tasks.GetUserStatusAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.GetUserStatusListAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.SetUserStatusAsyncTask;
import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.datasources.OperatorStatusTableViewDataSource;
import com.zalveren.alert.mobile.v2.delegates.OperatorStatusTableViewDelegate;
import com.zalveren.alert.mobile.v2.entities.Site;
import com.zalveren.alert.mobile.v2.managers.SiteManager;
import com.jalvero.atableview.foundation.NSIndexPath;
import com.jalvero.atableview.view.ATableView;

import java.net.ConnectException;

import javax.security.auth.login.LoginException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class represent the Operator Status screen
 */
public class OperatorStatusFragment extends BaseFragment {
    /**
     * Request codes passed to connect and login. Both completion callbacks switch on them to know
     * which step to resume, so the four values must stay distinct.
     */
    private final static int REQUEST_UPDATE_SCREEN = 1;
    private final static int REQUEST_GET_USER_STATE_LIST = 2;
    private final static int REQUEST_GET_USER_STATE = 3;
    private final static int REQUEST_SET_USER_STATE = 4;
    /**
     * Bundle key that carries the chosen status id through a connect or login, so setUserStatus
     * can be retried with the same value.
     */
    private final static String REQUEST_SET_USER_STATE_STATUS_ID = "REQUEST_SET_USER_STATE_STATUS_ID";

    private final static Logger Log = LogManager.getLogger(OperatorStatusFragment.class);

    private ATableView _tableView;
    private OperatorStatusTableViewDataSource _dataSource;
    /**
     * Site shown on this screen, set from getSelectedSiteId in onResume. A value of zero skips all
     * loading there.
     */
    private long _siteId;
    /**
     * Becomes true once the user accepts the sync prompt or a resume refresh starts. Nothing here
     * resets it, so each fragment instance prompts or auto-refreshes at most once.
     */
    private boolean _askRefresh = false;

    /**
     * onCreateView() override from Fragment class
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_operator_status_list, container, false);
    }

    /**
     * onActivityCreated() override from Fragment class
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The table is built in code and added into the layout's content frame. Row selection
        // stays off until the edit action mode turns it on.
        _tableView = new ATableView(ATableView.ATableViewStyle.Plain, getActivity());
        _tableView.setAllowsSelection(false);
        _dataSource = new OperatorStatusTableViewDataSource(getActivity());
        _tableView.setDataSource(_dataSource);
        _tableView.setDelegate(new OperatorStatusTableViewDelegate(getActivity()));
        // The inflated layout must contain a FrameLayout with android.R.id.content, or
        // findViewById returns null and addView throws.
        FrameLayout layout= (FrameLayout) getView().findViewById(android.R.id.content);
        layout.addView(_tableView);
    }

    /**
     * onResume() override from Fragment class
     */
    @Override
    public void onResume() {
        super.onResume();
        // The site is read again on every resume, so a site chosen elsewhere is shown on return.
        _siteId = getSelectedSiteId();
        if(_siteId != 0) {
            // The data source is pointed at the site and the table is redrawn from what it already
            // holds, before any network call.
            _dataSource.setSiteId(_siteId);
            updateDisplay();
            // With no cached statuses the user is asked to synchronise, and only the positive
            // button starts refresh. Otherwise, if the refresh-on-resume preference is set
            // (default false), only the current status is fetched. In both cases _askRefresh stops
            // it from happening again on later resumes.
            if ((_dataSource.getUserStatusList() == null || _dataSource.getUserStatusList().size() == 0) && !_askRefresh) {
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
            } else {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                if(preferences != null && preferences.getBoolean(getActivity().getResources().getString(R.string.pref_status_refresh_on_resume), false) && !_askRefresh) {
                    getUserStatus(_siteId);
                    _askRefresh = true;
                }
            }
        }
    }

    /**
     * onCreateOptionsMenu() override from Fragment class
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Cleared first so items inflated earlier into this menu are not kept alongside this
        // screen's items.
        menu.clear();
        inflater.inflate(R.menu.operator_status_list, menu);
        try {
            // menu_item is visible only while the site is logged in, and hidden when there is no
            // site. A failure looking the site up is logged, and the menu is still built.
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
        // Handled items return true. Unknown items fall back to the superclass result.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.edit_item:
                // Starts status selection. The chosen row is applied in
                // EditAction.onActionItemClicked.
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
        // Runs after connect succeeds and resumes the step that hit ConnectException. For example,
        // a failed setUserStatus(siteId, 7) stored 7 under REQUEST_SET_USER_STATE_STATUS_ID, so
        // this case calls setUserStatus(siteId, 7) again.
        switch (requestCode) {
            case REQUEST_UPDATE_SCREEN:
                refresh(siteId);
                break;
            case REQUEST_GET_USER_STATE_LIST:
                getUserStatusList(siteId);
                break;
            case REQUEST_GET_USER_STATE:
                getUserStatus(siteId);
                break;
            case REQUEST_SET_USER_STATE:
                // A null bundle skips the retry. A bundle without the key yields status id 0,
                // since Bundle.getInt defaults to 0.
                if(data!= null) {
                    setUserStatus(siteId, data.getInt(REQUEST_SET_USER_STATE_STATUS_ID));
                }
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
        // Same dispatch as onConnectCompleted, for work that stopped on LoginException or on
        // refresh finding the site logged out. REQUEST_UPDATE_SCREEN reruns refresh, which now
        // reaches getUserStatusList.
        switch (requestCode) {
            case REQUEST_UPDATE_SCREEN:
                refresh(siteId);
                break;
            case REQUEST_GET_USER_STATE_LIST:
                getUserStatusList(siteId);
                break;
            case REQUEST_GET_USER_STATE:
                getUserStatus(siteId);
                break;
            case REQUEST_SET_USER_STATE:
                if(data!= null) {
                    setUserStatus(siteId, data.getInt(REQUEST_SET_USER_STATE_STATUS_ID));
                }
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
        // Refreshes for other sites are ignored; only the site this screen shows is reloaded.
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
        // The parameter named _siteId hides the field, so the passed site is used. A logged-out
        // site goes through login with REQUEST_UPDATE_SCREEN, and a logged-in one fetches the
        // list. Any exception is logged and shown.
        try {
            Site site = SiteManager.getInstance().getSite(_siteId);
            if (site == null) {
                showNoSiteSelected();
            } else {
                if (site.isLogged() == false) {
                    login(_siteId, REQUEST_UPDATE_SCREEN, new Bundle());
                } else {
                    getUserStatusList(_siteId);
                }
            }
        } catch (Exception ex) {
            Log.error(ex);
            showError(ex);
        }
    }

    /**
     * First loading step. The callback posts its work to the UI thread and does nothing if the
     * fragment has no activity any more. An error in the result is shown. A non-null list redraws
     * the table and then chains getUserStatus, so the current status is loaded only after the
     * list.
     */
    private void getUserStatusList(final long _siteId) {
        try {
            Site site = SiteManager.getInstance().getSite(_siteId);
            if(site == null) {
                showNoSiteSelected();
            } else {
                GetUserStatusListAsyncTask task = site.getUserStatusListAsync(getActivity(),new GetUserStatusListCompleted() {
                    @Override
                    public void onGetUserStatusListCompleted(final Object sender, final GetUserStatusListAsyncCompletedEventArgs e) {
                        if(getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Site site = (Site) sender;
                                    if (e != null) {
                                        if (e.getError() != null) {
                                            showError(e.getError());
                                        } else {
                                            if (e.getUserStatusList() != null) {
                                                updateDisplay();
                                                getUserStatus(_siteId);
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
            // Connect and login failures are not shown as errors. They start connect or login with
            // this step's code, so the list fetch resumes afterwards.
            connect(_siteId, REQUEST_GET_USER_STATE_LIST, new Bundle());
        } catch (LoginException  le) {
            login(_siteId, REQUEST_GET_USER_STATE_LIST, new Bundle());
        } catch (Exception ex) {
            Log.error(ex);
            showError(ex);
        }
    }

    /**
     * Fetches the site's current status and redraws the table on success. An error is shown, and
     * null event args do nothing.
     */
    private void getUserStatus(final long _siteId) {
        try {
            Site site = SiteManager.getInstance().getSite(_siteId);
            if(site == null) {
                showNoSiteSelected();
            } else {
                GetUserStatusAsyncTask task = site.getUserStatusAsync(getActivity(), new GetOrSetUserStatusCompleted() {
                    @Override
                    public void onGetOrSetUserStatusCompleted(final Object sender, final GetOrSetUserStatusAsyncCompletedEventArgs e) {
                        if(getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (e != null) {
                                        if (e.getError() != null) {
                                            showError(e.getError());
                                        } else {
                                            updateDisplay();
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
            connect(_siteId, REQUEST_GET_USER_STATE, new Bundle());
        } catch (LoginException  le) {
            login(_siteId, REQUEST_GET_USER_STATE, new Bundle());
        } catch (Exception ex) {
            Log.error(ex);
            showError(ex);
        }
    }

    /**
     * Sends the chosen status id to the site. On success the table redraws; on error the error is
     * shown.
     */
    private void setUserStatus(final long _siteId, int statusId) {
        try {
            Site site = SiteManager.getInstance().getSite(_siteId);
            if(site == null) {
                showNoSiteSelected();
            } else {
                SetUserStatusAsyncTask task = site.setUserStatusAsync(getActivity(), statusId, new GetOrSetUserStatusCompleted() {
                    @Override
                    public void onGetOrSetUserStatusCompleted(final Object sender, final GetOrSetUserStatusAsyncCompletedEventArgs e) {
                        if(getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Site site = (Site) sender;
                                    if (e != null) {
                                        if (e.getError() != null) {
                                            showError(e.getError());
                                        } else {
                                            updateDisplay();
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
            // The status id is put in the bundle so the retry after connect or login sends the
            // same choice.
            Bundle data = new Bundle();
            data.putInt(REQUEST_SET_USER_STATE_STATUS_ID, statusId);
            connect(_siteId, REQUEST_SET_USER_STATE, data);
        } catch (LoginException  le) {
            Bundle data = new Bundle();
            data.putInt(REQUEST_SET_USER_STATE_STATUS_ID, statusId);
            login(_siteId, REQUEST_SET_USER_STATE, data);
        } catch (Exception ex) {
            Log.error(ex);
            showError(ex);
        }
    }

    /**
     * Action mode for picking a status. Row selection is allowed while it is open and turned off
     * again when it closes.
     */
    private class EditAction implements ActionMode.Callback {

        /**
         * Returning true lets the mode start, with its menu holding done_item.
         */
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.operator_status_list_action, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Enables row selection. Returning false tells the framework the menu was not changed.
            _tableView.setAllowsSelection(true);
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.done_item:
                    // With no selected row nothing is sent, but the mode still finishes. The row
                    // number indexes getUserStatusList directly, so row 2 sends the id of the
                    // third status.
                    NSIndexPath path = _tableView.getIndexPathForSelectedRow();
                    if(path != null) {
                        UserStatus userStatus = _dataSource.getUserStatusList().get(path.getRow());
                        if(userStatus != null) {
                            setUserStatus(_siteId, userStatus.getId());
                        }
                    }
                    // Finishing the mode leads to onDestroyActionMode, which turns selection off.
                    mode.finish();
                    return true;
                default:
                    Log.warn("Item unknown");
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Selection is switched off and the table is reloaded when edit mode ends.
            _tableView.setAllowsSelection(false);
            _tableView.reloadData();
        }
    }
}
