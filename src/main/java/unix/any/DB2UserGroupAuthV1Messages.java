/*
 * Resource bundle with the message texts for the script that collects, for each database instance,
 * the users and groups that are not valid on the client system. Entries are looked up by the
 * public key constants.
 */
package unix.any;

import java.util.ListResourceBundle;

public class DB2UserGroupAuthV1Messages extends ListResourceBundle
{
	//////////////////////////////////////////////////////////////////////////////
	// Constants
	//////////////////////////////////////////////////////////////////////////////

	private static final String COPYRIGHT =
    	"Acme Confidential OCO Source Materials 5724-F82 (C) Copyright Acme Corp. 2004 " +
		"The source code for this program is not published or otherwise " +
		"divested of its trade secrets, irrespective of what has been " +
		"deposited with the U.S. Copyright Office.";

    /**
     * Fully qualified name of this class, which can serve as the bundle base name when loading
     * these messages.
     */
    public static final String CLASS_NAME = "unix.any.DB2UserGroupAuthV1Messages";

    /**
     * Key for the script description entry in contents_. The key's value is the literal word
     * "description".
     */
    public static final String description =
        "description";

//////////////////////////////////////////////////////////////////////////////
// Inherited and Implemented Methods
//////////////////////////////////////////////////////////////////////////////

    public Object[][] getContents()
    {
        // Returns the shared static table, in which each row pairs a key with its text.
        return contents_;
    }

//////////////////////////////////////////////////////////////////////////////
// Static Data
//////////////////////////////////////////////////////////////////////////////

    private static final Object[][] contents_ =
    {
        //
        // Script description
        //
        { description,
        	"Description: Collects all DB2 users and groups for each DB2 instance, which are not valid users and groups on the client system." },

    };
}
