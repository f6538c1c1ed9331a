package any.utils.DB2;

import any.common.Logger;

import com.ibm.jac.LocalizedException;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
* Detects the local DB2 product installation, its version and its instances.
*/

public class DB2Server {
	
	private static final String DB2_INSTANCES_CMD = "db2ilist"; 
	private static final String DB2_WIN_CMD = "db2cmd";
	private static final String DB2_WIN_CMD_OPT = " /C /W /I ";
	private static final String DB2_UNIX_CMD = "/bin/sh";
	private static final String DB2_PROD_DIR_WIN_CMD = " db2set -g DB2PATH";
	private static final String DB2_DBLEVEL_CMD = "db2level";
	
	
	private Logger logger = Logger.getInstance();
	/**
	 * The OS name is read once per class load; every platform branch below only tests whether it
	 * starts with "Windows".
	 */
	private static String systemOS = null;
	static {
		getSystemOS();
	}
	
	/**
	 * This methods returns the systemOS string.
	 * @return systemOS 
	 */
	public static String getSystemOS() {
		if (systemOS == null) {
			systemOS = System.getProperty("os.name");
		}
		return systemOS;
	}
	
	private String productDirectory = null;
	private Hashtable db2Instances = null;
	
	private DB2Version version = new DB2Version();
	
	
	/**
	 * This methods returns the product directory.
	 * @return String containing the product directory.
	 * @throws InterruptedException
	 * @throws IOException
	 * @throws LocalizedException
	 */
	
	public String getProductDirectory() throws InterruptedException, IOException, LocalizedException {
		
		// The directory is detected only once and then cached, but the version detection after
		// this block runs again on every call.
		if (productDirectory == null) {
			
			logger.debug("Detecting DB2 product directory.");
			
			if (systemOS.startsWith("Windows")) {
				
				DB2CmdExecutor cmdExec = null;
				
				boolean instanceVariableSet = false;
				
				cmdExec = new DB2CmdExecutor();
				// The current environment is listed through cmd so that DB2INSTANCE is required to
				// be set before db2set is asked for DB2PATH.
				ArrayList envp = cmdExec.executeCmd("cmd /c set", null, null, null, null);
				
				int envpSize = envp.size();
				for (int i = 0; i < envpSize; i++) {
					String envpEntry = (String) envp.get(i);
					if (envpEntry.startsWith("DB2INSTANCE=")) {
						instanceVariableSet = true;
						break;
					}
				}
				/* if instanceVariableSet true the DB2 Instance on the local system
				 * as Windows Environment Variable.
				 */
				
				if (!instanceVariableSet) {
					throw new SystemException("HCVHC0203E", "com.ibm.jac.msg.CollectorMessages",
							"The default DB2 product installation directory could not be found.");
				}
				
				StringBuffer sbCMD = new StringBuffer(DB2_WIN_CMD);
				sbCMD.append(DB2_WIN_CMD_OPT);
				sbCMD.append(DB2_PROD_DIR_WIN_CMD);
				ArrayList retCMD = cmdExec.executeCmd(sbCMD.toString(), null, null, null, null);
				
				if (retCMD == null) {
					throw new SystemException("HCVHC0203E", "com.ibm.jac.msg.CollectorMessages",
							"The default DB2 product installation directory could not be found.");
				}
				
				// Only the first output line is used, with a backslash appended so callers can add
				// "bin\\" directly. If db2set printed nothing, the directory stays null, nothing
				// is thrown and null is returned.
				if (retCMD.size() > 0) {
					this.productDirectory = (String) retCMD.get(0) + "\\";			
				}
	
			} else {
				
				/* Check whether one of the known DB2 install directories exists.
				 */
				productDirectory = getUnixProductDirectory();
				// A null scan result and a path that does not exist both end detection with the
				// same error.
				if ((productDirectory == null) || !(new File(productDirectory).exists())) {
					throw new SystemException("HCVHC0203E", "com.ibm.jac.msg.CollectorMessages",
							"The default DB2 product installation directory could not be found.");
				}
			}
		}
		
		if (productDirectory != null) {
			logger.debug("The detected DB2 product directory is: " + productDirectory);
			
			/* Execute the "db2level" command to get the product version.
			 */
			try {
				// Version detection failures are logged and swallowed. The directory is still
				// returned, and the version keeps its previous value, which starts as the
				// unauthoritative 8.1.
				detectProductVersion();
			}
			catch (Throwable t) {
				logError(t);
			}
			logger.debug("The detected DB2 product version is: " + version);
		}
	
		return productDirectory;
	}
	
	/**
	 * Executes the "db2level" command and parses its output to detect the DB2 version.
	 * @throws SystemException
	 */
	private void detectProductVersion() throws SystemException {
	
		DB2CmdExecutor cmdExec = new DB2CmdExecutor();
		
		// All three failures map to the same error, which names the command the executor ran.
		try {
			detectProductVersion(getDB2LevelCmdOutput(cmdExec));
		}
		catch (LocalizedException e) {
			logError(e);
			throw new SystemException("HCVNU0001E", "any.utils.DB2.DB2Messages",
					"The file or directory {0} cannot be accessed.", new Object[]{cmdExec.getDB2Command()});
		}		
		catch (InterruptedException e) {
			logError(e);
			throw new SystemException("HCVNU0001E", "any.utils.DB2.DB2Messages",
					"The file or directory {0} cannot be accessed.", new Object[]{cmdExec.getDB2Command()});
		}	
		catch (IOException e) {
			logError(e);
			throw new SystemException("HCVNU0001E", "any.utils.DB2.DB2Messages",
					"The file or directory {0} cannot be accessed.", new Object[]{cmdExec.getDB2Command()});
		}	
	
		return;
	}

	/**Log the given exception.
	 * @param t
	 */
	private void logError(Throwable t) {
		// The stack trace is rendered to a string so it is logged as one error entry.
		CharArrayWriter car = new CharArrayWriter();
		PrintWriter pw = new PrintWriter(car);
		t.printStackTrace(pw);
		String msg = new String(car.toCharArray());
		logger.error(msg);
	}

	/**
	 * Parses the "db2level" output gained from the array of strings 
	 * and sets the private [@link version] variable.
	 */
	void detectProductVersion(ArrayList cmdOut) {
		
		// Null output leaves the current version unchanged.
		if (cmdOut == null) {
			return;
		}
		
		DB2Version dv = null;
		DB2Version dv2 = null;
		
		boolean firstLine = true;
		
		for (Iterator i = cmdOut.iterator(); i.hasNext(); ) {
			
			String line = (String) i.next();
			
			logger.debug("db2level line: '" + line + "'");
	
			/* Lets assume that the first important line
			 * (unless there is a warning or error)
			 * is in format:
			 * 
			 * DB21085I	Instance "DB2" uses "32" bits and DB2 code release "SQL08016"
			 * 
			 * or:
			 *  
			 *  DB21085I	Instance "DB2" uses "32" bits and DB2 code release "SQL09012" with level identifier "03060107".
			 */
			
			// Try to find out version "detected" from a line containing "DB2 v
	        int beg = line.indexOf("\"DB2 v");			
			// Offset 6 skips the quote and "DB2 v", so for "DB2 v8.1.7" the text 8.1.7 is parsed.
			// Every matching line overwrites dv, so the last one wins.
			if (beg != -1) {
				int end = line.indexOf('\"', beg + 6);
				
				if (end != -1) {
					dv = DB2Version.parseVersion(line.substring(beg + 6, end));		
				}
				
			}
			
			// Now search for version information in form "SQL08015" in the first line.
	        beg = line.indexOf("\"SQL08");
			
	        // SQL08 is tried before SQL09. Either marker counts only on the first output line,
	        // because firstLine is cleared after that line whatever it contains.
	        if (beg == -1) {
	        	beg = line.indexOf("\"SQL09");
	        }
	        
			if ((firstLine) && (beg != -1)) {
				int end = line.indexOf('\"', beg + 6);
				
				if (end != -1) {
					// Offset 4 drops the quote and "SQL". For example "SQL08016" yields "08016",
					// which gives 8.1, and "SQL09012" gives 9.1.
					String sqlCode = line.substring(beg + 4, end);
					dv2 = DB2Version.versionFromSqlCode(sqlCode);
				}
			}
			
			firstLine = false;
		}
		
		/* If the versions obtained by both methods match, we know 
		 * that it is a "authoritative" version and can use this info.
		 */
		if ((dv != null) && (dv2 != null) && dv.equals(dv2)) {
			// Both methods agree, so an authoritative major.minor copy is kept. When both are
			// found but differ, the version is left as it was.
			this.version = new DB2Version(dv.getMajorVersion() + "." + dv.getMinorVersion(), true);
		}
		else if ((dv != null) && (dv2 == null)) {
			// We have detected only version "detected".
			this.version = dv;
		}
		else if ((dv2 != null) && (dv == null)) {
			// We have detected only version represented by SQL code.
			this.version = dv2;
		}
		else {
			// we stay with default.
		}
	}

	/**
	 * Initiates the call of the "db2level" on given shell
	 * to and reads the results from it.
	 * @param cmdExec
	 * @return the output lines of the "db2level" command.
	 * @throws LocalizedException
	 * @throws InterruptedException
	 * @throws IOException
	 */
	private ArrayList getDB2LevelCmdOutput(DB2CmdExecutor cmdExec) 
			throws LocalizedException, InterruptedException, IOException {
		
		ArrayList cmdOut = null;
		
		if (systemOS.startsWith("Windows")) {
			StringBuffer sbCMD = new StringBuffer(DB2_WIN_CMD);
			sbCMD.append(DB2_WIN_CMD_OPT);
			sbCMD.append(DB2_DBLEVEL_CMD);
			// No path is given here, so db2cmd and db2level must be reachable through PATH.
			cmdOut = cmdExec.executeCmd(sbCMD.toString(), null, null, null, null);
		} else {
			// LANG=C runs the tool in the C locale, so its output does not vary with the user's
			// language settings. The quotes allow spaces in the path. This branch needs
			// productDirectory to be set already.
			String command = "LANG=C " + " \"" + productDirectory + "/bin/" + DB2_DBLEVEL_CMD + "\"";
			cmdOut = cmdExec.executeCmd(new String[]{DB2_UNIX_CMD, "-c", command}, null, null, null, null);
		}
		return cmdOut;
	}
	
	private static String getUnixProductDirectory() {

		String defaultProductDirectory = null;
		
		// the file to existence of which we test this default setup
		String[] sqllib = {"/opt/IBM/db2/V8.1", "/usr/opt/db2_08_01", "/opt/ibm/db2/V9.1", "/opt/IBM/db2/V9.1"};
		
		boolean foundDefaultDir = false;
		
		// Fixed locations are tried in this order and the first existing directory wins. The file
		// system is scanned only when none of them exists.
		for (int i = 0; i < sqllib.length && !foundDefaultDir; i++) {
			defaultProductDirectory = sqllib[i];
			File detected = new File(defaultProductDirectory);
			if (detected.exists() && detected.isDirectory()) {
				foundDefaultDir = true;
				break;
			}
		}
		
		
		if (!foundDefaultDir) {
			defaultProductDirectory = detectProductDirectory();
		}
		
		return defaultProductDirectory;
	}
	
	/**
	 * Scans the file system in order to detect the installed products 
	 * and verifies their version.
	 * @return the detected product directory or <tt>null</tt> if none was found.
	 */
	private static String detectProductDirectory() {
		
		String detectedDir = null;
				
		/* Look into known possible locations of DB2 product. */
		String[] dirs = {"/opt/IBM/db2/", "/opt/ibm/db2/", "/usr/opt/"};
		boolean found = false;
		// The first child of the first parent directory whose name validates wins. File.listFiles
		// gives no ordering, so with several installs the pick is not fixed.
		for (int i = 0; i < dirs.length && !found; i++) {
			
			File db2Dir = new File(dirs[i]);
			if (db2Dir.isDirectory()) {
				File[] installDirs = db2Dir.listFiles();
				
				if (null != installDirs) {
					for (int j = 0; j < installDirs.length; j++) {			
						File instDir = installDirs[j];
						// Only the entry name is checked, so a plain file with a matching name
						// also passes.
						found = validateDB2Dir(instDir);
						
						if (found) {
							detectedDir = instDir.getPath();
							break;
						}
					}
				}
			}
		}
		return detectedDir;
	}
	
	/**
	 * Tries to validate whether the directory represents a DB2 installation.
	 * 
	 * @param db2Dir
	 * @return <tt>true</tt> if the directory name denotes a DB2 8 or 9 installation.
	 */
	private static boolean validateDB2Dir(File db2Dir) {
		
		final char defaultMinorVersion = 'B';
		final String defaultFixpack = "01";
		
		boolean isValid = false;
		
		/* The initial values are placeholders that fail the validation
		 * unless a recognized directory name format overwrites them.
		 */
		char version = 'A';
		// These placeholders differ from each other, so a name in neither known format fails the
		// separator check.
		char separator = 'C';
		char expectedSeparator = 'D';
		char minorVersion = defaultMinorVersion;
		String fixpack = defaultFixpack;

		String dirName = db2Dir.getName();
		
		/* Format of the directory name
		 * db2_[version]_[mod(default V)]_[fixpack[optional]]
		 * e.g. db2_81_a_01
		 */
		if (dirName.startsWith("db2_")) {
			String dir = dirName.substring(4);
			expectedSeparator = '_';
			StringTokenizer stk = new StringTokenizer(dir, "_");
			int c = stk.countTokens();
			
			if (c >= 2) {
				separator = '_';
				String tmp = stk.nextToken();
				try {
					// Only the first digit of the number counts: "08" becomes '8', while "10"
					// gives '1' and fails.
					version = String.valueOf(Integer.valueOf(tmp)).charAt(0);
				} catch (NumberFormatException e) {
					//nothing	
				}

				minorVersion = defaultMinorVersion;
				tmp = stk.nextToken();
				// The second token is either FP followed by a digit, or a number whose first digit
				// is the minor version. Anything else keeps 'B', which is not a digit and fails.
				if (tmp.startsWith("FP")) {
					tmp = tmp.substring(2);
					if (tmp.length() > 0) {
						minorVersion = tmp.charAt(0);
					}
				} else {
					try {
						minorVersion = String.valueOf(Integer.valueOf(tmp)).charAt(0);
					} catch (NumberFormatException e) {
						//nothing	
					}				
				}
			}
			
			fixpack = defaultFixpack;
			// Example: "db2_08_01" has two tokens, so the fixpack stays "01" and the name
			// validates.
			if (c >= 3) {
				fixpack = stk.nextToken();
			}
		}
		/* Format of dir name introduced with ESE:
		 * V[version].[mod(default 1)]_[fixpack[optional]]
		 * e.g. V8.1_02
		 */
		else if (dirName.startsWith("V") && dirName.length() >= 4) {

			// Example: "V8.1_02" gives version '8', separator '.', minor '1' and fixpack 2.
			// "V9.FP2" takes minor '2' from the character after FP.
			version = dirName.charAt(1);
			expectedSeparator = '.';
			separator = dirName.charAt(2);
			minorVersion = dirName.charAt(3);

			if (minorVersion == 'F' && dirName.length() >= 6 && dirName.charAt(4) == 'P') {
				minorVersion = dirName.charAt(5);
			}
			int ix = dirName.indexOf('_');
			// A trailing "_" with nothing after it keeps the default fixpack.
			if (ix != -1 && ix + 1 < dirName.length()) {
				fixpack = dirName.substring(ix + 1);
			}
		}
		
		/* Discover if version is 8 or 9 */
		isValid |= (version == '8' || version == '9') 
		
		/* Check whether the separator matches the one expected for the format */
		& separator == expectedSeparator 
		
		/* Check whether the minor version is a digit */
		& Character.isDigit(minorVersion);
		
		boolean isOK = false;
		
		/* Check whether fixpack number is valid */
		try {
			int v = Integer.valueOf(fixpack).intValue();
			// The fixpack must parse as an integer from 1 to 99. A non-numeric fixpack rejects the
			// name.
			isOK = isValid & (v >= 1 & v <= 99);
		}	
		catch (NumberFormatException e) {
			isOK = false;
		}
		
		return isOK;
	}
	
	
	/**
	 * This function will return a list of all DB2 instances installed.
	 * 
	 * @return The collection of DB2 instances each of type <tt>DB2Instance</tt>, keyed by instance name.
	 */
	public Hashtable getAllInstances() throws LocalizedException, InterruptedException, IOException {

		// The table is cached before the command runs, so if detection throws, later calls return
		// the empty table and do not retry.
		if (db2Instances == null) {
			db2Instances = new Hashtable();
		} else {
			return db2Instances;
		}
		
		DB2CmdExecutor ce = new DB2CmdExecutor();
		ArrayList retCMD = null;
		
		/* Execute the "db2ilist" command.
		 */
		if (systemOS.startsWith("Windows")) {
			StringBuffer sbCMD = new StringBuffer();
			sbCMD.append("\"");
			// On Windows the product directory ends with a backslash, so "bin\\" joins directly.
			sbCMD.append(getProductDirectory());
			sbCMD.append("bin\\");
			sbCMD.append(DB2_WIN_CMD);
			sbCMD.append("\"");
			sbCMD.append(" ");
			sbCMD.append(DB2_WIN_CMD_OPT);
			sbCMD.append(DB2_INSTANCES_CMD);
			retCMD = ce.executeCmd(sbCMD.toString(), null, null, null, null);

		} else {
			String command = "LANG=C " + " \"" + getProductDirectory() + "/bin/" + DB2_INSTANCES_CMD + "\"";
			retCMD = ce.executeCmd(new String[]{DB2_UNIX_CMD, "-c", command}, null, null, null, null);
		}
		
		/* Check if the command returned something.
		 */
		
		if (retCMD == null) {
			// Null output leaves an empty table cached.
			logger.debug("The 'db2ilist' command returned empty output."); 
			return db2Instances;
		}
		
		/* Extract the instances from the output.
		 */
		parseDB2IlistOutput(retCMD);
		
		return db2Instances;
	}
	
	/**
	 * Parses the "db2ilist" output gained from the array of strings.
	 */
	void parseDB2IlistOutput(ArrayList cmdOut) {
		
		String instName = null;
		
		// Requires db2Instances to be created already by getAllInstances. Each line is taken as
		// one instance name, and a repeated name replaces the earlier entry.
		int rSize = cmdOut.size();
		if (rSize > 0) {
			for (int i = 0; i < rSize; i++) {
				instName = (String) cmdOut.get(i);
				if (instName != null) {
					logger.debug("The DB2 instance '" + instName + "' found.");
					db2Instances.put(instName, new DB2Instance(instName, systemOS, productDirectory));
				}
			}
		}
	}
	
	/**
	  * This function will return a <tt>DB2Instance</tt> for a DB2 instance installed.
	  * 
	  * @param instanceName The name of the DB2 instance.
	  * @return final DB2Instance db2Instance The instance of type <tt>DB2Instance</tt>.
	  * @throws InterruptedException
	  * @throws IOException
	  * @throws LocalizedException
	  */
	public DB2Instance getInstance(String instanceName) throws LocalizedException, InterruptedException, IOException {
		
		// Returns null for an unknown name. The instance list is loaded at most once.
		if (db2Instances == null) {
			getAllInstances();
		}
		
		return (DB2Instance) db2Instances.get(instanceName);
	}
	
	/** This function returns the <tt>DB2Version</tt> object representing
	 * the version of DB2 product detected on this server. If no version was
	 * detected, a default version 8.1 is returned.
	 * @return the detected DB2 version.
	 */
	public DB2Version getVersion() {
		// This stays the default unauthoritative 8.1 until getProductDirectory has run version
		// detection.
		return this.version;
	}
}
