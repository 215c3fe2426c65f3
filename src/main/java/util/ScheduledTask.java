/*
 * Runs subclass tasks once on one shared daemon Timer, after delayMs plus a random extra below
 * randomMax. Each waiting task is kept in a map so that findTask can look it up by its key's
 * identity and its class. schedule registers the task, and the timer removes it from the map just
 * before running it. A RuntimeException from the run is logged and not rethrown, so the shared
 * timer thread goes on serving other tasks.
 */
package util;

import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

/**
 * A task run once after a delay (plus up to randomMax ms more), known by its key and class while
 * it waits.
 */
public abstract class ScheduledTask extends TimerTask {
    private static final Logger log = Log.getLogger(ScheduledTask.class);
    private static final Timer timer = new Timer("ScheduledTask", true);
    private static final Map<String, ScheduledTask> pending = new ConcurrentHashMap<>();
    private static final Random random = new Random();

    private final Object key;
    private final long delayMs;
    private int randomMax;

    protected ScheduledTask(Object key, long delayMs) {
        this.key = key;
        this.delayMs = delayMs;
    }

    private static String name(Object key, Class<?> cls) {
        // The key is matched by identity hash, not by equals, so two equal keys that are distinct
        // objects name different tasks.
        return System.identityHashCode(key) + "/" + cls.getName();
    }

    /**
     * The task of this class waiting under the key, or null.
     */
    public static ScheduledTask findTask(Object key, Class<?> cls) {
        return pending.get(name(key, cls));
    }

    public void setRandomMax(int randomMax) {
        this.randomMax = randomMax;
    }

    public void schedule() {
        String name = name(key, getClass());
        // The task is put in the map before the timer gets it, so findTask sees it from the moment
        // schedule returns.
        pending.put(name, this);
        // The timer receives a wrapper, and the random extra is drawn here, so setRandomMax has to
        // be called before schedule. For example, delayMs 1000 and randomMax 500 give a delay from
        // 1000 to 1499 ms.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                pending.remove(name);
                try {
                    ScheduledTask.this.run();
                } catch (RuntimeException e) {
                    log.warn("Task " + name + " failed", e);
                }
            }
        }, delayMs + (randomMax > 0 ? random.nextInt(randomMax) : 0));
    }
}
