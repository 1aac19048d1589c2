package jp.selvedex.mbg.appradio.contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Stand-in for the additional-file content server (compatible-apps XML and icons, DeviceInfo XML):
 * a plain HTTP server on 127.0.0.1 that answers GET /a/b with the file a/b of one folder, else 404.
 * Point the app at it with the system property appradio.fileserver=http://127.0.0.1:PORT/ (ScreenInfo).
 */
public class ContentServer {
	private final File mRoot;
	private HttpServer mServer;

	public ContentServer(File root) {
		mRoot = root;
	}

	/** Starts serving on the given port (0 = any free one) and returns the port. */
	public int start(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				File file = new File(mRoot, exchange.getRequestURI().getPath());
				// Only files inside the folder are served.
				if (!file.isFile() || !file.getCanonicalPath().startsWith(mRoot.getCanonicalPath() + File.separator)) {
					exchange.sendResponseHeaders(404, -1);
					exchange.close();
					return;
				}
				// Last-Modified and If-Modified-Since (304), which the app's list download uses.
				long modified = file.lastModified() / 1000 * 1000;
				String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
				if (since != null && ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli() >= modified) {
					exchange.sendResponseHeaders(304, -1);
					exchange.close();
					return;
				}
				exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(
						ZonedDateTime.ofInstant(Instant.ofEpochMilli(modified), ZoneOffset.UTC)));
				String type = URLConnection.guessContentTypeFromName(file.getName());
				exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
				exchange.sendResponseHeaders(200, file.length());
				OutputStream out = exchange.getResponseBody();
				Files.copy(file.toPath(), out);
				out.close();
			}
		});
		mServer.start();
		return mServer.getAddress().getPort();
	}

	/** The server's base URL, ending with "/". */
	public String getUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
	}

	public void stop() {
		mServer.stop(0);
	}

	/** Runs the server from the command line: ContentServer folder [port]. */
	public static void main(String[] args) throws IOException {
		ContentServer server = new ContentServer(new File(args[0]));
		int port = server.start(args.length > 1 ? Integer.parseInt(args[1]) : 8080);
		System.out.println("Serving " + args[0] + " at http://127.0.0.1:" + port + "/");
	}
}
