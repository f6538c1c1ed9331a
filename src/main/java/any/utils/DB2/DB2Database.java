package any.utils.DB2;

import any.common.Logger;

import com.ibm.jac.LocalizedException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * This class provides methods to get available database configuration parameters, table spaces and 
 * other information using DB2 system commands
 *
 */
public class DB2Database {

    // private definitions
    private static final String     	DB2_WIN_CMD 				= "db2cmd";
    private static final String 		DB2_WIN_CMD_OPT 			= " /C /W /I ";
    private static final String     	DB2_UX_CMD 					= "/bin/sh";
    private static final String 		DB2_CMD_SEPARATOR			= " && ";		
	private static final String 		DB2_CMD_PREFIX 				= "db2 ";
    /**
     * The backslash-escaped quote is closed after the instance name by another escaped quote,
     * inside the outer quoted db2cmd argument.
     */
    private static final String 		DB2_SET_INSTANCE_CMD  		= "setlocal && set \\\"DB2INSTANCE=";
    private static final String 		DB2_SWITCH_INSTANCE_CMD  	= "su - "; // make sure you leave the space at the end!!
	private static final String 		DB2_CONNECT_DB_CMD 			= "connect to ";
    private static final String 		DB2_DB_CFG_CMD 				= "get db cfg for ";
    private static final String 		DB2_GET_TABSPACE_CMD 		= "list tablespaces";
    private static final String 		DB2_LIST_BACKUP_CMD 		= "list history backup all for ";
    private static final String 		DB2_BACKUP_ENTRY 			= "DB2 BACKUP";
    private static final String 		SEPARATOR_EQUAL 			= "=";
    private static final String 		SEPARATOR_COLON 			= ":";
    private static final String 		SEPARATOR_SPACE 			= " ";			
    /**
     * Opens the inner double-quoted argument that every Unix command closes with a trailing
     * escaped quote.
     */
    private static final String 		BIN_DIR 					= " -c \"sqllib/bin/";
	private static final String 		RESET_CONNECTION 			= " db2 connect reset "; // leave spaces at beginning and end!!!
	private static final String 		DUMMY_CMD		 			= " true "; // leave spaces at beginning and end!!!	
    
	
    // variables containing class data
    private String			systemOS				= null;
    private String			productDirectory		= null;
    private String			instanceName			= null;    
    private String 			databaseName 			= null;
    private String			dbLocation				= null;
    private String 			logDirectory			= null;    
    private Hashtable		db2Tablespaces 			= null;    
    private Hashtable		db2configParams			= null;    
    private Hashtable		backupDirectories 		= null;        
    private Logger 			log						= Logger.getInstance();        
    
    /**
     * DB2Database constructor
     * @param databaseName The name of the database, e.g. SAMPLE
     * @param dbLocation The localtion where the database is installed
     * @param instanceName The name of the instance under which the DB resides
     * @param systemOS String returned by the System.getProperty"os.name" system property
     * @param productDirectory The directory where DB2 product binaries are installed
     */    
    public DB2Database (String databaseName, String dbLocation, String instanceName, String systemOS, String productDirectory) {
        // Nothing is checked here. systemOS is used by every command getter, and databaseName is
        // upper-cased when parsing tablespaces.
        super();
        
        this.databaseName = databaseName; 
        this.dbLocation = dbLocation; 
        this.instanceName = instanceName;
        this.systemOS = systemOS;
        this.productDirectory = productDirectory;
    
    }


    /**
     * Returns the name of this database
     * @return the name of the database
     */
    public String getDbName() {
        return databaseName;    
    }

    /**
     * Returns the directory where this database is installed
     * @return DB2 database location
     */
    public String getDbLocation() {
        return dbLocation;    
    }


    /**
     * Returns all the configuration parameters for this database.
     * @return An Hashtable containing all database configuration parameters
     * @throws IOException Thrown if an IO exception occurs
     * @throws InterruptedException Thrown if an execution thread is interrupted
     * @throws LocalizedException Thrown if an exception occurs invoking this method
     */    
    public Hashtable getAllDbConfigParams() throws LocalizedException, InterruptedException, IOException {
     
        DB2CmdExecutor executor = new DB2CmdExecutor();
        
        StringBuffer windowsCmd = null;
        String[] 	unixCmd = null;
        ArrayList   output = null;
        
        // If db2configParams was intialized just return it
        if (db2configParams != null) {
            log.info("Config params present, just returning");
            return db2configParams;
        }
        
        // Initialize db2configParams
        db2configParams = new Hashtable();
        
        // systemOS must not be null. Any value starting with "Windows" goes through db2cmd, and
        // everything else through /bin/sh.
        if (systemOS.startsWith("Windows"))  {
        
        	// Build DB2 command for Windows first
        	windowsCmd = new StringBuffer();
        	// productDirectory is joined to "bin\" with no separator, so it must end with one:
        	// "C:\DB2\" gives "C:\DB2\bin\db2cmd". Only the Windows path uses it.
        	windowsCmd.append("\"").append(productDirectory).append("bin\\").append(DB2_WIN_CMD).append("\"");
        	windowsCmd.append(DB2_WIN_CMD_OPT).append("\""); //begin quoted statement
        	// The escaped quotes keep the set argument inside the outer quoted string. Each step
        	// after && runs only if the one before succeeded, so the instance is set before
        	// connecting.
        	windowsCmd.append(DB2_SET_INSTANCE_CMD).append(instanceName).append("\\\"");
        	windowsCmd.append(DB2_CMD_SEPARATOR);
        	windowsCmd.append(DB2_CMD_PREFIX).append(DB2_CONNECT_DB_CMD).append(databaseName);
		    windowsCmd.append(DB2_CMD_SEPARATOR);
		    windowsCmd.append(DB2_CMD_PREFIX);
        	windowsCmd.append(DB2_DB_CFG_CMD).append(databaseName);
			windowsCmd.append(DB2_CMD_SEPARATOR);
			// The closing quote ends the string opened right after DB2_WIN_CMD_OPT.
			windowsCmd.append(RESET_CONNECTION).append("\"");
			
        	log.debug("Invoking Windows command " + windowsCmd);
        	// Now execute command in Windows
	        output = executor.executeCmd(windowsCmd.toString(), instanceName, databaseName, null, null);
        }
        else {
            // For Unix build the DB2 command now
			unixCmd = new String[] {DB2_UX_CMD, "-c",  "LANG=C " + DB2_SWITCH_INSTANCE_CMD + instanceName + BIN_DIR +
			                        DB2_CMD_PREFIX + DB2_DB_CFG_CMD + databaseName +
    			                    DB2_CMD_SEPARATOR + DUMMY_CMD + "\""
			                        };          
			log.debug("Invoking Unix command " + array2String(unixCmd));
			// Now execute command in Unix
	        output = executor.executeCmd(unixCmd, instanceName, databaseName, null, null);
        }
        
        // The empty table returned here stays cached for later calls.
        if (output == null) {
            log.warn("Unable to get output from command, returning existing Config params");
            return db2configParams;
        }
        
        // Process the ouput
        parseDbConfigParamsOutput(output);
                
        return db2configParams;
        
    }


    /**
     * Given the output from DB2 db config, parse it to get a map of param name/param values
     * @param output An ArrayList containing the output lines of a DB2 "get db cfg for <db>" command
     * output is in the following format: 
     * <pre> 
     * 
     *  Database Configuration for Database SAMPLE
     *
     * Database configuration release level                    = 0x0b00
     * Database release level                                  = 0x0b00
     * ....
     * </pre>
     */
    void parseDbConfigParamsOutput(ArrayList output) {

        String line						= null;
        String configParamValue 		= null;
        String configParamName			= null;
        int    totPartialOutputLines	= -1;
        int    currentlyProcessedLine	= 0;
        int i							= 0;
        
        totPartialOutputLines = output.size();
        
        log.debug("Parsing output of " + totPartialOutputLines + " lines :");
                
        for (i = 0; i < totPartialOutputLines; i++) {
        
            currentlyProcessedLine = i;            
            line = (String) output.get(currentlyProcessedLine);
            log.debug(line);
            
			// Only lines holding both "=" and "(" are kept, so "Database release level = 0x0b00"
			// is skipped. A repeated name overwrites the earlier value.
			if (line.indexOf(SEPARATOR_EQUAL) != -1 && line.indexOf("(") != -1) {
			    configParamName = getConfigParamName(line, SEPARATOR_EQUAL);
			    configParamValue = getConfigParamValue(line, SEPARATOR_EQUAL);
			    
			    log.debug("found (" + configParamName + ", " + configParamValue + ") pair");
			    
			    if (configParamName != null) {
			        db2configParams.put(configParamName, configParamValue);
			    } 		    
			}
        
        } 
                
    }
    
    /**
     * Returns a database specific configuration parameter
     * @param token The name of the configuration parameter we want to get information on 
     * @return The value of the configuration parameter
     * @throws IOException Thrown if an IO exception occurs
     * @throws InterruptedException Thrown if an execution thread is interrupted
     * @throws LocalizedException Thrown if an exception occurs invoking this method
     * @see DB2Database#getAllDbConfigParams
     */    
    public String getDbConfigParam(String token) throws LocalizedException, InterruptedException, IOException {

        String configParamValue = null;

        // If no database config params were intialized, execute the DB2 command to create them
        if (db2configParams == null) {
            // Once the table exists, even empty after a failed run, the command is not rerun.
            getAllDbConfigParams();
        }
        
        // The key is the parenthesized short name, e.g. "LOGFILSIZ", matched case-sensitively.
        // Unknown names return null.
        configParamValue = (String) db2configParams.get(token);
        return configParamValue;
    
    }                                                                                                                                                     


    
    private boolean notNull(String value) {
    
        // A value that trims to "" or to the literal text "null" counts as absent.
        if (value == null || value.trim().equals("") || value.trim().equals("null")) {
            return false;
        }
        
        return true;
    }
    

     /**
     * Returns all the table spaces of this database
     * @return An Hashtable containing DB2Tablespace objects keyed by tablespace id
     * @throws IOException Thrown if an IO exception occurs
     * @throws InterruptedException Thrown if an execution thread is interrupted
     * @throws LocalizedException Thrown if an exception occurs invoking this method
     */    
    public Hashtable getTablespaces() throws LocalizedException, InterruptedException, IOException {
    
        DB2CmdExecutor executor = new DB2CmdExecutor();
        
        StringBuffer windowsCmd = null;
        String[] 		unixCmd = null;
        
        ArrayList output = null;
        
        // If db2Table spaces were read already then return them        
        if (db2Tablespaces != null) {
            log.info("Tablespace present, just returning");
            return db2Tablespaces;
        }
        
        // Initialize db2tablespaces table
        db2Tablespaces = new Hashtable();
        
        if (systemOS.startsWith("Windows"))  {
    	
    		// A blank or "null" database name runs no command on Windows. output stays null, and
    		// the empty table is returned and kept.
    		if (notNull(databaseName)) {
    		
        		// Create windows command
            	windowsCmd = new StringBuffer();
            	windowsCmd.append("\"").append(productDirectory).append("bin\\").append(DB2_WIN_CMD).append("\"");
            	windowsCmd.append(DB2_WIN_CMD_OPT).append("\""); //begin quoted statement
            	windowsCmd.append(DB2_SET_INSTANCE_CMD).append(instanceName).append("\\\"");
            	windowsCmd.append(DB2_CMD_SEPARATOR);
            	windowsCmd.append(DB2_CMD_PREFIX).append(DB2_CONNECT_DB_CMD).append(databaseName);
			    windowsCmd.append(DB2_CMD_SEPARATOR);
    	        windowsCmd.append(DB2_CMD_PREFIX).append(DB2_GET_TABSPACE_CMD);
   			    windowsCmd.append(DB2_CMD_SEPARATOR);			    
    			windowsCmd.append(RESET_CONNECTION).append("\""); //end quoted statement
        
    	        log.debug("Invoking Windows command " + windowsCmd);
    
            	// Now execute command in Windows
            	output = executor.executeCmd(windowsCmd.toString(), instanceName, databaseName, null, null);
            }
        }
        else {
	        // For Unix build the DB2 command now
		   unixCmd = new String[] {DB2_UX_CMD, "-c", "LANG=C " + DB2_SWITCH_INSTANCE_CMD + instanceName + BIN_DIR +
		   			                    DB2_CMD_PREFIX + DB2_CONNECT_DB_CMD + databaseName +
		   			                    DB2_CMD_SEPARATOR + DB2_CMD_PREFIX + DB2_GET_TABSPACE_CMD +
		   			                    DB2_CMD_SEPARATOR + RESET_CONNECTION + DB2_CMD_SEPARATOR + DUMMY_CMD + "\""};           			                   
		   log.debug("Invoking Unix command " + array2String(unixCmd));
		   // Now execute command in Unix
	       output = executor.executeCmd(unixCmd, instanceName, databaseName, null, null);
		}
		
		if (output == null) {
		    log.warn("Unable to get output from command, returning existing tablespace");
		    return db2Tablespaces;
		}
		
        // Let's process the output now
        parseTablespacesOutput(output);
        
        return db2Tablespaces;
    
    }                                                                                                                                                     

   /**
     * Given the output from DB2 list tablespaces command, parse the output and fill the tablespace table
     * with DB2Tablespace objects
     * @param output An ArrayList containing the lines of output of a DB2 "list tablespaces" command
     * output is in the following format: 
     * <pre> 
     * 
     *    List Tablespaces
     
     Tablespace ID                        = 0
     Name                                 = SYSCATSPACE
     Type                                 = Database managed space
     Contents                             = Any data
     State                                = 0x0000
                                            Detailed explanation:
                                            Normal
     
     Tablespace ID                        = 1
     Name                                 = TEMPSPACE1
     Type                                 = Database managed space
     Contents                             = System Temporary data
     ...
     * </pre>
     */
    void parseTablespacesOutput(ArrayList output) {

        String line						= null;
        String configParamValue 		= null;
        int    totPartialOutputLines	= -1;
        int    currentlyProcessedLine	= 0;
        String tablespaceId			= null; 
        String tablespaceName			= null; 
        String searchPattern			= null;    

        totPartialOutputLines = output.size();
        
        // Matches lines with "= " followed by the upper-cased database name, e.g. "sample" matches
        // a line containing "= SAMPLE". The chosen line must also be followed by a line without
        // "=".
        searchPattern = "= " + databaseName.toUpperCase();
        
        // Let's use a search pattern that is safer than just looking for the database name.
        // search for '= <DATABASE_ALIAS>' sub-string.
        log.debug("Looking for line containing database alias: '" + searchPattern + "'");    
                        
        // Find the line position with the expected database name, followed by a line without EQUAL sign
        for (currentlyProcessedLine = totPartialOutputLines -1; currentlyProcessedLine > 0; currentlyProcessedLine--) {
            
            line = (String) output.get(currentlyProcessedLine);
            log.debug(line);
            
			if (line.indexOf(searchPattern) != -1 )  {
			
			    log.debug("database alias found at line " + currentlyProcessedLine + "!");
			
			    String nextLine = (String) output.get(currentlyProcessedLine + 1); 
			
			    if (nextLine.indexOf(SEPARATOR_EQUAL) == -1) {
			        log.debug("Found correct line " + currentlyProcessedLine + "!");
			        break;
			    } 			
			    
			    log.debug("This is not the line we need: " + currentlyProcessedLine + "!");
            } 
        } 

        // The next +2 line will be the one containing the id of the tablespace
        currentlyProcessedLine += 2;    

        log.debug("current line (" +currentlyProcessedLine + "): " + (currentlyProcessedLine < totPartialOutputLines?output.get(currentlyProcessedLine):null));


		// Each pass reads the ID line and the name line right after it, then jumps six lines past
		// the name line. Consecutive ID lines must therefore be seven lines apart, e.g. 10, 17,
		// 24. A block is read only while its ID line index is below the line count minus 6.
		for (; currentlyProcessedLine < totPartialOutputLines - 6 ; currentlyProcessedLine += 6) {
		
	        // Now look for the tablespace id 
    	    line = (String) output.get(currentlyProcessedLine);
    	    log.debug("looking for a tablespace ID in line " + currentlyProcessedLine + ":" + line);
		    
		    // Get the tablespace id by passing to the getConfigParamValue function the character
		    // separating a param name and a param value
		    configParamValue = getConfigParamValue(line, SEPARATOR_EQUAL);
		
		    log.debug("found: " + configParamValue);
						        
		    tablespaceId = configParamValue;
		    
		    // Now look for the tablespace name, this line is right after the tablespace id 
		    currentlyProcessedLine++;
		    
		    line = (String) output.get(currentlyProcessedLine);
		    log.debug("looking for a tablespace name in line " + currentlyProcessedLine + ":" + line);
		    // Get the tablespace name by passing to the getConfigParamValue function the character
		    // separating a param name and a param value		    
		    configParamValue = getConfigParamValue(line, SEPARATOR_EQUAL);
		    
		    log.debug("found: " + configParamValue);    

		    if (configParamValue != null) {
		        tablespaceName = configParamValue;    
		    } 
		    else {
		        tablespaceName = null;
		    }
		    
    		// If we have a table space id, add it to the table space hashTable
		    if (tablespaceId != null) {
		        db2Tablespaces.put(tablespaceId, new DB2Tablespace(tablespaceId, tablespaceName, 
		                                                                  databaseName, instanceName, systemOS, productDirectory));
		    } else {
		        log.error("NULL tablespace id!! for " + tablespaceName + "tablespace name");  
		    }
		} 
    }



    /**
     * Returns a DB2Tablespace object containing all the information 
     * about a requested table space
     * @param tablespaceId The id of the tablespace we want to get information on 
     * @return the corresponding DB2Tablespace object
     * @throws IOException Thrown if an IO exception occurs
     * @throws InterruptedException Thrown if an execution thread is interrupted
     * @throws LocalizedException Thrown if an exception occurs invoking this method
     * @see DB2Database#getTablespaces
     */    
    public DB2Tablespace getTablespace(String tablespaceId) throws LocalizedException, InterruptedException, IOException {
    
        // If no table spaces were intialized, execute the DB2 command to create them
        if (db2Tablespaces == null) {
            getTablespaces();
        }
        
        return (DB2Tablespace) db2Tablespaces.get(tablespaceId);
    }



    /**
     * Returns all backup directories used for backups of this database 
     * @return The backup directories for this database
     * @throws IOException Thrown if an IO exception occurs
     * @throws InterruptedException Thrown if an execution thread is interrupted
     * @throws LocalizedException Thrown if an exception occurs invoking this method
     */    
    public Hashtable getBackupDirectories() throws LocalizedException, InterruptedException, IOException  {
        
        DB2CmdExecutor executor = new DB2CmdExecutor();
        
        StringBuffer windowsCmd = null;
        String[] 		unixCmd = null;
        
        ArrayList output = null;
        
        // If we have already backupDirs, just return'em
        if (backupDirectories != null) {
            log.debug("Backup dirs present, just returning");            
            return backupDirectories;
        }
        
        // Initialize backup directories table
        backupDirectories = new Hashtable();
        
        if (systemOS.startsWith("Windows"))  {

        	// Create windows command
        	windowsCmd = new StringBuffer();
        	windowsCmd.append("\"").append(productDirectory).append("bin\\").append(DB2_WIN_CMD).append("\"");
        	windowsCmd.append(DB2_WIN_CMD_OPT).append("\""); //begin quoted statement
        	windowsCmd.append(DB2_SET_INSTANCE_CMD).append(instanceName).append("\\\"");
    	   	windowsCmd.append(DB2_CMD_SEPARATOR);		
        	windowsCmd.append(DB2_CMD_PREFIX).append(DB2_CONNECT_DB_CMD).append(databaseName);
			windowsCmd.append(DB2_CMD_SEPARATOR);
    	    windowsCmd.append(DB2_CMD_PREFIX).append(DB2_LIST_BACKUP_CMD).append(databaseName);
		    windowsCmd.append(DB2_CMD_SEPARATOR);
		    windowsCmd.append(RESET_CONNECTION).append("\""); //end quoted statement

            log.debug("Invoking Windows command " + windowsCmd);
    	    // Now execute command in Windows
        	output = executor.executeCmd(windowsCmd.toString(), instanceName, databaseName, null, null);
        }
        else {
        	// For Unix build the DB2 command now
	        unixCmd = new String[] {DB2_UX_CMD, "-c", "LANG=C " + DB2_SWITCH_INSTANCE_CMD + instanceName + BIN_DIR +
	 					            DB2_CMD_PREFIX + DB2_LIST_BACKUP_CMD + databaseName +
		    			            DB2_CMD_SEPARATOR + DUMMY_CMD + "\""}; //end quoted statement
	           			            
 		   log.debug("Invoking Unix command " + array2String(unixCmd));
 	       // Now execute command in Unix
 	       output = executor.executeCmd(unixCmd, instanceName, databaseName, null, null);
        }
        
        // Did we find anything?
        if (output == null) {
            log.warn("Unable to get output from command, returning existing backup dirs");
            return backupDirectories;
        }
        
        // Let's process the output now
        parseBackupDirectories(output);
        
        return backupDirectories;
    
    }                                                                                                                                                     

   /**
     * Given the output from DB2 list history backup command, parse the output and fill the backup
     * directories table
     * @param output An ArrayList containing the lines of output of a DB2 "list history backup" command
     * output is in the following format: 
     * <pre> 
     * 
                  List History File for SAMPLE
    
    Number of matching file entries = 1
    
     Op   Obj   Timestamp+Sequence Type  Dev Earliest Log   Current Log  Backup ID 
     ---- ---   ------------------ ----  --- ------------   -----------  -----------------
     B    D   20030722031436001  F     D  S0000006.LOG  S0000006.LOG  20030722031436
     EID: 2   Location: F:\DB2\BACKUPS\SAMPLE.0\DB2\NODE0000\CATN0000
    
             Comment:      DB2 BACKUP SAMPLE
                           630
         Start Time: 20030722031436
           End Time: 20030722031442
             Status: A
    ------------------------------------------------------------------------------
              EID: 1   Location: C
    
               Comment:      DB2 BACKUP SAMPLE OFFLINE
                             630
               Start Time: 20030722031133
                 End Time: 20030722031144
               Status: A
    ------------------------------------------------------------------------------
              EID: 7   Comment: DB2 REORG C:\DB2\TABLES\SAMPLE.syc.1  630
                Start Time: 20030725204621
                  End Time: 20030725204632
                    Status: E
    ------------------------------------------------------------------------------
              EID: 6   Tablespace: (0)     SYSCATSPACE   Location: F:\DB2\BACKUPS
        
               Comment:      DB2 BACKUP SAMPLE OFFLINE
                             630
               Start Time: 20030722224404
                 End Time: 20030722224411
               Status: E
    ------------------------------------------------------------------------------
              EID: 4   Tablespace: (0)     SYSCATSPACE   Location: F:\DB2\BACKUPS
                       (1)     TEMPSPACE1    
                       (2)     USERSPACE1    
                       (3)     XMLSPACE1     
        
               Comment:      DB2 BACKUP SAMPLE OFFLINE
                             630
               Start Time: 20030722142920
                 End Time: 20030722142941
               Status: A
    ------------------------------------------------------------------------------
    
              EID: 3   Location: C
    
               Comment:      DB2 RUNSTATS ON TABLE DB2ADMIN.TABLES AND INDEXES ALL FOR SAMPLE.
                             630
               Start Time: 20030722093216
                 End Time: 20030722093235
               Status: E
    ------------------------------------------------------------------------------
        
              EID: 2   LSN: 0000013CFF25   Tablespace: (0)     SYSCATSPACE
    * </pre>
	 * Generate the HashTable containing backup directories as keys and sets of corresponding 
	 * table space names as values.
     */
    void parseBackupDirectories(ArrayList output) {
    
        int totLines = -1;
        String line = null;
        String activeDirectory 	= null; 
        int    i = 0;
        boolean foundNewSyntax = false;

        // Scan the history output looking for backup directory locations
       	totLines = output.size();
       	log.debug("Executed command has " + totLines + " output lines.");
       	for (i = 0; i < totLines; i++) {
       	    line = (String) output.get(i);
       	    log.debug("current line (" + i + "): " + line + "!");
       	    // Any line with "EID:" marks the newer history format. The dash-block parser runs
       	    // afterwards only if no such line was seen.
       	    int eidIndex = line.indexOf("EID:");
       	    if (eidIndex != -1) {
       	        /*
       	         * This is a new line from DB2 V8.2 or above
       	         */
       	        foundNewSyntax = true;
       	        activeDirectory = null;       	        
       	        int tagLength = "EID:".length();
       	        // Location is looked for only after the EID tag on the same line. An entry without
       	        // it on that line adds nothing. From "EID: 6   Tablespace: (0)  SYSCATSPACE
       	        // Location: F:\DB2\BACKUPS" the value is "F:\DB2\BACKUPS", because the substring
       	        // starts at "Location:".
       	        int locationIndex = line.indexOf("Location:", eidIndex + tagLength);
       	        if (locationIndex > -1) {
       	            log.debug("Retrieving backup directory location from line: " + line + "!");
       	            activeDirectory = getConfigParamValue(line.substring(locationIndex), SEPARATOR_COLON);
       	            log.debug("Backup directory location: '" + activeDirectory + "'");
       	        }
       	        if (activeDirectory != null && activeDirectory.length() > 0) {
       	            // Collect tablespace names walking backwards from six lines before the
       	            // current line, stopping at the first line containing a colon
       	            int j = i - 6;
       	            boolean scanAgain = true;
   	                log.debug("Scanning output for tablespaces...");
   	                // An existing set for the same directory is reused, so tablespaces from
   	                // several entries with one location accumulate.
   	                HashSet tablespaces = (HashSet)backupDirectories.get(activeDirectory);
   	                if (tablespaces == null) {
   	                    tablespaces = new HashSet();
   	                }
       	            while(j > 0 && scanAgain) {
       	                line = (String) output.get(j);
           	            log.debug("Processing line: " + line + "!");
           	            if (line.indexOf(SEPARATOR_COLON) != -1) {
           	                scanAgain = false;
           	                log.debug("Tablespaces scan done, number of tablespaces found: " + tablespaces.size());
           	            } else {
    	                    // The value is the text after the first space, which is index 0 on
    	                    // indented lines. "    (1)     TEMPSPACE1" is stored as "(1)
    	                    // TEMPSPACE1". Lines with no space give null and are skipped.
    	                    String tablespaceName = getConfigParamValue(line, SEPARATOR_SPACE);
           	                log.debug("Tablespace found: " + tablespaceName + "!");
                	        if (tablespaceName != null && tablespaceName.length() > 0) {
                	            tablespaces.add(tablespaceName);
                	        }
           	            }
       	                j--;
       	            }
       	            // Add the found directory to the backupDirectories
       	            backupDirectories.put(activeDirectory, tablespaces);
       	            activeDirectory = null;
       	        }
       	        
       	    }
       	    
       	}
       	if (!foundNewSyntax){
       	    log.debug("Parsing the output of the old syntax (DB2 v8.1 or earlier)");
       	    parseBackupDirectoriesV81(output);
       	}
    }



    
    /**
     * Old parsing logic used by DB2 v8.1 or earlier.
     */
    void parseBackupDirectoriesV81(ArrayList output) {
        
        int totLines = -1;
        String line = null;
        String activeDirectory 	= null; 
        int    i = 0;
        int     numDashBlocks = 0;
       	totLines = output.size();
       	log.debug("Executed command has " + totLines + " output lines.");
       	for (i = 0; i < totLines; i++) {
       	    line = (String) output.get(i);
       	    log.debug("current line (" + i + "): " + line + "!");
       	    // Dash-only lines are counted across the whole output. Non-dash lines seen before the
       	    // third one do not reset the count.
       	    if (isDashOnlyLine(line)) {
       	        numDashBlocks++;
       	    } else if (numDashBlocks == 3) {
       	        numDashBlocks = 0;
   	            log.debug("The current line seems to point backup directory.");
       	        activeDirectory = null;

   	            int colonIndex = line.indexOf(SEPARATOR_COLON);
   	            if (colonIndex > -1) {
   	                log.debug("Retrieving backup directory location from line: " + line + "!");
   	                // The substring starts at the first colon, so "  Location: D:\BACKUP" gives
   	                // "D:\BACKUP". Later colons stay in the value.
   	                activeDirectory = getConfigParamValue(line.substring(colonIndex), SEPARATOR_COLON);
   	                log.debug("Backup directory location: '" + activeDirectory + "'");
   	            }

       	        if (activeDirectory != null && activeDirectory.length() > 0) {
       	            // Collect tablespace names walking backwards from six lines before the
       	            // current line, stopping at the first line containing a colon
       	            int j = i - 6;
       	            boolean scanAgain = true;
   	                log.debug("Scanning output for tablespaces...");
   	                // Reused set: entries sharing one location merge their tablespaces.
   	                HashSet tablespaces = (HashSet)backupDirectories.get(activeDirectory);
   	                if (tablespaces == null) {
   	                    tablespaces = new HashSet();
   	                }
       	            while(j > 0 && scanAgain) {
       	                line = (String) output.get(j);
           	            log.debug("Processing line: " + line + "!");
           	            if (line.indexOf(SEPARATOR_COLON) != -1) {
           	                scanAgain = false;
           	                log.debug("Tablespaces scan done, number of tablespaces found: " + tablespaces.size());
           	            } else {
    	                    String tablespaceName = getConfigParamValue(line, SEPARATOR_SPACE);
           	                log.debug("Tablespace found: " + tablespaceName + "!");
                	        if (tablespaceName != null && tablespaceName.length() > 0) {
                	            tablespaces.add(tablespaceName);
                	        }
           	            }
       	                j--;
       	            }
       	            // Add the found directory to the backupDirectories
       	            backupDirectories.put(activeDirectory, tablespaces);
       	            activeDirectory = null;
       	        }
       	        
       	    }
       	    
       	}
    }

    
    boolean isDashOnlyLine(String line){
           boolean checkFailed = false; // Flag to signal that a mismatch was found
           
           // A null line counts as dash-only, while an empty or whitespace-only line does not.
           // Surrounding spaces are ignored, so "  ----  " is dash-only.
           if (line != null) {
               String checkLine = line.trim();
               if (checkLine.length() == 0) {
                   checkFailed = true; // line made of empty spaces leads the check to fail
               }
               
               for(int i = 0; i < checkLine.length(); i++){
                   if (checkLine.charAt(i) != '-') {
                       checkFailed = true; // The line is not exclusively composed of dashes, the check fails 
                   }
               }
           }
           
        return !checkFailed;
    }
    

    /**
     * This function returns the Log directory of the database. It returns "null" if the Log directory is not found. 
     * It requires the "get db cfg for <db>" db2 command.
     * @return The Log directory of the database.
     * @throws IOException Thrown if an IO exception occurs
     * @throws InterruptedException Thrown if an execution thread is interrupted
     * @throws LocalizedException Thrown if an exception occurs invoking this method
     */    
    public String getLogDirectory() throws LocalizedException, InterruptedException, IOException  {
        
        DB2CmdExecutor executor = new DB2CmdExecutor();
        
        StringBuffer windowsCmd = null;
        String[] 		unixCmd = null;
        
        ArrayList output = null;
        
        // If we have already the log dir, just return it
        if (logDirectory != null) {
            log.debug("Log dir present, just returning");            
            return logDirectory;
        }
        
        if (systemOS.startsWith("Windows"))  {

		    // Create windows command
	    	windowsCmd = new StringBuffer();
	    	windowsCmd.append("\"").append(productDirectory).append("bin\\").append(DB2_WIN_CMD).append("\"");
	       	windowsCmd.append(DB2_WIN_CMD_OPT).append("\""); //begin quoted statement
        	windowsCmd.append(DB2_SET_INSTANCE_CMD).append(instanceName).append("\\\"");
       	   	windowsCmd.append(DB2_CMD_SEPARATOR);
        	windowsCmd.append(DB2_CMD_PREFIX).append(DB2_CONNECT_DB_CMD).append(databaseName);
			windowsCmd.append(DB2_CMD_SEPARATOR);
    	    windowsCmd.append(DB2_CMD_PREFIX).append(DB2_DB_CFG_CMD).append(databaseName);
		    windowsCmd.append(DB2_CMD_SEPARATOR);
		    windowsCmd.append(RESET_CONNECTION).append("\""); //end quoted statement

            log.debug("Invoking Windows command " + windowsCmd);
	        // Now execute command in Windows
    	    output = executor.executeCmd(windowsCmd.toString(), instanceName, databaseName, null, null);
        }
        else {
	        // For Unix build the DB2 command now
        	unixCmd = new String[] {DB2_UX_CMD, "-c", "LANG=C " + DB2_SWITCH_INSTANCE_CMD + instanceName + BIN_DIR + DB2_CMD_PREFIX +
	            					DB2_DB_CFG_CMD + databaseName + DB2_CMD_SEPARATOR + DUMMY_CMD + "\""}; //end quoted statement
			
			log.debug("Invoking Unix command " + array2String(unixCmd));
			// Now execute command in Unix
			output = executor.executeCmd(unixCmd, instanceName, databaseName, null, null);
        }        
        // Did we find anything?
        if (output == null) {
            log.warn("Unable to get output from command, returning existing log dir " + logDirectory);    
            return logDirectory;
        }
        
        // Let's process the output now
        parseLogDirectoryOutput(output);
        
        return logDirectory;
    
    }                                                                                                                                                     


    /**
     * Given the output from DB2 get db cfg command, parse the output and set the log directory
     * @param output An ArrayList containing the lines of output of a DB2 "get db cfg for <db>" command
     * output is in the following format: 
     * <pre> 
     * 
      
     Database Configuration for Database SAMPLE
    
      Description                                          Parameter             Current Value
      ===============================================      ======                ==============
      Database configuration release level                 = 0x0b00
      Database release level                               = 0x0b00
      
      ...
      
      Max log file size (4KB) (LOGFILSIZ)                  = 1024
       Directory for new log files (NEWLOGPATH)             = C:\DB2
      Overflow log path (OVERFLOWLOGPATH)                  =
      Mirror log path (MIRRORLOGPATH)                      =
      First log archive method (LOGARCHMETH1)              = OFF
      ...
          
     * </pre>
	 * The log directory is read from the line following the NEWLOGPATH line.
     */
    void parseLogDirectoryOutput(ArrayList output) {
    
        int totLines = -1;
        String line = null;
        
        totLines = output.size();
        log.debug("The executed command returned " + totLines + " output lines.");
        
        for (int i = 0; i < totLines; i++) {
            line = (String) output.get(i);            
            log.debug("line (" + i + "): " + line + "!");
            // The directory comes from the line after the first line containing "(NEWLOGPATH)",
            // not from that line itself. That marker line must have a following line.
            if (line.indexOf("(NEWLOGPATH)") > -1) {
                log.debug("About to search for log dir in the line " + (i + 1) + ": " + output.get(i + 1) + "!");
                // A following line without "=" leaves logDirectory null. An empty value such as
                // "Overflow log path (OVERFLOWLOGPATH) =" gives "", which is kept and cached.
                logDirectory = getConfigParamValue((String) output.get(i + 1), SEPARATOR_EQUAL);
                log.debug("found log dir: " + logDirectory);
                break;
            }
        }        
    }


   /**
     * Executes a query to a database corresponding to the one
     * currently in use by the class. 
     * @param theQuery The query to execuite 
     * @return A bi-dimensional String array representing the results of queries 
     * with multiple columns.
     * @throws IOException Thrown if an IO exception occurs
     * @throws InterruptedException Thrown if an execution thread is interrupted
     * @throws LocalizedException Thrown if an exception occurs invoking this method
     */    
    public String[][] executeQuery(String theQuery) throws LocalizedException, InterruptedException, IOException {
    
        return executeQuery(theQuery, null);
    }
    

   /**
     * Executes a query to a database corresponding to the one
     * currently in use by the class. 
     * @param theQuery The query to execuite 
     * @param firstColumnValue Only rows starting with this value are parsed; null parses all rows
     * @return A bi-dimensional String array representing the results of queries with multiple columns.
     * @throws IOException Thrown if an IO exception occurs
     * @throws InterruptedException Thrown if an execution thread is interrupted
     * @throws LocalizedException Thrown if an exception occurs invoking this method
     */    
    public String[][] executeQuery(String theQuery, String firstColumnValue) throws LocalizedException, 
                                                                                                 InterruptedException, IOException {
    
        // Query results are not cached. Every call connects, runs the query and resets the
        // connection.
        DB2CmdExecutor executor = new DB2CmdExecutor();
        StringBuffer windowsCmd = null;
        String[] 		unixCmd = null;

        
        ArrayList output = null;
        
		try {                
	        if (systemOS.startsWith("Windows"))  {

		    	// Create windows command
		    	windowsCmd = new StringBuffer();
		    	windowsCmd.append("\"").append(productDirectory).append("bin\\").append(DB2_WIN_CMD).append("\"");
		       	windowsCmd.append(DB2_WIN_CMD_OPT).append("\""); //begin quoted statement
	        	windowsCmd.append(DB2_SET_INSTANCE_CMD).append(instanceName).append("\\\"");
	       	   	windowsCmd.append(DB2_CMD_SEPARATOR);
	        	windowsCmd.append(DB2_CMD_PREFIX).append(DB2_CONNECT_DB_CMD).append(databaseName);
		    	windowsCmd.append(DB2_CMD_SEPARATOR);
	    	    // theQuery goes verbatim inside the quoted command string, so it must not contain
	    	    // a double quote of its own.
	    	    windowsCmd.append(DB2_CMD_PREFIX).append(theQuery);
	    	    windowsCmd.append(DB2_CMD_SEPARATOR);
			    windowsCmd.append(RESET_CONNECTION).append("\""); //end quoted statement

	            log.debug("Invoking Windows command " + windowsCmd);
		        // Now execute command in Windows
    		    output = executor.executeCmd(windowsCmd.toString(), instanceName, databaseName, null, null);
	        }
	        else {
			    // For Unix build the DB2 command now
        		unixCmd = new String[] {DB2_UX_CMD, "-c", "LANG=C " + DB2_SWITCH_INSTANCE_CMD + instanceName + BIN_DIR +
	    						DB2_CMD_PREFIX + DB2_CONNECT_DB_CMD + databaseName +
    		    			    DB2_CMD_SEPARATOR + DB2_CMD_PREFIX + theQuery + 
    		    			    DB2_CMD_SEPARATOR + RESET_CONNECTION + DB2_CMD_SEPARATOR + DUMMY_CMD + "\""}; //end quoted statement
    		    log.debug("Invoking Unix command " + array2String(unixCmd));

    	        // Now execute command in Unix and harvest output and return it 
    		    output = executor.executeCmd(unixCmd, instanceName, databaseName, null, null);
	        }
    
		} catch (LocalizedException e) {
			// Any other return code rethrows. For code 1, the lines already captured by the
			// executor are parsed like a normal result.
			if (executor.getReturnCode() != 1) {
				throw e;
			}
		    // Return code 1 is used by the DB2 Command Window when a query executes successfully but no rows are 
			// retrieved.
			log.debug("The executed query returned 0 rows.");
		    output = executor.getDB2CmdOutputLines();
		}

		if (output == null) {
	        return null; 
		}
        return  parseQueryOutput(firstColumnValue, output);    
    }


    /**
     * Process the output of a query and returns a String[][], where String[0][0] corresponds to the first element,
     * String[0][1] corresponds to the second element and so on.
     * <pre>
     * 
     *  name1name2name3 
     *  xxx  xxxx  xx
     *  xx   xxxxx xx
     *  
     * </pre>
     * 
     * @param firstColumnValue A filter that will be applied to the returned results. 
     * @param queryOutput see above
     * @return result of above processing 
     */ 
    String[][] parseQueryOutput(String firstColumnValue, ArrayList queryOutput) {
    
        String line                     = null;
        int    totalQueryOutputLines          = -1;
        int    lastSeparatorLine              = 0;
        int    firstDataLine                  = -1;
        int[]  columnLengths            = new int[128]; // assume we will never run queries with more than 128 columns in the result!
        int    totalNumberOfColumns     = 0;
        int    totalNumberOfRows              = 0;
        String tokenizerSeparator       = "=";   
        int    i = 0;
        int    j    = 0;
        int    currentColumnCharacter   = 0;

       	totalQueryOutputLines = queryOutput.size();
       	log.debug("Query ouput has " + totalQueryOutputLines + " lines");
        line = null;    
        
        // Let's find the last line that contains the separator character.
        // The first data line should be this one + 2
        for (i=0; i<totalQueryOutputLines; i++) {
            line = (String) queryOutput.get(i);
            log.debug("line (" + i + "): " + line);
            
            if (line.indexOf(tokenizerSeparator) != -1) {
                lastSeparatorLine = i;
            }
        }

        firstDataLine = lastSeparatorLine + 2;

        // Start parsing the value line. The value line in our case should contain:
        //    xx   xxxxx xx (elements separated by space characters)
        // for each of the above characters, we can conclude that we have a value for a column.
        if (firstDataLine >= queryOutput.size()) {
             // null is returned when the width line would fall past the end of the output.
             log.warn("Returned output from query does not contain at least expected number of lines: " + firstDataLine);
             return null;
        }

        line = (String) queryOutput.get(firstDataLine);
        log.debug("Parsing line (" + firstDataLine + "): " + line);    

        // Tokens split on whitespace, so the width line needs one unbroken run per column. Each
        // run's length becomes that column's width.
        StringTokenizer queryOutputTokenizer = new StringTokenizer(line);

        currentColumnCharacter = 0;                
        totalNumberOfColumns = 0;
        
        // Get one line with the numerous xxx characters string, and use the length of
        // each as the size of the respective column to process.
        int elementSize = 0;
        // Counts every line after the width line except the last one. With 9 output lines and
        // firstDataLine 5, this gives 9 - 6 = 3 rows, and the array gets 4 rows including the
        // header.
        totalNumberOfRows = (totalQueryOutputLines) - (firstDataLine + 1);
        
        while (queryOutputTokenizer.hasMoreTokens()){
            elementSize = queryOutputTokenizer.nextToken().length();
            columnLengths[currentColumnCharacter] = elementSize;
            currentColumnCharacter++;
        }

        totalNumberOfColumns = currentColumnCharacter;

        log.debug("Number of columns returned by the query: " + totalNumberOfColumns);
        
        // Create an array of Strings with size totalNumberOfRows + 1 (for the header), and totalNumberOfColumns
        String[][] valuesArray = new String[totalNumberOfRows + 1][totalNumberOfColumns];

        // At this point, we know the number of rows and the number of columns. Now we split each
        // row in a number of Strings, one for each result's column
        int rowIndex = 0;
        
        for (i = firstDataLine - 1; i < totalQueryOutputLines - 1; i++, rowIndex++) {
            if (i != firstDataLine){
                line = (String) queryOutput.get(i);
                log.debug("Parsing line (" + i + "): " + line);
                // The header line goes through the same prefix test. Rows that fail it stay as
                // null entries, and the array is not compacted.
                if (firstColumnValue == null || line.startsWith(firstColumnValue)){
                    // Loop in that row (i) and cut out different elements based on the column's sizes
                    int startIndex = 0;
                    int endIndex = columnLengths[0];
                    for(j = 0; j < totalNumberOfColumns; j++){
                        // Boundary checks on start and end indexes
                        if (startIndex < 0){
                            startIndex = 0;
                        }
                        // A line shorter than the widths gives empty strings for the columns past
                        // its end instead of throwing.
                        if (startIndex > line.length()){
                            startIndex = line.length();
                        }
                        if (endIndex > line.length()){
                            endIndex = line.length();
                        }
                        // Last value needs to be treated differently in order to prevent
                        // an IndexOutOfBounds exception
                        if (j == (totalNumberOfColumns - 1)){
                            valuesArray[rowIndex][j] = line.substring(startIndex, (line.length())).trim();
                        } else {
                            valuesArray[rowIndex][j] = line.substring(startIndex, endIndex).trim();
                        }
                        log.debug("Extracted value: '" + valuesArray[rowIndex][j] + "'");
                        // Columns are one character apart, so each slice starts one past the
                        // previous end. With widths 4, 6 and 2, column 0 is [0,4), column 1 is
                        // [5,11), and the last column takes everything from 12 to the end of the
                        // line.
                        startIndex = endIndex + 1;
                        // columnLengths[j + 1] is read after the last column too, so the width
                        // line must hold fewer than 128 tokens.
                        endIndex = endIndex + columnLengths[j + 1] + 1;
                    }
                } else {
                    log.debug("Skipping the line because if does not have the first column value of: " + firstColumnValue);
                }
            }
        } 

        return valuesArray;
        
    }
    

    
    /**
     * This function takes a line containing a configuration parameter (param name, param value pair) and extracts
     * and returns the name of the configuration parameter
     * @param line The line containing the possible configuration parameter entry, returns null if no config param
     * name is found in this string 
     * @param separator The string separating the the parameter name and its value. e.g. in "token = 50", the separator is 
     * the "=" string 
     * @return the name of the configuration parameter
     *
     */
    private String getConfigParamName(String line, String separator) {
           
        String configParamName = null;
        
        if (line.indexOf(separator) == -1) {
            return null;            
        }
        
        // Everything before the first separator. A "(" that only appears after it leaves the whole
        // trimmed description as the name.
        configParamName = line.substring(0, line.indexOf(separator));
        
        // If there is a "(" character, the parameter name is the content of the last parenthesis
        if (configParamName.indexOf("(") != -1) {
            // The name is the text inside the last parentheses before the separator. "Max log file
            // size (4KB) (LOGFILSIZ) = 1024" gives LOGFILSIZ.
            configParamName = configParamName.substring(configParamName.lastIndexOf("(") + 1, configParamName.lastIndexOf(")"));
        }
                
        return configParamName.trim();
    
    }
    
    
    /**
     * This function takes a line containing a configuration parameter (param name, param value pair) and extracts
     * and returns the value of the configuration parameter. e.g.: 
     * <pre>
     * Database Configuration for Database SAMPLE
     * 
     *  Database configuration release level                    = 0x0b00
     *  Database release level                                  = 0x0b00
     * ...
     * </pre>
     * @param line The line containing the possible configuration parameter entry
     * @param separator The string separating the the parameter name and its value. e.g. in "token = 50", the separator is 
     * the "=" string
     * @return the value of the configuration parameter
     *
     */
    private String getConfigParamValue(String line, String separator) {
    
        String configParamValue = null;
        
        if (line.indexOf(separator) == -1) {
            return null;            
        }
                
        // Skips exactly one character past the match, so the separator must be a single character.
        // The value is the trimmed rest, possibly "", e.g. "Location: F:\DB2\BACKUPS" with ":"
        // gives "F:\DB2\BACKUPS".
        configParamValue = line.substring(line.indexOf(separator) + 1);
	    configParamValue = configParamValue.trim();
        return configParamValue;        
    
    }                                                                                                                                                     

    /**
     * Function that prints out a set of strings
     * @param a Array that holds the elements we wish to print out.
     * @return set of elements in the form '|elem1|elem2|elem3|'
     */
    private String array2String(Object[] a) {
        StringBuffer retBuff = new StringBuffer(80);
        retBuff.append("|");

        for (int i = 0; i < a.length; i++) {
            // Every element must be non-null. {"/bin/sh", "-c", "x"} gives "|/bin/sh|-c|x|".
            retBuff.append(a[i].toString()).append("|");
        }
        
        return retBuff.toString();
    }
 }
