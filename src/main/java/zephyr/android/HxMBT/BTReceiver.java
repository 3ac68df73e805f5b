/*
 * Broadcast receiver that only logs each received intent's action at debug level under the tag
 * "Intent".
 */
package zephyr.android.HxMBT;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BTReceiver extends BroadcastReceiver {
	

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.d("Intent", action);
	}


}
