/*
 * Sends one request over a fresh TCP connection and delivers a single reply to a CallBack0,
 * posting most callbacks through the Handler. run resolves the server address and caches it in
 * static fields, connects, and writes the buffer. It then either reports result code 0 at once
 * (reType -1) or calls getInfo. getInfo scans for a 0xAA header byte, reads a 5-byte title holding
 * the length, reads the JSON reply and dispatches on ResultCode and reType. Each instance serves
 * one request.
 */
package com.tellelia.app.net;

import android.os.Handler;
import android.os.Message;

import com.tellelia.app.util.App;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import org.json.JSONObject;

public final class RS<T> implements Runnable {
	private Handler handler;
	private static byte headerMarker = (byte) 0xAA;
	private byte[] buffer = null;
	private Socket socket = null;
	private InputStream inStream;
	private OutputStream outStream;
	private CallBack0<T> callBack = null;
	private boolean isStop = false;
	private int soTimeout;
	private int reType;

	private long curTim;

	/**
	 * Forgets the cached address so the next run resolves App.SERVER_IP again.
	 */
	public static void clearSerIp() {
		serverIp = null;
	}

	public RS(Handler hd, int reType, int soTimeout, byte[] buffer,
			CallBack0<T> cb) {
		this.reType = reType;
		// Seconds are converted to milliseconds; the value is used both as the socket read timeout
		// and as the overall wait limit in getInfo.
		this.soTimeout = soTimeout * 1000;
		this.buffer = buffer;
		callBack = cb;
		handler = hd;
	}

	private static String serverIp;
	private static SocketAddress socAddress;

	@Override
	public void run() {
		try {
			// The address is resolved once and shared by all instances through static fields until
			// clearSerIp resets it.
			if (serverIp == null) {
				InetAddress ia = InetAddress.getByName(App.SERVER_IP);
				serverIp = ia.getHostAddress();
				socAddress = new InetSocketAddress(serverIp, App.SERVER_PORT);
			}
			socket = new Socket();
			// Connect waits up to 10 seconds, independent of soTimeout.
			socket.connect(socAddress, 10000);
			socket.setSoTimeout(soTimeout);
			inStream = socket.getInputStream();
			outStream = socket.getOutputStream();
			outStream.write(buffer);
			outStream.flush();
			// reType -1 sends without reading a reply and reports success as result code 0.
			if (reType == -1) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						callBack.callResultCode(0);
					}
				});
				outStream.close();
				socket.close();
				return;
			}
			getInfo();
		} catch (Exception e) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					callBack.netError();
				}
			});
			e.printStackTrace();
			try {
				if (socket != null)
					socket.close();
			} catch (IOException e1) {
			}
		}
	}

	private void getInfo() {

		curTim = System.currentTimeMillis();
		try {
			byte[] head = new byte[1];
			// The elapsed-time check runs only between reads; a single blocked read is bounded by
			// the socket timeout instead, whose expiry throws and is reported as serverError.
			while (!isStop) {
				if (System.currentTimeMillis() - curTim > soTimeout
						|| socket.isInputShutdown() || socket.isClosed()) {
					if (!isStop)
						handler.post(new Runnable() {
							@Override
							public void run() {
								callBack.timeOut();
							}
						});
					return;
				}
				// Bytes before the 0xAA marker are read one at a time and discarded.
				if (inStream.read(head) >= 0) {
					if (head[0] == headerMarker) {
						byte[] title = new byte[5];
						new DataInputStream(inStream).readFully(title);

						// title[0] is skipped; title[1..4] hold a length that counts 4 bytes more
						// than the remaining payload, so a length of 20 means 16 more bytes.
						int readLen = FormatTransfer
								.lBytesToInt(new byte[] { title[1], title[2],
										title[3], title[4] }) - 4;
						if (readLen < 0)
							throw new IOException("Invalid packet length: "
									+ readLen);

						ByteArrayOutputStream bout = new ByteArrayOutputStream();
						byte[] buffer = new byte[128];
						int len = 0, readCount = 0;
						while (readLen - readCount > 0) {
							len = inStream.read(buffer);
							if (len < 0)
								throw new IOException("Connection closed");
							bout.write(buffer, 0, len);
							readCount += len;
						}
						// Only the text between the first '{' and the last '}' is parsed; if there
						// are no braces, substring throws and serverError follows.
						final String backStr = new String(bout.toByteArray());
						JSONObject json = new JSONObject(backStr.substring(
								backStr.indexOf("{"),
								backStr.lastIndexOf("}") + 1));
						// Set before dispatch so that an exception thrown by callBack below is
						// only printed and no longer posts serverError.
						isStop = true;
						final int resultCode = json.optInt("ResultCode");
						final Message message = handler.obtainMessage();
						// reType 0 never delivers Body, and any nonzero ResultCode also goes to
						// callResultCode; reType 1 reads Body as a JSONArray, and any other value
						// reads it as a JSONObject.
						if (resultCode == 0 && (reType != 0)) {
							Object  o = null ;
							if(reType == 1){
								o = json.optJSONArray("Body");
							}else {
								o= json.optJSONObject("Body");
							}
							// Unlike the other callbacks, this runs on the worker thread before
							// callFinish is posted; the cast is unchecked, so T must match what
							// reType selects.
							callBack.callBack((T) o , message);
							handler.post(new Runnable() {
								@Override
								public void run() {
									callBack.callFinish(message);
								}
							});
						} else
							handler.post(new Runnable() {
								@Override
								public void run() {
									callBack.callResultCode(resultCode);
								}
							});
						return;
					}
				}
			}
		} catch (Exception e) {
			if (!isStop)
				handler.post(new Runnable() {
					@Override
					public void run() {
						callBack.serverError();
					}
				});
			e.printStackTrace();
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

}
