package packet.format;

import java.lang.reflect.Field;

/**
 * Stores each parsed value into the container's public field of the tag's name; reflection widens
 * a shorter integer into a wider field. A tag without a name, or one the container lacks, is
 * skipped.
 */
public class ContainerSink implements FieldSink {
    private final Object container;

    public ContainerSink(Object container) {
        this.container = container;
    }

    @Override
    public void setField(FormatTag tag, int index, Object value) throws Exception {
        if (tag.fieldName == null) {
            return;
        }

        Field field;
        try {
            field = container.getClass().getField(tag.fieldName);
        } catch (NoSuchFieldException ex) {
            return;
        }
        field.set(container, value);
    }
}
