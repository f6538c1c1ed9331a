package com.ibm.jac;

import java.util.Arrays;
import java.util.Vector;

/**
 * Stand-in for the compliance host's part in a run: creates the collector whose class
 * name it is given, runs executeV2() and prints each returned message, its name then its rows.
 */
public class CollectorHost
{
    public static void main(String[] args) throws Exception
    {
        CollectorV2 collector = (CollectorV2) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        Message[] messages = collector.executeV2();
        for (int i = 0; i < messages.length; i++) {
            System.out.println(messages[i].getName());
            Vector rows = messages[i].getDataVector();
            for (int j = 0; j < rows.size(); j++) {
                System.out.println("  " + Arrays.asList((Object[]) rows.elementAt(j)));
            }
        }
    }
}
