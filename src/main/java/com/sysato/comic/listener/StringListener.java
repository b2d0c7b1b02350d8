/*
 * Callback interface that hands one String result to its implementer.
 */
package com.sysato.comic.listener;

public interface StringListener {
    void onResult(String result);
}
