/*
 * Stand-in for the font shop server, which can't be had here: a small HTTP server on a loopback
 * port that answers every request with the shop-list file it is given, one entry a line with the
 * fields label, label_ko, action, uri, type, flag, package, class, extra, mimetype split by tabs
 * ("null" for none). Run: java stubs/server/shop/ShopServer.java FILE PORT
 */
package shop;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ShopServer implements Runnable {
	private final ServerSocket mSocket;
	private final Path mFile;

	public ShopServer(Path _file, int _port) throws IOException {
		mFile = _file;
		mSocket = new ServerSocket(_port, 50, InetAddress.getLoopbackAddress());
	}

	public int getPort() {
		return mSocket.getLocalPort();
	}

	public void close() throws IOException {
		mSocket.close();
	}

	public void run() {
		while (!mSocket.isClosed()) {
			try (Socket socket = mSocket.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
				for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
				}
				byte[] body = Files.readAllBytes(mFile);
				OutputStream out = socket.getOutputStream();
				out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain; charset=UTF-8\r\nContent-Length: "
						+ body.length + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
				out.write(body);
			} catch (IOException e) {
				// closed
			}
		}
	}

	public static void main(String[] args) throws IOException {
		ShopServer server = new ShopServer(Paths.get(args[0]), Integer.parseInt(args[1]));
		System.out.println("shop list " + args[0] + " served on 127.0.0.1:" + server.getPort());
		server.run();
	}
}
