/*
 * Shows the tags of one tag group on one site in a table, reads their current values from the
 * server and writes new values back. onResume points the data source at the site and group and
 * reloads the table. The refresh menu item and refreshData collect the listed tag IDs for
 * getTagValueList. A long press opens ChangeTagValueActivity, and its result flows through
 * onActivityResult and onChangeTagValueResult into setTagValueList, which calls refreshData on
 * success. Each server call that hits a ConnectException or LoginException stores its arguments in
 * a Bundle under a request code and calls connect or login; onConnectCompleted and
 * onLoginIsCompleted then replay the call from that Bundle.
 */
package com.zalveren.alert.mobile.v2.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.zalveren.alert.mobile.sdk.entities.Tag;
import com.zalveren.alert.mobile.sdk.events.ExecuteCommandListAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.events.GetOrSetTagValueListAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.events.GetTagListAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.interfaces.ExecuteCommandListCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.GetOrSetTagValueListCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.GetTagListCompleted;
import com.zalveren.alert.mobile.sdk.tasks.ExecuteCommandListAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.GetTagListForTagGroupAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.GetTagValueListAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.SetTagValueListAsyncTask;
import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.activities.ChangeTagValueActivity;
import com.zalveren.alert.mobile.v2.datasources.TagTableViewDataSource;
import com.zalveren.alert.mobile.v2.delegates.TagTableViewDelegate;
import com.zalveren.alert.mobile.v2.entities.Site;
import com.zalveren.alert.mobile.v2.managers.SiteManager;
import com.zalveren.alert.mobile.v2.managers.TagManager;
import com.jalvero.atableview.foundation.NSIndexPath;
import com.jalvero.atableview.view.ATableView;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.List;

import javax.security.auth.login.LoginException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TagListFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    

    private static final Logger Log = LogManager.getLogger(TagListFragment.class);

    /**
     * Request code for startActivityForResult, checked in onActivityResult to recognise the
     * ChangeTagValueActivity result.
     */
    private static final int REQUEST_CHANGE_TAG_VALUE = 1;
    /**
     * Codes 2 to 5 tell onConnectCompleted and onLoginIsCompleted which server call to replay, and
     * each is paired with the Bundle key that holds that call's arguments.
     */
    private static final int REQUEST_GET_TAG_LIST = 2;
    private static final String REQUEST_GET_TAG_LIST_TAG_GROUP_ID = "REQUEST_GET_TAG_LIST_TAG_GROUP_ID";
    private static final int REQUEST_GET_TAG_VALUE_LIST = 3;
    private static final String REQUEST_GET_TAG_VALUE_LIST_ID = "REQUEST_GET_TAG_VALUE_LIST_ID";
    private static final int REQUEST_SET_TAG_VALUE_LIST = 4;
    private static final String REQUEST_SET_TAG_VALUE_LIST_ID = "REQUEST_SET_TAG_VALUE_LIST_ID";
    private static final int REQUEST_EXECUTE_COMMAND = 5;
    private static final String REQUEST_EXECUTE_COMMAND_LIST = "REQUEST_EXECUTE_COMMAND_LIST";


    /**
     * Item id of the single context-menu entry, added in onCreateContextMenu and matched in
     * onContextItemSelected.
     */
    private static final int CHANGE_TAG_VALUE_ID = 0;

    private ATableView _tableView;
    private TagTableViewDataSource _dataSource;
    
    /**
     * Both are filled from the fragment arguments in onCreateView and default to 0 when the key is
     * absent.
     */
    private long _siteId;
    private int _tagGroupId;

    /**
     * The IDs go into the argument Bundle rather than fields so the framework can restore them
     * when it recreates the fragment; the keys must match the ones read in onCreateView.
     */
    public static TagListFragment newInstance(long siteId, int tagGroupId) {
        TagListFragment fragment = new TagListFragment();

        Bundle args = new Bundle();
        args.putLong("TAB_SITE_ID", siteId);        
        args.putInt("TAB_TAG_GROUP_ID", tagGroupId);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Fragments need a public no-argument constructor so the framework can re-instantiate them;
     * values travel through newInstance's arguments instead.
     */
    public TagListFragment() {
        super();
    }

    

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tag_list, container, false);

        // Read on every view creation, so the IDs always come from the same arguments written by
        // newInstance.
        _siteId = getArguments().getLong("TAB_SITE_ID", 0);
        _tagGroupId = getArguments().getInt("TAB_TAG_GROUP_ID",0);

        // If building the table fails, the error is only logged and the inflated layout is
        // returned without a table inside it.
        try {
            _tableView = new ATableView(ATableView.ATableViewStyle.Plain,getActivity());
            _dataSource = new TagTableViewDataSource(getActivity());
            _tableView.setDataSource(_dataSource);
            _tableView.setDelegate(new TagTableViewDelegate(getActivity()));            
            // A long press on a tag offers to change its value (see onCreateContextMenu).
            registerForContextMenu(_tableView);

            FrameLayout frameLayout = view.findViewById(R.id.content);
            frameLayout.addView(_tableView);
        }
        catch(Exception e) {
            Log.error(e);
        }

        return view;
    }

    

    

    @Override
    public void onResume() {
        super.onResume();        

        // Site and group are pushed into the data source before updateDisplay, so its reload loads
        // the tags of this fragment's group.
        _dataSource.setSiteId(_siteId);
        _dataSource.setTagGroupParentId(_tagGroupId);

        updateDisplay();
    }

    

    

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps items from the activity or an earlier inflation from piling up
        // beside this fragment's menu.
        menu.clear();
        inflater.inflate(R.menu.tag_list, menu);
        
        try
        {            
            MenuItem refreshItem = menu.findItem(R.id.refresh_item);            
            MenuItem disconnectItem = menu.findItem(R.id.menu_item);
            
            // Refresh is always offered.
            refreshItem.setVisible(true);            

            // The second item is shown only while the site exists and reports a logged-in session;
            // an unknown site hides it.
            Site site = SiteManager.getInstance().getSite(_siteId);            
            if(site != null) {                
                disconnectItem.setVisible(site.isLogged());
            }
            else {
                disconnectItem.setVisible(false);
            }
            
        }
        catch(Exception e)
        {
            Log.error(e);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.refresh_item:
                // Collects IDs of the non-null tags in list order. For example, tags [7, null, 9]
                // give [7, 9]; an empty list makes getTagValueList return without doing anything.
                ArrayList<Integer> tagIdList = new ArrayList<>();
                List<Tag> tagList = _dataSource.getTagList();
                for(Tag tag : tagList) {                    
                    if(tag != null) {
                        tagIdList.add(tag.getId());                 
                    }
                }                
                getTagValueList(_siteId,tagIdList);
                return true;
            case R.id.disconnect_item:
                // disconnect is inherited from the base fragment.
                disconnect(_siteId);
                return true;
            default:
                Log.warn("Item unknown");
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the tag-value editor's result is handled here; every other request code goes to the
        // base class.
        if (requestCode == REQUEST_CHANGE_TAG_VALUE) {
            onChangeTagValueResult(resultCode, data);
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The entry is added after super, so any items the base class adds come first.
        menu.add(0, CHANGE_TAG_VALUE_ID, 0, getString(R.string.change_value));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        
        switch (item.getItemId()) {
            case CHANGE_TAG_VALUE_ID:
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                // Converts the flat list position into a section and row through the table's
                // internal adapter; only section 0 holds tags, and its row indexes the data
                // source's tag list.
                NSIndexPath indexPath = _tableView.getInternalAdapter().getIndexPath(info.position);
                if (indexPath != null && indexPath.getSection() == 0) {
                    Tag tag = _dataSource.getTagList().get(indexPath.getRow());
                    if (tag != null) {
                        Intent intent = new Intent(getActivity(), ChangeTagValueActivity.class);
                        // Id, name and current value go to the editor; it must return the id and
                        // new value under the same id and value keys that onChangeTagValueResult
                        // reads.
                        intent.putExtra("CHANGE_TAG_VALUE_TAG_ID", tag.getId());
                        intent.putExtra("CHANGE_TAG_VALUE_TAG_NAME", tag.getName());
                        intent.putExtra("CHANGE_TAG_VALUE_TAG_VALUE", tag.getValue());
                        startActivityForResult(intent, REQUEST_CHANGE_TAG_VALUE);
                    }
                }
                // The click is consumed even when no tag matched the pressed row.
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    

    

   

    
    /**
     * Replays the server call that failed for lack of a connection, using the arguments saved in
     * the Bundle. With a null Bundle nothing is replayed, but the base class is still notified
     * after the switch. Unknown codes are only logged. A new request code must be added both here
     * and in onLoginIsCompleted.
     */
    protected void onConnectCompleted(long siteId, int request, Bundle bundle) {
        if(bundle != null) {
            switch (request) {
                case REQUEST_GET_TAG_LIST:
                    int tagGroupId = bundle.getInt(REQUEST_GET_TAG_LIST_TAG_GROUP_ID);
                    getTagList(siteId,tagGroupId);
                    break;
                case REQUEST_GET_TAG_VALUE_LIST:
                    // The unchecked cast relies on getTagValueList having stored an
                    // ArrayList<Integer> under this key.
                    ArrayList<Integer> tagIdList = (ArrayList<Integer>) bundle.getSerializable(REQUEST_GET_TAG_VALUE_LIST_ID);
                    getTagValueList(siteId,tagIdList);
                    break;
                case REQUEST_SET_TAG_VALUE_LIST:
                    HashMap<Integer, String> tagIdToValue = (HashMap<Integer, String>) bundle.getSerializable(REQUEST_SET_TAG_VALUE_LIST_ID);
                    setTagValueList(siteId,tagIdToValue);
                    break;
                case REQUEST_EXECUTE_COMMAND:
                    ArrayList<String> commandList = (ArrayList<String>) bundle.getSerializable(REQUEST_EXECUTE_COMMAND_LIST);
                    executeCommandList(siteId,commandList);
                    break;
                default:
                    Log.warn("Request unknown");                    
                    break;
            }
        }

        super.onConnectCompleted(siteId,request,bundle);
    }

    
    /**
     * Same dispatch as onConnectCompleted, run after a login finishes, so a call rejected with
     * LoginException is retried with its original arguments.
     */
    protected void onLoginIsCompleted(long siteId, int request, Bundle bundle) {
        if(bundle != null) {
            switch (request) {
                case REQUEST_GET_TAG_LIST:
                    int tagGroupId = bundle.getInt(REQUEST_GET_TAG_LIST_TAG_GROUP_ID);
                    getTagList(siteId,tagGroupId);
                    break;
                case REQUEST_GET_TAG_VALUE_LIST:
                    ArrayList<Integer> tagIdList = (ArrayList<Integer>) bundle.getSerializable(REQUEST_GET_TAG_VALUE_LIST_ID);
                    getTagValueList(siteId,tagIdList);
                    break;
                case REQUEST_SET_TAG_VALUE_LIST:
                    HashMap<Integer, String> tagIdToValue = (HashMap<Integer, String>) bundle.getSerializable(REQUEST_SET_TAG_VALUE_LIST_ID);
                    setTagValueList(siteId,tagIdToValue);
                    break;
                case REQUEST_EXECUTE_COMMAND:
                    ArrayList<String> commandList = (ArrayList<String>) bundle.getSerializable(REQUEST_EXECUTE_COMMAND_LIST);
                    executeCommandList(siteId,commandList);
                    break;
                default:
                    Log.warn("Request unknown");                    
                    break;
            }
        }

        super.onLoginIsCompleted(siteId, request, bundle);
    }

    

    

    /**
     * Acts only when the refreshed site is this fragment's site, then re-reads the values of every
     * listed tag. It is also called after a successful value write.
     */
    @Override
    public void refreshData(long siteId) {
        super.refreshData(siteId);

        if(siteId == _siteId){
            ArrayList<Integer> tagIdList = new ArrayList<>();
            List<Tag> tagList = _dataSource.getTagList();
            for(Tag tag : tagList) {                    
                if(tag != null) {
                    tagIdList.add(tag.getId());                 
                }
            }                
            getTagValueList(_siteId,tagIdList);
        }
    }

    

    

    /**
     * Clicks are not handled.
     */
    public void onClick(View v) {
        
    }
    
    

    private void updateDisplay() {

        // The data source reloads its model first so that the table's reloadData redraws from
        // fresh data.
        _dataSource.reloadData();
        _tableView.reloadData();
    }

    

    /**
     * Sends the value entered in ChangeTagValueActivity; setTagValueList re-reads the values once
     * the server has answered.
     */
    private void onChangeTagValueResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            HashMap<Integer, String> tagIdToValue = new HashMap<>();
            // A missing id extra becomes 0, and a missing value extra becomes null in the map.
            tagIdToValue.put(data.getIntExtra("CHANGE_TAG_VALUE_TAG_ID", 0), data.getStringExtra("CHANGE_TAG_VALUE_TAG_VALUE"));
            setTagValueList(_siteId, tagIdToValue);
        }
    }

    

    /**
     * Sends the tag values to the site; an unknown site returns silently. The callback hops to the
     * UI thread because it shows errors and refreshes the table. If the fragment has no activity
     * any more, the result is dropped. On success refreshData uses the fragment's own _siteId, not
     * the siteId parameter.
     */
    private void setTagValueList(long siteId, HashMap<Integer,String> tagIdToValue) {
        try {
            Site site = SiteManager.getInstance().getSite(siteId);
            if(site == null) {
                return;
            }

            SetTagValueListAsyncTask task = site.setTagValueListAsync(getActivity(), tagIdToValue, new GetOrSetTagValueListCompleted() {
                @Override
                public void onGetOrSetTagValueListCompleted(Object sender, GetOrSetTagValueListAsyncCompletedEventArgs e) {

                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                               if(e.getError() != null) {
                                   showError(e.getError());
                               }
                               else {
                                   refreshData(_siteId);
                               }
                            }
                        });
                    }
                }
            }, null);

            // The site may return no task, in which case nothing is sent.
            if(task != null) {
                task.execute();
            }
        }
        catch(ConnectException e) {
            // The map is kept in the Bundle so onConnectCompleted can call setTagValueList again
            // with the same values once connected.
            Bundle bundle = new Bundle();
            bundle.putSerializable(REQUEST_SET_TAG_VALUE_LIST_ID,tagIdToValue);
            connect(siteId, REQUEST_SET_TAG_VALUE_LIST,bundle);
        }
        catch(LoginException e) {
            // Same as the connection case, but the call is replayed from onLoginIsCompleted after
            // login.
            Bundle bundle = new Bundle();
            bundle.putSerializable(REQUEST_SET_TAG_VALUE_LIST_ID,tagIdToValue);
            login(siteId, REQUEST_SET_TAG_VALUE_LIST,bundle);
        }
        catch(Exception e) {
            // Any other failure is logged and shown to the user, with no retry.
            Log.error(e);
            showError(e);
        }
    }

    private void executeCommandList(long siteId, ArrayList<String> commandList) {
        try {
            // A null or empty list returns before the site lookup, so no task is created.
            if(commandList == null || commandList.isEmpty()) {
                return;
            }

            Site site = SiteManager.getInstance().getSite(siteId);
            if(site == null) {
                return;
            }

            // On success nothing is refreshed; only an error reaches the user.
            ExecuteCommandListAsyncTask task = site.executeCommandList(getActivity(), commandList, new ExecuteCommandListCompleted() {
                @Override
                public void onExecuteCommandListCompleted(Object sender, ExecuteCommandListAsyncCompletedEventArgs e) {

                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                if(e.getError() != null) {
                                    showError(e.getError());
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
        catch(ConnectException e) {
            Bundle bundle = new Bundle();
            bundle.putSerializable(REQUEST_EXECUTE_COMMAND_LIST,commandList);
            connect(siteId, REQUEST_EXECUTE_COMMAND,bundle);
        }
        catch(LoginException e) {
            Bundle bundle = new Bundle();
            bundle.putSerializable(REQUEST_EXECUTE_COMMAND_LIST,commandList);
            login(siteId, REQUEST_EXECUTE_COMMAND,bundle);
        }
        catch(Exception e) {
            Log.error(e);
            showError(e);
        }
    }

    

    /**
     * Loads the tags of one group and replaces the data source contents: it clears first, then
     * adds each returned tag. A tag whose add throws is logged and skipped, so the rest still
     * load. The table is redrawn once at the end. On ConnectException or LoginException the group
     * id is saved and the load is replayed after connect or login.
     */
    public void getTagList(long siteId, int tagGroupId)
    {
        try {
            Site site = SiteManager.getInstance().getSite(siteId);
            if(site == null) {
                return;
            }

            // tagGroupId is passed both as the request argument and as the final argument.
            GetTagListForTagGroupAsyncTask task = site.getTagListAsync(getActivity(), tagGroupId, new GetTagListCompleted() {
                @Override
                public void onGetTagListCompleted(Object sender, GetTagListAsyncCompletedEventArgs e) {

                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                               // A null event is ignored here, unlike the value callbacks, which
                               // read e directly.
                               if(e != null) {
                                   if(e.getError() != null) {
                                       showError(e.getError());
                                   }
                                   else {

                                       if (_dataSource != null) {
                                           _dataSource.clear();
                                           for (Tag tag : e.getTagList()) {
                                               try {
                                                   _dataSource.add(tag);
                                               }
                                               catch (Exception ex) {
                                                   Log.error(ex);
                                               }
                                           }
                                       }

                                       // Runs even when the data source is null, redrawing
                                       // whatever the table already has.
                                       _tableView.reloadData();
                                   }
                               }
                            }
                        });
                    }
                }
            }, tagGroupId);

            if(task != null) {
                task.execute();
            }
        }
        catch(ConnectException e) {
            Bundle bundle = new Bundle();
            bundle.putInt(REQUEST_GET_TAG_LIST_TAG_GROUP_ID,tagGroupId);
            connect(siteId, REQUEST_GET_TAG_LIST,bundle);
        }
        catch(LoginException e) {
            Bundle bundle = new Bundle();
            bundle.putInt(REQUEST_GET_TAG_LIST_TAG_GROUP_ID,tagGroupId);
            login(siteId, REQUEST_GET_TAG_LIST,bundle);
        }
        catch(Exception e) {
            Log.error(e);
            showError(e);
        }
    }

    /**
     * Re-reads values for the given tag IDs; a null or empty list or an unknown site returns
     * without a request.
     */
    public void getTagValueList(long siteId, ArrayList<Integer> tagIdList)
    {
        try {
            if(tagIdList == null || tagIdList.isEmpty()) {
                return;
            }

            Site site = SiteManager.getInstance().getSite(siteId);
            if(site == null) {
                return;
            }

            // Each returned id-to-value pair is applied to the tag held by TagManager for this
            // fragment's _siteId, then pushed into the data source. For example, {7: "12.5", 9:
            // "OFF"}, where TagManager has no tag 9, updates tag 7, skips 9, and ends in one table
            // reload.
            GetTagValueListAsyncTask task = site.getTagValueListAsync(getActivity(), tagIdList, new GetOrSetTagValueListCompleted() {
                @Override
                public void onGetOrSetTagValueListCompleted(Object sender, GetOrSetTagValueListAsyncCompletedEventArgs e) {

                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                               if(e.getError() != null) {
                                   showError(e.getError());
                               }
                               else if(e.getTagIdToValue() != null) {                                                                   
                                   for(Map.Entry<Integer,String> entry : e.getTagIdToValue().entrySet()) {
                                       try {
                                           Tag tag = TagManager.getInstance().getTag(_siteId,entry.getKey());   
                                           if(tag != null) {                                               
                                               tag.setValue(entry.getValue());
                                               _dataSource.update(tag);
                                           }                                           
                                       }
                                       catch(Exception ex) {
                                           Log.error(ex);
                                       }
                                   }

                                   _tableView.reloadData();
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
        catch(ConnectException e) {
            Bundle bundle = new Bundle();
            // ArrayList is Serializable, which is why it can be stored here and cast back in the
            // replay handlers.
            bundle.putSerializable(REQUEST_GET_TAG_VALUE_LIST_ID,tagIdList);
            connect(siteId, REQUEST_GET_TAG_VALUE_LIST,bundle);
        }
        catch(LoginException e) {
            Bundle bundle = new Bundle();
            bundle.putSerializable(REQUEST_GET_TAG_VALUE_LIST_ID,tagIdList);
            login(siteId, REQUEST_GET_TAG_VALUE_LIST,bundle);
        }
        catch(Exception e) {
            Log.error(e);
            showError(e);
        }
    }



    


    

       

    

    

    

  

    /**
     * Row taps do nothing; values are changed through the long-press context menu.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
        
    }
}
