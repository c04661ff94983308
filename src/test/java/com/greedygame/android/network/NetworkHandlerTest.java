/*
 * Checks that NetworkHandler.download writes the whole body to the target file when a local
 * HttpServer answers with a chunked body that has no Content-Length.
 */
package com.greedygame.android.network;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkHandlerTest {

	@Test
	public void downloadWithoutContentLengthIsKept() throws Exception {
		// Port 0 takes a free port, and a backlog of 0 leaves the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/unit", exchange -> {
			// A length of 0 makes the body chunked, with no Content-Length header.
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write("chunked unit".getBytes());
			}
		});
		server.start();
		try {
			File out = File.createTempFile("unit", null);
			new NetworkHandler(RuntimeEnvironment.getApplication())
					.download("http://127.0.0.1:" + server.getAddress().getPort() + "/unit", out.getPath(), null);
			assertEquals("chunked unit", new String(Files.readAllBytes(out.toPath())));
		} finally {
			// Stopped in finally, so the server closes even when the download or the assert fails.
			server.stop(0);
		}
	}
}
