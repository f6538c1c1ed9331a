/*
 * Checks how DB2CmdExecutor turns a failed command into an exception, using shell scripts that
 * print DB2-like output and exit with a nonzero code. Each test reads the exception's class,
 * message key, SQL code and state, and message parameters, for three cases: an SQL code with a
 * mapping, an SQL code without one, and output with no SQL code at all.
 */
package any.utils.DB2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ibm.jac.LocalizedException;

import org.junit.Test;

public class DB2CmdExecutorTest {

	/** Runs a shell script as DB2CmdExecutor runs DB2's commands and returns what it throws. */
	private LocalizedException failure(String script, String instance, String database, String tablespace) throws Exception {
		try {
			new DB2CmdExecutor().executeCmd(new String[] {"/bin/sh", "-c", script}, instance, database, tablespace, null);
		} catch (LocalizedException e) {
			return e;
		}
		// Reached only when executeCmd returns without throwing; fail throws, so the return below
		// is there only because Java requires one.
		fail("no exception for: " + script);
		return null;
	}

	@Test
	public void knownSqlCodeGivesMappedExceptionNamingEachFailure() throws Exception {
		String sql1008 = "echo 'SQL1008N  The table space ID is not valid.  SQLSTATE=58036'; exit 4";
		LocalizedException e = failure(sql1008, "db2inst1", "SAMPLE", "USERSPACE1");
		assertEquals(DB2TableSpaceException.class, e.getClass());
		assertEquals("HCVNU0061E", e.getMessageKey());
		assertEquals("SQL1008N", ((DB2Exception) e).getSQLCode());
		assertEquals("58036", ((DB2Exception) e).getSQLState());
		assertArrayEquals(new Object[] {"USERSPACE1", "SAMPLE", "db2inst1"}, e.getMessageParameters());

		// A second run with other names shows that the parameters come from each call, in the
		// order table space, database, instance, and that they fill the default message.
		e = failure(sql1008, "db2inst2", "OTHER", "TEMPSPACE1");
		assertArrayEquals(new Object[] {"TEMPSPACE1", "OTHER", "db2inst2"}, e.getMessageParameters());
		assertEquals("The TEMPSPACE1 table space ID is not a valid table space id in the OTHER database. The database belongs to db2inst2 instance.",
				e.getMessage());
	}

	@Test
	public void unknownSqlCodeGivesDB2ExceptionWithLastOutputLines() throws Exception {
		LocalizedException e = failure("echo 'Database Connection Information'; echo 'SQL9999N  Unexpected.  SQLSTATE=99999'; echo 'trace' >&2; exit 4",
				"db2inst1", "SAMPLE", null);
		assertEquals(DB2Exception.class, e.getClass());
		assertEquals("HCVHC0004E", e.getMessageKey());
		// An SQL code with no mapping gives a plain DB2Exception under the generic key, and its
		// SQL code stays null.
		assertNull(((DB2Exception) e).getSQLCode());
		// Parameter 1 holds the SQL line followed directly by the standard error text, with no
		// separator, while the earlier header line is left out.
		assertEquals("SQL9999N  Unexpected.  SQLSTATE=99999trace", e.getMessageParameters()[1]);
	}

	@Test
	public void noSqlCodeGivesSystemExceptionWithStandardError() throws Exception {
		LocalizedException e = failure("echo 'some output'; echo 'su: user db2inst9 does not exist' >&2; exit 1", "db2inst9", null, null);
		assertEquals(SystemException.class, e.getClass());
		assertEquals("HCVHC0004E", e.getMessageKey());
		// With no SQL code anywhere in the output, parameter 1 carries the standard error text
		// alone.
		assertEquals("su: user db2inst9 does not exist", e.getMessageParameters()[1]);
	}
}
