package com.ibm.jac;

import java.text.MessageFormat;

/**
 * Stand-in for the compliance host's LocalizedException (the host cannot be had here).
 * There are no message catalogs: the message is the default message formatted with
 * its parameters.
 */
public class LocalizedException extends Exception
{
    private String messageKey;
    private String defaultMessage;
    private Object[] messageParameters;

    public LocalizedException(String messageKey, String catalogName, String defaultMessage)
    {
        this(messageKey, catalogName, defaultMessage, null);
    }

    public LocalizedException(String messageKey, String catalogName, String defaultMessage, Object[] messageParameters)
    {
        this.messageKey = messageKey;
        this.defaultMessage = defaultMessage;
        this.messageParameters = messageParameters;
    }

    public String getMessageKey()
    {
        return messageKey;
    }

    public String getDefaultMessage()
    {
        return defaultMessage;
    }

    public Object[] getMessageParameters()
    {
        return messageParameters;
    }

    public String getMessage()
    {
        if (defaultMessage == null || messageParameters == null) {
            return defaultMessage;
        }
        return MessageFormat.format(defaultMessage, messageParameters);
    }
}
