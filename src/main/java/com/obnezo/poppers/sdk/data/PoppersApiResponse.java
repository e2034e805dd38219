/*
 * Plain holder for the status string of an API reply.
 */
package com.obnezo.poppers.sdk.data;

public class PoppersApiResponse {
    public String status;

    public PoppersApiResponse() {
    }
}
