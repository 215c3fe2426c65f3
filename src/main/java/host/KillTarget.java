package host;

/**
 * A device whose own sessions can be ended by user name.
 */
public interface KillTarget {
    void killSessions(String names);
}
