/*
 * Pins the byte orders that CRC16 and FormatTransfer use for frames, with known values.
 */
package com.tellelia.app.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The byte orders that the frames rest on. */
public class FrameTest {

	@Test
	public void crcIsXmodemLowByteFirst() {
		byte[] data = "123456789".getBytes();
		// "123456789" is the standard CRC check input; its CRC-16/XMODEM value 0x31C3 comes back
		// low byte first. Passing length - 1 covers all nine bytes, so the last argument is an
		// inclusive end index.
		assertArrayEquals(new byte[] { (byte) 0xC3, 0x31 }, CRC16.calcCRC(data, 0, data.length - 1));
	}

	@Test
	public void lengthsReadBackInBothOrders() {
		byte[] le = { 0x34, 0x12, 0, 0 };
		assertEquals(0x1234, FormatTransfer.lBytesToInt(le));
		assertEquals(0x1234, FormatTransfer.hBytesToInt(new byte[] { 0, 0, 0x12, 0x34 }));
		assertEquals(200, FormatTransfer.hBytesToShort(new byte[] { 0, (byte) 200 }));
		assertArrayEquals(new byte[] { 0x34, 0x12 }, FormatTransfer.getBytes((short) 0x1234, false));
		// toHH is big-endian, so index 1 holds the low byte.
		assertEquals((byte) 0xAB, FormatTransfer.toHH((short) 0xAB)[1]);
	}
}
