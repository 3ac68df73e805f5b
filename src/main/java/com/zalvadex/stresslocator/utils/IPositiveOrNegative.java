/*
 * Two-method callback: ok() for the accepting outcome, cancel() for declining.
 */
package com.zalvadex.stresslocator.utils;

public interface IPositiveOrNegative {

    void ok();

    void cancel();
}
