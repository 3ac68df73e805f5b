/*
 * Callback interface; implementers get each ZephyrPacketEvent through ReceivedPacket.
 */
package zephyr.android.HxMBT;

public interface ZephyrPacketListener {

	public void ReceivedPacket(ZephyrPacketEvent eventArgs);

}
