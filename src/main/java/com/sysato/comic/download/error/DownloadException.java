/*
 * Checked base type for the download errors, carrying only a message string.
 */
package com.sysato.comic.download.error;

public class DownloadException extends Exception {
    public DownloadException(String message) {
        super(message);
    }
}
