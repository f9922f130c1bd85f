package com.fenvabex.mfl.face.bestface;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenvabex.mfl.face.model.FeedbackMessage;

/**
 * A class representing face portrait data.
 */
public class Portrait implements Parcelable {

    public String image;
    public String thumbnail;
    public String imageHash;
	public FeedbackMessage[] feedbackMessage;

	@Override
	public int describeContents() {
		return 0;
	}

    public Portrait() {

    }

    /**
     * Field order is image, imageHash, thumbnail, not declaration order, and must match
     * writeToParcel; feedbackMessage is not parcelled and comes back null.
     */
    public Portrait(Parcel in) {
        image = in.readString();
        imageHash = in.readString();
        thumbnail = in.readString();
    }

    /**
     * Duplicates the constructor's read order; keep both in step with writeToParcel.
     */
    public void readFromParcel(Parcel in) {
        image = in.readString();
        imageHash = in.readString();
        thumbnail = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(image);
        dest.writeString(imageHash);
        dest.writeString(thumbnail);
    }

    public static final Creator<Portrait> CREATOR = new Creator<Portrait>() {
        @Override
        public Portrait createFromParcel(Parcel in) {
            return new Portrait(in);
        }

        @Override
        public Portrait[] newArray(int size) {
            return new Portrait[size];
        }
    };
}
