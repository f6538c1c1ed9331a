package com.ibm.jac;

import java.util.Vector;

/**
 * Stand-in for the compliance host's Message: a named table whose rows are Object[].
 */
public class Message
{
    private String name;
    private Vector dataVector = new Vector();

    public Message(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public Vector getDataVector()
    {
        return dataVector;
    }
}
