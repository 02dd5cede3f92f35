/*
 * Builds the byte frames the app sends to controllers and to a server, and reads a few values back
 * out of replies. Every frame is CMD_START, a length field, a body and a CRC16 checksum. The body
 * starts with six bytes parsed from a hex controller id plus one extension byte, or with the seven
 * zero bytes of DEFALT_START. A two-byte command code follows, then an optional payload. The CS
 * and AC builders send raw binary payloads through createACCMD, addStartAndEnd or createCMD, while
 * the AS builders write JSON text and frame it through createCMD. All methods are static and
 * independent, so they can be called in any order.
 */
package com.tellelia.app.net;

import com.tellelia.app.bean.StudyType;
import com.tellelia.app.entity.Command;
import com.tellelia.app.entity.Control;
import com.tellelia.app.entity.Device2;
import com.tellelia.app.entity.UserTimer;

import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SocketCommand {
	
	/**
	 * Only getAS37 and getAS39 take APIVer from this field; every other JSON builder writes the
	 * literal 1.1, so changing this value alone changes only those two.
	 */
	private static final String APP_VERSION="1.1";
	
	/**
	 * Seven zero bytes that fill the slot of the six controller-id bytes and the extension byte in
	 * frames built by createCMD(cmdType, packageContent).
	 */
	public static final byte[] DEFALT_START = new byte[] { 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00 };
	/**
	 * Two-byte marker put in front of every frame after the length and CRC are done, so neither of
	 * them counts it.
	 */
	public static final byte[] CMD_START = new byte[] { (byte) 0xaa, (byte) 0xaa };

	/**
	 * Command codes for the binary CS and AC frames: the first byte carries the code and the
	 * second is 0x00 in each of them; each is merged into the body right after the seven id bytes.
	 */
	public static final byte[] CMD_CS09 = new byte[] {
			(byte) 0x09, (byte) 0x00 };
	public static final byte[] CMD_CS0A = new byte[] {
			(byte) 0x0a, (byte) 0x00 };
	public static final byte[] CMD_CS15 = new byte[] {
			(byte) 0x0d, (byte) 0x00 };
	
	public static final byte[] CMD_AC01 = new byte[] {
			(byte) 0x01, (byte) 0x00 };
	public static final byte[] CMD_AC07 = new byte[] {
		(byte) 0x07, (byte) 0x00 };
	public static final byte[] CMD_AC08 = new byte[] {
		(byte) 0x08, (byte) 0x00 };
	public static final byte[] CMD_AC09 = new byte[] {
		(byte) 0x09, (byte) 0x00 };
	public static final byte[] CMD_AC12 = new byte[] {
		(byte) 0x12, (byte) 0x00 };
	public static final byte[] CMD_AC13 = new byte[] {
		(byte) 0x13, (byte) 0x00 };
	public static final byte[] CMD_AC14 = new byte[] {
		(byte) 0x0e, (byte) 0x00 };
	public static final byte[] CMD_AC15 = new byte[] {
		(byte) 0x0f, (byte) 0x00 };
	public static final byte[] CMD_AC0A = new byte[] {
		(byte) 0x0a, (byte) 0x00 };
	public static final byte[] CMD_AC20 = new byte[] {
		(byte) 0x14, (byte) 0x00 };
	/**
	 * Command codes for the JSON AS frames, all ending in 0x0f; they are private, so only the
	 * getAS builders below send them.
	 */
	private static final byte[] CMD_AS01 = new byte[] {(byte) 0x01, (byte) 0x0f };
	private static final byte[] CMD_AS04 = new byte[] { (byte) 0x04, (byte) 0x0f };
	private static final byte[] CMD_AS05 = new byte[] { (byte) 0x05, (byte) 0x0f };
	private static final byte[] CMD_AS06 = new byte[] {(byte) 0x06, (byte) 0x0f };
	private static final byte[] CMD_AS07 = new byte[] {(byte) 0x07, (byte) 0x0f };
	private static final byte[] CMD_AS08 = new byte[] { (byte) 0x08, (byte) 0x0f };
	private static final byte[] CMD_AS09 = new byte[] { (byte) 0x09, (byte) 0x0f };
	private static final byte[] CMD_AS10 = new byte[] { (byte) 0x10, (byte) 0x0f };
	private static final byte[] CMD_AS11 = new byte[] { (byte) 0x11, (byte) 0x0f };
	private static final byte[] CMD_AS12 = new byte[] { (byte) 0x12, (byte) 0x0f };
	private static final byte[] CMD_AS13 = new byte[] { (byte) 0x13, (byte) 0x0f };
	
	private static final byte[] CMD_AS15 = new byte[] { (byte) 0x15, (byte) 0x0f };
	private static final byte[] CMD_AS20 = new byte[] { (byte) 0x20, (byte) 0x0f };
	private static final byte[] CMD_AS21 = new byte[] { (byte) 0x21, (byte) 0x0f };
	private static final byte[] CMD_AS22 = new byte[] { (byte) 0x22, (byte) 0x0f };
	private static final byte[] CMD_AS23 = new byte[] { (byte) 0x23, (byte) 0x0f };
	private static final byte[] CMD_AS24 = new byte[] { (byte) 0x24, (byte) 0x0f };
	private static final byte[] CMD_AS25 = new byte[] { (byte) 0x25, (byte) 0x0f };
	private static final byte[] CMD_AS26 = new byte[] { (byte) 0x26, (byte) 0x0f };
	private static final byte[] CMD_AS28 = new byte[] { (byte) 0x28, (byte) 0x0f };
	private static final byte[] CMD_AS29 = new byte[] { (byte) 0x29, (byte) 0x0f };
	private static final byte[] CMD_AS30 = new byte[] { (byte) 0x30, (byte) 0x0f };
	private static final byte[] CMD_AS31 = new byte[] { (byte) 0x31, (byte) 0x0f };
	private static final byte[] CMD_AS32 = new byte[] { (byte) 0x32, (byte) 0x0f };
	private static final byte[] CMD_AS33 = new byte[] { (byte) 0x33, (byte) 0x0f };
	private static final byte[] CMD_AS36 = new byte[] { (byte) 0x36, (byte) 0x0f };
	private static final byte[] CMD_AS37 = new byte[] { (byte) 0x37, (byte) 0x0f };
	private static final byte[] CMD_AS38 = new byte[] { (byte) 0x38, (byte) 0x0f };
	private static final byte[] CMD_AS39 = new byte[] { (byte) 0x39, (byte) 0x0f };

	/**
	 * Turns the first arrLength pairs of hex digits in resource into bytes and returns an array
	 * one longer, with extID in slot 6. Each pair gets a leading 0 and is parsed in base 16 as a
	 * short, so "A1" becomes "0A1" = 161, and element 1 of FormatTransfer.toHH gives the byte.
	 * Fewer than 2*arrLength characters throw StringIndexOutOfBoundsException, and non-hex digits
	 * throw NumberFormatException. Every caller passes 6, which puts extID in the final slot.
	 */
	private static byte[] getByteArrFromString(String resource, int arrLength,
			byte extID) {
		byte[] byteArr = new byte[arrLength + 1];
		StringBuffer sbTemp = new StringBuffer();
		for (int i = 0; i < arrLength; i++) {
			// After each pass the buffer holds three characters; delete(0, 4) clips its end to the
			// length and so empties the buffer before the next pair.
			if (sbTemp.length() > 0)
				sbTemp.delete(0, 4);
			sbTemp.append(0);
			sbTemp.append(resource.substring(i * 2, (i + 1) * 2));
			short number = Short.parseShort(sbTemp.toString(), 16);
			byteArr[i] = FormatTransfer.toHH(number)[1];
		}
		byteArr[6] = (byte) (extID & 0xFF);// 扩展id
		return byteArr;
	}

	/**
	 * Frames a command with no payload: the seven id bytes, then the command code, then the shared
	 * length, CRC and start-marker steps. For getCS09 the body is 6+1+2 = 9 bytes, so the length
	 * field holds 13.
	 */
	private static byte[] createACCMD(byte[] cmdType, String controllerID,
			int extID) {
		byte[] cmdContent = getByteArrFromString(controllerID, 6, (byte) extID);
		cmdContent = FormatTransfer.byteMerger(cmdContent, cmdType);
		// The length written is the body length plus 4, taken before the length bytes and the CRC
		// are added.
		short len = (short) cmdContent.length;
		byte[] lengthBytes = FormatTransfer.getBytes((short) (len + 4), false);
		cmdContent = FormatTransfer.byteMerger(lengthBytes, cmdContent);
		// The checksum covers the length field and the body, passed as indexes 0 to length-1 of
		// that array; CMD_START is added afterwards and lies outside it.
		byte[] crc = CRC16.calcCRC(cmdContent, 0, cmdContent.length - 1);
		cmdContent = FormatTransfer.byteMerger(cmdContent, crc);
		return FormatTransfer.byteMerger(CMD_START, cmdContent);
	}

	/**
	 * Same framing as the createACCMD forms, but the id comes from con.controlId and msg is
	 * appended after the command code before the length is taken.
	 */
	private static byte[] addStartAndEnd(byte[] cmdType, Control con,
			int extid, byte[] msg) {
		byte[] cmdContent = getByteArrFromString(con.controlId, 6,
				(byte) (extid));
		cmdContent = FormatTransfer.byteMerger(FormatTransfer.byteMerger(
				cmdContent, cmdType), msg);
		short len = (short) (cmdContent.length + 4);
		byte[] lengthBytes = FormatTransfer.getBytes(len, false);
		cmdContent = FormatTransfer.byteMerger(lengthBytes, cmdContent);
		byte[] crc = CRC16.calcCRC(cmdContent, 0, cmdContent.length - 1);
		cmdContent = FormatTransfer.byteMerger(cmdContent, crc);
		return FormatTransfer.byteMerger(CMD_START, cmdContent);
	}

	/**
	 * Payload for getAC15: one device-type byte, the six bytes of dev.DeviceId with line as the
	 * seventh, then one keyIndex byte, nine bytes in all. Only the low 8 bits of type, line and
	 * keyIndex are kept, so keyIndex 300 is sent as 44.
	 */
	private static byte[] createTelleliaSendCMD(byte[] cmdType, Device2 dev,
			int line, int keyIndex) {
		byte[] msg = new byte[] { (byte) (dev.DeviceTypeId & 0xff) };
		msg = FormatTransfer.byteMerger(msg, getByteArrFromString(dev.DeviceId,
				6, (byte) line));
		msg = FormatTransfer.byteMerger(msg,
				new byte[] { (byte) (keyIndex & 0xff) });
		return addStartAndEnd(cmdType, dev.con, dev.ExtId, msg);
	}

	/**
	 * Frames a command whose payload is the six bytes of a MAC text, with the extension byte fixed
	 * at 0; getAC01 uses it.
	 */
	private static byte[] createACCMD(byte[] cmdType, String controllerID,
			String controllerMAC) {
		byte[] cmdContent = getByteArrFromString(controllerID, 6, (byte) 0);
		cmdContent = FormatTransfer.byteMerger(cmdContent, cmdType);
		cmdContent = FormatTransfer.byteMerger(cmdContent,
				getByteFromMac(controllerMAC));
		short len = (short) cmdContent.length;
		byte[] lengthBytes = FormatTransfer.getBytes((short) (len + 4), false);
		cmdContent = FormatTransfer.byteMerger(lengthBytes, cmdContent);
		byte[] crc = CRC16.calcCRC(cmdContent, 0, cmdContent.length - 1);
		cmdContent = FormatTransfer.byteMerger(cmdContent, crc);
		return FormatTransfer.byteMerger(CMD_START, cmdContent);
	}

	/**
	 * Builds the binary code-data frames of getAC07 and getAC12. After the id and code come one
	 * device-type byte and the key fields, and then codeData unchanged.
	 */
	private static byte[] createACCMD(byte[] cmdType, String controllerID,
			int extID, int deviceType, int dataTypeID, short KeyIndex,
			int DeviceIndex, byte[] codeData) {
		byte[] cmdContent = getByteArrFromString(controllerID, 6, (byte) extID);
		cmdContent = FormatTransfer.byteMerger(cmdContent, cmdType);

		// 设备信息数据 设备类型 长度为1 int(type ,10)
		cmdContent = FormatTransfer.byteMerger(cmdContent,
				new byte[] { Byte.parseByte("0" + deviceType) });
		// A dataTypeID of 0 writes KeyIndex in the two-byte form of FormatTransfer.toLH, with no
		// device index. Any other value writes KeyIndex and DeviceIndex as one byte each, so a key
		// index of 300 fits only in this branch.
		if (dataTypeID == 0) {
			cmdContent = FormatTransfer.byteMerger(cmdContent,
					FormatTransfer.toLH(KeyIndex));
		} else {
			// Byte.parseByte on "0" plus the value reads it as decimal, as for the device type
			// above, so only 0 to 127 fit. For example, 5 gives "05" = 5, while 200 throws
			// NumberFormatException, and -1 gives "0-1" and throws too.
			cmdContent = FormatTransfer
					.byteMerger(cmdContent, new byte[] { Byte.parseByte("0"
							+ KeyIndex) });

			cmdContent = FormatTransfer.byteMerger(cmdContent, new byte[] { Byte
					.parseByte("0" + DeviceIndex) });
		}

		cmdContent = FormatTransfer.byteMerger(cmdContent, codeData);

		// 长度
		short len = (short) cmdContent.length;
		byte[] lengthBytes = FormatTransfer.getBytes((short) (len + 4), false);
		cmdContent = FormatTransfer.byteMerger(lengthBytes, cmdContent);
		byte[] crc = CRC16.calcCRC(cmdContent, 0, cmdContent.length - 1);
		cmdContent = FormatTransfer.byteMerger(cmdContent, crc);
		return FormatTransfer.byteMerger(CMD_START, cmdContent);
	}

	/**
	 * Removes every colon, then parses six hex pairs the same way getByteArrFromString does. The
	 * text therefore needs at least twelve hex digits once the colons are gone; any other
	 * separator is left in and fails to parse.
	 */
	private static byte[] getByteFromMac(String controllerMAC) {
		String s = controllerMAC.replace(":", "");
		byte[] byteArr = new byte[6];
		StringBuffer sbTemp = new StringBuffer();
		for (int i = 0; i < 6; i++) {
			if (sbTemp.length() > 0)
				sbTemp.delete(0, 4);
			sbTemp.append(0);
			sbTemp.append(s.substring(i * 2, (i + 1) * 2));
			short number = Short.parseShort(sbTemp.toString(), 16);
			byteArr[i] = FormatTransfer.toHH(number)[1];
		}
		return byteArr;
	}

	/**
	 * Frames a command with DEFALT_START in place of a controller id and extension byte.
	 */
	private static byte[] createCMD(byte[] cmdType, byte[] packageContent) {
		return createCMDBase(DEFALT_START, cmdType, packageContent);
	}

	/**
	 * Frames a command addressed to controllerID, with extID as the extension byte.
	 */
	private static byte[] createCMD(String controllerID, int extID,
			byte[] cmdType, byte[] packageContent) {
		byte[] cmdContent = getByteArrFromString(controllerID, 6, (byte) extID);
		return createCMDBase(cmdContent, cmdType, packageContent);
	}

	/**
	 * Shared framing for both createCMD forms. A null packageContent sends the command code alone,
	 * as getAS06, getAS07, getAS08 and getAS15 do.
	 */
	private static byte[] createCMDBase(byte[] cmdContent, byte[] cmdType,
			byte[] packageContent) {
		byte[] body = FormatTransfer.byteMerger(cmdContent, cmdType);
		if (packageContent != null)
			body = FormatTransfer.byteMerger(body, packageContent);
		byte[] dataLength = FormatTransfer.getBytes(
				(short) (body.length + 4), false);
		byte[] framed = FormatTransfer.byteMerger(dataLength, body);
		byte[] crc = CRC16.calcCRC(framed, 0, framed.length - 1);
		byte[] withCrc = FormatTransfer.byteMerger(framed, crc);
		return FormatTransfer.byteMerger(CMD_START, withCrc);
	}

	/**
	 * Only the low byte of version goes out, so 257 is sent as 1; the extension byte is 0.
	 */
	public static byte[] getCS0A(Control con, int version) {
		return addStartAndEnd(CMD_CS0A, con, 0, new byte[] { (byte) (version & 0xff) });
	}
	
	/**
	 * One byte of length is followed by a fixed 0x00, so only values 0 to 255 go out intact.
	 */
	public static byte[] getCS0AFileLength(Control con, int length) {
		return addStartAndEnd(CMD_CS0A, con, 0, new byte[] {(byte) (length & 0xff), 0x00});
	}
	
	/**
	 * Each data packet carries its index as one byte, then 0x00, then the data. Index 256
	 * therefore writes the same prefix as index 0.
	 */
	public static byte[] getCS0AData(Control con, int packageIndex, byte[] data) {
		byte[] content = FormatTransfer.byteMerger(new byte[] {(byte) (packageIndex & 0xff), 0x00}, data);
		return addStartAndEnd(CMD_CS0A, con, 0, content);
	}

	/**
	 * Sends the CS09 code with extension byte 0 and no payload.
	 */
	public static byte[] getCS09(Control con) {
		return createACCMD(CMD_CS09, con.controlId, 0);
	}

	/**
	 * Reads dev.controlId and dev.ExtId, whereas the builders based on addStartAndEnd take the id
	 * from dev.con.controlId.
	 */
	public static byte[] getCS15(Device2 dev) {
		return createACCMD(CMD_CS15, dev.controlId, dev.ExtId);
	}

	/**
	 * getAC0A, getAC0A01 and getAC0A02 all send code AC0A to extension 0 and differ only in
	 * payload: a two-byte version, a two-byte package count, or a two-byte package index followed
	 * by that package's data.
	 */
	public static byte[] getAC0A(String controllerID, short curVersion) {
		byte[] packageContent = FormatTransfer.toLH(curVersion);
		return createCMD(controllerID, 0, CMD_AC0A, packageContent);
	}
	
	public static byte[] getAC0A01(String controllerID, short packageCount) {
		byte[] packageContent = FormatTransfer.toLH(packageCount);
		return createCMD(controllerID, 0, CMD_AC0A, packageContent);
	}
	
	public static byte[] getAC0A02(String controllerID, short packageIndex,byte [] packageData) {
		byte[] packageContent = FormatTransfer.toLH(packageIndex);
		packageContent = FormatTransfer.byteMerger(packageContent, packageData);
		return createCMD(controllerID, 0, CMD_AC0A, packageContent);
	}
	
	
	/**
	 * Reads a 16-bit value from reply bytes 13 and 14, swapped so that byte 14 goes first to
	 * hBytesToShort; 0x05 at 13 and 0x01 at 14 give {0x01, 0x05}. With a two-byte length field, a
	 * frame laid out as built here starts its payload at index 13 (2 start + 2 length + 7 id + 2
	 * code). Replies shorter than 15 bytes throw ArrayIndexOutOfBoundsException.
	 */
	public static short getAC0A(byte[] result) {
		
		byte[] temp = new byte[2];
		temp[0] = result[14];
		temp[1] = result[13];
		
		return FormatTransfer.hBytesToShort(temp);
	}
	
	/**
	 * Sends code AC01 to controllerID, with another controller's MAC text as six raw payload
	 * bytes.
	 */
	public static byte[] getAC01(String controllerID, String findControllerMAC) {
		return createACCMD(CMD_AC01, controllerID, findControllerMAC);
	}
	
	/**
	 * Copies the first 15 bytes of a reply, which is the 13-byte header plus two payload bytes in
	 * the layout above; a shorter array makes System.arraycopy throw an IndexOutOfBoundsException.
	 */
	public static byte[] getAC02ForResult(byte[] result) {
		byte[] temp = new byte[15];
		System.arraycopy(result, 0, temp, 0, 15);
		return temp;
	}
	
	
	/**
	 * The frame shape and byte limits come from the long createACCMD. KeyIndex is cast to short,
	 * so values above 32767 wrap before they are encoded.
	 */
	public static byte[] getAC07(Device2 dev, int dataTypeID, int KeyIndex,
			byte[] codeData) {
		return createACCMD(CMD_AC07, dev.controlId, dev.ExtId,
				dev.DeviceTypeId, dataTypeID, (short) KeyIndex,
				dev.DeviceIndex, codeData);
	}

	public static byte[] getAC08(String controllerID) {
		return createACCMD(CMD_AC08, controllerID, 0);
	}

	/**
	 * Same 15-byte copy as getAC02ForResult.
	 */
	public static byte[] getAC08ForResult(byte[] result) {
		byte[] temp = new byte[15];
		System.arraycopy(result, 0, temp, 0, 15);
		return temp;
	}
	
	public static byte[] getAC09(String controllerID) {
		return createACCMD(CMD_AC09, controllerID, 0);
	}
	
	/**
	 * Only result[13] feeds the value, because index 0 of the pair stays zero; the number is
	 * returned as decimal text.
	 */
	public static String getAC09ForResult(byte[] result) {
		byte[] versionBytes = new byte [2];
		versionBytes[1] = result[13];
		
		short version = FormatTransfer.hBytesToShort(versionBytes);
		return String.valueOf(version);
	}

	
	
	/**
	 * Same frame and limits as getAC07, under code AC12.
	 */
	public static byte[] getAC12(Device2 dev, int dataTypeID, int KeyIndex,
			byte[] codeData) {
		return createACCMD(CMD_AC12, dev.controlId, dev.ExtId,
				dev.DeviceTypeId, dataTypeID, (short) KeyIndex,
				dev.DeviceIndex, codeData);
	}

	/**
	 * Sends data unchanged after the AC13 code, to extension 0.
	 */
	public static byte[] getAC13(Control con, byte[] data) {
		return addStartAndEnd(CMD_AC13, con, 0, data);
	}

	/**
	 * The payload is a single device-type byte.
	 */
	public static byte[] getAC14(Device2 dev) {
		return addStartAndEnd(CMD_AC14, dev.con, dev.ExtId,
				new byte[] { (byte) (dev.DeviceTypeId & 0xff) });
	}

	/**
	 * Adds the six bytes of dev.DeviceId after the type byte, with 0xff in the seventh slot, where
	 * getAC15 puts the circuit line.
	 */
	public static byte[] getAC14AddDevice(Device2 dev) {
		byte[] msg = new byte[] { (byte) (dev.DeviceTypeId & 0xff) };
		msg = FormatTransfer.byteMerger(msg, getByteArrFromString(dev.DeviceId,
				6, (byte) 0xff));
		return addStartAndEnd(CMD_AC14, dev.con, dev.ExtId, msg);
	}

	/**
	 * Three payload bytes: 0x00, the device type and the device index. getAC20AddSecurity uses the
	 * same layout, with isDel as the first byte and devid appended.
	 */
	public static byte[] getAC20(Device2 dev) {
		return addStartAndEnd(CMD_AC20, dev.con, dev.ExtId, new byte[] { 0x00,
				(byte) (dev.DeviceTypeId & 0xff),
				(byte) (dev.DeviceIndex & 0xff) });
	}

	/**
	 * devid is appended as given, so its length sets the payload length.
	 */
	public static byte[] getAC20AddSecurity(Device2 dev, byte isDel,
			byte[] devid) {
		byte[] msg = new byte[] { isDel, (byte) (dev.DeviceTypeId & 0xff),
				(byte) (dev.DeviceIndex & 0xff) };
		msg = FormatTransfer.byteMerger(msg, devid);
		return addStartAndEnd(CMD_AC20, dev.con, dev.ExtId, msg);
	}

	public static byte[] getAC15(Device2 dev, int line, int keyIndex) {
		return createTelleliaSendCMD(CMD_AC15, dev, line, keyIndex);
	}
	
	//----------------AS-------------------------------------------------------------
	
	public static byte[] getAS01(Set<Control> ids) {
		// The JSON is built by plain concatenation, as in every AS builder, so ids, names and
		// other text values must not contain quotes or backslashes. getBytes() encodes the text
		// with the platform default charset. OptCode 3841 is 0x0F01, which is the CMD_AS01 bytes
		// {0x01, 0x0f} read low byte first.
		StringBuffer sb=new StringBuffer();
		sb.append("{\"OptCode\":3841,\"APIVer\":\"1.1\",\"Body\":[");
		for(Control b:ids){
			sb.append("{\"ControllerID\":\"");
			sb.append(b.controlId);
			sb.append("\"},");
		}
		// Drops the comma after the last controller entry before the array is closed.
		sb.delete(sb.length()-1, sb.length());
		sb.append("]}");
		byte[] packageContent = sb.toString().getBytes();
		return createCMD(CMD_AS01, packageContent);
	}

	/**
	 * Sent to controllerID at extension extId; DeviceType and DeviceIndex go out as JSON numbers.
	 */
	public static byte[] getAS04(String controllerID, int extId,
			int deviceType,int DeviceIndex) {
		StringBuffer sb=new StringBuffer();
		sb.append("{\"OptCode\":3850,\"APIVer\":\"1.1\",\"Body\":{\"DeviceType\":");
		sb.append(deviceType);
		sb.append(",\"DeviceIndex\":");
		sb.append(DeviceIndex);
		sb.append("}}");
		return createCMD(controllerID, extId, CMD_AS04, sb.toString().getBytes());
	}

	public static byte[] getAS05(Device2 dev) {
		StringBuffer sb=new StringBuffer();
		sb.append("{\"OptCode\":3851,\"APIVer\":\"1.1\",\"Body\":{\"DeviceId\":\"");
		sb.append(dev.DeviceId);
		sb.append("\"}}");
		return createCMD(dev.controlId, dev.ExtId, CMD_AS05, sb.toString().getBytes());
	}

	/**
	 * getAS06, getAS07 and getAS08 send only their command code, with no JSON body; only getAS07
	 * lets the caller choose the extension.
	 */
	public static byte[] getAS06(String controllerID) {
		return createCMD(controllerID, 0, CMD_AS06, null);
	}

	public static byte[] getAS07(String controllerID, int extID) {
		return createCMD(controllerID, extID, CMD_AS07, null);
	}

	public static byte[] getAS08(String controllerID) {
		return createCMD(controllerID, 0, CMD_AS08, null);
	}


	/**
	 * Type, IRCodeIndex and KeyIndex are written as numbers, while BrandCode and DeviceId are
	 * quoted strings.
	 */
	public static byte[] getAS09(Device2 d, int IRCodeIndex, int keyIndex) {
		StringBuffer sb=new StringBuffer();
		sb.append("{\"OptCode\":3849,\"APIVer\":\"1.1\",\"Body\":{\"Type\":");
		sb.append(d.DeviceTypeId);
		sb.append(",\"BrandCode\":\"");
		sb.append(d.BrandCode);
		sb.append("\",\"DeviceId\":\"");
		sb.append(d.DeviceId);
		sb.append("\",\"IRCodeIndex\":");
		sb.append(IRCodeIndex);
		sb.append(",\"KeyIndex\":");
		sb.append(keyIndex);
		sb.append("}}");
		return createCMD(d.controlId, d.ExtId, CMD_AS09, sb.toString().getBytes()); 
	}

	/**
	 * json is written without quotes, so it must be a complete JSON value on its own, such as an
	 * object or an array. The frame goes to d.con.controlId rather than d.controlId.
	 */
	public static byte[] getAS10(Device2 d,int keyIndex,String json) {
		StringBuffer sb=new StringBuffer();
		sb.append("{\"OptCode\":3856,\"APIVer\":\"1.1\",\"Body\":{\"DeviceId\":\"");
		sb.append(d.DeviceId);
		sb.append("\",\"DeviceName\":\"");
		sb.append(d.DeviceName);
		sb.append("\",\"Type\":");
		sb.append(d.DeviceTypeId);
		sb.append(",\"KeyIndex\":");
		sb.append(keyIndex);
		sb.append(",\"Json\":");
		sb.append(json);
		sb.append("}}");
		return createCMD(d.con.controlId, d.ExtId, CMD_AS10, sb.toString().getBytes());
	}

	/**
	 * Here d.json is placed inside quotes, so it goes out as a JSON string, unlike the raw json
	 * argument of getAS10 and getAS26.
	 */
	public static byte[] getAS11(Device2 d, int IRCodeIndex) {
		StringBuffer sb=new StringBuffer();
		sb.append("{\"OptCode\":3857,\"APIVer\":\"1.1\",\"Body\":{\"Type\":");
		sb.append(d.DeviceTypeId);
		sb.append(",\"BrandCode\":\"");
		sb.append(d.BrandCode);
		sb.append("\",\"DeviceId\":\"");
		sb.append(d.DeviceId);
		sb.append("\",\"Name\":\"");
		sb.append(d.DeviceName);
		sb.append("\",\"Json\":\"");
		sb.append(d.json);
		sb.append("\",\"IRCodeIndex\":");
		sb.append(IRCodeIndex);
		sb.append("}}");
		return createCMD(d.controlId, d.ExtId, CMD_AS11, sb.toString().getBytes());
	}

	public static byte[] getAS12(Device2 dev, int keyIndex) {
		StringBuffer sb=new StringBuffer();
		sb.append("{\"OptCode\":3858,\"APIVer\":\"1.1\",\"Body\":{\"DeviceId\":\"");
		sb.append(dev.DeviceId);
		sb.append("\",\"KeyIndex\":");
		sb.append(keyIndex);
		sb.append("}}");
		return createCMD(dev.controlId,dev.ExtId, CMD_AS12,sb.toString().getBytes());
	}

	/**
	 * Always sent to extension 0xff; lastEditDt is written as a bare number.
	 */
	public static byte[] getAS13(String controllerID, long lastEditDt) {
		StringBuffer sb=new StringBuffer();
		sb.append("{\"OptCode\":3859,\"APIVer\":\"1.1\",\"Body\":{\"LatestIRCodeDT\":");
		sb.append(lastEditDt);
		sb.append("}}");
		return createCMD(controllerID, 0xff, CMD_AS13, sb.toString().getBytes());
	}

	public static byte[] getAS15(String controllerID, int extID) {
		return createCMD(controllerID, extID, CMD_AS15, null);
	}

	/**
	 * Platform, version and language are quoted strings, type is a number, and the extension is 0.
	 */
	public static byte[] getAS20(String platform, String controllerID,
			String currentVersion, String language,int type) {
		StringBuffer sb=new StringBuffer();
		sb.append("{\"OptCode\":3872,\"APIVer\":\"1.1\",\"Body\":{\"Platform\":\"");
		sb.append(platform);
		sb.append("\",\"CurrentVersion\":\"");
		sb.append(currentVersion);
		sb.append("\",\"Language\":\"");
		sb.append(language);
		sb.append("\",\"Type\":");
		sb.append(type);
		sb.append("}}");
		return createCMD(controllerID, 0, CMD_AS20, sb.toString().getBytes());
	}

	/**
	 * getAS21, getAS22, getAS23, getAS25 and getAS30 use the zero-filled DEFALT_START, so no
	 * controller is addressed.
	 */
	public static byte[] getAS21(String fileName) {
		StringBuffer sb=new StringBuffer();
		sb.append("{\"OptCode\":3873,\"APIVer\":\"1.1\",\"Body\":{\"FileName\":\"");
		sb.append(fileName);
		sb.append("\"}}");
		return createCMD(CMD_AS21, sb.toString().getBytes());
	}

	public static byte[] getAS22(String languageType) {
		StringBuffer sb=new StringBuffer();
		sb.append("{\"OptCode\":3874,\"APIVer\":\"1.1\",\"Body\":{\"Language\":\"");
		sb.append(languageType);
		sb.append("\"}}");
		return createCMD(CMD_AS22, sb.toString().getBytes());
	}

	public static byte[] getAS23(String languageType,int deviceType) {
		StringBuffer sb=new StringBuffer();
		sb.append("{\"OptCode\":3875,\"APIVer\":\"1.1\",\"Body\":{\"Language\":\"");
		sb.append(languageType);
		sb.append("\",\"Type\":");
		sb.append(deviceType);
		sb.append("}}");
		return createCMD(CMD_AS23, sb.toString().getBytes());
	}

	/**
	 * Weekdays is written bare and Time is quoted. A step's Name is empty when sc.function is
	 * non-empty and is cdd.bName otherwise, so function must not be null. Delay is timeDelays
	 * times 1000, so 3 becomes 3000.
	 */
	public static byte[] getAS24(UserTimer ut,List<Command> slist) {
		StringBuffer sb=new StringBuffer();
		sb.append("{\"OptCode\":3876,\"APIVer\":\"1.1\",\"Body\":{\"Id\":\"");
		sb.append(ut.tId);
		sb.append("\",\"Name\":\"");
		sb.append(ut.tName);
		sb.append("\",\"Weekdays\":");
		sb.append(ut.weekdays);
		sb.append(",\"Time\":\"");
		sb.append(ut.tTime);
		sb.append("\",\"Steps\":[");
		// With no steps, the trailing-comma cut is skipped and Steps is written as [].
		if(slist.size()>0){
			for (Command sc : slist) {// 联动 有function
				sb.append("{\"Name\":\"");
				sb.append(sc.function.length() > 0 ? "" : sc.cdd.bName);
				sb.append("\",\"ControllerId\":\"");
				sb.append(sc.dev.controlId);
				sb.append("\",\"ExtId\":");
				sb.append(sc.dev.ExtId);
				sb.append(",\"DeviceId\":\"");
				sb.append(sc.DeviceId);
				sb.append("\",\"Key\":");
				sb.append(sc.cdd.keyId);
				sb.append(",\"Value\":");
				sb.append(sc.value);
				sb.append(",\"Delay\":");
				sb.append(sc.timeDelays *1000);
				sb.append("},");
			}
			sb.setLength(sb.length()-1);
		}
		sb.append("]}}");
		return createCMD(CMD_AS24, sb.toString().getBytes());
	}

	public static byte[] getAS25(String timerId) {
		StringBuffer sb=new StringBuffer();
		sb.append("{\"OptCode\":3877,\"APIVer\":\"1.1\",\"Body\":{\"TimerId\":\"");
		sb.append(timerId);
		sb.append("\"}}");
		return createCMD(CMD_AS25, sb.toString().getBytes());
	}

	/**
	 * json goes in raw, as in getAS10, and CodeType is taken from sy.id.
	 */
	public static byte[] getAS26(Device2 dev,int keyIndex,StudyType sy,String json) {
		StringBuffer sb=new StringBuffer();
		sb.append("{\"OptCode\":3878,\"APIVer\":\"1.1\",\"Body\":{\"DeviceId\":\"");
		sb.append(dev.DeviceId);
		sb.append("\",\"DeviceName\":\""+dev.DeviceName+"\",");
		sb.append("\"Type\":"+dev.DeviceTypeId+",");
		sb.append("\"BrandCode\":\""+dev.BrandCode+"\",");
		sb.append("\"KeyIndex\":"+keyIndex+",");
		sb.append("\"DeviceIndex\":"+dev.DeviceIndex+",");
		sb.append("\"CodeType\":"+sy.id);
		sb.append(",\"Json\":");
		sb.append(json);
		sb.append("}}");
		return createCMD(dev.controlId, dev.ExtId, CMD_AS26, sb.toString().getBytes());
	}


	/**
	 * Same body fields as getAS12, under a different command code and OptCode.
	 */
	public static byte[] getAS28(Device2 dev, int keyIndex) {
		StringBuffer sb=new StringBuffer();
		sb.append("{\"OptCode\":3879,\"APIVer\":\"1.1\",\"Body\":{\"DeviceId\":\"");
		sb.append(dev.DeviceId);
		sb.append("\",\"KeyIndex\":");
		sb.append(keyIndex);
		sb.append("}}");
		return createCMD(dev.controlId, dev.ExtId, CMD_AS28, sb.toString().getBytes());
	}

	/**
	 * The body carries only the quoted DeviceId.
	 */
	public static byte[] getAS29(Device2 d) {
		StringBuffer sb=new StringBuffer();
		sb.append("{\"OptCode\":3880,\"APIVer\":\"1.1\",\"Body\":{\"DeviceId\":\"");
		sb.append(d.DeviceId);
		sb.append("\"");
		sb.append("}}");
		return createCMD(d.controlId, d.ExtId, CMD_AS29, sb.toString().getBytes());
	}

	/**
	 * isEnabled is sent as 1 or 0, not as a JSON boolean.
	 */
	public static byte[] getAS30(String timerId, boolean isEnabled) {
		StringBuffer sb=new StringBuffer();
		sb.append("{\"OptCode\":3888,\"APIVer\":\"1.1\",\"Body\":{\"Id\":\"");
		sb.append(timerId);
		sb.append("\",\"Enabled\":");
		sb.append(isEnabled?1:0);
		sb.append("}}");
		return createCMD(CMD_AS30, sb.toString().getBytes());
	}

	/**
	 * DeviceIndex, Type and CircuitCount are numbers, while DeviceName and BrandCode are quoted.
	 */
	public static byte[] getAS31(Device2 de) {
		StringBuffer sb=new StringBuffer();
		sb.append("{\"OptCode\":3889,\"APIVer\":\"1.1\",\"Body\":{\"DeviceId\":\"");
		sb.append(de.DeviceId);
		sb.append("\",\"DeviceName\":\"");
		sb.append(de.DeviceName);
		sb.append("\",\"DeviceIndex\":");
		sb.append(de.DeviceIndex);
		sb.append(",\"Type\":");
		sb.append(de.DeviceTypeId);
		sb.append(",\"BrandCode\":\"");
		sb.append(de.BrandCode);
		sb.append("\",\"CircuitCount\":");
		sb.append(de.CircuitCount);
		sb.append("}}");
		return createCMD(de.controlId, de.ExtId, CMD_AS31, sb.toString().getBytes());
	}
	
	/**
	 * line is sent as CircuitNo and keyIndex as Value.
	 */
	public static byte[] getAS32(Device2 dev,int line,int keyIndex) {
		StringBuffer sb=new StringBuffer();
		sb.append("{\"OptCode\":3890,\"APIVer\":\"1.1\",\"Body\":{\"DeviceId\":\"");
		sb.append(dev.DeviceId);
		sb.append("\",\"CircuitNo\":");
		sb.append(line);
		sb.append(",\"Value\":");
		sb.append(keyIndex);
		sb.append("}}");
		return createCMD(dev.controlId, dev.ExtId, CMD_AS32, sb.toString().getBytes());
	}

	public static byte[] getAS33(Set<String> ids){
		StringBuffer sb=new StringBuffer();
		sb.append("{\"OptCode\":3891,\"APIVer\":\"1.1\",\"Body\":[");
		for (String s:ids) {
			sb.append("{\"ControllerId\":\"");
			sb.append(s);
			sb.append("\"},");
		}
		// Drops the comma after the last controller entry.
		sb.setLength(sb.length()-1);
		sb.append("]}");
		return createCMD(CMD_AS33, sb.toString().getBytes());
	}

	//update state
	public static byte[] getAS36(Map<String,Control> listcon, String pushId, int status,int appType) {
		// Lists every key of listcon with the same status and pushId; Platform is fixed to
		// ANDROID, Tag is empty and no OptCode is written. An empty map skips the comma cut and
		// yields "Controller":[].
		StringBuffer sb = new StringBuffer();
		sb.append("{\"APIVer\":\"1.1\",\"Body\":{\"RegistrationId\":\"");
		sb.append(pushId);
		sb.append("\",\"AppType\":");
		sb.append(appType);
		sb.append(",\"Platform\":\"ANDROID\",\"Tag\":\"\",\"Controller\":[");
		for (String s:listcon.keySet()) {
			sb.append("{\"ControllerId\":\"");
			sb.append(s);
			sb.append("\",\"Status\":");
			sb.append(status);
			sb.append("},");
		}
		if(listcon.size()>0)
			sb.setLength(sb.length()-1);
		sb.append("]}}");
		return createCMD(CMD_AS36, sb.toString().getBytes());
	}

	/**
	 * Status becomes the string FF when d.status is 1 and 00 for any other value; ExtId is sent as
	 * SubControllerId.
	 */
	public static byte[] getAS37(List<Device2> list) {
		StringBuffer sb = new StringBuffer();
		sb.append("{\"APIVer\":\"");
		sb.append(APP_VERSION);
		sb.append("\",\"Body\":[");
		for (Device2 d:list) {
			sb.append("{\"ControllerId\":\"");
			sb.append(d.controlId);
			sb.append("\",\"SubControllerId\":");
			sb.append(d.ExtId);
			sb.append(",\"DeviceId\":\"");
			sb.append(d.DeviceId);
			sb.append("\",\"Status\":\"");
			sb.append(d.status==1?"FF":"00");
			sb.append("\"},");
		}
		sb.setLength(sb.length() - 1);
		sb.append("]}");
		return createCMD(CMD_AS37, sb.toString().getBytes());
	}

	/**
	 * Status uses the same FF/00 mapping as getAS37, and command is written as a bare number.
	 */
	public static byte[] getAS38(Device2 de, int command) {
		StringBuffer sb = new StringBuffer();
		sb.append("{\"APIVer\":\"1.1\",\"Body\":{\"DeviceId\":\"");
		sb.append(de.DeviceId);
		sb.append("\",\"DeviceName\":\"");
		sb.append(de.DeviceName);
		sb.append("\",\"Type\":");
		sb.append(de.DeviceTypeId);
		sb.append(",\"BrandCode\":\"");
		sb.append(de.BrandCode);
		sb.append("\",\"Status\":\"");
		sb.append(de.status==1?"FF":"00");
		sb.append("\",\"Command\":");
		sb.append(command);
		sb.append("}}");
		return createCMD(de.controlId, de.ExtId, CMD_AS38, sb.toString().getBytes());
	}

	/**
	 * Only the map keys are used, each with SubControllerId 0; the Control values are not read.
	 */
	public static byte[] getAS39(Map<String,Control> list) {
		StringBuffer sb = new StringBuffer();
		sb.append("{\"APIVer\":\"");
		sb.append(APP_VERSION);
		sb.append("\",\"Body\":[");
		for (String c:list.keySet()) {
			sb.append("{\"ControllerId\":\"");
			sb.append(c);
			sb.append("\",\"SubControllerId\":");
			sb.append(0);
			sb.append("},");
		}
		sb.setLength(sb.length() - 1);
		sb.append("]}");
		return createCMD(CMD_AS39, sb.toString().getBytes());
	}
	
}
