package mojo;

/**
 * A dialog's result source: listeners get code 0 with the text on OK and code 1 on cancel.
 */
public class DialogBase extends EventSource {
}
