package com.belnono.ssh.status;

import android.content.Intent;
import android.util.Log;

import com.belnono.ssh.logging.LogEntry;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The tunnel's state and log: keeps the last state and the recent log entries, and tells the
 * registered listeners about each change.
 */
public class VpnManager {

    /**
     * Higher values are more detailed; the log panel shows levels up to its filter value.
     */
    public enum LogLevel {
        ERROR(-1), INFO(2), DEBUG(4);

        private final int value;

        LogLevel(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public interface LogListener {
        void onLogEntry(LogEntry entry);

        void onLogsCleared();
    }

    public interface StateListener {
        void onVpnStateChanged(String state, String logMessage, int localizedResId, ConnectionLevel level, Intent intent);
    }

    public interface VpnListener extends StateListener {
    }

    private static final int MAX_LOGS = 1000;
    private static final Vector<LogEntry> logs = new Vector<>();
    private static final List<LogListener> logListeners = new CopyOnWriteArrayList<>();
    private static final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private static String lastState = "NOPROCESS";
    private static String lastMessage = "";
    private static int lastResId;
    private static ConnectionLevel lastLevel = ConnectionLevel.LEVEL_NOTCONNECTED;
    private static volatile boolean running;

    public static boolean isRunning() {
        return running;
    }

    public static void setRunning(boolean isRunning) {
        running = isRunning;
    }

    public static boolean isConnected() {
        return lastLevel == ConnectionLevel.LEVEL_CONNECTED;
    }

    public static ConnectionLevel getLevel() {
        return lastLevel;
    }

    public static void updateState(String state, String message, int resId, ConnectionLevel level) {
        lastState = state;
        lastMessage = message;
        lastResId = resId;
        lastLevel = level;
        logInfo(state + (message.isEmpty() ? "" : ": " + message));
        for (StateListener listener : stateListeners) {
            listener.onVpnStateChanged(state, message, resId, level, null);
        }
    }

    /**
     * A new listener is told the current state at once.
     */
    public static void addStateListener(StateListener listener) {
        stateListeners.add(listener);
        listener.onVpnStateChanged(lastState, lastMessage, lastResId, lastLevel, null);
    }

    public static void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public static void registerListener(VpnListener listener) {
        addStateListener(listener);
    }

    public static void unregisterListener(VpnListener listener) {
        removeStateListener(listener);
    }

    public static void addListener(LogListener listener) {
        logListeners.add(listener);
    }

    public static LogEntry[] getLogs() {
        return logs.toArray(new LogEntry[0]);
    }

    public static void log(LogLevel level, String message) {
        LogEntry entry = new LogEntry(level, message);
        logs.add(entry);
        if (logs.size() > MAX_LOGS)
            logs.remove(0);
        Log.println(level == LogLevel.ERROR ? Log.ERROR : Log.INFO, "VpnManager", message);
        for (LogListener listener : logListeners) {
            listener.onLogEntry(entry);
        }
    }

    public static void logInfo(String message) {
        log(LogLevel.INFO, message);
    }

    public static void logDebug(String message) {
        log(LogLevel.DEBUG, message);
    }

    public static void logError(Throwable e) {
        log(LogLevel.ERROR, e.toString());
    }
}
