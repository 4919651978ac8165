/*
 * Shows the details of one alarm history entry for a site in a grouped table. The table's data
 * source and delegate are keyed by the site id and entry id passed in the arguments. The fragment
 * registers with HistoryManager when its view is created and unregisters in onDestroy. A created
 * or updated notification for the same entry id reloads the table on the UI thread, and all others
 * are ignored.
 */
package com.zalveren.alert.mobile.v2.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zalveren.alert.mobile.sdk.entities.AlarmHistory;
import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.datasources.HistoryTableViewDataSource;
import com.zalveren.alert.mobile.v2.delegates.HistoryTableViewDelegate;
import com.zalveren.alert.mobile.v2.managers.HistoryManager;
import com.jalvero.atableview.view.ATableView;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A {@link BaseFragment} containing a {@link HistoryTableViewDataSource} and a {@link HistoryTableViewDelegate}
 */
public class HistoryDetailFragment extends BaseFragment implements HistoryManager.HistoryManagerListener {

	private static final Logger Log = LogManager.getLogger(HistoryDetailFragment.class);
	
	private HistoryTableViewDataSource _dataSource;
	private ATableView _tableView;
	private long _siteId;
	/**
	 * Entry id compared with each notified AlarmHistory; it is 0 when the argument is absent.
	 */
	private long _alarmHistoId;
	
	
	public static HistoryDetailFragment newInstance(long siteId, long alarmHistoId) {
		HistoryDetailFragment fragment = new HistoryDetailFragment();
		Bundle args = new Bundle();
		args.putLong("TAB_SITE_ID", siteId);
		args.putLong("HISTO_DETAIL_ALARMHISTO_ID", alarmHistoId);
		fragment.setArguments(args);
		return fragment;
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_histo_detail, container, false);
		
		_siteId = this.getArguments().getLong("TAB_SITE_ID", 0L);
		_alarmHistoId = this.getArguments().getLong("HISTO_DETAIL_ALARMHISTO_ID", 0L);
		
		// Any failure while building the table is logged, and the inflated layout is returned
		// without it.
		try {
	        _tableView = new ATableView(ATableView.ATableViewStyle.Grouped, getActivity());
	        _dataSource = new HistoryTableViewDataSource(getActivity(), _siteId, _alarmHistoId);
	        _tableView.setDataSource(_dataSource);
	        
	        HistoryTableViewDelegate mdelegate = new HistoryTableViewDelegate(getActivity(), _dataSource);
	        _tableView.setDelegate(mdelegate);
	        
	        FrameLayout content = (FrameLayout) rootView.findViewById(R.id.content);
	        content.addView(_tableView);
	        
	        // Registered last, after the table exists, because notifications reload it.
	        HistoryManager.getInstance().addHistoryManagerListener(this);
	        
		} catch(Exception e) {
			Log.error(e);
		}
		
		return rootView;
	}
	
	
	@Override
	public void onDestroy() {
		// Pairs with the registration in onCreateView so the manager stops calling this fragment.
		HistoryManager.getInstance().removeHistoryManagerListener(this);
		super.onDestroy();
	}


	@Override
	public void onAlarmHistoryCreated(final Object sender, final long id, final AlarmHistory alarmHistory) {

		Log.debug("->onAlarmHistoryCreated(" + sender + "," + id + "," + alarmHistory + ")");

		// The reload is posted through runOnUiThread because the table must be touched on the UI
		// thread; it is skipped when the fragment has no activity.
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Matching uses the entry's own id, not the id argument. For example, with
					// _alarmHistoId 7, only an AlarmHistory whose getId() is 7 triggers a reload.
					if (alarmHistory != null && alarmHistory.getId() == _alarmHistoId) {
						_tableView.reloadData();
					}
				}
			});
		}

		Log.debug("<-onAlarmHistoryCreated");
	}


	@Override
	public void onAlarmHistoryUpdated(final Object sender, final long id, final AlarmHistory alarmHistory) {

		Log.debug("->onAlarmHistoryUpdated(" + sender + "," + id + "," + alarmHistory + ")");

		// Same flow as creation: post to the UI thread and reload only for this fragment's entry.
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (alarmHistory != null && alarmHistory.getId() == _alarmHistoId) {
						_tableView.reloadData();
					}
				}
			});
		}

		Log.debug("<-onAlarmHistoryUpdated");
	}
	
}
