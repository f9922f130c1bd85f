/*
 * Parcelable list of LivenessCheckState entries gathered for a liveness run. writeToParcel writes
 * the list as a typed list, and the private Parcel constructor rebuilds it with
 * LivenessCheckState.CREATOR, replacing the empty list made by the field initializer.
 */
package com.fenvabex.mfl.face.liveness;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenvabex.mfl.face.model.LivenessCheckState;

import java.util.ArrayList;
import java.util.List;

public class LivenessResult implements Parcelable {
    public List<LivenessCheckState> livenessCheckResult = new ArrayList<>();

    public LivenessResult() {
    }

    /**
     * Empties the existing list in place, so any holder of a reference to livenessCheckResult sees
     * it empty too.
     */
    public void resetValues() {
        livenessCheckResult.clear();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(livenessCheckResult);
    }

    public static final Parcelable.Creator<LivenessResult> CREATOR = new Parcelable.Creator<LivenessResult>() {

        @Override public LivenessResult createFromParcel(Parcel source) {return new LivenessResult(source);}

        @Override public LivenessResult[] newArray(int size) {return new LivenessResult[size];}
    };

    private LivenessResult(Parcel in) {
        livenessCheckResult = in.createTypedArrayList(LivenessCheckState.CREATOR);
    }
}
