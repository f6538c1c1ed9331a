/*
 * Marks a DB2 failure as database-level so callers can catch it apart from sibling types such as
 * DB2TableSpaceException; both constructors pass everything unchanged to DB2Exception.
 */
package any.utils.DB2;

/**
 * A DB2 error that concerns a DB2 database.
 */
public class DB2DatabaseException extends DB2Exception {

	public DB2DatabaseException( String SQLCode, String SQLState, String messageKey,
			String catalogName, String defaultMessage) {
		super( SQLCode, SQLState, messageKey, catalogName, defaultMessage );
	}

	public DB2DatabaseException( String SQLCode, String SQLState, String messageKey,
			String catalogName, String defaultMessage, Object[] messageParameters ) {
		super( SQLCode, SQLState, messageKey, catalogName, defaultMessage, messageParameters );
	}
}
