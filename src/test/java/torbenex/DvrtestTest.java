package torbenex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.LocalDate;
import java.time.ZoneOffset;

import org.junit.jupiter.api.Test;

// Runs against the DVR stand-ins at 127.0.0.1:81 and 127.0.0.7:81 that run.sh starts (stubs/dvrs.conf).
class DvrtestTest {

	@Test
	void printsReportOfOneDvr() {
		String report = report("127.0.0.1");
		assertTrue(report.contains("Status=ok\n"));
		assertTrue(report.contains("capacity=3815447\n"));
		assertTrue(report.contains("freeSpace=2048000\n"));
		// The date is 90 days back at 00:00 UTC, worked out from today so the test holds on any
		// day.
		assertTrue(report.contains("StartDateTime=" + LocalDate.now(ZoneOffset.UTC).minusDays(90) + "T00:00:00Z\n"));
		assertTrue(report.contains("Camera1 is OK\nCamera2 not working\nCamera3 is OK\n"));
	}

	// camera 3 gives no snapshot and the log search fails: the report still ends with each camera
	@Test
	void reportsCameraWithoutSnapshot() {
		String report = report("127.0.0.7");
		assertTrue(report.contains("Status=ok\n"));
		assertTrue(report.contains("Camera1 is OK\nCamera2 is OK\nCamera3 not working\n"));
	}

	static String report(String ip) {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setProperty("dvr.ip", ip);
		System.setOut(new PrintStream(buf, true));
		// The system property stays set after the call, and System.out is restored in finally even
		// if main throws.
		try {
			dvrtest.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// The captured report is echoed to the real stdout so it shows in the test log.
		out.print(buf);
		return buf.toString();
	}
}
