package com.zalveren.alert.mobile.v2.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.view.ActionMode;

import com.zalveren.alert.mobile.sdk.tasks.AckAlarmListAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.ExecuteCommandListAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.GetTagValueListAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.SetTagValueListAsyncTask;
import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.controls.AMControl;
import com.zalveren.alert.mobile.v2.controls.AMPage;
import com.zalveren.alert.mobile.v2.controls.AMView;
import com.zalveren.alert.mobile.v2.controls.actions.AMAckAlarm;
import com.zalveren.alert.mobile.v2.controls.actions.AMAction;
import com.zalveren.alert.mobile.v2.controls.actions.AMChangeDataSource;
import com.zalveren.alert.mobile.v2.controls.actions.AMExecuteCommand;
import com.zalveren.alert.mobile.v2.controls.commands.AMCommand;
import com.zalveren.alert.mobile.v2.controls.commands.AMCommandChangePage;
import com.zalveren.alert.mobile.v2.controls.commands.AMCommandChangeView;
import com.zalveren.alert.mobile.v2.controls.commands.AMCommandUpdateView;
import com.zalveren.alert.mobile.v2.controls.interfaces.IDataControl;
import com.zalveren.alert.mobile.v2.controls.managers.AMPageManager;
import com.zalveren.alert.mobile.v2.controls.managers.AMSourceManager;
import com.zalveren.alert.mobile.v2.controls.sources.AMSource;
import com.zalveren.alert.mobile.v2.controls.sources.AMTagSourceType;
import com.zalveren.alert.mobile.v2.entities.Site;
import com.zalveren.alert.mobile.v2.managers.SiteManager;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.security.auth.login.LoginException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Shows an AM page: the XML page of controls that AMPageManager loaded, chosen by id (see
 * MainActivity.checkIfSupervisionFragmentIsWebOrAM, which finds it by the selected site's name).
 * One view of the page is shown at a time, its XResolution x YResolution scaled to the fragment's
 * size. The page's sources are registered with AMSourceManager while the page is shown. The
 * fragment runs the commands its controls send, and in edit mode sends the actions of the changed
 * data controls to the selected site.
 */
public class AMFragment extends BaseFragment implements AMControl.OnControlClickListener, View.OnLayoutChangeListener
{
    private static final Logger Log = LogManager.getLogger(AMFragment.class);

    /**
     * Request codes passed through connect() and login() and back to the completion hooks.
     */
    private static final int REQUEST_UPDATE_VIEW = 1;
    private static final int REQUEST_SEND_CHANGES = 2;
    private static final String REQUEST_UPDATE_VIEW_TIMEOUT = "REQUEST_UPDATE_VIEW_TIMEOUT";

    private int _pageId;
    private AMPage _page;
    /**
     * The view chosen on the page. Its Android views exist only while _isViewCreated is true.
     */
    private AMView _view;
    private boolean _isViewCreated;
    private FrameLayout _container;

    private final Handler _handler = new Handler(Looper.getMainLooper());
    private final Runnable _timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (_isViewCreated)
                _view.onActiveWaitingTimeout();
        }
    };

    /**
     * Changes collected when an edit is saved. They are kept until they are sent, so a connect or
     * login in between sends them afterwards.
     */
    private final HashMap<Integer, String> _tagIdToValue = new HashMap<>();
    private final ArrayList<String> _commandList = new ArrayList<>();
    private final ArrayList<Integer> _alarmIdList = new ArrayList<>();

    /**
     * Sets the id of the page to show. Must be called before the fragment is shown.
     */
    public void setId(int pageId) {
        _pageId = pageId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // retain this fragment, so the page id survives a configuration change.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _container = new FrameLayout(getActivity());
        _container.addOnLayoutChangeListener(this);

        showPage(AMPageManager.getInstance().getPage(_pageId));

        return _container;
    }

    @Override
    public void onDestroyView() {
        closePage();
        _container.removeOnLayoutChangeListener(this);

        super.onDestroyView();
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // The scale follows the container's size, so the view is built again when that size
        // changes. Posted, because views are not added during a layout pass.
        if ((right - left != oldRight - oldLeft) || (bottom - top != oldBottom - oldTop)) {
            _container.post(new Runnable() {
                @Override
                public void run() {
                    if (_view != null)
                        showView(_view);
                }
            });
        }
    }

    /**
     * Replaces the page shown, and its sources, with the given page and shows its first view. A
     * null page leaves the fragment empty.
     */
    private void showPage(AMPage page) {
        closePage();

        _page = page;
        if (_page == null) {
            Log.warn("Page not found: " + _pageId);
            return;
        }
        _pageId = _page.getId();

        for (AMSource source : _page.getSources()) {
            try {
                AMSourceManager.getInstance().addSource(source);
            } catch (Exception ex) {
                Log.error(ex);
            }
        }

        if (!_page.getViews().isEmpty())
            showView(_page.getViews().get(0));
    }

    private void closePage() {
        closeView();
        _view = null;

        if (_page != null) {
            for (AMSource source : _page.getSources()) {
                try {
                    AMSourceManager.getInstance().removeSource(source.getId());
                } catch (Exception ex) {
                    Log.error(ex);
                }
            }
        }
        _page = null;
    }

    /**
     * Builds the view into the container and refreshes its values. Until the container has a size,
     * the view is only chosen; onLayoutChange builds it then.
     */
    private void showView(AMView view) {
        closeView();

        _view = view;
        if (_container.getWidth() <= 0 || _container.getHeight() <= 0)
            return;

        double scaleX = _container.getWidth() / (double) _page.getXResolution();
        double scaleY = _container.getHeight() / (double) _page.getYResolution();

        _view.setOnControlClickListener(this);
        _container.addView(_view.onCreate(getActivity(), scaleX, scaleY));
        _isViewCreated = true;

        onControlClick(_view, new AMCommandUpdateView());
    }

    private void closeView() {
        _handler.removeCallbacks(_timeoutRunnable);
        if (_isViewCreated) {
            _view.setOnControlClickListener(null);
            _view.onDestroy();
            _container.removeAllViews();
            _isViewCreated = false;
        }
    }

    @Override
    public void onControlClick(AMControl sender, AMCommand command) {
        if (command instanceof AMCommandChangePage) {
            // An unknown page id keeps the current page.
            AMPage page = AMPageManager.getInstance().getPage(((AMCommandChangePage) command).getPageId());
            if (page != null)
                showPage(page);
        } else if (command instanceof AMCommandChangeView) {
            // An id that no view of the page has keeps the current view.
            for (AMView view : _page.getViews()) {
                if (view.getId() == ((AMCommandChangeView) command).getViewId()) {
                    showView(view);
                    break;
                }
            }
        } else if (command instanceof AMCommandUpdateView) {
            updateView(getSelectedSiteId(), ((AMCommandUpdateView) command).getTimeout());
        }
    }

    @Override
    public void refreshData(long siteId) {
        super.refreshData(siteId);

        if (siteId == getSelectedSiteId())
            onControlClick(_view, new AMCommandUpdateView());
    }

    /**
     * Reads the values of the page's tag sources from the site. The view waits until the answer
     * comes, or shows the timeout after timeout seconds.
     */
    private void updateView(long siteId, int timeout) {
        if (!_isViewCreated)
            return;

        ArrayList<Integer> tagIdList = new ArrayList<>();
        for (AMSource source : _page.getSources()) {
            if (source.getSourceType() instanceof AMTagSourceType)
                tagIdList.add(((AMTagSourceType) source.getSourceType()).getOid());
        }

        try {
            Site site = SiteManager.getInstance().getSite(siteId);
            if (site == null)
                return;

            GetTagValueListAsyncTask task = site.getTagValueListAsync(getActivity(), tagIdList,
                    (sender, e) -> onRequestCompleted((e != null) ? e.getError() : null), null);
            if (task != null) {
                _view.activeWaiting(true);
                _handler.postDelayed(_timeoutRunnable, timeout * 1000L);
                task.execute();
            }
        } catch (ConnectException e) {
            Bundle bundle = new Bundle();
            bundle.putInt(REQUEST_UPDATE_VIEW_TIMEOUT, timeout);
            connect(siteId, REQUEST_UPDATE_VIEW, bundle);
        } catch (LoginException e) {
            Bundle bundle = new Bundle();
            bundle.putInt(REQUEST_UPDATE_VIEW_TIMEOUT, timeout);
            login(siteId, REQUEST_UPDATE_VIEW, bundle);
        } catch (Exception e) {
            Log.error(e);
            showError(e);
        }
    }

    /**
     * Ends the waiting, so the controls read their values again, and shows the error if any.
     */
    private void onRequestCompleted(Exception error) {
        if (getActivity() == null)
            return;

        _handler.removeCallbacks(_timeoutRunnable);
        if (_isViewCreated)
            _view.activeWaiting(false);
        if (error != null)
            showError(error);
    }

    /**
     * Collects the actions of the changed data controls of the view shown: new tag values,
     * commands and alarms to acknowledge. A source is identified by the oid of its tag source.
     */
    private void collectChanges() {
        for (AMControl control : _view.getControls()) {
            if (!(control instanceof IDataControl) || !((IDataControl) control).isDataChanged())
                continue;

            List<AMAction> actionList = ((IDataControl) control).getActionList();
            if (actionList == null)
                continue;

            for (AMAction action : actionList) {
                if (action instanceof AMChangeDataSource) {
                    Integer tagId = getTagId(((AMChangeDataSource) action).getSourceId());
                    if (tagId != null)
                        _tagIdToValue.put(tagId, (String) ((AMChangeDataSource) action).getData());
                } else if (action instanceof AMExecuteCommand) {
                    _commandList.add(((AMExecuteCommand) action).getCommandName());
                } else if (action instanceof AMAckAlarm) {
                    Integer alarmId = getTagId(((IDataControl) control).getSourceId());
                    if (alarmId != null)
                        _alarmIdList.add(alarmId);
                }
            }
        }
    }

    private Integer getTagId(String sourceId) {
        try {
            AMSource source = AMSourceManager.getInstance().getSource(sourceId);
            if (source != null && source.getSourceType() instanceof AMTagSourceType)
                return ((AMTagSourceType) source.getSourceType()).getOid();
        } catch (Exception ex) {
            Log.error(ex);
        }
        return null;
    }

    private void sendChanges(long siteId) {
        if (_tagIdToValue.isEmpty() && _commandList.isEmpty() && _alarmIdList.isEmpty())
            return;

        try {
            Site site = SiteManager.getInstance().getSite(siteId);
            if (site == null)
                return;

            // All the calls are made before any is run: they need the same logged server, so if
            // one throws, nothing is sent and everything is kept for the replay.
            SetTagValueListAsyncTask setTask = _tagIdToValue.isEmpty() ? null
                    : site.setTagValueListAsync(getActivity(), new HashMap<>(_tagIdToValue),
                    (sender, e) -> onRequestCompleted((e != null) ? e.getError() : null), null);
            ExecuteCommandListAsyncTask commandTask = _commandList.isEmpty() ? null
                    : site.executeCommandList(getActivity(), new ArrayList<>(_commandList),
                    (sender, e) -> onRequestCompleted((e != null) ? e.getError() : null), null);
            AckAlarmListAsyncTask ackTask = _alarmIdList.isEmpty() ? null
                    : site.ackAlarmListAsync(getActivity(), new ArrayList<>(_alarmIdList),
                    (sender, e) -> onRequestCompleted((e != null) ? e.getError() : null), null);

            _tagIdToValue.clear();
            _commandList.clear();
            _alarmIdList.clear();

            if (setTask != null)
                setTask.execute();
            if (commandTask != null)
                commandTask.execute();
            if (ackTask != null)
                ackTask.execute();
        } catch (ConnectException e) {
            connect(siteId, REQUEST_SEND_CHANGES, new Bundle());
        } catch (LoginException e) {
            login(siteId, REQUEST_SEND_CHANGES, new Bundle());
        } catch (Exception e) {
            Log.error(e);
            showError(e);
        }
    }

    @Override
    protected void onConnectCompleted(long siteId, int requestCode, Bundle extra) {
        replay(siteId, requestCode, extra);
        super.onConnectCompleted(siteId, requestCode, extra);
    }

    @Override
    protected void onLoginIsCompleted(long siteId, int requestCode, Bundle extra) {
        replay(siteId, requestCode, extra);
        super.onLoginIsCompleted(siteId, requestCode, extra);
    }

    private void replay(long siteId, int requestCode, Bundle extra) {
        if (extra == null)
            return;

        switch (requestCode) {
            case REQUEST_UPDATE_VIEW:
                updateView(siteId, extra.getInt(REQUEST_UPDATE_VIEW_TIMEOUT));
                break;
            case REQUEST_SEND_CHANGES:
                sendChanges(siteId);
                break;
            default:
                Log.warn("Request unknown");
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.web_view, menu);

        try {
            // menu_item (holding disconnect) is visible only for a known site that is logged in.
            Site site = SiteManager.getInstance().getSite(getSelectedSiteId());
            menu.findItem(R.id.menu_item).setVisible(site != null && site.isLogged());
        } catch (Exception ex) {
            Log.error(ex);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.refresh_item) {
            onControlClick(_view, new AMCommandUpdateView());
            return true;
        } else if (itemId == R.id.edit_item) {
            startActionMode(new EditAction());
            return true;
        } else if (itemId == R.id.disconnect_item) {
            disconnect(getSelectedSiteId());
            return true;
        } else {
            Log.warn("Item unknown");
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Edit mode makes the controls of the view shown editable. Done sends their changes; any other
     * way out restores the values they had before.
     */
    private class EditAction implements ActionMode.Callback {
        private boolean _saveChange;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.web_action, menu);
            if (_isViewCreated)
                _view.setEditable(true);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.done_item) {
                _saveChange = true;
                mode.finish();
                return true;
            }
            Log.warn("Item unknown");
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            if (!_isViewCreated)
                return;

            if (_saveChange) {
                collectChanges();
                _view.setEditable(false);
                sendChanges(getSelectedSiteId());
            } else {
                _view.setEditable(false);
                _view.restoreDefaultValue();
            }
        }
    }
}
