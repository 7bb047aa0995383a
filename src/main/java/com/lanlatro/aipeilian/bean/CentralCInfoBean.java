/*
 * Holds four settings (a switch, a slice length, a frequency offset scale and a check status) that
 * Android can pass between components as a Parcelable. writeToParcel writes the fields and the
 * Parcel constructor reads them back, and both must use the same order and types because a Parcel
 * is read strictly in sequence. CREATOR is what the platform calls to rebuild an instance or an
 * array of them.
 */
package com.lanlatro.aipeilian.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class CentralCInfoBean implements Parcelable {
    /**
     * Android looks for a public static field named CREATOR, so renaming or removing it breaks
     * unparcelling.
     */
    public static final Creator<CentralCInfoBean> CREATOR = new Creator<CentralCInfoBean>() {

        public CentralCInfoBean createFromParcel(Parcel parcel) {
            return new CentralCInfoBean(parcel);
        }

        public CentralCInfoBean[] newArray(int size) {
            return new CentralCInfoBean[size];
        }
    };
    private int centerCSwitch;
    private int dataSliceLength;
    private float freqOffsetScale;
    private int checkStatus;

    public CentralCInfoBean() {
    }

    /**
     * Reads int, int, float, int, the exact order writeToParcel writes them; a new field must go
     * at the same place in both methods, or every later value is read from the wrong position.
     */
    protected CentralCInfoBean(Parcel parcel) {
        this.centerCSwitch = parcel.readInt();
        this.dataSliceLength = parcel.readInt();
        this.freqOffsetScale = parcel.readFloat();
        this.checkStatus = parcel.readInt();
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    public int describeContents() {
        return 0;
    }

    public int getCenterCSwitch() {
        return this.centerCSwitch;
    }

    public int getCheckStatus() {
        return checkStatus;
    }

    public int getDataSliceLength() {
        return this.dataSliceLength;
    }

    public float getFreqOffsetScale() {
        return this.freqOffsetScale;
    }

    public void setCenterCSwitch(int centerCSwitch) {
        this.centerCSwitch = centerCSwitch;
    }

    public void setCheckStatus(int checkStatus) {
        this.checkStatus = checkStatus;
    }

    public void setDataSliceLength(int dataSliceLength) {
        this.dataSliceLength = dataSliceLength;
    }

    public void setFreqOffsetScale(float freqOffsetScale) {
        this.freqOffsetScale = freqOffsetScale;
    }

    /**
     * Builds JSON-like text; for example centerCSwitch 1, dataSliceLength 256, freqOffsetScale 0.5
     * and checkStatus 0 print as {"centerCSwitch":1, "dataSliceLength":256,
     * "freqOffsetScale":0.5,"checkStatus":0}.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{\"centerCSwitch\":");
        sb.append(this.centerCSwitch);
        sb.append(", \"dataSliceLength\":");
        sb.append(this.dataSliceLength);
        sb.append(", \"freqOffsetScale\":");
        sb.append(this.freqOffsetScale);
        sb.append(",\"checkStatus\":");
        sb.append(this.checkStatus);
        sb.append("}");
        return sb.toString();
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.centerCSwitch);
        parcel.writeInt(this.dataSliceLength);
        parcel.writeFloat(this.freqOffsetScale);
        parcel.writeInt(this.checkStatus);
    }
}
