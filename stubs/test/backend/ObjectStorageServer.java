package backend;

import com.jalnolia.config.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Stand-in for the object storage (OSS) that the app's OSS client talks to, on AppConfig's OSS
 * endpoint on this machine. It keeps each object as a file, folder/bucket/key: PUT stores the
 * body and answers its ETag, GET returns it (404 when there is none). Both path-style
 * (/bucket/key) and host-style (bucket.host/key) addresses are understood. It speaks plain
 * HTTP/1.1 itself, one request a connection, since the client reads the header "ETag" by its exact
 * spelling.
 */
public class ObjectStorageServer {

	private final ServerSocket server;

	private final Path folder;

	private ObjectStorageServer(int port, Path folder) throws IOException {
		this.folder = folder;
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread acceptor = new Thread(() -> {
			while (!server.isClosed()) {
				try (Socket socket = server.accept()) {
					handle(socket.getInputStream(), socket.getOutputStream());
				} catch (IOException e) {
					// the server was stopped, or the client went away
				}
			}
		}, "object-storage");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/** Starts the server on the port of AppConfig's OSS endpoint, keeping objects in folder. */
	public static ObjectStorageServer start(Path folder) throws IOException {
		return new ObjectStorageServer(new URL(AppConfig.getInstance().getOssHangzhouEndpoint()).getPort(), folder);
	}

	public void stop() {
		try {
			server.close();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The file that holds the object. */
	public Path objectFile(String bucket, String key) {
		return folder.resolve(bucket).resolve(key);
	}

	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != -1 && c != '\n'; ) {
			if (c != '\r') {
				line.write(c);
			}
		}
		return line.toString("UTF-8");
	}

	private void handle(InputStream in, OutputStream out) throws IOException {
		String[] request = line(in).split(" ");
		Map<String, String> headers = new HashMap<>();
		for (String header; !(header = line(in)).isEmpty(); ) {
			headers.put(header.substring(0, header.indexOf(':')).toLowerCase(), header.substring(header.indexOf(':') + 1).trim());
		}
		String path = request[1].split("\\?")[0].substring(1);
		String host = headers.getOrDefault("host", "127.0.0.1").split(":")[0];
		Path file = host.matches("[0-9.]+|localhost") ? folder.resolve(path) : objectFile(host.split("\\.")[0], path);
		byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
		String status = "200 OK";
		// Unlike the OSS service, every method but PUT is answered here as a GET, so a DELETE
		// leaves the object in place and a HEAD gets the body back; no request signature is
		// checked.
		if ("PUT".equals(request[0])) {
			Files.createDirectories(file.getParent());
			Files.write(file, body);
			body = new byte[0];
		} else if (Files.isRegularFile(file)) {
			body = Files.readAllBytes(file);
		} else {
			status = "404 Not Found";
			body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>NoSuchKey</Code><Message>The specified key"
					+ " does not exist.</Message><RequestId>0</RequestId><HostId>" + host + "</HostId></Error>")
					.getBytes(StandardCharsets.UTF_8);
		}
		String etag = Files.isRegularFile(file) ? "ETag: \"" + DigestUtils.md5Hex(Files.readAllBytes(file)).toUpperCase() + "\"\r\n" : "";
		out.write(("HTTP/1.1 " + status + "\r\n" + etag + "Content-Length: " + body.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		out.write(body);
		out.flush();
	}
}
