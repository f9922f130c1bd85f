package com.fenvabex.mfl.face.bestface;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenvabex.mfl.face.model.ProcessStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * A class containing result of the best face detect mode.
 */
public class BestFaceResult implements Parcelable {
    public List<Portrait> portraits = new ArrayList<>();
    public int eyeBlinkCount = 0;
    public float elapsedSec;
    public ProcessStatus status = ProcessStatus.PENDING;

    public BestFaceResult() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads in the same order writeToParcel writes: portraits, blink count, seconds, status
     * ordinal.
     */
    private BestFaceResult(Parcel in) {
        portraits = in.createTypedArrayList(Portrait.CREATOR);
        eyeBlinkCount = in.readInt();
        elapsedSec = in.readFloat();
        int ordinal = in.readInt();
        // -1 marks a null status; ordinals depend on ProcessStatus declaration order, so
        // reordering that enum changes how parcelled values decode.
        status = ordinal == -1 ? null : ProcessStatus.values()[ordinal];
    }

    // Reset values
    public void resetValues() {
        // The list is cleared in place, so other holders of the same list see it emptied.
        portraits.clear();
        eyeBlinkCount = 0;
        elapsedSec = 0;
        status = ProcessStatus.PENDING;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(portraits);
        dest.writeInt(eyeBlinkCount);
        dest.writeFloat(elapsedSec);
        // Encodes a null status as -1, matching the decode in the parcel constructor.
        dest.writeInt(status == null ? -1 : status.ordinal());
    }


    public static final Creator<BestFaceResult> CREATOR = new Creator<BestFaceResult>() {
        @Override
        public BestFaceResult createFromParcel(Parcel in) {
            return new BestFaceResult(in);
        }

        @Override
        public BestFaceResult[] newArray(int size) {
            return new BestFaceResult[size];
        }
    };
}
