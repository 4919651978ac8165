/*
 * Hosts a WebView that shows a site's locally stored web page and gives that page's script a Java
 * bridge named AlertMobileJS, through which it reads alarms, tag values and user statuses, writes
 * tag values and the user status, and runs commands on the selected site. Calls ending in Local
 * answer at once from data held on the device. The others start a site async task and answer later
 * by loading a javascript: URL that calls the callback name the page passed in. Every page load,
 * callbacks included, goes through callUrl and _handler rather than touching the WebView directly.
 * When starting a task throws ConnectException or LoginException, the request code and its
 * arguments are stashed in a Bundle and handed to connect or login, and onConnectCompleted or
 * onLoginIsCompleted replay the same request from that Bundle. The page also decides, through
 * canEdit and canRefresh, which menu items appear, and the edit action mode reports its start and
 * end back to the page.
 */
package com.zalveren.alert.mobile.v2.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;

import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.zalveren.alert.mobile.sdk.entities.Alarm;
import com.zalveren.alert.mobile.sdk.entities.Tag;
import com.zalveren.alert.mobile.sdk.entities.UserStatus;
import com.zalveren.alert.mobile.sdk.events.ExecuteCommandAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.events.GetAlarmListAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.events.GetOrSetTagValueListAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.events.GetOrSetUserStatusAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.events.GetUserStatusListAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.helpers.JsonUtils;
import com.zalveren.alert.mobile.sdk.helpers.KeyValuePair;
import com.zalveren.alert.mobile.sdk.interfaces.ExecuteCommandCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.GetAlarmListCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.GetOrSetTagValueListCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.GetOrSetUserStatusCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.GetUserStatusListCompleted;
import com.zalveren.alert.mobile.sdk.tasks.ExecuteCommandAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.GetAlarmListAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.GetTagValueListAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.GetUserStatusAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.GetUserStatusListAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.SetTagValueListAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.SetUserStatusAsyncTask;
import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.datas.UserStatusRepository;
import com.zalveren.alert.mobile.v2.entities.Site;
import com.zalveren.alert.mobile.v2.managers.AlarmManager;
import com.zalveren.alert.mobile.v2.managers.SiteManager;
import com.zalveren.alert.mobile.v2.managers.TagManager;
import com.zalveren.alert.mobile.v2.managers.WebPageManager;

import java.io.File;
import java.io.InvalidObjectException;
import java.lang.reflect.Type;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.security.auth.login.LoginException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The WebFragment class manages a web page loaded from a file stored locally.
 */
public class WebFragment extends BaseFragment
{
    /**
     * Fragment-level logger; the AlertMobileJS inner class declares its own field of the same
     * name, so inside the bridge Log refers to that one instead.
     */
    private static final Logger Log = LogManager.getLogger(WebFragment.class);

    /**
     * Private constants.
     */
    private static final String URL = "URL";
    /**
     * Bundle key under which onSaveInstanceState stores the WebView's current URL and under which
     * onCreateView looks for it, so the page last shown is reloaded after the view is recreated.
     */
    private static final String LAST_URL = "LAST_URL";

    /**
     * Keys for the arguments of a request that could not start because the site was not connected
     * or not logged in; each key written by a request method must be the same key read back in
     * both replay switches, or the replay gets null for that argument.
     */
    private static final String REQUEST_GET_ALARM_LIST_CALLBACK = "REQUEST_GET_ALARM_LIST_CALLBACK";
    private static final String REQUEST_GET_TAG_VALUE_LIST_ID = "REQUEST_GET_TAG_VALUE_LIST_ID";
    private static final String REQUEST_GET_TAG_VALUE_LIST_CALLBACK = "REQUEST_GET_TAG_VALUE_LIST_CALLBACK";
    private static final String REQUEST_SET_TAG_VALUE_LIST_ID = "REQUEST_SET_TAG_VALUE_LIST_ID";
    private static final String REQUEST_SET_TAG_VALUE_LIST_CALLBACK = "REQUEST_SET_TAG_VALUE_LIST_CALLBACK";
    private static final String REQUEST_GET_USER_STATUS_LIST_CALLBACK = "REQUEST_GET_USER_STATUS_LIST_CALLBACK";
    private static final String REQUEST_GET_USER_STATUS_CALLBACK = "REQUEST_GET_USER_STATUS_CALLBACK";
    private static final String REQUEST_SET_USER_STATUS_ID = "REQUEST_SET_USER_STATUS_ID";
    private static final String REQUEST_SET_USER_STATUS_CALLBACK = "REQUEST_SET_USER_STATUS_CALLBACK";
    private static final String REQUEST_EXECUTE_COMMAND_NAME = "REQUEST_EXECUTE_COMMAND_NAME";
    private static final String REQUEST_EXECUTE_COMMAND_CALLBACK = "REQUEST_EXECUTE_COMMAND_CALLBACK";

    /**
     * Request codes handed to connect and login with the stashed Bundle and switched on when they
     * complete; each code selects the request method to call again, and a code missing from the
     * switches is only logged as unknown.
     */
    private static final int REQUEST_GET_ALARM_LIST = 1;
    private static final int REQUEST_GET_TAG_VALUE_LIST = 2;
    private static final int REQUEST_SET_TAG_VALUE_LIST = 3;
    private static final int REQUEST_GET_USER_STATUS_LIST = 4;
    private static final int REQUEST_GET_USER_STATUS = 5;
    private static final int REQUEST_SET_USER_STATUS = 6;
    private static final int REQUEST_EXECUTE_COMMAND = 7;

    /**
     * Private variables.
     */
    private WebView _webView;

    /**
     * Set only by the page through the bridge and read by onCreateOptionsMenu; both start false,
     * so the edit and refresh items stay hidden until the page turns them on.
     */
    private boolean _canEdit;
    private boolean _canRefresh;

    /**
     * Single point where URLs reach the WebView: callUrl posts a Message carrying the URL under
     * the URL key, and this handler loads it on the thread whose looper it was created on, which
     * is needed because bridge methods and task callbacks may run on other threads.
     */
    private Handler _handler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            Bundle bundle = msg.getData();
            String url = bundle.getString(URL);
            // A message that arrives before onCreateView has found the WebView is dropped, not
            // kept for later.
            if (_webView != null)
            {
                _webView.loadUrl(url);
            }
        }
    };
    /**
     * Rewrites a page-relative path into a path under the web page root directory and leaves
     * anything else, such as an http URL, as given. For "./pages/a.html" the first slash is at 1,
     * so the text becomes "/pages/a.html" and is joined under the root; "/a.html" has its slash at
     * 0 and is joined as is. A null url fails at startsWith and the exception reaches the bridge's
     * catch.
     */
    private String formatUrl(String url)
    {
        if (url.startsWith("/") || url.startsWith(".") || url.startsWith("~"))
        {
            int position = url.indexOf("/");
            // Strips a leading "." or "~" part up to the first slash; for "~/x.html" the slash is
            // at 1 and "/x.html" remains, while a value with no slash at all (position -1) is kept
            // whole.
            if (position > 0)
            {
                url = url.substring(position);
            }
            String path = WebPageManager.getInstance().getRootDirPath();
            // With no root directory the path keeps only the stripping above, so "./a.html" comes
            // back as "/a.html".
            if (path != null)
            {
                File fileUrl = new File(path, url);
                url = fileUrl.getPath();
            }
        }
        return url;
    }
    /**
     * Wraps the URL in a Message for _handler instead of loading it here, so it can be called from
     * the bridge thread or a task callback without touching the WebView off its own thread.
     */
    private void callUrl(String url)
    {
        Message message = new Message();
        Bundle bundle = new Bundle();
        bundle.putString(URL, url);
        message.setData(bundle);

        _handler.sendMessage(message);
    }
    /**
     * Builds a javascript: URL that calls a function of the page and loads it through callUrl.
     * Strings are put inside single quotes with escaping; every other argument is appended by its
     * string form, so an Integer 3 gives "cb(3)", true gives "cb(true)" and a null element gives
     * "cb(null)". No arguments give "onRefreshClick()". Callers cast a lone null to Object,
     * because a bare null would be taken as the whole array, args would be null and the call would
     * become "cb()".
     */
    private void callJavaScript(String functionName, Object... args)
    {
        StringBuilder builder = new StringBuilder();
        builder.append("javascript:");
        builder.append(functionName);
        builder.append("(");

        if (args != null)
        {
            for (Object arg : args)
            {
                if (arg instanceof String)
                {
                    // escape so the value stays inside the single-quoted JavaScript literal
                    builder.append("'");
                    // Backslashes are doubled before quotes are escaped; in the other order the
                    // backslash added in front of a quote would itself be doubled and end the
                    // literal. For it's the output is 'it\'s'.
                    builder.append(((String) arg).replace("\\", "\\\\").replace("'", "\\'"));
                    builder.append("'");
                }
                else
                {
                    builder.append(arg);
                }
                if (args.length > 1)
                {
                    builder.append(",");
                }
            }
        }
        builder.append(")");

        // The full script, including any JSON data sent to the page, is written to the info log.
        Log.info(builder.toString());

        String url = builder.toString();

        callUrl(url);
    }
    /**
     * Stores the flag asked for by the page and calls invalidateOptionsMenu, after which
     * onCreateOptionsMenu shows or hides the edit item from it.
     */
    private void canEdit(boolean canEdit)
    {
        _canEdit = canEdit;
        invalidateOptionsMenu();
    }
    /**
     * Same as canEdit, but for the refresh item, whose click calls the page's onRefreshClick.
     */
    private void canRefresh(boolean canRefresh)
    {
        _canRefresh = canRefresh;
        invalidateOptionsMenu();
    }
    /**
     * Lets the page open another page: relative paths are mapped under the web page root by
     * formatUrl before being loaded through the handler.
     */
    private void navigateTo(String url)
    {
        url = formatUrl(url);
        callUrl(url);
    }
    /**
     * Answers from the active alarms AlarmManager holds for the site, with no network call; the
     * bridge turns the list into JSON.
     */
    public List<Alarm> getAlarmListLocal(long siteId) throws InvalidObjectException
    {
        return AlarmManager.getInstance().getAlarmListActiveBySite(siteId, null);
    }
    /**
     * Asks the site for its alarm list and passes it as JSON to the page's callback. A site id not
     * known to SiteManager does nothing, and the callback never runs. If getAlarmListAsync throws
     * ConnectException or LoginException before a task exists, the callback name is stashed under
     * REQUEST_GET_ALARM_LIST and connect or login is started, and the completion handler calls
     * this method again. The callback runs only when the event and its list are non-null, so a
     * failed fetch leaves the page waiting. Other exceptions are not caught here and end in the
     * bridge's catch.
     */
    public void getAlarmList(long siteId, final String callbackFunction)
    {
        try
        {
                final Site site = SiteManager.getInstance().getSite(siteId);
                if (site != null)
                {
                    try
                    {
                        GetAlarmListAsyncTask task = site.getAlarmListAsync(getActivity(), false, new GetAlarmListCompleted()
                        {
                            @Override
                            public void onGetAlarmListCompleted(Object sender, GetAlarmListAsyncCompletedEventArgs e)
                            {
                                if (e != null && e.getAlarmList() != null)
                                {
                                    callJavaScript(callbackFunction, JsonUtils.toJson(e.getAlarmList()));
                                }
                            }
                        }, null);
                        // A null task means nothing is started and no callback follows.
                        if (task != null)
                        {
                            task.execute();
                        }
                    } catch (ConnectException exception)
                    {
                        Bundle bundle = new Bundle();
                        bundle.putString(REQUEST_GET_ALARM_LIST_CALLBACK, callbackFunction);

                        connect(siteId, REQUEST_GET_ALARM_LIST, bundle);
                    } catch (LoginException exception)
                    {
                        Bundle bundle = new Bundle();
                        bundle.putString(REQUEST_GET_ALARM_LIST_CALLBACK, callbackFunction);

                        login(siteId, REQUEST_GET_ALARM_LIST, bundle);
                    }
                }
        } catch (InvalidObjectException exception)
        {
            Log.error(exception);
        }
    }
    /**
     * Reads cached tag values without a network call, one TagManager lookup per requested id. The
     * map is keyed by the id the Tag reports, and any exception, for example from a null list, is
     * logged and stops the loop, returning whatever was already collected. An empty list gives an
     * empty map.
     */
    public Map<Integer, String> getTagValueListLocal(long siteId, ArrayList<Integer> tagIdList)
    {
        // A tag with a null value is kept with a null value. Unknown tag ids are skipped.
        Map<Integer, String> tagIdToValue = new HashMap<>();
        try
        {
            for (Integer tagId : tagIdList)
            {
                Tag tag = TagManager.getInstance().getTag(siteId, tagId);
                if (tag != null)
                {
                    tagIdToValue.put(tag.getId(), tag.getValue());
                }
            }
        } catch (Exception exception)
        {
            Log.error(exception);
        }

        return tagIdToValue;
    }
    /**
     * Asks the site for the current values of the given tag ids and answers the page with a list
     * of id and value pairs. Unlike the alarm request, the callback always runs: a null event or
     * null map gives an empty list. Connection and login failures stash the id list and callback
     * name for replay, and any other exception is logged and shown through showError.
     */
    public void getTagValueList(long siteId, ArrayList<Integer> tagIdList, final String callbackFunction)
    {
        try
        {
            final Site site = SiteManager.getInstance().getSite(siteId);
            if (site != null)
            {
                try
                {
                    GetTagValueListAsyncTask task = site.getTagValueListAsync(getActivity(), tagIdList, new GetOrSetTagValueListCompleted()
                    {
                        @Override
                        public void onGetOrSetTagValueListCompleted(Object sender, GetOrSetTagValueListAsyncCompletedEventArgs e)
                        {
                            List<KeyValuePair<Integer, String>> tagValuePairList = new ArrayList<>();
                            if (e != null && e.getTagIdToValue() != null)
                            {
                                // Pairs follow the iteration order of the map the event returns,
                                // not the order of the requested ids.
                                for (Map.Entry<Integer, String> pair : e.getTagIdToValue().entrySet())
                                {
                                    tagValuePairList.add(new KeyValuePair<>(pair.getKey(), pair.getValue()));
                                }
                            }
                            callJavaScript(callbackFunction, JsonUtils.toJson(tagValuePairList));
                       }
                    }, null);
                    if (task != null)
                    {
                        task.execute();
                    }
                } catch (ConnectException exception)
                {
                    Bundle bundle = new Bundle();
                    // The id list is stored as Serializable; both replay switches read it back
                    // with an unchecked cast to ArrayList of Integer.
                    bundle.putSerializable(REQUEST_GET_TAG_VALUE_LIST_ID, tagIdList);
                    bundle.putString(REQUEST_GET_TAG_VALUE_LIST_CALLBACK, callbackFunction);

                    connect(siteId, REQUEST_GET_TAG_VALUE_LIST, bundle);
                } catch (LoginException exception)
                {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(REQUEST_GET_TAG_VALUE_LIST_ID, tagIdList);
                    bundle.putString(REQUEST_GET_TAG_VALUE_LIST_CALLBACK, callbackFunction);

                    login(siteId, REQUEST_GET_TAG_VALUE_LIST, bundle);
                } catch (Exception exception)
                {
                    Log.error(exception);
                    showError(exception);
                }
            }
        } catch (InvalidObjectException exception)
        {
            Log.error(exception);
        }
    }
    /**
     * Sends new tag values to the site and answers the page with the id and value pairs reported
     * by the event, or with an empty list when the event or its map is null. Here one try covers
     * the site lookup and the task, so a ConnectException or LoginException stashes the map for
     * replay under REQUEST_SET_TAG_VALUE_LIST, and any other exception, including
     * InvalidObjectException from getSite, is logged and shown through showError.
     */
    private void setTagValueList(long siteId, HashMap<Integer, String> tagIdToValue, final String callbackFunction)
    {
        try
        {
            final Site site = SiteManager.getInstance().getSite(siteId);
            if (site != null)
            {
                SetTagValueListAsyncTask task = site.setTagValueListAsync(getActivity(), tagIdToValue, new GetOrSetTagValueListCompleted()
                {
                    @Override
                    public void onGetOrSetTagValueListCompleted(Object sender, GetOrSetTagValueListAsyncCompletedEventArgs e)
                    {
                        List<KeyValuePair<Integer, String>> tagValuePairList = new ArrayList<>();
                        if (e != null && e.getTagIdToValue() != null)
                        {
                            for (Map.Entry<Integer, String> pair : e.getTagIdToValue().entrySet())
                            {
                                tagValuePairList.add(new KeyValuePair<>(pair.getKey(), pair.getValue()));
                            }
                        }
                        callJavaScript(callbackFunction, JsonUtils.toJson(tagValuePairList));
                    }
                }, null);
                if (task != null)
                {
                    task.execute();
                }
            }
        } catch (ConnectException exception)
        {
            Bundle bundle = new Bundle();
            bundle.putSerializable(REQUEST_SET_TAG_VALUE_LIST_ID, tagIdToValue);
            bundle.putString(REQUEST_SET_TAG_VALUE_LIST_CALLBACK, callbackFunction);

            connect(siteId, REQUEST_SET_TAG_VALUE_LIST, bundle);
        } catch (LoginException exception)
        {
            Bundle bundle = new Bundle();
            bundle.putSerializable(REQUEST_SET_TAG_VALUE_LIST_ID, tagIdToValue);
            bundle.putString(REQUEST_SET_TAG_VALUE_LIST_CALLBACK, callbackFunction);

            login(siteId, REQUEST_SET_TAG_VALUE_LIST, bundle);
        } catch (Exception exception)
        {
            Log.error(exception);
            showError(exception);
        }
    }
    /**
     * Answers from UserStatusRepository for the site, with no network call.
     */
    private List<UserStatus> getUserStatusListLocal(long siteId)
    {
        return UserStatusRepository.getInstance().getUserStatusListBySite(siteId);
    }
    /**
     * Fetches the site's list of user statuses and passes it as JSON to the callback; the callback
     * runs only when the event and its list are non-null. A not-connected or not-logged-in site
     * stashes the callback name and goes through connect or login, after which the request is
     * replayed.
     */
    private void getUserStatusList(long siteId, final String callbackFunction)
    {
        try
        {
            final Site site = SiteManager.getInstance().getSite(siteId);
            if (site != null)
            {
                try
                {
                    GetUserStatusListAsyncTask task = site.getUserStatusListAsync(getActivity(), new GetUserStatusListCompleted()
                    {
                        @Override
                        public void onGetUserStatusListCompleted(Object sender, GetUserStatusListAsyncCompletedEventArgs e)
                        {
                            if (e != null && e.getUserStatusList() != null)
                            {
                                callJavaScript(callbackFunction, JsonUtils.toJson(e.getUserStatusList()));
                            }

                        }
                    }, null);
                    if (task != null)
                    {
                        task.execute();
                    }
                } catch (ConnectException exception)
                {
                    Bundle bundle = new Bundle();
                    bundle.putString(REQUEST_GET_USER_STATUS_LIST_CALLBACK, callbackFunction);

                    connect(siteId, REQUEST_GET_USER_STATUS_LIST, bundle);
                } catch (LoginException exception)
                {
                    Bundle bundle = new Bundle();
                    bundle.putString(REQUEST_GET_USER_STATUS_LIST_CALLBACK, callbackFunction);

                    login(siteId, REQUEST_GET_USER_STATUS_LIST, bundle);
                }
            }
        } catch (InvalidObjectException exception)
        {
            Log.error(exception);
        }
    }
    /**
     * Returns the current status id the repository holds for the site; the bridge turns any
     * failure into 0.
     */
    private int getUserStatusLocal(long siteId)
    {
        return UserStatusRepository.getInstance().getCurrentUserStatusId(siteId);
    }
    /**
     * Fetches the current user status id from the site. The callback always runs: with the id from
     * the event, or with null when the event is null, giving "cb(null)".
     */
    private void getUserStatus(long siteId, final String callbackFunction)
    {
        try
        {
            final Site site = SiteManager.getInstance().getSite(siteId);
            if (site != null)
            {
                try
                {
                    GetUserStatusAsyncTask task = site.getUserStatusAsync(getActivity(), new GetOrSetUserStatusCompleted()
                    {
                        @Override
                        public void onGetOrSetUserStatusCompleted(Object sender, GetOrSetUserStatusAsyncCompletedEventArgs e)
                        {
                            if (e != null)
                            {
                                callJavaScript(callbackFunction, e.getUserStatusId());
                            }
                            else
                            {
                                callJavaScript(callbackFunction, (Object) null);
                            }
                        }
                    }, null);
                    if (task != null)
                    {
                        task.execute();
                    }
                } catch (ConnectException exception)
                {
                    Bundle bundle = new Bundle();
                    bundle.putString(REQUEST_GET_USER_STATUS_CALLBACK, callbackFunction);

                    connect(siteId, REQUEST_GET_USER_STATUS, bundle);
                } catch (LoginException exception)
                {
                    Bundle bundle = new Bundle();
                    bundle.putString(REQUEST_GET_USER_STATUS_CALLBACK, callbackFunction);

                    login(siteId, REQUEST_GET_USER_STATUS, bundle);
                }
            }
        } catch (InvalidObjectException exception)
        {
            Log.error(exception);
        }
    }
    /**
     * Sends a new user status id to the site and passes the id reported back by the event, or
     * null, to the callback. The id is stashed with putInt next to the callback name so the replay
     * after connect or login sends the same id.
     */
    private void setUserStatus(long siteId, final int userStatusId, final String callbackFunction)
    {
        try
        {
            final Site site = SiteManager.getInstance().getSite(siteId);
            if (site != null)
            {
                try
                {
                    SetUserStatusAsyncTask task = site.setUserStatusAsync(getActivity(), userStatusId, new GetOrSetUserStatusCompleted()
                    {
                        @Override
                        public void onGetOrSetUserStatusCompleted(Object sender, GetOrSetUserStatusAsyncCompletedEventArgs e)
                        {
                            if (e != null)
                            {
                                callJavaScript(callbackFunction, e.getUserStatusId());
                            }
                            else
                            {
                                callJavaScript(callbackFunction, (Object) null);
                            }
                        }
                    }, null);
                    if (task != null)
                    {
                        task.execute();
                    }
                } catch (ConnectException exception)
                {
                    Bundle bundle = new Bundle();
                    bundle.putString(REQUEST_SET_USER_STATUS_CALLBACK, callbackFunction);
                    bundle.putInt(REQUEST_SET_USER_STATUS_ID, userStatusId);

                    connect(siteId, REQUEST_SET_USER_STATUS, bundle);
                } catch (LoginException exception)
                {
                    Bundle bundle = new Bundle();
                    bundle.putString(REQUEST_SET_USER_STATUS_CALLBACK, callbackFunction);
                    bundle.putInt(REQUEST_SET_USER_STATUS_ID, userStatusId);

                    login(siteId, REQUEST_SET_USER_STATUS, bundle);
                }
            }
        } catch (InvalidObjectException exception)
        {
            Log.error(exception);
        }
    }
    /**
     * Runs a named command on the site and passes its result to the callback: a String result
     * arrives quoted and escaped, any other value by its string form, and a null event as null.
     * The command name is stashed with the callback so the replay runs the same command.
     */
    private void executeCommand(long siteId, final String name, final String callbackFunction)
    {
        try
        {
            final Site site = SiteManager.getInstance().getSite(siteId);
            if (site != null)
            {
                try
                {
                    ExecuteCommandAsyncTask task = site.executeCommand(getActivity(), name, new ExecuteCommandCompleted()
                    {
                        @Override
                        public void onExecuteCommandCompleted(Object sender, ExecuteCommandAsyncCompletedEventArgs e)
                        {
                            if (e != null)
                            {
                                callJavaScript(callbackFunction, e.getResult());
                            }
                            else
                            {
                                callJavaScript(callbackFunction, (Object) null);
                            }
                        }
                    }, null);
                    if (task != null)
                    {
                        task.execute();
                    }
                } catch (ConnectException exception)
                {
                    Bundle bundle = new Bundle();
                    bundle.putString(REQUEST_EXECUTE_COMMAND_CALLBACK, callbackFunction);
                    bundle.putString(REQUEST_EXECUTE_COMMAND_NAME, name);

                    connect(siteId, REQUEST_EXECUTE_COMMAND, bundle);
                } catch (LoginException exception)
                {
                    Bundle bundle = new Bundle();
                    bundle.putString(REQUEST_EXECUTE_COMMAND_CALLBACK, callbackFunction);
                    bundle.putString(REQUEST_EXECUTE_COMMAND_NAME, name);

                    login(siteId, REQUEST_EXECUTE_COMMAND, bundle);
                }
            }
        } catch (InvalidObjectException exception)
        {
            Log.error(exception);
        }
    }

    /**
     * Override methods.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The retained instance keeps _handler, the menu flags and the fragment itself across
        // configuration changes, while onCreateView still builds a new WebView and bridge each
        // time.
        super.onCreate(savedInstanceState);

        // retain this fragment.
        setRetainInstance(true);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_webview, container, false);

        // The page of the selected site, with the bridge its script calls; after a configuration
        // change the last URL shown is loaded again.
        _webView = view.findViewById(R.id.webview);
        // JavaScript is needed both for the page's calls into AlertMobileJS and for the
        // javascript: URLs that callJavaScript loads.
        _webView.getSettings().setJavaScriptEnabled(true);
        // File access lets the WebView open the local page files produced by WebPageManager and
        // formatUrl.
        _webView.getSettings().setAllowFileAccess(true);
        // The bridge is bound to the site selected at this moment; its site id is final, so every
        // call from this page targets that site until the view is created again.
        _webView.addJavascriptInterface(new AlertMobileJS(getActivity(), getSelectedSiteId()), "AlertMobileJS");
        try
        {
            // A saved URL wins over the site's page; when none was saved the site's page file from
            // WebPageManager is used, and with neither nothing is loaded.
            String url = (savedInstanceState != null) ? savedInstanceState.getString(LAST_URL) : null;
            Site site = SiteManager.getInstance().getSite(getSelectedSiteId());
            if (url == null && site != null) url = WebPageManager.getInstance().getFilePath(site.getName());
            if (url != null) callUrl(url);
        } catch (InvalidObjectException exception)
        {
            Log.error(exception);
        }

        return view;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // The menu is cleared before inflating, so rebuilding it after canEdit or canRefresh does
        // not add the same items twice.
        menu.clear();
        inflater.inflate(R.menu.web_view, menu);

        try
        {
            MenuItem editItem = menu.findItem(R.id.edit_item);
            if (editItem != null)
            {
                editItem.setVisible(_canEdit);
            }

            MenuItem refreshItem = menu.findItem(R.id.refresh_item);
            if (refreshItem != null)
            {
                refreshItem.setVisible(_canRefresh);
            }

            // The item with id menu_item is shown only while the site reports it is logged in, and
            // hidden when no site matches the selected id. Any exception in this block is logged
            // and leaves the items not yet handled as inflated.
            MenuItem menuItem = menu.findItem(R.id.menu_item);
            long siteId = getSelectedSiteId();
            Site site = SiteManager.getInstance().getSite(siteId);
            if (site != null)
            {
                menuItem.setVisible(site.isLogged());
            }
            else
            {
                menuItem.setVisible(false);
            }
        } catch (Exception exception)
        {
            Log.error(exception);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        // Refresh is delegated to the page through onRefreshClick, edit opens the EditAction
        // action mode, and disconnect acts on the currently selected site; other ids go to the
        // superclass.
        int itemId = item.getItemId();
        if (itemId == R.id.refresh_item)
        {
            callJavaScript("onRefreshClick");
            return true;
        }
        else if (itemId == R.id.edit_item)
        {
            startActionMode(new EditAction());
            return true;
        }
        else if (itemId == R.id.disconnect_item)
        {
            long siteId = getSelectedSiteId();
            disconnect(siteId);
            return true;
        }
        else
        {
            Log.warn("Item unknown");
            return super.onOptionsItemSelected(item);
        }
    }
    // Get key pressed.
    public boolean onKeyDown(int keyCode)
    {
        // Back first walks the WebView's own history; false tells the caller the key was not used,
        // so it can handle it itself.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && _webView.canGoBack())
        {
            _webView.goBack();
            return true;
        }
        Log.warn("Key code unknown");
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The URL may be null when nothing has loaded yet; onCreateView then gets null back and
        // falls back to the site's page.
        String lastUrl = _webView.getUrl();
        outState.putString(LAST_URL, lastUrl);
    }

    /**
     * Overridden methods.
     */
    @Override
    protected void onConnectCompleted(final long siteId, final int requestCode, Bundle extra)
    {
        // Replays the request that was waiting for a connection, reading its arguments back with
        // the keys the request method used when it stashed them. A null Bundle replays nothing,
        // and the superclass is called after the replay in every case. The replayed call can again
        // fail to connect and stash itself once more.
        if (extra != null)
        {
            switch (requestCode)
            {
                case REQUEST_GET_ALARM_LIST:
                    final String callbackFunction = extra.getString(REQUEST_GET_ALARM_LIST_CALLBACK);
                    getAlarmList(siteId, callbackFunction);
                    break;
                case REQUEST_GET_TAG_VALUE_LIST:
                    ArrayList<Integer> tagIdList = (ArrayList<Integer>) extra.getSerializable(REQUEST_GET_TAG_VALUE_LIST_ID);
                    String callbackFunction2 = extra.getString(REQUEST_GET_TAG_VALUE_LIST_CALLBACK);
                    getTagValueList(siteId, tagIdList, callbackFunction2);
                    break;
                case REQUEST_SET_TAG_VALUE_LIST:
                    HashMap<Integer, String> tagIdToValue = (HashMap<Integer, String>) extra.getSerializable(REQUEST_SET_TAG_VALUE_LIST_ID);
                    String callbackFunction3 = extra.getString(REQUEST_SET_TAG_VALUE_LIST_CALLBACK);
                    setTagValueList(siteId, tagIdToValue, callbackFunction3);
                    break;
                case REQUEST_GET_USER_STATUS_LIST:
                    String callbackFunction4 = extra.getString(REQUEST_GET_USER_STATUS_LIST_CALLBACK);
                    getUserStatusList(siteId, callbackFunction4);
                    break;
                case REQUEST_GET_USER_STATUS:
                    final String callbackFunction5 = extra.getString(REQUEST_GET_USER_STATUS_CALLBACK);
                    getUserStatus(siteId, callbackFunction5);
                    break;
                case REQUEST_SET_USER_STATUS:
                    final int userStatusId = extra.getInt(REQUEST_SET_USER_STATUS_ID);
                    final String callbackFunction6 = extra.getString(REQUEST_SET_USER_STATUS_CALLBACK);
                    setUserStatus(siteId, userStatusId, callbackFunction6);
                    break;
                case REQUEST_EXECUTE_COMMAND:
                    final String name = extra.getString(REQUEST_EXECUTE_COMMAND_NAME);
                    final String callbackFunction7= extra.getString(REQUEST_EXECUTE_COMMAND_CALLBACK);
                    executeCommand(siteId, name, callbackFunction7);
                    break;
                default:
                    Log.warn("Request unknown");
                    break;
            }
        }
        super.onConnectCompleted(siteId, requestCode, extra);
    }
    /**
     * Same replay as onConnectCompleted, run after a login finishes; both switches have to be
     * changed together when a request is added or its stashed arguments change.
     */
    @Override
    protected void onLoginIsCompleted(final long siteId, final int requestCode, Bundle extra)
    {
        if (extra != null)
        {
            switch (requestCode)
            {
                case REQUEST_GET_ALARM_LIST:
                    final String callbackFunction = extra.getString(REQUEST_GET_ALARM_LIST_CALLBACK);
                    getAlarmList(siteId, callbackFunction);
                    break;
                case REQUEST_GET_TAG_VALUE_LIST:
                    ArrayList<Integer> tagIdList = (ArrayList<Integer>) extra.getSerializable(REQUEST_GET_TAG_VALUE_LIST_ID);
                    String callbackFunction2 = extra.getString(REQUEST_GET_TAG_VALUE_LIST_CALLBACK);
                    getTagValueList(siteId, tagIdList, callbackFunction2);
                    break;
                case REQUEST_SET_TAG_VALUE_LIST:
                    HashMap<Integer, String> tagIdToValue = (HashMap<Integer, String>) extra.getSerializable(REQUEST_SET_TAG_VALUE_LIST_ID);
                    String callbackFunction3 = extra.getString(REQUEST_SET_TAG_VALUE_LIST_CALLBACK);
                    setTagValueList(siteId, tagIdToValue, callbackFunction3);
                    break;
                case REQUEST_GET_USER_STATUS_LIST:
                    String callbackFunction4 = extra.getString(REQUEST_GET_USER_STATUS_LIST_CALLBACK);
                    getUserStatusList(siteId, callbackFunction4);
                    break;
                case REQUEST_GET_USER_STATUS:
                    final String callbackFunction5 = extra.getString(REQUEST_GET_USER_STATUS_CALLBACK);
                    getUserStatus(siteId, callbackFunction5);
                    break;
                case REQUEST_SET_USER_STATUS:
                    final int userStatusId = extra.getInt(REQUEST_SET_USER_STATUS_ID);
                    final String callbackFunction6 = extra.getString(REQUEST_SET_USER_STATUS_CALLBACK);
                    setUserStatus(siteId, userStatusId, callbackFunction6);
                    break;
                case REQUEST_EXECUTE_COMMAND:
                    final String name = extra.getString(REQUEST_EXECUTE_COMMAND_NAME);
                    final String callbackFunction7= extra.getString(REQUEST_EXECUTE_COMMAND_CALLBACK);
                    executeCommand(siteId, name, callbackFunction7);
                    break;
                default:
                    Log.warn("Request unknown");
                    break;
            }
        }
        super.onLoginIsCompleted(siteId, requestCode, extra);
    }

    /**
     * Drives the page's edit mode: the page is told when editing starts, and when it ends whether
     * the changes should be kept. Only the done item sets _saveChange, so leaving the mode any
     * other way reports false.
     */
    private class EditAction implements ActionMode.Callback
    {
        /**
         * Private variables.
         */
        private boolean _saveChange;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            mode.getMenuInflater().inflate(R.menu.web_action, menu);
            return true;
        }
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
            // The flag is reset here, not in onCreateActionMode; returning false reports that the
            // menu was not changed. This method can run again whenever the mode is invalidated,
            // and each run calls onEditStart again.
            _saveChange = false;
            callJavaScript("onEditStart");
            return false;
        }
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item)
        {
            if (item.getItemId() == R.id.done_item)
            {
                // The flag has to be set before finish, because finish leads to
                // onDestroyActionMode, which reads it.
                _saveChange = true;
                mode.finish();
                return true;
            }
            else
            {
                Log.warn("Item unknown");
                return false;
            }
        }
        @Override
        public void onDestroyActionMode(ActionMode mode)
        {
            // Sends the choice to the page as a boolean literal, for example onEditEnd(true) after
            // done.
            callJavaScript("onEditEnd", _saveChange);
        }
    }

    /**
     * Object the page's script sees as AlertMobileJS. Each method forwards to the fragment with
     * the site id fixed at construction and wraps the work in a try block that logs the exception
     * and shows its message in a long toast, so no Java exception reaches the script. Methods
     * ending in Local return a value right away; the others return nothing and answer later
     * through the named callback function.
     */
    public class AlertMobileJS
    {
        /**
         * Private variables.
         */
        private final Logger Log = LogManager.getLogger(AlertMobileJS.class);
        /**
         * Activity given at construction, used only for toasts from alert; the error toasts use
         * getActivity() at the time of the failure instead.
         */
        private final Context _context;
        private final long _siteId;

        public AlertMobileJS(Context context, long siteId)
        {
            _context = context;
            _siteId = siteId;
        }
        /**
         * Lets the page show or hide the edit menu item.
         */
        @JavascriptInterface
        public void canEdit(boolean canEdit)
        {
            try
            {
                WebFragment.this.canEdit(canEdit);
            } catch (Exception exception)
            {
                Log.error(exception);
                Toast.makeText(getActivity(), exception.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        /**
         * Lets the page show or hide the refresh menu item.
         */
        @JavascriptInterface
        public void canRefresh(boolean canRefresh)
        {
            try
            {
                WebFragment.this.canRefresh(canRefresh);
            } catch (Exception exception)
            {
                Log.error(exception);
                Toast.makeText(getActivity(), exception.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        /**
         * Shows the page's message as a long toast, since the page calls this in place of a
         * browser alert; entry and exit are logged at debug level.
         */
        @JavascriptInterface
        public void alert(String message)
        {
            Log.debug("->alert(" + message + ")");
            try
            {
                Toast.makeText(_context, message, Toast.LENGTH_LONG).show();
            } catch (Exception exception)
            {
                Log.error(exception);
                Toast.makeText(getActivity(), exception.getMessage(), Toast.LENGTH_LONG).show();
            }
            Log.debug("<-alert");
        }
        /**
         * Opens another page; a relative path is resolved under the web page root by the fragment.
         */
        @JavascriptInterface
        public void navigateTo(String url)
        {
            try
            {
                WebFragment.this.navigateTo(url);
            } catch (Exception exception)
            {
                Log.error(exception);
                Toast.makeText(getActivity(), exception.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        /**
         * Returns the cached active alarms as JSON, or an empty string when reading or serializing
         * fails, so the page has to handle that case.
         */
        @JavascriptInterface
        public String getAlarmListLocal()
        {
            Log.debug("->getAlarmListLocal()");

            String alarmListStr;
            try
            {
                List<Alarm> alarmList = WebFragment.this.getAlarmListLocal(_siteId);
                alarmListStr = JsonUtils.toJson(alarmList);
            } catch (Exception exception)
            {
                Log.error(exception);
                Toast.makeText(getActivity(), exception.getMessage(), Toast.LENGTH_LONG).show();
                alarmListStr = "";
            }

            Log.debug("<-getAlarmListLocal return " + alarmListStr);
            return alarmListStr;
        }
        /**
         * Starts a fetch of the site's alarms; the JSON list arrives later through the named
         * callback function.
         */
        @JavascriptInterface
        public void getAlarmList(final String callbackFunction)
        {
            Log.debug("->getPagingCollection(" + callbackFunction + ")");
            try
            {
                WebFragment.this.getAlarmList(_siteId, callbackFunction);
            } catch (Exception exception)
            {
                Log.error(exception);
                Toast.makeText(getActivity(), exception.getMessage(), Toast.LENGTH_LONG).show();
            }
            Log.debug("<-getPagingCollection");
        }
        /**
         * Takes the tag ids as a JSON array and returns the cached values as JSON. On failure it
         * returns null, unlike the alarm and status list methods, which return an empty string.
         */
        @JavascriptInterface
        public String getTagValueListLocal(String tagIdListStr)
        {
            Log.debug("->getTagValueListLocal(" + tagIdListStr + ")");

            String value = null;
            try
            {
                value = JsonUtils.toJson(WebFragment.this.getTagValueListLocal(_siteId, toTagIdList(tagIdListStr)));
            } catch (Exception exception)
            {
                Log.error(exception);
                Toast.makeText(getActivity(), exception.getMessage(), Toast.LENGTH_LONG).show();
            }

            Log.debug("<-getTagValueListLocal return " + value);
            return value;
        }
        /**
         * Same id list format as getTagValueListLocal, but the values come from the site and
         * arrive later through the callback; a malformed list throws while parsing, and no request
         * is sent.
         */
        @JavascriptInterface
        public void getTagValueList(String tagIdListStr, String callbackFunction)
        {
            Log.debug("->getTagValueList(" + tagIdListStr + ", " + callbackFunction + ")");
            try
            {
                WebFragment.this.getTagValueList(_siteId, toTagIdList(tagIdListStr), callbackFunction);
            } catch (Exception exception)
            {
                Log.error(exception);
                Toast.makeText(getActivity(), exception.getMessage(), Toast.LENGTH_LONG).show();
            }
            Log.debug("<-getTagValueList");
        }
        /**
         * The page gives the tag ids as a JSON array, e.g. [101,102].
         */
        private ArrayList<Integer> toTagIdList(String tagIdListStr)
        {
            // The anonymous TypeToken subclass keeps the generic type ArrayList of Integer at run
            // time, which a plain class literal would lose.
            return JsonUtils.fromJson(tagIdListStr, new TypeToken<ArrayList<Integer>>(){}.getType());
        }
        /**
         * Takes a JSON array of objects with Key and Value members and sends them to the site as
         * one map. A list that parses to null still sends an empty map, and duplicate keys keep
         * the last value.
         */
        @JavascriptInterface
        public void setTagValueList(String tagValuePairListStr, String callbackFunction)
        {
            Log.debug("->setTagValueList(" + tagValuePairListStr + ", " + callbackFunction + ")");
            try
            {
                HashMap<Integer, String> tagIdToValue = new HashMap<>();

                Type typeOfT = new TypeToken<ArrayList<Object>>(){}.getType();
                // With Object elements, each JSON object arrives as a LinkedTreeMap; elements that
                // are not objects are skipped by the check below.
                ArrayList<Object> tagValuePairList = (ArrayList<Object>) JsonUtils.fromJson(tagValuePairListStr, typeOfT);
                if (tagValuePairList != null)
                {
                    for (Object tagValuePair : tagValuePairList)
                    {
                        if (tagValuePair instanceof LinkedTreeMap)
                        {
                            LinkedTreeMap linkedTreeMap = (LinkedTreeMap)tagValuePair;
                            // Defaults used when a member is missing or cannot be read: an object
                            // without a usable Key is stored under tag id 0, and one without Value
                            // maps to null.
                            Integer key = 0;
                            String value = null;
                            Iterator iterator = linkedTreeMap.keySet().iterator();
                            while (iterator.hasNext())
                            {
                                Object objectKey = iterator.next();
                                if (objectKey.equals("Key"))
                                {
                                    try
                                    {
                                        // Numbers come through as decimals, hence parseDouble and
                                        // the cast: 101 arrives as 101.0 and becomes 101, while
                                        // 1.9 is truncated to 1. A non-numeric key is logged and
                                        // leaves 0.
                                        key = (int)Double.parseDouble(linkedTreeMap.get(objectKey).toString());
                                    } catch (Exception exception)
                                    {
                                        Log.error(exception);
                                    }
                                }
                                else if (objectKey.equals("Value"))
                                {
                                    try
                                    {
                                        // A non-string value is stored by its string form; a JSON
                                        // null makes toString throw, which is logged and leaves
                                        // the value null.
                                        value = linkedTreeMap.get(objectKey).toString();
                                    } catch (Exception exception)
                                    {
                                        Log.error(exception);
                                    }
                                }
                            }
                            tagIdToValue.put(key, value);
                        }
                    }
                }
                WebFragment.this.setTagValueList(_siteId, tagIdToValue, callbackFunction);
            } catch (Exception exception)
            {
                Log.error(exception);
                Toast.makeText(getActivity(), exception.getMessage(), Toast.LENGTH_LONG).show();
            }
            Log.debug("<-setTagValueList");
        }
        /**
         * Returns the cached user statuses as JSON, or an empty string when reading or serializing
         * fails.
         */
        @JavascriptInterface
        public String getUserStatusListLocal()
        {
            Log.debug("->getUserStatusListLocal()");

            String userStatusListStr;
            try
            {
                List<UserStatus> userStatusList = WebFragment.this.getUserStatusListLocal(_siteId);
                userStatusListStr = JsonUtils.toJson(userStatusList);
            } catch (Exception exception)
            {
                Log.error(exception);
                Toast.makeText(getActivity(), exception.getMessage(), Toast.LENGTH_LONG).show();
                userStatusListStr = "";
            }

            Log.debug("<-getUserStatusListLocal return " + userStatusListStr);
            return userStatusListStr;
        }
        /**
         * Starts a fetch of the site's user statuses; the JSON list arrives later through the
         * named callback function.
         */
        @JavascriptInterface
        public void getUserStatusList(String callbackFunction)
        {
            Log.debug("->getUserStatusList(" + callbackFunction + ")");
            try
            {
                WebFragment.this.getUserStatusList(_siteId, callbackFunction);
            } catch (Exception exception)
            {
                Log.error(exception);
                Toast.makeText(getActivity(), exception.getMessage(), Toast.LENGTH_LONG).show();
            }
            Log.debug("<-getUserStatusList");
        }
        /**
         * Returns the cached current status id, or 0 when reading it fails.
         */
        @JavascriptInterface
        public int getUserStatusLocal()
        {
            Log.debug("->getUserStatusLocal()");

            int userStatusId = 0;

            try
            {
                userStatusId = WebFragment.this.getUserStatusLocal(_siteId);
            } catch (Exception exception)
            {
                Log.error(exception);
                Toast.makeText(getActivity(), exception.getMessage(), Toast.LENGTH_LONG).show();
            }

            Log.debug("<-getUserStatusLocal return " + userStatusId);

            return userStatusId;
        }
        /**
         * Starts a fetch of the current status id; the callback gets the id, or null when the
         * event is null.
         */
        @JavascriptInterface
        public void getUserStatus(String callbackFunction)
        {
            Log.debug("->getUserStatus(" + callbackFunction + ")");

            try
            {
                WebFragment.this.getUserStatus(_siteId, callbackFunction);
            } catch (Exception exception)
            {
                Log.error(exception);
                Toast.makeText(getActivity(), exception.getMessage(), Toast.LENGTH_LONG).show();
            }

            Log.debug("<-getUserStatus");
        }
        /**
         * The id comes in as text; a value parseInt rejects is logged and shown, no request is
         * sent, and the callback is never called.
         */
        @JavascriptInterface
        public void setUserStatus(String userStatusIdStr, String callbackFunction)
        {
            Log.debug("->setUserStatus(" + userStatusIdStr + ", " + callbackFunction + ")");

            try
            {
                int userStatusId = Integer.parseInt(userStatusIdStr);
                WebFragment.this.setUserStatus(_siteId, userStatusId, callbackFunction);
            } catch (Exception exception)
            {
                Log.error(exception);
                Toast.makeText(getActivity(), exception.getMessage(), Toast.LENGTH_LONG).show();
            }

            Log.debug("<-setUserStatus");
        }
        /**
         * Starts the named command on the site; its result, or null, arrives later through the
         * callback.
         */
        @JavascriptInterface
        public void executeCommand(String name, String callbackFunction)
        {
            Log.debug("->executeCommand(" + name + ", " + callbackFunction + ")");

            try
            {
                WebFragment.this.executeCommand(_siteId, name, callbackFunction);
            } catch (Exception exception)
            {
                Log.error(exception);
                Toast.makeText(getActivity(), exception.getMessage(), Toast.LENGTH_LONG).show();
            }

            Log.debug("<-executeCommand");
        }
    }
}
