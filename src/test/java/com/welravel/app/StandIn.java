/*
 * Tests call start before anything that needs the server, and call push to queue a message for a
 * device.
 */
package com.welravel.app;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;

/** Starts stubs/StandInServer.java once for the test JVM, with the account agent:secret. */
class StandIn
{
	static Path files; // the folder it serves files from

	static synchronized void start() throws Exception
	{
		// files doubles as the started flag, and synchronized keeps two callers from starting two
		// servers.
		if (files != null)
			return;
		files = Files.createTempDirectory("files");
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/StandInServer.java",
			files.toString(), "agent:secret").redirectErrorStream(true).start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		// Blocks until the server's first output line; because errors are merged into that output,
		// a failure line ends up in the exception.
		String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		if (!"ready".equals(line))
			throw new IllegalStateException("stand-in did not start: " + line);
	}

	/** Queues a push message for a device, as the server's side does. */
	static void push(String device, String page, String alert) throws Exception
	{
		// Only alert is encoded, so device and page must already be URL-safe.
		new URL("http://server.example/push?devi=" + device + "&page=" + page + "&alert=" + URLEncoder.encode(alert, "UTF-8"))
			.openStream().close();
	}
}
