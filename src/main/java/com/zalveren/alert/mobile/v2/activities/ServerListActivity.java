/*
 * Shows the servers of one site in a table, opens the matching editor when a row is tapped, and
 * offers rename, add and multi-delete actions. The site id arrives as an intent extra in onCreate
 * and is then reused by every SiteManager call and every launched activity. refreshListView
 * reloads the servers into the data source on each onResume, so edits made in other activities
 * appear on return. The EditAction callback switches the table into multiple selection, and the
 * delegate's tap handling depends on that flag. When web servers need Google Play Services, the
 * server id is stored in _tmpServerId so the edit can resume in onActivityResult.
 */
package com.zalveren.alert.mobile.v2.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.datasources.ServerTableViewDataSource;
import com.zalveren.alert.mobile.v2.delegates.BaseDelegate;
import com.zalveren.alert.mobile.v2.entities.Server;
import com.zalveren.alert.mobile.v2.entities.Site;
import com.zalveren.alert.mobile.v2.managers.SiteManager;
import com.jalvero.atableview.foundation.NSIndexPath;
import com.jalvero.atableview.protocol.ATableViewDataSource;
import com.jalvero.atableview.view.ATableView;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Activity displaying the list of ServerWifi, ServerWeb, ... for a given Site.
 */
public class ServerListActivity extends BaseActivity
{
	private static final Logger Log = LogManager.getLogger(ServerListActivity.class);
	/**
	 * Context menu item id; it shares the value 0 with REQUEST_PERMISSIONS, but the two are
	 * compared in separate callbacks and never meet.
	 */
	private static final int SERVER_EDIT_ID = 0;
	private static final int SERVER_REGISTER_ID = 2;
	private static final int REQUEST_PERMISSIONS = 0;
	private static final int REQUEST_PLAY_SERVICES = 1;

	private long _siteId;
	private ATableView _tableView;
	private ServerTableViewDataSource _dataSource;

	/**
	 * Server id saved while the Play Services resolution dialog is open, because onActivityResult
	 * receives only the request code and must reopen that same server's editor.
	 */
	private long _tmpServerId;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setActionBarIcon(R.drawable.ic_action_arrow_left);

		Intent intent = getIntent();
		if (intent != null)
		{
			// When the extra is missing the id defaults to 0, and any lookups with it go through
			// SiteManager unchanged.
			_siteId = intent.getLongExtra("TAB_SITE_ID", 0);
		}

		String title = null;
		// Any failure while loading the site is only logged, so the activity keeps its default
		// title rather than stopping.
		try
		{
			Site site = SiteManager.getInstance().getSite(_siteId);
			if (site != null)
				title = site.getName();
		}
		catch (Exception ex)
		{
			Log.error(ex);
		}

		if (title != null)
			setTitle(title);

		_tableView = new ATableView(ATableView.ATableViewStyle.Plain, this);

		// Long-pressing a row raises the rename menu built in onCreateContextMenu.
		registerForContextMenu(_tableView);

		_dataSource = new ServerTableViewDataSource(this);
		_tableView.setDataSource(_dataSource);

		BaseDelegate delegate = new BaseDelegate()
		{
			@Override
			public void didSelectRowAtIndexPath(ATableView atableView, NSIndexPath indexPath)
			{
				// Selection is turned on only while EditAction is active, so a tap in that mode
				// changes a row's checked state instead of opening an editor.
				if (atableView.getAllowsSelection() || atableView.getAllowsMultipleSelection())
				{
					// The checked-state calls take the row index plus one, so index path row 0 is
					// passed as 1.
					int row = indexPath.getRow() + 1;
					boolean selected = atableView.isItemChecked(row);
					atableView.setItemChecked(row, !selected);
					atableView.setItemChecked(row, selected);
					atableView.requestLayout();
				}
				else
				{
					ATableViewDataSource tableViewDataSource = atableView.getDataSource();
					if (tableViewDataSource != null && tableViewDataSource instanceof ServerTableViewDataSource)
					{
						ServerTableViewDataSource dataSource = (ServerTableViewDataSource) tableViewDataSource;

						// The row is used directly as an index into the server list, so the table
						// rows must follow the same order as getServerList.
						Object object = dataSource.getServerList().get(indexPath.getRow());
						if (object != null)
						{
							Server server = (Server) object;
							// Only WIFI and Internet servers open an editor; a tap on any other
							// type does nothing.
							switch (server.getType())
							{
								case WIFI:
									editServerWifi(_siteId, server.getId());
									break;
								case Internet:
									editServerWeb(_siteId, server.getId());
									break;
							}
						}
					}
				}
			}
		};

		_tableView.setDelegate(delegate);

		FrameLayout content = findViewById(R.id.content);
		content.addView(_tableView);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Reloading here rather than only in onCreate picks up servers that were added, edited or
		// deleted in the activities this one launches.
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
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.server_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.add_item:
				addServer();
				break;

			case R.id.edit_item:
				// Starting EditAction turns on multiple selection through its onPrepareActionMode.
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
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		String title = getResources().getString(R.string.server);
		menu.setHeaderTitle(title);
		// Rename is the only entry; its id is matched again in onContextItemSelected.
		menu.add(0, SERVER_EDIT_ID, 0, getResources().getString(R.string.rename));

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		if (info != null)
		{
			_tableView.getInternalAdapter().getIndexPath(info.position);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId())
		{
			case SERVER_EDIT_ID:
				// The adapter position is converted back to an index path, and only section 0 rows
				// are treated as servers; other sections are ignored.
				NSIndexPath indexPath = _tableView.getInternalAdapter().getIndexPath(info.position);
				if (indexPath.getSection() == 0)
				{
					Server server = _dataSource.getServerList().get(indexPath.getRow());
					if (server != null)
					{
						MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
						builder.setTitle(R.string.connection);

						LinearLayout layout = new LinearLayout(this);
						layout.setOrientation(LinearLayout.VERTICAL);
						layout.setPadding(20, 20, 20, 20);

						TextView nameTitle = new TextView(this);
						nameTitle.setTextSize(20);
						nameTitle.setPadding(0, 0, 0, 10);
						nameTitle.setLines(1);
						nameTitle.setText(getString(R.string.name));

						layout.addView(nameTitle);

						final EditText editName = new EditText(this);
						editName.setText(server.getName());
						layout.addView(editName);

						builder.setView(layout);

						builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								try
								{
									// The name is changed on the server object first and then
									// saved through updateServer; an InvalidObjectException is
									// logged and the dialog still closes.
									server.setName(editName.getText().toString());
									SiteManager.getInstance().updateServer(_siteId, server);
								}
								catch (InvalidObjectException ex)
								{
									Log.error(ex);
								}
								dialog.dismiss();
							}
						});
						builder.setNegativeButton(R.string.cancel, null);

						AlertDialog dialog = builder.create();
						dialog.show();
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch (requestCode)
		{
			// One flag per permission is computed from grantResults, true only for
			// PERMISSION_GRANTED.
			case REQUEST_PERMISSIONS:
				List<Boolean> results = new ArrayList<>();
				for (int i = 0; i < grantResults.length; i++)
				{
					boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
					results.add(granted);
				}
				break;

			default:
				Log.warn("Request unknown");
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);

		switch (requestCode)
		{
			case REQUEST_PLAY_SERVICES:
				if (resultCode == RESULT_OK)
				{
					// A RESULT_OK from the Play Services dialog retries the web editor for the
					// server saved in _tmpServerId; any other result leaves the user on the list.
					editServerWeb(_siteId, _tmpServerId);
				}
				break;

			default:
				Log.warn("Request unknown");
				break;
		}
	}

	/**
	 * Pulls the site's current servers from SiteManager, gives them to the data source and redraws
	 * the table; if the site has no servers, or a null list, it asks the user to add one. Because
	 * onResume calls it, a site with no servers brings the prompt back each time the activity
	 * resumes. A missing site leaves the table unchanged.
	 */
	private void refreshListView()
	{
		try
		{
			Site site = SiteManager.getInstance().getSite(_siteId);
			if (site != null)
			{
				List<Server> serverList = site.getServers();

				_dataSource.update(serverList);
				_tableView.reloadData();

				if (serverList == null || serverList.isEmpty())
					showAddServerDialog();
			}
		}
		catch (InvalidObjectException ex)
		{
			Log.error(ex);
		}
	}

	/**
	 * The server type picker receives the site id under the same extra key the editors use, which
	 * is how the new server gets attached to this site.
	 */
	private void addServer()
	{
		Intent intent = new Intent(this, ServerTypeListActivity.class);
		intent.putExtra("ADD_SERVER_DIALOG_SITE_ID", _siteId);

		startActivity(intent);
	}

	/**
	 * OK opens the add-server flow; Cancel just closes the dialog and leaves the empty list.
	 */
	protected void showAddServerDialog()
	{
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
		builder.setTitle(R.string.warning);
		builder.setMessage(getResources().getString(R.string.no_server_for_site));
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				addServer();
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.cancel, null);

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Both ids are passed, so the Wi-Fi editor loads the existing server rather than creating one.
	 */
	private void editServerWifi(final long siteId, long serverId)
	{
		Log.info("->editServerWifi(" + siteId + "," + serverId + ")");

		Intent intent = new Intent(this, ServerWifiActivity.class);
		intent.putExtra("ADD_SERVER_DIALOG_SITE_ID", siteId);
		intent.putExtra("ADD_SERVER_DIALOG_SERVER_ID", serverId);

		startActivity(intent);

		Log.info("<-editServerWifi");
	}

	/**
	 * Opens the web server editor only when Google Play Services is available. An error the user
	 * can resolve shows the Play Services dialog, whose result returns to onActivityResult as
	 * REQUEST_PLAY_SERVICES. An error the user cannot resolve only shows a toast, and no editor
	 * opens.
	 */
	private void editServerWeb(final long siteId, long serverId)
	{
		Log.info("->editServerWeb(" + siteId + "," + serverId + ")");

		GoogleApiAvailability api = GoogleApiAvailability.getInstance();
		int isAvailable = api.isGooglePlayServicesAvailable(this);
		if (isAvailable != ConnectionResult.SUCCESS)
		{
			if (api.isUserResolvableError(isAvailable))
			{
				Log.warn(GoogleApiAvailability.getInstance().getErrorString(isAvailable));

				// This must be set before the dialog is shown, since the retry in onActivityResult
				// reads it.
				_tmpServerId = serverId;
				api.showErrorDialogFragment(this, isAvailable, REQUEST_PLAY_SERVICES);
			}
			else
			{
				Log.warn("This device is not supported.");

				Toast.makeText(this, "This device is not supported.", Toast.LENGTH_SHORT).show();
			}
		}
		else
		{
			Intent intent = new Intent(this, ServerWebActivity.class);
			intent.putExtra("ADD_SERVER_DIALOG_SITE_ID", siteId);
			intent.putExtra("ADD_SERVER_DIALOG_SERVER_ID", serverId);

			startActivity(intent);
		}

		Log.info("<-editServerWeb");
	}

	@Override
	protected int getLayoutResource()
	{
		return R.layout.activity_server_list;
	}

	/**
	 * Action mode used to select several servers and delete them; while it is active the table
	 * allows multiple selection, and closing the mode turns that off again.
	 */
	private class EditAction implements ActionMode.Callback
	{
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.server_list_action, menu);

			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			// Reloading the data makes the rows redraw in their selectable form; returning false
			// tells the framework that the menu itself was not changed.
			_tableView.setAllowsMultipleSelection(true);
			_tableView.reloadData();

			return false;
		}

		@Override
		public boolean onActionItemClicked(final ActionMode mode, MenuItem item)
		{
			switch (item.getItemId())
			{
				case R.id.delete_item:
				{
					MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(ServerListActivity.this);
					builder.setTitle(R.string.delete);
					builder.setMessage(R.string.delete_confirmation);
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// Each selected row is mapped back to its server by row index and
							// removed from the site one by one; a failed removal is logged and the
							// loop goes on with the rest.
							if (_tableView.getAllowsMultipleSelection())
							{
								ArrayList<NSIndexPath> indexPathForSelectedRows = _tableView.getIndexPathsForSelectedRows();
								for (NSIndexPath indexPathForSelectedRow : indexPathForSelectedRows)
								{
									Server server = _dataSource.getServerList().get(indexPathForSelectedRow.getRow());
									if (server != null)
									{
										try
										{
											SiteManager.getInstance().removeServer(_siteId, server);
										}
										catch (InvalidObjectException ex)
										{
											Log.error(ex);
										}
									}
								}
							}

							// The list is reloaded before the mode ends so the deleted rows
							// disappear, and finishing the mode calls onDestroyActionMode, which
							// leaves multiple selection.
							refreshListView();

							mode.finish();
						}
					});
					builder.setNegativeButton(android.R.string.cancel, null);
					builder.show();
				}
				return true;

				default:
					break;
			}

			// Any item other than delete falls through to this warning and returns false, so the
			// framework handles it instead.
			Log.warn("Item unknown");
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode)
		{
			// Turning multiple selection off makes row taps open editors again in the delegate.
			_tableView.setAllowsMultipleSelection(false);
			_tableView.reloadData();
		}
	}
}
