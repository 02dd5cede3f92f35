/*
 * Sends a UDP datagram to a Control's udpId and port when run, scheduled through T.udp, and waits
 * for one reply to pass to a CalUDPBack. With reLength -1 it sends once and reports
 * SocketCommand.CMD_AC01 without listening. Otherwise it sends once or keeps resending from a
 * helper thread. It accepts the first datagram whose start matches CMD_START through
 * FormatTransfer.bytesEqual and, when isCheckInfo is set, matches the request in bytes 4..10. A
 * timeout or other failure reports sendUdpError.
 */
package com.tellelia.app.net;

import com.tellelia.app.entity.Control;
import com.tellelia.app.entity.Device2;
import com.tellelia.app.util.T;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UDP  implements Runnable {

	private boolean isCheckInfo;// 是否校验回送的设备信息
	private InetAddress address = null;
	private DatagramSocket dSocket = null;
	private DatagramPacket dPacket = null;

	/**
	 * Shared by the receive loop and the resend thread; it is cleared when a reply is accepted or
	 * on failure, which also stops resending.
	 */
	private boolean needToReceive = true;

	private int timeOut;
	private boolean isRepeatSend;
	private byte[] sendmsg;
	private Control mcontrol;
	private CalUDPBack callBack;
	private int mReLength;
	private int repeatTime = 1000;

	private int mSport;

	/**
	 * UDP广播包
	 * 
	 * @param timeout
	 *            等待时间
	 * @param isRepeatSend
	 *            是否重复发送
	 * @param isCheckInfo
	 *            校验是否是同一个设备回送的信息
	 * @param msg
	 *            发送报文
	 * @param sport
	 *            服务端口
	 * @param dev
	 *            设备
	 * @param optCode
	 *            可null
	 * @param reLength
	 *            接收字节长度
	 * @param csb
	 *            回调
	 */
	public static void Call(int timeout, boolean isRepeatSend,
			boolean isCheckInfo, byte[] msg, int sport, Device2 dev, byte[] optCode,
			int reLength, CalUDPBack csb) {
		// The device's ExtId selects the slower timing in the constructor; the Control overload
		// passes 0.
		T.udp(new UDP(timeout, isRepeatSend, isCheckInfo, msg, sport,
				dev.con, dev.ExtId,optCode, reLength, csb));
	}

	public static void Call(int timeout, boolean isRepeatSend,
			boolean isCheckInfo, byte[] msg, int sport, Control con,
			byte[] optCode, int reLength, CalUDPBack csb) {
		T.udp(new UDP(timeout, isRepeatSend, isCheckInfo, msg, sport,
				con, 0,optCode, reLength, csb));
	}

	public UDP(int timeout, boolean isRepeatSend, boolean isCheckInfo,
			byte[] msg, int sport, Control control, int exId, byte[] optCode,
			int reLength, CalUDPBack callBack) {
		this.callBack = callBack;
		mcontrol = control;
		sendmsg = msg;
		this.isCheckInfo = isCheckInfo;
		this.isRepeatSend = isRepeatSend;
		mReLength = reLength;
		timeOut = timeout;
		mSport = sport;

		// Any positive extension ID adds one second to the wait and spaces resends 1350 ms apart
		// instead of 1000.
		if (exId > 0) {
			timeOut += 1;
			repeatTime = 1350;
		}
	}

	public void run() {
		try {
			address = InetAddress.getByName(mcontrol.udpId);
			dSocket = new DatagramSocket();
			dPacket = new DatagramPacket(sendmsg, sendmsg == null ? 0
					: sendmsg.length, address, mSport); // 构造数据包
			// A receive that waits longer than timeOut seconds throws, which ends the loop through
			// sendUdpError.
			dSocket.setSoTimeout(timeOut * 1000);
		} catch (Exception e) {
			callBack.sendUdpError();
			e.printStackTrace();
			return;
		}
		try {
			if (mReLength == -1) {
				dSocket.send(dPacket);
				callBack.getCallBack(SocketCommand.CMD_AC01);
			} else {
				if (isRepeatSend) {
					new Thread() {
						public void run() {
							try {
								while (needToReceive) {
									dSocket.send(dPacket);
									sleep(repeatTime);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}.start();
				} else
					dSocket.send(dPacket);
				// reLength 0 sizes the receive buffer to the request's length; longer replies are
				// cut to the buffer size.
				byte[] buffer = new byte[mReLength == 0 ? dPacket.getLength()
						: mReLength];
				DatagramPacket recvPacket = new DatagramPacket(buffer,
						buffer.length);
				while (needToReceive) {
					dSocket.receive(recvPacket);
					byte[] data = recvPacket.getData();
					if (data != null && data.length > 0) {
						// Datagrams that fail either test are ignored, and receiving continues
						// until the timeout.
						if (FormatTransfer.bytesEqual(SocketCommand.CMD_START,
								data, 0, 2)) {
							if (!isCheckInfo
									|| (isCheckInfo && checkInfo(sendmsg, data))) {
								needToReceive = false;
								// getData returns the whole reused buffer, so bytes past the
								// received length may be zeros or left over from an earlier
								// ignored datagram.
								callBack.getCallBack(recvPacket.getData());
							}
						}
					}
				}
			}
		} catch (Exception e) {
			needToReceive = false;
			callBack.sendUdpError();
			e.printStackTrace();
		} finally {
			// With needToReceive already false, the resend thread stops at its next check, or its
			// next send fails on the closed socket.
			dSocket.close();
		}

	}

	/**
	 * Both arrays need at least 11 bytes; bytes 4..10 of the reply must equal those of the
	 * request.
	 */
	private static boolean checkInfo(byte[] send, byte[] data) {
		return send[4] == data[4] && send[5] == data[5] && send[6] == data[6]
				&& send[7] == data[7] && send[8] == data[8]
				&& send[9] == data[9] && send[10] == data[10];
	}

}
