/*
 * Empty type with no fields or behavior of its own.
 */
package com.obnezo.poppers.sdk.data;

public class PoppersEvent {
    public PoppersEvent() {
    }
}
