/*
 * Runs a TCP exchange on its own thread, started by the constructor, and can pass several replies
 * to one CallNetBack from the worker thread. run connects to App.SERVER_IP, writes the buffer and
 * enters getInfo. getInfo reads 0xAA-framed packets, rebuilds each full packet and hands the JSON
 * text from getResultForAS to getCallBack. The loop ends when isStop is set, on an error, or when
 * the time limit passes. Errors and the time limit both report serverError, while failures in
 * connect or write report netError.
 */
package com.tellelia.app.net;

import com.tellelia.app.util.App;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

/** TCP Socket */
public final class S extends Thread {
	private int connectTimeout;
	private int soTimeout; // 读数据等待时间
	private static byte headerMarker = (byte) 0xAA;

	private byte[] buffer = null;
	private Socket socket = null;
	private InputStream inStream;
	private OutputStream outStream;
	private CallNetBack callBack = null;
	/**
	 * Checked only between packets; setting it from another thread lets the loop exit without a
	 * callback once the current read returns.
	 */
	public boolean isStop;

	/**
	 * Returns a thread that is already running; there is no separate start step.
	 */
	public static S Call(int connectTimeout, int soTimeout,
			byte[] buffer, CallNetBack csb) {
		return new S(connectTimeout, soTimeout, buffer, csb);
	}

	private S(int connectTimeout,int soTimeout, byte[] buffer,
			CallNetBack csb) {
		this.connectTimeout = connectTimeout;
		this.soTimeout = soTimeout;
		this.buffer = buffer;
		callBack = csb;
		start();
	}

	@Override
	public void run() {
		try {
			socket = new Socket();
			SocketAddress socAddress = new InetSocketAddress(
					App.SERVER_IP, App.SERVER_PORT);
			// Both timeouts are given in seconds and converted to milliseconds here.
			socket.connect(socAddress,connectTimeout*1000);
			socket.setSoTimeout(soTimeout * 1000);
			inStream = socket.getInputStream();
			outStream = socket.getOutputStream();
			outStream.write(buffer);
			outStream.flush();
			getInfo();
		} catch (Exception e) {
			callBack.netError();
			e.printStackTrace();
			try {
				socket.close();
			} catch (IOException e1) {
			}
		}
	}

	private void getInfo() {
		long curTim = System.currentTimeMillis();
		try {
			byte[] head = new byte[1];
			// keeps receiving packets until stopped or timed out
			while (!isStop) {
				// curTim is set once, so the limit covers the whole session rather than each
				// packet: with soTimeout 10, serverError is reported after about 10 seconds even
				// if replies arrived.
				if (System.currentTimeMillis() - curTim > soTimeout * 1000
						|| socket.isInputShutdown() || socket.isClosed()) {
					callBack.serverError();
					return;
				}
				if (inStream.read(head) >= 0) {
					if (head[0] == headerMarker) {
						byte[] title = new byte[5];
						new DataInputStream(inStream).readFully(title);
						int packageLen = FormatTransfer.lBytesToInt(new byte[] {
								title[1], title[2], title[3], title[4] });
						int readLen = packageLen - 4;
						if (readLen < 0)
							throw new IOException("Invalid packet length: "
									+ packageLen);
						byte[] buffer = null;
						byte[] bufferTemp = null;
						// Reads the payload in chunks of up to 128 bytes, each filled completely;
						// for readLen 300 the chunks are 128, 128 and 44, and readLen goes 172,
						// 44, -84.
						while (readLen > 0) {
							if (readLen >= 128)
								bufferTemp = new byte[128];
							else
								bufferTemp = new byte[readLen];
							int readCount = 0;
							while (readCount < bufferTemp.length) {
								int n = inStream.read(bufferTemp,
										readCount, bufferTemp.length
												- readCount);
								if (n < 0)
									throw new IOException("Connection closed");
								readCount += n;
							}
							readLen -= 128;
							if (buffer != null)
								buffer = FormatTransfer.byteMerger(buffer,
										bufferTemp);
							else
								buffer = bufferTemp;
						}

						// Prepends the marker and title again so getResultForAS can use offsets
						// from the start of the frame.
						buffer = FormatTransfer.byteMerger(new byte[] {
								headerMarker, title[0], title[1], title[2],
								title[3], title[4] }, buffer);

						callBack.getCallBack(getResultForAS(buffer));
					}
				}
			}
		} catch (Exception e) {
			isStop = true;
			callBack.serverError();
			e.printStackTrace();
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Bytes 2..5, taken in reverse order, form a length that includes the 15-byte header: a value
	 * of 40 leaves 25 content bytes copied from offset 15. Bytes 6..11 become twelve hex digits,
	 * byte 12 passes through hBytesToShort and is printed with at least two digits, and the
	 * content is inserted raw, so it must itself be JSON for the result to parse.
	 */
	public String getResultForAS(byte[] result) {
		StringBuffer sb = new StringBuffer();
		sb.append("{\"mainControllerID\":\"");
		byte[] temp = new byte[] { result[5], result[4], result[3], result[2] };
		int dataLength = FormatTransfer.hBytesToInt(temp);
		dataLength -= 15;
		// At least 12 bytes are required, because the ID loop reads up to result[11].
		if (result.length < 12 || dataLength < 0
				|| dataLength > result.length - 15)
			throw new IllegalArgumentException("Invalid packet length");
		String tempStr = "";
		for (int i = 1; i < 7; i++) {
			// %#04x gives a form such as 0x0a; substring(2) drops the 0x, leaving two hex digits
			// per byte.
			tempStr = String.format("%1$#04x", result[5 + i]).substring(2);
			sb.append(tempStr);
		}
		sb.append("\",\"mainExtID\":\"");
		sb.append(String.format("%1$02d",
				FormatTransfer.hBytesToShort(new byte[] { 0, result[12] })));
		sb.append("\",\"packageContent\":");
		temp = new byte[dataLength];
		System.arraycopy(result, 15, temp, 0, dataLength);
		sb.append(new String(temp));
		sb.append("}");
		return sb.toString();
	}

}
