/*
 * Keeps at most one live socket to the room server in connection, and each Connection owns its
 * socket, send queue and two daemon threads. isConnected, sendPacket, removePacket, disconnect and
 * the swap in open lock on this object, while connectLock keeps a caller's connect() and the retry
 * loop in dropped from both opening sockets. A reader thread always ends by calling dropped, which
 * acts only while its Connection is still current, so disconnect() leads to no retries. The
 * constructor stores itself as the shared instance, so it must run before getInstance is used.
 */
package com.lanvibex.tcp;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talvedex.packet.TCPRequest;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Room server connection. Each packet is one UTF-8 line {"command":int,"content":{...}}.
 * Packets are queued for a writer thread, so sendPacket never blocks; a reader thread parses
 * incoming lines. Listeners are always called on the main thread. A dropped connection is
 * reported as COLSED and RECONNECTING, then retried, ending in OPENED + RECONNECTSUCCESS or in
 * RECONNECTFAILED.
 */
public class TCPNetwork {
	private static final String TAG = "TCPNetwork";
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int RECONNECT_TIMES = 3;
	private static final int RECONNECT_DELAY = 3000;

	/**
	 * 请求包的命令号
	 */
	private static final Map<Class<?>, Integer> COMMANDS = new HashMap<Class<?>, Integer>();
	static {
		// Keys are exact runtime classes, looked up with getClass(), so a subclass of one of these
		// has no command and sendPacket refuses it.
		COMMANDS.put(TCPRequest.REQAuthPacket.class, 999);
		COMMANDS.put(TCPRequest.REQEnterRoomPacket.class, 1000);
		COMMANDS.put(TCPRequest.REQExitRoomPacket.class, 1001);
		COMMANDS.put(TCPRequest.REQBidPacket.class, 1005);
		COMMANDS.put(TCPRequest.REQRoomHistoryPacket.class, 1011);
		COMMANDS.put(TCPRequest.RoomChatPacket.class, 102);
	}

	/**
	 * Null until a TCPNetwork is built; the last one built wins.
	 */
	private static TCPNetwork instance;

	private final String host;
	private final int port;
	private final Gson gson = new Gson();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<TCPConnectionListener> connectionListeners = new CopyOnWriteArrayList<TCPConnectionListener>();
	private final List<TCPPacketListener> packetListeners = new CopyOnWriteArrayList<TCPPacketListener>();
	/**
	 * Serialises the blocking connects of connect() and of the reconnect loop.
	 */
	private final Object connectLock = new Object();
	/**
	 * Null when not connected; read and written under this object's lock.
	 */
	private Connection connection;
	/**
	 * Set by a drop and cleared by disconnect(), which makes the retry loop stop at its next
	 * check.
	 */
	private volatile boolean reconnecting = false;

	public static TCPNetwork getInstance() {
		return instance;
	}

	public TCPNetwork(String host, int port) {
		instance = this;
		this.host = host;
		this.port = port;
	}

	public void addConnectionListener(TCPConnectionListener listener) {
		connectionListeners.add(listener);
	}

	public void addPacketListener(TCPPacketListener listener) {
		packetListeners.add(listener);
	}

	public synchronized boolean isConnected() {
		return connection != null;
	}

	/**
	 * Blocking; call it from a worker thread. Fires OPENED when a new connection is made.
	 */
	public boolean connect() {
		// Checking inside connectLock means a connection just made by the retry loop is reused
		// instead of opening a second socket.
		synchronized (connectLock) {
			if (isConnected()) {
				return true;
			}
			if (!open()) {
				return false;
			}
		}
		postEvent(TCPConnectionListener.OPENED);
		return true;
	}

	public void disconnect() {
		Connection conn;
		synchronized (this) {
			reconnecting = false;
			conn = connection;
			connection = null;
		}
		if (conn != null) {
			conn.close();
			postEvent(TCPConnectionListener.COLSED);
		}
	}

	/**
	 * Queues a request packet for the writer thread. False when not connected.
	 */
	public synchronized boolean sendPacket(Object packet) {
		// A class missing from COMMANDS is refused here because the writer thread could not map it
		// to a command number.
		if (connection == null || !COMMANDS.containsKey(packet.getClass())) {
			return false;
		}
		// The queue has no set capacity, so offer returns true; the packet is written later and
		// onPacketSent reports it after the flush.
		return connection.queue.offer(packet);
	}

	/**
	 * Takes a chat packet out of the send queue if it has not been written yet.
	 */
	public synchronized boolean removePacket(TCPRequest.RoomChatPacket packet) {
		// Returns false once the writer has taken the packet off the queue.
		return connection != null && connection.queue.remove(packet);
	}

	private boolean open() {
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
			// The Connection is stored before its threads start, so a reader that fails at once
			// still finds itself current in dropped.
			Connection conn = new Connection(socket);
			synchronized (this) {
				connection = conn;
			}
			conn.start();
			return true;
		} catch (IOException e) {
			Log.w(TAG, "connect " + host + ":" + port + " failed: " + e);
			try {
				socket.close();
			} catch (IOException ignored) {
			}
			return false;
		}
	}

	/**
	 * Runs on the reader thread of a connection that was lost without disconnect().
	 */
	private void dropped(Connection conn) {
		synchronized (this) {
			// A reader of a connection already replaced, or closed by disconnect(), returns here
			// with no events and no retries.
			if (connection != conn) {
				return;
			}
			connection = null;
			reconnecting = true;
		}
		conn.close();
		postEvent(TCPConnectionListener.COLSED);
		postEvent(TCPConnectionListener.RECONNECTING);
		// Each try sleeps 3000 ms and may then block up to 10000 ms in open, so RECONNECTFAILED
		// can come as late as 3 × 13000 = 39000 ms after the drop.
		for (int i = 0; i < RECONNECT_TIMES; i++) {
			try {
				Thread.sleep(RECONNECT_DELAY);
			} catch (InterruptedException e) {
				return;
			}
			synchronized (connectLock) {
				if (!reconnecting) {
					return;
				}
				// connect() may have opened a connection in the meantime
				boolean opened = !isConnected() && open();
				// When connect() made the connection meanwhile, it already posted OPENED, so only
				// RECONNECTSUCCESS follows.
				if (isConnected()) {
					reconnecting = false;
					if (opened) {
						postEvent(TCPConnectionListener.OPENED);
					}
					postEvent(TCPConnectionListener.RECONNECTSUCCESS);
					return;
				}
			}
		}
		reconnecting = false;
		postEvent(TCPConnectionListener.RECONNECTFAILED);
	}

	/**
	 * Posts keep their order on the main looper, so listeners see COLSED before RECONNECTING.
	 */
	private void postEvent(final int event) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (TCPConnectionListener listener : connectionListeners) {
					listener.onConnectionEvent(event);
				}
			}
		});
	}

	private void postPacket(final Packet packet, final boolean received) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (TCPPacketListener listener : packetListeners) {
					if (received) {
						listener.onPacketRecviced(packet, gson);
					} else {
						listener.onPacketSent(packet, gson);
					}
				}
			}
		});
	}

	private class Connection {
		final Socket socket;
		final BufferedReader reader;
		final Writer writer;
		final LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<Object>();
		final Thread readThread;
		final Thread writeThread;

		Connection(Socket socket) throws IOException {
			this.socket = socket;
			reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
			readThread = new Thread(new Runnable() {
				@Override
				public void run() {
					read();
				}
			}, "TCPNetwork-read");
			writeThread = new Thread(new Runnable() {
				@Override
				public void run() {
					write();
				}
			}, "TCPNetwork-write");
			readThread.setDaemon(true);
			writeThread.setDaemon(true);
		}

		void start() {
			readThread.start();
			writeThread.start();
		}

		void close() {
			// The interrupt ends the writer's take(), and closing the socket makes the reader's
			// readLine fail, which brings it to dropped.
			writeThread.interrupt();
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}

		void read() {
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					// A line that is not a JSON object, or lacks command or content, throws here
					// and ends the reader, and the connection is then handled as dropped.
					JsonObject json = JsonParser.parseString(line).getAsJsonObject();
					postPacket(new Packet(json.get("command").getAsInt(), json.get("content").toString()), true);
				}
			} catch (Exception e) {
				Log.w(TAG, "read: " + e);
			}
			dropped(this);
		}

		void write() {
			try {
				while (true) {
					Object packet = queue.take();
					int command = COMMANDS.get(packet.getClass());
					JsonObject json = new JsonObject();
					json.addProperty("command", command);
					json.add("content", gson.toJsonTree(packet));
					// Gson escapes newlines inside strings, so the only raw newline is the
					// terminator the reader splits lines on.
					writer.write(gson.toJson(json) + "\n");
					writer.flush();
					postPacket(new Packet(command, json.get("content").toString()), false);
				}
			} catch (InterruptedException e) {
				// closed
			} catch (IOException e) {
				Log.w(TAG, "write: " + e);
				// the reader sees the closed socket and reports the drop
				try {
					socket.close();
				} catch (IOException ignored) {
				}
			}
		}
	}
}
