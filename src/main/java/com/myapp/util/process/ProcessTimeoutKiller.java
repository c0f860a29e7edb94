/*
 * Schedules the kill of a process on one shared timer and lets the caller call it off.
 * registerKillTimeout stores the task in KILL_TASKS under its process, and both the task itself
 * and cancelKillTimeout remove that entry, so whichever runs first wins and the other finds
 * nothing.
 */
package com.myapp.util.process;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Kills processes that are still running when their timeout ends.
 */
public class ProcessTimeoutKiller {

    private static final Logger LOG = LoggerFactory.getLogger(ProcessTimeoutKiller.class);
    /**
     * A daemon timer never keeps the JVM alive, and all kill tasks run one after another on its
     * single thread.
     */
    private static final Timer TIMER = new Timer("ProcessTimeoutKiller", true);
    /**
     * Registering the same process twice replaces its entry, so a cancel then stops only the later
     * task.
     */
    private static final Map<Process, TimerTask> KILL_TASKS = new ConcurrentHashMap<>();

    private ProcessTimeoutKiller() {
    }

    /**
     * Kills the process after timeoutMillis unless cancelKillTimeout was called before; forcibly
     * chooses between destroyForcibly and destroy.
     */
    public static void registerKillTimeout(Process process, long timeoutMillis, String name, boolean forcibly) {
        TimerTask killTask = new TimerTask() {
            @Override
            public void run() {
                KILL_TASKS.remove(process);
                if (process.isAlive()) {
                    LOG.warn("Killing process {}, still running after {} ms.", name, timeoutMillis);
                    if (forcibly) {
                        process.destroyForcibly();
                    } else {
                        process.destroy();
                    }
                }
            }
        };
        // Stored before scheduling, so a task that runs at once, as with a timeout of 0, still
        // removes its own entry.
        KILL_TASKS.put(process, killTask);
        TIMER.schedule(killTask, timeoutMillis);
    }

    public static void cancelKillTimeout(Process process) {
        TimerTask killTask = KILL_TASKS.remove(process);
        if (killTask != null) {
            killTask.cancel();
        }
    }
}
