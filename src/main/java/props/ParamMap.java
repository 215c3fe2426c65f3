package props;

import java.util.LinkedHashMap;
import java.util.Map;

import device.SerializationContext;

/**
 * Named text parameters, in the order they were put. As text they are "key=value" lines.
 */
public class ParamMap extends LinkedHashMap<String, String> {
    private static final long serialVersionUID = 1L;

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
