package packet.format;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Stores each parsed value through the container's public setter of the tag's name, or else into
 * its public field of that name; reflection widens a shorter integer into a wider field. A tag
 * without a name, or one the container lacks, is skipped.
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

        String setter = "set" + Character.toUpperCase(tag.fieldName.charAt(0)) + tag.fieldName.substring(1);
        for (Method method : container.getClass().getMethods()) {
            if (method.getName().equals(setter) && method.getParameterCount() == 1
                    && method.getParameterTypes()[0].isInstance(value)) {
                method.invoke(container, value);
                return;
            }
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
