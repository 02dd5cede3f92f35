/*
 * Shared by the SDK stand-ins in stubs/ (IP camera, P2P camera, Wi-Fi light): it reads the devices
 * they play from stubs/standins.txt (or the file named by -Dstandins.file) and draws the test
 * picture both cameras send. Not part of any SDK.
 */
package standin;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

public final class StandIns {

	/** The rows of one kind, each split on blanks with the kind word dropped. */
	public static List<String[]> rows(String kind) {
		List<String[]> out = new ArrayList<String[]>();
		String file = System.getProperty("standins.file", "stubs/standins.txt");
		try (BufferedReader r = new BufferedReader(new FileReader(file))) {
			for (String l; (l = r.readLine()) != null;) {
				String[] f = l.trim().split("\\s+");
				if (f[0].equals(kind)) {
					String[] row = new String[f.length - 1];
					System.arraycopy(f, 1, row, 0, row.length);
					out.add(row);
				}
			}
		} catch (java.io.IOException e) {
			System.err.println("stand-ins: no device file " + file + ": " + e.getMessage());
		}
		return out;
	}

	/**
	 * A w*h RGB565 test picture, 2 bytes a pixel, low byte first (what Bitmap.copyPixelsFromBuffer
	 * reads): eight colour bars with a white block that moves with frame, shifted by panX/panY;
	 * flip bit 0 turns it upside down, bit 1 mirrors it.
	 */
	public static byte[] picture(int w, int h, int frame, int flip, int panX, int panY) {
		final int[] bars = { 0xFFFF, 0xFFE0, 0x07FF, 0x07E0, 0xF81F, 0xF800, 0x001F, 0x0000 };
		byte[] px = new byte[w * h * 2];
		int bx = (frame * 8) % w, by = h / 3;
		for (int y = 0; y < h; y++) {
			int sy = (flip & 1) != 0 ? h - 1 - y : y;
			for (int x = 0; x < w; x++) {
				int sx = (flip & 2) != 0 ? w - 1 - x : x;
				int c = bars[Math.floorMod(sx + panX, w) * 8 / w];
				int my = Math.floorMod(sy + panY, h);
				if (my >= by && my < by + h / 4 && sx >= bx && sx < bx + w / 8) {
					c = 0xFFFF;
				}
				px[(y * w + x) * 2] = (byte) c;
				px[(y * w + x) * 2 + 1] = (byte) (c >> 8);
			}
		}
		return px;
	}
}
