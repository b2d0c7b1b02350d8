/*
 * Signals a cancelled download; creatable only in-package or by subclasses, with a null message.
 */
package com.sysato.comic.download.error;

public class DownloadCancelledException extends DownloadException {
    protected DownloadCancelledException() {
        super(null);
    }
}
