/*
 * Keeps two lookup tables filled once in the static block. The first is an insertion-ordered map
 * from picture name to running index and drawable id; the second maps label names to string ids.
 * getXml turns a picture name into its drawable, and getText turns a label name into localized
 * text. Each index is the map size at insertion, so inserting, removing or reordering a picture
 * shifts every later index. Labels carry no index.
 */
package com.tellelia.app.util;

import com.galvatro.app.A;
import com.galvatro.app.R;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The names a panel key stores for its picture (ButtonDetail.icon) and its label
 * (ButtonDetail.bName), and the resources they stand for. A picture's index is the number a
 * learned key's layout carries to the server and back ("i"); it follows the order below, from 1,
 * so new pictures go at the end.
 */
public class ResIds {

	/**
	 * A picture's position number and its drawable id, both fixed when created.
	 */
	public static class Res {
		public final int index;
		public final int id;

		Res(int index, int id) {
			this.index = index;
			this.id = id;
		}
	}

	/**
	 * LinkedHashMap iterates in the same order as the indexes, so walking it lists pictures from 1
	 * upward.
	 */
	public static final Map<String, Res> ids = new LinkedHashMap<String, Res>();
	private static final Map<String, Integer> texts = new HashMap<String, Integer>();

	private static void icon(String name, int id) {
		// The index is the map size before the put plus one, so swtich_btn gets 1, av_btn 2, and
		// so on.
		ids.put(name, new Res(ids.size() + 1, id));
	}

	/**
	 * Label names carry no index; only the string id is kept.
	 */
	private static void text(String name, int id) {
		texts.put(name, id);
	}

	static {
		// The line order sets the indexes stored with learned keys; for example, ac_open_btn is
		// the 25th picture.
		icon("swtich_btn", R.drawable.swtich_btn); icon("av_btn", R.drawable.av_btn);
		icon("num_btn", R.drawable.num_btn); icon("back_btn", R.drawable.back_btn);
		icon("longfunction_btn", R.drawable.longfunction_btn); icon("ok_btn", R.drawable.ok_btn);
		icon("up_btn", R.drawable.up_btn); icon("down_btn", R.drawable.down_btn);
		icon("left_btn", R.drawable.left_btn); icon("right_btn", R.drawable.right_btn);
		icon("volume_add_btn", R.drawable.volume_add_btn); icon("volume_minus_btn", R.drawable.volume_minus_btn);
		icon("channel_add_btn", R.drawable.channel_add_btn); icon("channel_minus_btn", R.drawable.channel_minus_btn);
		icon("play_btn", R.drawable.play_btn); icon("pause_btn", R.drawable.pause_btn);
		icon("stop_btn", R.drawable.stop_btn); icon("fb_btn", R.drawable.fb_btn);
		icon("ff_btn", R.drawable.ff_btn); icon("rec_btn", R.drawable.rec_btn);
		icon("selector_device_a_btn", R.drawable.selector_device_a_btn);
		icon("selector_device_b_btn", R.drawable.selector_device_b_btn);
		icon("selector_device_c_btn", R.drawable.selector_device_c_btn);
		icon("selector_device_d_btn", R.drawable.selector_device_d_btn);
		icon("ac_open_btn", R.drawable.ac_open_btn); icon("ac_btn", R.drawable.ac_btn);
		icon("ac_tem_add_btn", R.drawable.ac_tem_add_btn); icon("ac_tem_minus_btn", R.drawable.ac_tem_minus_btn);
		icon("curtain_open_btn", R.drawable.curtain_open_btn); icon("curtain_pause_btn", R.drawable.curtain_pause_btn);
		icon("curtain_colse_btn", R.drawable.curtain_colse_btn);
		icon("socket_open_btn", R.drawable.socket_open_btn); icon("socket_colse_btn", R.drawable.socket_colse_btn);
		icon("swtich_open_btn", R.drawable.swtich_open_btn); icon("swtich_colse_btn", R.drawable.swtich_colse_btn);
		icon("light_open_btn", R.drawable.light_open_btn); icon("light_colse_btn", R.drawable.light_colse_btn);
		icon("btn_projector_left", R.drawable.btn_projector_left);
		icon("btn_projector_right", R.drawable.btn_projector_right);
		// custormer_25, 27 and 29 come last with indexes 41 to 43, so the next picture added would
		// get 44.
		icon("green_btn", R.drawable.green_btn); icon("custormer_25", R.drawable.custormer_25);
		icon("custormer_27", R.drawable.custormer_27); icon("custormer_29", R.drawable.custormer_29);

		// The order of labels does not matter, since they are looked up by name only.
		text("txt_0", R.string.txt_0); text("txt_1", R.string.txt_1); text("txt_2", R.string.txt_2);
		text("txt_3", R.string.txt_3); text("txt_4", R.string.txt_4); text("txt_5", R.string.txt_5);
		text("txt_6", R.string.txt_6); text("txt_7", R.string.txt_7); text("txt_8", R.string.txt_8);
		text("txt_9", R.string.txt_9); text("txt_a", R.string.txt_a); text("txt_b", R.string.txt_b);
		text("txt_c", R.string.txt_c); text("txt_d", R.string.txt_d); text("txt_av", R.string.txt_av);
		text("txt_ok", R.string.txt_ok); text("txt_menu", R.string.txt_menu); text("txt_exit", R.string.txt_exit);
		text("txt_mute", R.string.txt_mute); text("txt_return", R.string.txt_return);
		text("txt_vole_add", R.string.txt_vole_add); text("txt_vole_minus", R.string.txt_vole_minus);
		text("txt_Channel_add", R.string.txt_Channel_add); text("txt_Channel_minus", R.string.txt_Channel_minus);
		text("device_ac_mode", R.string.device_ac_mode); text("device_ac_tem_add", R.string.device_ac_tem_add);
		text("device_ac_tem_mun", R.string.device_ac_tem_mun);
		text("device_ac_wind_speed", R.string.device_ac_wind_speed);
		text("device_ac_wind_direction_auto", R.string.device_ac_wind_direction_auto);
		text("device_ac_wind_direction_hand", R.string.device_ac_wind_direction_hand);
		text("projector_auto", R.string.projector_auto); text("projector_av_mute", R.string.projector_av_mute);
		text("projector_clear", R.string.projector_clear);
		text("projector_energy_conservation", R.string.projector_energy_conservation);
		text("projector_frozen", R.string.projector_frozen); text("projector_gather", R.string.projector_gather);
		text("projector_help", R.string.projector_help); text("projector_idset", R.string.projector_idset);
		text("projector_image", R.string.projector_image); text("projector_l_click", R.string.projector_l_click);
		text("projector_ok", R.string.projector_ok); text("projector_page_next", R.string.projector_page_next);
		text("projector_page_up", R.string.projector_page_up);
		text("projector_part_add", R.string.projector_part_add);
		text("projector_part_sub", R.string.projector_part_sub);
		text("projector_r_click", R.string.projector_r_click); text("projector_show_h", R.string.projector_show_h);
		text("projector_trapezoid", R.string.projector_trapezoid); text("projector_txt_4", R.string.projector_txt_4);
		text("projector_txt_5", R.string.projector_txt_5); text("projector_txt_6", R.string.projector_txt_6);
		text("projector_txt_7", R.string.projector_txt_7); text("projector_txt_8", R.string.projector_txt_8);
		text("projector_txt_9", R.string.projector_txt_9);
	}

	/**
	 * The drawable of a picture name; 0 (no picture) for none or an unknown one.
	 */
	public static int getXml(String icon) {
		// Null is tested before the lookup, so null and unknown names both reach 0 by the same
		// path.
		Res r = icon == null ? null : ids.get(icon);
		return r == null ? 0 : r.id;
	}

	/**
	 * The text of a label name; any other name (a hint such as "1 on") comes back as it is.
	 */
	public static String getText(String bName) {
		// A null bName is not in the table, so it comes back as null.
		Integer id = texts.get(bName);
		// Registered names are resolved through A.mcon on every call, so the text follows the
		// current locale.
		return id == null ? bName : A.mcon.getString(id);
	}
}
