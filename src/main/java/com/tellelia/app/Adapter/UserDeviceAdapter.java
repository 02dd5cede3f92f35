/*
 * Shows a list of Device2 entries as rows with the device name and an icon, colored or gray by
 * device type and reachability. Rows are recycled through a holder kept as the view's tag, and
 * setData swaps in another list.
 */
package com.tellelia.app.Adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellelia.app.entity.Control;
import com.tellelia.app.entity.Device2;
import com.tellelia.app.util.Img;
import com.galvatro.app.R;

import java.util.List;

public class UserDeviceAdapter extends BaseAdapter
{

	private List<Device2> data;
	private LayoutInflater inflater;
	
	public UserDeviceAdapter(Context context,List<Device2> data )
	{
		inflater = LayoutInflater.from(context);
		this.data = data;
	}

	/**
	 * Only the reference is replaced. The rows change after the caller calls notifyDataSetChanged.
	 */
	public void setData( List<Device2> data )
	{
		this.data = data;
	}
	
	@Override
	public int getCount()
	{
		return data.size();
	}

	@Override
	public Object getItem(int position)
	{
		return data.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder c; 
        if (convertView == null)
        { 
            convertView = inflater.inflate(R.layout.item_a2_userdevice, null); 
            c = new ViewHolder();

            c.image = (ImageView) convertView.findViewById(R.id.trendsview_iv); 
            c.name = (TextView) convertView.findViewById(R.id.trendsview_tv); 

            convertView.setTag(c); 
        }
        else
        {
            c = (ViewHolder) convertView.getTag(); 
        }
        convertView.setId(position);
        Device2 dev = data.get(position);
        
        c.name.setText(dev.DeviceName);
        // Type ids of 1000 and up, and type 10, always get the colored icon. Any other type is
        // colored only when it is reachable locally or its control status equals the 在线 ordinal,
        // and gray otherwise.
        if(dev.DeviceTypeId >= 1000)
        {
        	c.image.setImageBitmap(Img.getDeviceBack(dev.DeviceTypeId));
        }
        else if(dev.DeviceTypeId == 10 || dev.con.isLocalOnline || dev.con.status == Control.Status.在线.ordinal())
        {
        	c.image.setImageBitmap(Img.getDeviceBack(dev.DeviceTypeId));
        }else{
        	c.image.setImageBitmap(Img.getDeviceBackGray(dev.DeviceTypeId));
        }
        
	
		return convertView;
	}


	   

	private class ViewHolder
	{
		ImageView image;
		TextView name;
		
	}
	

}
