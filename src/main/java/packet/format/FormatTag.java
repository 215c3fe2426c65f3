package packet.format;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * One field of a format string: its type code, its size, the container member it is read from
 * or stored into, and for 'A' and 'O' the format of its elements.
 */
public class FormatTag {
    public final char type;
    public final int size;
    public final String fieldName;
    public final PacketFormat subMatcher;

    public FormatTag(char type, int size, String fieldName, Class<?> containerClass) {
        this(type, size, fieldName, containerClass, null);
    }

    /**
     * The element format parses into the component type of the container's array field (or the
     * field's own type for 'O'), so that parse can create the elements.
     */
    public FormatTag(char type, int size, String fieldName, Class<?> containerClass, String subFormat) {
        this.type = type;
        this.size = size;
        this.fieldName = fieldName;

        if (subFormat == null) {
            this.subMatcher = null;
            return;
        }

        Class<?> elementClass = null;
        Field field = findField(containerClass);
        if (field != null) {
            elementClass = field.getType().isArray() ? field.getType().getComponentType() : field.getType();
        }
        this.subMatcher = new PacketFormat(subFormat, elementClass);
    }

    private Field findField(Class<?> cls) {
        if (cls == null || fieldName == null) {
            return null;
        }
        try {
            return cls.getField(fieldName);
        } catch (NoSuchFieldException ex) {
            return null;
        }
    }

    private Method findGetter(Class<?> cls) {
        if (fieldName == null) {
            return null;
        }
        String suffix = Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1);
        for (String prefix : new String[] {"get", "is"}) {
            try {
                return cls.getMethod(prefix + suffix);
            } catch (NoSuchMethodException ex) {
                // try the next form
            }
        }
        return null;
    }

    /**
     * A container is accepted when it has this tag's field, as a public field or a getter. Arrays,
     * and any container for a tag without a name, are not.
     */
    public boolean acceptsClass(Class<?> cls) {
        if (cls.isArray()) {
            return false;
        }
        return findField(cls) != null || findGetter(cls) != null;
    }

    public Object getFieldValue(Object container) throws FormatException {
        try {
            Field field = findField(container.getClass());
            if (field != null) {
                return field.get(container);
            }
            Method getter = findGetter(container.getClass());
            if (getter != null) {
                return getter.invoke(container);
            }
        } catch (Exception ex) {
            throw new FormatException(ex, "Cannot read field \"" + fieldName + "\".");
        }
        throw new FormatException("No field \"" + fieldName + "\" in " + container.getClass().getName() + ".");
    }
}
