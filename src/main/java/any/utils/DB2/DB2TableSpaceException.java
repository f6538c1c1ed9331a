/*
 * Marks a DB2 failure as table-space-level so callers can catch it apart from
 * DB2DatabaseException; both constructors pass everything unchanged to DB2Exception, one adding
 * message parameters.
 */
package any.utils.DB2;

/**
 * A DB2 error that concerns a DB2 table space.
 */
public class DB2TableSpaceException extends DB2Exception {

	public DB2TableSpaceException( String SQLCode, String SQLState, String messageKey,
			String catalogName, String defaultMessage) {
		super( SQLCode, SQLState, messageKey, catalogName, defaultMessage );
	}

	public DB2TableSpaceException( String SQLCode, String SQLState, String messageKey,
			String catalogName, String defaultMessage, Object[] messageParameters ) {
		super( SQLCode, SQLState, messageKey, catalogName, defaultMessage, messageParameters );
	}
}
