/*
 * Declares four named signal states, from LOST_SIGNAL to DETECTED.
 */
package com.zalvadex.stresslocatorcommon.sensors;

public enum SignalStatus {
    LOST_SIGNAL,
    UNKNOWN,
    WAITING,
    DETECTED
}
