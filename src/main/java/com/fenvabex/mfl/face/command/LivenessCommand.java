package com.fenvabex.mfl.face.command;

import com.fenvabex.mfl.face.model.LivenessConfiguration;
import com.fenvabex.mfl.face.model.LivenessResponseData;

/**
 * Mutable holder for one liveness session's token, status text, response data and configuration;
 * every field is public and none is checked.
 */
public final class LivenessCommand {

    public String sessionToken;
    public String statusMessage = "";

    public final LicenseFileManager feedbackBuilder = new LicenseFileManager();

    public LivenessResponseData livenessResponseData;

    public LivenessConfiguration livenessConfiguration;
}
