package packet.format;

/**
 * Holds the value of a one-field element format, such as an array element of a primitive type.
 */
public class ValueHolder implements FieldSink {
    private Object value;

    @Override
    public void setField(FormatTag tag, int index, Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
