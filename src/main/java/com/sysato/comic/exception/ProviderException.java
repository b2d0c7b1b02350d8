/*
 * Unchecked exception that the providers throw when insert gets a URI they do not accept.
 */
package com.sysato.comic.exception;

public class ProviderException extends RuntimeException {

    public ProviderException() {
        super();
    }

    public ProviderException(String msg) {
        super(msg);
    }
}
