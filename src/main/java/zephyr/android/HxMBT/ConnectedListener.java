/*
 * Callback receiving a ConnectedEvent typed with the same source type T.
 */
package zephyr.android.HxMBT;

public interface ConnectedListener<T> {
	public void Connected(ConnectedEvent<T> eventArgs);

}
