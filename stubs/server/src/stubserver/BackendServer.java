// Stands in for the shop's backend: an HTTP server that the app reaches as its proxy. It answers
// the service actions, takes picture uploads and serves the pictures, the rules page and the
// update package.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class BackendServer {

	private static final String ACTION_PATH = "/shop/v1_0/service.asmx/";
	private static final String UPLOAD_PATH = "/tools/upload_ajax.ashx";
	private static final String RULES_PAGE = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>红包领取规则</title></head>"
			+ "<body><h3>红包领取规则</h3><p>每位车主每天可领取一次店铺红包,红包可在到店消费时抵扣。</p></body></html>";

	private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	private final AtomicInteger uploads = new AtomicInteger();
	private final Shop shop;
	private final HttpServer server;

	private BackendServer(int port) throws IOException {
		shop = new Shop();
		for (String picture : shop.pictures()) {
			files.put(picture, png(picture));
		}
		files.put("pages/rules.html", RULES_PAGE.getBytes(StandardCharsets.UTF_8));
		files.put(shop.packagePath(), ("update package " + shop.packagePath()).getBytes(StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(executor);
		server.start();
	}

	/** Starts a server with a fresh state from the seed; port 0 takes a free port. */
	public static BackendServer start(int port) {
		try {
			return new BackendServer(port);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** The content of the last feedback sent with advise, or null. */
	public String lastAdvice() {
		return shop.lastAdvice();
	}

	public static void main(String[] args) {
		BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Backend stand-in on 127.0.0.1:" + server.port());
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			// As a proxy the server gets absolute request URIs; the Host header names the host the app asked for.
			String path = exchange.getRequestURI().getPath();
			String host = exchange.getRequestHeaders().getFirst("Host");
			String base = "http://" + (host == null ? "127.0.0.1:" + port() : host) + "/";
			if (path.startsWith(ACTION_PATH)) {
				Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				JsonObject answer = shop.call(path.substring(ACTION_PATH.length()), form, base);
				send(exchange, 200, "application/json; charset=utf-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
			} else if (path.equals(UPLOAD_PATH)) {
				JsonObject answer = upload(exchange, base);
				send(exchange, 200, "application/json; charset=utf-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
			} else {
				byte[] body = files.get(path.substring(1));
				if (body == null) {
					send(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
				} else {
					send(exchange, 200, contentType(path), body);
				}
			}
		} finally {
			exchange.close();
		}
	}

	/** Stores every file part of a multipart/form-data upload and answers with the first one's URLs. */
	private JsonObject upload(HttpExchange exchange, String base) throws IOException {
		JsonObject answer = new JsonObject();
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		int at = contentType == null ? -1 : contentType.indexOf("boundary=");
		byte[] body = exchange.getRequestBody().readAllBytes();
		if (!"action=image".equals(exchange.getRequestURI().getQuery()) || at < 0) {
			answer.addProperty("status", "0");
			answer.addProperty("msg", "不支持的上传请求");
			return answer;
		}
		String boundary = contentType.substring(at + 9).split(";")[0].replace("\"", "").trim();
		byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		// The first delimiter has no leading CRLF; searching from -2 lets one pattern find them all.
		int pos = indexOf(body, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), 0) - 2;
		while (pos >= -2) {
			int start = pos + delimiter.length;
			if (start + 1 >= body.length || body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = indexOf(body, delimiter, headerEnd);
			if (headerEnd < 0 || next < 0) {
				break;
			}
			String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
			String fileName = headerValue(headers, "filename=\"");
			if (fileName != null) {
				byte[] content = Arrays.copyOfRange(body, headerEnd + 4, next);
				int dot = fileName.lastIndexOf('.');
				String ext = dot < 0 ? ".jpg" : fileName.substring(dot);
				String name = "upload/u" + uploads.incrementAndGet();
				files.put(name + ext, content);
				files.put(name + "_thumb" + ext, content);
				if (!answer.has("path")) {
					answer.addProperty("status", "1");
					answer.addProperty("msg", "上传文件成功");
					answer.addProperty("name", fileName);
					answer.addProperty("path", base + name + ext);
					answer.addProperty("size", "" + content.length);
					answer.addProperty("thumb", base + name + "_thumb" + ext);
				}
			}
			pos = next;
		}
		if (!answer.has("path")) {
			answer.addProperty("status", "0");
			answer.addProperty("msg", "没有上传文件");
		}
		return answer;
	}

	private static String headerValue(String headers, String key) {
		int at = headers.indexOf(key);
		return at < 0 ? null : headers.substring(at + key.length(), headers.indexOf('"', at + key.length()));
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			int j = 0;
			while (j < pattern.length && data[i + j] == pattern[j]) {
				j++;
			}
			if (j == pattern.length) {
				return i;
			}
		}
		return -1;
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			if (!pair.isEmpty()) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String contentType(String path) {
		if (path.endsWith(".png")) {
			return "image/png";
		} else if (path.endsWith(".jpg") || path.endsWith(".jpeg")) {
			return "image/jpeg";
		} else if (path.endsWith(".html")) {
			return "text/html; charset=utf-8";
		} else if (path.endsWith(".apk")) {
			return "application/vnd.android.package-archive";
		}
		return "application/octet-stream";
	}

	/** A small valid PNG of one colour, taken from the path so that pictures differ. */
	private static byte[] png(String path) throws IOException {
		int size = 48;
		int rgb = path.hashCode() & 0xffffff;
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		try (DeflaterOutputStream deflater = new DeflaterOutputStream(pixels)) {
			for (int y = 0; y < size; y++) {
				deflater.write(0);
				for (int x = 0; x < size; x++) {
					deflater.write(rgb >> 16);
					deflater.write(rgb >> 8);
					deflater.write(rgb);
				}
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream headerData = new DataOutputStream(header);
		headerData.writeInt(size);
		headerData.writeInt(size);
		headerData.write(new byte[] { 8, 2, 0, 0, 0 });
		chunk(png, "IHDR", header.toByteArray());
		chunk(png, "IDAT", pixels.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream chunk = new DataOutputStream(out);
		byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(data);
		chunk.writeInt(data.length);
		chunk.write(typeBytes);
		chunk.write(data);
		chunk.writeInt((int) crc.getValue());
	}
}
