package packet.format;

/**
 * Collects parsed values by their index; slots of fields that were not reached stay null.
 */
public class ValueCollector implements FieldSink {
    private final Object[] parsed;

    public ValueCollector(int tagCount) {
        parsed = new Object[tagCount];
    }

    @Override
    public void setField(FormatTag tag, int index, Object value) {
        parsed[index] = value;
    }

    public Object[] getParsed() {
        return parsed;
    }
}
