/*
 * Pairs the data a scale produced with the user who was on it, and can be passed as a Parcelable.
 * generate turns a raw pairing into a finished result. It first lets the globally registered
 * ResistanceAdjust rewrite the bean, then initialises the data against that user, and finally adds
 * a heart index when a heart rate is present. Parcelling writes data and then user, and reading
 * follows the same order.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.ResistanceAdjust;
import com.dravanex.scale.config.ResistanceAdjustManager;

/**
 * 体脂秤测量出来的数据包装
 */
public class ScaleMeasuredBean implements Parcelable {
    private BleScaleData data;//计算出来的数据
    private BleUser user;//测量时的用户信息

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.data, flags);
        dest.writeParcelable(this.user, flags);
    }

    public ScaleMeasuredBean() {
    }

    protected ScaleMeasuredBean(Parcel in) {
        this.data = in.readParcelable(BleScaleData.class.getClassLoader());
        this.user = in.readParcelable(BleUser.class.getClassLoader());
    }

    public static final Creator<ScaleMeasuredBean> CREATOR = new Creator<ScaleMeasuredBean>() {
        @Override
        public ScaleMeasuredBean createFromParcel(Parcel source) {
            return new ScaleMeasuredBean(source);
        }

        @Override
        public ScaleMeasuredBean[] newArray(int size) {
            return new ScaleMeasuredBean[size];
        }
    };

    public BleScaleData getData() {
        return data;
    }

    public void setData(BleScaleData data) {
        this.data = data;
    }

    public BleUser getUser() {
        return user;
    }

    public void setUser(BleUser user) {
        this.user = user;
    }

    @Override
    public String toString() {
        return "ScaleMeasuredBean{" +
                "data=" + data +
                ", user=" + user +
                '}';
    }

    /**
     * Returns null when no user is set. Otherwise it returns the bean from fixData, which is
     * either this object or the adapter's result, and data.init changes that returned bean's data
     * in place.
     */
    public ScaleMeasuredBean generate() {
        //生成数据
        if (user == null) {
            QNLogUtils.logAndWrite("生成测量数据时，没有设置用户信息");
            return null;
        }

        // 调整接口
        ScaleMeasuredBean tempBean = fixData(this);

        BleScaleData data = tempBean.getData();
        BleUser user = tempBean.getUser();

        data.init(data.getMethod(), user);

        //心率指数
        if (data.getHeartRate() > 0) {
            int heartIndex = data.calcHeartIndex(user.getHeight(), user.calcAge(), user.getGender(), data.getWeight(), data.getHeartRate());
            data.setHeartIndex(heartIndex);
        }
        return tempBean;
    }

    private static final String TAG = "ScaleMeasuredBean";

    /**
     * 调整
     */
    private ScaleMeasuredBean fixData(ScaleMeasuredBean bean) {
        QNLogUtils.companyLog(TAG, "调整之前:" + bean);

        ScaleMeasuredBean fixedData = bean;
        ResistanceAdjust adjustAdapter = ResistanceAdjustManager.getInstance().getAdjustAdapter();
        if (adjustAdapter != null) {
            fixedData = adjustAdapter.adjustResistance(bean);
        }
        QNLogUtils.companyLog(TAG, "调整之后:" + fixedData);
        return fixedData;
    }
}
