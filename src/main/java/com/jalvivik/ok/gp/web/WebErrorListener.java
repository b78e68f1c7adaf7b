/*
 * Set on a WebController and called from its page client with the main-frame error's description,
 * once per reported error.
 */
package com.jalvivik.ok.gp.web;

/** Told when the page fails to load. */
public interface WebErrorListener {
    void onPageError(String message);
}
