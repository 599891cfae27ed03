package backend;

import com.jalnolia.config.AppConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for the object storage (OSS) that the app's OSS client talks to, on AppConfig's OSS
 * endpoint on this machine. It keeps each object as a file, folder/bucket/key: PUT stores the
 * body, GET returns it (404 when there is none). Both path-style (/bucket/key) and host-style
 * (bucket.host/key) addresses are understood.
 */
public class ObjectStorageServer implements HttpHandler {

	private final HttpServer server;

	private final Path folder;

	private ObjectStorageServer(int port, Path folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	/** Starts the server on the port of AppConfig's OSS endpoint, keeping objects in folder. */
	public static ObjectStorageServer start(Path folder) throws IOException {
		return new ObjectStorageServer(new URL(AppConfig.getInstance().getOssHangzhouEndpoint()).getPort(), folder);
	}

	public void stop() {
		server.stop(0);
	}

	/** The file that holds the object; the bucket is the first path segment or the host's first label. */
	public Path objectFile(String bucket, String key) {
		return folder.resolve(bucket).resolve(key);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(1);
		String host = exchange.getRequestHeaders().getFirst("Host").split(":")[0];
		Path file = host.matches("[0-9.]+|localhost") ? folder.resolve(path) : objectFile(host.split("\\.")[0], path);
		if ("PUT".equals(exchange.getRequestMethod())) {
			Files.createDirectories(file.getParent());
			try (InputStream in = exchange.getRequestBody()) {
				Files.copy(in, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			}
			exchange.getResponseHeaders().set("ETag", "\"" + md5(Files.readAllBytes(file)) + "\"");
			exchange.sendResponseHeaders(200, -1);
		} else if (Files.isRegularFile(file)) {
			byte[] body = Files.readAllBytes(file);
			exchange.getResponseHeaders().set("ETag", "\"" + md5(body) + "\"");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		} else {
			byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>NoSuchKey</Code><Message>"
					+ "The specified key does not exist.</Message><RequestId>0</RequestId><HostId>" + host
					+ "</HostId></Error>").getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "application/xml");
			exchange.sendResponseHeaders(404, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	private static String md5(byte[] data) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				hex.append(String.format("%02X", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
