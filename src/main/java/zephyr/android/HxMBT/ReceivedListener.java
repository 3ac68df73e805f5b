/*
 * Callback interface; implementers get each ReceivedEvent through Received.
 */
package zephyr.android.HxMBT;

public interface ReceivedListener {
	
	public void Received (ReceivedEvent eventArgs);

}
