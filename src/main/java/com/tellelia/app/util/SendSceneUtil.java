/*
 * Plays a scene's stored commands one after another through a shared SendControl. send loads the
 * commands, resolves each device and button detail up front, then starts the chain with sendComm.
 * sendComm launches a thread that waits the previous command's delay and calls SendControl.send.
 * Each outcome records a Msg in commandTask, and runSendComm posts the next sendComm to the UI
 * thread. After the last command, sendError or sendEnd reports the whole task.
 */
package com.tellelia.app.util;

import android.app.Activity;

import com.tellelia.app.bean.CommandTask;
import com.tellelia.app.db.ButtonDetailDB;
import com.tellelia.app.db.SceneCommandDB;
import com.tellelia.app.entity.ButtonDetail;
import com.tellelia.app.entity.Command;
import com.tellelia.app.entity.Scene;
import com.galvatro.app.A;
import com.galvatro.app.R;

import java.util.List;

public class SendSceneUtil {

	private Activity con;
	private SendControl send;
	/**
	 * Seconds to wait before the next command; holds the delay of the command just started.
	 */
	private int timeDelays = 0;
	private List<Command> commList;
	/**
	 * Incremented before the command runs, so each Msg gets a 1-based position: the first command
	 * is recorded as 1.
	 */
	private int curCommIndex = 0;
	private CommandTask commandTask;
	private SendSceneUtilBack back;
	
	public SendSceneUtil(Activity con, SendControl send,SendSceneUtilBack back) {
		this.con = con;
		this.send = send;
		this.back = back;
	}

	public void send(Scene se) {
		commList = new SceneCommandDB().searchSceneCommands( se.sceneId);
		// An empty scene shows a toast and calls sendEnd without sendStart.
		if (commList.size() > 0) {
			curCommIndex = 0;
			commandTask = new CommandTask();
			ButtonDetailDB cddDb = new ButtonDetailDB();
			for(Command sc:commList){
				sc.dev = D.getDevice(sc.DeviceId,sc.controlId);
				sc.cdd = cddDb.searchButtonDetail(sc.DeviceId, sc.keyId, sc.controlId);
			}
			if(back!=null) back.sendStart();
			// The first command runs without waiting.
			timeDelays = 0;
			sendComm();
		} else {
			A.toast(R.string.scene_none_command);
			if(back!=null) back.sendEnd();
		}
	}

	private void sendComm() {
		if (curCommIndex == commList.size()) {
			if (commandTask.isSuccess == false) {
				if(back!=null) back.sendError(commandTask);
			} else {
				if(back!=null) back.sendEnd();
			}
		} else {
            // After a failed step the pending delay is dropped, so the next command starts at
            // once.
            if (commandTask.list.size()>0) {
            	CommandTask.Msg msg=commandTask.list.get(commandTask.list.size()-1);
                if (msg.isSuccess==false) {
                	timeDelays=0;
                }
			}
			final Command sc = commList.get(curCommIndex++);
			// Runs off the UI thread so the delay sleep does not block it.
			new Thread() {
				public void run() {
					super.run();
					if (timeDelays != 0) {
						try {
							Thread.sleep(timeDelays*1000);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// A command's own delay applies before the command after it: with delays 2 and
					// 0, the first runs at once and the second waits 2 seconds.
					timeDelays = sc.timeDelays;
					// A step whose device is gone is recorded as failed, and the scene goes on.
					if (sc.dev == null) {
						String info = con.getResources().getString(R.string.not_exist_device);
						commandTask.addMsg(commandTask.new Msg(curCommIndex, false, info));
						runSendComm();
						return;
					}
					// An AC command with no stored detail gets a blank ButtonDetail carrying only
					// its keyId.
					if(sc.dev.DeviceTypeId == 1&&sc.cdd==null){
						sc.cdd=new ButtonDetail();
						sc.cdd.keyId = sc.keyId;
					}
					if (sc.cdd.bType == 9&&sc.cdd.subKeyId>0) {
						// Takes the text after the last ':' and drops the final character, so
						// "dim:45]" gives 45. Non-numeric text makes Integer.valueOf throw.
						String value = sc.function.substring(sc.function.lastIndexOf(":")+1, sc.function.length()-1);
						send.send(sc.dev ,sc.cdd,
								null,null,
								Integer.valueOf(value),0,ba);
					} else {
						// Value -1 lets SendControl choose the on or off level; reType 0 keeps
						// result callbacks enabled.
						send.send(sc.dev ,sc.cdd,
								null, null,
								-1, 0, ba);

					}
				};
			}.start();
		}
	}

	private void runSendComm() {
		con.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				sendComm();
			}
		});
	}
	
	/**
	 * Each callback here records one Msg and moves on, so a failed step does not stop the scene.
	 */
	private SendControl.SendBack ba=new SendControl.SendBack() {
		
		@Override
		public void success() {
			commandTask.addMsg(commandTask.new Msg(curCommIndex, true, null));
			runSendComm();
		}
		
		@Override
		public void offLine() {
			String info = con.getResources().getString(R.string.device_off_line);
			commandTask.addMsg(commandTask.new Msg(curCommIndex, false, info));
			runSendComm();
		}
		
		@Override
		public void noCode() {
			String info = con.getResources().getString(R.string.no_ircode);
			commandTask.addMsg(commandTask.new Msg(curCommIndex, false, info));
			runSendComm();
		}
		
		@Override
		public void code(int errorCode) {
			// 12, 17 and 5 mean a link failure, 4 a connection error and 16 offline; any other
			// code, such as 15, shows the AC-not-open message.
			if(errorCode==12||errorCode==17||errorCode==5){
				String info = con.getResources().getString(R.string.controller_link_failed);
				commandTask.addMsg(commandTask.new Msg(curCommIndex, false, info));
				runSendComm();
			}else if(errorCode==4){
				String info = con.getResources().getString(R.string.dialog_error_connet);
				commandTask.addMsg(commandTask.new Msg(curCommIndex, false, info));
				runSendComm();
			}else if(errorCode==16){
				String info = con.getResources().getString(R.string.device_off_line);
				commandTask.addMsg(commandTask.new Msg(curCommIndex, false, info));
				runSendComm();
			}else{
				String info = con.getResources().getString(R.string.ac_no_open);
				commandTask.addMsg(commandTask.new Msg(curCommIndex, false, info));
				runSendComm();
			}
		}
	};

	public interface SendSceneUtilBack {
          public void sendError(CommandTask commandTask);
          public void sendStart();
		  public void sendEnd();
	}
}
