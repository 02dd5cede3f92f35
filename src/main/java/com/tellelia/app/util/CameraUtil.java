/*
 * Converts between camera settings objects and the JSON text kept on a Device2. read parses
 * StandardIRCode leniently, write rebuilds the whole IP-camera object with CType 0, and the P2P
 * path writes its own object with CType 1. Passwords are enciphered with Pwd before they go into
 * the JSON. deviceToCamera hands the stored value back unchanged, so it is still enciphered.
 */
package com.tellelia.app.util;

import com.tellelia.app.bean.CameraFactoryType;
import com.tellelia.app.bean.IPCameraInfo;
import com.tellelia.app.bean.P2PCameraInfo;
import com.tellelia.app.bean.SearchCamera;
import com.tellelia.app.entity.Device2;
import com.galvatro.app.A;
import com.galvatro.app.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A camera (device type 10) keeps its settings as JSON in StandardIRCode, the text column it has
 * no other use for. "CType" tells the kind, as ADevice reads it: 0 an IP camera, 1 a P2P camera.
 * The password is stored as Pwd enciphers it.
 */
public class CameraUtil {

	public IPCameraInfo deviceToCamera(Device2 dev) {
		JSONObject js = read(dev);
		IPCameraInfo c = new IPCameraInfo();
		// Missing fields fall back: the user name to admin, strings to empty and numbers to 0.
		c.userName = js.optString("UserName", "admin");
		c.pwd = js.optString("Pwd");
		c.IP = js.optString("IP");
		c.port = js.optInt("Port");
		c.cameraType = js.optInt("CameraType");
		c.resolution = js.optString("Resolution");
		c.dev = dev;
		return c;
	}

	/**
	 * Stores pwd (plain) for the camera; the caller saves cinfo.dev.
	 */
	public void updateUserNameAndPwd(IPCameraInfo cinfo, String pwd) {
		cinfo.pwd = new Pwd().HloveyRC4(pwd, null);
		// write replaces the whole JSON, so any key not carried on cinfo is dropped from the
		// stored text.
		cinfo.dev.StandardIRCode = write(cinfo);
	}

	/**
	 * A camera found on the LAN, with the password (plain) the user gave, into dev.
	 */
	public void SearchCameraToDevice(SearchCamera ca, Device2 dev) {
		IPCameraInfo c = new IPCameraInfo();
		c.userName = ca.userName;
		c.pwd = new Pwd().HloveyRC4(ca.pwd, null);
		c.IP = ca.IP;
		c.port = ca.port;
		c.cameraType = ca.cameraType;
		dev.DeviceId = ca.UID;
		dev.StandardIRCode = write(c);
	}

	public void cameraInfo2ToDevice(P2PCameraInfo info, Device2 dev) {
		dev.DeviceId = info.getDevid();
		try {
			// The assignment happens only after the whole chain succeeds, so if a put fails,
			// StandardIRCode keeps its old text.
			dev.StandardIRCode = new JSONObject().put("CType", 1).put("VideoType", info.getVideoType())
					.put("Hkid", info.getHkid()).put("Channal", info.getChannal()).toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The camera kinds offered as "brands" of type 10; BrandCode is the kind's CType.
	 */
	public List<CameraFactoryType> getFactoryTypeList() {
		List<CameraFactoryType> l = new ArrayList<CameraFactoryType>();
		l.add(factory(1, R.string.camera_type_ip, "0"));
		l.add(factory(2, R.string.camera_type_p2p, "1"));
		return l;
	}

	private CameraFactoryType factory(int id, int name, String code) {
		CameraFactoryType t = new CameraFactoryType(id, A.mcon.getString(name), R.drawable.cameralist);
		t.BrandCode = code;
		return t;
	}

	private JSONObject read(Device2 dev) {
		try {
			// Null, empty or malformed text all yield an empty object, so callers get defaults
			// instead of an exception.
			return new JSONObject(dev.StandardIRCode);
		} catch (Exception e) {
			return new JSONObject();
		}
	}

	private String write(IPCameraInfo c) {
		try {
			return new JSONObject().put("CType", 0).put("UserName", c.userName).put("Pwd", c.pwd).put("IP", c.IP)
					.put("Port", c.port).put("CameraType", c.cameraType).put("Resolution", c.resolution).toString();
		} catch (JSONException e) {
			// An empty string is stored if building the JSON fails, and read later turns it into
			// an empty object.
			return "";
		}
	}
}
