/*
 * Rewrites a stored timer command according to its device type so it can be shown or resent. For
 * type 1, key indices are decoded into mode, speed, direction and temperature text. Types 11 to 18
 * have their key or text adjusted, and types above 18 mark the timer incomplete.
 */
package com.tellelia.app.util;

import android.content.Context;

import com.tellelia.app.entity.Command;
import com.tellelia.app.entity.UserTimer;
import com.galvatro.app.R;

public class TimerUtil {

	public class AC {
		public String mode = "";
		public String tem = "";
		public String speed = "";
		public String direction = "";
	}

	private Context con;
	private String[] modes;
	private String[] speeds;
	private String[] directions;
	private AC ac = new AC();

	public TimerUtil(Context con) {
		this.con = con;
		modes = con.getResources().getStringArray(R.array.ac_mode_arrays);
		speeds = con.getResources().getStringArray(R.array.ac_speed_arrays);
		directions = con.getResources().getStringArray(
				R.array.ac_direction_arrays);
	}

	/**
	 * Subtracts 2, then decodes the key as blocks of 120 per mode, 60 per direction and 15 per
	 * speed; a value exactly on a boundary stays in the lower block. Example: 200 becomes 198,
	 * which gives mode 1 with 78 left, direction 1 with 18 left, speed 1 and temperature 18. For
	 * keys 2 to 602 the temperature lands in 15 to 30. modes needs 5 entries, directions 2 and
	 * speeds 4.
	 */
	private void getStatusByKeyIndex(int keyIndex) {
		keyIndex -= 2;
		int mode = 0;
		if (keyIndex > 480) {
			mode = 480;
		} else if (keyIndex > 360) {
			mode = 360;
		} else if (keyIndex > 240) {
			mode = 240;
		} else if (keyIndex > 120) {
			mode = 120;
		}
		ac.mode = modes[mode / 120];
		keyIndex -= mode;
		int direction = 0;
		if (keyIndex > 60) {
			direction = 60;
		}
		ac.direction = directions[direction / 60];
		keyIndex -= direction;
		int speed = 0;
		if (keyIndex > 45) {
			speed = 45;
		} else if (keyIndex > 30) {
			speed = 30;
		} else if (keyIndex > 15) {
			speed = 15;
		}
		ac.speed = speeds[speed / 15];
		int tem = keyIndex - speed + 15;
		ac.tem = String.valueOf(tem == 0 ? 25 : tem);
	}

	public void reduction(UserTimer userTimer, Command command) {
		if (command.dev.DeviceTypeId == 1) {
			// Keys 0 and 1 leave function unchanged.
			if (command.keyId > 1) {
				getStatusByKeyIndex(command.keyId);
				StringBuffer sb = new StringBuffer();
				sb.append(con.getResources().getString(
						R.string.select_ac_function));
				sb.append("\n");
				sb.append(con.getResources().getString(
						R.string.select_ac_mode_hint));
				sb.append(ac.mode);
				sb.append("\n");
				sb.append(con.getResources().getString(
						R.string.select_ac_speed_hint));
				sb.append(ac.speed);
				sb.append("\n");
				sb.append(con.getResources().getString(
						R.string.select_ac_direction_hint));
				sb.append(ac.direction);
				sb.append("\n");
				sb.append(con.getResources().getString(
						R.string.select_ac_tem_hint));
				sb.append(ac.tem);
				command.function = sb.toString();
			}
		} else if (command.dev.DeviceTypeId >= 11
				&& command.dev.DeviceTypeId < 19) {
			if (command.dev.DeviceTypeId == 14) {

				command.keyId = command.value;
				command.value = 0;
			} else if (command.dev.DeviceTypeId == 15) {
				command.function = con.getResources().getString(
						R.string.brightness)
						+ command.value + "%";
			} else {
				// Example: keyId 3 becomes 5 when value is nonzero and 6 when value is 0.
				command.keyId = command.keyId * 2
						+ (command.value == 0 ? 0 : -1);
			}
		} else if (command.dev.DeviceTypeId > 18) {
			userTimer.isComplete = false;
		}
	}
}
