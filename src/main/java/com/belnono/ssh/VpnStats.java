package com.belnono.ssh;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the bytes that pass through the tunnel while a connection is counted.
 */
public class VpnStats {

    private static final VpnStats instance = new VpnStats();
    private final Counter counter = new Counter();

    public static VpnStats getInstance() {
        return instance;
    }

    public Counter getCounter() {
        return counter;
    }

    public static class Counter {
        private final AtomicLong download = new AtomicLong();
        private final AtomicLong upload = new AtomicLong();
        private volatile boolean counting;

        /**
         * Starts counting a new connection from zero.
         */
        public void start() {
            download.set(0);
            upload.set(0);
            counting = true;
        }

        /**
         * Stops counting; the totals stay as they were.
         */
        public void stop() {
            counting = false;
        }

        public void addDownload(long bytes) {
            if (counting)
                download.addAndGet(bytes);
        }

        public void addUpload(long bytes) {
            if (counting)
                upload.addAndGet(bytes);
        }

        public long getDownloadBytes() {
            return download.get();
        }

        public long getUploadBytes() {
            return upload.get();
        }

        /**
         * Gives bytes in B, KB, MB or GB (steps of 1024), with "/s" when it is a speed.
         */
        public String formatBytes(long bytes, boolean speed) {
            String[] units = {"B", "KB", "MB", "GB"};
            double value = bytes;
            int unit = 0;
            while (value >= 1024 && unit < units.length - 1) {
                value /= 1024;
                unit++;
            }
            String text = unit == 0 ? bytes + " B" : String.format(Locale.US, "%.1f %s", value, units[unit]);
            return speed ? text + "/s" : text;
        }
    }
}
