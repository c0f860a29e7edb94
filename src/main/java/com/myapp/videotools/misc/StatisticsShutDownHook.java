package com.myapp.videotools.misc;

/**
 * Prints the application's statistics when the JVM exits.
 */
public class StatisticsShutDownHook extends Thread {

    @Override
    public void run() {
        // Runs on the hook's own thread during JVM exit; prints AppStatistics.toString.
        System.out.println(AppStatistics.getInstance());
    }
}
