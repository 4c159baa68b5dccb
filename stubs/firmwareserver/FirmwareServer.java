/*
 * A stand-in for the firmware server, which is not here: a plain web folder on 127.0.0.1. It
 * serves the files of the folder it is given, so Update.txt (the list the firmware page reads,
 * one file name a line) and the firmware files are files in that folder. The JDK's HTTP server
 * does the work.
 */
package firmwareserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class FirmwareServer {

	private final HttpServer server;

	/** Serves the folder's files on a free port of 127.0.0.1; a missing file is 404. */
	public FirmwareServer(Path folder) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1));
			if (Files.isRegularFile(file)) {
				byte[] body = Files.readAllBytes(file);
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			} else
				exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
	}

	/** The folder's address, to which a file's name is added. */
	public String address() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}
}
