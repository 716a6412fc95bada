/*
 * Opens a downloaded file in another app, as a Cordova plugin whose action string is the file
 * name. execute picks the storage folder and rejects names that resolve outside it. It then builds
 * an ACTION_VIEW intent typed by the file's extension and reports the name back through the
 * callback.
 */
package co.kr.solrirex.sjeilyoram;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class FileViewer extends CordovaPlugin {

	String File_extend = "확장자명";
	String fileURL = "웹서버 쪽 파일이 있는 경로";
	AlertDialog dlg;
	String fUrl;
	String Save_Path;
	String Save_folder = "/datadown";
	String url;

	WebView webview;

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		// With external storage mounted the folder is its root plus "/datadown"; otherwise the
		// system root directory is used with the same folder.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Save_Path = Environment.getExternalStorageDirectory().getAbsolutePath() + Save_folder;
		} else {
			Save_Path = Environment.getRootDirectory().getAbsolutePath() + Save_folder;
		}

		Log.d("action", Save_Path + "/" + action);

		// 파일 이름의 마지막 점 뒤를 확장자로 사용
		// The part after the last dot, so "jpeg", "docx", "xlsx" and "pptx" reach their branches;
		// a name with no dot is taken whole.
		File_extend = action.substring(action.lastIndexOf(".") + 1);

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		File file = new File(Save_Path + "/" + action);
		// The check runs before any intent is built, so a name like "../x.pdf", which resolves
		// outside the folder, only returns an error carrying the name.
		if (!isWithinFolder(new File(Save_Path), file)) {
			callbackContext.error(action);
			return true;
		}
		
		Context context = cordova.getActivity().getApplicationContext();

		Uri filePath = Uri.fromFile(file);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			filePath = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, filePath);
		}
		// Matching is case-sensitive, with "JPG" the only upper-case spelling handled; an
		// extension matching no branch leaves the intent without data or type.
		if (File_extend.equals("mp3")) {

			intent.setDataAndType(filePath, "audio/*");

		} else if (File_extend.equals("mp4")) {

			intent.setDataAndType(filePath, "video/*");

		} else if (File_extend.equals("jpg") || File_extend.equals("jpeg") || File_extend.equals("JPG")
				|| File_extend.equals("gif") || File_extend.equals("png") || File_extend.equals("bmp")) {

			intent.setDataAndType(filePath, "image/*");

		} else if (File_extend.equals("txt")) {

			intent.setDataAndType(filePath, "text/*");

		} else if (File_extend.equals("hwp")) {

			intent.setDataAndType(filePath, "application/hwp");

		} else if (File_extend.equals("doc") || File_extend.equals("docx")) {

			intent.setDataAndType(filePath, "application/msword");

		} else if (File_extend.equals("xls") || File_extend.equals("xlsx")) {

			intent.setDataAndType(filePath, "application/vnd.ms-excel");

		} else if (File_extend.equals("ppt") || File_extend.equals("pptx")) {

			intent.setDataAndType(filePath, "application/vnd.ms-powerpoint");

		} else if (File_extend.equals("pdf")) {

			intent.setDataAndType(filePath, "application/pdf");

		}

		// setFlags replaces all flags, so the second call drops NEW_TASK and addFlags restores it;
		// NEW_TASK is needed when starting from the application context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		context.startActivity(intent);
		callbackContext.success(action);
		return true;
	}

	/**
	 * Canonical paths resolve ".." and symlinks before comparing; the appended separator keeps
	 * "/x/datadown2/a" from passing for "/x/datadown", and the folder itself fails too. An I/O
	 * error counts as outside.
	 */
	private static boolean isWithinFolder(File folder, File file) {
		try {
			String folderPath = folder.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.startsWith(folderPath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
}
