/*
 * Single callback that passes the filter screen itself, along with its raw filter map, to the
 * listener.
 */
package app.attachment;

import java.util.HashMap;

import app.screen.BaseScreen;

/** Receives the filters chosen on a filter screen; null filters mean the selection was reset. */
public interface DataCallback {
    void onFilterSelected(BaseScreen filterScreen, HashMap filters);
}
