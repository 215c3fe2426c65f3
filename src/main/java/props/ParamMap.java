package props;

import java.util.LinkedHashMap;
import java.util.Map;

import device.SerializationContext;

/**
 * Named text parameters, in the order they were put. As text they are "key=value" lines.
 */
public class ParamMap extends LinkedHashMap<String, String> {
    private static final long serialVersionUID = 1L;

    public ParamMap() {
    }

    /**
     * Reads "key=value" lines; no text holds none. A line without '=' is an error when strict,
     * skipped otherwise.
     */
    public ParamMap(String text, boolean strict) {
        for (String line : text == null ? new String[0] : text.split("\\r?\\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            } else if (strict && !line.isBlank()) {
                throw new IllegalArgumentException("Not a key=value line: " + line);
            }
        }
    }

    /**
     * Puts each default whose key the map does not hold yet.
     */
    public static void merge(ParamMap params, Map<String, String> defaults) {
        defaults.forEach(params::putIfAbsent);
    }

    public String serialize(SerializationContext context) {
        StringBuilder sb = new StringBuilder();
        forEach((k, v) -> sb.append(k).append('=').append(v).append('\n'));
        return sb.toString();
    }
}
