/*
 * Pairs an integer status code with a string payload from a reply.
 */
package com.fenvabex.mfl.face.model;

public class EFRSDKResponseData {
    public int statusCode;
    public String data;

    public EFRSDKResponseData(String data, int statusCode) {
        this.data = data;
        this.statusCode = statusCode;
    }
}
