package mojo;

/**
 * SDK class for API version 21 and up, which SDK.detect loads by name; it adds nothing to SDK19.
 */
public class SDK21 extends SDK19 {
}
