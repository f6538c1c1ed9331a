/*
 * Feeds backup history and level output in layouts the sample never produces straight to the
 * parsers, with no command run. The layouts are the DB2 8.1 history format, a Windows format that
 * puts the location on the table space line, and the instance level report of DB2 8. Backup
 * parsing goes through DB2Database.parseBackupDirectories and version detection through
 * DB2Server.detectProductVersion, and each result is read back through its public getter.
 */
package any.utils.DB2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;

import org.junit.Test;

/** DB2 output that DB2 9 never prints, as the command executor hands it on (trimmed, no blank lines). */
public class DB2OutputParsingTest {

	@Test
	public void parsesBackupHistoryOfDB281() throws Exception {
		DB2Database db = new DB2Database("SAMPLE", DB2Instance.LOCAL_DB, "db2inst1", "Linux", "/opt/IBM/db2/V8.1");
		// The private backupDirectories field gets an empty Hashtable by reflection before the
		// parser is called directly; the result is then read back through getBackupDirectories.
		Field field = DB2Database.class.getDeclaredField("backupDirectories");
		field.setAccessible(true);
		field.set(db, new Hashtable());
		// In this layout each entry lists its table spaces under a Contains line and gives its
		// directory on a later numbered Location line, and the expected table pairs each location
		// with the table spaces listed above it.
		db.parseBackupDirectories(new ArrayList(Arrays.asList(new String[] {
				"List History File for sample",
				"Number of matching file entries = 2",
				"Op Obj Timestamp+Sequence Type Dev Earliest Log Current Log  Backup ID",
				"-- --- ------------------ ---- --- ------------ ------------ --------------",
				"B  D  20040308120519001   F    D  S0000000.LOG S0000000.LOG",
				"----------------------------------------------------------------------------",
				"Contains 2 tablespace(s):",
				"00001 SYSCATSPACE",
				"00002 USERSPACE1",
				"----------------------------------------------------------------------------",
				"Comment: DB2 BACKUP SAMPLE OFFLINE",
				"Start Time: 20040308120519",
				"End Time: 20040308120532",
				"----------------------------------------------------------------------------",
				"00001 Location: /home/db2inst1/backup",
				"Op Obj Timestamp+Sequence Type Dev Earliest Log Current Log  Backup ID",
				"-- --- ------------------ ---- --- ------------ ------------ --------------",
				"B  P  20040309120519001   N    D  S0000001.LOG S0000001.LOG",
				"----------------------------------------------------------------------------",
				"Contains 1 tablespace(s):",
				"00001 USERSPACE1",
				"----------------------------------------------------------------------------",
				"Comment: DB2 BACKUP SAMPLE ONLINE",
				"Start Time: 20040309120519",
				"End Time: 20040309120532",
				"----------------------------------------------------------------------------",
				"00002 Location: /mnt/tape"})));
		// Two backup entries give two directories; USERSPACE1 appears in both sets, once for each
		// backup.
		Hashtable expected = new Hashtable();
		expected.put("/home/db2inst1/backup", new HashSet(Arrays.asList(new String[] {"SYSCATSPACE", "USERSPACE1"})));
		expected.put("/mnt/tape", new HashSet(Arrays.asList(new String[] {"USERSPACE1"})));
		assertEquals(expected, db.getBackupDirectories());
	}

	@Test
	public void takesBackupDirectoryFromLocationFieldOnly() throws Exception {
		// Windows paths with a drive letter and backslashes must come through unchanged.
		DB2Database db = new DB2Database("SAMPLE", DB2Instance.LOCAL_DB, "DB2", "Windows XP", "C:\\SQLLIB\\");
		Field field = DB2Database.class.getDeclaredField("backupDirectories");
		field.setAccessible(true);
		field.set(db, new Hashtable());
		// Here the location sits at the end of the EID line next to the table space, and the
		// second entry, a REORG, names a path only in its comment.
		db.parseBackupDirectories(new ArrayList(Arrays.asList(new String[] {
				"List History File for SAMPLE",
				"Number of matching file entries = 2",
				"Op   Obj   Timestamp+Sequence Type  Dev Earliest Log   Current Log  Backup ID",
				"---- ---   ------------------ ----  --- ------------   -----------  -----------------",
				"B    D   20030722224404001  F     D  S0000006.LOG  S0000006.LOG  20030722224404",
				"EID: 6   Tablespace: (0)     SYSCATSPACE   Location: F:\\DB2\\BACKUPS",
				"Comment:      DB2 BACKUP SAMPLE OFFLINE",
				"630",
				"Start Time: 20030722224404",
				"End Time: 20030722224411",
				"Status: E",
				"------------------------------------------------------------------------------",
				"EID: 7   Comment: DB2 REORG C:\\DB2\\TABLES\\SAMPLE.syc.1  630",
				"Start Time: 20030725204621",
				"End Time: 20030725204632",
				"Status: E"})));
		// Only the key set is checked, and only the Location path counts as a backup directory;
		// the path in the REORG comment is not expected.
		assertEquals(new HashSet(Arrays.asList(new String[] {"F:\\DB2\\BACKUPS"})), db.getBackupDirectories().keySet());
	}

	@Test
	public void detectsVersionOfDB28() {
		DB2Server server = new DB2Server();
		// The release line and the informational tokens agree here, so the version found, 8.2, is
		// marked authoritative.
		server.detectProductVersion(new ArrayList(Arrays.asList(new String[] {
				"DB21085I  Instance \"db2inst1\" uses \"32\" bits and DB2 code release \"SQL08020\" with level identifier \"03010106\".",
				"Informational tokens are \"DB2 v8.1.7.445\", \"s040812\", \"U498350\", and FixPak \"7\".",
				"Product is installed at \"/opt/IBM/db2/V8.1\"."})));
		assertEquals("8.2", server.getVersion().getVersion());
		assertTrue(server.getVersion().isAuthoritative());

		// the two ways disagree: the default stays
		server = new DB2Server();
		// Only the code release token differs from the first case, and that disagreement alone
		// leaves the version at 8.1 and not authoritative.
		server.detectProductVersion(new ArrayList(Arrays.asList(new String[] {
				"DB21085I  Instance \"db2inst1\" uses \"32\" bits and DB2 code release \"SQL08016\" with level identifier \"02070106\".",
				"Informational tokens are \"DB2 v8.1.7.445\", \"s040812\", \"U498350\", and FixPak \"7\"."})));
		assertEquals("8.1", server.getVersion().getVersion());
		assertFalse(server.getVersion().isAuthoritative());
	}
}
