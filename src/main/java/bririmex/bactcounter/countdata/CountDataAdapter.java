/*
 * Fills list rows from a cursor of count records. newView inflates the row layout once and caches
 * its child views in a ViewHolder stored as the view's tag. bindView, which the framework calls
 * for new and reused rows, reads that holder and writes the current cursor row into it. Every row
 * gets a date, text fields, an out-of-range marker and a thumbnail. The thumbnail comes from the
 * stored image URI or from a bundled placeholder.
 */
package bririmex.bactcounter.countdata;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import bririmex.bactcounter.R;
import bririmex.bactcounter.common.CommonConst;

import java.text.SimpleDateFormat;

public class CountDataAdapter extends CursorAdapter {

	/**
	 * These copies match the display formats in CommonConst and are the ones bindView actually
	 * uses.
	 */
	public static String DILUTIONRATE_FORM = "希釈： %de+%02d";
	public static String SAMPLEVOLUME_FORM = "試料量： %4.2f";
	public static String BACTCUONT_FORM = "カウント： %d";
	/**
	 * One formatter is reused for every row and prints month, day and time but no year.
	 */
	SimpleDateFormat mFmt = new SimpleDateFormat("MM/dd HH:mm:ss");
	LayoutInflater mInflater;
	
	public CountDataAdapter(Context context, Cursor c) {
		super(context, c);
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		
		View view = null;	
		// With a null parent the root element's XML layout parameters are not applied.
		view = mInflater.inflate(R.layout.row_listmain, null);
		ViewHolder holder = new ViewHolder();
		holder.imageview = (ImageView)view.findViewById(R.id.ImageView01);
		holder.date = (TextView)view.findViewById(R.id.TextView01);
		holder.content = (TextView)view.findViewById(R.id.TextView02);
		holder.dilutionRate = (TextView)view.findViewById(R.id.TextView03);
		holder.sampleVolume = (TextView)view.findViewById(R.id.TextView04);
		holder.bactCount = (TextView)view.findViewById(R.id.TextViewBactCount);
		holder.checkBactCount = (TextView)view.findViewById(R.id.TextViewValid);
		// The tag lets bindView skip repeated findViewById calls when the list recycles this row.
		view.setTag(holder);

		return view;
	}

	public void bindView(View view, Context context, Cursor cursor) {
		
		// This relies on newView having set the tag, so every view passed here must come from
		// newView.
		ViewHolder holder = (ViewHolder)view.getTag();
		// DATE is read as a long, which the formatter treats as milliseconds since the epoch.
		long date = cursor.getLong(cursor.getColumnIndex("DATE"));
		String content =  cursor.getString(cursor.getColumnIndex("CONTENTS"));
		String imageurl =  cursor.getString(cursor.getColumnIndex("IMAGEURL"));
		long lngDilutionRate1 = cursor.getLong(cursor.getColumnIndex("DILUTINRATE1"));
		long lngDilutionRate2 = cursor.getLong(cursor.getColumnIndex("DILUTINRATE2"));
		double dSampleVolume = cursor.getDouble(cursor.getColumnIndex("SAMPLEVOLUME"));
		long lngBactCount = cursor.getLong(cursor.getColumnIndex("BACTCOUNT"));
		String validFlag =  cursor.getString(cursor.getColumnIndex("VALID_FLAG"));
		
	    holder.date.setText(mFmt.format(date));
	    holder.content.setText(content);
	    
	    // その他のパラメータは、文字列のフォーマットを指定して設定
	    String strDilutionRate = String.format(DILUTIONRATE_FORM, lngDilutionRate1, lngDilutionRate2);
	    // For example, dilution parts 1 and 5 show as 1e+05, and a volume of 0.1 shows as 0.10.
	    holder.dilutionRate.setText(strDilutionRate);
	    
	    String strSampleVolume = String.format(SAMPLEVOLUME_FORM, dSampleVolume);
	    holder.sampleVolume.setText(strSampleVolume);
	    
	    String strBactCount = String.format(BACTCUONT_FORM, lngBactCount);
	    holder.bactCount.setText(strBactCount);
	    
	    // The constant is on the left, so a null flag falls through to the out-of-range marker
	    // rather than throwing.
	    if (DatabaseHelper.VALID_FLAG_TRUE.equals(validFlag)) {
	    	holder.checkBactCount.setText("");
	    }
	    else{
	    	holder.checkBactCount.setText("　×　対象外");
	    }
	    
	    // A null or empty URI falls back to the placeholder drawable, addressed as the resource
	    // prefix plus its resource id.
	    if ((imageurl != null) && (imageurl.length() > 0)) {
			CountDataUtils.loadBitmap(context, holder.imageview, Uri.parse(imageurl), CountDataUtils.DISP_FITSIZE);
			
		}
		else {
			// 画像が無い場合は埋め込みリソースの画像を表示
			CountDataUtils.loadBitmap(context, holder.imageview, Uri.parse(CommonConst.RESOURCE_URL + R.drawable.noimage), CountDataUtils.DISP_FITSIZE);
		}
	}
	
	/**
	 * Holds the seven child views of one row so that recycled rows can be refilled directly.
	 */
	private class ViewHolder {
		ImageView imageview;
		TextView date;
		TextView content;
		TextView dilutionRate;
		TextView sampleVolume;
		TextView bactCount;
		TextView checkBactCount;
	}

}
