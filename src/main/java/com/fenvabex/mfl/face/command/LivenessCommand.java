package com.fenvabex.mfl.face.command;

import android.content.Context;
import android.util.Base64;

import com.fenvabex.mfl.face.encryption.HybridCipher;
import com.fenvabex.mfl.face.model.FeedbackMessage;
import com.fenvabex.mfl.face.model.LivenessConfiguration;
import com.fenvabex.mfl.face.model.LivenessResponseData;
import com.fenvabex.mfl.face.util.Logger;
import com.google.gson.Gson;
import com.zendebex.mdr.encryption.PayloadCipher;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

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

    /**
     * Checks a configuration given as "encrypted data.signature.public key" (the document SDK's
     * form): the data must decrypt, carry the key's signature and name this app among its bundle
     * ids. The key then becomes statusMessage, which the server's replies are verified against.
     */
    public FeedbackMessage verifyConfiguration(Context context, String data) {
        Logger.debug("LivenessCommand.verifyConfiguration() invoked.");
        String[] parts = data == null ? new String[0] : data.split("\\.");
        if (parts.length < 3) {
            Logger.debug("verifyConfiguration-> invalid configuration, config size is " + parts.length);
            return FeedbackMessage.INVALID_CONFIGURATION;
        }
        try {
            String publicKey = new String(Base64.decode(parts[2], Base64.DEFAULT), StandardCharsets.UTF_8)
                    .replace("-----BEGIN PUBLIC KEY-----", "")
                    .replace(System.lineSeparator(), "")
                    .replace("-----END PUBLIC KEY-----", "");
            String decrypted = PayloadCipher.INSTANCE.decryptPayload(parts[0]);
            String signed = Base64.encodeToString(decrypted.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            if (!HybridCipher.INSTANCE.verifySignature(signed, parts[1], publicKey)) {
                return FeedbackMessage.INVALID_CONFIGURATION;
            }
            LivenessConfiguration configuration = new Gson().fromJson(decrypted, LivenessConfiguration.class);
            List<String> bundleIds = configuration.getConfiguartion().getBundleIds();
            if (bundleIds == null || !bundleIds.contains(context.getPackageName())) {
                Logger.debug("verifyConfiguration-> valid bundle id NOT available.");
                return FeedbackMessage.INVALID_CONFIGURATION;
            }
            livenessConfiguration = configuration;
            statusMessage = publicKey;
            return FeedbackMessage.OK;
        } catch (Exception e) {
            Logger.error("verifyConfiguration-> exception thrown " + e.getMessage());
            return FeedbackMessage.INVALID_CONFIGURATION;
        }
    }

    /**
     * Saves the configuration's licence for the capture SDK, unless the saved one is as recent,
     * and gives its path; null when the configuration has no licence.
     */
    public String verifyLicense(Context context) {
        if (livenessConfiguration == null || livenessConfiguration.getLicense() == null) return null;
        String updatedOn = livenessConfiguration.getConfiguartion().getLicenseUpdatedOn();
        File file = new File(feedbackBuilder.getLicenseDir(context), "forensics.license");
        if (!file.exists() || !feedbackBuilder.isLicenseMetaCurrent(context, updatedOn)) {
            file = feedbackBuilder.saveForensicsLicense(context, new Gson().toJson(livenessConfiguration.getLicense()));
            if (file == null) return null;
            if (updatedOn != null) feedbackBuilder.writeLicenseMeta(context, updatedOn);
        }
        return file.getPath();
    }

    /** Encrypts a Base64 face image for the server, with its key. */
    public String encryptFaceImage(String image) {
        return HybridCipher.INSTANCE.encrypt(image, statusMessage);
    }
}
