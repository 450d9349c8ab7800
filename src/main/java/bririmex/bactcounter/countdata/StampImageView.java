/*
 * A view that draws an image and, on top of it, stamp points: each is an arrow glyph, an optional
 * text label and an optional running number, drawn at a tap position. addPoint numbers points from
 * mEnumCunter, and undoPoint and getLastCount keep that counter in step with the last point.
 * drawStamps and drawStamp are static, so the same points can be drawn onto another canvas with a
 * scale ratio and a vertical offset, as onDraw does at ratio 1.
 */
package bririmex.bactcounter.countdata;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.ArrayList;

public class StampImageView extends ImageView {

	
	/**
	 * Stamp numbers index mStamps; 0 is an empty glyph and 1 to 4 are arrows, while 5 and 6 fall
	 * outside the array, so drawStamp draws no glyph for them.
	 */
	public static int STAMP_IMAGE_NO_POINT = 0;
	public static int STAMP_IMAGE_DOWNARROW = 1;
	public static int STAMP_IMAGE_UPARROW = 2;
	public static int STAMP_IMAGE_LEFTARROW = 3;
	public static int STAMP_IMAGE_RIGHTARROW = 4;
	public static int STAMP_IMAGE_ENUM = 5;
	public static int STAMP_IMAGE_TEXT = 6;
	public static String[] mStamps = new String[]{
		"",
		"↓",
		"↑",
		"←",
		"→"
	};
	
	private static int POINT_RATIO = 4;
	/**
	 * Next number to hand out; it starts at 1 and undoPoint can move it back.
	 */
	private int mEnumCunter = 1;
	
	public static class TypePoint{
		Point xy; 
		int stampNo; 
		int color; 
		int backColor; 
		int stampSize;
		String text;
		Integer enumCount;
		TypePoint(Point p, int color, int backColor, int stampSize, int stampNo, String text, Integer enumCount){
			xy = p; 
			this. stampNo = stampNo;
			this.color = color; 
			this.backColor = backColor;
			this.stampSize = stampSize;
			this.text = text;
			this.enumCount = enumCount;
		}
	}
	
	private ArrayList<TypePoint> mPoints = new ArrayList<TypePoint>();

	public StampImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * ポイント追加 
	 */
	public void addPoint(Point point, int color, int backColor, 
			                  int stampSize, boolean arrowFlag, int stampNo, 
			                  boolean textFlag, String text,
			                  boolean enumCountFlag) {
		
		// Without arrowFlag the point gets stamp 0, the empty glyph.
		int pointNo = 0;
		
		if(arrowFlag){
			pointNo = stampNo;
		}
		
		Integer enumCont = null;
		if(enumCountFlag){
			// The point takes the current number and the counter advances, e.g. with counter 1 the
			// point gets 1 and the counter becomes 2.
			enumCont = mEnumCunter;
			mEnumCunter++;
		}
		
		String pointText = null;
		if(textFlag){
			pointText = text;
		}

		mPoints.add(new TypePoint(point, color, backColor, stampSize, pointNo
				              , pointText, enumCont));
		
	}

	/**
	 * ポイント一覧の取得
	 */
	public ArrayList<TypePoint> getPoints() {
		// Returns the internal list itself, so changes made by the caller change what is drawn.
		return mPoints;
	}

	/**
	 * ポイントリセット
	 */
	public void resetPoint() {
		mPoints.clear();
	}

	/**
	 * スタンプカウンターセット
	 * 
	 * @param num カウンター値
	 */
	public void setEnumInitCount(int num) {
		mEnumCunter = num;
	}

	/**
	 * スタンプカウンター取得
	 */
	public int getEnumInitCount() {
		return mEnumCunter;
	}

	/**
	 * 最後のポイントを取り消し
	 */
	public void undoPoint() {
		
		if(mPoints.size() > 0){
			TypePoint point = mPoints.get(mPoints.size() - 1);
			if(point.enumCount != null){
				// Undoing a numbered point gives its number back, e.g. removing point 3 sets the
				// counter to 3, so the next numbered point reuses it.
				mEnumCunter = point.enumCount;
			}
			mPoints.remove(mPoints.size() - 1);
		}

	}
	
	/**
	 * 最後のカウント値取得
	 */
	public int getLastCount() {
		// Counter − 1, unless the last point carries a number: then it is that number.
		int count = mEnumCunter - 1;
		if(mPoints.size() > 0){
			TypePoint point = mPoints.get(mPoints.size() - 1);
			if(point.enumCount != null){
				count = point.enumCount;
			}
		}
		return count;
	}

	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

        if(mPoints.size() > 0){
			drawStamps(canvas, mPoints, 1, 1);
        }
		
	}
	
	public static void drawStamps(Canvas canvas, ArrayList<TypePoint> points, float ratio, float sy) {
		
		for(TypePoint point: points){
			drawStamp(canvas, point, ratio, sy);
		}
	}
	
	/**
	 * スタンプ描画
	 * 
	 * @param canvas キャンパス
	 * @param point 描画データ
	 * @param ratio 拡大率
	 * @param sy マイナス描画オフセット
	 */
	public static void drawStamp(Canvas canvas, TypePoint point, float ratio, float sy) {

		// Coordinates are shifted by sy and then scaled, e.g. point (100, 200) with ratio 2 and sy
		// 50 lands at (200, 300).
		float x    = point.xy.x * ratio;
		float y    = (point.xy.y - sy) * ratio;
		float textSize = point.stampSize * ratio;

		// スタンプ描画
		String stampString = "";
		String text;
		if(point.stampNo >= 0 &  point.stampNo < mStamps.length ){
			text = mStamps[point.stampNo];
			Paint paint = new Paint();
			paint.setColor(point.color);
			paint.setTextSize(textSize);		
			canvas.drawText(text, x, y, paint);
		}
		
		// テキスト取得
		if(point.text != null){
			// Text and number each end with a space, e.g. text "A" and number 3 give "A 3 ".
			stampString += point.text + " ";
		}
		
		// カウンター取得
		if(point.enumCount != null){
			stampString += String.format("%d ", point.enumCount);
		}
		
		// テキスト描画
		if(stampString.length() > 0){
			float startx = x;
			float starty = y;
			Paint paint = new Paint();
			paint.setColor(point.color);
			paint.setTextSize(textSize);		
			float paintWidth = paint.measureText(stampString);
			
			// テキスト用背景描画
			Paint paintBack = new Paint();
			paintBack.setColor(point.backColor);
			paintBack.setStyle(Paint.Style.FILL);
			// The background box spans one text size above the baseline and the measured width of
			// the string.
			canvas.drawRect(startx, starty - textSize, startx + paintWidth, starty, paintBack);
			
			// テキスト描画
			paint.setColor(point.color);
			paint.setTextSize(textSize);		
			canvas.drawText(stampString, startx, starty, paint);

			// ポインター
			if(point.enumCount != null){
				// A dot at the start of the baseline marks numbered points, e.g. a text size of 40
				// gives a radius of 10.
				canvas.drawCircle(startx, starty, textSize / POINT_RATIO, paint);
			}

		}

	}
		
}
