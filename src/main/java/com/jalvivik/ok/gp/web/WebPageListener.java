/*
 * Set on a WebController. onPageLoaded follows each finished page other than about:blank, and
 * onShowFailed comes from load when no page url is found.
 */
package com.jalvivik.ok.gp.web;

/** Told when the page has loaded, or when the placement cannot be shown. */
public interface WebPageListener {
    void onPageLoaded();

    void onShowFailed(String message);
}
