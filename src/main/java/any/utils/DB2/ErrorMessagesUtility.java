package any.utils.DB2;

/**
 * An entry of the table that maps a DB2 SQL code to the exception type and message
 * reported for it.
 */
public class ErrorMessagesUtility {

	private String messageKey = null;
	private int exceptionType = 0;
	private String defaultMessage = null;
	private Object[] messageParameters = null;

	public ErrorMessagesUtility(String messageKey, int exceptionType, String defaultMessage) {
		// Entries whose message has no placeholders keep null parameters, so getMessageParameters
		// returns null for them.
		this(messageKey, exceptionType, defaultMessage, null);
	}

	public ErrorMessagesUtility(String messageKey, int exceptionType, String defaultMessage, Object[] messageParameters) {
		this.messageKey = messageKey;
		this.exceptionType = exceptionType;
		this.defaultMessage = defaultMessage;
		this.messageParameters = messageParameters;
	}

	public String getMessageKey() {
		return this.messageKey;
	}

	public int getExceptionType() {
		return this.exceptionType;
	}

	public String getDefaultMessage() {
		return this.defaultMessage;
	}

	/**
	 * Returns a copy of the parameter placeholders, which the caller replaces
	 * with the names of the failing instance, database or table space.
	 * @return the copy, or <tt>null</tt> if the message has no parameters.
	 */
	public Object[] getMessageParameters() {
		if (this.messageParameters == null) {
			return null;
		}
		// The copy keeps a caller that fills in one failure's names from changing the shared table
		// entry used for the next failure.
		return this.messageParameters.clone();
	}
}
