package com.belnono.ssh.logging;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.belnono.ssh.status.VpnManager;

/**
 * One line of the tunnel's log with its level and time.
 */
public class LogEntry implements Parcelable {

    private final VpnManager.LogLevel level;
    private final String message;
    private final long time;

    public LogEntry(VpnManager.LogLevel level, String message) {
        this(level, message, System.currentTimeMillis());
    }

    private LogEntry(VpnManager.LogLevel level, String message, long time) {
        this.level = level;
        this.message = message;
        this.time = time;
    }

    public String getMessage(Context context) {
        return message;
    }

    public long getTime() {
        return time;
    }

    public VpnManager.LogLevel getLevel() {
        return level;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(level.name());
        dest.writeString(message);
        dest.writeLong(time);
    }

    public static final Creator<LogEntry> CREATOR = new Creator<LogEntry>() {
        @Override
        public LogEntry createFromParcel(Parcel in) {
            return new LogEntry(VpnManager.LogLevel.valueOf(in.readString()), in.readString(), in.readLong());
        }

        @Override
        public LogEntry[] newArray(int size) {
            return new LogEntry[size];
        }
    };
}
