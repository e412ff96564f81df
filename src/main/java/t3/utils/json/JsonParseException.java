package t3.utils.json;

/**
 * Thrown when a text is not valid JSON.
 */
public class JsonParseException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Create the exception with the parser's cause.
	 */
	public JsonParseException(Throwable cause) {
		// The cause must not be null; its message becomes this one.
		super(cause.getMessage(), cause);
	}
}
