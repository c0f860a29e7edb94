/*
 * Keeps process-wide counts of big pictures and thumbnails made, skipped or failed, plus the start
 * time and the time spent thumbnailing, in one shared instance, and turns them into a multi-line
 * report through toString. Each value is its own AtomicLong, so threads can update them without
 * locking. The report reads each value separately, so a report taken while work is running can mix
 * values from slightly different moments. Until setApplicationStart is called, the report shows
 * zero running time.
 */
package com.myapp.videotools.misc;

import com.myapp.util.format.TimeFormatUtil;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts what the application did, for the report of the StatisticsShutDownHook.
 */
public class AppStatistics {

    private static final AppStatistics INSTANCE = new AppStatistics();

    /**
     * -1 marks that no start was recorded; toString tests for start < 0 and then shows zero
     * running time instead of time since the epoch.
     */
    private final AtomicLong applicationStart = new AtomicLong(-1);
    private final AtomicLong bigPicturesCreated = new AtomicLong();
    private final AtomicLong bigPicturesSkipped = new AtomicLong();
    private final AtomicLong bigPictureFails = new AtomicLong();
    private final AtomicLong thumbnailsCreated = new AtomicLong();
    private final AtomicLong thumbnailFails = new AtomicLong();
    /**
     * Summed in milliseconds; toString divides by 1000 before building the time label.
     */
    private final AtomicLong timeSpentWithThumbnailing = new AtomicLong();

    private AppStatistics() {
    }

    public static AppStatistics getInstance() {
        return INSTANCE;
    }

    /** Negative while no start was recorded. */
    public long getApplicationStart() {
        return applicationStart.get();
    }

    /**
     * A later call replaces the earlier start, so running time counts from the last call.
     */
    public void setApplicationStart() {
        applicationStart.set(System.currentTimeMillis());
    }

    public void incrementBigPicturesCreated() {
        bigPicturesCreated.incrementAndGet();
    }

    public void incrementBigPicturesSkipped() {
        bigPicturesSkipped.incrementAndGet();
    }

    public void incrementBigPictureFails() {
        bigPictureFails.incrementAndGet();
    }

    public void incrementThumbnailsCreated() {
        thumbnailsCreated.incrementAndGet();
    }

    /**
     * addAndGet does not check the sign, so a negative count lowers the total.
     */
    public void addThumbnailsCreated(int count) {
        thumbnailsCreated.addAndGet(count);
    }

    public void incrementThumbnailFails() {
        thumbnailFails.incrementAndGet();
    }

    public void addTimeSpentWithThumbnailing(long millis) {
        timeSpentWithThumbnailing.addAndGet(millis);
    }

    @Override
    public String toString() {
        long start = applicationStart.get();
        // A start taken 90500 ms ago gives 90500 / 1000d = 90.5 seconds for the label.
        double secondsRunning = start < 0 ? 0 : (System.currentTimeMillis() - start) / 1000d;
        // The AtomicLong counters are concatenated directly, which prints their current values.
        return "Statistics:\n"
                + "  Time since application start:  " + TimeFormatUtil.getTimeLabel(secondsRunning) + "\n"
                + "  Big-pictures written:          " + bigPicturesCreated + "\n"
                + "  Big-pictures skipped:          " + bigPicturesSkipped + "\n"
                + "  Big-pictures failed:           " + bigPictureFails + "\n"
                + "  Thumbnails created:            " + thumbnailsCreated + "\n"
                + "  Thumbnails failed:             " + thumbnailFails + "\n"
                + "  Time spent thumbnailing:       " + TimeFormatUtil.getTimeLabel(timeSpentWithThumbnailing.get() / 1000d);
    }
}
