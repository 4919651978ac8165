/*
 * Shows one level of a site's tag-group tree in a table and lets the user drill down, opening
 * either a deeper list of groups or a list of tags for the tapped group. Rows first come from the
 * groups TagManager already holds for the site and parent, loaded in onResume. A tap checks that
 * same store for child groups and then for tags, and downloads from the site only when both are
 * empty. Downloads go through getTagGroupList and getTagList, which start async tasks on the Site
 * and handle results on the UI thread. When starting a task throws ConnectException or
 * LoginException, the id is kept in a Bundle with a request code, and onConnectCompleted or
 * onLoginIsCompleted use that code to run the same request again.
 */
package com.zalveren.alert.mobile.v2.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zalveren.alert.mobile.sdk.entities.Tag;
import com.zalveren.alert.mobile.sdk.entities.TagGroup;
import com.zalveren.alert.mobile.sdk.events.GetTagGroupListAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.events.GetTagListAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.interfaces.GetTagGroupListCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.GetTagListCompleted;
import com.zalveren.alert.mobile.sdk.tasks.GetTagGroupListFromParentAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.GetTagListForTagGroupAsyncTask;
import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.datasources.TagGroupTableViewDataSource;
import com.zalveren.alert.mobile.v2.delegates.BaseDelegate;
import com.zalveren.alert.mobile.v2.entities.Site;
import com.zalveren.alert.mobile.v2.managers.SiteManager;
import com.zalveren.alert.mobile.v2.managers.TagManager;
import com.jalvero.atableview.foundation.NSIndexPath;
import com.jalvero.atableview.protocol.ATableViewDataSource;
import com.jalvero.atableview.view.ATableView;

import java.io.InvalidObjectException;
import java.net.ConnectException;
import java.util.List;

import javax.security.auth.login.LoginException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Each instance lists the groups whose parent is _tagGroupParentId on site _siteId; both ids come
 * only from the arguments written by newInstance.
 */
public class TagGroupListFragment extends BaseFragment
{
    // ----------------------------------------------
    // STATIC
    // ----------------------------------------------

    private static final String REQUEST_GET_TAG_GROUP_LIST_PARENT_ID = "REQUEST_GET_TAG_GROUP_LIST_PARENT_ID";
    /**
     * These keys hold the id inside the params Bundle given to connect() or login(), and the
     * completion callbacks read the id back under the same key.
     */
    private static final String REQUEST_GET_TAG_LIST_TAG_GROUP_ID = "REQUEST_GET_TAG_LIST_TAG_GROUP_ID";

    /**
     * Request codes passed to connect() and login(). They come back as requestCode in
     * onConnectCompleted and onLoginIsCompleted, which use them to choose the request to run
     * again.
     */
    private static final int REQUEST_GET_TAG_GROUP_LIST = 1;
    private static final int REQUEST_GET_TAG_LIST = 2;

    private static final Logger Log = LogManager.getLogger(TagGroupListFragment.class);

    // ----------------------------------------------
    // ATTRIBUTES
    // ----------------------------------------------

    private long _siteId;

    // The parent identifier of tag groups
    private int _tagGroupParentId;

    private ATableView _tableView;
    /**
     * Holds the rows the table shows; onResume fills it from TagManager, and a refresh result
     * clears and refills it.
     */
    private TagGroupTableViewDataSource _dataSource;

    /**
     * Set only by the refresh menu item. While it is set, a tag group result repopulates this
     * list. While it is clear, the result opens a child fragment or fetches tags. Only a result
     * with an error or a completed refresh clears it.
     */
    private boolean _waitRefresh;

    // ----------------------------------------------
    // CONSTRUCTOR
    // ----------------------------------------------

    public TagGroupListFragment()
    {

    }

    // ----------------------------------------------
    // METHODS
    // ----------------------------------------------

    public static TagGroupListFragment newInstance(long siteId,
                                                   int tagGroupId)
    {
        // The ids travel in the arguments Bundle; the keys written here must match the ones read
        // in onCreateView, which falls back to 0 when a key is absent.
        TagGroupListFragment fragment = new TagGroupListFragment();

        Bundle arguments = new Bundle();
        arguments.putLong("TAB_SITE_ID", siteId);
        arguments.putInt("TAB_TAG_GROUP_ID", tagGroupId);
        fragment.setArguments(arguments);

        return fragment;
    }

    // ----------------------------------------------
    // FRAGMENT
    // ----------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Arguments are read here, so _siteId and _tagGroupParentId are set before onResume passes
        // them to the data source.
        View view = inflater.inflate(R.layout.fragment_tag_group_list, container, false);

        // Retrieve information from parameters
        _siteId = getArguments().getLong("TAB_SITE_ID", 0);
        _tagGroupParentId = getArguments().getInt("TAB_TAG_GROUP_ID", 0);

        // Init table view
        _tableView = new ATableView(ATableView.ATableViewStyle.Plain, getActivity());
        _dataSource = new TagGroupTableViewDataSource(getActivity());
        _tableView.setDataSource(_dataSource);
        // A row tap decides where to go using only data TagManager already holds: child groups
        // first, then tags, and a download only when both lists are empty. A null list from either
        // lookup ends the tap with no action.
        BaseDelegate delegate = new BaseDelegate()
        {
            @Override
            public void didSelectRowAtIndexPath(ATableView _tableView, NSIndexPath indexPath)
            {
                ATableViewDataSource dataSource = _tableView.getDataSource();

                if (dataSource != null)
                {
                    // If the current TableViewDataSource is an instance of TagGroupTableViewDataSource
                    if (dataSource instanceof TagGroupTableViewDataSource)
                    {
                        // The row index is used directly on the data source's list, so the table
                        // rows must be in the same order as getTagGroupList().
                        TagGroup tagGroup = ((TagGroupTableViewDataSource) dataSource).getTagGroupList().get(indexPath.getRow());

                        if (tagGroup != null)
                        {
                            // Check if there are some sub tag-group available
                            try
                            {
                                // The tapped group's id becomes the parent in this lookup, so an
                                // empty result means no child groups are known for it.
                                List<TagGroup> tagGroups = TagManager.getInstance().getTagGroupListBySiteAndParent(_siteId, tagGroup.getId());
                                if (tagGroups != null)
                                {
                                    // No more TagGroup, see available tags
                                    if (tagGroups.isEmpty())
                                    {
                                        List<Tag> tags = TagManager.getInstance().getTagListBySiteAndTagGroup(_siteId, tagGroup.getId());
                                        if (tags != null)
                                        {
                                            // Example: a tapped group with id 7 that has no cached
                                            // children and no cached tags calls
                                            // getTagGroupList(_siteId, 7) with _waitRefresh clear.
                                            // A non-empty download then opens a new list for
                                            // parent 7, and an empty one goes on to getTagList for
                                            // group 7.
                                            if (tags.isEmpty())
                                            {
                                                // DOWNLOAD tag group list
                                                getTagGroupList(_siteId, tagGroup.getId());
                                            } else
                                            {
                                                // SEE DETAILS
                                                TagListFragment tagListFragment = TagListFragment.newInstance(_siteId, tagGroup.getId());
                                                showFragment(tagListFragment);
                                            }
                                        }

                                    } else
                                    {
                                        // SEE DETAILS
                                        TagGroupListFragment tagGroupListFragment = TagGroupListFragment.newInstance(_siteId, tagGroup.getId());
                                        showFragment(tagGroupListFragment);
                                    }
                                }

                            } catch (InvalidObjectException e)
                            {
                                // An InvalidObjectException from either TagManager lookup is only
                                // logged, so the tap opens nothing.
                                Log.error(e);
                            }
                        }
                    }
                }
            }
        };
        _tableView.setDelegate(delegate);

        // Add TableView to content
        FrameLayout content = (FrameLayout) view.findViewById(R.id.content);
        // The table is built in code and placed inside the layout's content frame.
        content.addView(_tableView);

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        try
        {
            // Send parameters to data source
            _dataSource.setSiteId(_siteId);
            // The data source gets the same site and parent ids that select the rows loaded below.
            _dataSource.setTagGroupParentId(_tagGroupParentId);

            // Rows reflect what TagManager holds each time the fragment resumes. Any exception is
            // logged, and the table is then not reloaded.
            List<TagGroup> tagGroups = TagManager.getInstance().getTagGroupListBySiteAndParent(_siteId, _tagGroupParentId);
            _dataSource.addAll(tagGroups);
            _tableView.reloadData();

        } catch (Exception e)
        {
            Log.error(e);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Removing existing items first means only taggroup_list items are present when the
        // visibility rules below run.
        menu.clear();
        inflater.inflate(R.menu.taggroup_list, menu);
        try
        {
            // Get all items
            MenuItem refreshItem = menu.findItem(R.id.refresh_item);
            MenuItem disconnectItem = menu.findItem(R.id.menu_item);

            // Refresh button must be always visible
            refreshItem.setVisible(true);

            // Disconnect button can be invisible if site is NOT connected
            Site site = SiteManager.getInstance().getSite(_siteId);
            // The disconnect item shows only for a known site whose isLogged() is true; an unknown
            // site id hides it. A missing item makes findItem return null, and the resulting
            // exception is logged.
            if (site != null)
            {
                disconnectItem.setVisible(site.isLogged());
            } else
            {
                disconnectItem.setVisible(false);
            }

        } catch (Exception e)
        {
            Log.error(e);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            // Refresh tag group list for the current site
            case R.id.refresh_item:
                // The flag must be set before the request starts, because the UI-thread callback
                // reads it to choose between refilling this table and navigating onward.
                _waitRefresh = true;
                getTagGroupList(_siteId, _tagGroupParentId);
                return true;

            // Disconnect current site from SITE MANAGER
            case R.id.disconnect_item:
                disconnect(_siteId);
                return true;

            default:
                // Ids not handled here go to the base class after a warning.
                Log.warn("Item unknown");
                return super.onOptionsItemSelected(item);
        }
    }

    // ----------------------------------------------
    // BASE FRAGMENT OVERRIDES
    // ----------------------------------------------

    @Override
    protected void onConnectCompleted(long siteId, int requestCode, Bundle params)
    {
        // requestCode is the one given to connect(). With null params there is no id
        // to retry with, so nothing runs again.
        if (params != null)
        {
            // GET result for REQUEST code
            switch (requestCode)
            {
                // Bundle.getInt returns 0 when the key is absent, so params without the parent id
                // retry with parent 0.
                case REQUEST_GET_TAG_GROUP_LIST:
                    // Get TagGroup list
                    getTagGroupList(siteId, params.getInt(REQUEST_GET_TAG_GROUP_LIST_PARENT_ID));
                    break;

                case REQUEST_GET_TAG_LIST:
                    // Get Tag list
                    getTagList(siteId, params.getInt(REQUEST_GET_TAG_LIST_TAG_GROUP_ID));
                    break;

                default:
                    Log.warn("Request unknown");
                    break;
            }
        }

        // The base implementation runs after any retry has been started, whatever the request code
        // or params.
        super.onConnectCompleted(siteId, requestCode, params);
    }

    @Override
    protected void onLoginIsCompleted(long siteId, int requestCode, Bundle params)
    {
        // Like onConnectCompleted, but after a login: the stored request code picks the request to
        // run again with the id kept in params, and null params retry nothing.
        if (params != null)
        {
            // GET result for REQUEST code
            switch (requestCode)
            {
                case REQUEST_GET_TAG_GROUP_LIST:
                    // Get TagGroup list
                    getTagGroupList(siteId, params.getInt(REQUEST_GET_TAG_GROUP_LIST_PARENT_ID));
                    break;

                case REQUEST_GET_TAG_LIST:
                    // Get Tag list
                    getTagList(siteId, params.getInt(REQUEST_GET_TAG_LIST_TAG_GROUP_ID));
                    break;

                default:
                    Log.warn("Request unknown");
                    break;
            }
        }

        super.onLoginIsCompleted(siteId, requestCode, params);
    }

    @Override
    public void refreshData(long siteId)
    {
        super.refreshData(siteId);

        // Only a refresh for this fragment's own site starts a download. _waitRefresh is left as
        // it is, so the result follows whichever branch that flag currently selects.
        if (siteId == this._siteId)
        {
            // GET TagGroup list
            getTagGroupList(_siteId, _tagGroupParentId);
        }
    }

    // ----------------------------------------------
    // PRIVATE METHODS
    // ----------------------------------------------

    /**
     * Get TagGroup list from specified site by parent identifier.
     *
     * @param siteId
     * @param tagGroupParentId
     */
    private void getTagGroupList(final long siteId, final int tagGroupParentId)
    {
        // A site id unknown to SiteManager starts nothing and no callback follows. The task is
        // only created by getTagGroupListFromParentAsync; execute() below starts it, and a null
        // task means no request runs.
        try
        {
            // Get current site
            Site site = SiteManager.getInstance().getSite(siteId);
            if (site != null)
            {
                GetTagGroupListFromParentAsyncTask task = site.getTagGroupListFromParentAsync(getActivity(), tagGroupParentId, new GetTagGroupListCompleted()
                        {
                            @Override
                            public void onGetTagGroupListCompleted(final Object sender,
                                                                   final GetTagGroupListAsyncCompletedEventArgs events)
                            {
                                // Run in UI Thread
                                if (getActivity() != null)
                                    getActivity().runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            // An error clears _waitRefresh and returns early.
                                            if (events.getError() != null)
                                            {
                                                // ERROR
                                                _waitRefresh = false;
                                                showError(events.getError());
                                                return;
                                            }

                                            // If user wants to refresh data
                                            if (_waitRefresh)
                                            {
                                                // Clear the data source
                                                _dataSource.clear();
                                            }

                                            if (sender instanceof Site)
                                            {
                                                // Retrieve sender site
                                                Site site = (Site) sender;
                                                if (site != null)
                                                {
                                                    try
                                                    {
                                                        // Get tag group parent identifier
                                                        int tagGroupParentId = events.getTagGroupParentId();

                                                        // If some tag groups are available
                                                        if (events.getTagGroupList() != null && !events.getTagGroupList().isEmpty())
                                                        {
                                                            // Display them
                                                            for (TagGroup tagGroup : events.getTagGroupList())
                                                            {
                                                                // Groups are added only during a refresh. Otherwise
                                                                // the list only shows that children exist, and the
                                                                // new fragment fills its rows from TagManager in its
                                                                // own onResume.
                                                                if (_waitRefresh) _dataSource.add(tagGroup);
                                                            }

                                                            // If user wants to refresh data, reload table view else display descendants
                                                            if (_waitRefresh)
                                                            {
                                                                _tableView.reloadData();
                                                                // Clearing the flag ends the refresh, so later
                                                                // results started by taps navigate again instead of
                                                                // refilling this table.
                                                                _waitRefresh = false;
                                                            } else
                                                            {
                                                                // With no refresh pending, a non-empty result opens
                                                                // one level deeper, using the returned parent id as
                                                                // the new fragment's parent.
                                                                TagGroupListFragment fragment = newInstance(site.getId(), tagGroupParentId);
                                                                showFragment(fragment);
                                                            }

                                                        }
                                                        // If no tag groups are available
                                                        else
                                                        {
                                                            // If user wants to refresh data, reload table view else download tags
                                                            if (_waitRefresh)
                                                            {
                                                                _tableView.reloadData();
                                                                _waitRefresh = false;
                                                            } else
                                                            {
                                                                // Get tags
                                                                getTagList(site.getId(), tagGroupParentId);

                                                            }
                                                        }

                                                    } catch (Exception e)
                                                    {
                                                        // Failures while handling the result are only
                                                        // logged, and nothing is shown to the user.
                                                        Log.error(e);
                                                    }
                                                }
                                            }
                                        }
                                    });
                            }
                        }, tagGroupParentId);
                if (task != null)
                {
                    task.execute();
                }
            }

        } catch (ConnectException e)
        {
            // A ConnectException means the site must connect first. The parent id is stored with
            // REQUEST_GET_TAG_GROUP_LIST so that onConnectCompleted calls this method again with
            // the same parent.
            Bundle params = new Bundle();
            params.putInt(REQUEST_GET_TAG_GROUP_LIST_PARENT_ID, tagGroupParentId);
            connect(siteId, REQUEST_GET_TAG_GROUP_LIST, params);

        } catch (LoginException e)
        {
            // A LoginException takes the same route through login(), and onLoginIsCompleted
            // handles it afterwards.
            Bundle params = new Bundle();
            params.putInt(REQUEST_GET_TAG_GROUP_LIST_PARENT_ID, tagGroupParentId);
            login(siteId, REQUEST_GET_TAG_GROUP_LIST, params);

        } catch (Exception e)
        {
            // Any other failure is logged and shown to the user, and no retry is scheduled.
            Log.error(e);
            showError(e);
        }
    }

    /**
     * Get tag lists from specified site by tag group identifier.
     *
     * @param siteId
     * @param tagGroupId
     */
    private void getTagList(final long siteId, final int tagGroupId)
    {
        // Same shape as getTagGroupList, but with REQUEST_GET_TAG_LIST and the group id as the
        // stored value. It has no refresh mode: a successful result from a Site sender opens a tag
        // list.
        try
        {
            // Get current site
            Site site = SiteManager.getInstance().getSite(siteId);
            if (site != null)
            {
                GetTagListForTagGroupAsyncTask task = site.getTagListAsync(getActivity(), tagGroupId, new GetTagListCompleted()
                        {
                            @Override
                            public void onGetTagListCompleted(final Object sender,
                                                              final GetTagListAsyncCompletedEventArgs events)
                            {
                                // Run in UI Thread
                                if (getActivity() != null)
                                    getActivity().runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            if (sender instanceof Site)
                                            {
                                                Site site = (Site) sender;
                                                // Null events are ignored; on an error the message
                                                // is shown and nothing opens.
                                                if (events != null)
                                                {
                                                    if (events.getError() != null)
                                                    {
                                                        showError(events.getError());

                                                    } else
                                                    {
                                                        // The group id is read back from the event's user
                                                        // state, not from the captured tagGroupId. A null
                                                        // user state gives 0, and a non-null one must parse
                                                        // as an int; for example, "7" gives group 7.
                                                        int tagGroupId = 0;
                                                        if (events.getUserState() != null)
                                                        {
                                                            tagGroupId = Integer.parseInt(events.getUserState().toString());
                                                        }
                                                        TagListFragment tagListFragment = TagListFragment.newInstance(site.getId(), tagGroupId);
                                                        showFragment(tagListFragment);
                                                    }
                                                }
                                            }
                                        }
                                    });
                            }
                        }, tagGroupId);

                if (task != null)
                {
                    task.execute();
                }
            }

        } catch (ConnectException e)
        {
            Bundle params = new Bundle();
            // Stored under the tag-list key with REQUEST_GET_TAG_LIST, so onConnectCompleted sends
            // the retry to getTagList and not to getTagGroupList.
            params.putInt(REQUEST_GET_TAG_LIST_TAG_GROUP_ID, tagGroupId);
            connect(siteId, REQUEST_GET_TAG_LIST, params);

        } catch (LoginException e)
        {
            Bundle params = new Bundle();
            params.putInt(REQUEST_GET_TAG_LIST_TAG_GROUP_ID, tagGroupId);
            // Login failures retry through onLoginIsCompleted with the same stored group id.
            login(siteId, REQUEST_GET_TAG_LIST, params);

        } catch (Exception e)
        {
            // Any other failure is logged and shown, and no retry is scheduled.
            Log.error(e);
            showError(e);
        }
    }
}
