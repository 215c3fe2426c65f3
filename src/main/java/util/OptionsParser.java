package util;

import java.io.IOException;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * Reads a JSON options text into the type the reference names.
 */
public class OptionsParser {
    private static final ObjectMapper mapper = new ObjectMapper();

    public static <T> T parse(TypeReference<T> type, String json) throws IOException {
        return mapper.readValue(json, type);
    }
}
