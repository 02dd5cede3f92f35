/*
 * Checks a server for a newer app version and, if the user agrees, downloads the package and opens
 * the system installer. startcheck passes a request from SocketCommand.getAS20 to T.net with a
 * callback that stores the reply's Body fields; callFinishSuccess then calls updateVersion, whose
 * confirm button shows a progress dialog and starts downFile on a new thread. downFile writes the
 * stream to apkPath and posts the installer launch back through handler. The flags isUpdate and
 * isDownload keep one check and one download running at a time.
 */
package com.tellelia.app.util;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.zentaria.uhome.dialog.DialogUtils;
import com.tellelia.app.net.SocketCommand;
import com.tellelia.net.CallBack;
import com.galvatro.app.A;
import com.galvatro.app.BaseActivity;
import com.galvatro.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

@SuppressLint({ "HandlerLeak", "InflateParams" })
public class FileDownLoad {

	// Static, so every instance shares it, and each constructor resets it to the same path under
	// getFilesDir.
	public static String apkPath;
	private OutputStream outputStream;
	private InputStream inputStream;
	private URLConnection connection;
	private ProgressBar progressBar;
	private Dialog dialog;
	private BaseActivity activity;
	private String version;
	private String releaseNotes;
	private String downPath;
	// Set while a version request is pending; a second startcheck returns early instead of sending
	// again.
	boolean isUpdate = false;
	// When false the check is silent: network errors, bad result codes and the no-new-version
	// message are not shown.
	private boolean isShowHint;
	// Public and read on every loop pass in downFile, so clearing it stops the download after the
	// current chunk and skips the installer.
	public boolean isDownload = false;
	// Created without a looper argument, so it binds to the constructing thread, which must have a
	// looper; downFile posts its UI work here.
	Handler handler = new Handler();
	private boolean hasNewVersion;
	public String appVersionName;// 获取当前版本号
	private String language;

	public FileDownLoad(BaseActivity activity, boolean isShowHint) {
		this.activity = activity;
		this.isShowHint = isShowHint;
		// The update package stays in the app's own files, where no other app can replace it
		// before it is installed.
		apkPath = activity.getFilesDir() + "/Tellelia.apk";
		try {
			language = activity.getResources().getConfiguration().locale
					.getLanguage();
			PackageInfo packInfo = activity.getPackageManager().getPackageInfo(
					activity.getPackageName(), 0);
			appVersionName = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Falls back to "1.0" so the request still has a version to send.
			appVersionName = "1.0";
			e.printStackTrace();
		}

		// Removes a package left by an earlier run before any new download.
		File file = new File(apkPath);
		if (file.exists()) {
			file.delete();
		}
	}

	public void startcheck() {
		// dialog is non-null here because isDownload is only set after onConfirm has created it.
		if (isDownload && isShowHint) {
			dialog.show();
			return;
		}

		if (isShowHint) {

			activity.sDialog();
		}
		if (isUpdate) {
			return;
		}
		isUpdate = true;

		T.net(SocketCommand.getAS20("Android", "000000000000", appVersionName,
				language, A.appType), 10,
				new CallBack(activity) {

					@Override
					public void netError(BaseActivity b) {
						if (isShowHint) {
							super.netError(b);
						}
					}

					@Override
					public void netTimeout(BaseActivity b) {
						if (isShowHint) {
							super.netTimeout(b);
						}
					}

					@Override
					public void netDataError(BaseActivity b) {
						if (isShowHint) {
							super.netDataError(b);
						}
					}

					@Override
					public void callResultCode(BaseActivity b, int resultCode) {
						if (isShowHint) {
							super.callResultCode(b, resultCode);
						}

					}

					// Clears the pending flag on failure too, so a later startcheck can retry.
					@Override
					public void callFinishError() {
						isUpdate = false;
					}

					@Override
					public void callFinishSuccess(Object obj) {
						isUpdate = false;
						if (isShowHint) {
							activity.dDialog();
						}

						// With hasNewVersion true but DownPath missing, optString gives an empty
						// string, so the user is told there is no new version.
						if (downPath != null && downPath.length() > 0 && hasNewVersion) {
							updateVersion(version + "\n" + releaseNotes);
						} else {
							if (isShowHint) {
								A
										.toast(activity
												.getResources()
												.getString(
														R.string.none_new_version)
												+ ":" + appVersionName);
							}

						}
					}

					@Override
					public Object callBackData(JSONObject json)
							throws Exception {

						JSONObject body = json.getJSONObject("Body");
						hasNewVersion = body.optBoolean("hasNewVersion");
						// Missing keys come back from optString as empty strings.
						version = body.optString("Version");
						releaseNotes = body.optString("ReleaseNotes");
						downPath = body.optString("DownPath");

						return null;
					}

				});

	}

	private void updateVersion(String info) {

		final DialogUtils g = DialogUtils.createDialog(activity, DialogUtils.NOTIFY_2BUTTON);
		g.setTitle(R.string.find_new_version);
		g.setMessage((activity.getResources().getString(R.string.version_code))+ info);
		g.setConfirmBtnText(R.string.version_ok);
		g.setCancelBtnText(R.string.version_no);
		g.setClickListener(new DialogUtils.BtnOnClickListener() {			
			@Override
			public void onConfirm() {
				// 确定
				g.dismiss();
				// The progress dialog is built once and reused by later downloads and by
				// startcheck.
				if (dialog == null) {
					dialog = new Dialog(activity, R.style.MyDialog);
					View v = LayoutInflater.from(activity).inflate(
							R.layout.dialog_download, null);
					progressBar = (ProgressBar) v
							.findViewById(R.id.progressBar1);
					dialog.setContentView(v);
				}
				dialog.show();

				// Stops a second thread from starting when the user confirms again while a
				// download is running.
				if (!isDownload) {
					isDownload = true;
					Thread thread = new Thread() {
						@Override
						public void run() {
							downFile(downPath);
						}
					};
					thread.start();

				}
			}

			@Override
			public void onCancel() {
				// 取消
				super.onCancel();
				g.dismiss();
			}
		});
		g.show();

	}

	// Runs on the worker thread started in onConfirm; the dialog is only touched in code posted to
	// handler.
	private void downFile(String urlString) {
		int downloadedLength = 0;
		try {
			URL url = new URL(urlString);
			connection = url.openConnection();
			connection.setConnectTimeout(5000);
			inputStream = connection.getInputStream();
			File file = new File(apkPath);

			if (file.exists()) {
				file.delete();
			}
			file.createNewFile();
			outputStream = new FileOutputStream(file);

			byte[] buffer = new byte[4096];
			int fileLength = connection.getContentLength();
			progressBar.setProgress(0);
			// Progress is counted in bytes: a 2,000,000-byte file fills the bar over at least 489
			// reads of up to 4096 bytes.
			progressBar.setMax(fileLength);
			int len = 0;
			// A server that sends no length (-1) is read to the end of its stream.
			while (isDownload && (downloadedLength < fileLength || fileLength < 0)) {
				len = inputStream.read(buffer);
				if (len < 0 && fileLength < 0) {
					break;
				}
				downloadedLength += len;
				outputStream.write(buffer, 0, len);
				progressBar.setProgress(downloadedLength);
			}

			// Dismissing the dialog and starting the installer are posted to the handler's thread
			// rather than run on this worker thread.
			handler.post(new Runnable() {

				@Override
				public void run() {


					dialog.dismiss();

					// Skips the installer when isDownload was cleared, which also ends the loop
					// early.
					if (isDownload) {
						isDownload = false;
						Intent in = new Intent();
						in.setAction(Intent.ACTION_VIEW);
						in.addCategory(Intent.CATEGORY_DEFAULT);
						in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						File apk = new File(apkPath);
						Uri uri;
						if (Build.VERSION.SDK_INT >= 24) {
							// The installer reads the app's own file through the app's provider.
							uri = FileProvider.getUriForFile(activity,
									activity.getPackageName() + ".fileprovider", apk);
							in.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						} else {
							// Older installers read it by its path: readable by all, written by the app only.
							apk.setReadable(true, false);
							uri = Uri.fromFile(apk);
						}
						in.setDataAndType(uri,
								"application/vnd.android.package-archive");
						D.mcon.startActivity(in);
					}
				}
			});

		} catch (Exception e) {
			// Reset so the user can confirm again and start a fresh download.
			isDownload = false;
			handler.post(new Runnable() {

				@Override
				public void run() {
					A.toast(R.string.download_error);
					dialog.dismiss();
				}
			});

			e.printStackTrace();

		} finally {
			try {
				// streams stay null when the connection or file could not be opened
				if (inputStream != null) {
					inputStream.close();
				}
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

	}

}
