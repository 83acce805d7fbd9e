package mojo.net;

/**
 * Thrown by JsonParser for malformed JSON text.
 */
public class JsonException extends Exception {
	public JsonException(String message) {
		super(message);
	}
}
