/*
 * Walks the DB2 library's objects from the server down and prints each level: instances, their
 * local databases, each database's table spaces with their containers, and its backup directories.
 * Output is indented two spaces per nesting level. An instance whose database lookup throws is
 * reported by message key and text and then skipped, so the other instances are still printed.
 */
import any.utils.DB2.DB2Container;
import any.utils.DB2.DB2Database;
import any.utils.DB2.DB2Instance;
import any.utils.DB2.DB2Server;
import any.utils.DB2.DB2Tablespace;

import com.ibm.jac.LocalizedException;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Calls the any.utils.DB2 library as a collector would and prints what comes back.
 * After the build and the DB2 stand-in's install: java -cp target/classes examples/Db2Example.java
 */
public class Db2Example {

	public static void main(String[] args) throws Exception {
		DB2Server server = new DB2Server();
		System.out.println("Product directory: " + server.getProductDirectory());
		System.out.println("Version: " + server.getVersion());

		Hashtable instances = server.getAllInstances();
		for (Enumeration e = instances.elements(); e.hasMoreElements();) {
			DB2Instance instance = (DB2Instance) e.nextElement();
			System.out.println("Instance " + instance.getInstName() + ", owner " + instance.getInstanceOwner()
					+ ", system groups " + instance.getSystemGroups());
			// Declared outside the try so that the database loop below, which runs after the
			// catch, can still use the local table.
			Hashtable local = null;
			try {
				// The remote lookup shares this try, so a failure in either lookup skips the whole
				// instance, even after the local table was filled.
				local = instance.getDatabasesByLocation(DB2Instance.LOCAL_DB);
				System.out.println("  Local databases: " + local.keySet()
						+ ", remote databases: " + instance.getDatabasesByLocation(DB2Instance.REMOTE_DB).keySet());
			} catch (LocalizedException ex) {
				System.out.println("  " + ex.getMessageKey() + " " + ex.getMessage());
				continue;
			}

			// Only local databases are walked in depth; remote ones appear above by name alone.
			for (Enumeration d = local.elements(); d.hasMoreElements();) {
				DB2Database db = (DB2Database) d.nextElement();
				System.out.println("  Database " + db.getDbName() + ": " + db.getAllDbConfigParams().size()
						+ " configuration parameters, log directory " + db.getLogDirectory());
				for (Enumeration t = db.getTablespaces().elements(); t.hasMoreElements();) {
					DB2Tablespace tablespace = (DB2Tablespace) t.nextElement();
					System.out.println("    Table space " + tablespace.getTablespaceID() + " " + tablespace.getTablespaceName());
					for (Enumeration c = tablespace.getContainers().elements(); c.hasMoreElements();) {
						DB2Container container = (DB2Container) c.nextElement();
						System.out.println("      Container " + container.getContainerID() + " " + container.getContainerName());
					}
				}
				Hashtable backups = db.getBackupDirectories();
				// Keys are read first so each directory can be paired with its value through get;
				// Hashtable order is unspecified, so lines may come out in any order.
				for (Enumeration b = backups.keys(); b.hasMoreElements();) {
					Object directory = b.nextElement();
					System.out.println("    Backup directory " + directory + ": table spaces " + backups.get(directory));
				}
			}
		}
	}
}
