/*
 * Creates or edits a scene, which is a name, an icon and an ordered list of device commands. A
 * `Scene` passed in the intent is loaded with its stored commands resolved to devices and button
 * details; without one, an empty scene is built, and the code treats a `sceneId` of -1 as not yet
 * stored. Commands are added by choosing a device: type 1 devices go through an AC status screen,
 * and others through a button dialog, both ending in `addCommand`. `isUpdate.isChanged` and
 * `isImageChange` record unsaved edits. `close` and the back key use them to prompt before
 * leaving, and `saveOrUpdateScene` writes the scene and its commands on a worker thread.
 */
package com.galvatro.app;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zentaria.uhome.dialog.DialogUtils;
import com.tellelia.app.Adapter.SceneEditListAdapter;
import com.tellelia.app.db.ButtonDetailDB;
import com.tellelia.app.db.SceneCommandDB;
import com.tellelia.app.db.SceneDB;
import com.tellelia.app.entity.AdapterUtil;
import com.tellelia.app.entity.ButtonDetail;
import com.tellelia.app.entity.Command;
import com.tellelia.app.entity.Device2;
import com.tellelia.app.entity.Scene;
import com.tellelia.app.entity.SceneCommand;
import com.tellelia.app.util.D;
import com.tellelia.app.util.ImageUtil;
import com.tellelia.app.util.WindowUtil;

import java.io.FileNotFoundException;
import java.util.Vector;

public class A2SceneEdit extends CountActivity {

	/**
	 * The anchor for the picture menu popup, looked up on the first `showMenuPop` call.
	 */
	private View header;
	private EditText etSceneName;
	private ListView lstCommand;

	private ButtonDetailDB buttonDetailDB;
	private ImageView imageButton;
	/**
	 * Set whenever the camera or picker returns `RESULT_OK`; it decides whether the icon bytes are
	 * written on save.
	 */
	private boolean isImageChange;
	private SceneEditListAdapter adapter;
	private Scene scene;
	/**
	 * Also handed to the list adapter, so the `isChanged` flag is shared between this activity and
	 * the adapter.
	 */
	private AdapterUtil isUpdate = new AdapterUtil();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a2_scene_edit);
		scene = (Scene) getIntent().getSerializableExtra("Scene");
		initView();
	}

	private void initView() {
		View listHeader = LayoutInflater.from(this).inflate(
				R.layout.hander_a2_scene_edit, null);
		imageButton = (ImageView) listHeader.findViewById(R.id.scenepicture);
		etSceneName = (EditText) listHeader.findViewById(R.id.scenename);
		lstCommand = (ListView) findViewById(R.id.scene_lv);
		// The header is added before `setAdapter`, which older Android versions require.
		lstCommand.addHeaderView(listHeader);
		if (scene == null) {
			scene = new Scene();
			scene.commList = new Vector<Command>();
		} else {
			((TextView) findViewById(R.id.headbar_title_tx))
					.setText(R.string.scene_edit);
			loadCommandList();
		}
		adapter = new SceneEditListAdapter(this, scene.commList, isUpdate);
		lstCommand.setAdapter(adapter);
		// Touching the list closes the adapter's popup; returning false still lets the list scroll
		// and handle item clicks.
		lstCommand.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				adapter.dismissPop();
				return false;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		adapter.dismissPop();
		return super.onTouchEvent(event);
	}

	private void loadCommandList() {
		imageButton.setImageBitmap(ImageUtil.bytesToBitmap(scene.sceneIcon));
		etSceneName.setText(scene.sceneName);
		// `sceneCommandDB` is a field initialiser, so it already exists when `onCreate` reaches
		// this point.
		scene.commList = sceneCommandDB.searchSceneCommands(scene.sceneId);
		if (buttonDetailDB == null) {
			buttonDetailDB = new ButtonDetailDB();
		}
		// Each stored command is resolved to its device and button detail; a command whose device
		// is gone keeps a null dev.
		for (Command sc : scene.commList) {
			sc.dev = D.getDevice(sc.DeviceId, sc.controlId);
			sc.cdd = buttonDetailDB.searchButtonDetail(sc.DeviceId,
					sc.keyId, sc.controlId);
		}
	}

	/**
	 * Request codes: `SELECT_BUTTON` marks a result from the AC status screen, and the other two
	 * mark image results; `onActivityResult` routes on them.
	 */
	private final int SELECT_BUTTON = 1000;
	private final int CAMERA_WITH_DATA = 1001;
	private final int PHOTO_PICKED_WITH_DATA = 1002;
	private PopupWindow menuWindow = null;

	@SuppressLint("InflateParams")
	private void showMenuPop() {
		adapter.dismissPop();
		// The popup is built once and reused; being focusable, it takes touches until it is
		// dismissed.
		if (menuWindow == null) {
			header = findViewById(R.id.headbar_lt);
			menuWindow = new PopupWindow(this);
			View mMenuView = LayoutInflater.from(this).inflate(
					R.layout.pop_a2_scene_edit, null);
			mMenuView.findViewById(R.id.btn_take_photo).setOnClickListener(
					popClick);
			mMenuView.findViewById(R.id.btn_pick_photo).setOnClickListener(
					popClick);
			mMenuView.findViewById(R.id.view_close).setOnClickListener(popClick);
			mMenuView.setOnClickListener(popClick);
			menuWindow.setContentView(mMenuView);
			menuWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			menuWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			menuWindow.setFocusable(true);
			menuWindow.setBackgroundDrawable(new ColorDrawable(0x59000000));
		}
		menuWindow.showAsDropDown(header);
	}

	private View.OnClickListener popClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			menuWindow.dismiss();
			int id = v.getId();
			if (id == R.id.btn_take_photo) {
				Intent intent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				startActivityForResult(intent, CAMERA_WITH_DATA);
			} else if (id == R.id.btn_pick_photo) {
				Intent in = new Intent(
						Intent.ACTION_GET_CONTENT);
				in.addCategory(Intent.CATEGORY_OPENABLE);
				in.setType("image/*");
				startActivityForResult(Intent.createChooser(in, getResources()
						.getString(R.string.scene_select_pic)),
						PHOTO_PICKED_WITH_DATA);
			}
		}

	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The AC status screen signals a pick with result code 1, not `RESULT_OK` (-1), so the two
		// paths test different codes.
		if(requestCode==SELECT_BUTTON)
		{
			if(resultCode==1)
			{
				ButtonDetail cdd = (ButtonDetail) data
						.getSerializableExtra("CustomerDeviceDetail");
				String function = data.getStringExtra("function");
				addCommand(cdd, function);
			}
		}else
		{
			if (resultCode != RESULT_OK)
				return;
			Bitmap bitMap = null;
			// The flag is set before any decoding, so a save reads back whatever the view shows at
			// that moment.
			isImageChange = true;
			switch (requestCode) {
			case CAMERA_WITH_DATA:
				// With no output URI, the camera returns only a small bitmap in the "data" extra.
				bitMap = (Bitmap) data.getExtras().get("data");
				imageButton.setImageBitmap(ImageUtil.zoomImage(bitMap,
						imageButton));
				break;
			case PHOTO_PICKED_WITH_DATA:
				Uri selectedImageUri = data.getData();
				if (selectedImageUri != null) {
					try {
						bitMap = BitmapFactory
								.decodeStream(getContentResolver()
										.openInputStream(selectedImageUri));
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					imageButton.setImageBitmap(ImageUtil.zoomImage(bitMap,
							imageButton));
				}
				break;
			}
		}
	}

	private Dialog deviceListDialog;

	private void showDeviceList() {
		if (D.listDevice2.size() == 0)
			A.toast(R.string.no_device);
		else {
			// The device dialog is built on the first call; later calls only show it again.
			if (deviceListDialog == null) {
				deviceListDialog = new WindowUtil().getDialogDeviceList(this,
						D.listDevice2, new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								Device2 dev = D.listDevice2
										.get(position);
								// Type 1 devices pick a status on a separate screen whose result
								// arrives as `SELECT_BUTTON`; every other device opens its button
								// dialog.
								if (dev.DeviceTypeId == 1) {
									Intent intent = new Intent(
											A2SceneEdit.this,
											A3selectAcStatus.class);
									intent.putExtra("Device2", dev);
									startActivityForResult(intent, SELECT_BUTTON);
								} else
									showOtherDeviceButton(dev);
								deviceListDialog.dismiss();
							}
						});
			} else {
				deviceListDialog.show();
			}
		}
	}

	private Dialog buttonListDialog;
	private void showOtherDeviceButton(final Device2 device) {
		if (buttonDetailDB == null) {
			buttonDetailDB = new ButtonDetailDB();
		}
		// Button details are keyed by the id of the view each button gets, so a click looks its
		// detail up by `v.getId()`.
		final SparseArray<ButtonDetail> sMap = new SparseArray<ButtonDetail>();
		buttonDetailDB.searchButtonDetailArray(sMap, device.DeviceId,
				device.controlId);
		buttonListDialog = new WindowUtil().getDialogOtherDeviceButton(this,
				device, sMap, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final ButtonDetail cdd = sMap.get(v.getId());
						// Buttons with `bType` 3 to 6 and an empty `irCode` are refused with a
						// toast, and the dialog stays open.
						if (cdd.bType > 2 && cdd.bType < 7
								&& cdd.irCode.length() == 0) {
							A.toast(R.string.select_ac_study_key_no);
						} else {
							buttonListDialog.dismiss();
							buttonListDialog = null;
							// A `bType` 9 button with a positive `subKeyId` first asks for a
							// level; picking 50 stores the brightness label followed by "50%" as
							// the command's function.
							if (cdd.bType == 9 && cdd.subKeyId > 0) {
								new WindowUtil().getBrightnessHint(cur,
										new WindowUtil.SelectBack() {
											@Override
											public void select(int progress) {
												String function = new StringBuilder()
														.append(getResources()
																.getString(
																		R.string.brightness))
														.append(progress)
														.append("%").toString();
												addCommand(cdd, function);
											}
										});
							} else
								addCommand(cdd, null);
							System.gc();
						}
					}
				}, true);

	}

	/**
	 * Marks the scene changed, builds a `SceneCommand` from the button detail with its device
	 * resolved, appends it to the scene, and refreshes the list. A null `function` leaves the new
	 * command's default function in place.
	 */
	private void addCommand(ButtonDetail cdd, String function) {
		isUpdate.isChanged = true;
		SceneCommand s = new SceneCommand();
		s.DeviceId = cdd.deviceId;
		s.controlId = cdd.controlId;
		s.keyId = cdd.keyId;
		s.dev = D.getDevice(s.DeviceId, s.controlId);
		s.cdd = cdd;
		if (function != null)
			s.function = function;
		scene.commList.add(s);
		adapter.notifyDataSetChanged();
	}

	private SceneCommandDB sceneCommandDB = new SceneCommandDB();
	private SceneDB sceneDB = new SceneDB();

	/**
	 * Validation runs in order: an empty name or an empty command list shows a toast, and a scene
	 * with no edits just closes without writing. For a new scene the name comparison is skipped,
	 * so only the two flags decide.
	 */
	private void saveOrUpdateScene() {
		final String name = etSceneName.getText().toString().trim();
		if (name.length() == 0)
			A.toast(R.string.none_scene_name);
		else if (scene.commList.size() == 0)
			A.toast(R.string.none_command);
		else if (!isUpdate.isChanged && !isImageChange
				&& (scene.sceneId == -1 || name.equals(scene.sceneName)))
			finish();
		else {
			scene.sceneName = name;
			sDialog();
			// A new or changed picture is taken from its view here, on the main thread.
			final byte[] icon = scene.sceneId == -1 || isImageChange ? getBitmapBytes() : null;
			new Thread() {
				@Override
				public void run() {
					scene.lastUpdateDate = System.currentTimeMillis();
					// A stored scene is updated with or without its icon depending on
					// `isImageChange`; a new one is inserted with the captured icon. The commands
					// are then written under `scene.sceneId`.
					if (scene.sceneId != -1) {
						if (isImageChange) {
							scene.sceneIcon = icon;
							sceneDB.updateScene(scene);
						} else
							sceneDB.updateSceneNotImage(scene);
					} else {
						scene.sceneIcon = icon;
						sceneDB.insertScene(scene);
					}
					sceneCommandDB.insertSceneCommand(scene.commList, scene.sceneId);
					dDialog();
					// Result 1 tells the caller the scene was saved.
					setResult(1);
					finish();
				}
			}.start();

		}
	}

	/**
	 * Turns the view's drawing cache on just long enough to encode what the view currently shows.
	 */
	private byte[] getBitmapBytes() {
		imageButton.setDrawingCacheEnabled(true);
		byte[] bytes = ImageUtil.bitmapToBytes(imageButton.getDrawingCache());
		imageButton.setDrawingCacheEnabled(false);
		return bytes;
	}

	private DialogUtils closeDialog = null;

	private void close() {
		String name = etSceneName.getText().toString().trim();
		// Leaves without a prompt when nothing changed and either a new scene still lacks a name
		// or commands, or a stored scene keeps its name; otherwise the save-or-exit dialog is
		// built once and reshown.
		if (!isUpdate.isChanged
				&& !isImageChange
				&& ((scene.sceneId == -1 && (name.length() == 0 || scene.commList
						.size() == 0)) || (scene.sceneId != -1 && name
						.equals(scene.sceneName))))
			finish();
		else {
			if (closeDialog == null) {
				closeDialog = DialogUtils.createDialog(this, DialogUtils.NOTIFY_2BUTTON);
				closeDialog.setMessage(R.string.edit_chage);
				closeDialog.setConfirmBtnText(R.string.edit_save);
				closeDialog.setCancelBtnText(R.string.edit_exit);
				closeDialog.setClickListener(new DialogUtils.BtnOnClickListener() {
					@Override
					public void onConfirm() {
						closeDialog.dismiss();
						saveOrUpdateScene();
					}

					@Override
					public void onCancel() {
						finish();
						super.onCancel();
					}
				});
				closeDialog.show();
			} else if (!closeDialog.isShowing()) {
				closeDialog.show();
			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is consumed on both key down and key up, but `close` runs only on down, so one
		// press prompts once.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN)
				close();
			return true;
		}
		else
			return super.dispatchKeyEvent(event);
	}

	@Override
	public void click(View v) {
		int id = v.getId();
		if (id == R.id.headbar_left_btn) {
			close();
		} else if (id == R.id.headbar_right_btn) {
			saveOrUpdateScene();
		} else if (id == R.id.scenepicture) {
			showMenuPop();
		} else if (id == R.id.scene_command_add_btn) {
			adapter.dismissPop();
			showDeviceList();
		}
	}
}
