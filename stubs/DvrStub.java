// Stand-in for the DVR devices (not the real firmware): one process serving every DVR listed in
// stubs/dvrs.conf, each on its own address and port, answering only the ISAPI calls that
// Axis_dvr and dvrtest make. Run: java -Djava.awt.headless=true stubs/DvrStub.java stubs/dvrs.conf
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class DvrStub {

	public static void main(String[] args) throws IOException {
		for (String line : Files.readAllLines(Paths.get(args[0]))) {
			if (line.trim().isEmpty() || line.startsWith("#"))
				continue;
			String[] f = line.trim().split("\\s+");
			HttpServer server = HttpServer.create(new InetSocketAddress(f[0], Integer.parseInt(f[1])), 0);
			server.createContext("/", ex -> answer(ex, f));
			server.start();
			System.out.println("DVR stand-in on " + f[0] + ":" + f[1]);
		}
	}

	// f: address port user password hddStatus capacity freeSpace recordingDaysAgo lostCameras missingCameras
	static void answer(HttpExchange ex, String[] f) throws IOException {
		String auth = "Basic " + Base64.getEncoder().encodeToString((f[2] + ":" + f[3]).getBytes(StandardCharsets.UTF_8));
		String path = ex.getRequestURI().getPath();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (!auth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
			send(ex, 401, "text/plain", "Unauthorized".getBytes());
		} else if (path.equals("/ISAPI/ContentMgmt/Storage/hdd")) {
			send(ex, 200, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<hddList>\n<hdd>\n<id>1</id>\n"
					+ "<status>" + f[4] + "</status>\n<capacity>" + f[5] + "</capacity>\n<freeSpace>" + f[6]
					+ "</freeSpace>\n</hdd>\n</hddList>\n").getBytes());
		} else if (path.equals("/ISAPI/ContentMgmt/logSearch") && ex.getRequestMethod().equals("POST") && !f[7].equals("-")) {
			// the recording started f[7] days ago at 00:00 UTC; found only inside the searched time span
			Instant start = LocalDate.now(ZoneOffset.UTC).minusDays(Long.parseLong(f[7])).atStartOfDay(ZoneOffset.UTC).toInstant();
			Matcher span = Pattern.compile("<startTime>(.*?)</startTime>\\s*<endTime>(.*?)</endTime>").matcher(body);
			boolean found = span.find() && !start.isBefore(Instant.parse(span.group(1))) && !start.isAfter(Instant.parse(span.group(2)));
			send(ex, 200, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<CMSearchResult>\n<matchList>\n"
					+ (found ? "<searchMatchItem>\n<StartDateTime>" + start + "</StartDateTime>\n</searchMatchItem>\n" : "")
					+ "</matchList>\n</CMSearchResult>\n").getBytes());
		} else if (path.matches("/ISAPI/Streaming/channels/\\d01/picture")
				&& !Arrays.asList(f[9].split(",")).contains(path.substring(26, 27))) {
			List<String> lost = Arrays.asList(f[8].split(","));
			send(ex, 200, "image/jpeg", picture(lost.contains(path.substring(26, 27))));
		} else {
			send(ex, 404, "text/plain", "Not Found".getBytes());
		}
	}

	// A 704x576 camera frame; a camera that lost video shows NO VIDEO where the monitor reads it.
	static byte[] picture(boolean lost) throws IOException {
		BufferedImage img = new BufferedImage(704, 576, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(lost ? Color.BLACK : new Color(90, 110, 130));
		g.fillRect(0, 0, 704, 576);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 20));
		g.drawString(new java.util.Date().toString(), 20, 40);
		if (lost) {
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 44));
			g.drawString("NO VIDEO", 245, 315);
		} else {
			g.setColor(new Color(160, 150, 120));
			g.fillRect(230, 200, 240, 300);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}
}
