/*
 * Parcelable holder for one progress snapshot. DownloadModel fills total and current in whole
 * mebibytes and progress as a percentage.
 */
package com.lanlatro.aipeilian.d.l;

import android.os.Parcel;
import android.os.Parcelable;

public class DownloadProgress implements Parcelable {
    private int progress;
    private int current;
    private int total;

    public DownloadProgress() {

    }

    /**
     * Reads the fields in the order writeToParcel writes them: progress, then current, then total.
     * Changing one order without the other mixes up the values.
     */
    private DownloadProgress(Parcel parcel) {
        this.progress = parcel.readInt();
        this.current = parcel.readInt();
        this.total = parcel.readInt();
    }

    public int getCurrent() {
        return current;
    }

    public int getProgress() {
        return progress;
    }

    @Override
    public int describeContents() {
        // Returns 0 because only three ints are written and no file descriptors.
        return 0;
    }

    public int getTotal() {
        return total;
    }

    public void setCurrent(int current) {
        this.current = current;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.progress);
        dest.writeInt(this.current);
        dest.writeInt(this.total);
    }

    /**
     * Lets the platform rebuild instances from a Parcel through the private constructor, and build
     * typed arrays of them.
     */
    public static final Creator<DownloadProgress> CREATOR = new Creator<DownloadProgress>() {

        @Override
        public DownloadProgress createFromParcel(Parcel source) {
            return new DownloadProgress(source);
        }

        @Override
        public DownloadProgress[] newArray(int size) {
            return new DownloadProgress[size];
        }
    };
}
