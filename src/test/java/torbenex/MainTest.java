package torbenex;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

// Runs against what run.sh sets up: MariaDB with stubs/sites.sql, the DVR stand-in, stubs/ping.
class MainTest {

	@Test
	void monitorCycleWritesEachOutcome() throws Exception {
		String start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		System.setProperty("esurv.host", "127.0.0.1");
		System.setProperty("health.host", "127.0.0.1");
		Main.main(new String[0]);

		Map<String, Map<String, String>> rows = new HashMap<>();
		try (Connection con = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/health_web?user=health_user&password=<password>")) {
			PreparedStatement ps = con.prepareStatement("select * from axisdvr_health");
			for (int i = 0; i < 120; i++) {
				rows.clear();
				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					Map<String, String> row = new HashMap<>();
					for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++)
						row.put(rs.getMetaData().getColumnLabel(c), rs.getString(c));
					rows.put(rs.getString("ip"), row);
				}
				if (updated(rows.get("127.0.0.2"), start) && updated(rows.get("127.0.0.3"), start)
						&& updated(rows.get("dvr-atm003.invalid"), start))
					break;
				Thread.sleep(1000);
			}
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
		assertEquals("2026-11-02T08:15:00Z", good.get("recording_from"));
		assertTrue(good.get("latency").endsWith("ms"));

		Map<String, String> refused = rows.get("127.0.0.3");
		assertTrue(updated(refused, start));
		assertEquals("1", refused.get("status"));
		assertEquals("1", refused.get("login_status"));
		assertNull(refused.get("cam1"));

		Map<String, String> unreachable = rows.get("dvr-atm003.invalid");
		assertTrue(updated(unreachable, start));
		assertEquals("0", unreachable.get("status"));
		assertEquals("", unreachable.get("latency"));

		assertNull(rows.get("127.0.0.4").get("cdate"), "live='N' site was checked");
		assertNull(rows.get("127.0.0.5").get("cdate"), "other dvrname was checked");
	}

	static boolean updated(Map<String, String> row, String start) {
		return row != null && row.get("cdate") != null && row.get("cdate").compareTo(start) >= 0;
	}
}
