/*
 * Exception that, besides the localized message kept by its superclass, carries the shell command
 * that failed, that command's standard output and error text, its exit code and an optional
 * underlying exception. The constructors set only the message parts, and callers fill the command
 * details afterwards through the setters. toString joins the message, its parameters and all of
 * these details into one line.
 */
package any.utils.DB2;

import com.ibm.jac.LocalizedException;

import java.util.ArrayList;

/**
 * Exception providing underlying information about the source of the failure:
 * the command, its output and its exit code.
 *
 */
public class SystemException extends LocalizedException
{
  private String command    = null;
  private String cmd_output = null;
  /**
   * Stays 0 until setCmdReturnCode is called, so toString reports exit code 0 even when no command
   * result was stored.
   */
  private int    return_code= 0;
  private Exception root_cause = null;

  public SystemException()
  {
    super( null, null, null ); // call with null values
  }

  public SystemException(String defaultMessage)
  {
    super(null, null, defaultMessage, null);
  }

  public SystemException(String messageCatalog, String key, String defaultMessage)
  {
    super(messageCatalog, key, defaultMessage);
  }

  public SystemException(String messageCatalog, String key, String defaultMessage, Object[] messageParameters)
  {
    super(messageCatalog, key, defaultMessage, messageParameters);
  }

  public String getCommand()
  {
    return command;
  }

  public void setCommand( String cmd )
  {
    command = cmd;
  }

  public String getCmdOutput()
  {
    return cmd_output;
  }

  /**
   * Each element is written through its string form on its own line, and a null list is written as
   * the word "null" rather than skipped. For example, std_out of "a","b" with an empty std_error
   * gives "Stdout:\na\nb\nStderr:\n". Each call replaces any earlier output.
   */
  public void setCmdOutput( ArrayList std_out, ArrayList std_error )
  {
    StringBuffer output = new StringBuffer ();
    output.append( "Stdout:\n" );
    if( std_out != null )
    {
      for( int i=0; i < std_out.size(); i++ )
      {
        output.append( std_out.get(i) ).append( "\n" );
      }
    }
    else
    {
      output.append( "null\n" );
    }

    output.append( "Stderr:\n" );
    if( std_error != null )
    {
      for( int i=0; i < std_error.size(); i++ )
      {
        output.append( std_error.get(i) ).append( "\n" );
      }
    }
    else
    {
      output.append( "null\n" );
    }
    cmd_output = output.toString();
  }

  public int getCmdReturnCode()
  {
    return return_code;
  }

  public void setCmdReturnCode( int code )
  {
    return_code = code;
  }

  public Exception getRootCause()
  {
    return root_cause;
  }

  public void setRootCause( Exception root_cause )
  {
    this.root_cause = root_cause;
  }

  public String toString()
  {
    StringBuffer outmsg = new StringBuffer();
    outmsg.append( "Exception " ).append( this.getClass().getName() ).append( " " );
    // With the single-argument constructor this is the given text; the other fields are appended
    // after it in a fixed order.
    outmsg.append( this.getDefaultMessage() );

    Object[] params = this.getMessageParameters();
    if( params != null )
    {
      outmsg.append( " with parameters |" );
      for( int i=0; i < params.length; i++ )
      {
        outmsg.append( params[i] ).append( "|" );
      }
    }
    else
    {
      outmsg.append( " without parameters" );
    }

    if( root_cause != null )
    {
      outmsg.append( ", root cause: " );
      // Only the root cause's message is shown, not its type or stack trace.
      outmsg.append( root_cause.getMessage() );
    }

    // A command or output that was never set prints as "null".
    outmsg.append( ", command: " ).append( command );
    outmsg.append( ", exit code: " ).append( return_code );
    outmsg.append( ", output: " ).append( cmd_output );

    return outmsg.toString();
  }
}
