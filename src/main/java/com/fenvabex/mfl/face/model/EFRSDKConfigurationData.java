/*
 * Groups a SecretKey with the EFRSDKResponseData it accompanies.
 */
package com.fenvabex.mfl.face.model;

public class EFRSDKConfigurationData {
    public SecretKey secretKey;
    public EFRSDKResponseData configuration;
}
