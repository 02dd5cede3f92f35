/*
 * Finds controllers on the local network by broadcasting a fixed UDP message to port 48899 and
 * matching each reply against each controller's MAC address. check stops any running probe and
 * starts a new ReceiveThread on a single-thread executor. That thread starts a helper thread which
 * resends the broadcast every 500 ms while it waits for replies. On a match it stores the first
 * dotted address in the reply as the controller's udpId, marks the controller locally online, and
 * either calls the callback or posts udpStatusChange. A probe ends when every controller is
 * matched, after 10 seconds, on an error, or when a newer check closes it.
 */
package com.tellelia.app.util;

import com.tellelia.app.entity.Control;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CheckLocalOnline {

	/**
	 * There is one worker thread, so a new probe's run waits until the previous run returns;
	 * closing the old probe first makes that wait short.
	 */
	private static final ExecutorService udp48899=Executors.newFixedThreadPool(1);
	public interface FindControlCallback {

		/**
		 * 是否在线
		 */
		void find();

		/**
		 * 未找到中心控制器
		 */
		void notfind();
	}

	private static CheckLocalOnline instance = new CheckLocalOnline();

	private static final String broadcastIp=App.LAN_BROADCAST;
	private static ReceiveThread curThread;

	/**
	 * The set is consumed, because matched controllers are removed from it. A null callback makes
	 * success post a content notification instead, and no notfind is ever reported.
	 */
	public static void check(Set<Control> ids,FindControlCallback findControlCallback) {
		// 关闭之前的线程
		if(curThread!=null){
			// Closing the socket unblocks the old receive, and because isSend is now false the old
			// run returns without calling notfind.
			curThread.close();
		}
		curThread=instance.new ReceiveThread("HF-A11ASSISTHREAD",ids,findControlCallback);
		udp48899.execute(curThread);
	}

	public static String intIpToStringIp(int ip){
		byte[] bytes = new byte[4];
		bytes[0] = (byte) (0xFF & ip);
		bytes[1] = (byte) ((0xFF00 & ip) >> 8);
		bytes[2] = (byte) ((0xFF0000 & ip) >> 16);
		bytes[3] = (byte) ((0xFF000000 & ip) >> 24);

		StringBuilder bstr = new StringBuilder();
		for (int i = 0; i < 4; i++) {
			// The & 0xff turns the signed byte back into the range 0..255.
			bstr.append(bytes[i]&0xff);
			if (i < 3) {
				bstr.append(".");
			}
		}
		return bstr.toString();
	}

	private class ReceiveThread implements Runnable {

		private boolean isFind=false;
		public boolean isSend = true;
		long curTime;
		private int timeOut=10000;
		private Set<Control> controls;
		private FindControlCallback findCallback;
		private DatagramSocket dSocket;
		private DatagramPacket dPacket;

		/**
		 * If socket setup fails, the callback gets notfind at once and dSocket may stay null, so
		 * the finally in run checks for null.
		 */
		public ReceiveThread(String msg, Set<Control> ids,FindControlCallback findCallback) {
			this.controls = ids;
			this.findCallback = findCallback;
			try {
				dSocket = new DatagramSocket();
				dSocket.setSoTimeout(timeOut);
				dPacket = new DatagramPacket(msg.getBytes(), msg.length(), InetAddress.getByName(broadcastIp), 48899);
			} catch (Exception e) {
				curThread=null;
				if (isSend) {
					if (this.findCallback != null&& isFind==false) {
						this.findCallback.notfind();
					}
				}
				e.printStackTrace();
			}
		}

		public void close(){
			isSend=false;
			dSocket.close();
		}

		@Override
		public void run() {
			// 记录当前时间
			curTime=System.currentTimeMillis();

			byte[] buffer = new byte[28];
			DatagramPacket recvPacket = new DatagramPacket(buffer,buffer.length);

			// This matches the first run of digits joined by three dots, which is stored as the
			// controller's udpId.
			Pattern p = Pattern.compile("[0-9]{1,}[.][0-9]*[.][0-9]*[.][0-9]*");
			try {
				new Thread(){
					public void run() {
						try {
							while (isSend) {
								dSocket.send(dPacket);
								this.sleep(500);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					};
				}.start();

				// The probe ends either when this elapsed-time check passes or when the socket's
				// 10 s receive timeout throws into the catch below; both paths report notfind.
				while (true) {
					if(isSend==false || controls.size()<=0){
						return;
					}
					if(System.currentTimeMillis()-curTime>timeOut){
						isSend=false;
						curThread=null;
						if (findCallback != null&&isFind==false) {
							findCallback.notfind();
						}
						return;
					}

					// 接收返回信息
					dSocket.receive(recvPacket);
					// close() may have run while receive was blocked, so the loop stops without
					// touching the controls.
					if(isSend==false){
						return;
					}
					// The whole 28-byte buffer is converted, not just getLength bytes, and replies
					// longer than 28 bytes are cut off by the packet.
					String acceptStr = new String(recvPacket.getData());
					if (acceptStr != null) {
						for (Control c : controls) {
							// indexOf > 0 requires the MAC to appear after the first character of
							// the reply.
							if (acceptStr.indexOf(c.macAddress) > 0) {
								Matcher m = p.matcher(acceptStr);
								if (m.find()) {
									c.udpId = m.group();
									c.isLocalOnline=true;
									if (findCallback != null) {
										isFind=true;
										findCallback.find();
									} else {
										D.mcon.getContentResolver().notifyChange(D.udpStatusChange,
												null);
									}
									// 完成当前查询
									controls.remove(c);
									if(controls.size()==0){
										curThread=null;
										isSend=false;
									}
									break;
								}							
							}
						}
					}
				}
			} catch (Exception e) {
				curThread=null;
				// isSend is already false after close() or after every controller was found, so
				// those exits don't report notfind.
				if (isSend) {
					isSend=false;
					if (findCallback != null&& isFind==false) {
						findCallback.notfind();
					}
				}
				e.printStackTrace();
			} finally {
				if (dSocket != null)
					dSocket.close();
			}
		}
	}
}
