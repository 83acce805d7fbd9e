package mojo;

/**
 * Base of {@link Platform}, which holds all of the platform's members as statics.
 */
public abstract class PlatformBase {
}
