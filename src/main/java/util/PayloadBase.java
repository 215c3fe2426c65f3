package util;

/**
 * A payload that a format reads through its getters.
 */
public abstract class PayloadBase {
}
