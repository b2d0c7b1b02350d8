/*
 * DownloadException subtype that only forwards its message, so callers can catch it apart from its
 * siblings.
 */
package com.sysato.comic.download.error;

public class DownloadStorageException extends DownloadException {
    public DownloadStorageException(String message) {
        super(message);
    }
}
