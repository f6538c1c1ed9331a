/*
 * Runs the DB2 library against the installed sample setup and checks what it reads: the product
 * directory and version, the instances, instance and database configuration, databases by
 * location, table spaces with their containers, backup directories and query results. setUp
 * fetches the db2inst1 instance and its SAMPLE database again before each test. The failure cases
 * build objects for names the sample lacks, then check the exception type, key and formatted
 * message.
 */
package any.utils.DB2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;

import org.junit.Before;
import org.junit.Test;

/** The library on the DB2 stand-in's sample (stubs/db2/install stubs/db2/sample). */
public class DB2InstallationTest {

	/**
	 * Where the sample installs the product; it is also passed as the product directory where a
	 * test builds a table space or database by hand.
	 */
	private static final String PRODUCT_DIRECTORY = "/opt/ibm/db2/V9.1";

	private DB2Instance instance;
	private DB2Database sample;

	@Before
	public void setUp() throws Exception {
		instance = new DB2Server().getInstance("db2inst1");
		sample = instance.getDatabase("SAMPLE");
	}

	/**
	 * Makes key sets comparable regardless of order, since the library returns Hashtables.
	 */
	private static HashSet set(Object[] items) {
		return new HashSet(Arrays.asList(items));
	}

	@Test
	public void findsProductDirectoryVersionAndInstances() throws Exception {
		DB2Server server = new DB2Server();
		assertEquals(PRODUCT_DIRECTORY, server.getProductDirectory());
		assertEquals("9.1", server.getVersion().getVersion());
		assertTrue(server.getVersion().isAuthoritative());
		assertEquals(set(new Object[] {"db2inst1", "db2inst2"}), server.getAllInstances().keySet());
	}

	@Test
	public void readsInstanceConfiguration() throws Exception {
		Hashtable groups = new Hashtable();
		groups.put("SYSADM_GROUP", "DB2IADM1");
		groups.put("SYSCTRL_GROUP", "DB2CTRL1");
		groups.put("SYSMAINT_GROUP", "DB2MNT1");
		assertEquals(groups, instance.getSystemGroups());
		assertEquals("db2c_db2inst1", instance.getInstConfigParam("SVCENAME"));
	}

	@Test
	public void listsDatabasesByLocation() throws Exception {
		assertEquals(set(new Object[] {"SAMPLE"}), instance.getDatabasesByLocation(DB2Instance.LOCAL_DB).keySet());
		assertEquals(set(new Object[] {"REMOTEDB"}), instance.getDatabasesByLocation(DB2Instance.REMOTE_DB).keySet());
		// Passing "ALL" returns the local and remote databases together.
		assertEquals(set(new Object[] {"SAMPLE", "REMOTEDB"}), instance.getDatabasesByLocation("ALL").keySet());
	}

	@Test
	public void readsDatabaseConfigurationAndLogDirectory() throws Exception {
		assertEquals("1000", sample.getDbConfigParam("LOGFILSIZ"));
		assertEquals("/home/db2inst1/db2inst1/NODE0000/SQL00001/SQLOGDIR/", sample.getLogDirectory());
	}

	@Test
	public void listsTablespacesWithTheirContainers() throws Exception {
		// Table spaces are keyed by ID, not by name: getTablespace takes the ID, and
		// getTablespaceName gives the name.
		assertEquals(set(new Object[] {"0", "1", "2"}), sample.getTablespaces().keySet());
		DB2Tablespace userspace = sample.getTablespace("2");
		assertEquals("USERSPACE1", userspace.getTablespaceName());
		// Containers are keyed by their container ID, so "1" names the second container.
		assertEquals(set(new Object[] {"0", "1"}), userspace.getContainers().keySet());
		assertEquals("/data/db2inst1/SAMPLE/C0000001.LRG", userspace.getContainer("1").getContainerName());

		// ID 9 matches no table space in SAMPLE, so listing its containers throws the table space
		// exception, whose message names the table space, the database and the instance.
		DB2Tablespace unknown = new DB2Tablespace("9", "NOSPACE", "SAMPLE", "db2inst1", DB2Server.getSystemOS(), PRODUCT_DIRECTORY);
		try {
			unknown.getContainers();
			fail("containers of an unknown table space");
		} catch (DB2TableSpaceException e) {
			assertEquals("HCVNU0061E", e.getMessageKey());
			assertEquals("The NOSPACE table space ID is not a valid table space id in the SAMPLE database. The database belongs to db2inst1 instance.",
					e.getMessage());
		}
	}

	@Test
	public void findsBackupDirectoriesWithTheirTablespaces() throws Exception {
		// Maps each backup directory to the set of table space names backed up there; USERSPACE1
		// appears under both directories.
		Hashtable expected = new Hashtable();
		expected.put("/backup/full", set(new Object[] {"SYSCATSPACE", "USERSPACE1"}));
		expected.put("/backup/daily", set(new Object[] {"USERSPACE1"}));
		assertEquals(expected, sample.getBackupDirectories());
	}

	@Test
	public void executesQueries() throws Exception {
		String[][] rows = sample.executeQuery("SELECT TBSPACE, TBSPACEID FROM SYSCAT.TABLESPACES ORDER BY TBSPACEID");
		// Rows are the output lines split into columns with the header first, so data starts at
		// index 2, after the dash line.
		assertEquals(Arrays.asList("TBSPACE", "TBSPACEID"), Arrays.asList(rows[0]));
		assertEquals(Arrays.asList("SYSCATSPACE", "0"), Arrays.asList(rows[2]));
		assertEquals(Arrays.asList("USERSPACE1", "2"), Arrays.asList(rows[4]));
		assertEquals(6, rows.length);   // header, dashes, 3 rows, the "selected" line

		rows = sample.executeQuery("SELECT TBSPACE FROM SYSCAT.TABLESPACES WHERE TBSPACE = \\'NONE\\'");   // quoted for the shell, as the collector quotes
		assertEquals(2, rows.length);   // DB2 exits 1: the header and no row
		assertEquals("TBSPACE", rows[0][0]);
		// The row after the header holds null in its first cell instead of a value.
		assertNull(rows[1][0]);

		try {
			// A database name that is not in the directories makes executeQuery throw instead of
			// returning an empty result.
			new DB2Database("NOSUCHDB", DB2Instance.LOCAL_DB, "db2inst1", DB2Server.getSystemOS(), PRODUCT_DIRECTORY)
					.executeQuery("SELECT TBSPACE FROM SYSCAT.TABLESPACES");
			fail("query on an unknown database");
		} catch (DB2DatabaseException e) {
			assertEquals("HCVNU0042E", e.getMessageKey());
			assertEquals("The database name or alias NOSUCHDB could not be found in the database directories.", e.getMessage());
		}
	}
}
