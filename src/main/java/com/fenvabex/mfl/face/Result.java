package com.fenvabex.mfl.face;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenvabex.mfl.face.bestface.BestFaceResult;
import com.fenvabex.mfl.face.liveness.LivenessResult;
import com.fenvabex.mfl.face.model.FeedbackMessage;

/**
 * A class containing results of several detection modes.
 */
public class Result implements Parcelable {

    public Result() {
    }

    public FeedbackMessage[] lastWarningMessage;

    public BestFaceResult bestFaceResult = new BestFaceResult();
    public LivenessResult livenessResult = new LivenessResult();

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only the two results are read back; lastWarningMessage is not parcelled, so it is null after
     * a round trip.
     */
    private Result(Parcel in) {
        bestFaceResult = in.readParcelable(BestFaceResult.class.getClassLoader());
        livenessResult = in.readParcelable(LivenessResult.class.getClassLoader());
    }

    // Reset values
    public void resetValues() {
        bestFaceResult.resetValues();
        livenessResult.resetValues();
        // Warnings are cleared outright rather than emptied, so readers must handle null.
        lastWarningMessage = null;
    }

    /**
     * Write order must match the read order in the private constructor: bestFaceResult first, then
     * livenessResult.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(bestFaceResult, flags);
        dest.writeParcelable(livenessResult, flags);
    }


    public static final Creator<Result> CREATOR = new Creator<Result>() {
        @Override
        public Result createFromParcel(Parcel in) {
            return new Result(in);
        }

        @Override
        public Result[] newArray(int size) {
            return new Result[size];
        }
    };
}
