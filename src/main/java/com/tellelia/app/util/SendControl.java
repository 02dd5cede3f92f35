/*
 * Sends one button command to a device and reports the outcome through a SendBack. send first
 * checks whether the controller is offline and whether the button points at an external device and
 * key, leaving the chosen key in sendkeyIndex. Device types 11 to 15 and 18 then go to
 * sendTelleLiaCon; every other type goes to sendOuterDevice, which finds an infrared or frequency
 * code and calls sendInfrared or sendFrequency. Each sender relays through T.net when the
 * controller is not locally online or has an empty udpId. Otherwise it sends a UDP packet to port
 * 18899.
 */
package com.tellelia.app.util;

import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.SparseArray;

import com.tellelia.app.bean.BtId;
import com.tellelia.app.db.ButtonDetailDB;
import com.tellelia.app.db.IRCodeDB;
import com.tellelia.app.entity.ButtonDetail;
import com.tellelia.app.entity.Control;
import com.tellelia.app.entity.Device2;
import com.tellelia.app.entity.IRCode;
import com.tellelia.app.net.CalUDPBack;
import com.tellelia.app.net.CallBack0;
import com.tellelia.app.net.RS;
import com.tellelia.app.net.SocketCommand;
import com.tellelia.app.net.UDP;

/**
 * 发送命令到控制器
 */
public class SendControl {
	/**
	 * Shared between send and sendOuterDevice: send sets it first and sendOuterDevice reads and
	 * overwrites it, so after a call it holds the last key or level actually sent.
	 */
	public Integer sendkeyIndex = 0;
	private Handler mHandler;
	public SendControl(Handler handler) {
		mHandler = handler;
	}
	/**
	 * Created only for device type 1 (air conditioner) and rebuilt in sendOuterDevice whenever the
	 * device id changes, so one instance serves one device at a time.
	 */
	public AcUtil acUtil;
	public SendControl(Handler handler, Device2 dev) {
		mHandler = handler;
		if(dev.DeviceTypeId==1){
			acUtil = new AcUtil(dev);
		}
	}

	/**
	 * @param dev
	 * 该命令对应的设备
	 * @param cdd
	 * 设置详情界面中的内容
	 * @param cdds
	 * 空调总开关列表
	 * @param irlist
	 * 空调温度信息列表
	 * @param value
	 * 如果是扫一扫，其中开关为灯光调光或窗帘卷帘时的百分比率,如果发送扫一扫命令贯通控制时，标示开关位置
	 * @param reType
	 * 返回的状态，-1不获取返回状态
	 */
	public void send(Device2 dev, final ButtonDetail cdd,
			final SparseArray<ButtonDetail> cdds, SparseArray<IRCode> irlist,
			int value, final int reType , final SendControl.SendBack ba) {
        // A controller counts as offline only when it is not locally online and its server status
        // is also 离线. With reType -1 the caller gets no callback at all.
        if (!dev.con.isLocalOnline && dev.con.status==Control.Status.离线.ordinal()) {
        	if(reType>-1){
	    		mHandler.post(new Runnable() {
					@Override
					public void run() {
						ba.offLine();
					}
				});
        	}
        } else {
    		if (cdd.outKeyId != -1) {// 有外部按键时，改用外部设备及其按键
    			dev = D.getDevice(cdd.outDeviceId, cdd.outControlId);
    			sendkeyIndex = cdd.outKeyId;
    		} else {
    			sendkeyIndex = cdd.keyId;
    		}
    		// && binds tighter than ||, so this matches types 11 to 15, or 18.
    		if (dev.DeviceTypeId > 10 && dev.DeviceTypeId < 16
    				|| dev.DeviceTypeId == 18) {// 智能控制器
    			if (dev.DeviceTypeId == 14) {
    				sendTelleLiaCon(dev, 1, sendkeyIndex, mHandler,reType,ba);
    			} else {
    				int lineIndex = (int) Math.ceil(sendkeyIndex / 2.0);// 当前控制的是第几行，以控制器每行分2路计算位置
    				if (value == -1) {
    					if (cdds == null) {// 开关列表
    						// Odd keys send level 100 and even keys send 0, so key 3 turns its
    						// line to 100 and key 4 turns it to 0.
    						sendkeyIndex = sendkeyIndex % 2 == 1 ? 100 : 0;
    					} else {// 数字键盘,开关状态为数字键盘中的操作状态
    						// A button status of 0 sends 100; any other status sends 0, so the
    						// press flips the current state.
    						if (Key.getButtonStatus(cdd, dev) == 0) {
    							sendkeyIndex = 100;
    						} else {
    							sendkeyIndex = 0;
    						}
    					}
    				} else {
    					// A caller-supplied value, such as a dimmer or curtain percentage, is sent
    					// as the level unchanged.
    					sendkeyIndex = value;
    				}
    				sendTelleLiaCon(dev, lineIndex, sendkeyIndex, mHandler,
    						reType,ba);
    			}
    		} else {// 外部设备
    			sendOuterDevice(dev, cdd, cdds, irlist, ba);
    		}
		}
	}

	private void sendOuterDevice(Device2 dev, final ButtonDetail cdd,
			SparseArray<ButtonDetail> cdds, SparseArray<IRCode> irlist,final SendControl.SendBack ba) {
		// Buttons with a sub key toggle between two codes, but only when a panel list is given;
		// with cdds null, as from a scene, the key chosen in send stays. For type 1, only the last
		// three digits of lastIndex are compared, so 12034 compares 34.
		if (cdd.subKeyId > 0&& cdds != null) {
				if (dev.DeviceTypeId == 1) {
					if (cdd.outKeyId != -1) {
						sendkeyIndex = dev.lastIndex % 1000 == BtId.AC_CLOSE_BTN_KEYINDEX ? cdd.outKeyId
								: cdd.subKeyId;
					} else {
						sendkeyIndex = dev.lastIndex % 1000 == BtId.AC_CLOSE_BTN_KEYINDEX ? cdd.keyId
								: cdd.subKeyId;
					}
				} else {
					if (cdd.outKeyId != -1) {
						sendkeyIndex = dev.lastIndex == cdd.subKeyId ? cdd.outKeyId: cdd.subKeyId;
					} else {
						sendkeyIndex = dev.lastIndex == cdd.subKeyId ? cdd.keyId: cdd.subKeyId;
					}
				}
		}
		// getAcCode maps the key to a state code. A result of -1 ends here with code 15 and
		// nothing is sent.
		if (dev.DeviceTypeId == 1) {
			if (acUtil == null||!acUtil.dev.DeviceId.equals(dev.DeviceId)) {
				acUtil = new AcUtil(dev);
			}
				sendkeyIndex = acUtil.getAcCode(dev, sendkeyIndex);
				if(sendkeyIndex==-1) {
					ba.code(15);
					return;
				}
		}
		String IRcode;
		// cdd.irCode is dereferenced, so it must be non-null. Types with a standard code index and
		// no per-button code use the device-wide StandardIRCode.
		if (cdd.bType <= 2 && cdd.irCode.length() <= 0	&& dev.IRCodeIndex != -1) {// 统一控制，每类有一组通用的命令
			IRcode = dev.StandardIRCode;
		} else if (dev.DeviceTypeId == 1 && dev.IRCodeIndex == -1
				&& (sendkeyIndex > 2 && sendkeyIndex < 1000)) {// 并不是每台空调都已给出IRCODE代码，当没有提供IRCODE代码时，从行业数据库中查找出红外String
			if (irlist == null) {// 当没有在独立界面中时，需从数据库中获取空调的红外String
				IRcode = new IRCodeDB().searchIRCode(dev.DeviceId, sendkeyIndex);
			} else {
				// A key missing from irlist leaves the code null, which ends in noCode below.
				if (irlist.get(sendkeyIndex) == null) {
					IRcode = null;
				} else {
					IRcode = irlist.get(sendkeyIndex).irCode;
				}
			}
		} else {
			if (cdd.outKeyId == -1 && cdds != null) {
				// An AC state code that is no key of the panel has no code here.
				if (cdds.get(sendkeyIndex) == null) {
					IRcode = null;
				} else {
					IRcode = cdds.get(sendkeyIndex).irCode;
				}
			} else {
				// AC keys below 1000 are looked up in IRCodeDB; all other keys come from
				// ButtonDetailDB by device, key and control.
				if (dev.DeviceTypeId == 1 && sendkeyIndex < 1000) {
					IRcode = new IRCodeDB().searchIRCode(dev.DeviceId,
							sendkeyIndex);
				} else {
					IRcode = new ButtonDetailDB().searchIRCode(dev.DeviceId,
							sendkeyIndex, dev.controlId);
				}
			}
		}
		// No code means nothing is sent; only noCode is reported.
		if (IRcode == null || IRcode.length() == 0) {
			ba.noCode();
		} else {
			// dataTypeID 0 selects infrared and any other value selects frequency. acUtil goes
			// only to the infrared sender, so only it can save AC state through AcUtil.
			if (cdd.dataTypeID == 0) {
				sendInfrared(dev, IRcode, cdd.dataTypeID, sendkeyIndex,
						mHandler,acUtil,ba);
			} else {
				sendFrequency(dev, IRcode, cdd.dataTypeID, sendkeyIndex,
						mHandler,ba);
			}
		}
	}

	private void sendTelleLiaCon(final Device2 dev, final int lineIndex,
			final int keyIndex, final Handler handler, final int reType,final SendControl.SendBack ba) {
		// The relay path is taken when local UDP is unavailable. It still needs server status 在线,
		// or code 16 is reported.
		if (!dev.con.isLocalOnline || "".equals(dev.con.udpId)) {
			if (dev.con.status == Control.Status.在线.ordinal()){
				CallBack0<Void> cb = new CallBack0<Void>() {

					@Override
					public void serverError() {
						ba.code(5);
					}

					@Override
					public void netError() {
						ba.code(4);
					}

					@Override
					public void timeOut() {
						ba.code(17);
					}

					@Override
					public void callResultCode(int resultCode) {
						// With reType -1, results are dropped. Levels 0 to 100 are written into
						// lastIndex at lineIndex and saved. These callbacks call ba directly,
						// while the UDP branch posts to mHandler.
						if (reType != -1) {
							if (resultCode == 0) {
								if (keyIndex < 101) {
									dev.lastIndex = Key.repl(
											dev.lastIndex, lineIndex, keyIndex);
									D.devDb.updateStatus(dev);
								}
								ba.success();
							} else {
								ba.code(5);
							}
						}
					}

					@Override
					public void callBack(Void result, Message message) throws Exception {
						
					}

					@Override
					public void callFinish(Message message) {
					}

				};
				T.net(new RS(handler, reType,
						10, SocketCommand.getAS32(
								dev, lineIndex, keyIndex),cb));
			}else{
				ba.code(16);
			}
		} else {
			byte[] msg = SocketCommand.getAC15(dev, lineIndex, keyIndex);
			UDP.Call(3, false, false, msg, 18899, dev, SocketCommand.CMD_AC15,
					reType, new CalUDPBack() {
						@Override
						public void getCallBack(byte[] callBackStr) {
							if (reType != -1) {
								// An empty UDP reply is reported as code 12, the same as a send
								// error. Like the relay path, nothing is reported when reType is
								// -1.
								if (callBackStr.length > 0) {
									if (keyIndex < 101) {
										dev.lastIndex = Key
												.repl(dev.lastIndex, lineIndex,
														keyIndex);
										D.devDb.updateStatus(dev);
									}
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											ba.success();
										}
									});
								} else {
										mHandler.post(new Runnable() {
											@Override
											public void run() {
												ba.code(12);
											}
										});
								}
							}
						}

						@Override
						public void sendUdpError() {
								// Unlike getCallBack, a send error is reported even when reType is
								// -1.
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										ba.code(12);
									}
								});
						}
					});
		}
	}


	/**
	 * 发送频率控制命令
	 * 
	 * @param dev
	 * @param dataTypeID
	 * @param keyIndex
	 * @param handler
	 */
	public static void sendFrequency(final Device2 dev, final int dataTypeID,
			final int keyIndex, final Handler handler, final SendBack ba) {
		// A null code always takes the relay branch. The online check there only applies when a
		// code is present, so this call relays whatever the server status is.
		sendFrequency(dev, null, dataTypeID, keyIndex, handler,ba);
	}

	/**
	 * 发送五组控制器或可以识别红外红外时，发送控制命令
	 * 
	 * @param dev
	 * @param dataTypeID
	 * @param keyIndex
	 * @param handler
	 */
	public static void sendInfrared(final Device2 dev, final int dataTypeID,
			final int keyIndex, final Handler handler, final SendBack ba) {
		// A null acUtil makes saveStatus store AC state by arithmetic on lastIndex instead of
		// through AcUtil.
		sendInfrared(dev, null, dataTypeID, keyIndex, handler, null,ba);
	}

	private static void sendFrequency(final Device2 dev,
			final String IRcode, final int dataTypeID, final int keyIndex,
			final Handler handler,final SendBack ba) {
		if (IRcode == null || !dev.con.isLocalOnline
				|| "".equals(dev.con.udpId)) {
			if (dev.con.status != Control.Status.在线.ordinal() && IRcode != null) {
				ba.code(16);
			} else {
				// The caller's handler receives message 14 before the relay request starts.
				handler.sendEmptyMessage(14);
				CallBack0<Void> cb = new CallBack0<Void>() {
					@Override
					public void serverError() {
						ba.code(5);
					}

					@Override
					public void netError() {
						ba.code(4);
					}

					@Override
					public void timeOut() {
						ba.code(17);
					}

					@Override
					public void callResultCode(int resultCode) {
						if (resultCode == 0) {
							saveStatus(dev, keyIndex, null);
							ba.success();
						} else {
							ba.code(5);
						}
					}

					@Override
					public void callBack(Void result, Message message) throws Exception {
					}

					@Override
					public void callFinish(Message message) {
						
					}

				};
				T.net(new RS(handler, 0,
						10, SocketCommand.getAS28(
								dev, keyIndex), cb));
			}
		} else {
			// Android Base64.decode throws IllegalArgumentException on malformed input, so a bad
			// stored code fails here before anything is sent.
			byte[] data = SocketCommand.getAC12(dev, dataTypeID, keyIndex,
					Base64.decode(IRcode, Base64.DEFAULT));
			UDP.Call(3, false, false, data, 18899, dev,SocketCommand.CMD_AC12,0, 
					new CalUDPBack() {
						@Override
						public void sendUdpError() {
							handler.post(new Runnable() {

								@Override
								public void run() {
									ba.code(12);

								}
							});

						}

						@Override
						public void getCallBack(byte[] callBackStr) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									// Unlike sendTelleLiaCon, both the check and the status save
									// run on the handler thread.
									if (callBackStr.length > 0) {
										saveStatus(dev, keyIndex,null);
										ba.success();
									} else {
										ba.code(12);
									}
								}
							});
						}
					});
		}

	}

	/**
	 * 发送红外协议命令
	 * 
	 * @param dev
	 * @param IRcode
	 * @param dataTypeID
	 * @param keyIndex
	 * @param handler
	 * @param acUtil
	 */
	private static void sendInfrared(final Device2 dev, final String IRcode,
			final int dataTypeID, final int keyIndex, final Handler handler,
			final AcUtil acUtil,final SendBack ba) {
		// Otherwise 0. The value is passed to both the relay and the UDP call.
		int reLength=0;
		if ((dev.DeviceTypeId > 1 && dev.DeviceTypeId < 5) || dev.DeviceTypeId == 16) {//这些设备类型不需要返回状态，发送成功后，直接置为成功
			reLength=-1;
		}
		if (IRcode == null || !dev.con.isLocalOnline
				|| "".equals(dev.con.udpId)) {
			if (dev.con.status != Control.Status.在线.ordinal() && IRcode != null) {
				ba.code(16);
			} else {
				handler.sendEmptyMessage(14);
				CallBack0<Void> cb = new CallBack0<Void>() {
					@Override
					public void serverError() {
						ba.code(5);
					}

					@Override
					public void netError() {
						ba.code(4);
					}

					@Override
					public void timeOut() {
						ba.code(17);
					}

					@Override
					public void callResultCode(int resultCode) {
						if (resultCode == 0) {
							saveStatus(dev, keyIndex, acUtil);
							ba.success();
						} else {
							ba.code(5);
						}
					}

					@Override
					public void callBack(Void result, Message message) throws Exception {
					}

					@Override
					public void callFinish(Message message) {
						
					}

				};
				T.net(new RS(handler, reLength,
						8, SocketCommand.getAS12(
								dev, keyIndex), cb));
			}
		} else {
			byte[] IRCodeData = Base64.decode(IRcode, Base64.DEFAULT);
			byte[] switch_data = SocketCommand.getAC07(dev, dataTypeID, keyIndex, IRCodeData);
			UDP.Call(3, false, false, switch_data, 18899, dev,SocketCommand.CMD_AC07,reLength, 
					new CalUDPBack() {
						@Override
						public void sendUdpError() {
							handler.post(new Runnable() {

								@Override
								public void run() {
									ba.code(12);

								}
							});

						}

						@Override
						public void getCallBack(byte[] callBackStr) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (callBackStr.length > 0) {
										saveStatus(dev, keyIndex, acUtil);
										ba.success();
									} else {
										ba.code(12);
									}
								}
							});
						}
					});
		}
	}

	/**
	 * Records the last sent key. For an AC without AcUtil, the thousands and above are kept and
	 * the low three digits replaced: lastIndex 26005 with key 7 becomes 26007. Types 6 to 9 store
	 * keys below 20 directly, and other types are not changed.
	 */
	public static void saveStatus(Device2 de, int keyIndex,AcUtil acutil) {
		if (de.DeviceTypeId == 1 && keyIndex < 1000) {
			if(acutil!=null){
				acutil.saveAcStatus(keyIndex);
			}else{
				int state = (int) (de.lastIndex / 1000);
				de.lastIndex = state * 1000 + keyIndex;
				D.devDb.updateStatus(de);
			}
		} else if (de.DeviceTypeId > 5 && de.DeviceTypeId < 10 && keyIndex < 20) {
			de.lastIndex = keyIndex;
			D.devDb.updateStatus(de);
		}
	}
	
	/**
	 * Error codes used here: 4 network error, 5 server error or nonzero result, 12 UDP failure or
	 * empty reply, 15 no AC code, 16 controller not online for the relay, 17 timeout.
	 */
	public interface SendBack{
		public void success();
		public void code(int errorCode);
		public void noCode();
		public void offLine();
	}
}
