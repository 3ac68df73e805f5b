/*
 * Callback for success, a timeout handed an IPostAction, or an existing email.
 */
package com.zalvadex.stresslocator.utils;

public interface IPostAction {
    void ok();
    void timeOut(IPostAction postAction);
    void existingEmail(String email);
}
