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
		// Files are filePath plus a padded index, e.g. irSize 5 and i 3 give "003.bin". Missing
		// files are skipped, and the map keeps entries from earlier calls.
		for(int i = 1 ; i <= b.irSize ; i ++){
			sb.setLength(0);
			sb.append(b.filePath);
			if(b.irSize<10){
				sb.append("00");
			}else if(b.irSize < 100){
				sb.append("0");
			}
			sb.append(i).append(".bin");
			try {
				InputStream is = am.open(sb.toString());
				byte[] data = new byte[is.available()];
				is.read(data);
				datas.append(i, data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return datas;
	}
}
