/*
 * Runs DB2 command-line tools for one named instance through DB2CmdExecutor and caches what it
 * parses from their text output. "db2 get dbm cfg" fills a table of instance configuration
 * parameters, and "db2 list db directory" fills a table of DB2Database objects keyed by alias. On
 * Windows each command runs under db2cmd with DB2INSTANCE set in a local environment; elsewhere
 * /bin/sh runs it through su - to the instance name with LANG=C. Each cache is null until its
 * loader first runs; the lookup methods call the loader when the cache is null and then read the
 * cached table.
 */
package any.utils.DB2;

import any.common.Logger;

import com.ibm.jac.LocalizedException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class DB2Instance
{
	private static final String DB2_WIN_CMD              = "db2cmd";
	private static final String DB2_WIN_CMD_OPT          = " /C /W /I ";
	private static final String DB2_UX_CMD               = "/bin/sh";
	private static final String DB2_INST_CFG_CMD         = "db2 get dbm cfg";
	private static final String DB2_DATABASES_CMD        = "db2 list db directory";
	private static final String DB2_WIN_INST_OWNER_CMD   = " db2set -i ";
	private static final String DB_WIN_ACCOUNT_NAME      = " DB2ACCOUNTNAME ";
	/**
	 * The escaped quotes produce set \"DB2INSTANCE=name\" inside the outer quoted command, so the
	 * variable stays local to that db2cmd call because of setlocal.
	 */
	private static final String SET_WIN_INSTANCE         = "setlocal && set \\\"DB2INSTANCE=";
	private static final String SET_UX_INSTANCE          = " su - ";
	private static final String DB2_CMD_SEPARATOR        = " && ";
	private static final String SEPARATOR_EQUAL          = "=";
	private static final String SEPARATOR_COLON          = ":";
	public  static final String LOCAL_DB                 = "LOCAL";
	public  static final String REMOTE_DB                = "REMOTE";
	private static final String DUMMY_CMD                = " true ";
	/**
	 * Opens the quoted -c argument given to su; the caller closes it with a trailing quote. The
	 * relative sqllib/bin path is resolved from the login directory that su - switches to.
	 */
	private static final String BIN_DIR                  = " -c \"sqllib/bin/";
	
	private String systemOS         = null;
	private String productDirectory = null;
	private String instanceName     = null;  
	/**
	 * Maps each database alias to its DB2Database; null until getAllDatabases first runs.
	 */
	private Hashtable db2Databases  = null; 
	/**
	 * Maps each parameter name found inside parentheses in the dbm cfg output to its value text;
	 * null until getAllInstConfigParams first runs.
	 */
	private Hashtable iConfigParams = null;
	private String instanceOwner    = null;

    private Logger log = Logger.getInstance();

	public DB2Instance(String instanceName, String systemOS, String productDirectory) 
	{
	    this.instanceName     = instanceName;
	    this.systemOS         = systemOS;
	    this.productDirectory = productDirectory;
	}

	public Hashtable getAllInstConfigParams() 
			throws LocalizedException, InterruptedException, IOException
	{
	    ArrayList rows = null;

	    if(iConfigParams == null) {
	    	// The table is assigned before the command runs, so if the command throws, later calls
	    	// find a non-null empty table and do not run the command again.
	    	iConfigParams = new Hashtable();
	    
		    log.debug("Retrieving all configuration parameters for the following DB2 instance: " + instanceName);
		    DB2CmdExecutor executor = new DB2CmdExecutor();
		    if (systemOS.startsWith("Windows")) {
		    	StringBuffer cmdline = new StringBuffer();
		    	// Example with instance INST1: "<productDirectory>bin\db2cmd" /C /W /I "setlocal
		    	// && set \"DB2INSTANCE=INST1\" && db2 get dbm cfg". productDirectory must end with
		    	// a separator because bin\ is appended directly.
		    	cmdline.append("\"");
			    cmdline.append(productDirectory);
			    cmdline.append("bin\\");
			    cmdline.append(DB2_WIN_CMD);
			    cmdline.append("\"");
			    cmdline.append(DB2_WIN_CMD_OPT);
			    cmdline.append("\"");
			    cmdline.append(SET_WIN_INSTANCE);
			    cmdline.append(instanceName);
			    cmdline.append("\\\"");
			    cmdline.append(DB2_CMD_SEPARATOR);
			    cmdline.append(DB2_INST_CFG_CMD);
			    cmdline.append("\"");
			    rows = executor.executeCmd(cmdline.toString(), instanceName, null, null, null);
		    } else {
		        // For instance db2inst1 this yields: LANG=C  su - db2inst1 -c "sqllib/bin/db2 get
		        // dbm cfg &&  true ". LANG=C keeps the output in the English layout that the
		        // parser expects.
		        String arg =  "LANG=C " + SET_UX_INSTANCE + instanceName + BIN_DIR + DB2_INST_CFG_CMD + DB2_CMD_SEPARATOR + DUMMY_CMD + "\"";
	            String[] execCommand = {DB2_UX_CMD,"-c", arg};
	            rows = executor.executeCmd(execCommand, instanceName, null, null, null);
		    }
		    if (rows == null) {
		        log.warn("The 'db2 get dbm cfg' command returned empty data.");
		    	return iConfigParams;
		    }
		    parseConfigParamsOutput(rows);		    
	    }
	    
	    return iConfigParams;
	}

	void parseConfigParamsOutput(ArrayList rows) {
		String row = null;
        int rowCount = rows.size();

        log.debug("Output has " + rowCount + " output lines.");
        String[] configParamName_ValuePair = null;
        for (int i = 0; i < rowCount; i++) {
        	row = (String)rows.get(i);
        	log.debug("Parsing line (" + i + "): " + row);
	    	// Skips null rows, blank rows and rows whose trimmed text is the literal word null.
	    	if (!notNull(row)) {
	    		continue;
	    	}
	    	configParamName_ValuePair = getConfigParamName_ValuePair(row);
	    	if (configParamName_ValuePair != null) { 
	    		log.debug("Configuration parameter found: '" + configParamName_ValuePair[0] + 
	    				"' = '" + configParamName_ValuePair[1] + "'");
	    		if(configParamName_ValuePair[0] != null){
	    			// A name that appears more than once keeps the value from its last row.
	    			iConfigParams.put(configParamName_ValuePair[0], configParamName_ValuePair[1]);
	    		}
	    	}
		}

	}
		
	public String getInstConfigParam(String paramName) 
			throws LocalizedException, InterruptedException, IOException
	{
	    // Loads on first use; a parameter that is not in the output returns null.
	    if (iConfigParams == null) {
	    	getAllInstConfigParams();
	    }
	    return (String)iConfigParams.get(paramName);
	}
	
	public Hashtable getAllDatabases() throws LocalizedException, InterruptedException, IOException {
		
        String[] execCommand  = null;
        String arg = null;
	    StringBuffer cmdline = null;
	    ArrayList rows = null;	    

	    if (db2Databases != null) {
	        log.info("Databases present, just returning");
	    	return db2Databases;
	    }	    
	    db2Databases = new Hashtable();
	    cmdline = new StringBuffer();
	    DB2CmdExecutor executor = new DB2CmdExecutor();
	    if (systemOS.startsWith("Windows")) {
	    	cmdline.append("\"");
	    	cmdline.append(productDirectory);
		    cmdline.append("bin\\");
		    cmdline.append(DB2_WIN_CMD);
		    cmdline.append("\"");
		    cmdline.append(DB2_WIN_CMD_OPT);
		    cmdline.append("\"");
		    cmdline.append(SET_WIN_INSTANCE);
		    cmdline.append(instanceName);
		    cmdline.append("\\\"");
		    cmdline.append(DB2_CMD_SEPARATOR);
		    cmdline.append(DB2_DATABASES_CMD);
		    cmdline.append("\"");
		    log.debug("Invoking Windows command " + cmdline);
		    try {
			    rows = executor.executeCmd(cmdline.toString(), instanceName, null, null, null);
		    } 
	        catch (LocalizedException le) {
	            // On Windows, a failure with message key HCVNU0024E counts as no output, and the
	            // method returns an empty table; any other key is rethrown. The Unix branch does
	            // not catch this.
	            if (le.getMessageKey().equals("HCVNU0024E"))
	                rows = null;
	            else
	                throw le;
	        }
	    } else {
	        arg = "LANG=C " + SET_UX_INSTANCE + instanceName + BIN_DIR + DB2_DATABASES_CMD + DB2_CMD_SEPARATOR + DUMMY_CMD + "\"";
	        execCommand = new String[] {DB2_UX_CMD,"-c",arg};
	        log.debug("Invoking Unix command " + array2String(execCommand));
	        rows = executor.executeCmd(execCommand, instanceName, null, null, null);
	    }
	    if (rows == null) {
	        log.warn("Unable to get output from command, returning existing Databases");
	    	return db2Databases;   
	    }
	    parseListDatabasesOutput(rows);
		return db2Databases;
	}
	
	void parseListDatabasesOutput(ArrayList rows) { 
		String dbCurrentName = null;
		String dbCurrentLocation = null;
		
		String row = null;
        int rowCount = rows.size();
        
        log.debug("Parsing output of " + rowCount + " lines :");
        for (int i = 0; i < rowCount; i++) {
        	row = (String)rows.get(i);
        	log.debug("Parsing line (" + i + "): " + row);
	    	    	
        	// A row containing a colon starts a candidate entry only if at least seven rows follow
        	// it. The alias is read from row i+1 and the type code from row i+7, or from i+8 as a
        	// fallback.
        	if (notNull(row) && (row.indexOf(SEPARATOR_COLON) > -1) && (i + 7 < rowCount)) { 
        		// look ahead without moving the main index unless an entry is parsed
        		int next = i + 1;
        		row = (String)rows.get(next);
        		log.debug("Trying to find db alias in this line (" + next + "): " + row);
        		dbCurrentName = getParamValue(row, SEPARATOR_EQUAL);
        		log.debug("Found "+dbCurrentName);
        		if (dbCurrentName == null) {
        			// Only the look-ahead is abandoned; the loop moves on to row i+1 and tests it
        			// as a possible entry header.
        			continue;
        		}
        		next+=6;
        		row = (String)rows.get(next);
        		log.debug("Trying to find db type in this line (" + next + "): " + row);
        		dbCurrentLocation = getParamValue(row, SEPARATOR_EQUAL);
        		log.debug("Found "+dbCurrentLocation);
        		// If row i+7 holds no value, or a value other than -1 or 0, row i+8 is tried once,
        		// provided it exists.
        		if ((dbCurrentLocation == null || 
        			(!("-1".equals(dbCurrentLocation)) && !("0".equals(dbCurrentLocation)))) && next + 1 < rowCount) {
        			next++;
            		row = (String)rows.get(next);
                    log.debug("Invalid db type - trying next line (" + next + "): " + row);
            		dbCurrentLocation = getParamValue(row, SEPARATOR_EQUAL);
            		log.debug("Found "+dbCurrentLocation);
        		}
        		// A type code of -1 becomes REMOTE and 0 becomes LOCAL; any other value discards
        		// the entry.
        		if ("-1".equals(dbCurrentLocation)) {
        			dbCurrentLocation = REMOTE_DB;
        		}
        		else if ("0".equals(dbCurrentLocation)) {
            		dbCurrentLocation = LOCAL_DB;
            	} 
        		else {
            		log.debug("Invalid db type again "+dbCurrentLocation);
            		dbCurrentLocation = null;
            	}
        		if (notNull(dbCurrentName) && notNull(dbCurrentLocation)) {
        			db2Databases.put(dbCurrentName, 
        									new DB2Database(dbCurrentName, dbCurrentLocation,
        									 instanceName, systemOS, productDirectory));
        			log.debug("Database " + dbCurrentName + "/" + dbCurrentLocation + " added");
        			// Moves past the rows just consumed so the loop resumes after the type row. If
        			// the entry fails, i is unchanged and the next row is tested as a header. A
        			// repeated alias replaces the earlier entry.
        			i = next;
        		} else {
        			log.debug("Incomplete data " + dbCurrentName + "/" + dbCurrentLocation + " failing");
        		}
        	}
        }
	}
	
	/**
	 * Returns false for null, for text that is blank after trimming, and for the literal word
	 * null; otherwise returns true.
	 */
	private boolean notNull(String s) {
		boolean rc = false;
		if (s != null) {
			if (!(s.trim().equals("")) && !(s.trim().equals("null"))) {
				rc = true;
			}
		}
		return rc;
	}

	public Hashtable getDatabasesByLocation(String location) 
			throws LocalizedException, InterruptedException, IOException {
		
		DB2Database db = null;
		Hashtable rc = null;
		
		
		if (db2Databases == null) {
			getAllDatabases();
		}
		// location must not be null. ALL returns every database with a usable name, LOCAL or
		// REMOTE filters on the stored location ignoring case, and any other value returns null.
		if (location.equalsIgnoreCase("ALL")) {
		    rc = new Hashtable();
		    Iterator databases =  db2Databases.values().iterator();
		    DB2Database db2db = null;
		    while (databases.hasNext()) {
		        db2db = (DB2Database)databases.next();
		        if (notNull(db2db.getDbName())) {
		            rc.put(db2db.getDbName(), db2db);
		        }
		    }
		} else {
		    Iterator databases =  db2Databases.values().iterator();
	        if (location.equalsIgnoreCase(LOCAL_DB)) {
	            rc = new Hashtable();
	            while (databases.hasNext()) {
	                db = (DB2Database)databases.next();   
	                if (notNull(db.getDbName()) && db.getDbLocation().equalsIgnoreCase(LOCAL_DB)) {
	                    rc.put(db.getDbName(), db);
	                }
	            }
	        } 
	        else if (location.equalsIgnoreCase(REMOTE_DB)) {
	            rc = new Hashtable();
	            while (databases.hasNext()) {
	                db = (DB2Database)databases.next();   
	                if (notNull(db.getDbName()) && db.getDbLocation().
	                		equalsIgnoreCase(REMOTE_DB)) {
	                    rc.put(db.getDbName(), db);        
	                }
	            }
	        }
        }
        return rc;
    }
	
	public DB2Database getDatabase(String dbName) 
			throws LocalizedException, InterruptedException, IOException {
		if (db2Databases == null) {  
			getAllDatabases();
		}
		// Lookup is by the exact alias text parsed from the output; an unknown alias returns null.
		return (DB2Database)db2Databases.get(dbName);
	}
	
	public Hashtable getSystemGroups() throws LocalizedException, InterruptedException, IOException
	{
		if (iConfigParams == null) {
	    	getAllInstConfigParams();
	    }
	    
	    Hashtable rc = new Hashtable();
	    String tmp = null;
	    // Copies only the three group parameters that exist in the cache. A parameter printed with
	    // nothing after its equals sign is copied as an empty string, because the parser stores ""
	    // rather than null.
	    tmp = (String)iConfigParams.get("SYSADM_GROUP");
	    if (tmp != null) {
	    	rc.put("SYSADM_GROUP", tmp);
	    }
	    
	    tmp = (String)iConfigParams.get("SYSCTRL_GROUP");
	    if (tmp != null) {
	    	rc.put("SYSCTRL_GROUP", tmp);
	    }
	    
	    tmp = (String)iConfigParams.get("SYSMAINT_GROUP");
	    if (tmp != null) {
	    	rc.put("SYSMAINT_GROUP", tmp);
	    }
	    
	    return rc;
	}
	/**
	 * @return Returns the instName.
	 */
	public String getInstName() {
		return instanceName;
	}
	
	private String getParamValue(String row, String separator) 	{
		String rc = null;
		
		if (row.indexOf(separator) == -1) {
			return null;
		}
		
		// Returns the trimmed text after the first occurrence of the separator. For example,
		// "Database alias = SAMPLE" gives "SAMPLE".
		rc = row.substring(row.indexOf(separator) + 1, row.length()).trim();
		return rc;	
	}
	
	private String[] getConfigParamName_ValuePair(String row) {
		int openParPos  = -1;
		int closePos    = -1;
		int endParamPos = -1;
		String[] rc       = null;
		String paramName  = null;
		String paramValue = "";
		
		// The last equals sign marks the value, and the parameter name is the text between the
		// last parentheses before it. For example, "Diagnostic error capture level (DIAGLEVEL) =
		// 3" gives {"DIAGLEVEL", "3"}.
		endParamPos = row.lastIndexOf(SEPARATOR_EQUAL);
		
		if (endParamPos > 0) {
			openParPos  = row.lastIndexOf("(", endParamPos); 
			closePos = row.lastIndexOf(")", endParamPos);
			// A '(' at index 0, or a ')' that does not follow the '(', yields no name, and the row
			// is ignored.
			if (openParPos > 0 && closePos > openParPos) {
				paramName = row.substring(openParPos+1, closePos).trim();
			}
			if (paramName != null) {
				paramValue = row.substring(endParamPos + 1).trim();
				rc = new String[] {paramName, paramValue};
				return rc;
			}	
		}
		return rc;
	}
	
	public String getInstanceOwner() throws LocalizedException, InterruptedException, IOException {

		ArrayList outputBuffer = null;

		if (instanceOwner == null){
			if (systemOS.startsWith("Windows")) {
				StringBuffer cmdline = new StringBuffer();
				cmdline.append("\"").append(productDirectory).append("bin\\")
														.append(DB2_WIN_CMD).append("\"")
														.append(DB2_WIN_CMD_OPT);
				// Runs db2set -i <instance> DB2ACCOUNTNAME and takes the trimmed first output line
				// as the owner.
				cmdline.append(DB2_WIN_INST_OWNER_CMD).append(instanceName).append(DB_WIN_ACCOUNT_NAME);
				DB2CmdExecutor pidExec = new DB2CmdExecutor();
				try{
					outputBuffer = pidExec.executeCmd(cmdline.toString(), instanceName, null, null, null);
					if (outputBuffer != null && !outputBuffer.isEmpty()) {
						instanceOwner = ((String)outputBuffer.get(0)).trim();
						// Output starting with DBI1303W means the variable has no value, so the
						// owner is left null.
						if (instanceOwner.startsWith("DBI1303W")) {
							instanceOwner = null;
						}
					}
				}
				catch (LocalizedException e) {
					// A null result is not cached, so a later call runs db2set again.
					instanceOwner = null;
				}
			} else {
				// Outside Windows, the owner is the instance name, the same account that su -
				// switches to when running commands.
				instanceOwner = instanceName;
			}
		}
		return instanceOwner;
	}

	private String array2String(Object[] objectArray) {
		// Builds a log string with every element framed by bars. For example, {"/bin/sh","-c","x"}
		// becomes "|/bin/sh|-c|x|".
		StringBuffer sb = new StringBuffer(80);
		sb.append("|");    	    	
		for (int i = 0; i < objectArray.length; i++) {
			sb.append(objectArray[i].toString()).append("|");
		}
		return sb.toString(); 
	}

}
