/*
 * Exposes one byte of permission, read through getPerm.
 */
package device;

public interface Permissioned {
    byte getPerm();
}
