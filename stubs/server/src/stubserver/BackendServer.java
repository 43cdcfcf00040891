// Stands in for the shop's backend: an HTTPS server for its host, with a certificate of its own, that
// the app reaches through the stand-in's proxy port (HTTP CONNECT). It answers the service actions,
// takes picture uploads and serves the pictures, the rules page and the update package.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class BackendServer {

	/** The backend's host, which the stand-in's certificate names. */
	public static final String HOST = "api.seller-app.example";
	private static final char[] KEY_PASSWORD = "stand-in".toCharArray();
	private static KeyStore keys;

	private static final String ACTION_PATH = "/shop/v1_0/service.asmx/";
	private static final String UPLOAD_PATH = "/tools/upload_ajax.ashx";
	private static final String RULES_PAGE = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>红包领取规则</title></head>"
			+ "<body><h3>红包领取规则</h3><p>每位车主每天可领取一次店铺红包,红包可在到店消费时抵扣。</p></body></html>";

	private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	private final AtomicInteger uploads = new AtomicInteger();
	private final Shop shop;
	private final HttpsServer server;
	private final ServerSocket proxy;

	private BackendServer(int port) throws IOException {
		shop = new Shop();
		for (String picture : shop.pictures()) {
			// Each seed picture is a generated 48-by-48 PNG of one colour, not a real photograph,
			// so pictures differ only in colour.
			files.put(picture, png(picture));
		}
		files.put("pages/rules.html", RULES_PAGE.getBytes(StandardCharsets.UTF_8));
		// The update package is only a short text body naming its own path, so a download succeeds
		// but the file cannot be installed.
		files.put(shop.packagePath(), ("update package " + shop.packagePath()).getBytes(StandardCharsets.UTF_8));
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		try {
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagers.init(keyStore(), KEY_PASSWORD);
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(keyManagers.getKeyManagers(), null, null);
			server.setHttpsConfigurator(new HttpsConfigurator(tls));
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
		server.createContext("/", this::handle);
		server.setExecutor(executor);
		server.start();
		proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		executor.execute(this::acceptTunnels);
	}

	/** Starts a server with a fresh state from the seed; port 0 takes a free port for its proxy. */
	public static BackendServer start(int port) {
		try {
			return new BackendServer(port);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The proxy port, to give the app as https.proxyPort. */
	public int port() {
		return proxy.getLocalPort();
	}

	public void stop() {
		close(proxy);
		server.stop(0);
		executor.shutdownNow();
	}

	/**
	 * The device's setting that points the app at this stand-in: the JVM's HTTPS proxy is its proxy
	 * port, and its certificate is trusted, as on a phone with it installed.
	 */
	public void setAsProxy() {
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(port()));
		System.setProperty("http.nonProxyHosts", "");
		HttpsURLConnection.setDefaultSSLSocketFactory(clientTls().getSocketFactory());
	}

	private static SSLContext clientTls() {
		try {
			KeyStore trusted = KeyStore.getInstance("PKCS12");
			trusted.load(null, null);
			trusted.setCertificateEntry(HOST, keyStore().getCertificate(HOST));
			TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trust.init(trusted);
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(null, trust.getTrustManagers(), null);
			return tls;
		} catch (IOException | GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The stand-in's key and self-signed certificate for HOST, made once with the JDK's keytool. */
	private static synchronized KeyStore keyStore() throws IOException, GeneralSecurityException {
		if (keys == null) {
			Path file = Files.createTempDirectory("backend-stand-in").resolve("tls.p12");
			String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
			Process process = new ProcessBuilder(keytool, "-genkeypair", "-keystore", file.toString(), "-storetype",
					"PKCS12", "-storepass", new String(KEY_PASSWORD), "-alias", HOST, "-keyalg", "EC", "-dname", "CN=" + HOST,
					"-ext", "SAN=dns:" + HOST, "-validity", "3650").redirectErrorStream(true).start();
			String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			try {
				if (process.waitFor() != 0) {
					throw new IOException("keytool failed: " + output);
				}
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			KeyStore store = KeyStore.getInstance("PKCS12");
			try (InputStream in = Files.newInputStream(file)) {
				store.load(in, KEY_PASSWORD);
			}
			keys = store;
		}
		return keys;
	}

	private void acceptTunnels() {
		while (!proxy.isClosed()) {
			try {
				Socket client = proxy.accept();
				executor.execute(() -> tunnel(client));
			} catch (IOException e) {
				return;
			}
		}
	}

	/** Answers one proxy request: a CONNECT is joined to the HTTPS server, anything else refused. */
	private void tunnel(Socket client) {
		try {
			InputStream in = client.getInputStream();
			StringBuilder head = new StringBuilder();
			int b;
			while (!head.toString().endsWith("\r\n\r\n") && (b = in.read()) >= 0) {
				head.append((char) b);
			}
			OutputStream out = client.getOutputStream();
			if (!head.toString().startsWith("CONNECT ")) {
				out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				close(client);
				return;
			}
			Socket upstream = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort());
			out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			executor.execute(() -> pipe(upstream, client));
			pipe(client, upstream);
		} catch (IOException e) {
			close(client);
		}
	}

	/** Copies one direction of a tunnel until it ends, then closes both ends. */
	private static void pipe(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
		} catch (IOException e) {
			// The other direction closed the sockets.
		} finally {
			close(from);
			close(to);
		}
	}

	private static void close(Closeable closeable) {
		try {
			closeable.close();
		} catch (IOException e) {
			// Already closed.
		}
	}

	/** The content of the last feedback sent with advise, or null. */
	public String lastAdvice() {
		return shop.lastAdvice();
	}

	public static void main(String[] args) {
		BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Backend stand-in for https://" + HOST + "/ through the proxy 127.0.0.1:" + server.port());
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			// Through the tunnel the Host header names the host the app asked for.
			String path = exchange.getRequestURI().getPath();
			String host = exchange.getRequestHeaders().getFirst("Host");
			String base = "https://" + (host == null ? HOST : host) + "/";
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
				// The thumbnail is stored as the same bytes as the upload, with no scaling, so the
				// thumb URL serves the full picture.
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
