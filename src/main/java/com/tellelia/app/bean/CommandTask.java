package com.tellelia.app.bean;

import com.tellelia.app.util.D;
import com.galvatro.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects per-task results. isSuccess turns false on the first failed Msg and never returns to
 * true.
 */
public class CommandTask {
	/**
	 * Read once at class load, so D.mcon must be set before CommandTask is first
	 * used.
	 */
	private static String taskLabel = D.mcon.getResources().getString(
			R.string.scene_task);
	private static String successLabel = D.mcon.getResources().getString(
			R.string.scene_success);
	private static String failLabel = D.mcon.getResources().getString(
			R.string.scene_fait);
	public class Msg {
		public int id;
		public boolean isSuccess;
		public String errorMsg;

		public Msg(int id, boolean isSuccess, String errorMsg) {
			this.id = id;
			this.isSuccess = isSuccess;
			this.errorMsg = errorMsg;
		}
	}

	public List<Msg> list = new ArrayList<CommandTask.Msg>();

	public boolean isSuccess = true;

	public void addMsg(Msg msg) {
		if (!msg.isSuccess && isSuccess) {
			isSuccess = msg.isSuccess;
		}
		list.add(msg);
	}

	/**
	 * One line per Msg: taskLabel, id, ":", then successLabel, or failLabel with errorMsg in angle
	 * brackets. An empty list gives an empty string.
	 */
	public String getString() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < list.size(); i++) {
			Msg m = list.get(i);
			if (i != 0) {
				sb.append("\n");
			}
			sb.append(taskLabel);
			sb.append(m.id);
			sb.append(":");
			if (m.isSuccess) {
				sb.append(successLabel);
			} else {
				sb.append(failLabel);
				sb.append("<");
				sb.append(m.errorMsg);
				sb.append(">");
			}
		}
		return sb.toString();
	}
}
