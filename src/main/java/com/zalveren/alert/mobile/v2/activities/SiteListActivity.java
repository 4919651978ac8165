/*
 * Lists the sites held by SiteManager in an ATableView and lets the user add, rename and delete
 * them. The table reads its rows from a SiteTableViewDataSource, which refreshListView fills from
 * SiteManager on each resume and after every rename or deletion. Adding a site opens
 * AddSiteActivity and, when that returns a site id, goes on to ServerTypeListActivity. Renaming
 * uses the context menu of a long-pressed row and a dialog. Deleting uses an action mode that
 * switches the table to multiple selection until the mode ends.
 */
package com.zalveren.alert.mobile.v2.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.view.ActionMode;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.datasources.SiteTableViewDataSource;
import com.zalveren.alert.mobile.v2.delegates.SiteTableViewDelegate;
import com.zalveren.alert.mobile.v2.entities.Site;
import com.zalveren.alert.mobile.v2.managers.SiteManager;
import com.jalvero.atableview.foundation.NSIndexPath;
import com.jalvero.atableview.view.ATableView;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Activity displaying the list of sites. A tap opens the site's server list (see
 * SiteTableViewDelegate), a long press offers renaming, and the edit mode deletes the selected
 * sites.
 */
public class SiteListActivity extends BaseActivity
{
	private static final Logger Log = LogManager.getLogger(SiteListActivity.class);
	/**
	 * Item id of the only context-menu entry; onContextItemSelected hands every other id to the
	 * superclass.
	 */
	private static final int SITE_RENAME_ID = 0;
	/**
	 * Request code matched in onActivityResult, so only results from AddSiteActivity start the
	 * server-type step.
	 */
	private static final int REQUEST_ADD_SITE = 1000;

	private ATableView _tableView;
	private SiteTableViewDataSource _dataSource;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setActionBarIcon(R.drawable.ic_action_arrow_left);
		setTitle(R.string.site_list);

		_tableView = new ATableView(ATableView.ATableViewStyle.Plain, this);
		// Needed so a long press on a row opens the menu built in onCreateContextMenu; undone in
		// onDestroy.
		registerForContextMenu(_tableView);

		_dataSource = new SiteTableViewDataSource(this);
		_tableView.setDataSource(_dataSource);
		_tableView.setDelegate(new SiteTableViewDelegate(this));

		FrameLayout content = findViewById(R.id.content);
		content.addView(_tableView);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Reloaded on every resume so sites changed in other screens show up here.
		refreshListView();
	}

	@Override
	protected void onDestroy()
	{
		unregisterForContextMenu(_tableView);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.site_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.add_item:
				startActivityForResult(new Intent(this, AddSiteActivity.class), REQUEST_ADD_SITE);
				break;

			case R.id.edit_item:
				// EditAction receives the menu and destroy callbacks until the mode finishes.
				startSupportActionMode(new EditAction());
				customizeActionModeCloseButton();
				break;

			default:
				Log.warn("Item unknown");
				return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);

		// As in MainActivity, a new site goes on to the choice of its first server type.
		if (requestCode == REQUEST_ADD_SITE && resultCode == Activity.RESULT_OK && intent != null)
		{
			Intent createIntent = new Intent(this, ServerTypeListActivity.class);
			// A result without the site id extra passes 0 on as the site id.
			createIntent.putExtra("ADD_SERVER_DIALOG_SITE_ID", intent.getLongExtra("ADD_SITE_DIALOG_SITE_ID", 0));
			startActivity(createIntent);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.setHeaderTitle(getResources().getString(R.string.site_list));
		menu.add(0, SITE_RENAME_ID, 0, getResources().getString(R.string.rename));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		if (item.getItemId() != SITE_RENAME_ID)
			return super.onContextItemSelected(item);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// info.position is the flat adapter position. The table's adapter maps it to a section and
		// row, and only rows of section 0 can be renamed, because that row indexes the data
		// source's site list.
		NSIndexPath indexPath = _tableView.getInternalAdapter().getIndexPath(info.position);
		if (indexPath != null && indexPath.getSection() == 0)
		{
			final Site site = _dataSource.getSiteList().get(indexPath.getRow());
			if (site != null)
			{
				final EditText editName = new EditText(this);
				editName.setText(site.getName());

				MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
				builder.setTitle(R.string.name);
				builder.setView(editName);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						try
						{
							site.setName(editName.getText().toString());
							// The site object is renamed before it is saved, so it keeps the new
							// name even if updateSite throws; the error is only logged.
							SiteManager.getInstance().updateSite(site);
						}
						catch (Exception ex)
						{
							Log.error(ex);
						}
						// Reloaded whether or not the update succeeded, so the row shows what
						// SiteManager now returns.
						refreshListView();
						dialog.dismiss();
					}
				});
				builder.setNegativeButton(R.string.cancel, null);
				builder.show();
			}
		}
		// Returns true even when no site was found, so the rename item counts as handled.
		return true;
	}

	private void refreshListView()
	{
		// The data source is updated before reloadData, so the table redraws from the new list.
		_dataSource.update(SiteManager.getInstance().getSiteList());
		_tableView.reloadData();
	}

	@Override
	protected int getLayoutResource()
	{
		return R.layout.activity_site_list;
	}

	/**
	 * Action mode for multi-row deletion. It enables multiple selection while active and restores
	 * single-tap opening when destroyed.
	 */
	private class EditAction implements ActionMode.Callback
	{
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.site_list_action, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			// Selection is switched on and the rows are reloaded so they redraw as selectable;
			// returning false tells the mode its menu was not changed.
			_tableView.setAllowsMultipleSelection(true);
			_tableView.reloadData();
			return false;
		}

		@Override
		public boolean onActionItemClicked(final ActionMode mode, MenuItem item)
		{
			if (item.getItemId() != R.id.delete_item)
			{
				Log.warn("Item unknown");
				return false;
			}

			MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(SiteListActivity.this);
			builder.setTitle(R.string.delete);
			builder.setMessage(R.string.delete_confirmation);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					// The data source holds its own copy of the list, so rows still match while
					// sites are removed from SiteManager.
					for (NSIndexPath indexPath : _tableView.getIndexPathsForSelectedRows())
					{
						// The row indexes the data source list, as it does for renaming. A failure
						// on one site is logged and the remaining sites are still removed.
						Site site = _dataSource.getSiteList().get(indexPath.getRow());
						try
						{
							SiteManager.getInstance().removeSite(site);
						}
						catch (Exception ex)
						{
							Log.error(ex);
						}
					}

					// The list is reloaded before the mode finishes; onDestroyActionMode then
					// switches multiple selection off and reloads again.
					refreshListView();
					mode.finish();
				}
			});
			builder.setNegativeButton(android.R.string.cancel, null);
			builder.show();
			// Counts as handled once the dialog is shown; cancelling leaves the action mode and
			// its selection open.
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode)
		{
			_tableView.setAllowsMultipleSelection(false);
			_tableView.reloadData();
		}
	}
}
