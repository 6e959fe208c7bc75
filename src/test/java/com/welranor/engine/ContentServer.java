/*
 * The constructor binds a free loopback port and starts a daemon accept thread, which hands each
 * connection to its own thread running serve. serve reads the request line and headers, takes a
 * start offset from a Range header, writes a 200 or 206 header and streams the file from that
 * offset in 4096-byte blocks. Each response reads the flags while it runs, so a test sets them
 * before the client connects, and the first response clears dropFirstResponse. Closing the server
 * socket makes accept throw, which ends the accept loop.
 */
package com.welranor.engine;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A course content server on loopback for the tests: serves the files of a folder with
 * Accept-Ranges, answers Range requests (or ignores them), and can drop the first response halfway
 * or send slowly.
 */
final class ContentServer implements AutoCloseable {
	final File root;
	/**
	 * Records every Range header received, even when ignoreRanges leaves the offset at 0, so tests
	 * can count resume requests.
	 */
	final List<String> ranges = new CopyOnWriteArrayList<>();
	volatile boolean dropFirstResponse, ignoreRanges;
	volatile long slowMillisPerBlock;
	private final ServerSocket socket;

	ContentServer(File root) throws IOException {
		this.root = root;
		socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() -> {
			while (!socket.isClosed()) {
				try {
					Socket client = socket.accept();
					new Thread(() -> serve(client)).start();
				} catch (IOException closed) {
					return;
				}
			}
		});
		accept.setDaemon(true);
		accept.start();
	}

	String url() {
		return "http://127.0.0.1:" + socket.getLocalPort() + "/";
	}

	private void serve(Socket client) {
		try (Socket connection = client) {
			BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.ISO_8859_1));
			String path = in.readLine().split(" ")[1];
			long from = 0;
			for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
				if (header.toLowerCase().startsWith("range: bytes=")) {
					ranges.add(header);
					// Takes the number between "bytes=" and the dash, so "Range: bytes=25000-"
					// gives 25000; any end after the dash is ignored and the file is sent to its
					// end.
					if (!ignoreRanges) from = Long.parseLong(header.substring(13, header.indexOf('-')));
				}
			}
			File file = new File(root, path);
			OutputStream out = connection.getOutputStream();
			if (!file.isFile()) {
				out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				return;
			}
			// The remaining length from the offset: a 50000-byte file asked from 25000 is answered
			// with Content-Length 25000.
			long length = file.length() - from;
			out.write(((from > 0 ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n") + "Accept-Ranges: bytes\r\nContent-Length: "
					+ length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			boolean drop = dropFirstResponse;
			dropFirstResponse = false;
			try (RandomAccessFile data = new RandomAccessFile(file, "r")) {
				data.seek(from);
				byte[] block = new byte[4096];
				long sent = 0;
				for (int read; (read = data.read(block)) > 0; sent += read) {
					// For a 50000-byte file the half is 25000. After seven blocks 28672 bytes have
					// gone out, so the check before the eighth block stops the response mid-file.
					if (drop && sent >= length / 2) {
						out.flush();
						// A linger time of 0 makes the close reset the connection, so the client
						// sees an abrupt failure instead of a clean end of stream.
						connection.setSoLinger(true, 0);
						return;
					}
					out.write(block, 0, read);
					if (slowMillisPerBlock > 0) {
						out.flush();
						Thread.sleep(slowMillisPerBlock);
					}
				}
			}
			out.flush();
		} catch (IOException | InterruptedException | RuntimeException e) {
			// the client went away: nothing to answer
		}
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}
}
