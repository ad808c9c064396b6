/*
 * Starts Main once against the local hosts, then reads the whole axisdvr_health table again and
 * again until the four sites under test show a cdate no earlier than the test's start time. It
 * then checks the outcome written for each kind of site: good, login refused, unreachable,
 * excluded, and partly failing. Finally it waits through two more update cycles, watching the
 * process's own open file descriptors for handles to axdvr.txt.
 */
package torbenex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

// Runs against what run.sh sets up: MariaDB with stubs/sites.sql, the DVR stand-in, stubs/ping.
class MainTest {

	@Test
	void monitorCycleWritesEachOutcome() throws Exception {
		// The fixed-width pattern makes the plain string comparison in updated follow time order,
		// as long as cdate comes back in the same pattern and zone.
		String start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		System.setProperty("esurv.host", "127.0.0.1");
		System.setProperty("health.host", "127.0.0.1");
		// The polling below depends on rows being written after main returns.
		Main.main(new String[0]);

		Map<String, Map<String, String>> rows = rows();
		// The loop waits up to 120 one-second sleeps, about two minutes, and stops early once all
		// four rows are updated; after a timeout the assertions below show which site was missed.
		for (int i = 0; i < 120 && !(updated(rows.get("127.0.0.2"), start) && updated(rows.get("127.0.0.3"), start)
				&& updated(rows.get("dvr-atm003.invalid"), start) && updated(rows.get("127.0.0.6"), start)); i++) {
			Thread.sleep(1000);
			rows = rows();
		}

		Map<String, String> good = rows.get("127.0.0.2");
		assertTrue(updated(good, start), "no cycle reached the good DVR");
		assertEquals("1", good.get("status"));
		assertEquals("0", good.get("login_status"));
		assertEquals("working", good.get("cam1"));
		assertEquals("working", good.get("cam2"));
		assertEquals("not working", good.get("cam3"));
		assertEquals("ok", good.get("hdd"));
		assertEquals("1907729", good.get("capacity"));
		assertEquals("523264", good.get("freespace"));
		assertEquals(LocalDate.now(ZoneOffset.UTC).minusDays(41) + "T00:00:00Z", good.get("recording_from"));
		assertTrue(good.get("latency").endsWith("ms"));

		Map<String, String> refused = rows.get("127.0.0.3");
		assertTrue(updated(refused, start));
		assertEquals("1", refused.get("status"));
		assertEquals("1", refused.get("login_status"));
		assertNull(refused.get("cam1"));

		Map<String, String> unreachable = rows.get("dvr-atm003.invalid");
		assertTrue(updated(unreachable, start));
		assertEquals("0", unreachable.get("status"));
		// An unreachable site is expected to get an empty latency string, not SQL NULL.
		assertEquals("", unreachable.get("latency"));

		// These rows never get a cdate, so a null one means no cycle touched them.
		assertNull(rows.get("127.0.0.4").get("cdate"), "live='N' site was checked");
		assertNull(rows.get("127.0.0.5").get("cdate"), "other dvrname was checked");

		// camera 2 gives no snapshot and the log search fails: the rest of the row is still written
		Map<String, String> partial = rows.get("127.0.0.6");
		assertTrue(updated(partial, start), "a failed snapshot or log search stopped the update");
		assertEquals("ok", partial.get("hdd"));
		assertEquals("working", partial.get("cam1"));
		assertEquals("not working", partial.get("cam2"));
		assertEquals("", partial.get("recording_from"));

		// through two more passes over every site, the status file is never left open
		long open = 0;
		for (int pass = 0; pass < 2; pass++) {
			String last = rows().get("127.0.0.3").get("cdate");
			for (int i = 0; i < 600 && last.equals(rows().get("127.0.0.3").get("cdate")); i++) {
				open = Math.max(open, openStatusFiles());
				Thread.sleep(100);
			}
		}
		// A limit of one allows for a sample taken while the file is open mid-write.
		assertTrue(open <= 1, "axdvr.txt left open");
	}

	static Map<String, Map<String, String>> rows() throws Exception {
		Map<String, Map<String, String>> rows = new HashMap<>();
		// A new connection is opened on every call and closed by try-with-resources; rows are
		// keyed by ip, so a duplicate ip keeps only the last row read.
		try (Connection con = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/health_web?user=health_user&password=<password>")) {
			ResultSet rs = con.prepareStatement("select * from axisdvr_health").executeQuery();
			while (rs.next()) {
				Map<String, String> row = new HashMap<>();
				for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++)
					row.put(rs.getMetaData().getColumnLabel(c), rs.getString(c));
				rows.put(rs.getString("ip"), row);
			}
		}
		return rows;
	}

	static long openStatusFiles() throws IOException {
		// Each entry under the Linux /proc/self/fd is a symbolic link to the open target;
		// Path.endsWith matches whole name elements, so only a file named exactly axdvr.txt
		// counts.
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.filter(fd -> {
				try {
					return Files.readSymbolicLink(fd).endsWith("axdvr.txt");
				} catch (IOException e) {
					// A descriptor closed between listing and reading its link counts as not open.
					return false;
				}
			}).count();
		}
	}

	static boolean updated(Map<String, String> row, String start) {
		// A missing row or a null cdate counts as not updated.
		return row != null && row.get("cdate") != null && row.get("cdate").compareTo(start) >= 0;
	}
}
