/*
 * Event handed to the client during capture, created through FeedbackBuilder. Only
 * livenessCheckState is copied from the builder: the builder's static getters for the other four
 * fields return null whatever the builder holds, and the constructor then assigns null to those
 * fields again, so a built Feedback carries only the check state.
 */
package com.fenvabex.mfl.face.model;

public class Feedback {
    public FeedbackMessage[] feedbackMessage;
    public LivenessCheckState livenessCheckState;
    public BestFaceIsolationState bestFaceIsolationState;
    public Pose facePose;
    public Pose phonePose;

    public static FeedbackBuilder newFeedback() {
        return new FeedbackBuilder();
    }

    public final static class FeedbackBuilder {
        public LivenessCheckState livenessCheckState;

        public Feedback build() {
            return new Feedback(this);
        }

        public static LivenessCheckState getLivenessCheckState(FeedbackBuilder builder) {
            return builder.livenessCheckState;
        }

        public static BestFaceIsolationState getBestFaceIsolationState(FeedbackBuilder builder) {
            return null;
        }

        public static Pose getFacePose(FeedbackBuilder builder) {
            return null;
        }

        public static Pose getPhonePose(FeedbackBuilder builder) {
            return null;
        }

        public static FeedbackMessage[] getFeedbackMessage(FeedbackBuilder builder) {
            return null;
        }
    }

    /**
     * Private, so newFeedback().build() is the only way to create one; Liveness.go sets
     * livenessCheckState on the builder before building.
     */
    private Feedback(FeedbackBuilder builder) {
        this.livenessCheckState = FeedbackBuilder.getLivenessCheckState(builder);
        this.bestFaceIsolationState = FeedbackBuilder.getBestFaceIsolationState(builder);
        this.bestFaceIsolationState = null;
        this.facePose = FeedbackBuilder.getFacePose(builder);
        this.facePose = null;
        this.phonePose = FeedbackBuilder.getPhonePose(builder);
        this.phonePose = null;
        this.feedbackMessage = FeedbackBuilder.getFeedbackMessage(builder);
        this.feedbackMessage = null;
    }
}
