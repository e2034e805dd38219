/*
 * Checked exception that can carry no detail, a message string or a wrapped cause, each passed
 * straight to Exception.
 */
package com.obnezo.sdk.util;

public class AddressBookException extends Exception {
    public AddressBookException() {
    }

    public AddressBookException(String detailMessage) {
        super(detailMessage);
    }

    public AddressBookException(Throwable throwable) {
        super(throwable);
    }
}
