// Stand-in for the HxM belt SDK's packet reader (the SDK is not served; the belt is a device):
// reads frames of STX (0x02), message id, payload length, payload, check byte, ETX (0x03) from the
// link on its own thread and hands each payload to the packet listeners. The check byte is not
// verified.
package zephyr.android.HxMBT;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CopyOnWriteArrayList;

public class ZephyrProtocol implements Runnable {

	private static final int STX = 0x02;
	private static final int ETX = 0x03;

	private final InputStream comms;
	private final CopyOnWriteArrayList<ZephyrPacketListener> listeners = new CopyOnWriteArrayList<ZephyrPacketListener>();
	private Thread thread;

	public ZephyrProtocol(InputStream comms) {
		this.comms = comms;
	}

	public synchronized void addZephyrPacketEventListener(ZephyrPacketListener listener) {
		listeners.add(listener);
		if (thread == null && comms != null) {
			thread = new Thread(this);
			thread.start();
		}
	}

	@Override
	public void run() {
		try {
			int b;
			while ((b = comms.read()) >= 0) {
				if (b != STX) {
					continue;
				}
				int id = comms.read();
				int len = comms.read();
				if (id < 0 || len < 0) {
					return;
				}
				byte[] payload = new byte[len];
				for (int i = 0; i < len; i++) {
					int d = comms.read();
					if (d < 0) {
						return;
					}
					payload[i] = (byte) d;
				}
				comms.read(); // check byte
				if (comms.read() == ETX) {
					ZephyrPacketEvent event = new ZephyrPacketEvent(this, new ZephyrPacketArgs(id, payload));
					for (ZephyrPacketListener l : listeners) {
						l.ReceivedPacket(event);
					}
				}
			}
		} catch (IOException e) {
			// link closed
		}
	}
}
