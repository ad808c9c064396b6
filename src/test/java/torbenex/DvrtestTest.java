package torbenex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

// Runs against the DVR stand-in at 127.0.0.1:81 that run.sh starts (stubs/dvrs.conf).
class DvrtestTest {

	@Test
	void printsReportOfOneDvr() {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setProperty("dvr.ip", "127.0.0.1");
		System.setOut(new PrintStream(buf, true));
		try {
			dvrtest.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String report = buf.toString();
		out.print(report);
		assertTrue(report.contains("Status=ok\n"));
		assertTrue(report.contains("capacity=3815447\n"));
		assertTrue(report.contains("freeSpace=2048000\n"));
		assertTrue(report.contains("StartDateTime=2026-09-14T21:30:00Z\n"));
		assertTrue(report.contains("Camera1 is OK\nCamera2 not working\nCamera3 is OK\n"));
	}
}
