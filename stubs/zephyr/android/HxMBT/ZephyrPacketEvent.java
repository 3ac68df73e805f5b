// Stand-in for the HxM belt SDK's packet event (the SDK is not served): carries one packet.
package zephyr.android.HxMBT;

import java.util.EventObject;

public class ZephyrPacketEvent extends EventObject {

	private final ZephyrPacketArgs packet;

	public ZephyrPacketEvent(Object source, ZephyrPacketArgs packet) {
		super(source);
		this.packet = packet;
	}

	public ZephyrPacketArgs getPacket() {
		return packet;
	}
}
