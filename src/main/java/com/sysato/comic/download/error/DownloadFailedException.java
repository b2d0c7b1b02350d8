/*
 * DownloadException subtype that only forwards its message, so callers can catch it apart from its
 * siblings.
 */
package com.sysato.comic.download.error;

public class DownloadFailedException extends DownloadException {
    public DownloadFailedException(String message) {
        super(message);
    }
}
