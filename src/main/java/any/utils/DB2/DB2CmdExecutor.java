/*
 * Runs a DB2 command line as an operating system process, collects its standard output and
 * standard error as lists of lines, and turns a failed run into a localized exception. Each
 * executeCmd call first stores the command and the instance, database, table space and container
 * names in fields. Two StreamManager threads then drain the process streams while the caller
 * waits, and the exit code decides whether the stdout lines are returned or an exception is
 * thrown. On a failing exit code, getException scans stdout for an SQL code and SQLSTATE, looks
 * the pair up in a static table, and fills the message placeholders from the stored names. The
 * getters report the state left by the most recent call.
 */
package any.utils.DB2;

import any.common.Logger;

import com.ibm.jac.LocalizedException;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class DB2CmdExecutor {

	//Exception type variables
	private static int DB2_EXCEPTION = 1;
	/**
	 * These codes choose which DB2Exception subclass getException builds; they are compared with
	 * the type code stored in each ErrorMessagesUtility entry.
	 */
	private static int DB2_INSTANCE_EXCEPTION = 2;
	private static int DB2_DATABASE_EXCEPTION = 3;
	private static int DB2_TABLESPACE_EXCEPTION = 4;
	
	//db2sql messages placeholders
	private static final String PARAM_DB2_INSTANCE ="DB2_INSTANCE";
	/**
	 * Message parameter lists in the table hold these names as tokens, and getException replaces
	 * each token with the matching name from the last executeCmd call.
	 */
	private static final String PARAM_DB2_DATABASE ="DB2_DATABASE";
	private static final String PARAM_DB2_TABLESPACE ="DB2_TABLESPACE";
	private static final String PARAM_DB2_CONTAINER ="DB2_CONTAINER";

	/**
	 * Read once at class load. A name starting with "Windows" makes getDB2Command and getException
	 * report the string command; any other name makes them report the third element of the command
	 * array.
	 */
	private static final String systemOS = System.getProperty("os.name");
	
	// The JAC common message catalog.
	private static final String COMMON_MESSAGE_CATALOG = "com.ibm.jac.msg.CollectorMessages";
	// The message catalog for DB2 command messages.
	private static final String DB2_MESSAGE_CATALOG = "any.utils.DB2.DB2Messages";	
	
	/**
	 * The maximum amount of time (in milliseconds) to wait for an command
	 * to complete.
	 */
	private static final int	TIME_OUT = 15000;
	
	/**
	 * Names from the last executeCmd call, kept only to fill message placeholders in getException.
	 */
	String databaseName = null;
	String instanceName = null;
	String tablespaceName = null;
	String containerName = null;

	private String				db2Cmd = null;
	private String[]			db2Cmdarray = null;
	/**
	 * Both lists are reset to null at the start of each call, so after a failed exec the getters
	 * return null.
	 */
	private ArrayList			cmdOutputLines = null;
	private ArrayList			cmdErrorLines = null;
	/**
	 * Not reset per call, so after a failed exec it still holds the exit code of the previous run.
	 */
	private int					returnCode = 0;
	private Process				temp_process = null;
	/**
	 * Shared by all instances and filled once in the static block. Keys are either an SQL code
	 * alone or "code:SQLSTATE", the same two forms of key that getException builds.
	 */
	private static Hashtable	errCodeExceptions = new Hashtable();
	private Logger				logger = Logger.getInstance();
	
	static {
		// An entry keyed by the code alone matches only when no SQLSTATE token was found in the
		// output, because getException otherwise appends the state to the key.
		errCodeExceptions.put("SQL5005C", new ErrorMessagesUtility("HCVNU0000E", DB2_EXCEPTION,"An error occurred while accessing a configuration file."));
		errCodeExceptions.put("SQL1039C:58031", new ErrorMessagesUtility("HCVNU0002E", DB2_EXCEPTION,"An I/O error occurred while accessing the database directory."));
		
		errCodeExceptions.put("SQL1390C", new ErrorMessagesUtility("HCVNU0020E", DB2_INSTANCE_EXCEPTION,"The environment variable DB2INSTANCE is not defined or {0} is not a valid DB2 instance.", new Object[] {PARAM_DB2_INSTANCE}));
		errCodeExceptions.put("SQL10007N", new ErrorMessagesUtility("HCVNU0021E", DB2_INSTANCE_EXCEPTION,"Message '-1390' could not be retrieved. Reason code: '1'."));
		errCodeExceptions.put("SQL1032N:57019", new ErrorMessagesUtility("HCVNU0022E", DB2_INSTANCE_EXCEPTION,"No start database manager command was issued."));
		errCodeExceptions.put("SQL1057W:01606", new ErrorMessagesUtility("HCVNU0023E", DB2_INSTANCE_EXCEPTION,"The system database directory is empty."));
		errCodeExceptions.put("SQL1031N:58031", new ErrorMessagesUtility("HCVNU0024E", DB2_INSTANCE_EXCEPTION,"The database directory cannot be found on the indicated file system, {0} database has not been created or it was not cataloged correctly.", new Object[] {PARAM_DB2_DATABASE}));
		// This key is put again in the database group below, and Hashtable.put replaces the value,
		// so lookups for it return the HCVNU0045E database entry instead of this one.
		errCodeExceptions.put("SQL1224N:55032", new ErrorMessagesUtility("HCVNU0025E", DB2_INSTANCE_EXCEPTION,"A database agent could not be started to service a request, or it was terminated as a result of a database system shutdown or a force command."));	
		
		errCodeExceptions.put("SQL1024N:08003", new ErrorMessagesUtility("HCVNU0040E", DB2_DATABASE_EXCEPTION,"A connection to the database {0} does not exist.", new Object[] {PARAM_DB2_DATABASE}));
		errCodeExceptions.put("SQL1013N:42705", new ErrorMessagesUtility("HCVNU0042E", DB2_DATABASE_EXCEPTION,"The database name or alias {0} could not be found in the database directories.", new Object[] {PARAM_DB2_DATABASE}));
		errCodeExceptions.put("SQL1035N:57019", new ErrorMessagesUtility("HCVNU0043E", DB2_DATABASE_EXCEPTION,"Database {0} is currently in use.",new Object[] {PARAM_DB2_DATABASE}));
		errCodeExceptions.put("SQL0969N", new ErrorMessagesUtility("HCVNU0044E", DB2_DATABASE_EXCEPTION,"There is no message text corresponding to the SQL error in the message file on this workstation."));
		errCodeExceptions.put("SQL1224N:55032", new ErrorMessagesUtility("HCVNU0045E", DB2_DATABASE_EXCEPTION,"A database agent could not be started to service a request, or it was terminated as a result of a database system shutdown or a force command."));	
		
		// The three tokens become {0}, {1} and {2} in order, so they resolve to the table space,
		// database and instance names respectively.
		errCodeExceptions.put("SQL1008N:58036", new ErrorMessagesUtility("HCVNU0061E", DB2_TABLESPACE_EXCEPTION,"The {0} table space ID is not a valid table space id in the {1} database. The database belongs to {2} instance.", new Object[] {PARAM_DB2_TABLESPACE, PARAM_DB2_DATABASE,PARAM_DB2_INSTANCE}));
	}
	
	/**
	 * Runs a single command string and returns its stdout lines when the exit code is zero or
	 * negative; an exit code above zero leads to getException. The fields are set before exec so
	 * that getDB2Command and getException can report the command and names.
	 */
	public ArrayList executeCmd(String db2Cmd, String instanceName, String databaseName, String tablespaceName, String containerName)
		throws LocalizedException, InterruptedException, IOException {

		// I need to save this for exception handling.
		this.db2Cmd = db2Cmd;
		this.instanceName = instanceName;
		this.databaseName = databaseName;
		this.tablespaceName = tablespaceName;
		this.containerName = containerName;
		this.cmdOutputLines = null;
		this.cmdErrorLines = null;
		logger.debug( "About to execute DB2 command: " + getDB2Command() );
		try {
			// Runtime.exec splits this string on whitespace into arguments; no shell interprets
			// it.
			temp_process = Runtime.getRuntime().exec( db2Cmd );
		} catch( IOException e ) {
			// Failure to start the process is wrapped with the command text as {0}. No streams or
			// threads exist yet at this point.
			SystemException tmp = new SystemException( "HCVHC0006E", COMMON_MESSAGE_CATALOG,
													   "An error occurred running the {0} command.",
													   new Object[] { db2Cmd } );
			tmp.setRootCause( e );
			throw tmp;
		}
		// Create threads to manage the output streams.
		StreamManager errorHandler = new StreamManager(temp_process.getErrorStream(), "ERR");
        // Each stream gets its own reader thread so that a process filling one pipe buffer is not
        // blocked while the other stream is being read.
        StreamManager outHandler = new StreamManager(temp_process.getInputStream(), "OUT");
        // Start both stream manager threads.
        errorHandler.start();
        outHandler.start();

		// Make sure that the temporary process destroyed up before returning!
        try {
        // Wait the TIME_OUT period to see if the command finishes.
        outHandler.join(TIME_OUT);
        // The two timed waits run one after the other, so a hung command can hold this call for up
        // to 30000 ms (15000 per thread) before the interrupts below.
        errorHandler.join(TIME_OUT);
        // Ensure the threads are complete.
        if (outHandler.isAlive()){
			outHandler.interrupt();
			// After the interrupt, this join has no time limit, so the call still blocks until the
			// reader thread actually exits.
			outHandler.join();
		}
        if (errorHandler.isAlive()){
			errorHandler.interrupt();
			errorHandler.join();
		}
		// Wait for it...
		this.returnCode = temp_process.waitFor();
		// Get the outputs.
		this.cmdOutputLines = outHandler.getOutputLines();
		this.cmdErrorLines = errorHandler.getOutputLines();
		// Anything go wrong?
		IOException e = outHandler.getException();
		// The stdout reader's exception takes precedence; the stderr reader's exception is used
		// only when stdout was read without error.
		if( e == null ) {
			e = errorHandler.getException();
		}
		// A read failure is reported even when the exit code is zero, and the exception carries
		// both partial outputs and the exit code.
		if( e != null ) {
			SystemException tmp = new SystemException( "HCVHC0007E", COMMON_MESSAGE_CATALOG,
													   "An error occurred while reading the output from the " +
													   "{0} command.",
													   new Object[] { db2Cmd } );
			tmp.setRootCause( e );
			tmp.setCommand( db2Cmd );
			tmp.setCmdOutput( outHandler.getOutputLines(), errorHandler.getOutputLines() );
			tmp.setCmdReturnCode( returnCode );
			throw tmp;
		} else if( this.returnCode > 0 ) {
			// A return code > 0 means the DB2 command reported an error.
			throw getException();
		}
        } finally {
        	// Runs on every exit path, including the throws above, so the process is destroyed
        	// whether the command succeeded, failed, or the wait was interrupted.
        	if (temp_process != null) {
        		temp_process.destroy();
        	}
        }
		// Returns the same list object that getDB2CmdOutputLines reports.
		return this.cmdOutputLines;
	}
	
	/**
	 * Runs an argument array without splitting it. On this path, element 2 is used as the command
	 * text in every message, so the array needs at least three elements. Unlike the string form,
	 * any non-zero exit code, including a negative one, leads to getException.
	 */
	public ArrayList executeCmd(String[] db2Cmd, String instanceName, String databaseName, String tablespaceName, String containerName)
		throws LocalizedException, InterruptedException, IOException {

		// I need to save this for exception handling.
		this.db2Cmdarray = db2Cmd;
		this.instanceName = instanceName;
		this.databaseName = databaseName;
		this.tablespaceName = tablespaceName;
		this.containerName = containerName;
		this.cmdOutputLines = null;
		this.cmdErrorLines = null;
		logger.debug( "About to execute DB2 command: " + getDB2Command() );
		try {
			temp_process = Runtime.getRuntime().exec( db2Cmd );
		} catch( IOException e ) {
			// Only this overload logs the full stack trace of a start failure before wrapping it.
			logError(e);
			SystemException tmp = new SystemException( "HCVHC0006E", COMMON_MESSAGE_CATALOG,
													   "An error occurred running the {0} command.",
													   new Object[] { db2Cmd[2] } );
			tmp.setRootCause( e );
			throw tmp;
		}
		// Create threads to manage the output streams.
		StreamManager errorHandler = new StreamManager(temp_process.getErrorStream(), "ERR");
        StreamManager outHandler = new StreamManager(temp_process.getInputStream(), "OUT");
        // Start both stream manager threads.
        errorHandler.start();
        outHandler.start();

		// Follows the same wait, read and destroy sequence as the string overload.
		try {
	        // Wait the TIME_OUT period to see if the command finishes.
	        outHandler.join(TIME_OUT);
	        errorHandler.join(TIME_OUT);
	        // Ensure the threads are complete.
	        if (outHandler.isAlive()){
				outHandler.interrupt();
				outHandler.join();
			}
	        if (errorHandler.isAlive()){
				errorHandler.interrupt();
				errorHandler.join();
			}
			// Wait for it...
			this.returnCode = temp_process.waitFor();
			// Get the outputs.
			this.cmdOutputLines = outHandler.getOutputLines();
			this.cmdErrorLines = errorHandler.getOutputLines();
			// Anything go wrong?
			IOException e = outHandler.getException();
			if( e == null ) {
				e = errorHandler.getException();
			}
			if( e != null ) {
				SystemException tmp = new SystemException( "HCVHC0007E", COMMON_MESSAGE_CATALOG,
														   "An error occurred while reading the output from the " +
														   "{0} command.",
														   new Object[] { db2Cmd[2] } );
				tmp.setRootCause( e );
				tmp.setCommand( db2Cmd[2] );
				tmp.setCmdOutput( outHandler.getOutputLines(), errorHandler.getOutputLines() );
				tmp.setCmdReturnCode( returnCode );
				throw tmp;
			} else if( this.returnCode != 0 ) {
				// A non-zero return code means the DB2 command reported an error.
				throw getException();
			}
		} finally {
			if (temp_process != null) {
				temp_process.destroy();
			}
		}
		return cmdOutputLines;
	}
	
	/**
	 * Captures the stack trace as text so that it reaches the logger as a single error entry.
	 */
	private void logError(Throwable e) {
		CharArrayWriter cw = new CharArrayWriter();
        e.printStackTrace(new PrintWriter(cw));
        String s = new String(cw.toCharArray());
        logger.error(s);
	}
	
	/**
	 * Returns the time, in milliseconds, to wait for a DB2 command to
	 * complete.
	 */
	public int getCommandTimeoutPeriod() {
		return TIME_OUT;
	}
	
	public String getDB2Cmd() {
		return this.db2Cmd;
	}
	
	public String[] getDB2CmdArray() {
		return this.db2Cmdarray;
	}

	/**
	 * The platform decides which stored form is reported. On non-Windows systems this reads
	 * element 2 of the array stored by the array overload, so that overload must have run there.
	 */
	public String getDB2Command() {
		if (systemOS.startsWith("Windows"))
		return this.db2Cmd;
		else
		return this.db2Cmdarray[2];
	}
	
	/**
	 * Returns the stored list itself, not a copy.
	 */
	public ArrayList getDB2CmdOutputLines() {
		return this.cmdOutputLines;
	}

	public ArrayList getDB2CmdErrorLines() {
		return this.cmdErrorLines;
	}

	public int getReturnCode() {
		return this.returnCode;
	}

	/**
	 * Builds the exception for a failed run from the stored output in one of three ways. If no SQL
	 * code was found, it returns a SystemException with the raw error text. If the code is in the
	 * table, it returns the mapped DB2Exception subclass. Any other code gives a plain
	 * DB2Exception built from the last output lines. A completed executeCmd must come first,
	 * because this method reads the stored lines and exit code.
	 */
	public LocalizedException getException() {
		LocalizedException exception = null;
		DB2Exception db2Ex = null;
		ErrorMessagesUtility errUtility = null;
		//db2diag error message output
		//SQL0969N  There is no message text corresponding to SQL error "%1" in the message file on this workstation.  The error was returned from module "%2" with original tokens "%3".  The message identifier of the original message was "%4".  The error was encountered in %5.

		String sql_code = null;
		String sql_state = null;
		String db2Cmd = null;
		
		// Element 0 holds the SQL code and element 1 the SQLSTATE; either may be null.
		String[] errorCodes = getErrorCodes();
		
		sql_code = errorCodes[0];
		sql_state= errorCodes[1];
			
		if(sql_code == null){
			//if the sqlcode is null then the message couldn't be found in any lines of the command output
			//so the message should be found as a non localized string in the standard error output or 
			//in the last line of standard output
			db2Cmd = getDB2Command();
			// All stderr lines are joined with no separator. Only when that result is empty does
			// the last stdout line take its place, or an empty string if stdout is empty too.
			String sysErr = getSystemErr();
			if (sysErr.length() < 1) {
				if (cmdOutputLines.size() > 0) {
					sysErr = (String)cmdOutputLines.get(cmdOutputLines.size() -1);
				}
				else {
					sysErr = "";
				}
			}
			exception = new SystemException( "HCVHC0004E", COMMON_MESSAGE_CATALOG,
					"The {0} command returned the following error message: {1}.",
					new Object[] { db2Cmd, sysErr } );
			((SystemException)exception).setCommand( db2Cmd );
			((SystemException)exception).setCmdOutput( cmdOutputLines, cmdErrorLines );
			((SystemException)exception).setCmdReturnCode( returnCode );
			return exception;
		}
		
	   /*
		* Search message in the list and then return proper exception
		* extending LocalizedException
		*/
	
		Object errCodeKey = null;
		errCodeKey = sql_code;
	
		// For example, stdout tokens SQL1013N and SQLSTATE=42705 give the key "SQL1013N:42705",
		// which maps to HCVNU0042E as a database exception; SQL5005C with no SQLSTATE gives the
		// key "SQL5005C".
		if (sql_state!=null){
			errCodeKey = sql_code+":"+sql_state;
		}
		
		errUtility = (ErrorMessagesUtility)errCodeExceptions.get(errCodeKey);
	
		if(errUtility!=null){
			// There is a proper message catalog.
			Object[] msgParams = errUtility.getMessageParameters();
			// Each placeholder token is replaced by the stored name for the same role; entries
			// that are not one of the four tokens are left unchanged.
			if (msgParams != null) {
				for ( int i = 0; i < msgParams.length; i++) {
					/*
					 * Replace the parameters key provided by the lookup table for
					 * the actual parameter value that triggered the failure.
					 */
					if (msgParams[i] != null) {
						if (msgParams[i].equals(PARAM_DB2_DATABASE)) 
							msgParams[i] = databaseName;
						else if (msgParams[i].equals(PARAM_DB2_INSTANCE)) 
							msgParams[i] = instanceName;
						else if (msgParams[i].equals(PARAM_DB2_TABLESPACE)) 
							msgParams[i] = tablespaceName;
						else if (msgParams[i].equals(PARAM_DB2_CONTAINER)) 
							msgParams[i] = containerName;	
					}
				}
			}
			// The table's type code picks the subclass. Each subclass is assigned to a
			// DB2Exception variable, so all four share its command, output and return-code
			// setters.
			int db2ExceptionType = errUtility.getExceptionType(); 
			//Set the proper supertype depending on the exception
			if (db2ExceptionType == DB2_EXCEPTION){	
				if (msgParams != null)
					db2Ex = new DB2Exception(sql_code, sql_state,
											 errUtility.getMessageKey(), DB2_MESSAGE_CATALOG , errUtility
													 .getDefaultMessage(), msgParams);
				else
					db2Ex = new DB2Exception(sql_code, sql_state,
											 errUtility.getMessageKey(), DB2_MESSAGE_CATALOG, errUtility
													 .getDefaultMessage());
			} else if (db2ExceptionType == DB2_INSTANCE_EXCEPTION) {
				if (msgParams != null)
					db2Ex = new DB2InstanceException(sql_code, sql_state,
													 errUtility
															 .getMessageKey(),
													 DB2_MESSAGE_CATALOG, errUtility
															 .getDefaultMessage(), msgParams);
				else
					db2Ex = new DB2InstanceException(sql_code, sql_state,
													 errUtility
															 .getMessageKey(),
													 DB2_MESSAGE_CATALOG, errUtility
															 .getDefaultMessage());
			} else if (db2ExceptionType == DB2_DATABASE_EXCEPTION){
				if (msgParams != null)
					db2Ex = new DB2DatabaseException(sql_code, sql_state,
													 errUtility
															 .getMessageKey(),
													 DB2_MESSAGE_CATALOG, errUtility
															 .getDefaultMessage(), msgParams);
				else
					db2Ex = new DB2DatabaseException(sql_code, sql_state,
													 errUtility
															 .getMessageKey(),
													 DB2_MESSAGE_CATALOG, errUtility
															 .getDefaultMessage());
			} else if (db2ExceptionType == DB2_TABLESPACE_EXCEPTION){
				if (msgParams != null)
					db2Ex = new DB2TableSpaceException(sql_code, sql_state,
													   errUtility
														.getMessageKey(),
														DB2_MESSAGE_CATALOG, errUtility
														.getDefaultMessage(), msgParams);
				else
					db2Ex = new DB2TableSpaceException(sql_code, sql_state,
													   errUtility
														.getMessageKey(),
														DB2_MESSAGE_CATALOG, errUtility
														.getDefaultMessage());
			}

			exception = db2Ex;
			// The command recorded on the exception follows the same platform rule as
			// getDB2Command.
			if (systemOS.startsWith("Windows")) {
			((DB2Exception)exception).setCommand( this.db2Cmd );
			}
			else {
				((DB2Exception)exception).setCommand( this.db2Cmdarray[2] );
			}
			((DB2Exception)exception).setCmdReturnCode( returnCode );
			((DB2Exception)exception).setCmdOutput( cmdOutputLines, cmdErrorLines );
		} else {
			// SQL code not in the list.  Use the last lines of the command
			// output and error output as the message.
			String exCmd = null;
			if (systemOS.startsWith("Windows")) {
				exCmd = this.db2Cmd;
				}
			else {
				exCmd = this.db2Cmdarray[2];
			}
			// The last stdout line and the last stderr line are joined with no separator. Either
			// one is skipped when its list is null or empty, which gives an empty message if both
			// are.
			StringBuffer sqlMsg = new StringBuffer();
			if (cmdOutputLines != null) {
				int size = cmdOutputLines.size();
				if (size > 0) {
					sqlMsg.append((String)cmdOutputLines.get(size -1));
				}
			}
			if (cmdErrorLines != null) {
				int size = cmdErrorLines.size();
				if (size > 0) {
					sqlMsg.append((String)cmdErrorLines.get(size -1));
				}
			}
			// The SQL code that was found is not passed on here, so the exception's SQL code and
			// state are both null.
			exception = new DB2Exception( null, null, "HCVHC0004E", COMMON_MESSAGE_CATALOG,
												"The {0} command returned the following error message: {1}.",
												new Object[] { exCmd, sqlMsg.toString() } );
			if (systemOS.startsWith("Windows")) {
			((DB2Exception)exception).setCommand( this.db2Cmd );
			}
			else {
				((DB2Exception)exception).setCommand( this.db2Cmdarray[2] );
			}
			((DB2Exception)exception).setCmdReturnCode( returnCode );
			((DB2Exception)exception).setCmdOutput( cmdOutputLines, cmdErrorLines );
		}
		return exception;
	}
	
	/**
	 * Joins every non-null stderr line with no separator; cmdErrorLines must be non-null.
	 */
	private String getSystemErr() {
		StringBuffer out = new StringBuffer();
		int size = cmdErrorLines.size();
		String s = null;
		
		for (int i = 0; i < size; i++) {
			s = (String)cmdErrorLines.get(i);
			if (s != null) {
				out.append(s);
			}
		}
		return out.toString();
	}
	

	
	/**
	 * Splits every stdout line on whitespace and keeps the last match of each kind across all
	 * lines, so a code or state on a later line overrides an earlier one.
	 */
	private String[] getErrorCodes() {
		String errorCodes[] = new String [2];
		StringTokenizer tokens = null;
		String err_token = null;
		String sql_code = null;
		String sql_state = null;
		/*
		 * Go through the command standard output looking for the
		 * SQL code and SQL state.
		 */
		if (cmdOutputLines != null && cmdOutputLines.size() != 0) {
			int size = cmdOutputLines.size();
			for (int index = 0;index < size;index++) {
				tokens = new StringTokenizer((String)cmdOutputLines.get(index));
				while (tokens.hasMoreTokens()) {
					err_token = tokens.nextToken();
					// A token starting with SQLSTATE is checked first, so it is never taken as an
					// SQL code. Its value is the text after the first "=". If the token has no
					// "=", indexOf returns -1, the substring starts at 0, and the whole token is
					// kept.
					if (err_token.startsWith("SQLSTATE")) {
						sql_state = err_token.substring(err_token.indexOf("=")+1);
						errorCodes[1] = sql_state;
					} else if (err_token.startsWith("SQL") && err_token.length() > 7) {
						// Any other token starting with SQL and longer than 7 characters counts as
						// a code, such as the 8-character SQL1013N; shorter tokens such as SQL or
						// SQL1234 are ignored.
						sql_code = err_token;
						errorCodes[0] = sql_code;
					}
				}
			}
		}
		
		return errorCodes;
	}
}
