/*
 * Lists one controller's extensions in a pull-to-refresh grid and lets the user pick, add, rename
 * and delete them. Entry 0 of listExt is the controller itself with ExtId 0, added in onCreate and
 * kept across refreshes; server extensions follow it. Requests go through RS and T.net with a
 * CallBack0, and the isSend flag lets only one listing, add or delete run at a time. After each
 * listing, updateDB merges stored names into the list and rewrites the local table; close hands a
 * chosen entry back as result 1.
 */
package com.galvatro.app;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.tellelia.app.Adapter.ExtListAdapter;
import com.tellelia.app.db.TelleLiaExtDB;
import com.tellelia.app.entity.AdapterUtil;
import com.tellelia.app.entity.Control;
import com.tellelia.app.entity.TelleLiaExt;
import com.tellelia.app.net.CallBack0;
import com.tellelia.app.net.RS;
import com.tellelia.app.net.SocketCommand;
import com.tellelia.app.util.D;
import com.tellelia.app.util.D2;
import com.tellelia.app.util.T;
import com.tellelia.app.util.WindowUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint({ "HandlerLeak", "InflateParams" })
public class A3ExtList extends CountActivity {

	private GridView infoGv = null;
	private ExtListAdapter extadapter = null;
	// Shared with ExtListAdapter, so each change is followed by notifyDataSetChanged.
	private List<TelleLiaExt> listExt = new ArrayList<TelleLiaExt>();
	private TelleLiaExtDB exDb = new TelleLiaExtDB();
	// Its isEdit flag is the edit mode that changeEdit toggles and that is handed to the adapter.
	private AdapterUtil aut = new AdapterUtil();
	private ImageButton editBu;
	private Control control;
	private int openType;
	private PullToRefreshGridView mPullRefreshGridView;
	private Handler handler=new Handler();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a3_extlist);
		openType = getIntent().getIntExtra("OpenType", 0);
		// The rest of the screen uses control and entry 0, so the "controlId" extra must be a key
		// of D.listCon.
		control = D.listCon.get(getIntent().getStringExtra(
				"controlId"));
		if (control != null) {
			listExt.add(new TelleLiaExt(0, control.controlname, control.controlId));
		}
		initView();
		// The dialog opened here is closed in the listing's callFinish.
		sDialog();
		getExtList();
	}

	private void initView() {
		editBu = (ImageButton) findViewById(R.id.headbar_right_btn);
		mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.pull_refresh_grid);
		mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<GridView> refreshView) {
				// While a request runs the list is kept as it is and the refresh ends at once.
				if (isSend) {
					A.toast(R.string.is_send);
					mPullRefreshGridView.onRefreshComplete();
					return;
				}
				// Only entry 0 is kept, and edit mode is left, before fetching again, so the
				// fetched list is appended after the controller entry without duplicates.
				TelleLiaExt e=listExt.get(0);
				listExt.clear();
				listExt.add(e);
				if (aut.isEdit) {
					aut.isEdit = false;
				}
				extadapter.notifyDataSetChanged();
				getExtList();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<GridView> refreshView) {

			}
		});
		mPullRefreshGridView.setReleaseLabel(getResources().getString(
				R.string.to_refresh_reloaddown_extlist));
		infoGv = mPullRefreshGridView.getRefreshableView();
		int size = A.dip2px(10);
		infoGv.setPadding(size, size, size, size);
		extadapter = new ExtListAdapter(this, listExt, aut, openType);
		infoGv.setAdapter(extadapter);
	}

	// Returns the entry at index as the "extension" extra with result 1; index 0 returns the
	// controller entry.
	public void close(int index) {
		Intent intent = new Intent();
		intent.putExtra("extension", listExt.get(index));
		setResult(1, intent);
		finish();
	}

	// Index 0 renames the controller through new D().updateControlName. Any other index updates
	// the local extension table and calls D2's updateSensorName. The list entry changes first, so
	// the grid shows the new name either way.
	public void reName(int index, String newName) {
		TelleLiaExt e = listExt.get(index);
		e.extName = newName;
		if(index==0){
			control.controlname=newName;
			new D().updateControlName(control);
		}else{
			exDb.updateExtension(e);
			new D2().updateSensorName(e);
		}
		extadapter.notifyDataSetChanged();
	}

	@Override
	public void click(View v) {
		int id = v.getId();
		if (id == R.id.headbar_left_btn) {
			finish();
		} else if (id == R.id.add_btn) {
			if (aut.isEdit) {
				changeEdit();
			}
			sendAddExt();
		} else if (id == R.id.headbar_right_btn) {
			changeEdit();
		}
	}

	@Override
	public void changeEdit() {
		if (aut.isEdit) {
			editBu.setVisibility(View.INVISIBLE);
			aut.isEdit = false;
		} else {
			editBu.setVisibility(View.VISIBLE);
			aut.isEdit = true;
		}
		extadapter.notifyDataSetChanged();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean consumed;
		// Back is always consumed: on key down it leaves edit mode if it is on, otherwise it
		// closes the screen, and the key-up is swallowed too.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (aut.isEdit) {
					changeEdit();
				} else {
					finish();
				}
			}
			consumed = true;
		} else {
			consumed = super.dispatchKeyEvent(event);
		}
		return consumed;
	}

	// Set before each request and cleared by every error callback and by callFinish. A listing,
	// add or delete started meanwhile only shows the is_send toast.
	private boolean isSend;
	private void getExtList() {
		if (isSend) {
			A.toast(R.string.is_send);
		} else {
			isSend = true;
			// callBack fills listNew, and callFinish appends it after the entries already in
			// listExt, so the result relies on callBack running before callFinish.
			final List<TelleLiaExt> listNew=new ArrayList<TelleLiaExt>();
			CallBack0<JSONArray> cb=new CallBack0<JSONArray>() {

				@Override
				public void serverError() {
					isSend = false;
					BaseActivity.showDataError(A3ExtList.this);
					mPullRefreshGridView.onRefreshComplete();
				}

				@Override
				public void netError() {
					isSend = false;
					BaseActivity.showNetError(A3ExtList.this);
					mPullRefreshGridView.onRefreshComplete();
				}

				@Override
				public void timeOut() {
					isSend = false;
					BaseActivity.showTimeout(A3ExtList.this);
					mPullRefreshGridView.onRefreshComplete();
				}

				@Override
				public void callResultCode(int resultCode) {
					isSend = false;
					BaseActivity.showApiError(cur, resultCode);
					mPullRefreshGridView.onRefreshComplete();
				}

				@Override
				public void callBack(JSONArray body, Message me) throws Exception {
					if (body!=null&&body.length()>0) {
						for(int j=0;j<body.length();j++){
							JSONObject child=body.getJSONObject(j);
							if (child!=null) {
								TelleLiaExt ex=new TelleLiaExt(child.optInt("ExtId"));
								// Objects without an ExtId are skipped, as are objects with ExtId
								// 0: optInt yields 0 for a missing key, and 0 is the controller
								// entry's ID.
								if (ex.ExtId!=0) {
									ex.extName=child.optString("Name");
									ex.controlId=control.controlId;
									listNew.add(ex);
								}
							}
						}
						
					}
					// Sorts by ExtId ascending, so IDs 7, 2, 5 become 2, 5, 7; the comparator
					// never returns 0.
					Comparator<TelleLiaExt> comparator = new Comparator<TelleLiaExt>() {
						@Override
						public int compare(TelleLiaExt lhs, TelleLiaExt rhs) {
							return lhs.ExtId > rhs.ExtId ? 1 : -1;
						}
					};
					Collections.sort(listNew, comparator);
				}

				@Override
				public void callFinish(Message me) {
					isSend = false;
					if (listNew.size()!=0) {
						listExt.addAll(listNew);
					}
					mPullRefreshGridView.onRefreshComplete();
					extadapter.notifyDataSetChanged();
					dDialog();
					// The grid is notified before updateDB, which may then swap fetched names in
					// listExt for stored ones.
					updateDB();
				}
			};
			RS soRequest = new RS(handler, 1, 10,
					SocketCommand.getAS06(control.controlId), cb);
			T.net(soRequest);
		}
	}

	private Dialog diaHint;

	private void sendAddExt() {
		// The hint dialog is created once and reused, and it is shown even when a request is
		// already running.
		if (diaHint == null) {
			diaHint = new WindowUtil().getDialogHint(this, R.string.add_ext_hint);
		}
		if (isSend) {
			diaHint.show();
			A.toast(R.string.is_send);
		} else {
			diaHint.show();
			isSend = true;
			final TelleLiaExt e = new TelleLiaExt();
			CallBack0<JSONObject> cb=new CallBack0<JSONObject>() {

				@Override
				public void serverError() {
					try {
						diaHint.dismiss();
					} catch (Exception e) {
					}
					BaseActivity.showDataError(cur);
					isSend = false;
				}

				@Override
				public void netError() {
					try {
						diaHint.dismiss();
					} catch (Exception e) {
					}
					BaseActivity.showNetError(cur);
					isSend = false;
				}

				@Override
				public void timeOut() {
					try {
						diaHint.dismiss();
					} catch (Exception e) {
					}
					BaseActivity.showTimeout(cur);
					isSend = false;
				}

				@Override
				public void callResultCode(int resultCode) {
					try {
						diaHint.dismiss();
					} catch (Exception e) {
					}
					isSend = false;
					BaseActivity.showApiError(cur, resultCode);
				}

				@Override
				public void callBack(JSONObject body, Message me) throws Exception {
					e.ExtId = body.optInt("ExtId");
					// A new extension's name starts as its ID in text, so ExtId 12 gives "12"; the
					// rename dialog opened in callFinish lets the user change it.
					e.extName = String.valueOf(e.ExtId);
					e.controlId = control.controlId;
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							
						}
					});
				}

				@Override
				public void callFinish(Message me) {
					diaHint.dismiss();
					// The new entry is stored locally and appended, then the rename dialog opens
					// at its index, which is the last one, and D2's loadDataDevice runs for this
					// controller.
					exDb.insertExtension(e);
					listExt.add(e);
					isSend = false;
					extadapter.showDialogRename(listExt.size() - 1);
					extadapter.notifyDataSetChanged();
					new D2().loadDataDevice(control);
				}
			};
			RS soRequest = new RS(handler, 2, 30,
					SocketCommand.getAS08(control.controlId), cb);
			T.net(soRequest);
		}
	}

	public void sendDel(int index) {
		if (isSend) {
			sDialog();
			A.toast(R.string.is_send);
		} else {
				sDialog();
				isSend = true;
				// The entry object is captured before the request, and callFinish removes it with
				// listExt.remove(e) rather than by index.
				final TelleLiaExt e = listExt.get(index);
				CallBack0<JSONObject> cb=new CallBack0<JSONObject>() {

						@Override
						public void serverError() {
							BaseActivity.showDataError(cur);
							isSend = false;
						}

						@Override
						public void netError() {
							BaseActivity.showNetError(cur);
							isSend = false;
						}

						@Override
						public void timeOut() {
							BaseActivity.showTimeout(cur);
							isSend = false;
						}

						@Override
						public void callResultCode(int resultCode) {
							isSend = false;
							// Result code 40002 is handled like success: callFinish(null) removes
							// the entry locally, while any other code shows the API error.
							if (resultCode==40002) {
								callFinish(null);
							}else{
								BaseActivity.showApiError(cur, resultCode);
							}
						}

						@Override
						public void callBack(JSONObject json, Message me) throws Exception {
						}
						
						@Override
						public void callFinish(Message me) {
							dDialog();
							isSend = false;
							// Removes the entry from the list and the extension table, then calls
							// D2's deleteDeviceAndSensor with it.
							listExt.remove(e);
							exDb.deleteExtension(e);
							new D2().deleteDeviceAndSensor(e);
							extadapter.notifyDataSetChanged();
						}
					};
					RS soRequest = new RS(handler, 2, 10,
						SocketCommand.getAS07(e.controlId, e.ExtId), cb);
				T.net(soRequest);
		}
	}

	/**
	 * 本地数据检查和网络检测到的数据进行合并并且提交到数据库操作
	 */
	private void updateDB() {
		Map<Integer, TelleLiaExt> map = exDb.searchExtensionMap(control.controlId);
		TelleLiaExt stored;
		// Stored names win: each listed ID found in the stored map takes the stored name, so a
		// fetched name "3" with stored name "Hall" becomes "Hall".
		for (TelleLiaExt et : listExt) {
			stored = map.get(et.ExtId);
			if (stored != null) {
				if (!stored.extName.equals(et.extName)) {
					et.extName = stored.extName;
				}
			}
		}
		// All rows for this controller are deleted, then the whole listExt, entry 0 included, is
		// inserted again.
		exDb.deleteExtensionAll(control.controlId);
		exDb.insertExtList(listExt, control.controlId);
	}
}
