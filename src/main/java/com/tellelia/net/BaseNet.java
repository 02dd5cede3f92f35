/*
 * Runs one request on its own thread: the first run resolves App.SERVER_IP and caches the address
 * in static fields shared by every instance, then each run connects with a 10-second limit, writes
 * the whole buffer and calls sendFinish. Subclasses override sendFinish to read a reply. Results
 * reach the caller only through the CallBack.
 */
package com.tellelia.net;

import com.tellelia.app.util.App;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

/**
 * Sends buffer once over a new socket on each run, then hands off to sendFinish; any failure,
 * including the name lookup, is reported as NETERROR.
 */
public class BaseNet implements Runnable{
	
	
	protected CallBack callback;
	protected byte[] buffer;
	protected static String serverIp;
	protected  static SocketAddress socAddress;
	protected int soTimeout;
	protected static byte frameHead= (byte) 0xAA;
	protected Socket socket=null;
	
	public BaseNet(byte[] buffer,int soTimeout, CallBack cb) {
		this.buffer=buffer;
		// Takes seconds and stores milliseconds, e.g. 15 becomes 15000 for setSoTimeout and
		// SerNet's reply deadline.
		this.soTimeout=soTimeout*1000;
		this.callback=cb;
	}
	
	/**
	 * Makes the next run resolve the host again and rebuild socAddress.
	 */
	public static void clearSerIp(){
		serverIp=null;
	}
	
	public void sendFinish() throws IOException{
		socket.getOutputStream().close();
    	socket.close();
		callback.callBack(CallBack.CALLSUCCESS, null);
	}
	

	/*将socket的连接写进去*/
	@Override
	public void run() {
		try {
			if (serverIp == null) {
				serverIp = InetAddress.getByName(App.SERVER_IP).getHostAddress();
				socAddress = new InetSocketAddress(serverIp, App.SERVER_PORT);
			}
			socket = new Socket();

			socket.connect(socAddress, 10000); // 连接
			socket.setSoTimeout(soTimeout);
			OutputStream outStream = socket.getOutputStream();
			outStream.write(buffer);
			outStream.flush();
			sendFinish();
		} catch (Exception ex) {
			callback.callBack(CallBack.NETERROR, null);
			ex.printStackTrace();
		}
	}
	
}
