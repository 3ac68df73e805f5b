/*
 * An empty interface that declares no methods.
 */
package com.zalvadex.stresslocatorcommon.sensors;

public interface IHrvControl {
}
