/*
 * Parcelable snapshot of one liveness check's progress: which check, its timeout, seconds elapsed
 * and a ProcessStatus. Liveness.go sends one inside a Feedback, and LivenessResult parcels a list
 * of them. Both enums travel as ordinals, with -1 for null, so the read order in the Parcel
 * constructor must mirror writeToParcel field for field: int, byte, float, int.
 */
package com.fenvabex.mfl.face.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenvabex.mfl.face.liveness.LivenessCheck;

public class LivenessCheckState implements Parcelable {
    public LivenessCheck code;              // check currently in progress
    public byte timeoutSec;
    public float elapsedSec;
    public ProcessStatus status;

    public LivenessCheckState(LivenessCheck currentCheck, byte timeout, float elapsed, ProcessStatus status) {
        this.code = currentCheck;
        this.timeoutSec = timeout;
        this.elapsedSec = elapsed;
        this.status = status;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the ordinal, not getValue(): SMILE goes out as 0, not 401, so the reading side
        // needs the same constant order.
        dest.writeInt(code == null ? -1 : code.ordinal());
        dest.writeByte(timeoutSec);
        dest.writeFloat(elapsedSec);
        dest.writeInt(this.status != null ? this.status.ordinal() : -1);
    }

    public static final Parcelable.Creator<LivenessCheckState> CREATOR = new Parcelable.Creator<LivenessCheckState>() {

        @Override public LivenessCheckState createFromParcel(Parcel source) {return new LivenessCheckState(source);}

        @Override public LivenessCheckState[] newArray(int size) {return new LivenessCheckState[size];}
    };

    private LivenessCheckState(Parcel in) {
        int codeOrdinal = in.readInt();
        // Only -1 decodes to null; any other ordinal outside values() throws
        // ArrayIndexOutOfBoundsException.
        this.code = codeOrdinal == -1 ? null : LivenessCheck.values()[codeOrdinal];
        this.timeoutSec = in.readByte();
        this.elapsedSec = in.readFloat();
        int statusOrdinal = in.readInt();
        this.status = statusOrdinal == -1 ? null : ProcessStatus.values()[statusOrdinal];
    }
}
