/*
 * Holds a key's numeric code, raw bytes and expiry text; EFRSDKConfigurationData carries one.
 */
package com.fenvabex.mfl.face.model;

public class SecretKey {

    private String expiryDateTime;
    private byte[] value;
    private long code;

    public SecretKey(long code, byte[] value, String expiryDateTime) {
        this.code = code;
        this.value = value;
        this.expiryDateTime = expiryDateTime;
    }

    public long getCode() {
        return code;
    }

    public String getExpiryDateTime() {
        return expiryDateTime;
    }

    /**
     * Returns the stored array itself, so writing into it changes this key.
     */
    public byte[] getValue() {
        return value;
    }

    /**
     * Takes an int that widens to the long field, so codes outside int range can be set only
     * through the constructor.
     */
    public void setCode(int code) {
        this.code = code;
    }

    public void setExpiryDateTime(String expiryDateTime) {
        this.expiryDateTime = expiryDateTime;
    }

    public void setValue(byte[] value) {
        this.value = value;
    }
}
