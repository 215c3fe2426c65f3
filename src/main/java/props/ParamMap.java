package props;

import java.util.LinkedHashMap;

/**
 * Named text parameters, in the order they were put.
 */
public class ParamMap extends LinkedHashMap<String, String> {
    private static final long serialVersionUID = 1L;
}
