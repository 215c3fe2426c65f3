package device;

/**
 * How a value is written out; null stands for the plain form.
 */
public interface SerializationContext {
}
