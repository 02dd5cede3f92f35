/*
 * Turns a list of StudyType entries into list rows, each showing the entry's image resource beside
 * its name.
 */
package com.tellelia.app.Adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellelia.app.bean.StudyType;
import com.galvatro.app.R;

import java.util.List;

@SuppressLint("InflateParams")
public class StudyTypeListAdapter extends BaseAdapter {
	/**
	 * Held as given. getCount and getItem read it directly, so it must not be null.
	 */
	private List<StudyType> studytypelist = null;
	private LayoutInflater inflater;
	
	public StudyTypeListAdapter(Context context, List<StudyType> studytypelist) {  
        inflater = LayoutInflater.from(context);
        this.studytypelist=studytypelist;
    }  

	@Override
	public int getCount() {
		return studytypelist.size();
	}

	@Override
	public Object getItem(int position) {
		return studytypelist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("ViewHolder")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is never reused, so no holder or tag
		// is needed. Each row reads resId and name from the entry at its position.
		LinearLayout itemView=(LinearLayout) inflater.inflate(R.layout.item_dialog_a4_study_type_list_adapter, null);
		ImageView imageView=(ImageView) itemView.findViewById(R.id.imageView1);
		imageView.setImageResource(studytypelist.get(position).resId);
		TextView btn = (TextView) itemView.findViewById(R.id.study_type_list_btn);
		btn.setText(studytypelist.get(position).name);
		return itemView;
	}

}
