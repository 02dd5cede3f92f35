/*
 * Reads one framed reply on the same socket instead of closing it. It skips bytes until the head
 * byte, then reads a 5-byte header carrying a length. It then reads the body and parses the JSON
 * between the first '{' and last '}'. Read timeouts are reported as TIMEOUT and other failures as
 * DATAERROR, and the socket is closed afterwards.
 */
package com.tellelia.net;

import com.tellelia.app.net.FormatTransfer;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

import org.json.JSONObject;

public final class SerNet extends BaseNet{
	
	protected boolean isRun=true; 

	public SerNet(byte[] buffer, int soTimeout, CallBack cb) {
		super(buffer, soTimeout, cb);
	}
	
	@Override
	public void sendFinish(){
		long curTim=System.currentTimeMillis();
		byte[] head=new byte[1];
		InputStream inStream=null;
		try {
			inStream= socket.getInputStream();
			while(true){
				// This check runs only between reads; a blocked read is bounded by the socket
				// timeout, which throws SocketTimeoutException.
				if(isRun&&(((System.currentTimeMillis()-curTim)>soTimeout)||socket.isClosed())){
					callback.callBack(CallBack.TIMEOUT, null);
					return;
				}
				int len=inStream.read(head);
				if(len>=0){
					if(head[0]==frameHead){
						byte[] title=new byte[5];
						new DataInputStream(inStream).readFully(title);
						// title[0] is skipped. The body is frameLen minus 4 bytes, e.g. 104 leaves
						// 100.
						int frameLen=FormatTransfer.lBytesToInt(new byte[]{title[1],title[2],title[3],title[4]});
						int readCount=0;
						int rLen=frameLen-4;
						if(rLen<0){
							throw new IOException("Invalid frame length: "+frameLen);
						}
						ByteArrayOutputStream bout=new ByteArrayOutputStream();
						byte[] buffer=new byte[128];
						
						// Reads in 128-byte chunks until at least rLen bytes have arrived.
						while(rLen-readCount>0){
							len=inStream.read(buffer);
							if(len<0){
								throw new IOException("Connection closed before frame end");
							}
							bout.write(buffer,0,len);
							readCount+=len;
						}
						String backStr =new String(bout.toByteArray());
						// With no '{', indexOf gives -1 and substring throws, ending in DATAERROR.
						JSONObject json = new JSONObject(backStr.substring(backStr.indexOf("{"),backStr.lastIndexOf("}")+1));
						int resultCode=json.optInt("ResultCode");
						if (resultCode==0){
							callback.callBack(resultCode, callback.callBackData(json));
						}else{
							callback.callBack(resultCode, null);
						}
						isRun=false;
					}
				}
				if(!isRun){
					return;
				}
			}
		} catch (SocketTimeoutException ex) {
			callback.callBack(CallBack.TIMEOUT, null);
			ex.printStackTrace();
		} catch (Exception ex) {
			callback.callBack(CallBack.DATAERROR, null);
			ex.printStackTrace();
		}finally{
			try {
				if(inStream!=null)
					inStream.close();
				socket.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			} 
		}
	}
	
}
