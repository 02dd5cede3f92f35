/*
 * Describes one selectable learning type as an id, a drawable resource and a display name, and
 * builds the fixed list of these types from the app's resources. It implements Serializable, so
 * instances can be written with Java serialization.
 */
package com.tellelia.app.bean;

import android.content.Context;

import com.galvatro.app.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class StudyType implements Serializable {
	
	public StudyType(){
		super();
	}
	
	/**
	 * resId is the drawable and name the display name.
	 */
	public StudyType(int id, int resId, String name){
		super();
		this.id = id;
		this.resId = resId;
		this.name = name;
	}
	
	public int id = 0;
	public String name = "";
	public int resId;
	
	/**
	 * 红外学习
	 * 315M学习
	 * 433M学习 
	 * 利沃学习 
	 */
	public static List<StudyType> getStudyType(Context con) {
		
		// Builds a fresh list of five entries with ids 0 to 4 in order, so each id equals its list
		// index. Names are read from string resources through the given Context, which must not be
		// null.
		List<StudyType> list = new ArrayList<StudyType>();
		list.add(new StudyType(0, R.drawable.studytype_infrared, con.getResources()
				.getString(R.string.study_type0)));
		list.add(new StudyType(1, R.drawable.studytype_315m, con.getResources()
				.getString(R.string.study_type1)));
		list.add(new StudyType(2, R.drawable.studytype_433m, con.getResources()
				.getString(R.string.study_type2)));
		list.add(new StudyType(3, R.drawable.studytype_liwo, con.getResources()
				.getString(R.string.study_type3)));
		list.add(new StudyType(4, R.drawable.studytype_433m, con.getResources()
				.getString(R.string.study_type4)));
		return list;
	}

}
