/*
 * Lists the tag groups of the selected site under one parent group, and moves deeper into the
 * group tree when a row is tapped or a server fetch returns. On resume the table is filled from
 * TagManager's local lists. The refresh menu item and refreshData instead start an asynchronous
 * server fetch through getTagGroupList, whose callback either refills the table or opens the next
 * screen. When a fetch throws ConnectException or LoginException, its request code and id go into
 * a Bundle passed to connect or login, and onConnectCompleted or onLoginIsCompleted replays the
 * same fetch from that Bundle.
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

public class SupervisionFragment extends BaseFragment {
	
	private final static Logger Log = LogManager.getLogger(SupervisionFragment.class);
	
	/**
	 * Request codes pair with the Bundle keys beside them; the two completion callbacks switch on
	 * the code to know which fetch to replay and which key holds its id.
	 */
	private final static int REQUEST_GET_TAG_GROUP_LIST = 1;
	private final static String REQUEST_GET_TAG_GROUP_LIST_PARENT_ID = "REQUEST_GET_TAG_GROUP_LIST_PARENT_ID";
	
	private final static int REQUEST_GET_TAG_LIST = 2;
	private final static String REQUEST_GET_TAG_LIST_TAG_GROUP_ID = "REQUEST_GET_TAG_LIST_TAG_GROUP_ID";

	private long _siteId;
	/**
	 * Nothing in this class assigns it, so it keeps Java's default of 0 wherever it is used as the
	 * parent id.
	 */
	private int _tagGroupParentId;

	/**
	 * When true, the next tag-group result refills this table in place instead of navigating; it
	 * is set only by the refresh menu item and cleared after a successful reload or an error.
	 */
	private boolean _waitRefresh;
	
	private ATableView _tableView;
	private TagGroupTableViewDataSource _dataSource;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_supervision, container, false);

		_tableView = new ATableView(ATableView.ATableViewStyle.Plain, getActivity());
		
		_dataSource = new TagGroupTableViewDataSource(getActivity());
		_tableView.setDataSource(_dataSource);
		
		// A tapped row is resolved from local data first: child groups open a
		// TagGroupListFragment, otherwise tags open a TagListFragment. Only when both local lists
		// are empty is the server asked, through getTagGroupList. A null list from either lookup
		// ends the tap with nothing shown.
		BaseDelegate delegate = new BaseDelegate() {
			public void didSelectRowAtIndexPath(ATableView tableView, NSIndexPath indexPath) {
				ATableViewDataSource dataSource = tableView.getDataSource();
				
				if (dataSource != null && dataSource instanceof TagGroupTableViewDataSource) {
					TagGroupTableViewDataSource adapter = (TagGroupTableViewDataSource)dataSource;
					
					TagGroup tagGroup = adapter.getTagGroupList().get(indexPath.getRow());
					if (tagGroup != null) {
						try {
							 List<TagGroup> tagGroupList = TagManager.getInstance().getTagGroupListBySiteAndParent(_siteId, tagGroup.getId());
							 if (tagGroupList != null) {
								 if (tagGroupList.isEmpty()) {
									 List<Tag> tagList = TagManager.getInstance().getTagListBySiteAndTagGroup(_siteId, tagGroup.getId());
									 if (tagList != null) {
										 if (tagList.isEmpty()) {
											 // Example: tapping group 7 with no local child groups
											 // and no local tags calls getTagGroupList(_siteId,
											 // 7). Unless a refresh is pending, the result then
											 // navigates rather than refilling this table.
											 getTagGroupList(_siteId, tagGroup.getId());
										 } else {
											 TagListFragment fragment = TagListFragment.newInstance(_siteId, tagGroup.getId());
											 showFragment(fragment);
										 }
									 }
								 } else {
									 TagGroupListFragment fragment = TagGroupListFragment.newInstance(_siteId, tagGroup.getId());
									 showFragment(fragment);
								 }
							 }
						} catch (InvalidObjectException e) {
							Log.error(e);
						}
					}
				}
			}
		};
		_tableView.setDelegate(delegate);
		
		((FrameLayout)rootView.findViewById(R.id.content)).addView(_tableView);
		
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		try {
			// The site id is read again on each resume, so the table follows the site selected at
			// that moment. The data source gets its ids before the list is added.
			_siteId = getSelectedSiteId();
			
			_dataSource.setSiteId(_siteId);
			_dataSource.setTagGroupParentId(_tagGroupParentId);
			
			List<TagGroup> tagGroupList = TagManager.getInstance().getTagGroupListBySiteAndParent(_siteId, _tagGroupParentId);
			_dataSource.addAll(tagGroupList);
			
			_tableView.reloadData();

		} catch (Exception e) {
			Log.error(e);
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first drops items added by other menu owners before this fragment's menu is
		// inflated.
		menu.clear();
		inflater.inflate(R.menu.taggroup_list, menu);
		
		try {
			MenuItem refreshItem = menu.findItem(R.id.refresh_item);
			MenuItem menuItem = menu.findItem(R.id.menu_item);
			
			refreshItem.setVisible(true);
			
			// The menu item is shown only when the site exists and reports itself logged in. Any
			// exception while finding or updating items is logged and leaves the menu as inflated.
			Site site = SiteManager.getInstance().getSite(_siteId);
			if (site != null) {
				menuItem.setVisible(site.isLogged());
			} else {
				menuItem.setVisible(false);
			}
		} catch (Exception e) {
			Log.error(e);
		}
		
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The flag is set before the fetch starts, so its callback treats the result as a refresh.
		// Known items return true without reaching super.
		case R.id.refresh_item:
			_waitRefresh = true;
			getTagGroupList(_siteId, _tagGroupParentId);
			return true;
		case R.id.disconnect_item:
			disconnect(_siteId);
			return true;
		default:
			Log.warn("Item unknown");
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onConnectCompleted(long siteId, int requestCode, Bundle params) {
		// Replays the fetch that failed with ConnectException, reading the id stored by its catch
		// block. Example: parent 7 stored under the group-list key is read back and fetched again.
		// getInt returns 0 for a missing key. With null params nothing is replayed, but super is
		// still called.
		if (params != null) {
			switch (requestCode) {
			case REQUEST_GET_TAG_GROUP_LIST:
				int parentId = params.getInt(REQUEST_GET_TAG_GROUP_LIST_PARENT_ID);
				getTagGroupList(siteId, parentId);
				break;
			case REQUEST_GET_TAG_LIST:
				int tagGroupId = params.getInt(REQUEST_GET_TAG_LIST_TAG_GROUP_ID);
				getTagList(siteId, tagGroupId);
				break;
			default:
				Log.warn("Request unknown");
			}
		}
		
		super.onConnectCompleted(siteId, requestCode, params);
	}
	
	@Override
	protected void onLoginIsCompleted(long siteId, int requestCode, Bundle params) {
		if (params != null) {
			switch (requestCode) {
			case REQUEST_GET_TAG_GROUP_LIST:
				int parentId = params.getInt(REQUEST_GET_TAG_GROUP_LIST_PARENT_ID);
				getTagGroupList(siteId, parentId);
				break;
			case REQUEST_GET_TAG_LIST:
				int tagGroupId = params.getInt(REQUEST_GET_TAG_LIST_TAG_GROUP_ID);
				getTagList(siteId, tagGroupId);
				break;
			default:
				Log.warn("Request unknown");
			}
		}
		
		super.onLoginIsCompleted(siteId, requestCode, params);
	}
		
	@Override
	public void refreshData(long siteId) {
		super.refreshData(siteId);
		
		// Only results for this fragment's site matter. The refresh flag is not set here, so a
		// non-empty result opens a new TagGroupListFragment and an empty one continues to
		// getTagList.
		if (siteId == _siteId) {
			getTagGroupList(_siteId,  _tagGroupParentId);
		}
	}
	
	/**
	 * Asks the site for the child groups of parentId on a background task, and does nothing when
	 * the site is unknown or no task is returned. The callback hops to the UI thread because it
	 * touches views, and it is dropped when the fragment no longer has an activity.
	 */
	private void getTagGroupList(final long siteId, int parentId) {
		
		try {
			Site site = SiteManager.getInstance().getSite(siteId);
			if (site != null) {
				
				GetTagGroupListFromParentAsyncTask task = site.getTagGroupListFromParentAsync(getActivity(), parentId, new GetTagGroupListCompleted() {
					public void onGetTagGroupListCompleted(final Object sender, final GetTagGroupListAsyncCompletedEventArgs e) {
						Log.debug("->onGetTagGroupListCompleted(" + sender + "," + e + ")");
						
						if (getActivity() != null) {
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									if (e.getError() != null) {
										// Clearing the flag on error keeps a later ordinary result
										// from being taken as a refresh.
										_waitRefresh = false;
										showError(e.getError());
									} else {
										if (_waitRefresh) {
											// Clearing before adding makes a refresh replace the
											// list instead of appending to it.
											_dataSource.clear();
										}
										
										if (sender instanceof Site) {
											Site site = (Site)sender;
											if (site != null) {
												try {
													// Navigation uses the parent id carried by the
													// event, so it matches the group actually fetched.
													int parentId = e.getTagGroupParentId();
													// Outcomes: groups with refresh reload the table;
													// groups without refresh open a TagGroupListFragment
													// for that parent; no groups with refresh reload the
													// now empty table; no groups without refresh fall
													// through to getTagList for the same id.
													if ((e.getTagGroupList() != null) && (!e.getTagGroupList().isEmpty())) {
														for (TagGroup tagGroup : e.getTagGroupList()) {
															// Outside a refresh the fetched groups are not added
															// here; the new fragment receives only the site and
															// parent ids.
															if (_waitRefresh) {
																_dataSource.add(tagGroup);
															}
														}
														
														// The flag is reset on a successful result from
														// a Site sender. It is also reset after an error, so
														// the next result is not taken as a refresh.
														if (_waitRefresh) {
															_tableView.reloadData();
															_waitRefresh = false;
														} else {
															TagGroupListFragment fragment = TagGroupListFragment.newInstance(site.getId(), parentId);
															showFragment(fragment);
														}
													} else {
														if (_waitRefresh) {
															_tableView.reloadData();
															_waitRefresh = false;
														} else {											
															getTagList(site.getId(), parentId);
														}
													}
												} catch (Exception ex) {
													Log.error(ex);
												}
											}
		
										}
									}
								}
							});
						}
						
						Log.debug("<-onGetTagGroupListCompleted");
					}
				}, parentId);
				
				if (task != null) {
					task.execute();
				}
			}
		} catch (ConnectException e) {
			// A ConnectException defers the fetch to connect, and a LoginException to login. Any
			// other exception is logged and shown to the user.
			Bundle params = new Bundle();
			params.putInt(REQUEST_GET_TAG_GROUP_LIST_PARENT_ID, parentId);
			
			connect(siteId, REQUEST_GET_TAG_GROUP_LIST, params);
		} catch (LoginException e) {
			Bundle params = new Bundle();
			params.putInt(REQUEST_GET_TAG_GROUP_LIST_PARENT_ID, parentId);
			
			login(siteId, REQUEST_GET_TAG_GROUP_LIST, params);
		} catch (Exception e) {
			Log.error(e);
			showError(e);
		}
	}

	/**
	 * Fetches the tags of one group and then opens a TagListFragment. It changes neither the table
	 * nor the refresh flag, and fails over to connect or login like getTagGroupList.
	 */
	private void getTagList(final long siteId, int tagGroupId) {
		
		try {
			Site site = SiteManager.getInstance().getSite(siteId);
			if (site != null) {
				
				GetTagListForTagGroupAsyncTask task = site.getTagListAsync(getActivity(), tagGroupId, new GetTagListCompleted() {
					public void onGetTagListCompleted(final Object sender, final GetTagListAsyncCompletedEventArgs e) {
						Log.debug("->onGetTagListCompleted(" + sender + "," + e + ")");
						
						if (getActivity() != null) {
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									if (sender instanceof Site) {
										Site site = (Site)sender;
										if (e != null) {
											if (e.getError() != null) {
												showError(e.getError());
											} else {								
												// The group id comes from the event's user state,
												// parsed as an int, with 0 when there is none.
												// Example: a user state of "12" opens the tag list
												// for group 12.
												int tagGroupId = (e.getUserState() != null ? Integer.parseInt(e.getUserState().toString()) : 0);
												TagListFragment fragment  = TagListFragment.newInstance(site.getId(), tagGroupId);
												showFragment(fragment);
											}
										}
									}
								}
							});
						}
						
						Log.debug("<-onGetTagListCompleted");
					}
				}, tagGroupId);
				
				if (task != null) {
					task.execute();
				}
			}
		} catch (ConnectException e) {
			Bundle params = new Bundle();
			params.putInt(REQUEST_GET_TAG_LIST_TAG_GROUP_ID, tagGroupId);
			
			connect(siteId, REQUEST_GET_TAG_LIST, params);
		} catch (LoginException e) {
			Bundle params = new Bundle();
			params.putInt(REQUEST_GET_TAG_LIST_TAG_GROUP_ID, tagGroupId);
			
			login(siteId, REQUEST_GET_TAG_LIST, params);
		} catch (Exception e) {
			Log.error(e);
			showError(e);
		}
	}
}
