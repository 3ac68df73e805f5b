// Stand-in for the HxM belt SDK's packet (the SDK is not served): message id and payload bytes.
package zephyr.android.HxMBT;

public class ZephyrPacketArgs {

	private final int msgID;
	private final byte[] bytes;

	public ZephyrPacketArgs(int msgID, byte[] bytes) {
		this.msgID = msgID;
		this.bytes = bytes;
	}

	public int getMsgID() {
		return msgID;
	}

	public byte[] getBytes() {
		return bytes;
	}
}
