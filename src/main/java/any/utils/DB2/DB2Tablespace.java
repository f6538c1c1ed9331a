package any.utils.DB2;

import any.common.Logger;

import com.ibm.jac.LocalizedException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

/**
*
* <tt>DB2Tablespace</tt> representing a single tablespace for DB2 
*/

public class DB2Tablespace {
	
	private static final String DB2_WIN_CMD = "db2cmd";
	private static final String DB2_WIN_CMD_OPT = " /C /W /I ";
	private static final String DB2_UX_CMD = "/bin/sh";
	private static final String DB2_CMD_SEPARATOR = " && ";	
	private static final String DB2_CMD_PREFIX = "db2 ";
	/**
	 * The backslash-escaped quotes survive inside the outer quoted db2cmd argument. setlocal keeps
	 * the DB2INSTANCE change local to that shell.
	 */
	private static final String DB2_SET_INSTANCE_CMD = "setlocal && set \\\"DB2INSTANCE=";
	private static final String DB2_SWITCH_INSTANCE_CMD = "su - ";
	private static final String DB2_CONNECT_DB_CMD = "connect to ";
	private static final String DB2_CONTAINER_CMD = "list tablespace containers for "; 
	/**
	 * su - starts a login shell in the instance owner's home, so sqllib/bin resolves there. This
	 * opens the quoted -c argument that is closed at the end of the command.
	 */
	private static final String BIN_DIR = " -c \"sqllib/bin/";
	private static final String RESET_CONNECTION = " db2 connect reset ";
	private static final String DUMMY_CMD = " true ";
	private String systemOS = null;
	private String productDirectory = null;
	private String instanceName = null;
	
	private String databaseName = null;
	private String tablespaceID = null;
	private String tablespaceName = null;
	/**
	 * Null until loaded; after that it caches containers keyed by container ID.
	 */
	private Hashtable containers = null;
	
	private Logger logger = Logger.getInstance();
	
	/**
	 * This constructor initializes the class with specified params.
	 * 
	 * @param id	The tablespace ID to put on to the instance variable.
	 * @param name	The tablespace name to put on to the instance variable.
	 */
	public DB2Tablespace(String id, String name, String dbName, String instName, String os, String prodDir) {
		this.tablespaceID = id;
		this.tablespaceName = name;
		this.databaseName = dbName;
		this.instanceName = instName;
		this.systemOS = os;
		this.productDirectory = prodDir; 
	}

	
	/**
	 * This function will return the data within the tablespaceID variable.
	 * @return final String tablespaceID The tablespace ID of type <tt>String</tt>.
	 */	
	public String getTablespaceID() {
		
		return (tablespaceID);
	}
	
	
	/**
	 * This function will return the data within the tablespaceName variable.
	 * @return final String tablespaceName The tablespace Name of type <tt>String</tt>.
	 */
	public String getTablespaceName() {
	
		return (tablespaceName);
	}


	/**
	 * This function will return the data within the containers variable.
	 * @return The hashtable of containers.
	 * @throws IOException
	 * @throws InterruptedException
	 * @throws LocalizedException
	 */
	public Hashtable getContainers() throws LocalizedException, InterruptedException, IOException {
		DB2CmdExecutor cmdExecutor = new DB2CmdExecutor();		
		ArrayList results = null;

		// If containers have already been loaded.
		if (containers != null) {
			return (containers);
		}

		// The table is cached before the command runs, so if the command throws, later calls
		// return it empty and never run the command again.
		containers = new Hashtable();
		
		/* Execute the list tablespace containers for <tablespaceID> command.
		 */
		if (systemOS.startsWith("Windows")) {
			StringBuffer sbCMD = new StringBuffer();
			sbCMD.append("\"");
			sbCMD.append(productDirectory);
			sbCMD.append("bin\\");
			sbCMD.append(DB2_WIN_CMD);
			sbCMD.append("\"");
			sbCMD.append(DB2_WIN_CMD_OPT);
			sbCMD.append("\"");
			sbCMD.append(DB2_SET_INSTANCE_CMD);
			sbCMD.append(instanceName);
			sbCMD.append("\\\"");
			// Steps are joined with &&, so a failed connect stops both the listing and the reset.
			sbCMD.append(DB2_CMD_SEPARATOR);
			sbCMD.append(DB2_CMD_PREFIX);
			sbCMD.append(DB2_CONNECT_DB_CMD);
			sbCMD.append(databaseName);
			sbCMD.append(DB2_CMD_SEPARATOR);
			sbCMD.append(DB2_CMD_PREFIX);
			sbCMD.append(DB2_CONTAINER_CMD);
			sbCMD.append(tablespaceID);
			sbCMD.append(DB2_CMD_SEPARATOR);
			sbCMD.append(RESET_CONNECTION).append("\"");
			
			
			results = cmdExecutor.executeCmd(sbCMD.toString(), instanceName, databaseName,
					tablespaceName, null);
		} else {
			// Only the first db2 call gets the sqllib/bin path; the later calls rely on the
			// instance owner's login PATH. Every step depends on the previous one through &&.
			String command = "LANG=C " + DB2_SWITCH_INSTANCE_CMD + instanceName + BIN_DIR
						+ DB2_CMD_PREFIX + DB2_CONNECT_DB_CMD + databaseName + DB2_CMD_SEPARATOR
						+ DB2_CMD_PREFIX + DB2_CONTAINER_CMD + tablespaceID + DB2_CMD_SEPARATOR
						+ RESET_CONNECTION + DB2_CMD_SEPARATOR + DUMMY_CMD + "\"";
			results = cmdExecutor.executeCmd(new String[]{DB2_UX_CMD, "-c", command}, instanceName,
						databaseName, tablespaceName, null);
		}
		
		/* Check if the command returned something.
		 */
		if (results == null) {
			logger.debug("The executed command returned empty output."); 
			return containers;
		}
		
		/* Extract the containers from the output.
		 */
		parseContainersOutput(results);
		return containers;
	}


	/**
	 * Method parses the output of the above command and puts the containers found 
	 * to the internal structure. 
	 * @param cmdOut
	 */
	void parseContainersOutput(ArrayList cmdOut) {
		
		/* If an error was encountered, the output contains
		 * only one line containing the error message. 
		 */
		int nl = 2; 	// next line; the third line if no database alias line is found
		// Index 2 is used when no alias line is found.
		String line = null;
		
		int size = cmdOut.size(); 

		logger.debug("Number of the returned output lines: " + size); 

		/* Look for line containing the database alias.
		 * The format of this line is:
		 * 
		 * [space*]([step])[ 1-9]"=[dbAlias]"[spaces*]=[spaces*]"[dbAlias]"
		 *   
		 * The best is to search for the overall "[sp]=[sp]"[dbName]"
		 */
		String dbMarker = "= " + databaseName.toUpperCase();
		
		// The marker uses the upper-cased name, e.g. "= SAMPLE". The matching line must be
		// followed by a line without "=", so other name = value lines are passed over.
		logger.debug("Looking for line containing database alias: '" + dbMarker + "'");

		// go from the last line till the second line and look for the dbAlias
		for (int i = size - 1; i > 0; i--) {
			
			line = (String) cmdOut.get(i);
			logger.debug(line);
			
			if (line.indexOf(dbMarker) != -1) {
				logger.debug("database alias found at line " + i + "!");
				// now check if the next line doesn't contain "="
				
				String testLine = (String) cmdOut.get(i+1);
				if (testLine.indexOf("=") == -1) {
					logger.debug("Found correct line " + i + "!");
					// Container blocks start two lines after the alias line.
					nl = i + 2;
					break;
				} else {
					logger.debug("This is not the line we need: " + i + "!");
				}
			} 
		}
		
		String containerID = null;

		// read the container ID lines till the last two lines.
		for (int i = nl; i < size - 2; i++) {
			
			// Each container takes three lines: ID, name and one more line that is skipped. The
			// last two output lines are never read. With nl = 4 and size 12, blocks start at 4 and
			// 7.
			line = (String) cmdOut.get(i);
			logger.debug("Searching for container ID in the line: " + line);

			containerID = getParamValue(line);
			
			logger.debug("Found container ID: " + containerID);
			
			String containerName = null;

			// Now get the container name.
			line = (String) cmdOut.get(i + 1);
			logger.debug("Searching for container name in the line: " + line);

			containerName = getParamValue(line);

			logger.debug("Found container name: " + containerName);
			
			/* Skip the two lines already used and also the
			 * third line with a slightly different purpose.
			 */
			i += 2;
			
			// A line without "=" gives a null ID and the block is dropped. A null name is still
			// stored, and a repeated ID replaces the earlier container.
			if (containerID != null) {
				containers.put(containerID, new DB2Container(instanceName,
					databaseName, tablespaceID, tablespaceName, containerID, containerName));
			} else {
				logger.error("Found empty container ID, something went wrong.");
			}
		}
	}
	
	/**
	 * This function will return a <tt>DB2Container</tt> for a DB2 container related to tablespace.
	 * 
	 * @param containerTable The ID of the container.
	 * @throws InterruptedException
	 * @throws IOException
	 * @throws LocalizedException
	 * @return final DB2Container container The container of type <tt>DB2Container</tt>.
	 */
	public DB2Container getContainer(String containerTable) throws LocalizedException, InterruptedException, IOException {
		// Returns null for an unknown ID.
		if (containers == null) {
			getContainers();
		}
		
		return (DB2Container) containers.get(containerTable);
	}

	/**
	 * Retrieve the value portion from the line having format
	 * name = value.
	 * @param line Is the line that has to be parsed.
	 * @return the value portion of the line.
	 */
	private String getParamValue(String line) {
		
		String value = null;
		int ix = -1;
		
		// Splits at the first "=", so "Name = /a=b" yields "/a=b". Returns null when the line has
		// no "=".
		if ((ix = line.indexOf("=")) != -1) {
									
			value = line.substring(ix + 1).trim();
		}
		return value;
	}
}
