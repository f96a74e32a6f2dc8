/*
 * Holds one measurement. The scale's weight, time, resistance and heart rate are set first, then
 * init derives BMI and body fat from them and the user, choosing the impedance or the BMI formula.
 * Gender is copied at init so a level calculator can pick the right cut-offs later. Parcelling
 * goes field by field in one fixed order.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 一次测量的数据：秤给出的体重、时间、阻抗和心率，以及由它们算出的BMI、体脂率和心率指数
 */
public class BleScaleData implements Parcelable {
    /**
     * 没有阻抗，体脂率由BMI推算
     */
    public static final int METHOD_BMI = 0;
    /**
     * 有阻抗，体脂率由生物电阻抗推算
     */
    public static final int METHOD_RESISTANCE = 1;

    private double weight;//体重 kg
    private long time;//测量时间 ms
    private int resistance;//阻抗 Ω
    private int heartRate;//心率
    private boolean storedData;//是否存储数据
    /**
     * Records what init was asked for; the impedance formula is actually used only when resistance
     * and weight are also above 0.
     */
    private int method;
    private int gender;//计算时用户的性别
    private double bmi;
    private double bodyfat;//体脂率 %
    private int heartIndex;//心率指数

    public BleScaleData() {
    }

    /**
     * BMI = weight / height(m)²; body fat by the method, both to one decimal and the body fat
     * never below 0:
     * - METHOD_RESISTANCE: fat-free mass by Sun et al. 2003 (Am J Clin Nutr 77:331),
     * men -10.68 + 0.65·H²/R + 0.26·W + 0.02·R, women -9.53 + 0.69·H²/R + 0.17·W + 0.02·R
     * (H in cm, R in Ω, W in kg), and body fat = (W - FFM) / W;
     * - METHOD_BMI: Deurenberg et al. 1991, 1.2·BMI + 0.23·age - 10.8·sex - 5.4 (sex 1 male).
     */
    public void init(int method, BleUser user) {
        this.method = method;
        this.gender = user.getGender();
        int height = user.getHeight();
        // Height is in cm, hence the two divisions by 100: 65 kg at 170 cm gives 65 / 2.89 =
        // 22.49, rounded to 22.5. A height of 0 or less gives BMI 0 instead of a division by zero.
        bmi = height > 0 ? round1(weight / (height / 100.0 * height / 100.0)) : 0;
        double fat;
        // Resistance or weight of 0 falls back to the BMI formula even under METHOD_RESISTANCE, so
        // neither is divided by.
        if (method == METHOD_RESISTANCE && resistance > 0 && weight > 0) {
            // H²/R with H in cm: 170·170 / 500 = 57.8, so a man's FFM is -10.68 + 37.57 + 16.9 +
            // 10 = 53.79 and fat is (65 - 53.79) / 65 = 17.2 %.
            double index = (double) height * height / resistance;
            double fatFreeMass = gender == 1
                    ? -10.68 + 0.65 * index + 0.26 * weight + 0.02 * resistance
                    : -9.53 + 0.69 * index + 0.17 * weight + 0.02 * resistance;
            fat = (weight - fatFreeMass) / weight * 100;
        } else {
            // Uses the already rounded BMI; a 30-year-old man at BMI 22.5 gets 27 + 6.9 - 10.8 -
            // 5.4 = 17.7.
            fat = 1.2 * bmi + 0.23 * user.calcAge() - 10.8 * gender - 5.4;
        }
        // Rounding happens before the floor, so a result such as -0.4 becomes 0 and body fat is
        // never negative.
        bodyfat = Math.max(0, round1(fat));
    }

    /**
     * Resting heart rate as a percent of the age-predicted maximum: Tanaka et al. 2001,
     * 208 - 0.7·age, for men, and Gulati et al. 2010, 206 - 0.88·age, for women.
     */
    public int calcHeartIndex(int height, int age, int gender, double weight, int heartRate) {
        // Age 30 gives a maximum of 187 for men and 179.6 for women; 70 bpm for a man is 70·100 /
        // 187 = 37.4, rounded to 37.
        double maxHeartRate = gender == 1 ? 208 - 0.7 * age : 206 - 0.88 * age;
        return (int) Math.round(heartRate * 100 / maxHeartRate);
    }

    private static double round1(double value) {
        // Half-up rounding to one decimal: 22.49 → 224.9 → 225 → 22.5.
        return Math.round(value * 10) / 10.0;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getResistance() {
        return resistance;
    }

    public void setResistance(int resistance) {
        this.resistance = resistance;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }

    public boolean isStoredData() {
        return storedData;
    }

    public void setStoredData(boolean storedData) {
        this.storedData = storedData;
    }

    public int getMethod() {
        return method;
    }

    public void setMethod(int method) {
        this.method = method;
    }

    public int getGender() {
        return gender;
    }

    public double getBmi() {
        return bmi;
    }

    public double getBodyfat() {
        return bodyfat;
    }

    public int getHeartIndex() {
        return heartIndex;
    }

    public void setHeartIndex(int heartIndex) {
        this.heartIndex = heartIndex;
    }

    @Override
    public String toString() {
        return "BleScaleData{" +
                "weight=" + weight +
                ", time=" + time +
                ", resistance=" + resistance +
                ", heartRate=" + heartRate +
                ", storedData=" + storedData +
                ", method=" + method +
                ", bmi=" + bmi +
                ", bodyfat=" + bodyfat +
                ", heartIndex=" + heartIndex +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(this.weight);
        dest.writeLong(this.time);
        dest.writeInt(this.resistance);
        dest.writeInt(this.heartRate);
        dest.writeByte(this.storedData ? (byte) 1 : (byte) 0);
        dest.writeInt(this.method);
        dest.writeInt(this.gender);
        dest.writeDouble(this.bmi);
        dest.writeDouble(this.bodyfat);
        dest.writeInt(this.heartIndex);
    }

    /**
     * Reads in exactly the writeToParcel order; storedData travels as a byte, with any non-zero
     * value meaning true.
     */
    protected BleScaleData(Parcel in) {
        this.weight = in.readDouble();
        this.time = in.readLong();
        this.resistance = in.readInt();
        this.heartRate = in.readInt();
        this.storedData = in.readByte() != 0;
        this.method = in.readInt();
        this.gender = in.readInt();
        this.bmi = in.readDouble();
        this.bodyfat = in.readDouble();
        this.heartIndex = in.readInt();
    }

    public static final Creator<BleScaleData> CREATOR = new Creator<BleScaleData>() {
        @Override
        public BleScaleData createFromParcel(Parcel source) {
            return new BleScaleData(source);
        }

        @Override
        public BleScaleData[] newArray(int size) {
            return new BleScaleData[size];
        }
    };
}
