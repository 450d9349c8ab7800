/*
 * Static helpers for bacteria-count records and their images, keyed by a long date. Record reads
 * and writes go through the content resolver at CountDataProvider.CONTENT_URI with the date as the
 * only selection argument. Images are decoded to fit a target width and kept as the ImageView's
 * tag, so loadBitmap must run before saveBitmap can save anything. saveBitmap draws stamps onto a
 * copy of that tagged bitmap and writes a PNG to a date-based, work or external-post location. Tag
 * lists are stored as one "#"-joined string: makeTagNoString builds it and separatTags parses it
 * back.
 */
package bririmex.bactcounter.countdata;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import bririmex.bactcounter.R;
import bririmex.bactcounter.common.CommonDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;

public class CountDataUtils{
	/**
	 * Share of the larger display side used as the saved-image width by calcSaveFitSize.
	 */
	public static double SAVE_FITSIZE_DEFAULT_RATIO = 0.96;
	public static int m_SaveFitSize = 1024;

	public static int DISP_FITSIZE = 256;

	//−−−画像パス
	public static String FILE_URI = "file://";
	public static String IMAGE_FILE_DIR = "/bactimage/";

	//−−−画像データ種別（0:通常画像、1:作業用領域、2:外部投稿用）
	public static int NORMAL_FILE = 0;
	/**
	 * Values for the workFlag argument of saveBitmap and delteImage; any value other than
	 * WORK_FILE or EXT_FILE is handled like NORMAL_FILE.
	 */
	public static int WORK_FILE = 1;
	public static int EXT_FILE = 2;

	//−−−画像ファイル名
	public static String WORK_FILE_NAME = "work_image_file001.png";
	public static String CAMERA_WORK_FILE_NAME = "work_camera_image_001.jpg";
	public static String SEND_IMAGE_FILE_NAME = "datasend_image_file001.png";
	public static String TEXT_WORK_FILE_NAME = "datasend_bactcounter.txt";
	// 画像タグ用区切り文字
	static String TAG_NO_DELIMITER = "#";

	// タグ番号生成
	public static ArrayList<Integer> separatTags(String strTags) {
		// 画像に関連するタグを抽出
		ArrayList<Integer> searchTags = new ArrayList<Integer>();
		// A null input gives an empty list rather than null.
		if (strTags != null){
			// 区切り文字で分割
			String[] tagNoAry = strTags.split(TAG_NO_DELIMITER);

			// Intに変換
			for (int i=0; i<tagNoAry.length; i++) {
				try {
					// The leading "#" makes split return an empty first element, which is skipped
					// here; for example "#01#03" gives [1, 3].
					if (!tagNoAry[i].isEmpty()) {
						searchTags.add(Integer.parseInt(tagNoAry[i]));
					}
				} catch (Exception ex) {
					// A non-numeric piece is dropped and the rest are still parsed.
					continue;
				}
			}
		}

		return searchTags;
	}

	// タグ番号一覧文字列生成
	public static String makeTagNoString(ArrayList<Integer> searchTags) {
		// タグ番号を区切り文字で連結
		String strTags = "";
		if (searchTags != null){
			for (Integer tag : searchTags) {
			    // Each tag gets "#" plus at least two digits, so [1, 3] becomes "#01#03", which
			    // separatTags reads back as [1, 3]; 123 becomes "#123".
			    strTags += String.format("#%02d", tag);
			}
		}
		return strTags;
	}

	/**
	 * 指定された日付に登録されている細菌数計測データを取得します
	 * @param context アプリケーションコンテクスト
	 * @param date 日付
	 * @return 細菌数計測データ
	 */
	public static CountData getCountData(Context context, long date){
		Cursor cur = null;
		CountData countData = null;
		try{
			cur = context.getContentResolver().query(
					CountDataProvider.CONTENT_URI,
					null,
					DatabaseHelper.FIELD_DATE +" = ?",
					new String[]{ Long.toString(date)},
					null);
			// Returns null when there is no cursor or no matching row. Only the first row is read.
			if(cur==null){return countData;}
			if(cur.moveToFirst()==false){return countData;}
			countData = new CountData(cur);
		}finally{
			if(cur!=null){
				cur.close();
			}
		}
		return countData;
	}

	/**
	 * 細菌計測データを更新します
	 * @param context アプリケーションコンテクスト
	 * @param date 更新対象の日付
	 * @param contents 内容
	 */
	public static void updateContents(Context context, long date, String contents, long dilutionRate1, long dilutionRate2, long bactcount,double sampleVolume, Uri selectimage, String searchTags, String validFlag){
		//−−−ContentProviderに渡す
		ContentValues values = new ContentValues();
		values.put(DatabaseHelper.FIELD_CONTENTS,contents);
		values.put(DatabaseHelper.FIELD_DILUTINRATE1,dilutionRate1);
		values.put(DatabaseHelper.FIELD_DILUTINRATE2,dilutionRate2);
		values.put(DatabaseHelper.FIELD_SAMPLEVOLUME,sampleVolume);
		values.put(DatabaseHelper.FIELD_BACTCOUNT,bactcount);
		// Storing an explicit null clears any earlier image URL when no image is given.
		if(selectimage!=null){
			values.put(DatabaseHelper.FIELD_IMAGEURL,selectimage.toString());
		}else{
			values.put(DatabaseHelper.FIELD_IMAGEURL,(String)null);
		}
		values.put(DatabaseHelper.FIELD_SEARCH_TAG,searchTags);
		values.put(DatabaseHelper.FIELD_VALID_FLAG,validFlag);

		// The date is used only in the WHERE clause and is not itself changed.
		context.getContentResolver().update(
				CountDataProvider.CONTENT_URI,
				values,
				DatabaseHelper.FIELD_DATE + " = ?",
				new String[]{ Long.toString(date) }
		);
	}

	/**
	 * 細菌計測データを作成します
	 * @param context アプリケーションコンテクスト
	 * @param date 作成対象の日付
	 * @param contents 内容
	 */
	public static void createContents(Context context, long date, String contents, long dilutionRate1, long dilutionRate2, long bactcount,double sampleVolume, Uri selectimage, String searchTags, String validFlag){
		//−−−ContentProviderに渡す
		ContentValues values = new ContentValues();
		values.put(DatabaseHelper.FIELD_DATE,date);
		values.put(DatabaseHelper.FIELD_CONTENTS,contents);
		values.put(DatabaseHelper.FIELD_DILUTINRATE1,dilutionRate1);
		values.put(DatabaseHelper.FIELD_DILUTINRATE2,dilutionRate2);
		values.put(DatabaseHelper.FIELD_SAMPLEVOLUME,sampleVolume);
		values.put(DatabaseHelper.FIELD_BACTCOUNT,bactcount);
		if(selectimage!=null){
			values.put(DatabaseHelper.FIELD_IMAGEURL,selectimage.toString());
		}else{
			values.put(DatabaseHelper.FIELD_IMAGEURL,(String)null);
		}
		values.put(DatabaseHelper.FIELD_SEARCH_TAG,searchTags);
		values.put(DatabaseHelper.FIELD_VALID_FLAG,validFlag);

		context.getContentResolver().insert(CountDataProvider.CONTENT_URI,values);
	}

	/**
	 * 指定された日付の細菌計測データを削除します
	 * @param context アプリケーションコンテクスト
	 * @param date 削除対象の日付
	 */
	public static void deleteContens(Context context, long date){
		context.getContentResolver().delete(
				CountDataProvider.CONTENT_URI,
				DatabaseHelper.FIELD_DATE + " = ?",
				new String[]{ Long.toString(date) }
		);
	}


	/**
	 * 指定されたURIの画像をImageViewにロードします
	 * @param context アプリケーションコンテクスト
	 * @param imageView
	 * @param uri 画像のURI
	 * @param fitsize 画像の幅
	 * @return 結果
	 */
	public static boolean loadBitmap(Context context, ImageView imageView, Uri uri, int fitsize){
		InputStream is = null;
		try{
			// The previous bitmap is kept as the view's tag. It is recycled and detached before a
			// new decode, so the view never shows a recycled bitmap.
			Bitmap bmp = (Bitmap)imageView.getTag();
			if(bmp != null){
				bmp.recycle();
				imageView.setTag(null);
				imageView.setImageBitmap(null);
			}
			if(uri==null){return false;}
			is = context.getContentResolver().openInputStream(uri);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// The first pass reads only the dimensions into opts.outWidth and outHeight. The
			// stream is then reopened because this pass has consumed it.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(is,null,opts);
			is.close();
			is=null;

			is = context.getContentResolver().openInputStream(uri);
			opts.inJustDecodeBounds = false;
			// Narrower images are decoded at full size and scaled up to fitsize, keeping the
			// aspect ratio; for example 200x150 with fitsize 256 gives 256x192.
			if(opts.outWidth < fitsize){
				//Bitmapの方で拡大
				opts.inSampleSize = 1;
				bmp = BitmapFactory.decodeStream(is,null,opts);
				int sample_width = fitsize;
				int sample_height = (opts.outHeight * fitsize)/opts.outWidth;
				bmp = Bitmap.createScaledBitmap(bmp, sample_width, sample_height, false);
			}else{
				//画像サンプリングで縮小
				opts.inSampleSize = opts.outWidth/fitsize;
				bmp = BitmapFactory.decodeStream(is,null,opts);
			}

			// The tag is set again here so that the next call, and saveBitmap, can find this
			// bitmap.
			imageView.setTag(bmp);
			imageView.setImageBitmap(bmp);
			imageView.invalidate();
			imageView.setVisibility(View.VISIBLE);
		}catch(Exception ex){
			Log.d("BactCounter", "loadBitmap",ex);
			if(is!=null){
				try{
					is.close();
				}catch(Exception ex2){}
			}
			return false;
		}finally{
			if(is!=null){
				try{
					is.close();
					is=null;
				}catch(Exception ex2){}
			}
		}
		return true;
	}

	/**
	 * ImageViewに保持している画像を、uriにより指定されるファイル位置に保存します
	 * </p>
	 * 保存する際には、描画したスタンプ情報を画像に反映します。
	 * @param context コンテクスト
	 * @param date 画像の日付
	 * @param imageview 対象となるイメージビュー
	 * @param points 描画したスタンプリスト
	 * @param workFlag 　画像データ種別
	 * @return 保存した画像のURI
	 */
	public static Uri saveBitmap(Context context, long date, ImageView imageview, ArrayList<StampImageView.TypePoint> points, int workFlag){
		// Returns null when nothing has been loaded into the view.
		if(imageview.getTag()!= null){
			//−−−現在の画像を取得
			Bitmap bmp = (Bitmap)imageview.getTag();

			Bitmap copyedBmp=null;
			Bitmap[] src2dest = null;
			OutputStream os = null;
			Uri uri = null;
			try{
				// Copying to a mutable bitmap lets the Canvas draw on it while the displayed
				// bitmap stays unchanged.
				copyedBmp = bmp.copy(Bitmap.Config.RGB_565, true);

				int width = copyedBmp.getWidth();
				int height = copyedBmp.getHeight();
				int dspwidth = imageview.getWidth();
				int dspheight = imageview.getHeight();
				// Stamp points are in view coordinates. The image fills the view's width and is
				// centred vertically, so ratio maps view pixels to bitmap pixels and sy is the
				// empty band above the image. For example, a 1024x768 bitmap in a 512x600 view
				// gives ratio 2 and sy (600 - 384) / 2 = 108.
				float ratio = (float) width / dspwidth;	//幅に対する倍率
				float sy = (dspheight - (height / ratio)) / 2f;	//画面の縦にできるＵＩ部分
				Canvas canvas = new Canvas(copyedBmp);
				StampImageView.drawStamps(canvas,points,ratio,sy);

				//−−−保存
				//　一時保存,アプリ間共有ファイルを指定
				if(workFlag == WORK_FILE){
					uri = makeWorkUri();
				}else if(workFlag == EXT_FILE){
					// 外部投稿用の画像をセット(固定ファイル名で上書き)
					uri = getSendImageUri(context.getPackageName());
				}else{
					uri = makeUri(date);
				}
				// The "w" mode writes over any existing file at the chosen location.
				os = context.getContentResolver().openOutputStream(uri,"w");
				copyedBmp.compress(Bitmap.CompressFormat.PNG,100,os);
			}catch(Exception ex){
				Log.e("BactCounter","saveBitmap",ex);
				return null;
			}finally{
				if(os!=null){
					try{
						os.close();
						os=null;
					}catch(Exception ex2){}
				}
				if(src2dest!=null){
					src2dest[0].recycle();
					src2dest[1].recycle();
					src2dest = null;
				}
				// Only the drawn copy is recycled; the bitmap tagged on the view stays in use.
				if(copyedBmp!=null){
					copyedBmp.recycle();
					copyedBmp=null;
				}
			}

			return uri;
		}
		return null;
	}

	/**
	 * 指定された日付付きで画像を削除します
	 * @param context アプリケーションコンテクスト
	 * @param date 画像の日付
	 * @param workFlag 画像データ種別
	 */
	public static void delteImage(Context context, long date, int workFlag){

		URI path;
		// Every workFlag other than WORK_FILE, EXT_FILE included, deletes the date-named file.
		if(workFlag == WORK_FILE){
			path = URI.create(FILE_URI + CountDataProvider.IMAGEDIR + IMAGE_FILE_DIR + WORK_FILE_NAME);
		}else{
			path = URI.create(FILE_URI + CountDataProvider.IMAGEDIR + IMAGE_FILE_DIR + makeFileName(date));
		}

		File file = new File(path);
		file.delete();
		try{
			String[] paths=new String[1];
			paths[0] = file.getPath();
			// Also removes any media-store row whose DATA column equals this path. Failures are
			// ignored, so the method never reports an error.
			context.getContentResolver().delete(MediaStore.Files.getContentUri("external"),MediaStore.Files.FileColumns.DATA + "=?",paths);
		}catch(Exception e){}
	}
	/**
	 * uriで示されたファイルを別のuriへコピーします
	 * @param context アプリケーションコンテクスト
	 * @param srcUri コピー元
	 * @param destUri コピー先
	 * @return 結果
	 */
	public static boolean copyImage(Context context, Uri srcUri, Uri destUri){
		CommonDialog commonDialog = new CommonDialog();
		//−−−画像データコピー
		InputStream is = null;
		OutputStream os = null;
		boolean ret = false;

		try{
			//コピー元読み込み
			is = context.getContentResolver().openInputStream(srcUri);
			os = context.getContentResolver().openOutputStream(destUri,"w");
			int retLength = 0;
			byte[] buffer = new byte[256*1024];

			// A null stream ends the copy with false and no message.
			if(is==null || os==null){
				return ret;
			}

			while(true){
				retLength = is.read(buffer);
				// A read of -1 at end of stream, or 0, ends the loop.
				if(retLength <= 0){
					//終了
					break;
				}
				os.write(buffer,0,retLength);
			}
			// A missing source or destination raises FileNotFoundException, which returns false
			// with no dialog; other I/O errors show an error dialog.
			ret = true;
		}catch(FileNotFoundException ex){
			//コピー対象が無い場合
		}catch(IOException ex){
			commonDialog.showErrorMessage(context, context.getString(R.string.txtFileCopyError));
		}finally{
			if(is!=null){
				try{
					is.close();
					is=null;
				}catch(IOException ex){
					commonDialog.showErrorMessage(context, context.getString(R.string.txtFileCopyError));
				}
			}
			if(os!=null){
				try{
					os.close();
					os=null;
				}catch(IOException ex){
					commonDialog.showErrorMessage(context, context.getString(R.string.txtFileCopyError));
				}
			}
		}
		return ret;
	}

	public static Uri makeUri(long date){
		// For example, date 20 gives the provider path "/bactimage/img20.png".
		return Uri.withAppendedPath(CountDataProvider.CONTENT_URI, IMAGE_FILE_DIR + makeFileName(date));
	}
	public static Uri makeWorkUri(){
		return Uri.withAppendedPath(CountDataProvider.CONTENT_URI, IMAGE_FILE_DIR + WORK_FILE_NAME);
	}
	// 撮影画像用にPhotoUriを取得
	public static Uri getPhotoUri(String pakageName) {
		// 全ディレクトリパス取得
		String dirPath = getDirPath(pakageName);

		// 固定ファイル名
		String fileName = CAMERA_WORK_FILE_NAME;

		// ファイルパスを作成
	    String path = dirPath + "/" + fileName;
	    // getDirPath returns an empty string when storage is not writable, so the path then
	    // becomes "/" followed by the file name.
	    File file = new File(path);

	    // 既にファイルが存在する場合は削除
	    file.delete();

	    // FileからUriへ変換
	    Uri uri = Uri.fromFile (file);

		return uri;
	}

	//　外部投稿用の画像を取得
	public static Uri getSendImageUri(String pakageName) {
		// 全ディレクトリパス取得
		String dirPath = getDirPath(pakageName);

		// 固定ファイル名
		String fileName = SEND_IMAGE_FILE_NAME;

		// ファイルパスを作成
	    String path = dirPath + "/" + fileName;
	    // Any earlier send image is deleted, so the file name stays fixed and each save replaces
	    // the last one.
	    File file = new File(path);

	    // 既にファイルが存在する場合は削除
	    file.delete();

	    // FileからUriへ変換
	    Uri uri = Uri.fromFile (file);

		return uri;
	}

	//　外部投稿用のテキストファイルを取得
	public static Uri getTextUri(String pakageName) {
		// 全ディレクトリパス取得
		String dirPath = getDirPath(pakageName);

		// 固定ファイル名
		String fileName = TEXT_WORK_FILE_NAME;

		// ファイルパスを作成
	    String path = dirPath + "/" + fileName;
	    File file = new File(path);

	    // ファイルが存在する場合は取得しない
		Uri uri = null;
	    // Returns null while the text file still exists, so the caller gets a URI only for a file
	    // that has not been written yet.
	    if (!file.exists()) {
	    	// FileからUriへ変換
	    	uri = Uri.fromFile(file);
	    }

		return uri;
	}


	private static String getDirPath(String pakageName) {
		// SDカードの外部ストレージディレクトリを取得
		String dirPath = "";
		File photoDir = null;
	    File extStorageDir = Environment.getExternalStorageDirectory();
		// Uses the package name as a folder under external storage, creating it if needed. Returns
		// "" if either the storage or the folder cannot be written.
		if (extStorageDir.canWrite()){
            photoDir = new File(extStorageDir.getPath() + "/" + pakageName);
        }
		if (photoDir != null) {
            if (!photoDir.exists()){
                photoDir.mkdirs();
            }
            if (photoDir.canWrite()){
            	dirPath = photoDir.getPath();
            }
		}

		return dirPath;
	}

	public static String makeFileName(long date){
		// 日付をファイル名に設定
        StringBuffer sb = new StringBuffer();
        sb.append("img");
        sb.append(date);
        sb.append(".png");

		return sb.toString();
	}

	/**
	 * @param saveFitSize the m_SaveFitSize to set
	 */
	public static void setSaveFitSize(int saveFitSize) {
		m_SaveFitSize = saveFitSize;
	}

	/**
	 * @return the m_SaveFitSize
	 */
	public static int getSaveFitSize() {
		return m_SaveFitSize;
	}

	/**
	 * ディスプレイの必要なサイズから保存すべきイメージサイズを計算します
	 * @param p ディスプレイサイズ
	 * @return 　保存すべきイメージサイズ
	 */
	public static int calcSaveFitSize(Point p) {
		// Uses the larger side, so the result does not depend on orientation; for example
		// 1080x1920 gives (int)(0.96 * 1920) = 1843.
		int i = (p.x > p.y ? p.x : p.y);
		return (int)(SAVE_FITSIZE_DEFAULT_RATIO * i);
	}


}
