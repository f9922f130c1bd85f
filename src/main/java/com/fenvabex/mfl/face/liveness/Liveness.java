/*
 * Holds the liveness-check plan for one capture session and starts it. A client may supply checks
 * with setLivenessChecks and set randomizeLivenessChecks, and prepareLivenessCheckInternally then
 * reduces the plan to exactly one LivenessCheckProcess in processingLivenessChecks. go() marks the
 * session ready and hands control to the VideoPhotoLivenessFragment behind the registered
 * listener, which sends an in-progress Feedback and starts the action; pauseLivenessCheckProcess
 * clears the ready flag again. getAvailableLivenessChecks lazily builds a fixed catalogue of seven
 * descriptors, which the random path draws from when no client list is set.
 */
package com.fenvabex.mfl.face.liveness;

import com.fenvabex.mfl.face.exception.InvalidArgumentException;
import com.fenvabex.mfl.face.model.Feedback;
import com.fenvabex.mfl.face.model.ProcessStatus;
import com.fenvabex.mfl.face.pl.VideoPhotoLivenessFragment;
import com.fenvabex.mfl.face.util.Logger;

import java.util.Random;

public class Liveness {
    /**
     * Only go() sets this true and only pauseLivenessCheckProcess sets it false.
     */
    private boolean isReadyForLiveness;
    private LivenessCheckDescriptor[] availableLivenessCheckDescriptors;
    private TaskGoListener taskGOListener;
    /**
     * Null until prepareLivenessCheckInternally runs, then always a one-element array.
     */
    private LivenessCheckProcess[] processingLivenessChecks;
    /**
     * Kept by reference from setLivenessChecks, so later writes the caller makes into that array
     * are seen here.
     */
    private LivenessCheckProcess[] clientDefinedLivenessChecks;
    public boolean randomizeLivenessChecks = false;

    public interface TaskGoListener {
    }

    /**
     * Requires the registered listener to be a VideoPhotoLivenessFragment.TaskGOListenerImpl: any
     * other implementation makes the cast throw ClassCastException, and with no listener set the
     * field access throws NullPointerException, in both cases after the ready flag is already
     * true.
     */
    public void go() {
        isReadyForLiveness = true;

        // Starts the liveness action on the fragment that owns the listener.
        VideoPhotoLivenessFragment.TaskGOListenerImpl listener = (VideoPhotoLivenessFragment.TaskGOListenerImpl) taskGOListener;
        VideoPhotoLivenessFragment fragment = listener.fragment;
        Logger.log("taskGOListener-> go event received from client application.");
        fragment.livenessActionStartTime = System.currentTimeMillis();
        Feedback.FeedbackBuilder builder = Feedback.newFeedback();
        builder.livenessCheckState = fragment.getLivenessCheckState(ProcessStatus.INPROGRESS, 0.0F);
        fragment.sendFeedback(builder.build());
        fragment.startPureLiveLivenessAction();
    }

    public void setTaskGOListener(TaskGoListener taskGOListener) {
        this.taskGOListener = taskGOListener;
    }

    public LivenessCheckDescriptor[] getAvailableLivenessChecks() {
        // Built once and cached, so every call returns the same array and a caller writing into it
        // changes the catalogue for later random draws.
        if (availableLivenessCheckDescriptors == null) {
            availableLivenessCheckDescriptors = new LivenessCheckDescriptor[7];
            availableLivenessCheckDescriptors[0] = new LivenessCheckDescriptor(LivenessCheck.CLOSE_EYES_AND_OPEN, "Instructs the user to close their eyes and then open them", "Close your eyes and open them");
            availableLivenessCheckDescriptors[1] = new LivenessCheckDescriptor(LivenessCheck.SMILE, "Instructs the user to smile", "Smile");
            availableLivenessCheckDescriptors[2] = new LivenessCheckDescriptor(LivenessCheck.TURN_HEAD_TO_LEFT, "Instructs the user to turn their head to the left", "TURNING YOUR HEAD, look to your left");
            availableLivenessCheckDescriptors[3] = new LivenessCheckDescriptor(LivenessCheck.TURN_HEAD_TO_RIGHT, "Instructs the user to turn their head to the right", "TURNING YOUR HEAD, look to your right");
            availableLivenessCheckDescriptors[4] = new LivenessCheckDescriptor(LivenessCheck.RAISE_HEAD_UP, "Instructs the user to raise their head up", "Raise your head up");
            availableLivenessCheckDescriptors[5] = new LivenessCheckDescriptor(LivenessCheck.LOWER_HEAD_DOWN, "Instructs the user to lower their head down", "Lower your head down");
            availableLivenessCheckDescriptors[6] = new LivenessCheckDescriptor(LivenessCheck.BEST_SHOT, "Instructs the user to stay still facing the camera", "Face straight to the camera");
        }

        return availableLivenessCheckDescriptors;
    }

    public int getProcessingLivenessCheckSize() {
        return (processingLivenessChecks == null ? 0 : processingLivenessChecks.length);
    }

    public LivenessCheckProcess[] getProcessingLivenessChecks() {
        return processingLivenessChecks;
    }

    public boolean isReadyForLiveness() {
        return isReadyForLiveness;
    }

    public void pauseLivenessCheckProcess() {
        isReadyForLiveness = false;
    }

    public void prepareLivenessCheckInternally() {
        if (randomizeLivenessChecks) {
            // With a client list the pick is uniform over all its entries, including any BEST_SHOT
            // entry, since only the catalogue path below skips that check.
            if (clientDefinedLivenessChecks != null && clientDefinedLivenessChecks.length != 0) {
                Logger.log("prepareLivenessCheckInternally()-> randomization enabled, getting liveness from client defined liveness check list.");
                int index = new Random().nextInt(clientDefinedLivenessChecks.length); // Calculate a random integer number in the [0, list length) range.
                processingLivenessChecks = new LivenessCheckProcess[] {clientDefinedLivenessChecks[index]};
            } else {
                Logger.log("prepareLivenessCheckInternally()-> randomization enabled, getting liveness from all liveness check list.");
                LivenessCheckDescriptor preparedCheck = null;

                // Redraws until the pick is not BEST_SHOT, so each of the other six checks has a 1
                // in 6 chance; the loop ends because six of the seven entries qualify.
                do {
                    int index = new Random().nextInt(getAvailableLivenessChecks().length); // Calculate a random integer number in the [0, list length) range.
                    preparedCheck = getAvailableLivenessChecks()[index];
                } while (preparedCheck.getCode() == LivenessCheck.BEST_SHOT); // Skip 'best shot'.

                // Catalogue picks run one cycle with the default 25-second timeout.
                processingLivenessChecks = new LivenessCheckProcess[] {new LivenessCheckProcess(preparedCheck.getCode(), (byte) 1)};
            }
        } else {
            Logger.log("prepareLivenessCheckInternally()-> randomization disabled");

            if (clientDefinedLivenessChecks != null && clientDefinedLivenessChecks.length != 0) {
                // Without randomization only the first client-defined check is used and the rest
                // of the array is ignored.
                processingLivenessChecks = new LivenessCheckProcess[] {clientDefinedLivenessChecks[0]};
            } else { // Set default liveness check.
                // Falls back to one cycle of closing and opening the eyes, with the default
                // 25-second timeout.
                processingLivenessChecks = new LivenessCheckProcess[] {new LivenessCheckProcess(LivenessCheck.CLOSE_EYES_AND_OPEN, (byte) 1)};
            }
        }
    }

    /**
     * Set custom liveness checks.
     *
     * @param steps An array of liveness checks, including options and parameters.
     * @throws InvalidArgumentException thrown if the argument is null or empty.
     */
    public void setLivenessChecks(LivenessCheckProcess[] steps) throws InvalidArgumentException {
        if (steps == null || steps.length == 0) {
            // The earlier client list is dropped before throwing, so after a failed call the next
            // preparation uses the catalogue or the default check.
            clientDefinedLivenessChecks = null;
            throw new InvalidArgumentException("Illegal null or empty argument.");
        } else {
            Logger.log("setLivenessChecks() invoked with liveness array of size=" + steps.length);
            clientDefinedLivenessChecks  = steps;
        }
    }
}
