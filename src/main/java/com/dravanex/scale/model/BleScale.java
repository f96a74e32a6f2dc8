/*
 * Parcelable description of the scale to connect, handed to ScaleBleService.start. The Parcel
 * constructor reads mac, model id and category in the order writeToParcel writes them, and any new
 * field must keep the two in step.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 要连接的秤：mac、型号和秤分类（见ScaleType）
 */
public class BleScale implements Parcelable {
    private String mac;
    private String modelId;
    /**
     * One of the ScaleType values, such as SCALE_BLE_DEFAULT or SCALE_BLE_DOUBLE; ConfigDecoder
     * copies it into the ScaleInfo it reports.
     */
    private int scaleCategory;

    public BleScale() {
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public int getScaleCategory() {
        return scaleCategory;
    }

    public void setScaleCategory(int scaleCategory) {
        this.scaleCategory = scaleCategory;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mac);
        dest.writeString(this.modelId);
        dest.writeInt(this.scaleCategory);
    }

    /**
     * Field order must match writeToParcel exactly, or values land in the wrong fields.
     */
    protected BleScale(Parcel in) {
        this.mac = in.readString();
        this.modelId = in.readString();
        this.scaleCategory = in.readInt();
    }

    public static final Creator<BleScale> CREATOR = new Creator<BleScale>() {
        @Override
        public BleScale createFromParcel(Parcel source) {
            return new BleScale(source);
        }

        @Override
        public BleScale[] newArray(int size) {
            return new BleScale[size];
        }
    };
}
