// Stand-in for the HxM belt SDK's connected-listener base class (the SDK is not served): does
// nothing on connect; subclasses override Connected.
package zephyr.android.HxMBT;

import android.os.Handler;

public class ConnectListenerImpl implements ConnectedListener<BTClient> {

	protected final Handler handler;

	public ConnectListenerImpl(Handler handler, Handler newHandler) {
		this.handler = handler;
	}

	@Override
	public void Connected(ConnectedEvent<BTClient> eventArgs) {
	}
}
