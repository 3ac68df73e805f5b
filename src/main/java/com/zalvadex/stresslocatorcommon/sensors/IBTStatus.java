/*
 * Callbacks for a link that must be paired, has connected or has disconnected.
 */
package com.zalvadex.stresslocatorcommon.sensors;

public interface IBTStatus {
    void  onMustBePaired();
    void  onConnected();
    void onDisconnected();
}
