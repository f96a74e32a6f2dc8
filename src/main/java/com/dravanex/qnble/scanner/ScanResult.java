/*
 * Carries one advertisement, the device mac and its raw bytes, across a local broadcast as a
 * Parcelable.
 */
package com.dravanex.qnble.scanner;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One advertisement seen by {@link BleScanService}: the device's mac and the raw advertisement.
 */
public class ScanResult implements Parcelable {
    private final String mac;
    private final ScanRecord scanRecord;

    public ScanResult(String mac, byte[] scanRecordBytes) {
        this.mac = mac;
        // The record is always created, even for null bytes, so getScanRecord is never null,
        // though getBytes may be.
        this.scanRecord = new ScanRecord(scanRecordBytes);
    }

    public String getMac() {
        return mac;
    }

    public ScanRecord getScanRecord() {
        return scanRecord;
    }

    /**
     * The raw bytes of an advertisement.
     */
    public static class ScanRecord {
        private final byte[] bytes;

        /**
         * Package-private, so only code in this package builds records.
         */
        ScanRecord(byte[] bytes) {
            this.bytes = bytes;
        }

        public byte[] getBytes() {
            return bytes;
        }
    }

    @Override
    public int describeContents() {
        // No file descriptors are carried.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The mac is written first, then the bytes; the parcel constructor reads them back in the
        // same order, so both must change together.
        dest.writeString(this.mac);
        dest.writeByteArray(this.scanRecord.getBytes());
    }

    protected ScanResult(Parcel in) {
        this(in.readString(), in.createByteArray());
    }

    public static final Creator<ScanResult> CREATOR = new Creator<ScanResult>() {
        @Override
        public ScanResult createFromParcel(Parcel source) {
            return new ScanResult(source);
        }

        @Override
        public ScanResult[] newArray(int size) {
            return new ScanResult[size];
        }
    };
}
