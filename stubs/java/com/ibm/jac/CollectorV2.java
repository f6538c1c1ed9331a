package com.ibm.jac;

import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the compliance host's collector base class (the host cannot be had here).
 * Trace goes to java.util.logging at FINE (hidden by default); messages of the run are
 * printed on standard output.
 */
public abstract class CollectorV2
{
    private static final Logger TRACE = Logger.getLogger("com.ibm.jac");

    public abstract String[] getCompatibleOS();

    public abstract int getReleaseNumber();

    public abstract String getDescription();

    public abstract Vector getParameters();

    public abstract CollectorTable[] getTables();

    public abstract Message[] executeV2();

    public void entry(Object caller, String method)
    {
        TRACE.logp(Level.FINE, caller.getClass().getName(), method, "ENTRY");
    }

    public void exit(Object caller, String method)
    {
        TRACE.logp(Level.FINE, caller.getClass().getName(), method, "RETURN");
    }

    public void stackTrace(Throwable thrown, Object caller, String method)
    {
        TRACE.logp(Level.FINE, caller.getClass().getName(), method, "THROW", thrown);
    }

    public void logMessage(String key, String catalog, String defaultMessage)
    {
        logMessage(key, catalog, defaultMessage, null);
    }

    public void logMessage(String key, String catalog, String defaultMessage, Object[] params)
    {
        System.out.println(key + " " + new LocalizedException(key, catalog, defaultMessage, params).getMessage());
    }

    public Message errorMessage(String key, String catalog, String defaultMessage, Object[] params)
    {
        return errorMessage(new LocalizedException(key, catalog, defaultMessage, params));
    }

    public Message errorMessage(LocalizedException ex)
    {
        Message message = new Message(ex.getMessageKey());
        message.getDataVector().addElement(new Object[] { ex.getMessage() });
        return message;
    }

    public static class CollectorTable
    {
        private Vector columns = new Vector();

        // The host names the table it creates; the stand-in creates none.
        public CollectorTable(String name)
        {
        }

        public void addColumn(Column column)
        {
            columns.addElement(column);
        }

        public Vector getColumns()
        {
            return columns;
        }

        public static class Column
        {
            private String name;

            // The host uses the SQL type and size to create the column; the stand-in creates none.
            public Column(String name, int sqlType, int size)
            {
                this.name = name;
            }

            public String getName()
            {
                return name;
            }
        }
    }
}
