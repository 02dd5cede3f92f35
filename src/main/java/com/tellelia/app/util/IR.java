package com.tellelia.app.util;

import android.content.res.AssetManager;
import android.util.SparseArray;

import com.tellelia.app.bean.Brand2;
import com.galvatro.app.AMain;

import java.io.IOException;
import java.io.InputStream;

public class IR {
	AssetManager am = AMain.cur.getAssets();
	SparseArray<byte[]> datas = new SparseArray<byte[]>();
	public IR(){}
	
	public SparseArray<byte[]> getData(Brand2 b){
		StringBuilder sb = new StringBuilder();
		// Files are filePath plus the index padded to three digits, e.g. i 3 gives "003.bin" and
		// i 12 "012.bin". Missing files are skipped, and the map keeps entries from earlier calls.
		for(int i = 1 ; i <= b.irSize ; i ++){
			sb.setLength(0);
			sb.append(b.filePath);
			if(i<10){
				sb.append("00");
			}else if(i < 100){
				sb.append("0");
			}
			sb.append(i).append(".bin");
			try {
				InputStream is = am.open(sb.toString());
				try {
					byte[] data = new byte[is.available()];
					is.read(data);
					datas.append(i, data);
				} finally {
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return datas;
	}
}
