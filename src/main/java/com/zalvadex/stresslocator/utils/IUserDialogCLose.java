/*
 * Single-method callback that is notified through dialogClosed() when a dialog closes.
 */
package com.zalvadex.stresslocator.utils;

public interface IUserDialogCLose {
    void dialogClosed();
}
