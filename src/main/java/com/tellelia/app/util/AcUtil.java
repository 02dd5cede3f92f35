/*
 * Maps air-conditioner panel keys to IR code indexes that encode a whole state, and mirrors the
 * current state into display strings. The constructor and saveAcStatus decode lastIndex into the
 * AC fields through resource arrays. getAcCode only computes the next code; nothing is recorded
 * until saveAcStatus receives it, which also hands the device to D.devDb.updateStatus.
 */
package com.tellelia.app.util;

import android.content.res.Resources;

import com.tellelia.app.bean.BtId;
import com.tellelia.app.entity.Device2;
import com.galvatro.app.A;
import com.galvatro.app.R;

/**
 * The state of an air conditioner. Each state has its own IR code index,
 * 3 + mode*120 + direction*60 + speed*15 + (temperature-16), for 5 modes, 2 directions, 4 speeds
 * and 16..30 degrees (3..602, as A3StudyAc learns them). Device2.lastIndex keeps the state code
 * times 1000 plus the last key sent: 1 (off), 2 (on) or the state code itself (on).
 */
public class AcUtil {

	public class AC {
		public String mode = "";
		public String tem = "";
		public String speed = "";
		public String directions = "";
	}

	/** State used until one is known: first mode, direction and speed at 25 degrees. */
	private static final int DEFAULT_CODE = 3 + 25 - 16;
	public Device2 dev;
	public AC ac = new AC();

	public AcUtil(Device2 dev) {
		this.dev = dev;
		setAc();
	}

	/**
	 * The IR code index that key keyIndex of the panel sends: the state after the mode,
	 * temperature, speed or direction key, or -1 while the conditioner is off. Other keys send
	 * themselves.
	 */
	public int getAcCode(Device2 dev, int keyIndex) {
		if (keyIndex < BtId.AC_MODE_BTN_KEYINDEX || keyIndex > BtId.AC_DIRECTIONS_HAND_BTN_KENINDEX) {
			return keyIndex;
		}
		if (dev.lastIndex % 1000 == BtId.AC_CLOSE_BTN_KEYINDEX) {
			return -1;
		}
		// Example: state 200 gives x 197, so mode 1, direction 1 (77/60), speed 1 (17/15) and
		// temperature index 2, which is 18 degrees.
		int x = state(dev) - 3;
		int mode = x / 120, dir = x % 120 / 60, speed = x % 60 / 15, tem = x % 15;
		switch (keyIndex) {
		case BtId.AC_MODE_BTN_KEYINDEX:
			// Mode and speed wrap around, while temperature stops at index 0 and 14, that is 16
			// and 30 degrees.
			mode = (mode + 1) % 5;
			break;
		case BtId.AC_TEM_ADD_BTN_KEYINDEX:
			tem = Math.min(tem + 1, 14);
			break;
		case BtId.AC_TEM_MINUS_BTN_KEYINDEX:
			tem = Math.max(tem - 1, 0);
			break;
		case BtId.AC_SPEED_BTN_KEYINDEX:
			speed = (speed + 1) % 4;
			break;
		case BtId.AC_DIRECTIONS_AUTO_BTN_KENINDEX:
			dir = 0;
			break;
		default:
			// Any remaining key inside the checked range is taken as the hand-direction key.
			dir = 1;
			break;
		}
		return 3 + mode * 120 + dir * 60 + speed * 15 + tem;
	}

	/**
	 * Records code as sent: a state code becomes the state, and 1 or 2 turns the conditioner off or
	 * on with its state kept.
	 */
	public void saveAcStatus(long code) {
		// Codes above the on key are state codes: 200 becomes 200200, storing both the state and
		// the fact that it was the last code sent.
		if (code > BtId.AC_OPEN_BTN_KEYINDEX) {
			dev.lastIndex = code * 1000 + code;
		} else {
			// Keeps the thousands part and swaps only the last key: 200200 with code 1 becomes
			// 200001.
			dev.lastIndex = dev.lastIndex / 1000 * 1000 + code;
		}
		setAc();
		D.devDb.updateStatus(dev);
	}

	private static int state(Device2 dev) {
		int s = (int) (dev.lastIndex / 1000);
		// A lastIndex below 3000 or above 602999 holds no valid state, so the default is used;
		// this also keeps the array indexes in setAc in range.
		return s < 3 || s > 602 ? DEFAULT_CODE : s;
	}

	private void setAc() {
		Resources r = A.mcon.getResources();
		int x = state(dev) - 3;
		ac.mode = r.getStringArray(R.array.ac_mode_arrays)[x / 120];
		ac.directions = r.getStringArray(R.array.ac_direction_arrays)[x % 120 / 60];
		ac.speed = r.getStringArray(R.array.ac_speed_arrays)[x % 60 / 15];
		ac.tem = String.valueOf(16 + x % 15);
	}
}
