package any.common;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.LocalizedException;
import com.ibm.jac.Message;

/**
 * An error that ends a collector run, reported as the collector's error messages.
 */
public class CollectorException extends LocalizedException
{
    private static final String COMMON_MESSAGE_CATALOG = "com.ibm.jac.msg.CollectorMessages";

    public CollectorException(String messageKey, String catalogName, String defaultMessage, Object[] messageParameters)
    {
        super(messageKey, catalogName, defaultMessage, messageParameters);
    }

    public Message[] getErrorMessages(CollectorV2 collector)
    {
        return new Message[] { collector.errorMessage(this) };
    }

    /**
     * Returns the HCVHC0000E message for an exception that the collector did not handle.
     */
    public static Message[] createErrorMessagesFromException(CollectorV2 collector, Exception ex)
    {
        return new Message[] { collector.errorMessage("HCVHC0000E", COMMON_MESSAGE_CATALOG,
                "The {0} collector encountered an exception in the {1} method.  The following exception was not handled: {2}",
                new Object[] { collector.getClass().getName(), "executeV2()", ex.getClass().getName() }) };
    }
}
