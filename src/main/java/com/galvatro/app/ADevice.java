/*
 * Main device grid: shows the loaded devices in a pull-to-refresh grid, opens the matching device
 * screen on tap, and enters an edit mode on long press. The adapter and three content observers
 * are set up in loadFinish, which runs at creation only when D.isLoadFinish is already set; it is
 * public and mCur holds the live instance, so it can be called later. A popup menu over the header
 * bar leads to the add and manage screens, and an empty list shows a placeholder that opens that
 * menu on tap. Back leaves edit mode first, otherwise closes the app through AMain.
 */
package com.galvatro.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.tellelia.app.Adapter.DeviceAdapter;
import com.tellelia.app.entity.AdapterUtil;
import com.tellelia.app.entity.Device2;
import com.tellelia.app.util.C;
import com.tellelia.app.util.D;
import com.tellelia.app.util.FileDownLoad;
import com.tellelia.app.util.StartLoadCon;

import org.json.JSONException;
import org.json.JSONObject;

public final class ADevice extends BaseActivity implements StartLoadCon{
	private LinearLayout content_layout;	
	private PopupWindow pops=null;	
	private View headbarViews;
	private View loadView;
	public AdapterUtil aut = new AdapterUtil();
	private ImageButton editBu;
	/**
	 * Static reference to the latest created instance, set in onCreate.
	 */
	public static ADevice mCur;
	private PullToRefreshGridView mPullRefreshGridView;
	private GridView infoGv = null ;
	private DeviceAdapter infoGvAdapter = null;
	private View backView;
	public static int maxDeviceTypeId=18; // 最大可控制的设备类型

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.a_device);
        initView();
        mCur = this;
        if(D.isLoadFinish){
        	loadFinish();
		}
        // Ten seconds after creation a FileDownLoad check starts with this activity as its
        // context.
        D.h.postDelayed(new Runnable() {
			@Override
			public void run() {
				new FileDownLoad(ADevice.this, false).startcheck();
			}
		}, 10000);
	}
    
    @SuppressLint("InflateParams")
	public void sDialog(){
    	// Only toggles the header load indicator; INVISIBLE in dDialog keeps its space in the
    	// layout.
    	loadView.setVisibility(View.VISIBLE);
    }
    
    public void dDialog(){
    	loadView.setVisibility(View.INVISIBLE);
    }
    
    public void loadFinish() {
    	// The null check makes this run once; the observers below call infoGvAdapter and are
    	// registered only after it exists, so they never see it null.
    	if(infoGvAdapter == null){
    		setBackView();
            infoGvAdapter = new DeviceAdapter(cur,aut);
            infoGv.setAdapter(infoGvAdapter);
            getContentResolver().registerContentObserver(D.controlChange,false, controlObs);
            getContentResolver().registerContentObserver(D.device2Change,false, deviceObs);
			getContentResolver().registerContentObserver(D.udpStatusChange,false, udpStatusObs);
            infoGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    			@Override
    			public void onItemClick(AdapterView<?> parent, View view,
    					int position, long id) {
    				if(aut.isEdit){
    					infoGvAdapter.showDelDialog(view);
    				}else{
						// The row id, cast to int, indexes D.listDevice2 and is passed on as the
						// index extra.
						Device2 d = D.listDevice2.get((int)id);
						Intent intent = null;
						switch (d.DeviceTypeId) {
						 case 10:	
							// Type 10 picks its screen from the CType field of StandardIRCode: 0,
							// a missing field or unparsable JSON opens A2_UserDevice, 1 opens the
							// P2P camera screen, and any other value opens nothing.
							int ctype=0;
							try {
								ctype=new JSONObject(d.StandardIRCode).optInt("CType");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							if(ctype==0){
								intent = new Intent(cur, A2_UserDevice.class);
							}else if(ctype==1){
								intent = new Intent(cur, A2_UserDeviceP2PCamera.class);									
							}
							break;
						 case 17:
							 intent = new Intent(cur, A2_UserDeviceBluetoothLight.class);
							 break;
						// Type 1000 is matched before the maxDeviceTypeId check, so it is not
						// refused as a new type.
						case 1000:
							intent = new Intent(cur, A2_UserDeviceWifiLight.class);
							break;
						default:
							// E.g. type 19 is refused with new_device, while type 18 opens
							// A2_UserDevice.
							if(d.DeviceTypeId>maxDeviceTypeId){
								A.toast(R.string.new_device);
								return;
							}
							intent = new Intent(cur, A2_UserDevice.class);
							break;
						}
						if (intent!=null) {
	    					intent.putExtra("index", (int)id);
	    					cur.startActivity(intent);
	    				}

    				}
    			}
    		});
            infoGv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
    			@Override
    			public boolean onItemLongClick(AdapterView<?> parent,
    					View view, int position, long id) {
    				// Long press only enters edit mode; returning true consumes it so no item
    				// click follows.
    				if(!aut.isEdit){
    					A.vibrate(50);cur.changeEdit();	
    				}
    				return true;
    			}
    		});
    	}
	}
    
    private ContentObserver controlObs=new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// Control changes also end a pull-down refresh, which this observer completes.
			infoGvAdapter.notifyDataSetChanged();
            mPullRefreshGridView.onRefreshComplete();
		}
	};
    
    private ContentObserver deviceObs=new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// A device change hides the load indicator and re-checks the empty placeholder before
			// redrawing.
			dDialog();
			setBackView();
			infoGvAdapter.notifyDataSetChanged();
		}
	};
	
	// 刷新数据
	private ContentObserver udpStatusObs=new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			D.clearTimer(); // 重新设定
			infoGvAdapter.notifyDataSetChanged();
		}
	};
	
	 @Override
	protected void onDestroy() {
		super.onDestroy();
		getContentResolver().unregisterContentObserver(controlObs);
		getContentResolver().unregisterContentObserver(deviceObs);
		getContentResolver().unregisterContentObserver(udpStatusObs);
	}
    
    private void setBackView() {
		// With no devices, edit mode is left, the placeholder shown, and a tap on the grid opens
		// the top menu.
		if(D.listDevice2.size() == 0){
			if(aut.isEdit){
				changeEdit();
			}
			backView.setVisibility(View.VISIBLE);
			infoGv.setOnTouchListener(new View.OnTouchListener() {
				// x holds the down position; an up within 4 px horizontally counts as a tap, e.g.
				// down at 100 and up at 102.5 opens the menu, up at 110 does not.
				float x;
				@SuppressLint("ClickableViewAccessibility")
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// The list is re-checked on each event, since the listener stays until
					// setBackView runs with devices present.
					if(D.listDevice2.size() <= 0){
						switch (event.getAction()){
			        	    case MotionEvent.ACTION_DOWN:
			        	    	x=event.getX();
			        	    	break;
			        	    case MotionEvent.ACTION_UP:
			        	    	if(Math.abs(event.getX()-x)<4){
			        	    		if(pops!=null&&pops.isShowing()){
			        	    			pops.dismiss();
			        	    		}
			        	    		showTopMenu();
			        	    	}
			        	    	break;
						}
					}
					// Returning false lets the grid and pull-to-refresh still receive the touch.
					return false;
				}
			});
		}else{
			// Removing the listener stops placeholder taps once devices exist.
			infoGv.setOnTouchListener(null);
			backView.setVisibility(View.GONE);
		}
    	
    }
	
	public void initView() {
		backView = findViewById(R.id.no_device_controls_back_layout);
		headbarViews=findViewById(R.id.headbar_lt);
		loadView=findViewById(R.id.headba_left_load);
		editBu=(ImageButton)findViewById(R.id.headbar_right_btn);
		mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.pull_refresh_grid);
		mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<GridView> refreshView) {
				// A pull-down reloads controller data; the refresh indicator is completed only in
				// controlObs.
				new D().loadDataController(ADevice.this);
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
			}
		});
		mPullRefreshGridView.setReleaseLabel(getResources().getString(R.string.to_refresh_reloaddown_control));
        infoGv = mPullRefreshGridView.getRefreshableView();
    	content_layout = (LinearLayout) findViewById(R.id.ll_con);
    	// Runs before the adapter exists, only to show or hide the placeholder for the current
    	// list.
    	setBackView();
    }
	
	public void clicknull(View v){
		
	}
	
	@Override
	public void click(View v) {
		switch (v.getId()) {
		// Header back and right buttons share one action: leave edit mode, otherwise toggle the
		// popup menu.
		case R.id.hander_back:
		case R.id.headbar_right_btn:
			if(aut.isEdit){
				changeEdit();
			}else{
				if(pops!=null&&pops.isShowing()){
					pops.dismiss();
				}else{
					showTopMenu(); 
				}
			}
			break;
		case R.id.control_add_ll:
			Intent intent=new Intent(this, A2ControllerList.class);
			// openCapture is set for the controller list, and the menu closes afterwards.
			intent.putExtra("openCapture",true);
			startActivity(intent);
			pops.dismiss();
			break;
		case R.id.control_manage_ll:openActivity(A2ControllerList.class);break;
		// Started for result with request code 1 and the Select open type; the chosen controller
		// comes back in onActivityResult.
		case R.id.control_extension_ll:
			intent = new Intent(this, A2ControllerList.class);
			intent.putExtra("OpenType",C.OpenType.Select.ordinal());
			startActivityForResult(intent, 1);
			pops.dismiss();
			break;
		case R.id.control_add_ip_camera: openActivity(A3IPCameraSeting.class); break;
		case R.id.control_add_p2p_camera: openActivity(A3P2PCameraSeting.class); break;
		case R.id.control_red_ll: openActivity(A2InfraredStudy.class); break;
		case R.id.control_tellelia_ll: openActivity(A2AddTellelia.class); break;
		case R.id.control_maku_ll: openActivity(A2CodeDown.class);break;
		case R.id.control_add_wifi_light : openActivity(A2AddWifiLight.class);break;
		}
	}
	
	/**
	 * Shared by most menu entries: start the screen, then close the popup, which must already
	 * exist.
	 */
	private void openActivity(Class<?> cls){
		Intent intent=new Intent(this, cls);
		startActivity(intent);
		pops.dismiss();
	}
	
	@Override
	public void changeEdit() {
		// Toggles aut.isEdit and the right button icon, then redraws the grid so the adapter can
		// reflect the mode.
		if(aut.isEdit){
			editBu.setImageResource(R.drawable.menu_add);
			aut.isEdit = false;
		}else{
			editBu.setImageResource(R.drawable.save48x48);
			aut.isEdit = true;
		}
		infoGvAdapter.notifyDataSetChanged();	
	}
	
	@Override 
    protected void onActivityResult( int requestCode, int resultCode, Intent data){ 
        super .onActivityResult(requestCode, resultCode, data); 
        // Result code 1 is read as a controller choice and its controlId opens A3ExtList; the
        // request code is not checked.
        if (resultCode==1) { 
        	Intent in = new Intent(this, A3ExtList.class);
        	in.putExtra("controlId", data.getStringExtra("controlId"));
        	startActivity(in);
        }
	}
	
	@SuppressLint("InflateParams")
	private void showTopMenu() {
		// Built once and reused; its width is the header bar's width at first show.
		if(pops==null){
			View views=LayoutInflater.from(this).inflate(R.layout.pop_a_device_menu_new2, null);
			pops=new PopupWindow(views,headbarViews.getWidth(),ViewGroup.LayoutParams.MATCH_PARENT,true);
			pops.setBackgroundDrawable(new BitmapDrawable());
			// Touching the pop_null area dismisses the menu and consumes the touch.
			views.findViewById(R.id.pop_null).setOnTouchListener(new View.OnTouchListener() {	
				@SuppressLint("ClickableViewAccessibility")
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(pops!=null){
						pops.dismiss();
					}
					return true;
				}
			});
		}
		// The negative y offset lifts the popup by the header height so it opens over the header
		// bar instead of below it.
		pops.showAsDropDown(headbarViews, 0, -headbarViews.getHeight());
	}

	@Override
	public void startLoadCon() {
		infoGvAdapter.notifyDataSetChanged();
	}

	@Override
	public void loadConOK() {
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only a back key press-down is intercepted and reported as handled; its release and all
		// other keys go to the default dispatch.
		boolean backFlag = true;
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN){
			if(aut.isEdit){
				changeEdit();
			}else{
				AMain.cur.closeApp();
			}
		}else{
			backFlag = super.dispatchKeyEvent(event);
		}
	    return backFlag;
	}
	
}
