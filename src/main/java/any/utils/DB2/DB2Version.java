package any.utils.DB2;

import java.util.StringTokenizer;

/**
 * Represents the version of DB2 product.
 *    
 */
public class DB2Version {
	
	private String version;
	private String majorVersion;
	private String minorVersion;
	
	/** Denotes whether this version was detected
	 * dynamically (vs. just created with default values.)
	 * This is detected by comparing the values gained by two different
	 * methods of version detection using "db2level" command.
	 */
	private boolean authoritative;
	
	/**
	 * Default constructor - creating an unauthoritative 
	 * default version of DB2 product - 8.1.
	 */
	DB2Version() {
		// Until detection succeeds, callers see 8.1 marked unauthoritative.
		this("8.1", false);
	}
	
	/**
	 * Constructs a version of certain version - doesn't matter in which format,
	 * - ever unauthoritative.
	 * @param version
	 */
	DB2Version(String version) {
		this(version, false);
	}
	
	/**
	 * 
	 * @param version
	 * @param authoritative
	 */
	DB2Version(String version, boolean authoritative) {
		this.version = version;
		this.authoritative = authoritative;
		parseVersion();	
	}
	
	/**
	 * Attempts to parse the version in format [major.minor.[optional] whatever]
	 * @exception never thrown
	 */
	private void parseVersion() {
		
		if (version == null) {
			// Use some default values
			version = "8.1";
			authoritative = false;
		}
		
		// Example: "9.01" becomes major 9, minor 1 and version "9.1". A string ending in "." gets
		// minor 1, and one with no dot or a leading dot falls back to 8.1. These fallbacks are
		// unauthoritative.
		int ix = version.indexOf('.');
		
		if (ix > 0) {
			
			majorVersion = version.substring(0, ix);
			
			// set default minor version
			if (ix + 1 < version.length()) {
				minorVersion = version.substring(ix + 1);
			}
			else {
				minorVersion = "1";
				authoritative = false;
			}
		}
		// put some defaults in case wrongly formatted string has been passed
		else {
			
			version = "8.1";
			majorVersion  = "8";
			minorVersion = "1";
			authoritative = false;
		}
		
		// testing whether major, minor versions match regular format
		try {
			// Integer.valueOf strips leading zeros. If either part is not numeric, e.g. "8.1.7"
			// whose minor is "1.7", the raw strings stay and the version becomes unauthoritative.
			majorVersion = Integer.valueOf(majorVersion).toString();
			minorVersion = Integer.valueOf(minorVersion).toString();
			version = majorVersion + "." + minorVersion;
		}
		catch (NumberFormatException e) {
			authoritative = false;
		}
	}
	
	public boolean isAuthoritative() {
		return this.authoritative;
	}
	
	public String getMajorVersion() {
		return this.majorVersion;
	}
	
	public String getMinorVersion() {
		return this.minorVersion;
	}
	
	/** Returns version String in format "major.minor"
	 * @return the version string.
	 */
	public String getVersion() {
		return this.version;
	}
	
	public boolean equals(Object anObject) {
		
		boolean same = false;
		
		if (anObject instanceof DB2Version) {
			DB2Version ver2 = (DB2Version) anObject;
			// Only the normalized version string is compared and the authoritative flag is
			// ignored; hashCode matches this.
			same = this.version.equals(ver2.getVersion());
		}
		
		return same;
	}
	
	public int hashCode() {
		return this.version.hashCode();
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer(majorVersion).append(".").append(minorVersion);
		if (!isAuthoritative()) {
			sb.append(" [unauthoritative]");
		}
		return sb.toString();
	}
	

	/**
	 * Attempts to parse the version in format [major].[minor].[optional]*
	 * @param verString
	 * @return An instance of DB2Version representing specified version string.
	 *   May return <tt>null</tt> if specified string can't be parsed.
	 */
	public static DB2Version parseVersion(String verString) {
		
		DB2Version version = null;
		StringTokenizer st = new StringTokenizer(verString, ".");
		// Fewer than two dot-separated parts give null. Only a major of exactly "8" goes through
		// the fixpack rule.
		if (st.countTokens() >= 2) {
			String major = st.nextToken();
			String minor = st.nextToken();
			if ("8".equals(major)) {
				version = getVersion8FromFixpack(major, minor, st);
			}
			else {
				// unsupported
				version = new DB2Version(major + "." + minor);				
			}		
		}
		return version;
	}
	
	/**Attempts to detect particular 8.1 version form specified pair of
	 * "Release" and "Modification" numbers and the fixpack number.
	 * @param major Major version number. In case of DB2 8.1.7 is supposed to be 8
	 * @param minor Minor version number. In case of DB2 8.1.7 is supposed to be 1
	 * @param st StringTokenizer possibly already delimited
	 * @return An instance of DB2Version, or <tt>null</tt> if major or minor can't be parsed.
	 */
	static DB2Version getVersion8FromFixpack(String major, String minor, StringTokenizer st) {
		
		DB2Version version = null;
		boolean parsed = false;
		int release = 8;
		int mod = 0;
		int fixpack = 0;
		
		try {
			release = Integer.valueOf(major).intValue();
			mod = Integer.valueOf(minor).intValue();
			parsed = true;
		}
		catch (NumberFormatException e) {
			// leave defaults
		}
		
		// Try to read fixpack number if needed
		if (parsed && st.countTokens() > 0) {
			
			
			try {
				fixpack = Integer.valueOf(st.nextToken()).intValue();
			}
			catch (NumberFormatException e) {
				
			}
			// 8.1 with fixpack 7 or higher is reported as 8.2, e.g. "8.1.9" gives 8.2. A
			// non-numeric fixpack counts as 0.
			if (release == 8 && mod == 1 && fixpack >= 7) {
				mod = 2;
			}
		}
		
		if (parsed)
			version = new DB2Version(release + "." + mod);

		return version;
	}
	
	
	/**
	 * Parses the SQL code reported as a part of db2level command into a version.
	 * @param sqlCode
	 * @return the parsed version, or <tt>null</tt> if the code can't be parsed.
	 */
	public static DB2Version versionFromSqlCode(String sqlCode) {
		
		DB2Version version = null;
		
		if (sqlCode.length() == 5) {
			// Normalizing turns "08" into "8" so parseVersion applies the version 8 rule. A
			// non-numeric prefix throws NumberFormatException to the caller.
			String major = Integer.valueOf(sqlCode.substring(0, 2)).toString();
			String minor = sqlCode.substring(2,4);
			String fixpack = sqlCode.substring(4);
			
			version = DB2Version.parseVersion(major + "." + minor + "." + fixpack);
		}
		
		return version;
	}

}
