package oaid;

/**
 * What OaidListener hands the OAID result to.
 */
public interface OaidCallback {
}
