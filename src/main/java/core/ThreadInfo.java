/*
 * Formats a thread as its name and id, e.g. "[thread worker #7]".
 */
package core;

public class ThreadInfo {
    public static String describe(Thread thread) {
        return "[thread " + thread.getName() + " #" + thread.getId() + "]";
    }
}
