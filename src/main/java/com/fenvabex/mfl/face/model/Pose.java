/*
 * Parcelable orientation as yaw, roll and pitch floats; Feedback has fields for both face and
 * phone poses. Pitch starts at -1, the marker for no pitch, so the no-argument and two-argument
 * constructors leave it unset, and a measured pitch of exactly -1 reads the same as none.
 */
package com.fenvabex.mfl.face.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Pose implements Parcelable {
    public float yaw;
    public float roll;
    public float pitch = -1F;  // -1 indicates that pitch has no value

    public Pose() {
    }

    public Pose(float yaw, float roll) {
        this.yaw = yaw;
        this.roll = roll;
    }

    public Pose(float yaw, float roll, float pitch) {
        this.yaw = yaw;
        this.roll = roll;
        this.pitch = pitch;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written here and read back in the Parcel constructor in the same order, yaw, roll,
        // pitch.
        dest.writeFloat(yaw);
        dest.writeFloat(roll);
        dest.writeFloat(pitch);
    }

    public static final Parcelable.Creator<Pose> CREATOR = new Parcelable.Creator<Pose>() {

        @Override public Pose createFromParcel(Parcel source) {return new Pose(source);}

        @Override public Pose[] newArray(int size) {return new Pose[size];}
    };

    public Pose(Parcel in) {
        this.yaw = in.readFloat();
        this.roll = in.readFloat();
        this.pitch = in.readFloat();
    }
}
