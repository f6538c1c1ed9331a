/*
 * Reports DB2 grantees, users and groups that hold authorities in local databases, whose names the
 * local system does not accept as accounts. It first reads the names in /etc/passwd and /etc/group
 * into two lists. It then walks every instance and each of its local databases, running one UNION
 * query over the SYSCAT authority views. Each user or group grantee missing from its list is
 * tested by running chown or chgrp on a scratch temp file, and a non-zero exit status adds a row
 * to the user or group table. executeV2 wraps internalExecute, which builds one Message per table,
 * each starting with a header row.
 */
package unix.any;

import any.common.CollectorException;
import any.common.Logger;
import any.utils.DB2.DB2Database;
import any.utils.DB2.DB2DatabaseException;
import any.utils.DB2.DB2Instance;
import any.utils.DB2.DB2InstanceException;
import any.utils.DB2.DB2Server;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.LocalizedException;
import com.ibm.jac.Message;

import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class DB2UserGroupAuthV1 extends CollectorV2
{
    // Collector-specific fields
    private static final int RELEASE = 3;

    /**
     * Index 0 holds user rows and index 1 holds group rows; TABLE_DEFINITION and the
     * returnMessages array in internalExecute rely on this same order.
     */
    private static final String[] TABLENAME =
                                      { "UNIX_DB2_USR_AUTH_V1", "UNIX_DB2_GRP_AUTH_V1" };

    private static final String DESCRIPTION =
    "Description: Collects all DB2 users and groups for each DB2 instance, which are not valid users and groups on the client system.";
    
    private static final String[] COMPATIBLE_OS =
                                      { "AIX", "HP-UX", "LINUX",
                                        "SUNOS" };

    /**
     * Rows added in internalExecute fill these four columns by position: instance, database,
     * grantee name as returned by the query, then authority.
     */
    private static final CollectorTable.Column[][] TABLE_DEFINITION = {
      { new CollectorTable.Column("INSTANCE_NAME", 12, 20),
        new CollectorTable.Column("DATABASE_NAME", 12, 20),
        new CollectorTable.Column("USER_NAME", 12, 32),
        new CollectorTable.Column("AUTHORITY", 12, 10)
        
      },
      { new CollectorTable.Column("INSTANCE_NAME", 12, 20),
        new CollectorTable.Column("DATABASE_NAME", 12, 20),
        new CollectorTable.Column("GROUP_NAME", 12, 50),
        new CollectorTable.Column("AUTHORITY", 12, 10)
      }
    };
    

    /**
     * Taken from the runtime class, so a subclass reports its own name in the no-violation
     * message.
     */
    private final String COLLECTOR_NAME = getClass().getName();
    
    // Message catalog files on which this collector relies
    private static final String COMMON_MESSAGE_CATALOG =
        "com.ibm.jac.msg.CollectorMessages";

    private static final String EXECUTE_METHOD_NAME = "executeV2()";

    private static final String DEFAULT_USERS_FILENAME = "/etc/passwd";
    private static final String DEFAULT_GROUPS_FILENAME = "/etc/group";

    private static final String COMMENT_CHAR = "#";
    private static final char FIELD_SEPARATOR = ':';

    /**
     * Every SELECT adds the constant column DBAUTHTOKEN123 first, and the same name is passed to
     * executeQuery. Result rows are then read with the grantee at index 1, the grantee type at 2
     * and the authority kind at 3. UNION merges duplicate grantee/type/authority triples across
     * the views.
     */
    private static final String SQL_QUERY =
        "SELECT DISTINCT \\'DBAUTHTOKEN123\\' AS DBAUTHTOKEN123, GRANTEE, GRANTEETYPE, \\'DATABASE\\' AS AUTHORITY FROM SYSCAT.DBAUTH UNION SELECT DISTINCT \\'DBAUTHTOKEN123\\' AS DBAUTHTOKEN123, GRANTEE, GRANTEETYPE, \\'TABLE\\' AS AUTHORITY FROM SYSCAT.TABAUTH UNION SELECT DISTINCT \\'DBAUTHTOKEN123\\' AS DBAUTHTOKEN123, GRANTEE, GRANTEETYPE, \\'PACKAGE\\' AS AUTHORITY  FROM SYSCAT.PACKAGEAUTH UNION SELECT DISTINCT \\'DBAUTHTOKEN123\\' AS DBAUTHTOKEN123, GRANTEE, GRANTEETYPE, \\'INDEX\\' AS AUTHORITY FROM SYSCAT.INDEXAUTH UNION SELECT DISTINCT \\'DBAUTHTOKEN123\\' AS DBAUTHTOKEN123, GRANTEE, GRANTEETYPE, \\'COLUMN\\' AS AUTHORITY FROM SYSCAT.COLAUTH UNION SELECT DISTINCT \\'DBAUTHTOKEN123\\' AS DBAUTHTOKEN123, GRANTEE, GRANTEETYPE , \\'SCHEMA\\' AS AUTHORITY FROM SYSCAT.SCHEMAAUTH UNION SELECT DISTINCT \\'DBAUTHTOKEN123\\' AS DBAUTHTOKEN123, GRANTEE, GRANTEETYPE, \\'SERVER\\' AS AUTHORITY FROM SYSCAT.PASSTHRUAUTH ORDER BY GRANTEE, GRANTEETYPE, AUTHORITY";

    /**
     * A grantee named PUBLIC with type G is never checked or reported; a user named PUBLIC still
     * is.
     */
    private static final String DEFAULT_GROUP = "PUBLIC";
    /**
     * Compared case-insensitively against the GRANTEETYPE column; rows with any other type are
     * ignored.
     */
    private static final String USER_RECORDS = "U";
    private static final String GROUP_RECORDS = "G";
    private static final String MINUS_CHAR = "-";
    private static final String PLUS_CHAR = "+";
    
    private Logger logger = new Logger(this);
    
    // CollectorV2 methods
    public String[] getCompatibleOS()
    {
        return COMPATIBLE_OS;
    }

    public int getReleaseNumber()    
    {
        return RELEASE;
    }

    public String getDescription() 
    {
        return DESCRIPTION;
    }

    /**
     * The collector takes no parameters, so an empty vector is returned.
     */
    public Vector getParameters()
    {
        Vector parms = new Vector();

        return parms;
    }
    
    /**
     * Builds new table objects on each call; internalExecute calls it only to read the column
     * names for the header rows.
     */
    public CollectorTable[] getTables()
    {                      
        CollectorTable[] tables = new CollectorTable[TABLENAME.length];
        for (int i = 0; i < TABLENAME.length; i++) {
            
            tables[i] = new CollectorTable(TABLENAME[i]);
            
            for (int j = 0; j < TABLE_DEFINITION[i].length; j++) {
                tables[i].addColumn(TABLE_DEFINITION[i][j]);
            }
        }
        
        return tables;
    }
    
    /**
     * Execute the Collector V2.
     */
    public Message[] executeV2()
    {
        logger.setAppendToStdout(true);
        logger.logCollectorEntryInformation();
        
        try{
            Message[] collectorReturnMessages = internalExecute();
            logger.logResultMessages(collectorReturnMessages);
            return collectorReturnMessages;
        }
        catch(CollectorException cEx)
        {
            // The exception supplies its own messages, so no generic error is built here.
            return cEx.getErrorMessages(this);
        }
        catch(Exception ex)
        {
            stackTrace(ex, this, EXECUTE_METHOD_NAME);
            exit(this,EXECUTE_METHOD_NAME);
            return CollectorException.createErrorMessagesFromException(this, ex);
        }
    }
    
    /**
     * Executes the collector logic.
     */
    public Message[] internalExecute() throws CollectorException
    {
		
			// Stays an empty array only if a failure occurs before the per-table array is built.
			Message[] returnMessages = new Message[0];
			ArrayList validUsers = new ArrayList();
			ArrayList validGroups = new ArrayList();
			boolean violationFound = false;
			// Set when any database returned at least one row in the processed range, even a row
			// later skipped. It controls whether the no-violation warning is logged.
			boolean recordFound = false;						
			File file = null;
			Process process = null;
			try {						
				entry(this, EXECUTE_METHOD_NAME);
				Vector tempVector = null;
				//Define table definition		
				CollectorTable[] tables = this.getTables();			
				Vector[] columnList = new Vector[TABLENAME.length];
				returnMessages = new Message[TABLENAME.length];
				
				// The first element of each data vector is a String array of column names;
				// violation rows are appended after it.
				for (int i = 0; i < TABLENAME.length; i++)
				{
					returnMessages[i] = new Message(TABLENAME[i]);		
					columnList[i] = tables[i].getColumns();
					tempVector = new Vector();
		      		for (int j = 0; j < columnList[i].size(); j++)
		      		{
						tempVector.addElement(((CollectorV2.CollectorTable.Column)columnList[i].elementAt(j)).getName());
		      		}
		      		Object[] columnNameArray = new String[columnList[i].size()];
		      		tempVector.toArray(columnNameArray);
	      			returnMessages[i].getDataVector().addElement(columnNameArray);
				}				
			
				// Scratch target for the chown/chgrp probes; it is created in the default temp
				// directory and deleted in the finally block.
				file = File.createTempFile("testme", null);							

				//Open and Read passwd file to collect local users
				BufferedReader inputBuffer;
				File inputFile = new File(DEFAULT_USERS_FILENAME);
				try {
					logger.debug("Reading users file: "+inputFile);
					inputBuffer = new BufferedReader(new FileReader(inputFile));
				} catch (FileNotFoundException ex) {
					stackTrace(ex, this, EXECUTE_METHOD_NAME);
					// A missing passwd file ends the run with this single error instead of the
					// tables, though the finally block still deletes the temp file.
					return new Message[] { errorMessage("HCVHC0001E",
		                    COMMON_MESSAGE_CATALOG, "An error occurred opening the file {0}.", new Object[] {
		                        DEFAULT_USERS_FILENAME }) };
				}
							
				Vector colsVector = null;
				String entryName=null;
				String line = null;
				while ((line = inputBuffer.readLine()) != null) {
					line = line.trim();
					logger.debug("Line read: '" + line + "'");
	
					// Parsing /etc/group and /etc/passwd file							
					if (line.startsWith(COMMENT_CHAR)|| line.startsWith(PLUS_CHAR)|| line.startsWith(MINUS_CHAR) || (line.length() == 0))							
						continue;			
					
					logger.debug("Splitting line into tokens.");
					
					colsVector = getAllTokens(line, FIELD_SEPARATOR);
					int tokensCnt = colsVector.size();
					
					logger.debug("Number of parsed tokens: "+tokensCnt);
	
					// A passwd entry needs exactly seven fields. getAllTokens keeps empty fields,
					// so "root:x:0:0::/root:/bin/sh" gives 7 tokens, while a trailing colon would
					// give 8 and be rejected.
					if (tokensCnt != 7) {
						logMessage("HCVHC0028W", COMMON_MESSAGE_CATALOG, "An entry that is not valid was found in the file {0}. The unrecognized entry is: {1}.", new Object[] {DEFAULT_USERS_FILENAME, line});
						continue;
					}
	
					// Names are stored with their case unchanged, but grantees are lowercased
					// before lookup. A local name with capitals therefore never matches and falls
					// through to the chown test.
					entryName = (String)colsVector.firstElement();						
					validUsers.add(entryName);						
				}
				inputBuffer.close();
				
				// Data were read from the file but no data were found(only comments maybe)
	            if(validUsers.isEmpty())
	            {
	                logMessage("HCVHC0029W", COMMON_MESSAGE_CATALOG, "The file {0} exists but does not contain any valid data.",
	                           new Object[] {DEFAULT_USERS_FILENAME});           
	            }
	            
				inputFile = new File(DEFAULT_GROUPS_FILENAME);		
				try {
					logger.debug("Reading groups file: "+inputFile);
					inputBuffer = new BufferedReader(new FileReader(inputFile));
				} catch (FileNotFoundException ex) {
					stackTrace(ex, this, EXECUTE_METHOD_NAME);
					return new Message[] { errorMessage("HCVHC0001E",
		                    COMMON_MESSAGE_CATALOG, "An error occurred opening the file {0}.", new Object[] {
		                        DEFAULT_GROUPS_FILENAME }) };
				}
								
				while ((line = inputBuffer.readLine()) != null) {
					line = line.trim();					
					logger.debug("Line read: "+ line);
	
					// Parsing /etc/group and /etc/passwd file							
					if ((line.startsWith(COMMENT_CHAR) || line.startsWith(PLUS_CHAR)|| line.startsWith(MINUS_CHAR)) || (line.length() == 0))							
						continue;														
					
					logger.debug("Splitting line into tokens.");
					
					colsVector = getAllTokens(line,FIELD_SEPARATOR);
					int tokensCnt = colsVector.size();
					
					logger.debug("Number of parsed tokens: "+tokensCnt);
	
					// A group entry needs four fields; "staff:!:20:" splits into "staff", "!",
					// "20", "" and passes.
					if (tokensCnt != 4) {
						logMessage("HCVHC0028W", COMMON_MESSAGE_CATALOG, "An entry that is not valid was found in the file {0}. The unrecognized entry is: {1}.", new Object[] { DEFAULT_GROUPS_FILENAME, line});
						continue;
					}
	
					entryName = (String)colsVector.firstElement();						
					validGroups.add(entryName);														
				}
				inputBuffer.close();
				
	            if(validGroups.isEmpty())
	            {
	                logMessage("HCVHC0029W", COMMON_MESSAGE_CATALOG,
	                        "The file {0} exists but does not contain any valid data.",
	                        new Object[] {DEFAULT_GROUPS_FILENAME});           
	            }	            					
							
				/***** DB2 information collection *****/											
				DB2Server db2Server = new DB2Server();
				logger.info("DB2Server processed");
				
				Hashtable instances = null;
				DB2Instance instance = null;
				Hashtable allDBs = null;				
				String instanceName = null;
				String databaseName = null;				
				String[][] data = null;
				int k;					
				try {
					// A LocalizedException here ends the run with one error message built from it.
					instances = db2Server.getAllInstances();					
					logger.info("Instances processed, "+ (instances != null ? instances.size():0)+" found");
				}catch(LocalizedException lEx){
					stackTrace(lEx, this, EXECUTE_METHOD_NAME);
					return new Message[] { errorMessage(lEx) };
				}
						
				// With no instances, the header-only tables are returned after the warning.
				if (instances == null || instances.isEmpty()) {
					logMessage("HCVHC0200W", COMMON_MESSAGE_CATALOG, "No DB2 instance is configured on the client system.");
	                return returnMessages;
				}
				
				// Hashtable key order is unspecified, so the row order across instances is not
				// fixed.
				for(Enumeration e = instances.keys(); e.hasMoreElements();){												
					instanceName = e.nextElement().toString();										

					allDBs = null;
					instance = db2Server.getInstance(instanceName);
					databaseName = null;
					
					logger.debug("Processing DB2 instance: "+instanceName);
					
					try {
						logger.debug("Retrieving all local databases.");
						
						// Only local databases are examined. A failure for one instance logs a
						// warning and moves on to the next instance.
						allDBs = instance.getDatabasesByLocation(DB2Instance.LOCAL_DB);
						
						logger.debug("Number of local databases: "+(allDBs != null ? allDBs.size():0));
						
						if(allDBs == null || allDBs.isEmpty()){
							logMessage("HCVHC0201W", COMMON_MESSAGE_CATALOG, "No local database is configured for DB2 instance {0}.", new Object[] {instanceName});
							continue;
						}
					} catch (DB2InstanceException ex) {
						stackTrace(ex, this, EXECUTE_METHOD_NAME);
						logMessage("HCVHC0204W", COMMON_MESSAGE_CATALOG,"An error occurred while executing the db2 command on the {0} instance. SQLCODE: {1}, SQLSTATE: {2}.",
								new Object[] {instanceName, ex.getSQLCode(), ex.getSQLState()});
						continue;				
					}
					
					
					for(Enumeration element = allDBs.keys(); element.hasMoreElements();){										
						databaseName = element.nextElement().toString();
						DB2Database localDB = null;
						
						logger.debug("Processing DB2 database: "+ databaseName);
						
						try { 	
							localDB = instance.getDatabase(databaseName);
							logger.debug("Executing SQL query: "+SQL_QUERY);
							
							// If the query fails, this database is skipped with a warning and the
							// loop continues with the next database.
							data = localDB.executeQuery(SQL_QUERY, "DBAUTHTOKEN123");
						} catch (DB2DatabaseException ex) {
							logError(ex);
							stackTrace(ex, this, EXECUTE_METHOD_NAME);	
							logMessage("HCVHC0205W", COMMON_MESSAGE_CATALOG, "An error occurred while executing db2 command on the {0} database. The database belongs to {1} instance. SQLCODE: {2}, SQLSTATE: {3}.",
								new Object[] {databaseName, instanceName ,ex.getSQLCode(), ex.getSQLState()});
							continue;															
						}
						
						String granteeName = null;
						
						// Rows from index 2 up to length-2 are processed, so the first two rows
						// and the last row are skipped. For example, length 5 handles k=2 and 3,
						// and length 3 handles only k=2.
						if (((data != null) && (data.length >= 3))) {							
							int dataLen = data.length;
//							Prepare command
							for(k = 2; k < dataLen-1; k++)
							{								
								recordFound = true; // Set the flag to indicate that query returned at least one record							
								// Short rows lack the type or authority column needed below.
								if(data[k].length < 4) {
									logger.debug("Skipping row ("+k+") since needed columns are missing");
									continue;
								} else {
									granteeName = data[k][1];																										
									logger.debug("Processing query results: '"+data[k][1]+"', '"+data[k][2]+"', '"+data[k][3]+"'");
									
									// The PUBLIC group is always skipped
									if (!(DEFAULT_GROUP.equalsIgnoreCase(granteeName) && GROUP_RECORDS.equalsIgnoreCase(data[k][2]))) {
										if ((USER_RECORDS.equalsIgnoreCase(data[k][2])) || (GROUP_RECORDS.equalsIgnoreCase(data[k][2]))) {

											boolean userOrGroupExists = false;
											// Lowercased for the list lookup and the probe
											// command; the reported row keeps the original
											// data[k][1].
											granteeName = granteeName.toLowerCase();
											logger.debug("Processing grantee name: "+granteeName);
											
											if (USER_RECORDS.equalsIgnoreCase(data[k][2])) {
												userOrGroupExists = validUsers.contains(granteeName);
												
												if(!userOrGroupExists) {							
													// This string is only logged. The exec below passes
													// "sh" as $0 and the name and path as $1 and $2, and
													// LANG=C runs the command in the C locale.
													String command = "chown " + granteeName + " " + file.toString();																	
													logger.debug("Invoking command: "+ command);
													// Name and file are passed as positional parameters, not parsed by the shell
													String[] commands = { "/bin/sh", "-c", " LANG=C chown \"$1\" \"$2\"", "sh", granteeName, file.toString() };
													process = Runtime.getRuntime().exec(commands);
			
													// Blocks until chown ends. Any non-zero exit status
													// is recorded as a violation, whatever caused it.
													int returnCode = process.waitFor();
										
													if (returnCode != 0 ) {	// Error occured			
														logger.debug("Violation found, executed command returned error code: "+returnCode);
														// Sized from the user table's column list so that
														// positions 0 to 3 match its four columns.
														Object[] temp = new Object[(columnList[0].size())]; 
														temp[0] = instanceName ;
														temp[1] = databaseName;
														temp[2] = data[k][1];																		
														temp[3] = data[k][3];
														returnMessages[0].getDataVector().addElement(temp);
														violationFound = true;
													}
												} else {
													logger.debug("No violation, grantee user name is present in the local system.");
												}
											}	else if(GROUP_RECORDS.equalsIgnoreCase(data[k][2])) {
												// Same flow as the user branch, but checked against
												// the group list and probed with chgrp.
												userOrGroupExists = validGroups.contains(granteeName);
																				
												if(!userOrGroupExists) {									
													String command = "chgrp " + granteeName + " " + file.toString();																	
													logger.debug("Invoking command: "+ command);
													// Name and file are passed as positional parameters, not parsed by the shell
													String[] commands = { "/bin/sh", "-c", " LANG=C chgrp \"$1\" \"$2\"", "sh", granteeName, file.toString() };
													process = Runtime.getRuntime().exec(commands);
			
													int returnCode = process.waitFor();									
										
													if (returnCode != 0 ) {	// Error occured
														logger.debug("Violation found, executed command returned error code: "+returnCode);
														// Group rows go to the second message, matching
														// TABLENAME index 1.
														Object[] temp = new Object[(columnList[1].size())]; 
														temp[0] = instanceName ;
														temp[1] = databaseName;
														temp[2] = data[k][1];																		
														temp[3] = data[k][3];
														returnMessages[1].getDataVector().addElement(temp);
														violationFound = true;
													}
												} else {
													logger.debug("No violation, grantee group name is present in the local system.");
												}
											}
										}																			
									}							
								}
							}							
						}						
					}								
				}	
				
	            // The warning needs at least one processed row; if no query returned any, nothing
	            // is logged.
	            if(!violationFound && recordFound)
	            {	               	                
                    logMessage("HCVHC0202W", COMMON_MESSAGE_CATALOG,
                               "No record was found that violates the security check for the collector {0}.",
                               new Object[] {COLLECTOR_NAME});
	            }
	           
		} catch (LocalizedException ex) {
				stackTrace(ex, this, EXECUTE_METHOD_NAME);
				return new Message[] { errorMessage(ex) };
		}			 catch(Exception ex) {
			stackTrace(ex, this, EXECUTE_METHOD_NAME);
			// Any other exception also discards the tables and reports only its class name.
			return new Message[] { errorMessage("HCVHC0000E", COMMON_MESSAGE_CATALOG,"The {0} collector encountered an exception in the {1} method.  The following exception was not handled: {2}",
					new Object[] { COLLECTOR_NAME,EXECUTE_METHOD_NAME,ex.getClass().getName()}) };
		} finally {
			// Runs on every return, including the early error returns. It deletes the scratch
			// file, destroys the last probe process if any, and logs the method exit.
			if (file != null) {
				try 
				{
					file.delete();
					file = null;
				} catch (Exception ex) {
					//	 Do not log
				}
			}
			if(process != null) {
				process.destroy();
			}
			exit(this,EXECUTE_METHOD_NAME);	 					 
	    }

		return returnMessages;
    }
    
    /**
     * Renders the full stack trace into a string so the logger records it as one error entry.
     */
    private void logError(Throwable th)
    {
        CharArrayWriter cw = new CharArrayWriter();
        PrintWriter pw = new PrintWriter(cw);
        th.printStackTrace(pw);
        String detail = new String(cw.toCharArray());
        logger.error(detail);
    }
    
    /**
     * Parses all tokens of specified string and returns vector that contains parsed values.
     * @param text - the string to be parsed.
     * @param token - the delimiter.
     * @return Vector that contains parsed values.
     */
    private Vector getAllTokens(String text, char token)
    {
        entry(this, "getAllTokens");                
    	Vector allTokens =  new Vector();
        int posStart = 0;
        int posEnd = 0;
        String tmpStr = null;    
        do
        {        
        	// Searches from just past the previous delimiter. When no delimiter is left, the
        	// remaining text becomes the last token and the loop ends.
        	posEnd = text.indexOf(token, posStart);
        	if( posEnd < 0)
			        	{
        		tmpStr = text.substring( posStart);
            	logger.debug("Token parsed: '"+tmpStr +"'");
        		allTokens.add(tmpStr);
        		break;
        	}
        	tmpStr = text.substring( posStart, posEnd);
        	logger.debug("Token parsed: '"+tmpStr +"'");
        	allTokens.add(tmpStr);
        	posStart = posEnd+1;
        } while(true);
        exit(this, "getAllTokens");  
        return allTokens;
    }
}
