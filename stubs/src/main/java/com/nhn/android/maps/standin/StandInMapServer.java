/*
 * Stand-in for the map server, which cannot be reached here: a small HTTP/1.1 server on 127.0.0.1
 * and a free port. It is written on a plain ServerSocket rather than the JDK's
 * com.sun.net.httpserver, because the SDK's client finds the body length only in a header spelt
 * exactly "Content-Length", and the JDK server writes "Content-length". It answers, in the formats
 * the map SDK parses:
 *  - the version request (.../map/visMapInfo.xml), naming itself as the tile host;
 *  - tiles (/t256/..., /t512/... and the legacy .../zz/../../xxxxx-yyyyy.png form): a plain PNG,
 *    one solid colour chosen from z/x/y, so that a moved map shows it;
 *  - reverse geocoding (.../map/searchCoordToAddr.xml?coord=lng,lat), from the areas in
 *    areas.txt beside this class, or an error element for a point outside them.
 * An app points the SDK at it with ServerConfig.openApiHost = server.hostAndPort() (key mode).
 */
package com.nhn.android.maps.standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class StandInMapServer implements Runnable {

	private static final Pattern TILE = Pattern.compile("^/t(?:256|512)/[^/]+/\\d+/\\d+/(\\d+)/(\\d+)/(\\d+)(?:/.*)?$");
	private static final Pattern LEGACY_TILE = Pattern.compile("/(\\d{2})/\\d{5}-\\d{5}/\\d{5}-\\d{5}/(\\d{5})-(\\d{5})\\.(?:png|jpg)$");
	private static final Pattern COORD = Pattern.compile("(?:^|&)coord=([-0-9.]+),([-0-9.]+)");
	private static final String[] LAYERS = { "bl_vc_hb", "bl_st_bg", "ol_st_hb", "ol_bc_hb", "ol_pn_rd" };

	private final ServerSocket server;
	private final ExecutorService workers = Executors.newFixedThreadPool(4);
	private final List<String[]> areas = new ArrayList<String[]>();
	/** Every request served, as "GET path?query", in order. */
	public final List<String> served = Collections.synchronizedList(new ArrayList<String>());
	/** When set, the version request is answered with this error code and message. */
	public volatile String[] versionError;

	public StandInMapServer() throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(
				StandInMapServer.class.getResourceAsStream("areas.txt"), "UTF-8"));
		try {
			for (String line; (line = in.readLine()) != null; ) {
				if (!line.startsWith("#") && line.trim().length() > 0) {
					areas.add(line.split("\\s*\\|\\s*"));
				}
			}
		} finally {
			in.close();
		}
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(this, "StandInMapServer");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public String hostAndPort() {
		return "127.0.0.1:" + server.getLocalPort();
	}

	public void stop() throws IOException {
		server.close();
		workers.shutdownNow();
	}

	@Override
	public void run() {
		while (!server.isClosed()) {
			try {
				final Socket socket = server.accept();
				workers.execute(new Runnable() {
					@Override
					public void run() {
						try {
							handle(socket);
						} catch (IOException ignored) {
							// the client went away
						}
					}
				});
			} catch (IOException closed) {
				return;
			}
		}
	}

	/** Tile requests served so far. */
	public int tilesServed() {
		int tiles = 0;
		synchronized (served) {
			for (String request : served) {
				if (tileOf(request.substring(request.indexOf(' ') + 1).split("\\?")[0]) != null) {
					tiles++;
				}
			}
		}
		return tiles;
	}

	/** Answers one request, then closes the connection. */
	void handle(Socket socket) throws IOException {
		try {
			InputStream in = socket.getInputStream();
			String[] requestLine = readLine(in).split(" ");
			while (readLine(in).length() > 0) {
				// headers are not needed
			}
			String target = requestLine.length > 1 ? requestLine[1] : "/";
			int q = target.indexOf('?');
			String path = q < 0 ? target : target.substring(0, q);
			String query = q < 0 ? "" : target.substring(q + 1);
			served.add(requestLine[0] + " " + target);
			int[] tile = tileOf(path);
			OutputStream out = socket.getOutputStream();
			if (path.endsWith("/map/visMapInfo.xml")) {
				reply(out, "200 OK", "text/xml; charset=UTF-8", versionXml().getBytes("UTF-8"));
			} else if (path.endsWith("/map/searchCoordToAddr.xml")) {
				reply(out, "200 OK", "text/xml; charset=UTF-8", placemarkXml(query).getBytes("UTF-8"));
			} else if (tile != null) {
				reply(out, "200 OK", "image/png", solidPng(256, colourOf(tile[0], tile[1], tile[2])));
			} else {
				reply(out, "404 Not Found", "text/plain", "not found".getBytes("UTF-8"));
			}
		} finally {
			socket.close();
		}
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		for (int c; (c = in.read()) != -1 && c != '\n'; ) {
			if (c != '\r') {
				line.append((char) c);
			}
		}
		return line.toString();
	}

	private static int[] tileOf(String path) {
		Matcher m = TILE.matcher(path);
		if (!m.matches()) {
			m = LEGACY_TILE.matcher(path);
			if (!m.find()) {
				return null;
			}
		}
		return new int[] { Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)) };
	}

	/** One colour per tile: neighbours and zoom levels differ, and all stay mid-bright. */
	public static int colourOf(int z, int x, int y) {
		int r = 60 + (x * 67 + z * 29) % 160;
		int g = 60 + (y * 97 + z * 13) % 160;
		int b = 60 + ((x + y) * 53 + z * 71) % 160;
		return (r << 16) | (g << 8) | b;
	}

	private String versionXml() {
		String[] error = versionError;
		if (error != null) {
			return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<result><error_code>" + error[0]
					+ "</error_code><message>" + error[1] + "</message></result>\n";
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<result>");
		xml.append("<host>").append(hostAndPort()).append("</host>");
		xml.append("<path_256>/t256</path_256><path_512>/t512</path_512>");
		xml.append("<path_legacy_256>/l256</path_legacy_256><path_legacy_512>/l512</path_legacy_512>");
		xml.append("<last_version>1</last_version>");
		for (String layer : LAYERS) {
			xml.append("<layer><name>").append(layer).append("</name><desc>").append(layer)
					.append("</desc><baseLayer>").append(layer).append("</baseLayer><format>png</format><legacy_path>/")
					.append(layer).append("</legacy_path></layer>");
		}
		return xml.append("</result>\n").toString();
	}

	private String placemarkXml(String query) throws IOException {
		Matcher m = COORD.matcher(URLDecoder.decode(query, "UTF-8"));
		if (m.find()) {
			double lng = Double.parseDouble(m.group(1));
			double lat = Double.parseDouble(m.group(2));
			for (String[] area : areas) {
				String[] box = area[0].split("\\s+");
				if (lng >= Double.parseDouble(box[0]) && lat >= Double.parseDouble(box[1])
						&& lng < Double.parseDouble(box[2]) && lat < Double.parseDouble(box[3])) {
					return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<result><item><do>" + area[1] + "</do><si>" + area[2]
							+ "</si><dong>" + area[3] + "</dong><longitude>" + lng + "</longitude><latitude>" + lat
							+ "</latitude></item></result>\n";
				}
			}
			return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<result><error_code>210</error_code><message>no address at "
					+ lng + "," + lat + "</message></result>\n";
		}
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<result><error_code>100</error_code><message>coord is missing</message></result>\n";
	}

	private static void reply(OutputStream out, String status, String type, byte[] body) throws IOException {
		String head = "HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
				+ "\r\nConnection: close\r\n\r\n";
		out.write(head.getBytes("US-ASCII"));
		out.write(body);
		out.flush();
	}

	/** A size×size PNG (8-bit RGB) of one colour. */
	static byte[] solidPng(int size, int rgb) throws IOException {
		byte[] raw = new byte[size * (1 + 3 * size)];
		for (int row = 0, i = 0; row < size; row++) {
			raw[i++] = 0;
			for (int col = 0; col < size; col++) {
				raw[i++] = (byte) (rgb >> 16);
				raw[i++] = (byte) (rgb >> 8);
				raw[i++] = (byte) rgb;
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		while (!deflater.finished()) {
			zipped.write(buffer, 0, deflater.deflate(buffer));
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(png);
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream(header);
		h.writeInt(size);
		h.writeInt(size);
		h.write(new byte[] { 8, 2, 0, 0, 0 });
		chunk(out, "IHDR", header.toByteArray());
		chunk(out, "IDAT", zipped.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		byte[] name = type.getBytes("US-ASCII");
		CRC32 crc = new CRC32();
		crc.update(name);
		crc.update(data);
		out.writeInt(data.length);
		out.write(name);
		out.write(data);
		out.writeInt((int) crc.getValue());
	}
}
