/*
 * EventObject whose getSource casts the stored source back to the type T.
 */
package zephyr.android.HxMBT;

import java.util.EventObject;

public class ConnectedEvent<T> extends EventObject {

	public ConnectedEvent(T eventSource) {
		super(eventSource);
	}	
	
	@SuppressWarnings("unchecked")
	public T getSource() {
		return (T)source;
	}
}
