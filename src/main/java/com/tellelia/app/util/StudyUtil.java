/*
 * Sends a learning command for one device key and turns the device's replies into messages on the
 * caller's handler. The JSON payload can carry the button's icon index and name, plus its position
 * and size as percentages of AMain.wWidth. The study type chooses the command builder and the two
 * opt codes it watches for. Replies post 10 for the interim opt code and 9 on completion, 3 with
 * the result code on failure, and 8 when parsing throws; messages 9 and 3 also set isStop on the
 * running call.
 */
package com.tellelia.app.util;

import android.os.Handler;
import android.os.Message;

import com.tellelia.app.bean.StudyType;
import com.tellelia.app.entity.ButtonDetail;
import com.tellelia.app.entity.Device2;
import com.tellelia.app.net.CallNetBack;
import com.tellelia.app.net.S;
import com.tellelia.app.net.SocketCommand;
import com.galvatro.app.AMain;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 向dev发送studyType的学习指令，收到回包后通过handler发送消息
 */
public class StudyUtil{
	
	private Handler handler;
	/**
	 * Holds the most recently started request. Both callbacks set isStop on whatever this field
	 * refers to when they run, so a later doStudy call changes which request they stop.
	 */
	private S call;
	
	/**
	 * One hundredth of AMain.wWidth, read once when the object is built. With wWidth 1080 the
	 * factor is 10.8, so x = 540 is sent as 50; y and h are divided by the same width-based
	 * factor.
	 */
	private float pixelsPerPercent = (float) (AMain.wWidth / 100.0);

	public StudyUtil(Handler handler) {
		this.handler = handler;
	}
	
	public void doStudy(Device2 dev,int keyIndex,StudyType studyType,final boolean isGetNewDeviceId,ButtonDetail button){
		JSONObject js = new JSONObject();
		// The payload is filled only for devices whose type is not 1, or for key indices above
		// 602; otherwise an empty object is sent. A JSONException keeps whatever fields were added
		// before it.
		if(dev.DeviceTypeId!=1||keyIndex>602){
			try {
				js.put("i", ResIds.ids.get(button.icon).index);
				js.put("name",button.bName);
				js.put("x",button.x/pixelsPerPercent);
				js.put("y",button.y/pixelsPerPercent);
				js.put("w",button.w/pixelsPerPercent);
				js.put("h",button.h/pixelsPerPercent);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		if(studyType.id==0){
			call = S.Call(5, 30, SocketCommand.getAS10(dev, keyIndex, js.toString()), new CallNetBack(handler){
						@Override
						public void getCallBack(String callBackStr) {
							try {
								String packageContent = new JSONObject(callBackStr)
										.optString("packageContent");
								JSONObject jsonBody = new JSONObject(packageContent);
								int resultCode = jsonBody.optInt("ResultCode");
								int optCode = jsonBody.optInt("OptCode");
								if(resultCode==0){
									// This opt code only posts 10 and leaves the call running; a
									// success reply with any other opt code is ignored.
									if(optCode==3860){
										handler.sendEmptyMessage(10);
									}else if(optCode==3856){
										Message message = handler
												.obtainMessage(9);
										// When isGetNewDeviceId is false, obj stays null. When it
										// is true, a reply without Body throws inside the try and
										// posts 8, and the call is not stopped.
										if(isGetNewDeviceId){
											message.obj = jsonBody.optJSONObject("Body").optString("DeviceId");
										}
										handler.sendMessage(message);
										call.isStop = true;
									}
								}else{
									Message message = handler.obtainMessage(3);
									message.obj = resultCode;
									handler.sendMessage(message);
									call.isStop = true;
								}
							} catch (Exception e) {
								// A parse failure posts 8 but leaves isStop unchanged.
								handler.sendEmptyMessage(8);
							}
						}
					});
		}else{
			call = S.Call(5, 30, SocketCommand.getAS26(dev, keyIndex,studyType,js.toString()), new CallNetBack(handler){
				@Override
				public void getCallBack(String callBackStr) {
					try {
						String packageContent = new JSONObject(callBackStr)
								.optString("packageContent");
						JSONObject jsonBody = new JSONObject(packageContent);
						int resultCode = jsonBody.optInt("ResultCode");
						int optCode = jsonBody.optInt("OptCode");
						if(resultCode==0){
							if(optCode==3879){
								handler.sendEmptyMessage(10);
							}else if(optCode==3878){
								Message message = handler
										.obtainMessage(9);
								if(isGetNewDeviceId){
									message.obj = jsonBody.optJSONObject("Body").optString("DeviceId");
								}
								handler.sendMessage(message);
								call.isStop = true;
							}
						}else{
							Message message = handler.obtainMessage(3);
							message.obj = resultCode;
							handler.sendMessage(message);
							call.isStop = true;
						}
					} catch (Exception e) {
						handler.sendEmptyMessage(8);
					}
				}
			});
		}
	}
}
