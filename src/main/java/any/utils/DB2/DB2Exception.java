/*
 * Carries a localized DB2 error together with the SQL code and SQLSTATE it was built from, and the
 * command, formatted output and exit code that DB2CmdExecutor attaches through the setters. The
 * code and state are fixed at construction, while the other three fields keep their defaults until
 * set.
 */
package any.utils.DB2;

import com.ibm.jac.LocalizedException;

import java.util.ArrayList;

public class DB2Exception extends LocalizedException {
	
	private String SQLCode = null;
	private String SQLState = null;
	private String command = null;
	private String cmd_output = null;
	private int return_code = 0;
	
	/** Creates new DB2Exception */
    
    public DB2Exception( String SQLCode, String SQLState, String messageKey,
    					 String catalogName, String defaultMessage) {
        super( messageKey, catalogName, defaultMessage );
		this.SQLCode = SQLCode;
		this.SQLState = SQLState;
    }
    
    public DB2Exception( String SQLCode, String SQLState, String messageKey,
    					 String catalogName, String defaultMessage, Object[] messageParameters ) {
        super( messageKey, catalogName, defaultMessage, messageParameters );
		this.SQLCode = SQLCode;
		this.SQLState = SQLState;
    }
    
    public final String getSQLCode() {
    	return this.SQLCode;
    }
    
	public final String getSQLState() {
		return this.SQLState;
	}
    
	public String getCommand() {
		return this.command;
	}
    
    public void setCommand( String command ) {
    	this.command = command;
    }
    
	public String getCmdOutput() {
		return this.cmd_output;
	}
    
	/**
	 * Stores one formatted string instead of the lists. It writes a "Stdout:" header followed by
	 * each line and a newline, then the same for "Stderr:", and a null list is written as the
	 * single line "null". For example, outputs [a] and null give "Stdout:\na\nStderr:\nnull\n".
	 */
	public void setCmdOutput( ArrayList outputLines, ArrayList errorLines ) {
		StringBuffer buff = new StringBuffer();
		buff.append( "Stdout:\n" );
		if( outputLines != null ) {
			for( int i = 0; i < outputLines.size(); i++ ) {
				buff.append( outputLines.get( i ) ).append( "\n" );
			}
		} else {
			buff.append( "null" ).append( "\n" );
		}
		buff.append( "Stderr:\n" );
		if( errorLines != null ) {
			for( int i = 0; i < errorLines.size(); i++ ) {
				buff.append( errorLines.get( i ) ).append( "\n" );
			}
		} else {
			buff.append( "null" ).append( "\n" );
		}
		this.cmd_output = buff.toString();
	}
    
    public int getCmdReturnCode() {
    	return this.return_code;
    }
    
    public void setCmdReturnCode( int return_code ) {
    	this.return_code = return_code;
    }
    
	/**
	 * Produces a one-line summary of the class name, default message, parameters between bars,
	 * code, state, command, exit code and output, with null fields printed as "null". For example,
	 * the parameters {"SAMPLE"} give " with parameters |SAMPLE|".
	 */
	public String toString() {
	    StringBuffer buff = new StringBuffer();
	    buff.append("Exception ");
	    buff.append(getClass().getName());
	    buff.append(" ");
	    buff.append(getDefaultMessage());
	    Object[] parms = getMessageParameters();
	    if(parms != null)
	    {
	        buff.append(" with parameters |");
	        for(int i = 0; i < parms.length; i++)
	            buff.append(parms[i]).append("|");

	    } else
	    {
	        buff.append(" without parameters");
	    }
	    
	    buff.append(", SQLCode: ").append(this.SQLCode).append(", SQLState: ").append(this.SQLState);
	    buff.append(", command: ").append(this.command);
	    buff.append(", exit code: ").append(this.return_code);
	    buff.append(", output: ").append(this.cmd_output);
	    return buff.toString();
	}
}
