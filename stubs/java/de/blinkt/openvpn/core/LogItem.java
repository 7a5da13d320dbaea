package de.blinkt.openvpn.core;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for LogItem of the OpenVPN client library (de.blinkt.openvpn, not served on Maven
 * Central). Only the members the app calls: one log line with its time and verbosity, passed in
 * a Bundle under "logmessage".
 */
public class LogItem implements Parcelable {
    private final String message;
    private final long logtime;
    private final int verbosityLevel;

    public LogItem(String message, int verbosityLevel) {
        this(message, System.currentTimeMillis(), verbosityLevel);
    }

    private LogItem(String message, long logtime, int verbosityLevel) {
        this.message = message;
        this.logtime = logtime;
        this.verbosityLevel = verbosityLevel;
    }

    public long getLogtime() {
        return logtime;
    }

    public int getVerbosityLevel() {
        return verbosityLevel;
    }

    public String getString(Context context) {
        return message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(message);
        dest.writeLong(logtime);
        dest.writeInt(verbosityLevel);
    }

    public static final Parcelable.Creator<LogItem> CREATOR = new Parcelable.Creator<LogItem>() {
        @Override
        public LogItem createFromParcel(Parcel in) {
            return new LogItem(in.readString(), in.readLong(), in.readInt());
        }

        @Override
        public LogItem[] newArray(int size) {
            return new LogItem[size];
        }
    };
}
