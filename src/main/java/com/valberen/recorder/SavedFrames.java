/*
 * Holds one captured frame: its bytes, a timestamp, a byte count and an optional cache path. The
 * holder can pass through a Parcel. writeToParcel and readFromParcel handle the fields in the same
 * fixed order: timestamp, size, bytes, path. CREATOR rebuilds instances by calling the no-arg
 * constructor and then readFromParcel.
 */
package com.valberen.recorder;

import android.os.Parcel;
import android.os.Parcelable;

public class SavedFrames implements Parcelable {
    byte[] frameData = null;
    long timeStamp = 0l;
    String cachePath = null;
    int frameSize = 0;

    /**
     * Framework entry point for unparceling. create and createArray only back the two overridden
     * methods.
     */
    public static final Creator<SavedFrames> CREATOR = new Creator<SavedFrames>() {
        @Override
        public SavedFrames createFromParcel(Parcel in) {
            return create(in);
        }

        @Override
        public SavedFrames[] newArray(int size) {
            return createArray(size);
        }

        public SavedFrames create(Parcel in) {
            SavedFrames savedFrame = new SavedFrames();
            savedFrame.readFromParcel(in);
            return savedFrame;
        }

        public SavedFrames[] createArray(int size) {
            return new SavedFrames[size];
        }
    };

    /**
     * Starts with an empty, non-null byte array and a size of 0, so a default instance writes an
     * empty array.
     */
    public SavedFrames() {
        frameSize = 0;
        frameData = new byte[0];
        timeStamp = 0L;
        cachePath = null;
    }

    public SavedFrames(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Sets only the bytes and timestamp. frameSize stays 0 and cachePath stays null until their
     * setters are called.
     */
    public SavedFrames(byte[] frameBytesData, long timeStamp) {
        this.frameData = frameBytesData ;
        this.timeStamp=  timeStamp;
    }

    public byte[] getFrameData() {
        return frameData;
    }

    public void setFrameData(byte[] frameData) {
        this.frameData = frameData;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getCachePath() {
        return cachePath;
    }

    public void setCachePath(String cachePath) {
        this.cachePath = cachePath;
    }

    public int getFrameSize() {
        return frameSize;
    }

    public void setFrameSize(int frameSize) {
        this.frameSize = frameSize;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int arg1) {
        // This write order must match readFromParcel exactly. Parcel data carries no field names,
        // so any reordering would mix up the values.
        dest.writeLong(this.timeStamp);
        dest.writeInt(this.frameSize);
        dest.writeByteArray(this.frameData);
        dest.writeString(this.cachePath);
    }

    private void readFromParcel(Parcel in) {
        this.timeStamp = in.readLong();
        this.frameSize = in.readInt();
        // The array is sized from the frameSize read just before. readByteArray only accepts data
        // whose written length equals that size, so frameSize must match frameData.length when the
        // object is written.
        this.frameData = new byte[this.frameSize];
        in.readByteArray(this.frameData);
        this.cachePath = in.readString();
    }

}
