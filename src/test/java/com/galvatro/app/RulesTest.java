/*
 * Pins down the low-level formats the other tests rely on: the byte layout of socket frames, the
 * tables the database helper creates, the one-key panels written for newly loaded devices, and the
 * fallbacks of the ResIds name lookups. The frame checks call SocketCommand, FormatTransfer and
 * CRC16 directly. The schema test starts Hosts with a seed file and launches the main screen
 * first, so the database and the default panels exist before they are read.
 */
package com.galvatro.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import com.tellelia.app.db.BaseData;
import com.tellelia.app.db.ButtonDetailDB;
import com.tellelia.app.entity.ButtonDetail;
import com.tellelia.app.entity.Control;
import com.tellelia.app.net.CRC16;
import com.tellelia.app.net.FormatTransfer;
import com.tellelia.app.net.SocketCommand;
import com.tellelia.app.util.D;
import com.tellelia.app.util.D2;
import com.tellelia.app.util.ResIds;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import standin.Hosts;

/** The rules the jobs rest on: frames, the database schema, resource names, default panels. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@After
	public void stop() {
		Hosts.stop();
	}

	@Test
	public void framesCarryLengthIdsAndCrc() {
		byte[] f = SocketCommand.getAC08("DF070512A001");
		assertArrayEquals(new byte[] { (byte) 0xAA, (byte) 0xAA }, Arrays.copyOf(f, 2));
		// Length (low byte first) counts the body, 7 address bytes and 2 command bytes, plus 4.
		assertEquals(f.length - 2, FormatTransfer.lBytesToInt(new byte[] { f[2], f[3], 0, 0 }));
		// Bytes 4 to 10 are the controller id as six hex bytes, followed by a 0 byte.
		assertArrayEquals(new byte[] { (byte) 0xDF, 0x07, 0x05, 0x12, (byte) 0xA0, 0x01, 0 }, Arrays.copyOfRange(f, 4, 11));
		// The last two bytes must equal CRC16.calcCRC over f from offset 2, with f.length - 3 as
		// its other bound, so the two AA header bytes are outside the check.
		assertArrayEquals(CRC16.calcCRC(f, 2, f.length - 3), Arrays.copyOfRange(f, f.length - 2, f.length));

		byte[] as = SocketCommand.getAS01(Collections.singleton(new Control("DF070512A001")));
		// The JSON body starts after a 13-byte head and is followed by 2 more bytes, hence offset
		// 13 and length as.length - 15.
		String json = new String(as, 13, as.length - 15);
		assertEquals("{\"OptCode\":3841,\"APIVer\":\"1.1\",\"Body\":[{\"ControllerID\":\"DF070512A001\"}]}", json);
	}

	@Test
	public void schemaAndDefaultPanels() throws Exception {
		Hosts.start(getClass().getResource("/templets-seed.txt").getPath());
		new AppHost().launchMain();
		SQLiteDatabase db = new BaseData().getReadableDatabase();
		Cursor c = db.rawQuery("select name from sqlite_master where type='table' order by name", null);
		StringBuilder tables = new StringBuilder();
		while (c.moveToNext())
			tables.append(c.getString(0)).append(' ');
		c.close();
		// sqlite_master is ordered by name, which puts capitalised names first; the expected
		// string lists every table in that order with a trailing space.
		assertEquals("ButtonDetail Extension IRCode android_metadata control device2 scene sceneCommand sqlite_sequence timerCommand usertimer ",
				tables.toString());

		// A learned socket, switch and light get the one-key panel: open (with close as its sub key) and close.
		Control con = new Control("DF070512A009");
		new D().saveControl(con, true);
		// A device joins the list before its panel is saved: wait for the whole load.
		new AppHost().await(() -> D.listDevice2.size() >= 3 && !D2.isLoadDataDevice);
		String[] ids = { "DF0705000061", "DF0705000071", "DF0705000081" };
		String[] open = { "socket_open_btn", "swtich_open_btn", "light_open_btn" };
		for (int i = 0; i < 3; i++) {
			SparseArray<ButtonDetail> keys = new SparseArray<>();
			new ButtonDetailDB().searchButtonDetailArray(keys, ids[i], con.controlId);
			// Each device gets exactly two keys: key 1 carries the open icon with 2 as its sub
			// key, and key 2 lies to its right.
			assertEquals(2, keys.size());
			assertEquals(open[i], keys.get(1).icon);
			assertEquals(2, keys.get(1).subKeyId);
			assertTrue(keys.get(2).x > keys.get(1).x);
		}
	}

	@Test
	public void resourceNames() {
		assertEquals(R.drawable.num_btn, ResIds.getXml("num_btn"));
		// null, empty and unknown names all give 0 instead of a resource id.
		assertEquals(0, ResIds.getXml(null));
		assertEquals(0, ResIds.getXml(""));
		assertEquals(0, ResIds.getXml("zzz"));
		// getText returns the name itself when no string resource has it, and the resource's text
		// when one does.
		assertEquals("1On", ResIds.getText("1On"));
		assertEquals(A.mcon.getString(R.string.txt_ok), ResIds.getText("txt_ok"));
	}
}
