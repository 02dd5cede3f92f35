/*
 * Activity with two swipeable pages, a grid of scenes and a pull-to-refresh list of timers, kept
 * in step with a header radio group. Tapping a scene loads its stored commands and sends them one
 * at a time. sendComm starts a worker thread per step, SendControl reports the outcome to
 * sendBack, and sendBack records it in a CommandTask and calls sendComm again on the UI thread
 * until the last step is done. Timers are downloaded for the controllers in D.listCon, parsed and
 * stored in UserTimerDB, then reloaded into timerList; deleting or enabling a timer asks the
 * server first and changes local data only on a success code. Boolean flags allow one scene run,
 * one timer download and one timer request at a time, and setBackView adds or removes an
 * empty-state hint on each page after data changes.
 */
package com.galvatro.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentaria.uhome.dialog.DialogUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tellelia.app.Adapter.AScenePagerAdapter;
import com.tellelia.app.Adapter.SceneAdapter;
import com.tellelia.app.Adapter.SelectTextAdapter;
import com.tellelia.app.Adapter.UserTimerAdapter;
import com.tellelia.app.bean.CommandTask;
import com.tellelia.app.bean.CommandTask.Msg;
import com.tellelia.app.db.ButtonDetailDB;
import com.tellelia.app.db.SceneCommandDB;
import com.tellelia.app.db.TimerCommandDB;
import com.tellelia.app.db.UserTimerDB;
import com.tellelia.app.entity.ButtonDetail;
import com.tellelia.app.entity.Command;
import com.tellelia.app.entity.Scene;
import com.tellelia.app.entity.SceneCommand;
import com.tellelia.app.entity.UserTimer;
import com.tellelia.app.net.CallBack0;
import com.tellelia.app.net.RS;
import com.tellelia.app.net.SocketCommand;
import com.tellelia.app.util.D;
import com.tellelia.app.util.SendControl;
import com.tellelia.app.util.T;
import com.tellelia.app.util.TimerUtil;
import com.tellelia.net.CallBack;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AScene extends BaseActivity {
	// 编辑页面请求码
	private final static int BACK_SCENE = 1;
	private final static int BACK_TIMER = 2;

	private RadioGroup headbarRadioGroup;
	private ViewPager mPager;// 页卡内容
	private PullToRefreshGridView mPullRefreshGridView;
	private PullToRefreshListView mPullToRefreshListView;

	/** Activtiy_pager */
	private List<RelativeLayout> pageViews = new ArrayList<RelativeLayout>();
	private GridView infoGv = null;
	private ListView lvTimerList;
	private View loadView;

	/**
	 * isSendComm is true while a scene's commands are being sent, and isDownTimer while the timer
	 * download is in flight; each stops the same work from being started a second time.
	 */
	private boolean isSendComm, isDownTimer;

	private SceneAdapter sceneAdapter;

	/**
	 * Rows shown in the timer list: timers read from UserTimerDB, followed by the downloaded
	 * timers that were not stored.
	 */
	public List<UserTimer> timerList = new Vector<UserTimer>();
	/**
	 * Timers from the last download that were not saved, because a step's device was missing or
	 * they had no steps; loadTimerList appends them to timerList.
	 */
	private List<UserTimer> newtimerList = new Vector<UserTimer>();
	private UserTimerAdapter userTimerAdapter;

	// 命令列表
	private List<Command> commList;
	/**
	 * Position of the next command in commList. It is advanced before the step's thread starts, so
	 * the outcome callbacks record the step's position plus one.
	 */
	private int curCommIndex = 0;

	/**
	 * True while a delete or enable request for a timer is pending; cleared by that request's
	 * callbacks and by handlerTimer.
	 */
	private boolean isSendTimer;
	/**
	 * Seconds to wait before sending the next scene step. Each step stores its own delay here, so
	 * the pause comes after that step; a failed step resets it to zero.
	 */
	private int timeDelays = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_scene);
		// Order matters: initViewPage needs mPager from initView, the load methods need infoGv and
		// lvTimerList from initViewPage, and loadTimerList must create userTimerAdapter before
		// loadTimerListForService notifies it.
		initView();
		initViewPage();

		loadSceneList();
		loadTimerList();
		setBackView();// 是否显示帮助指导页面
		// SendControl reports through handlerTimer, whose handleMessage also clears isSendTimer
		// and redraws the timer list.
		send = new SendControl(handlerTimer);
		// Registered here and removed in onDestroy, so controlObs stops receiving changes once the
		// activity is destroyed.
		getContentResolver().registerContentObserver(D.controlChange, false, controlObs);
		loadTimerListForService();
	}

	@Override
	protected void onDestroy() {
		getContentResolver().unregisterContentObserver(controlObs);
		super.onDestroy();
	}

	/**
	 * Fires when D.controlChange changes. It refreshes the scene grid and ends its pull-to-refresh
	 * and the loading indicator.
	 */
	private ContentObserver controlObs = new ContentObserver(new Handler()) {
		public void onChange(boolean selfChange) {
			taskFinish();
			super.onChange(selfChange);
		};
	};

	/**
	 * Ends the work started by a pull-down on the scene grid: it redraws the scenes, stops the
	 * grid's refresh animation and hides the loading indicator.
	 */
	private void taskFinish() {
		sceneAdapter.notifyDataSetChanged();

		mPullRefreshGridView.onRefreshComplete();

		dDialog();
	}

	private void initView() {
		loadView = findViewById(R.id.headba_left_load);

		headbarRadioGroup = (RadioGroup) this.findViewById(R.id.headbar_radio_group);
		mPager = (ViewPager) findViewById(R.id.vPager); // 获得页卡id
	}

	// ViewPage初始化
	private void initViewPage() {
		LayoutInflater inflater = LayoutInflater.from(this);
		// 第一个窗口元素
		pageViews.add((RelativeLayout) inflater.inflate(R.layout.p_a_scene_p1, mPager, false));
		// Page 0 holds the scene grid and page 1 the timer list. setBackView treats a page with
		// fewer than two children as having no hint yet.
		pageViews.add((RelativeLayout) inflater.inflate(R.layout.p_a_scene_p2, mPager, false));
		// grid view
		mPullRefreshGridView = (PullToRefreshGridView) pageViews.get(0).findViewById(R.id.pull_refresh_grid);
		mPullRefreshGridView.setOnRefreshListener(new OnRefreshListener2<GridView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
				// The grid's refresh is not ended here; taskFinish ends it when D.controlChange is
				// notified.
				sDialog();
				new D().loadDataController(null);
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
			}

		});
		mPullRefreshGridView.setReleaseLabel(getResources().getString(R.string.to_refresh_reloaddown_control));
		mPullRefreshGridView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");

		infoGv = mPullRefreshGridView.getRefreshableView();
		// Pads the grid by 10 dp on every side, converted to pixels.
		int padding = A.dip2px(10f);
		infoGv.setPadding(padding, padding, padding, padding);

		// timer view
		mPullToRefreshListView = (PullToRefreshListView) pageViews.get(1).findViewById(R.id.scene_refresh_list_lv);
		mPullToRefreshListView.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pulling the timer list downloads timers from the server again instead of only
				// rereading the database.
				loadTimerListForService();
			}
		});

		mPullToRefreshListView.setReleaseLabel(getResources().getString(R.string.to_refresh_reloaddown_timer));

		lvTimerList = mPullToRefreshListView.getRefreshableView();
		// 填充View
		mPager.setAdapter(new AScenePagerAdapter(pageViews));

		// The radio group and the pager drive each other. Each listener changes the other only
		// when it differs, so a check made by onPageSelected does not move the pager again.
		headbarRadioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.r1) {
					if (mPager.getCurrentItem() == 1) {
						mPager.setCurrentItem(0);
					}
				} else {
					if (mPager.getCurrentItem() == 0) {
						mPager.setCurrentItem(1);
					}
				}
			}
		});

		mPager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				if (position == 0) {
					headbarRadioGroup.check(R.id.r1);
				} else {
					headbarRadioGroup.check(R.id.r2);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

	}

	/**
	 * Shows the header loading indicator. dDialog hides it with INVISIBLE, so the header keeps its
	 * layout space.
	 */
	@Override
	public void sDialog() {
		loadView.setVisibility(View.VISIBLE);
	}

	@Override
	public void dDialog() {
		loadView.setVisibility(View.INVISIBLE);
	}

	/**
	 * 从服务器加载定时器数据
	 */
	private void loadTimerListForService() {
		// With no controllers there is nothing to ask the server for, so stored timers and both
		// lists are cleared locally.
		if (D.listCon.size() == 0) {
			new UserTimerDB().deleteUserTimersNotIn(null);
			timerList.clear();
			newtimerList.clear();
			userTimerAdapter.notifyDataSetChanged();
			// Ends the pull-to-refresh one second later rather than inside the refresh callback
			// that may have started this call.
			handlerTimer.postDelayed(new Runnable() {
				@Override
				public void run() {
					mPullToRefreshListView.onRefreshComplete();
				}
			}, 1000);
			setBackView();
		} else {
			// While a download is running, this call does nothing; the running download's
			// callbacks end the refresh and hide the indicator.
			if (!isDownTimer) {
				sDialog();
				isDownTimer = true;
				// Requests timers for every controller id in D.listCon.
				byte[] data = SocketCommand.getAS33(D.listCon.keySet());
				T.net(data, 10, new CallBack() {

					@Override
					public void callFinishSuccess(Object body) {
						isDownTimer = false;
						mPullToRefreshListView.onRefreshComplete();
						// Reloads timerList from the database that callBackData just updated, then
						// appends the unsaved timers held in newtimerList.
						timerList.clear();
						loadTimerList();
						userTimerAdapter.notifyDataSetChanged();
						setBackView();
						dDialog();
					}

					@Override
					public void callFinishError() {
						isDownTimer = false;
						mPullToRefreshListView.onRefreshComplete();
						setBackView();
						dDialog();
					}

					@Override
					public Object callBackData(JSONObject json) throws Exception {
						newtimerList.clear();
						JSONArray body = json.getJSONObject("Body").getJSONArray("Timer");
						// An empty timer array returns before deleteUserTimersNotIn runs, so
						// stored timers are kept.
						if (body == null || body.length() == 0) {
							return null;
						}
						Set<String> extIds = new HashSet<String>();
						TimerUtil timerUtil = new TimerUtil(cur);
						UserTimerDB timerDB = new UserTimerDB();
						TimerCommandDB timerCommandDB = new TimerCommandDB();
						String[] weekArray = cur.getResources().getStringArray(R.array.weekdays);
						for (int i = 0; i < body.length(); i++) {
							JSONObject ch = body.getJSONObject(i);
							// Entries flagged deleted are skipped, so their ids stay out of extIds
							// and their stored rows are removed below.
							if (ch == null || ch.optBoolean("deleted"))
								continue;
							UserTimer ut = new UserTimer(ch.optString("timerId"));
							ut.tName = ch.optString("name");
							ut.isEnabled = ch.optBoolean("enabled");
							ut.tTime = ch.optString("time");
							// A time containing a space keeps only the second space-separated
							// part, so "A B" becomes "B". A leading space does not trigger this,
							// because indexOf returns 0.
							if (ut.tTime.indexOf(" ") > 0) {
								ut.tTime = ut.tTime.split(" ")[1];
							}
							ut.weekdays = ch.optInt("weekDays");
							JSONArray steps = ch.getJSONArray("steps");
							ut.commList = new ArrayList<Command>(steps.length());
							if (steps != null || steps.length() >= 0) {
								for (int j = 0; j < steps.length(); j++) {
									JSONObject cch = steps.getJSONObject(j);
									Command step = new Command();
									ut.commList.add(step);
									step.controlId = cch.optString("controllerId");
									// The delay is divided by 1000 with integer division, so 2500
									// becomes 2 and anything under 1000 becomes 0.
									step.timeDelays = cch.optInt("delay") / 1000;
									step.DeviceId = cch.optString("deviceId");
									step.keyId = cch.optInt("keyIndex");
									step.value = cch.optInt("value");
									// A step whose device cannot be found marks the whole timer
									// incomplete, which keeps it out of the database. Found steps
									// are passed to timerUtil.reduction.
									step.dev = D.getDevice(step.DeviceId, step.controlId);
									if (step.dev == null) {
										ut.isComplete = false;
									} else {
										timerUtil.reduction(ut, step);
									}
								}
							}
							// 计算repeat
							StringBuilder sb = new StringBuilder();
							// weekDays is a bit mask in which bit s stands for weekArray[s]; 127
							// sets all seven bits and is shown as every day.
							if (ut.weekdays == 127) {
								ut.weekday = cur.getResources().getString(R.string.timer_every_day);
							} else {
								int week = ut.weekdays;
								// -1 leaves the weekday text empty.
								if (ut.weekdays == -1) {
								} else {
									// Takes weights 64 down to 1 off the mask and puts each
									// matched day in front with a comma. For 5 the loop takes 4
									// (weekArray[2]) and then 1 (weekArray[0]), giving
									// "weekArray[0],weekArray[2]," before the trailing comma is
									// cut.
									for (int s = 6; s >= 0; s--) {
										int weight = (int) Math.pow(2, s);
										if (week >= weight) {
											week -= weight;
											sb.insert(0, ",");
											sb.insert(0, weekArray[s]);
										}
									}
									// A mask of 0 (a one-time timer) names no day and has no comma.
									if (sb.length() > 0)
										sb.setLength(sb.length() - 1);
								}
								ut.weekday = sb.toString();
							}
							// Only timers whose devices were all found and which have at least one
							// step are saved. An insert and an update are both followed by
							// insertTimerCommand for the steps, and the id is kept so
							// deleteUserTimersNotIn spares the timer.
							if (ut.isComplete && steps.length() > 0) {
								if (timerDB.exists(ut.tId)) {
									timerDB.updateUserTimer(ut);
								} else {
									timerDB.insertUserTimer(ut);
								}
								timerCommandDB.insertTimerCommand(ut.commList, ut.tId);
								extIds.add(ut.tId);
							} else {
								newtimerList.add(ut);
							}
						}
						// Removes stored timers whose ids did not come back complete in this
						// response.
						timerDB.deleteUserTimersNotIn(extIds);
						return null;
					}
				});
			}
		}
	}

	/**
	 * 添加view
	 */
	private void setBackView() {
		// Each page gets the hint as its second child while its list is empty and loses it once
		// data exists. The child-count checks keep the hint from being added or removed twice.
		if (D.sceneList.size() == 0) {
			if (pageViews.get(0).getChildCount() < 2) {
				View back = LayoutInflater.from(this).inflate(R.layout.back_a2_controllerlist, pageViews.get(0), false);
				((TextView) back.findViewById(R.id.tv_back_hint)).setText(R.string.no_scene_msg);
				back.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				pageViews.get(0).addView(back);
				// While the hint is shown, a tap on the grid opens the scene editor. A tap is a
				// finger that moves less than 4 px horizontally between down and up. Returning
				// false still passes the event on to the grid.
				infoGv.setOnTouchListener(new OnTouchListener() {
					float x;

					@SuppressLint("ClickableViewAccessibility")
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							x = event.getX();
							break;
						case MotionEvent.ACTION_UP:
							if (Math.abs(event.getX() - x) < 4) {
								Intent intent = new Intent(cur, A2SceneEdit.class);
								cur.startActivityForResult(intent, BACK_SCENE);
							}
							break;
						default:
							break;
						}
						return false;
					}
				});
			}
		} else {
			// Index 1 is the hint added above. Dropping the touch listener stops taps from opening
			// the editor once scenes exist.
			if (pageViews.get(0).getChildCount() > 1) {
				pageViews.get(0).removeViewAt(1);
				infoGv.setOnTouchListener(null);
			}
		}

		// The timer page works the same way, opening the timer editor with BACK_TIMER.
		if (timerList.size() == 0) {
			if (pageViews.get(1).getChildCount() < 2) {
				View back = LayoutInflater.from(this).inflate(R.layout.back_a2_controllerlist, pageViews.get(1), false);
				((TextView) back.findViewById(R.id.tv_back_hint)).setText(R.string.no_timer_msg);
				back.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				pageViews.get(1).addView(back);
				lvTimerList.setOnTouchListener(new OnTouchListener() {
					float x;

					@SuppressLint("ClickableViewAccessibility")
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							x = event.getX();
							break;
						case MotionEvent.ACTION_UP:
							if (Math.abs(event.getX() - x) < 4) {
								Intent intent = new Intent(cur, A2UserTimerEdit.class);
								cur.startActivityForResult(intent, BACK_TIMER);
							}
							break;
						default:
							break;
						}
						return false;
					}
				});
			}
		} else {
			if (pageViews.get(1).getChildCount() > 1) {
				pageViews.get(1).removeViewAt(1);
				lvTimerList.setOnTouchListener(null);
			}
		}
	}

	/**
	 * The first call creates the adapter and the click handlers; later calls only tell the adapter
	 * that the data changed.
	 */
	private void loadSceneList() {
		if (sceneAdapter == null) {
			sceneAdapter = new SceneAdapter(this);
			infoGv.setAdapter(sceneAdapter);
			infoGv.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The grid position indexes D.sceneList directly.
					sendSceneCom(D.sceneList.get(position));
				}
			});

			infoGv.setOnItemLongClickListener(new OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
					final DialogUtils listDialog = DialogUtils.createDialog(AScene.this, DialogUtils.CHOOSE_NOTBUTTON);
					listDialog.setTitle(getResources().getString(R.string.list_dialog_title));
					SelectTextAdapter adapter = new SelectTextAdapter(AScene.this, R.array.edit_onlong_list);
					listDialog.setListViewAdapter(adapter);
					listDialog.setItemClickListener(new OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> av, View itemView, int item, long id) {
							listDialog.dismiss();
							// Item 0 of the long-press menu edits the scene. Any other item
							// deletes the scene from D and refreshes the grid and the empty hint.
							if (item == 0) {
								Intent intent = new Intent(AScene.this, A2SceneEdit.class);
								intent.putExtra("Scene", D.sceneList.get(position));
								AScene.this.startActivityForResult(intent, BACK_SCENE);
							} else {
								D.deleteScene(position);
								sceneAdapter.notifyDataSetChanged();
								setBackView();
							}
						}
					});
					listDialog.show();
					return true;
				}
			});
		} else {
			sceneAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Appends newtimerList after the database rows, so unsaved timers from the last download stay
	 * visible.
	 */
	private void loadTimerList() {
		// 数据库加载
		new UserTimerDB().searchUserTimer(timerList);
		if (userTimerAdapter == null) {
			userTimerAdapter = new UserTimerAdapter(this);
			lvTimerList.setAdapter(userTimerAdapter);
		} else {
			userTimerAdapter.notifyDataSetChanged();
		}
		timerList.addAll(newtimerList);// 添加异常数据
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The editors report success with result code 1. Any other result, including a cancel,
		// leaves the lists as they are.
		if (resultCode == 1) {
			// 成功执行
			switch (requestCode) {
			case BACK_SCENE:
				// 重新加载场景
				D.loadScene();
				loadSceneList();
				break;
			case BACK_TIMER:
				loadTimerList();
				break;
			default:
				break;
			}
			setBackView();
		}
	}

	private CommandTask commandTask;
	private SendControl send;

	/**
	 * Runs one scene. It returns early while another run is active or when the scene has no stored
	 * commands. Otherwise it resolves each command's device and button detail, then sends the
	 * first step.
	 */
	public void sendSceneCom(Scene scene) {
		// A second tap during a run only warns the user and keeps the indicator visible.
		if (isSendComm == true) {
			A.toast(R.string.is_send);
			sDialog();
			return;
		}
		isSendComm = true;
		// 数据库获得命令
		SceneCommandDB sceneCommandDB = new SceneCommandDB();
		commList = sceneCommandDB.searchSceneCommands(scene.sceneId);
		if (commList.size() <= 0) {
			A.toast(R.string.scene_none_command);
			// The flag is cleared here because no step will run to clear it.
			isSendComm = false;
			return;
		}
		curCommIndex = 0;
		commandTask = new CommandTask();
		// 获得遥控中的device及按键

		ButtonDetailDB buttonDetailDB = new ButtonDetailDB();
		for (Command sc : commList) {
			sc.dev = D.getDevice(sc.DeviceId, sc.controlId);
			sc.cdd = buttonDetailDB.searchButtonDetail(sc.DeviceId, sc.keyId, sc.controlId);
		}
		sDialog();
		// Zero, so the first step is sent without waiting.
		timeDelays = 0;
		sendComm();

	}

	/**
	 * Every SendControl outcome records a Msg for the current step and moves on through
	 * runSendComm, so a failed step does not stop the scene.
	 */
	private SendControl.SendBack sendBack = new SendControl.SendBack() {
		@Override
		public void success() {
			commandTask.addMsg(commandTask.new Msg(curCommIndex, true, null));
			runSendComm();
		}

		@Override
		public void offLine() {
			String info = getResources().getString(R.string.device_off_line);
			commandTask.addMsg(commandTask.new Msg(curCommIndex, false, info));
			runSendComm();
		}

		@Override
		public void noCode() {
			String info = getResources().getString(R.string.no_ircode);
			commandTask.addMsg(commandTask.new Msg(curCommIndex, false, info));
			runSendComm();
		}

		@Override
		public void code(int code) {
			// The result code picks the failure text: 12, 17 and 5 share controller_link_failed, 4
			// gives dialog_error_connet, 16 gives device_off_line, and any other code gives
			// ac_no_open.
			if (code == 12 || code == 17 || code == 5) {
				String info = getResources().getString(R.string.controller_link_failed);
				commandTask.addMsg(commandTask.new Msg(curCommIndex, false, info));
				runSendComm();
			} else if (code == 4) {
				String info = getResources().getString(R.string.dialog_error_connet);
				commandTask.addMsg(commandTask.new Msg(curCommIndex, false, info));
				runSendComm();
			} else if (code == 16) {
				String info = getResources().getString(R.string.device_off_line);
				commandTask.addMsg(commandTask.new Msg(curCommIndex, false, info));
				runSendComm();
			} else {
				String info = getResources().getString(R.string.ac_no_open);
				commandTask.addMsg(commandTask.new Msg(curCommIndex, false, info));
				runSendComm();
			}

		}
	};

	/**
	 * Receives messages from SendControl and from RS requests. what 4, 5 and 3 show network, data
	 * and API error dialogs (3 carries the code in obj), and 1 and 2 hide the indicator. Every
	 * message clears isSendTimer and redraws the timer list.
	 */
	@SuppressLint("HandlerLeak")
	Handler handlerTimer = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 4:
				showNetError(AScene.this);
				break;
			case 5:
				showDataError(AScene.this);
				break;
			case 3:
				showApiError(AScene.this, (Integer) msg.obj);
				break;
			case 1:
				dDialog();
				break;
			case 2:
				A.toast(R.string.device_failed);
				dDialog();
				break;
			}
			isSendTimer = false;
			userTimerAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * 迭代调用指令
	 */
	private void sendComm() {
		// Reaching the end of commList finishes the run. The flag is cleared and, when the task is
		// not marked successful, a summary dialog is shown.
		if (curCommIndex == commList.size()) {
			isSendComm = false;
			dDialog();
			if (!commandTask.isSuccess) {
				showCommError();
			}
		} else {
			// If the previous step failed, its delay is dropped and the next step is sent at once.
			if (commandTask.list.size() > 0) {
				Msg msg = commandTask.list.get(commandTask.list.size() - 1);
				if (!msg.isSuccess)
					timeDelays = 0;
			}
			final SceneCommand sc = (SceneCommand) commList.get(curCommIndex++);
			// Each step runs on its own thread so the sleep does not block the UI. The outcome
			// comes back through sendBack, which returns to the UI thread.
			new Thread() {
				@Override
				public void run() {
					super.run();
					if (timeDelays != 0) {
						try {
							Thread.sleep(timeDelays * 1000);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// Stores this step's delay so the next step's thread waits for it.
					timeDelays = sc.timeDelays;
					// A step whose device is gone is recorded as failed, and the scene goes on.
					if (sc.dev == null) {
						String info = getResources().getString(R.string.not_exist_device);
						commandTask.addMsg(commandTask.new Msg(curCommIndex, false, info));
						runSendComm();
						return;
					}
					// Devices of type 1 that have no stored button detail get one holding only the
					// key id.
					if (sc.dev.DeviceTypeId == 1 && sc.cdd == null) {
						sc.cdd = new ButtonDetail();
						sc.cdd.keyId = sc.keyId;
					}
					// 带子按键时从function中解析值
					if (sc.cdd.bType == 9 && sc.cdd.subKeyId > 0) {
						// Takes the text after the last colon, up to but not including the final
						// character, and sends it as the value; "x:25)" gives "25". The text must
						// parse as an integer.
						String value = sc.function.substring(sc.function.lastIndexOf(":") + 1, sc.function.length() - 1);
						send.send(sc.dev, sc.cdd, null, null, Integer.valueOf(value), 0, sendBack);
					} else {
						// Other keys send -1 as the value argument.
						send.send(sc.dev, sc.cdd, null, null, -1, 0, sendBack);
					}
				}
			}.start();
		}
	}

	private void showCommError() {
		DialogUtils commErrorDialog = DialogUtils.createDialog(this, DialogUtils.NOTIFY);
		commErrorDialog.setTitle(R.string.scene_send_error_title);
		commErrorDialog.setMessage(commandTask.getString());
		commErrorDialog.show();
	}

	/**
	 * Asks the server to delete the timer at index. On result code 0 or 40010 it removes the timer
	 * from the database and from timerList; any other outcome leaves both unchanged.
	 */
	public void deleteTimer(final int index) {
		if (isSendTimer) {
			A.toast(R.string.is_send);
			return;
		}
		// 连接服务器
		isSendTimer = true;
		sDialog();
		byte[] data = SocketCommand.getAS25(timerList.get(index).tId);
		// Each failure path clears isSendTimer, redraws the list and shows its own dialog, so
		// another request can follow.
		CallBack0<Void> cb = new CallBack0<Void>() {

			@Override
			public void serverError() {
				isSendTimer = false;
				userTimerAdapter.notifyDataSetChanged();
				dDialog();
				showDataError(cur);
			}

			@Override
			public void netError() {
				isSendTimer = false;
				userTimerAdapter.notifyDataSetChanged();
				dDialog();
				showNetError(cur);
			}

			@Override
			public void timeOut() {
				isSendTimer = false;
				userTimerAdapter.notifyDataSetChanged();
				dDialog();
				showTimeout(cur);
			}

			@Override
			public void callResultCode(int code) {
				if (code == 0 || code == 40010) {
					new UserTimerDB().deleteUserTimer(timerList.get(index).tId);
					timerList.remove(index);
					setBackView();
					userTimerAdapter.notifyDataSetChanged();
				} else {
					showApiError(cur, code);
				}
				isSendTimer = false;
				dDialog();
			}

			@Override
			public void callBack(Void body, Message me) throws Exception {
			}

			@Override
			public void callFinish(Message me) {
			}
		};
		T.net(new RS(handlerTimer, 0, 10, data, cb));
	}

	/**
	 * Sends the new enabled state. The database and timer.isEnabled change only after result code
	 * 0, so a failed request leaves the stored state as it was.
	 */
	public void timerEnabled(final UserTimer timer, final boolean isEnabled) {
		if (isSendTimer) {
			A.toast(R.string.is_send);
			return;
		}
		// 连接服务器
		isSendTimer = true;
		sDialog();
		byte[] data = SocketCommand.getAS30(timer.tId, isEnabled);
		CallBack0<Void> cb = new CallBack0<Void>() {

			@Override
			public void serverError() {
				isSendTimer = false;
				userTimerAdapter.notifyDataSetChanged();
				dDialog();
				showDataError(cur);
			}

			@Override
			public void netError() {
				isSendTimer = false;
				userTimerAdapter.notifyDataSetChanged();
				dDialog();
				showNetError(cur);
			}

			@Override
			public void timeOut() {
				isSendTimer = false;
				userTimerAdapter.notifyDataSetChanged();
				dDialog();
				showTimeout(cur);
			}

			@Override
			public void callResultCode(int code) {
				if (code == 0) {
					new UserTimerDB().updateUserTimerEnabled(timer.tId, isEnabled);
					timer.isEnabled = isEnabled;
					userTimerAdapter.notifyDataSetChanged();
				} else {
					showApiError(cur, code);
				}
				isSendTimer = false;
				dDialog();
			}

			@Override
			public void callBack(Void body, Message me) throws Exception {
			}

			@Override
			public void callFinish(Message me) {
			}
		};
		T.net(new RS(handlerTimer, 0, 10, data, cb));

	}

	@Override
	public void click(View v) {
		// The header's right button opens the editor for the page in view: scenes on page 0,
		// timers otherwise.
		if (v.getId() == R.id.headbar_right_btn) {
			if (mPager.getCurrentItem() == 0) {
				Intent intent = new Intent(this, A2SceneEdit.class);
				startActivityForResult(intent, BACK_SCENE);
			} else {
				Intent intent = new Intent(this, A2UserTimerEdit.class);
				startActivityForResult(intent, BACK_TIMER);
			}
		}
	}

	/**
	 * Outcomes can arrive on a worker thread; the missing-device path in sendComm calls this from
	 * one. The next step is therefore started on the UI thread, where sendComm hides the indicator
	 * and shows dialogs.
	 */
	private void runSendComm() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				sendComm();
			}
		});

	}

	// 返回按钮
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// A back-key press closes the whole app through AMain.cur. The down event is consumed
		// rather than passed to the default handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			AMain.cur.closeApp();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

}
