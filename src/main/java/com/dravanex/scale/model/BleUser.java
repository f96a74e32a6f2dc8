/*
 * Holds the measured person's height, birthday, gender, ids, body-fat rate, BMI and athlete type,
 * and passes them between components as a Parcelable. calcAge turns the birthday into whole years
 * clamped to 3..80. getDataByAge goes the other way and builds a birth date from an age.
 * writeToParcel and the Parcel constructor must read and write the fields in the same order, and a
 * missing birthday is carried as -1.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dravanex.qnble.utils.QNLogUtils;

import java.util.Calendar;
import java.util.Date;

public class BleUser implements Parcelable {
    private int height;
    private Date birthday;
    private int gender;
    private String userId;//中间层用户Id
    private String scaleUserId;//标识秤上的用户序号
    private double fat;//体脂率
    private double bmi;
    private int athleteType;//运动员模式

    /**
     * 运动员类型
     */
    public int getAthleteType() {
        return athleteType;
    }

    /**
     * 运动员类型
     */
    public void setAthleteType(int athleteType) {
        this.athleteType = athleteType;
    }

    /**
     * 获取用户身高
     */
    public int getHeight() {
        return height;
    }

    /**
     * 获取用户生日
     */
    public Date getBirthday() {
        return birthday;
    }

    /**
     * 性别
     */
    public int getGender() {
        return gender;
    }

    /**
     * 性别
     */
    public void setGender(int gender) {
        this.gender = gender;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    /**
     * 计算年龄
     * 增加了最大年龄和最小年龄的范围
     * 3岁以前按3岁算
     * 80岁以后按80岁算
     */
    public int calcAge() {
        // With no birthday the result is 0, which bypasses the 3..80 clamp. An exact age of 2
        // becomes 3, and 85 becomes 80.
        if (birthday == null) {
            return 0;
        }
        int ageToDay = getAgeToDay(birthday);
        if (ageToDay < 3) {
            return 3;
        } else if (ageToDay > 80) {
            return 80;
        } else {
            return ageToDay;
        }
    }

    /**
     * Year difference, minus one if this year's birthday has not come yet. Example: a year
     * difference of 34 in the birth month, on the 14th with a birth day of the 15th, gives 33.
     */
    private int getAgeToDay(Date dateOfBirth) {
        if (dateOfBirth == null) {
            return 0;
        }

        Calendar dob = Calendar.getInstance();
        //当前时间
        Calendar today = Calendar.getInstance();
        today.setTime(new Date());
        //当前年
        int currentYear = today.get(Calendar.YEAR);
        //当前月
        int currentMonth = today.get(Calendar.MONTH) + 1; //In Java month count start with 0.
        //当前天
        int currentDay = today.get(Calendar.DATE);

        //目标 年
        dob.setTime(dateOfBirth);
        int birthYear = dob.get(Calendar.YEAR);
        //目标 月
        int birthMonth = dob.get(Calendar.MONTH) + 1;
        //目标 日
        int birthDay = dob.get(Calendar.DATE);

        int age = currentYear - birthYear;
        // An empty branch means the birthday has already passed this year, so the year difference
        // stands.
        if (currentMonth > birthMonth) {

        } else if (currentMonth == birthMonth) {
            if (currentDay >= birthDay) {

            } else {
                --age;
            }
        } else {
            --age;
        }
        QNLogUtils.log("BleUser", "计算的年龄为:" + age + ";当前时间为:" + System.currentTimeMillis() + ";生日为:" + dateOfBirth.getTime());
        return age;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public BleUser() {
    }

    @Override
    public String toString() {
        return "BleUser{" +
                "height=" + height +
                ", birthday=" + birthday +
                ", gender=" + gender +
                ", userId='" + userId + '\'' +
                ", athleteType=" + athleteType +
                '}';
    }

    public String getScaleUserId() {
        return scaleUserId;
    }

    public void setScaleUserId(String scaleUserId) {
        this.scaleUserId = scaleUserId;
    }

    /**
     * 根据年龄设置生日，有生日时沿用生日的月和日
     */
    public Date getDataByAge(int age) {
        // Only the year is recomputed from now. Month and day come from birthday when there is
        // one, otherwise from today, and the time of day stays the current one. Example: age 30 in
        // year Y gives year Y-30.
        Date newDate = new Date();
        Calendar cal = Calendar.getInstance();
        //减去age，获取出生年份
        //Date类的年份是今年年份减去1900
        int currentYear = 1900 + newDate.getYear();
        int newYear = currentYear - age;
        cal.set(Calendar.YEAR, newYear);
        if (birthday != null) {
            // Date.getMonth and Calendar.MONTH are both 0-based, so no conversion is needed. A
            // lenient Calendar rolls a day that does not exist in the new year, such as the 29th
            // of February, into the next month.
            cal.set(Calendar.MONTH, birthday.getMonth());
            cal.set(Calendar.DATE, birthday.getDate());
        }
        return cal.getTime();
    }

    public double getFat() {
        return fat;
    }

    public void setFat(double fat) {
        this.fat = fat;
    }

    public double getBmi() {
        return bmi;
    }

    public void setBmi(double bmi) {
        this.bmi = bmi;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.height);
        // -1 is the null marker, which the Parcel constructor maps back to a null birthday.
        dest.writeLong(this.birthday != null ? this.birthday.getTime() : -1);
        dest.writeInt(this.gender);
        dest.writeString(this.userId);
        dest.writeString(this.scaleUserId);
        dest.writeDouble(this.fat);
        dest.writeDouble(this.bmi);
        dest.writeInt(this.athleteType);
    }

    /**
     * Reads must mirror writeToParcel field by field and type by type, or every later value is
     * read wrongly.
     */
    protected BleUser(Parcel in) {
        this.height = in.readInt();
        long tmpBirthday = in.readLong();
        this.birthday = tmpBirthday == -1 ? null : new Date(tmpBirthday);
        this.gender = in.readInt();
        this.userId = in.readString();
        this.scaleUserId = in.readString();
        this.fat = in.readDouble();
        this.bmi = in.readDouble();
        this.athleteType = in.readInt();
    }

    public static final Parcelable.Creator<BleUser> CREATOR = new Parcelable.Creator<BleUser>() {
        @Override
        public BleUser createFromParcel(Parcel source) {
            return new BleUser(source);
        }

        @Override
        public BleUser[] newArray(int size) {
            return new BleUser[size];
        }
    };
}
