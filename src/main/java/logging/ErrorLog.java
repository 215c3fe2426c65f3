package logging;

import org.eclipse.jetty.util.log.Log;

/**
 * Errors go to the logger of the class that met them.
 */
public class ErrorLog {
    public static void error(Class<?> source, String format, Object... args) {
        Log.getLogger(source).warn(format, args);
    }
}
