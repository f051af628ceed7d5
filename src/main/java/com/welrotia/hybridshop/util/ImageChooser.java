/*
 * Lets a web page fill an image element with a photo taken by the camera or picked from the
 * gallery, sent as a base64 data URI. chooseImage stores the upload key and target element id,
 * then shows a two-item dialog. Item 0 starts the camera with request code 10003, writing to
 * captureFile; item 1 starts a gallery pick with request code 10002. A gallery result goes through
 * handleResult, and a camera result through loadBitmap then displayBitmap. Both build a
 * javascript: URL in an AsyncTask, load it into the WebView, and then reset clears the key and
 * target, so chooseImage must run before each result.
 */
package com.welrotia.hybridshop.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebView;

import com.welrotia.hybridshop.decoview.MainActivity;
import com.welrotia.hybridshop.decoview.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

public class ImageChooser {
	/**
	 * One shared instance, created on the first getInstance call.
	 */
	private static ImageChooser instance;
	private WebView webView;
	private String pendingKey;
	private String targetElementId;
	private Context context;
	private ChoiceDialog choiceDialog;
	private DialogInterface.OnClickListener dialogListener;
	/**
	 * Static map from upload key to picked file, created together with the instance; a repeated
	 * key replaces the earlier file.
	 */
	private static HashMap<String, File> pendingFiles;

	/**
	 * Root folder under external storage; photoDir is its "photo" subfolder.
	 */
	public final static String uploadDir = Environment.getExternalStorageDirectory()
			+ File.separator + "upload";

	// 사진을 저장할 경로
	public final static String photoDir = uploadDir + File.separator
			+ "photo";

	// 카메라로 찍은 photo 이미지 저장경로
	private File captureFile;

	private ImageChooser(Context context) {
		this.context = context;

		choiceDialog = new ChoiceDialog(context);
		// Dialog index 0 opens the camera and 1 opens the gallery; any other index does nothing.
		dialogListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					startCamera(4001);
				} else if (which == 1) {
					startGallery(3001);
				}
			}
		};
	}

	/**
	 * Only the first call's context and webView are kept; later calls return the same object and
	 * ignore their arguments.
	 */
	public static final ImageChooser getInstance(Context context,
			WebView webView) {
		if (null == instance) {
			instance = new ImageChooser(context);
			instance.webView = webView;
			pendingFiles = new HashMap<String, File>();
		}

		return instance;
	}

	// 업로드할 이미지 선택 다이얼로그
	public final void chooseImage(String key, String targetId) {
		// Both values stay set until reset runs after the script loads, so a later result still
		// knows its key and element.
		this.pendingKey = key;
		this.targetElementId = targetId;

		String[] optionArray = context.getResources()
				.getStringArray(R.array.select_picture);

		// Only the first two entries of select_picture are shown, so that array needs at least two
		// items.
		String[] pick = new String[2];
		pick[0] = optionArray[0];
		pick[1] = optionArray[1];

		choiceDialog.showItemsDialog(null, pick, dialogListener);
	}

	/**
	 * The camera app writes into captureFile because of EXTRA_OUTPUT; context must be a
	 * MainActivity or the cast throws.
	 */
	public void startCamera(final int MUL_SELECT_IMAGE) {
		Intent cameraIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);

		// mkdirs also creates the upload folder when it does not exist yet.
		File sd = new File(photoDir);
		if (!sd.exists()) {
			sd.mkdirs();
		}

		// 새로운 타임스탬프 이미지 생성
		Date date = new Date();
		// The name comes from the current time in milliseconds, so each new capture gets a fresh
		// file.
		captureFile = new File(sd, "photo_" + date.getTime() + ".jpg");
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(captureFile));

		((MainActivity) context).startActivityForResult(cameraIntent,
				10003);
	}

	/**
	 * Picks any image type through a system chooser and returns with request code 10002.
	 */
	public void startGallery(final int MUL_SELECT_FILE) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_PICK);
		intent.setType("image/*");

		Intent chooser = Intent
				.createChooser(intent, "File Chooser");
		((MainActivity) context).startActivityForResult(chooser,
				10002);
	}

	/**
	 * Needs captureFile set by startCamera; if the file is missing or cannot be decoded, it
	 * returns null.
	 */
	public Bitmap loadBitmap() {
		FileInputStream fis = null;
		Bitmap bm = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inDither = false;
		// 32 KB scratch buffer for decoding; the image is decoded at full size because
		// inJustDecodeBounds is false.
		options.inTempStorage = new byte[32 * 1024];
		options.inJustDecodeBounds = false;

		// 갤러리 DB에 추가
		Uri fileUri = Uri.fromFile(captureFile);
		// The media scan lets the new photo appear in the gallery.
		context.sendBroadcast(new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri));

		try {
			fis = new FileInputStream(captureFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		try {
			if (null != fis) {
				bm = BitmapFactory.decodeFileDescriptor(fis.getFD(), null,
						options);
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (null != fis) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return bm;
	}

	/**
	 * Reads the file in 1024-byte chunks, so a 3000-byte file takes reads of 1024, 1024 and 952
	 * and yields 4000 base64 characters. NO_WRAP keeps the result on one line for the script, a
	 * read error gives an empty string, and a file that cannot be opened gives null.
	 */
	public String encodeToBase64(File file) {
		String encodedString = new String();
		ByteArrayOutputStream baos = null;
		FileInputStream fin = null;

		try {
			fin = new FileInputStream(file);
			baos = new ByteArrayOutputStream();

			byte[] b = new byte[1024];
			int bytesRead = 0;

			while ((bytesRead = fin.read(b)) != -1) {
				baos.write(b, 0, bytesRead);
			}

			byte[] dataByte = baos.toByteArray();
			encodedString = Base64.encodeToString(dataByte,
					Base64.NO_WRAP);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				fin.close();
				baos.close();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		return encodedString;
	}

	// 카메라로 찍은 이미지
	public final void displayBitmap(Bitmap bitmap, String encodeType) {
		showBitmapAsImage(bitmap, encodeType);
		captureFile = null;
	}

	// 갤러리에서 선택한 이미지
	public final void handleResult(Uri resultUri) {
		// A null URI returns early and leaves the key and target set.
		if (resultUri == null)
			return;

		File f = resolveFile(resultUri);

		String encodeType = getMimeType(resultUri);

		// 업로드 캐시에 자신을 추가한다.	
		pendingFiles.put(pendingKey, f);

		showFileAsImage(f, encodeType);
	}

	private void showFileAsImage(final File file, final String encodeType) {
		// Encoding runs in doInBackground off the main thread; loadUrl runs in onPostExecute on
		// the main thread, where the WebView must be used.
		new AsyncTask<Void, Void, String>() {
			protected void onPreExecute() {
				super.onPreExecute();
			}

			protected String buildScript(Void... params) {
				String base64data = encodeToBase64(file);
				// Element id and MIME type pass through toJsString, while the base64 text goes in
				// unchanged because its characters cannot end the quoted string. The page must
				// provide a jQuery-style $ function.
				String script = "javascript:$(document.getElementById(\""
						+ toJsString(targetElementId)
						+ "\")).attr(\"src\", \""
						+ "data:" + toJsString(encodeType) + ";base64,"
						+ base64data + "\");";
				return script;
			}

			protected void applyScript(String script) {
				super.onPostExecute(script);

				webView.loadUrl(script);
				reset();
			}

			@Override
			protected String doInBackground(Void... params) {
				return buildScript(params);
			}

			protected void onPostExecute(String script) {
				applyScript(script);
			}
		}.execute();
	}

	private void showBitmapAsImage(final Bitmap bitmap,
			final String encodeType) {
		new AsyncTask<Void, Void, String>() {
			protected void onPreExecute() {
				super.onPreExecute();
			}

			protected String buildScript(Void... params) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// The bitmap is always re-encoded as JPEG at quality 100.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				byte[] byteArray = baos.toByteArray();
				String imageEncoded = Base64.encodeToString(byteArray,
						Base64.DEFAULT);
				String script = "javascript:$(document.getElementById(\""
						+ toJsString(targetElementId)
						+ "\")).attr(\"src\", \""
						+ "data:" + toJsString(encodeType) + ";base64,"
						+ imageEncoded + "\");";
				return script;
			}

			protected void applyScript(String script) {
				super.onPostExecute(script);

				webView.loadUrl(script);
				reset();
			}

			@Override
			protected String doInBackground(Void... params) {
				return buildScript(params);
			}

			protected void onPostExecute(String script) {
				applyScript(script);
			}
		}.execute();
	}

	private static String toJsString(String value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
					|| (c >= '0' && c <= '9') || c == '-' || c == '_') {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

	public String getMimeType(Uri uri) {
		// ContentResolver.getType returns null for an unknown type, which then appears in the
		// script as "null".
		return context.getContentResolver().getType(uri);
	}

	/**
	 * A path containing ':' is treated as a document id and looked up in MediaStore images by _ID;
	 * other content URIs are queried for their _data column, and any other scheme uses the URI
	 * path. If no row is found, the path stays empty.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private File resolveFile(Uri resultUri) {
		String filePath = "";

		if (resultUri.getPath().contains(":")) {
			String wholeID = DocumentsContract.getDocumentId(resultUri);
			// For an id like "image:42" this takes "42".
			String id = wholeID.split(":")[1];

			String[] column = { MediaStore.Images.Media.DATA };

			// where id is equal to
			String sel = MediaStore.Images.Media._ID + "=?";

			Cursor cursor = context.getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, sel,
					new String[] { id }, null);

			int columnIndex = cursor.getColumnIndex(column[0]);

			if (cursor.moveToFirst()) {
				filePath = cursor.getString(columnIndex);
			}
			cursor.close();
		} else {
			String[] projection = { MediaStore.Images.Media.DATA };

			if (resultUri.getScheme().equalsIgnoreCase("content")) {
				Cursor cursor = context.getContentResolver().query(resultUri,
						projection, null, null, null);
				if (cursor.moveToFirst()) {
					filePath = cursor
							.getString(cursor.getColumnIndex("_data"));
				}
				cursor.close();
			} else {
				filePath = resultUri.getPath();
			}

		}

		return new File(filePath);
	}

	/**
	 * Leaves pendingFiles unchanged.
	 */
	public final void reset() {
		pendingKey = null;
		targetElementId = null;
	}
}
