/*
 * Static helpers for image decoding, masking and orientation, for files under external storage,
 * for drawable tinting, for view intents that open links and store pages, for runtime permission
 * requests, and for small device checks. Two Paint objects are set up once in the static block and
 * shared by applyMask and applyInverseMask. The profile and store helpers try a targeted intent
 * first and fall back to openUrl when no activity handles it. getTintedDrawable chains
 * getDrawableCompat and tintDrawable, saveBitmap writes into the folder from getExternalDir, and
 * getImageOrientation falls back to readExifRotation.
 */
package br.com.eltara.prefs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.internal.BottomNavigationItemView;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.content.res.AppCompatResources;
import android.util.DisplayMetrics;

import br.com.eltara.JavaActivity;

import com.eltara.uiw.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

public class AppHelper
{
	/**
	 * DST_IN keeps the already drawn pixels only where the mask drawn on top has alpha, scaled by
	 * that alpha.
	 */
	private static final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * DST_OUT does the opposite: it erases drawn pixels where the mask is opaque and keeps them
	 * where it is transparent.
	 */
	private static final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	static {
		maskPaint.setAntiAlias(true);
		maskPaint.setFilterBitmap(true);
		maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		clearPaint.setFilterBitmap(true);
	}

	public static int getScreenWidth()
	{
	    // System resources need no Context, and the width is in physical pixels, not dp.
	    Resources resources = Resources.getSystem();
	    DisplayMetrics displayMetrics = resources.getDisplayMetrics();
	    int width = displayMetrics.widthPixels;

	    return width;
	}

	public static int getCompatColor(Context context, int colorId) {
		// Context.getColor exists only from API 23, so older devices go through ResourcesCompat
		// with no theme.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return context.getColor(colorId);
		} else
			return ResourcesCompat.getColor(context.getResources(), colorId, null);
	}

	/**
	 * Lê a rotação da foto em graus a partir dos dados EXIF, ou -1 se não for reconhecida
	 */
	private static int readExifRotation(Context context, Uri imageUri) throws IOException
	{
		// Stays -1 when the tag holds a value outside the four cases below, such as a mirrored
		// orientation.
		int angle = -1;

		InputStream is = context.getContentResolver().openInputStream(imageUri);

		// Above API 23 the tags are read from the content stream; otherwise the Uri path is read
		// as a file path.
		ExifInterface exif = (Build.VERSION.SDK_INT > 23 ? new ExifInterface(is)
				: new ExifInterface(imageUri.getPath()));
		is.close();
		// A missing tag defaults to NORMAL, which gives 0.
		int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
				ExifInterface.ORIENTATION_NORMAL);
		switch (rotation) {
			case ExifInterface.ORIENTATION_NORMAL:
				angle = 0;
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				angle = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				angle = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				angle = 270;
				break;
		}

		return angle;
	}

	/**
	 * Needs options already filled with outWidth and outHeight, and returns the largest power of
	 * two that keeps both decoded sides at or above the request. Example: 4000x3000 with a
	 * 1000x1000 request gives halves of 2000x1500; at 1 both fit, so 2; at 2 the height gives 750
	 * < 1000, so the result is 2 (decoding 2000x1500).
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
	{
		int width = options.outWidth;
		int height = options.outHeight;
		int inSampleSize = 1;

		// An image already within the requested size keeps a sample size of 1.
		if (height > reqHeight || width > reqWidth)
		{

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth)
			{
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	/**
	 * Returns the media store orientation in degrees, or -1 when the query returns no cursor or no
	 * row.
	 */
	public static int getImageOrientation(Uri imageUri, Context context)
	{
		int rotation = -1;

		String[] filePathColumn =
			{MediaStore.Images.ImageColumns.ORIENTATION};

		Cursor cursor = context.getContentResolver().query(imageUri, filePathColumn, null, null, null);

		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				// A column in the result is read directly. With none, EXIF is tried, and any
				// failure there leaves -1.
				if (cursor.getColumnCount() > 0)
				{
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					rotation = cursor.getInt(columnIndex);
				} else
				{
					try
					{
						rotation = readExifRotation(context, imageUri);
					} catch (Exception ignore)
					{
					}
				}
			}
			cursor.close();
		}

		return rotation;
	}

	/**
	 * Aplica uma máscara numa imagem no formato especificado
	 */
	public static Bitmap applyMask(Bitmap image, Bitmap mask, Bitmap.Config config)
	{
		// The output has the image's size and the requested config. With a null mask nothing is
		// drawn, and the blank bitmap is returned.
		Bitmap bitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), config);
		Canvas canvas = new Canvas(bitmap);
		if (mask != null)
		{
			// The image must be drawn first, because DST_IN then keeps it only under the mask. The
			// mask is placed at the origin, so any part outside the image is clipped.
			canvas.drawBitmap(image, 0, 0, null);
			canvas.drawBitmap(mask, 0, 0, maskPaint);
		}
		return bitmap;
	}

	public static Bitmap decodeBitmap(byte[] data)
	{
		// BitmapFactory returns null when the bytes cannot be decoded.
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	public static Drawable getTintedDrawable(Context context, int drawableId, int tintColor)
	{
		Drawable drawable = getDrawableCompat(context, drawableId);
		tintDrawable(drawable, tintColor);
		return drawable;
	}

	public static Uri saveBitmap(Context context, Bitmap bitmap, String fileName) throws IOException
	{
		// The folder name comes from a string resource under the app-specific pictures folder.
		// ".png" is appended, and an existing file with that name is overwritten.
		File imageFolder = getExternalDir(context, context.getResources().getString(R.string.images_folder),false);
		File outputFile = new File(imageFolder, fileName + ".png");
		FileOutputStream fos = new FileOutputStream(outputFile);
		// PNG is lossless, so the quality of 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		fos.close();
		// The returned Uri is the bare file path, with no scheme.
		return Uri.parse(outputFile.getPath());
	}

	public static Uri getFileUri(Context ctx, File file) {
		// FileProvider throws IllegalArgumentException unless this authority matches a provider
		// declared in the manifest and the file lies under one of its configured paths.
		return FileProvider.getUriForFile(ctx, "br.com.eltara.provider", file);
	}

	public static void disableShiftMode(BottomNavigationView view) {
		// The first child is expected to be the menu view. If the private field is not found, both
		// exceptions are swallowed and the items are left as they were.
		final BottomNavigationMenuView menuView = (BottomNavigationMenuView) view.getChildAt(0);
		try {
			final Field shiftingMode = menuView.getClass().getDeclaredField("mShiftingMode");
			shiftingMode.setAccessible(true);
			shiftingMode.setBoolean(menuView, false);
			shiftingMode.setAccessible(false);
			for (int i = 0; i < menuView.getChildCount(); i++) {
				final BottomNavigationItemView item = (BottomNavigationItemView)	menuView.getChildAt(i);
				item.setShiftingMode(false);
				// Re-applies each item's checked state from its menu data after switching it to
				// non-shifting mode.
				item.setChecked(item.getItemData().isChecked());
			}
		} catch (NoSuchFieldException ignored) {
		} catch (IllegalAccessException ignored) {
		}
	}

	public static Drawable getDrawableCompat(Context ctx, int id) {
		// Context.getDrawable needs API 21. Below that, AppCompatResources also resolves vector
		// drawables.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? ctx.getDrawable(id)
				: AppCompatResources.getDrawable(ctx, id);
	}

	/**
	 * Uses the app-specific external Movies or Pictures folder. mkdirs also returns false when the
	 * folder already exists, so its result is not acted on.
	 */
	public static File getExternalDir(Context context, String albumName, boolean video) {
		File storageDir = context.getExternalFilesDir(video ? Environment.DIRECTORY_MOVIES
				: Environment.DIRECTORY_PICTURES);
		File file = new File(storageDir, albumName);
		if (!file.mkdirs()) {
		}
		return file;
	}

	public static File getPublicDir(String albumName, boolean video) {
		// Same as getExternalDir, but in the shared public storage folder instead of the app's
		// own.
		File storageDir = Environment.getExternalStoragePublicDirectory(video ? Environment.DIRECTORY_MOVIES
				: Environment.DIRECTORY_PICTURES);

		File file = new File(storageDir, albumName);
		if (!file.mkdirs()) {
		}
		return file;
	}

	public static void showMessageDialog(final Activity activity, String titulo, String mensagem) {

		// The neutral button has an empty listener; AlertDialog dismisses itself on any button
		// click.
		AlertDialog dlg = new AlertDialog.Builder(activity, R.style.StackedAlertDialogStyle)
				.setTitle(titulo).setMessage(mensagem)
				.setNeutralButton(activity.getString(R.string.botao_ok), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}

	public static void setScreenOrientation(Activity activity, boolean locked) {

		int orientacao;
		// NOSENSOR ignores the rotation sensor. USER follows the user's rotation setting.
		if( locked ) {
			orientacao = ActivityInfo.SCREEN_ORIENTATION_NOSENSOR;
		} else {
			orientacao = ActivityInfo.SCREEN_ORIENTATION_USER;
		}
		activity.setRequestedOrientation(orientacao);
	}

	public static void openInstagramProfile(Context context, String id) {

		// Only one leading '@' is removed, so "@name" and "name" open the same profile.
		if(id.indexOf("@") == 0) {
			id = id.substring(1);
		}
		Uri uri = Uri.parse("http://instagram.com/_u/"+id);
		Intent insta = new Intent(Intent.ACTION_VIEW,uri);
		// NO_HISTORY keeps the opened screen off the back stack, and NEW_DOCUMENT with
		// MULTIPLE_TASK opens it in a separate task. The same flags are used by the other link
		// helpers.
		insta.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
			| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		// Pinning the package makes startActivity throw when that app is missing, which triggers
		// the web profile fallback below.
		insta.setPackage("com.instagram.android");

		try {
			context.startActivity(insta);
		} catch (ActivityNotFoundException e) {
			AppHelper.openUrl("http://instagram.com/"+id, context);
		}
	}

	public static void tintDrawable(Drawable drawable, int tintColor) {
		// setTint needs API 21. Older versions get a SRC_IN color filter, which replaces the color
		// and keeps the alpha.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			drawable.setTint(tintColor);
		else {
			drawable.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	public static void openUrl(String url, Context context) {

		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		// There is no fallback here: if nothing handles the URL, ActivityNotFoundException reaches
		// the caller.
		context.startActivity(i);

	}

	public static boolean requestPermissions(Activity activity, String[] permissions, String titulo, String mensagem,
																	 final int requestCode, JavaActivity.PermissionCallback listener)
	{

		// Returns true only if every permission is already granted, and then calls the listener
		// immediately. An empty array counts as all granted. Otherwise the outcome arrives later
		// through the activity's permission result callback with requestCode.
		boolean allGranted = true;
		boolean verifyShouldRequest = false;

		for( String permission : permissions ) {
			int result = ContextCompat.checkSelfPermission(activity, permission);
			if(result != PackageManager.PERMISSION_GRANTED) allGranted = false;

			// One permission needing a rationale is enough to show the explanation dialog before
			// the system prompt.
			boolean shouldRequest = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
			if(shouldRequest) verifyShouldRequest = true;
		}

		if(!allGranted) {

			if(verifyShouldRequest) {

				AlertDialog dlg = new AlertDialog.Builder(activity)
						.setTitle(titulo)
						.setMessage(mensagem)
						.setPositiveButton(R.string.botao_ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The system prompt appears only after OK is tapped. If the dialog
								// is cancelled, no request is made.
								ActivityCompat.requestPermissions(activity, permissions, requestCode);
							}
						}).create();
				dlg.show();
			}
			else ActivityCompat.requestPermissions(activity,permissions,requestCode);

		} else {
			if(listener != null) listener.onPermissionGranted();
		}

		return allGranted;
	}

	/**
	 * Retorna verdadeiro somente se o instalador for a Play Store
	 */
	public static boolean isPlayStoreInstall(Context context) {

		final String installer = context.getPackageManager()
				.getInstallerPackageName(context.getPackageName());
		boolean playStore = false;
		// Prefix match on the installer package name. A null installer, when none is recorded,
		// gives false.
		if (installer != null && installer.startsWith("com.android.vending")) {
			playStore = true;
		}

		return playStore;
	}

	public static boolean isValidFileName(String fileName)
	{
		// Rejects any name containing one of these characters. For example "a:b" is invalid, while
		// an empty string passes and a null name throws.
		final String[] INVALID_FILE_NAMES = {
			"|", "\\", "?", "*", "<", "\"", ":", ">", "+", "[", "]", "/", "'"
		};

		boolean hasWrongChar = false;
		for (String invalidName : INVALID_FILE_NAMES) {

			hasWrongChar = fileName.indexOf(invalidName) >= 0;
			if(hasWrongChar) break;
		}

		return !hasWrongChar;
	}

	public static byte[] toPngBytes(Bitmap bitmap, int quality) {

		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		// PNG ignores the quality argument, so any value gives the same bytes.
		bitmap.compress(Bitmap.CompressFormat.PNG, quality, byteStream);
		return byteStream.toByteArray();
	}

	public static Bitmap applyInverseMask(Bitmap image, Bitmap mask, Bitmap.Config config) {
		// The result is a mutable copy of the image in the given config. Drawing the mask with
		// DST_OUT then cuts out the areas where the mask is opaque.
		Bitmap bitmap = image.copy(config, true);
		if (image != null && mask != null)
		{
			Canvas canvas = new Canvas(bitmap);
			canvas.drawBitmap(image, 0, 0, null);
			canvas.drawBitmap(mask, 0, 0, clearPaint);
		}

		return bitmap;
	}

	public static void scanMediaFile(Context context, File file) {
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		// The scanner takes only file Uris.
		mediaScanIntent.setData(Uri.fromFile(file));
		// The broadcast asks the media scanner to index the file, so it shows up in gallery apps.
		context.sendBroadcast(mediaScanIntent);
	}

	public static boolean hasCamera(Context context) {
		// FEATURE_CAMERA refers to a back-facing camera, so a device with only a front camera
		// reports false.
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}

	public static void openPartnerStore(Context context) {

		// The target package id comes from a string resource. The market: link is tried first, and
		// the https store page with the same referrer query is the fallback.
		String professionalId = context.getString(R.string.idProfessional);
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + professionalId + "&referrer=utm_source%3Dzoetropicfree%26utm_medium%3Dcpc%26anid%3Dadmob"));
		i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		try {
			context.startActivity(i);
		} catch (ActivityNotFoundException e) {
			AppHelper.openUrl("https://play.google.com/store/apps/details?id=" + professionalId + "&referrer=utm_source%3Dzoetropicfree%26utm_medium%3Dcpc%26anid%3Dadmob", context);
		}
	}

	public static void openOwnStorePage(Context context) {

		// Same pattern as openPartnerStore, with this app's fixed package id and no referrer.
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=br.com.eltara"));
		i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		try {
			context.startActivity(i);
		} catch (ActivityNotFoundException e) {
			AppHelper.openUrl("https://play.google.com/store/apps/details?id=br.com.eltara", context);
		}
	}

	public static void openYoutubeChannel(Context context) {
		AppHelper.openUrl("https://www.youtube.com/channel/UCexampleChannelId0000000", context);
	}

	public static void openOwnInstagram(Context context) {
		AppHelper.openInstagramProfile(context,"sample_studio");
	}

	public static String getAppPackageName(Context context){
		return context.getApplicationContext().getPackageName();
	}

	public static void rateApp(Context context) {
		// The review flag is set only after the store page launch returns. An exception from the
		// fallback launch would skip it.
		AppHelper.openOwnStorePage(context);
		PreferencesHelper.setReviewHidden(context, true);
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager
				= (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// Also true while a connection is still being set up. No active network gives false, and
		// actual internet access is not checked.
		return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
	}
}
