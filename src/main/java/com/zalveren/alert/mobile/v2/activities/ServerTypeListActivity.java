/*
 * Lets the user pick a server type for a site and launches the Wi-Fi or web editor to create the
 * server. The site id comes in as an intent extra and is passed both to the table delegate and to
 * each editor. The next menu item reads the selected row to choose the editor, which is started
 * for a result so a successful add closes this picker. Web types first require Google Play
 * Services, and a resolved Play Services error retries the web editor from onActivityResult.
 */
package com.zalveren.alert.mobile.v2.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.datasources.ServerTypeListTableViewDataSource;
import com.zalveren.alert.mobile.v2.delegates.ServerTypeListTableViewDelegate;
import com.zalveren.alert.mobile.v2.entities.Site;
import com.zalveren.alert.mobile.v2.managers.SiteManager;
import com.jalvero.atableview.foundation.NSIndexPath;
import com.jalvero.atableview.view.ATableView;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServerTypeListActivity extends BaseActivity
{
	private static final Logger Log = LogManager.getLogger(ServerTypeListActivity.class);
	private static final int REQUEST_PERMISSIONS = 0;
	private static final int REQUEST_PLAY_SERVICES = 1;
	/**
	 * Request code for the editors; their RESULT_OK closes this picker.
	 */
	private static final int REQUEST_ADD_SERVER = 3;
	private long _siteId;
	private ATableView _tableView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setActionBarIcon(R.drawable.ic_action_cancel);

		Intent intent = getIntent();
		if (intent != null)
		{
			// This is the extra key ServerListActivity.addServer uses, and it defaults to 0 when
			// absent.
			_siteId = intent.getLongExtra("ADD_SERVER_DIALOG_SITE_ID", 0);
		}

		String title = null;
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
		// Single selection is enabled so that the next button can read the chosen row through
		// getIndexPathForSelectedRow.
		_tableView.setAllowsSelection(true);

		ServerTypeListTableViewDataSource dataSource = new ServerTypeListTableViewDataSource(this);
		_tableView.setDataSource(dataSource);

		// The delegate receives the site id as well, so its handling can refer to the same site.
		ServerTypeListTableViewDelegate delegate = new ServerTypeListTableViewDelegate(this, _siteId);
		_tableView.setDelegate(delegate);

		FrameLayout content = findViewById(R.id.content);
		content.addView(_tableView);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.server_type_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.next_item:
				// A null index path means no type is selected, which only shows a warning. Row 0
				// opens the Wi-Fi editor, rows 1 and 2 both open the web editor, and any other row
				// does nothing.
				if (_tableView.getAllowsSelection())
				{
					NSIndexPath indexPath = _tableView.getIndexPathForSelectedRow();
					if (indexPath == null)
						showWarn(R.string.no_server_type_selected);
					else
					{
						switch (indexPath.getRow())
						{
							case 0:
								addServerWifi(_siteId);
								break;
							case 1:
								addServerWeb(_siteId);
								break;
							case 2:
								addServerWeb(_siteId);
								break;
							default:
								break;
						}
					}
				}
				break;
			default:
				Log.warn("Item unknown");
				return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch (requestCode)
		{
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
			// After a server is added successfully, this picker closes and the server list shows
			// again, reloading in its onResume.
			case REQUEST_ADD_SERVER:
				if (resultCode == RESULT_OK)
					finish();
				break;
			case REQUEST_PLAY_SERVICES:
				if (resultCode == RESULT_OK)
				{
					// The site id is kept in a field, so the retry after the Play Services dialog
					// needs no extra saved state.
					addServerWeb(_siteId);
				}
				break;

			default:
				Log.warn("Request unknown");
				break;
		}
	}

	private void addServerWifi(final long siteId)
	{
		Log.info("->addServerWifi( " + siteId + ")");

		Intent intent = new Intent(this, ServerWifiActivity.class);
		intent.putExtra("ADD_SERVER_DIALOG_SITE_ID", siteId);

		// Started for a result so that onActivityResult can close this picker once the server is
		// saved.
		startActivityForResult(intent, REQUEST_ADD_SERVER);

		Log.info("<-addServerWifi");
	}

	private void addServerWeb(final long siteId)
	{
		Log.info("->addServerWeb(" + siteId + ")");

		GoogleApiAvailability api = GoogleApiAvailability.getInstance();
		int isAvailable = api.isGooglePlayServicesAvailable(this);
		if (isAvailable != ConnectionResult.SUCCESS)
		{
			if (api.isUserResolvableError(isAvailable))
			{
				Log.warn(GoogleApiAvailability.getInstance().getErrorString(isAvailable));

				// The user's answer comes back through onActivityResult as REQUEST_PLAY_SERVICES,
				// and a RESULT_OK there calls this method again.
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

			// Only the site id is passed, with no server id, so the web editor starts for a new
			// server.
			startActivityForResult(intent, REQUEST_ADD_SERVER);
		}

		Log.info("<-addServerWeb");
	}

	@Override
	protected int getLayoutResource()
	{
		return R.layout.activity_server_type_list;
	}
}
