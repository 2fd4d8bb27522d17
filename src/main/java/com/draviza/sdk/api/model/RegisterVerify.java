/*
 * Holds a phone number and its verification code, with two deadlines on the elapsedRealtime clock,
 * both set 60 s after construction. One deadline governs when newVerify turns true; the other sets
 * when isTimeout turns true. isValid accepts a matching phone and code only once, then marks the
 * object used. The object is Parcelable with all fields, including the used flag and the absolute
 * deadlines. elapsedRealtime counts from boot, so a parcelled copy keeps the same deadlines.
 */
package com.draviza.sdk.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

public class RegisterVerify implements Parcelable {

    //60 s
    private static final long WAIT_TIME = 60000;
    //60 s
    private static final long TIME_OUT = 60000;

    private String phone;
    private String verify;
    private String tokenBeforeVerify;
    private String tokenAfterVerify;

    private long waitTime;
    private long timeout;
    private boolean isUsed = false;

    public static final String PARAM_REGISTERVERIFY = "registerVerify";


    /**
     * For example, created at elapsedRealtime 1,000,000 ms, both waitTime and timeout become
     * 1,060,000 ms. verify stays null until setVerify is called.
     */
    public RegisterVerify(String phone) {
        this.phone = phone;
        long time = SystemClock.elapsedRealtime();
        this.waitTime = time + WAIT_TIME;
        this.timeout = time + TIME_OUT;
    }

    public String getPhone() {
        return phone;
    }

    public String getVerify() {
        return verify;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setVerify(String verify) {
        this.verify = verify;
    }

    public String getTokenBeforeVerify() {
        return tokenBeforeVerify;
    }

    public void setTokenBeforeVerify(String tokenBeforeVerify) {
        this.tokenBeforeVerify = tokenBeforeVerify;
    }

    public String getTokenAfterVerify() {
        return tokenAfterVerify;
    }

    public void setTokenAfterVerify(String tokenAfterVerify) {
        this.tokenAfterVerify = tokenAfterVerify;
    }

    /**
     * Returns the milliseconds left until waitTime, clamped at 0; this is 25,000 when 35 s have
     * passed.
     */
    public long getWaitTime() {
        long t = waitTime - SystemClock.elapsedRealtime();
        if (t < 0) {
            t = 0;
        }
        return t;
    }

    /**
     * True only when strictly past waitTime; at exactly waitTime it is still false.
     */
    public boolean newVerify() {
        return SystemClock.elapsedRealtime() > waitTime;
    }

    public boolean isTimeout() {
        return SystemClock.elapsedRealtime() > timeout;
    }


    /**
     * The checks run in order, and the code is consumed only when all of them pass, so a failed
     * attempt leaves it usable.
     */
    public boolean isValid(String phone, String verify) {
        if (isUsed) {
            return false;
        }
        if (isTimeout()) {
            return false;
        }
        // A null phone argument makes equals return false, which rejects the attempt.
        if (!this.phone.equals(phone)) {
            return false;
        }
        // setVerify must have been called first, because equals is called on this.verify.
        if (!this.verify.equals(verify)) {
            return false;
        }
        isUsed = true;
        return true;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.phone);
        dest.writeString(this.verify);
        dest.writeString(this.tokenBeforeVerify);
        dest.writeString(this.tokenAfterVerify);
        dest.writeLong(this.waitTime);
        dest.writeLong(this.timeout);
        // The boolean is written as one byte, 1 or 0, and read back with != 0.
        dest.writeByte(this.isUsed ? (byte) 1 : (byte) 0);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one order without
     * the other scrambles the fields.
     */
    private RegisterVerify(Parcel in) {
        this.phone = in.readString();
        this.verify = in.readString();
        this.tokenBeforeVerify = in.readString();
        this.tokenAfterVerify = in.readString();
        this.waitTime = in.readLong();
        this.timeout = in.readLong();
        this.isUsed = in.readByte() != 0;
    }

    /**
     * createFromParcel and newArray only delegate to parseParcel and createArray.
     */
    public static final Parcelable.Creator<RegisterVerify> CREATOR = new Parcelable.Creator<RegisterVerify>() {

        public RegisterVerify parseParcel(Parcel source) {
            return new RegisterVerify(source);
        }

        public RegisterVerify[] createArray(int size) {
            return new RegisterVerify[size];
        }

        @Override
        public RegisterVerify createFromParcel(Parcel source) {
            return parseParcel(source);
        }

        @Override
        public RegisterVerify[] newArray(int size) {
            return createArray(size);
        }
    };
}
