/*
 * Carries a one-shot location query: createIntent wraps the listener in a ResultReceiver stored as
 * an extra, the receiving side rebuilds it from those extras, and sendResult returns a
 * LocationList bundle under result code 1.
 */
package com.ralvenex.myco.location;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

class GetLocationsRequest {
	
	/** Debug TAG. */
	private static final String TAG = "GetLocationsRequest";

	private static final String EXTRA_RESULT_RECEIVER =
			"com.ralvenex.myco.location.extra.ResultReceiver";

	static final String ACTION_GET_LOCATIONS = 
			"com.ralvenex.myco.location.action.GET_LOCATIONS";
	
	private ResultReceiver mReceiver;
	
	GetLocationsRequest(Bundle params) { 
		mReceiver = params.getParcelable(EXTRA_RESULT_RECEIVER);
	}
	
	boolean sendResult(LocationList value) {
		if (mReceiver != null) mReceiver.send(1, value.toBundle());
		// False means the request held no receiver, so nobody got the result.
		return mReceiver != null;
	}
	static Intent createIntent(final LocationListener listener, Handler handler) {
		Intent intent = new Intent(ACTION_GET_LOCATIONS);
		Bundle  b  = new Bundle();
		b.putParcelable(EXTRA_RESULT_RECEIVER, new ResultReceiver(handler) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				super.onReceiveResult(resultCode, resultData);
				// Any code other than the 1 that sendResult uses is only logged, and the listener
				// is not called.
				if (1 == resultCode)
					listener.onLocationsUpdate(new LocationList(resultData));
				else
					Log.e(TAG, "Location request failed.");
			}
		});
		
		intent.putExtras(b);
		
		return intent;
	}
}
