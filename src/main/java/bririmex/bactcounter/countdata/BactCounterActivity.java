/*
 * Edits one colony count record. An existing record is opened by a "date" extra, and without one a
 * new record is made. While the counter switch is on, each tap on the loaded picture adds a
 * numbered point to the StampImageView, and the count label and validity checkbox are refreshed
 * after every tap. Save stamps three label rows onto the picture, writes the bitmap and writes the
 * record through CountDataUtils, then closes. The shared state is mSelectImage, which marks
 * whether a picture is present, mSelectedPointEnum, which gates touches, mDate and mOrgDate, which
 * are the record keys, and the colour and size indexes used for new points. The options menu hands
 * the memo and the stamped picture to other apps through chooser intents.
 */
package bririmex.bactcounter.countdata;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import bririmex.bactcounter.R;
import bririmex.bactcounter.common.AddActivity;
import bririmex.bactcounter.common.CommonConst;
import bririmex.bactcounter.common.DisplayControler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Each way out of the screen ends in closeActivity: save, the confirmed cancel dialog (also
 * reached by the back key), and the confirmed return-to-list dialog.
 */
public class BactCounterActivity extends AddActivity {

	/**
	 * The result is returned by closeActivity. The field starts at ACTION_RESULT_OK, so a save or
	 * cancel reports OK unless returnListMain sets ACTION_RESULT_LISTMAIN first.
	 */
	public static final int ACTION_RESULT_OK = Activity.RESULT_OK;
	public static final int ACTION_RESULT_LISTMAIN = Activity.RESULT_FIRST_USER;
	/**
	 * Request codes for startActivityForResult. The pick and edit codes share one branch in
	 * onActivityResult, because both return the new picture in the result data.
	 */
	private static final int ACTION_PICK_IMAGE = 0;
    private static final int ACTION_CAMERA_IMAGE = 1;
	private static final int ACTION_EDIT_IMAGE = 5;
    /**
     * Formats the work start time shown in the subject label as month/day and time, with no year.
     */
    private static SimpleDateFormat sFmtDateTime = new SimpleDateFormat("MM/dd HH:mm:ss");
    /**
     * Used both to find the stored sample volume in the spinner and to stamp it on the picture.
     * For example, 0.5 becomes "0.50", so the spinner entries must be written in that same form or
     * no entry will match.
     */
    static String SAMPLEVOLUME_FORM = "%4.2f";

	private int mActionResultCode = ACTION_RESULT_OK;
	/**
	 * Record key. It is replaced by the "date" extra when one is given, otherwise it stays at the
	 * time the screen was created.
	 */
	private long mDate = System.currentTimeMillis();
	/**
	 * URI of the current picture. While it is null the point, colour and undo buttons stay hidden,
	 * and save stores no image URI for the record.
	 */
	private Uri mSelectImage = null;
	/**
	 * Kept in a field because the camera result comes back later in onActivityResult, and that
	 * code reads this URI rather than the result data.
	 */
	private Uri mCameraImageUri = null;

	private ImageView mImageView = null;
	private String mImageText = "";

	/**
	 * Number given to the first point on a fresh picture. It is also the fallback when the point
	 * dialog gets an empty or non-positive value.
	 */
	private int POINT_ENUM_INIT = 1;
	private int mSelectedArrowId = StampImageView.STAMP_IMAGE_DOWNARROW;

	/**
	 * These three flags are passed to every addPoint call from a tap. Nothing in this class sets
	 * the arrow or text flags, so they stay false. mSelectedPointEnum is the counter switch, and
	 * taps are ignored while it is false.
	 */
	private boolean mSelectedPointArrow = false;
	private boolean mSelectedPointText = false;
	private boolean mSelectedPointEnum = false;

	/**
	 * The colour, and the radio button that shows it, are chosen by the same index, so both arrays
	 * must keep the same order and length.
	 */
	private int mTextColorNo = 0;
	private int[] rbStampColor = {Color.RED, Color.GREEN, Color.BLUE, Color.BLACK, Color.WHITE};
	private int[] rbStampColorIds = {R.id.rbRed, R.id.rbGreen, R.id.rbBlue, R.id.rbBlack, R.id.rbWhite};

	/**
	 * These three arrays are also indexed together by mBackColorNo: background colour, button
	 * drawable and radio id.
	 */
	private int mBackColorNo = 0;
	private int[] rbStampBackColor = {Color.TRANSPARENT,Color.BLACK,Color.WHITE};
	private int[] rbStampBackDrawable = {R.drawable.shape_button,R.drawable.shape_button_black,R.drawable.shape_button_white};
	private int[] rbStampBackColorIds = {R.id.rbNoBackColor,R.id.rbBackColorBlack,R.id.rbBackColorWhite};

	/**
	 * Index 1 gives a stamp size of 24. The size arrays pair up by index in the same way as the
	 * colour arrays.
	 */
	private int mStampSizeNo = 1;
	private int[] rbStampSize = {16,24,32 };
	private int[] rbStampSizeIds = {R.id.rbStampSmall,R.id.rbStampMiddle,R.id.rbStampLarge };

	/**
	 * Holds the tag ids of a loaded record, so that save writes them back unchanged. For a new
	 * record it stays null.
	 */
	private ArrayList<Integer> searchTags = null;

	/**
	 * Key the record was loaded under, or 0 when no record was loaded. Save uses it to look up the
	 * stored record.
	 */
	private long mOrgDate = 0;
	ConfFileManager confFileManager = new ConfFileManager(this);

	Point mDisplaySize = null;

    /**
     * Created with the activity and released in onDestroy. It plays the beep after each counted
     * tap.
     */
    ToneGenerator toneGenerator = new ToneGenerator (AudioManager.STREAM_SYSTEM , ToneGenerator.MAX_VOLUME);

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps the soft keyboard closed on entry, so the picture is not covered before the memo
		// field is touched.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.activity_bactcounter);
		showAdd(R.id.addLayout);

		TextView txtsubject = (TextView) this.findViewById(R.id.txtSubjectDate);
		EditText txtcontent = (EditText) this.findViewById(R.id.txtMemoContent);
		Spinner spnDilutionRate1 = (Spinner) this.findViewById(R.id.spnDilutionRate1);
		Spinner spnDilutionRate2 = (Spinner) this.findViewById(R.id.spnDilutionRate2);
		TextView txtBactCount = (TextView) this.findViewById(R.id.txtBactCount);
		Spinner spnSampleVolume = (Spinner) this.findViewById(R.id.spnSampleVolume);
		CheckBox chkValidFlag = (CheckBox) this.findViewById(R.id.chkValidFlag);

		mDisplaySize = DisplayControler.getDisplaySize(this);
		// Works out the fit size once from the display and stores it in CountDataUtils. Every
		// later loadBitmap and the save path read it back through getSaveFitSize.
		CountDataUtils.setSaveFitSize(CountDataUtils.calcSaveFitSize(mDisplaySize));

		chkValidFlag.setChecked(false);
		
		Button btnColor = (Button) this.findViewById(R.id.btnInputColor);
		btnColor.setTextColor(rbStampColor[mTextColorNo]);

		//コロニーカウンタ
		mImageView = (ImageView) findViewById(R.id.ImageView01);
		mImageView.setOnTouchListener(mTouchListener);

		// A new screen starts with the counter on. An existing record turns it off again further
		// below, so that opening an old record does not add points by accident.
		mSelectedPointEnum = true; //コロニーカウンタ開始とする
		((StampImageView)mImageView).setEnumInitCount(POINT_ENUM_INIT);


		txtBactCount.setText(String.valueOf(getBactCount()));

		// IntentからCountDataの日時を取り出す
		Intent intent = this.getIntent();
		// The "date" extra picks an existing record. Without it mDate keeps the time the screen
		// was made, and the screen creates a new record under that key. mOrgDate keeps the loaded
		// key so save can tell an update from a re-keyed record.
		if (intent != null) {
			if (intent.hasExtra("date")) {
				// When the extra is present both keys take its value. Save then compares them to
				// choose between an update and a re-keyed record.
				mDate = intent.getLongExtra("date", 0);
				mOrgDate = mDate;
			}
		}

		// 日時からCountDataを取り出して編集画面に表示
		CountData bactData = CountDataUtils.getCountData(this, mDate);
		String workDateTime = "作業開始日時\n" + sFmtDateTime.format(mDate);
		if (bactData != null) {
			// The loaded record's fields are copied into the widgets. The spinners are matched by
			// text, through the two setInitSpiner helpers.
			mSelectedPointEnum = false;
			txtsubject.setText(workDateTime);
			txtcontent.setText(bactData.contents);
			setInitSpiner(spnDilutionRate1,bactData.dilutionRate1);
			setInitSpiner(spnDilutionRate2,bactData.dilutionRate2);
			setInitSpinerSampleValue(spnSampleVolume,bactData.sampleVolume);
			if (DatabaseHelper.VALID_FLAG_TRUE.equals(bactData.validFlag)) {
				chkValidFlag.setChecked(true);
			}

			//カウンタ初期値
			((StampImageView) mImageView).setEnumInitCount((int) (bactData.bactcount + 1));
			if (bactData.imageurl != null) {
				Uri uri = Uri.parse(bactData.imageurl);
				// mSelectImage is set only when the stored picture loads, so a failed load leaves
				// the stamp buttons hidden.
				if (CountDataUtils.loadBitmap(this, mImageView, uri, CountDataUtils.getSaveFitSize())) {
					mSelectImage = uri;
				}
			}
			// id for tags
			this.searchTags = CountDataUtils.separatTags(bactData.searchTag);
		} else {
			// create
			txtsubject.setText(workDateTime);

			//インテントで渡されたテキスト・画像から登録時の処理
			if (intent != null) {
				// Text or a picture shared in from another app fills a new record. Any failure
				// with the stream is swallowed, and the screen then stays without a picture.
				if (intent.hasExtra(Intent.EXTRA_TEXT)) {
					String ext = intent.getExtras().getString(Intent.EXTRA_TEXT);
					txtcontent.setText(ext);
				}
				if (intent.hasExtra(Intent.EXTRA_STREAM)) {
				    	try {
						Uri imageUri = Uri.parse(intent.getExtras().get(Intent.EXTRA_STREAM).toString()); // 画像
						CountDataUtils.loadBitmap(this, mImageView, imageUri, CountDataUtils.getSaveFitSize());
						((StampImageView)mImageView).resetPoint();
						mSelectImage = reconstImage();
						setStampButton(mSelectImage);
					} catch (Exception e) {
					}
				}
			}

		}

		// Run for both branches, so the button visibility and switch label always match
		// mSelectImage and mSelectedPointEnum once onCreate is done.
		setStampButton(mSelectImage);
		dispBactCount();
	}

	/**
	 * Finds the adapter entry whose text equals the decimal form of the value. For example, 3
	 * matches the entry "3", so the entries must be plain integers.
	 */
	private void setInitSpiner(Spinner spn,long value){
		ArrayAdapter myAdap = (ArrayAdapter) spn.getAdapter();
		int pos = myAdap.getPosition(String.valueOf(value));
		spn.setSelection(pos);
	}

	/**
	 * Same lookup as setInitSpiner, but the value is first formatted with SAMPLEVOLUME_FORM.
	 */
	private void setInitSpinerSampleValue(Spinner spn,double value){
		ArrayAdapter myAdap = (ArrayAdapter) spn.getAdapter();
		int pos = myAdap.getPosition(String.format(SAMPLEVOLUME_FORM,value));
		spn.setSelection(pos);
	}


	/**
	 * Shows or hides the picture editing buttons depending on whether a picture is present. With a
	 * picture, it also relabels the picture and camera buttons for a retake. It always refreshes
	 * the switch label.
	 */
	private void setStampButton(Uri selectImage){
		if (selectImage == null) {
			//コロニーカウンタ編集を非表示にする
			findViewById(R.id.btnSelectPoint).setVisibility(View.INVISIBLE);
			findViewById(R.id.btnInputColor).setVisibility(View.INVISIBLE);
			findViewById(R.id.btnUndoImage).setVisibility(View.INVISIBLE);
		} else {
			//コロニーカウンタ編集を表示にする
			findViewById(R.id.btnSelectPoint).setVisibility(View.VISIBLE);
			findViewById(R.id.btnInputColor).setVisibility(View.VISIBLE);
			findViewById(R.id.btnUndoImage).setVisibility(View.VISIBLE);

			((Button) findViewById(R.id.btnPicture)).setText("再取込");
			((Button) findViewById(R.id.btnCamera)).setText("再撮影");
		}
		dispCounterSwitch();
	}

	private void dispCounterSwitch(){
		if (mSelectedPointEnum == true) {
			((Button)findViewById(R.id.btnCounterSwitch)).setText(getString(R.string.txtSwitchOn));
		} else {
			((Button)findViewById(R.id.btnCounterSwitch)).setText(getString(R.string.txtSwitchOff));
		}


	}

	/**
	 * Undo is enabled only while the view holds at least one point. The count label is then
	 * rewritten from the view's last number.
	 */
	private void dispBactCount(){
		if (((StampImageView)mImageView).getPoints().size() > 0) {
			DisplayControler.setButtonToEnable((Button)findViewById(R.id.btnUndoImage), true);
		} else {
			DisplayControler.setButtonToEnable((Button)findViewById(R.id.btnUndoImage), false);
		}
		TextView txtBactCount = (TextView) this.findViewById(R.id.txtBactCount);
		txtBactCount.setText(String.valueOf(getBactCount()));
	}

	/**
	 * Recomputes the validity checkbox from the configured range, which overwrites any tick the
	 * user set by hand.
	 */
	private void dispAndCheckCount(){
		CheckBox chkValidFlag = (CheckBox) this.findViewById(R.id.chkValidFlag);
		chkValidFlag.setChecked(checkRange(getBactCount()));
	}


	private int getBactCount(){
		return ((StampImageView)mImageView).getLastCount();
	}

	/**
	 * Handles taps only when the view's tag is set and the counter is on. Returning true from the
	 * down event keeps the gesture coming to this listener, so the point is added on ACTION_UP at
	 * the lift position.
	 */
	private View.OnTouchListener mTouchListener = new View.OnTouchListener(){

				 public boolean onTouch(View view, MotionEvent event) {
					 boolean rcd = false;
					 if (mImageView.getTag() != null) {
						 //カウンタ動作中のみタッチを処理する
						 if (mSelectedPointEnum){

							 rcd = true;

							 if (event.getAction() == MotionEvent.ACTION_UP) {
                                 // Blocks new points once the next number would pass COUNT_MAX.
                                 // The event is still consumed, so nothing else reacts to the tap.
                                 if(((StampImageView)mImageView).getEnumInitCount() > CommonConst.COUNT_MAX){
                                     showToast(getString(R.string.toastCountMaxError));
                                     return true;
                                 }
								 int x = (int)event.getX();
								 int y = (int)event.getY();
								 // 座標を追加
                                 ((StampImageView)mImageView).addPoint(new Point(x, y),
                                                                       rbStampColor[mTextColorNo],
                                                                       rbStampBackColor[mBackColorNo],
                                                                       rbStampSize[mStampSizeNo],
																	   mSelectedPointArrow,
                                                                       mSelectedArrowId,
                                                                       mSelectedPointText,
                                                                       mImageText,
                                                                       mSelectedPointEnum);
								 mImageView.invalidate();
								 dispBactCount();
							     dispAndCheckCount();
                                 toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
                             }
						 }
					 }
					 return rcd;
				 }
			};

	public void onClickButton(View view) {
		switch (view.getId()) {
			case R.id.btnCounterSwitch: // カウンタ開始／停止
				setCounterSwitch();
				break;

			case R.id.btnUndoImage: // 取り消し
				if (mImageView != null) {
					((StampImageView) mImageView).undoPoint();
					mImageView.invalidate();
					dispBactCount();
					dispAndCheckCount();
				}
				break;

			case R.id.btnPicture: // 写真取込
				openSelectPictureCall();
				break;
			case R.id.btnCamera: //カメラ
				openCameraCall();
				break;
			case R.id.btnSelectPoint: //コロニー点選択ダイアログを開く
				selectPoint();
				break;
			case R.id.btnInputColor: //点色選択ダイアログを開く
				inputColor();
				break;
			case R.id.btnCancel:
				cancelActivity();
				break;
			// The toast is shown first, then save runs to completion before the screen closes.
			case R.id.btnSaveExit: // 保存
				showToast(getString(R.string.toastSaving));
				save();
				closeActivity();
				break;
			default:
				break;
		}
	}

    private void showToast(String msg){
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		toast.show();
	}

	private void setCounterSwitch(){

		if (mSelectedPointEnum == true) {
			mSelectedPointEnum = false;
		} else {
			mSelectedPointEnum = true;
		}
        dispCounterSwitch();
	}

	/**
	 * Reads every field from the widgets, stamps the summary onto the picture, saves the bitmap,
	 * and then updates or creates the record.
	 */
	private void save() {

		EditText txtcontent = (EditText) this.findViewById(R.id.txtMemoContent);
		String content = txtcontent.getText().toString();

		Spinner spnDilutionRate1 = (Spinner) this.findViewById(R.id.spnDilutionRate1);
		String strDilutionRate1 = spnDilutionRate1.getSelectedItem().toString();
		long dilutionRate1 = 0;
		// An empty spinner text leaves the value at 0. Any other text must parse as a number,
		// otherwise parsing throws.
		if(strDilutionRate1 != null && strDilutionRate1.length() > 0){
			dilutionRate1 = Long.parseLong(strDilutionRate1);
		}

		Spinner spnDilutionRate2 = (Spinner) this.findViewById(R.id.spnDilutionRate2);
		String strDilutionRate2 = spnDilutionRate2.getSelectedItem().toString();
		long dilutionRate2 = 0;
		if (strDilutionRate2 != null && strDilutionRate2.length() > 0){
			dilutionRate2 = Long.parseLong(strDilutionRate2);
		}

		Spinner spnSampleVolume = (Spinner) this.findViewById(R.id.spnSampleVolume);
		String strSampleVolume = spnSampleVolume.getSelectedItem().toString();
		double sampleVolume = 0.00d;
		if (strSampleVolume != null && strSampleVolume.length() > 0){
			sampleVolume = Double.parseDouble(strSampleVolume);
		}

		TextView txtBactCount = (TextView) this.findViewById(R.id.txtBactCount);
		// The count is parsed back from the label, which dispBactCount keeps as a plain integer.
		long bactcount = Long.parseLong(txtBactCount.getText().toString());

		CheckBox chkValidFlag = (CheckBox) this.findViewById(R.id.chkValidFlag);
		String validFlag = DatabaseHelper.VALID_FLAG_FALSE;
		if (chkValidFlag.isChecked()) {
			validFlag = DatabaseHelper.VALID_FLAG_TRUE;
		}


		// stamp combination saving
		int textSize = 32;
		((StampImageView) mImageView).addPoint(new Point(1, 33), Color.BLACK, Color.WHITE, textSize, false, mSelectedArrowId,true,"  "+String.format("希釈： %de+%02d",dilutionRate1,dilutionRate2)+"   ", false);
		((StampImageView) mImageView).addPoint(new Point(1, 65), Color.BLACK, Color.WHITE, textSize, false, mSelectedArrowId,true,"  "+String.format("試料量： %4.2f",sampleVolume)+"   ", false);
		((StampImageView) mImageView).addPoint(new Point(1, 97), Color.BLACK, Color.WHITE, textSize, false, mSelectedArrowId,true,"  "+String.format("カウント： %d",bactcount)+"    ", false);


		// save image with stamp
		Uri uri = CountDataUtils.saveBitmap(this, mDate, mImageView, ((StampImageView) mImageView).getPoints(), CountDataUtils.NORMAL_FILE);// スタンプがついたイメージを保存
		if (uri != null) {
			mSelectImage = uri;
		}
		((StampImageView) mImageView).resetPoint();
		String strTags = CountDataUtils.makeTagNoString(searchTags);
		// delete old file if modified date
		CountData countData = CountDataUtils.getCountData(this, mOrgDate);
		if (countData != null) {
			// update
			if (mOrgDate == mDate) {
				CountDataUtils.updateContents(this, mDate, content, dilutionRate1, dilutionRate2, bactcount,  sampleVolume, mSelectImage, strTags, validFlag);
				// If the record had a stored image but the screen now has none, the saved image
				// file for this key is deleted.
				if (mSelectImage == null && countData.imageurl != null) {
					CountDataUtils.delteImage(this, mDate, CountDataUtils.NORMAL_FILE); // delete image
				}
			} else {
				// delete old record
				CountDataUtils.createContents(this, mDate, content,dilutionRate1, dilutionRate2, bactcount,  sampleVolume, mSelectImage, strTags, validFlag);
				CountDataUtils.deleteContens(this, mOrgDate);
				CountDataUtils.delteImage(this, mOrgDate, CountDataUtils.NORMAL_FILE); // delete image
			}
		} else {
			// insert new data
			CountDataUtils.createContents(this, mDate, content, dilutionRate1, dilutionRate2, bactcount,  sampleVolume, mSelectImage, strTags, validFlag);
		}

	}

	/**
	 * Opens the colour dialog with the current text and background colours preselected. Set
	 * commits both, and the colour button shows the choice. Cancel leaves both unchanged.
	 */
	private void inputColor(){


		View dview = LayoutInflater.from(this).inflate(R.layout.dialog_color, null);

		final RadioGroup rgSelectColor = (RadioGroup) dview.findViewById(R.id.rgSelectColor);
		RadioButton rbSelected = (RadioButton)rgSelectColor.findViewById(rbStampColorIds[mTextColorNo]);
		rbSelected.setChecked(true);

		final RadioGroup rgSelectBackColor = (RadioGroup) dview.findViewById(R.id.rgSelectBackColor);
		RadioButton rbSelectedBack = (RadioButton)rgSelectBackColor.findViewById(rbStampBackColorIds[mBackColorNo]);
		rbSelectedBack.setChecked(true);

		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.txtSelectColorTitle))
				.setView(dview)
				.setPositiveButton(getString(R.string.lbSet), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int which) {
						mTextColorNo = getColorNo(rgSelectColor.getCheckedRadioButtonId());
						Button btnColor = (Button) findViewById(R.id.btnInputColor);
						btnColor.setTextColor(rbStampColor[mTextColorNo]);
						mBackColorNo = getBackColorNo(rgSelectBackColor.getCheckedRadioButtonId());
						btnColor.setBackgroundResource(rbStampBackDrawable[mBackColorNo]);
					}
				})
				.setNegativeButton(getString(R.string.lbCancel), null)
				.show();
	}

	/**
	 * Opens the point dialog showing the next number, capped at COUNT_MAX, together with the
	 * current size. On Set an empty or non-positive entry falls back to 1, so "0" gives 1 and "15"
	 * gives 15.
	 */
	private void selectPoint(){


		View dview = LayoutInflater.from(this).inflate(R.layout.dialog_point, null);

		int enumInitCount = ((StampImageView) mImageView).getEnumInitCount();
        if(enumInitCount > CommonConst.COUNT_MAX){
            enumInitCount = CommonConst.COUNT_MAX;
        }

		final EditText enumInitText = (EditText) dview.findViewById(R.id.editStampEnumInit);
		enumInitText.setText(String.valueOf(enumInitCount));

		final RadioGroup rgSelectSize = (RadioGroup) dview.findViewById(R.id.rgSelectStampSize);
		RadioButton rbSize = (RadioButton)rgSelectSize.findViewById(rbStampSizeIds[mStampSizeNo]);
		rbSize.setChecked(true);

		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.txtStampTitle))
				.setView(dview)
				.setPositiveButton(getString(R.string.lbSet), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int which) {
						String enumInitCountText = enumInitText.getText().toString();
						int enumInitCount = POINT_ENUM_INIT;
						if(!enumInitCountText.isEmpty()){
							enumInitCount = Integer.parseInt(enumInitCountText);
							if(enumInitCount <= 0){
								enumInitCount = POINT_ENUM_INIT;
							}
						}
						((StampImageView) mImageView).setEnumInitCount(enumInitCount);
						mStampSizeNo = getStampSizeNo(rgSelectSize.getCheckedRadioButtonId());
					}
				})
				.setNegativeButton(getString(R.string.lbCancel), null)
				.show();
	}


	/**
	 * Maps a checked radio id back to its array index by a linear search. An unknown id, including
	 * -1 when nothing is checked, gives index 0.
	 */
	private int getColorNo(int id){
		for(int cnt = 0 ; cnt < rbStampColorIds.length ; cnt++){
			if(id == rbStampColorIds[cnt]){
				return cnt;
			}
		}
		return 0;
	}

	private int getBackColorNo(int id){
		for(int cnt = 0 ; cnt < rbStampBackColorIds.length ; cnt++){
			if(id == rbStampBackColorIds[cnt]){
				return cnt;
			}
		}
		return 0;
	}


	/**
	 * As with getColorNo, an unknown id gives 0, which is the small size 16 and not the starting
	 * middle size.
	 */
	private int getStampSizeNo(int id){
		for(int cnt = 0 ; cnt < rbStampSizeIds.length ; cnt++){
			if(id == rbStampSizeIds[cnt]){
				return cnt;
			}
		}
		return 0;
	}

	/**
	 * Asks any app that can return an image to pick one. When no app can take the intent,
	 * startActivityForResult throws and a dialog explains that an external app is needed.
	 */
	private void openSelectPicture() {
		try {
			Intent intent = new Intent(); // 他アプリ呼び出し
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			this.startActivityForResult(intent, ACTION_PICK_IMAGE);
		}catch(Exception e){
			AlertDialog.Builder dlg = new AlertDialog.Builder(this);
			dlg.setTitle("この機能にはファイル選択可能な外部アプリが必要です。");
			dlg.setPositiveButton(getString(R.string.lbYes), null);
			dlg.show();
		}
	}

	/**
	 * The output URI is obtained first. If that fails, the camera is never launched. The URI is
	 * passed as EXTRA_OUTPUT, so the picture is read back from mCameraImageUri later.
	 */
	public void openCamera() {
		try {
			mCameraImageUri = CountDataUtils.getPhotoUri(getPackageName());
		}catch(Exception e){
			AlertDialog.Builder dlg = new AlertDialog.Builder(this);
			dlg.setTitle("写真保存用の外部ストレージにアクセスできません。");
			dlg.setPositiveButton(getString(R.string.lbYes), null);
			dlg.show();
			return;
		}

		try {
			Intent intent = new Intent(); // 他アプリ呼び出し
			intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraImageUri);
			startActivityForResult(intent, ACTION_CAMERA_IMAGE);
		}catch(Exception e){
			AlertDialog.Builder dlg = new AlertDialog.Builder(this);
			dlg.setTitle("この機能にはカメラアプリが必要です。");
			dlg.setPositiveButton(getString(R.string.lbYes), null);
			dlg.show();
		}
	}

	/**
	 * Each successful result loads the picture, clears the points, re-saves it through
	 * reconstImage, turns the counter on, restarts numbering at 1 and refreshes the labels. A
	 * cancelled or empty result only shows a dialog.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// ギャラリー選択時
		if (requestCode == ACTION_PICK_IMAGE || requestCode == ACTION_EDIT_IMAGE) {
			if (resultCode == Activity.RESULT_OK) {
				Uri returnedUri = data.getData();
				if (returnedUri != null) {

					CountDataUtils.loadBitmap(this,mImageView,returnedUri, CountDataUtils.getSaveFitSize());
					((StampImageView)mImageView).resetPoint();
					mSelectImage = reconstImage();
					setStampButton(mSelectImage);
					mSelectedPointEnum = true;
					dispCounterSwitch();
					((StampImageView) mImageView).setEnumInitCount(POINT_ENUM_INIT);
					dispBactCount();
					dispAndCheckCount();
				} else {
					AlertDialog.Builder dlg = new AlertDialog.Builder(this);
					dlg.setTitle("画像は取得されませんでした。");
					dlg.setPositiveButton(getString(R.string.lbYes), null);
					dlg.show();
                }
            } else {
                AlertDialog.Builder dlg = new AlertDialog.Builder(this);
                dlg.setTitle("画像は取得されませんでした。");
                dlg.setPositiveButton(getString(R.string.lbYes), null);
                dlg.show();
            }
		}

		// カメラ起動選択時
		if(requestCode == ACTION_CAMERA_IMAGE){
			if (resultCode == Activity.RESULT_OK) {
					CountDataUtils.loadBitmap(this, mImageView, mCameraImageUri, CountDataUtils.getSaveFitSize());
					((StampImageView) mImageView).resetPoint();
					mSelectImage = reconstImage();
					setStampButton(mSelectImage);
					mSelectedPointEnum = true;
					dispCounterSwitch();
					((StampImageView) mImageView).setEnumInitCount(POINT_ENUM_INIT);
					dispBactCount();
					dispAndCheckCount();
            } else {
                AlertDialog.Builder dlg = new AlertDialog.Builder(this);
                dlg.setTitle("画像は取得されませんでした。");
                dlg.setPositiveButton(getString(R.string.lbYes), null);
                dlg.show();
			}
		}
	}

	/**
	 * Writes the view and its points to the work file, reloads the view from that file, then
	 * deletes the file. Callers keep the returned URI as the marker that a picture is present.
	 * Save replaces it with the URI from saveBitmap when that URI is non-null.
	 */
	private Uri reconstImage() {
		Uri workUri = CountDataUtils.saveBitmap(this, mDate, mImageView, ((StampImageView) mImageView).getPoints(), CountDataUtils.WORK_FILE);// スタンプがついたイメージを作業用フォルダに保存
		CountDataUtils.loadBitmap(this,mImageView,workUri, CountDataUtils.getSaveFitSize());// 作業用フォルダに保存したイメージの読込
		CountDataUtils.delteImage(this, mDate, CountDataUtils.WORK_FILE);// 作業用フォルダ削除
		return workUri;
	}

	/**
	 * When a picture already exists, the user must confirm first, because a new picture discards
	 * the current points and restarts the count.
	 */
	private void openCameraCall(){
		if(mSelectImage != null) {
			// yes/no
			AlertDialog.Builder dlg = new AlertDialog.Builder(this);
			dlg.setTitle("既存の画像がある場合は上書きされます。カウント値は初期化されます。");
			dlg.setPositiveButton(getString(R.string.lbYes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					openCamera();
				}
			});
			dlg.setNegativeButton(getString(R.string.lbNo), null);
			dlg.show();
		}
		else{
			openCamera();
		}
	}


	private void openSelectPictureCall(){
		if(mSelectImage != null) {
			// yes/no
			AlertDialog.Builder dlg = new AlertDialog.Builder(this);
			dlg.setTitle("既存の画像がある場合は上書きされます。カウント値は初期化されます。");
			dlg.setPositiveButton(getString(R.string.lbYes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					openSelectPicture();
				}
			});
			dlg.setNegativeButton(getString(R.string.lbNo), null);
			dlg.show();
		}
		else{
			openSelectPicture();
		}
	}



	/**
	 * The view's tag is the test for a present picture. The stamped picture is written to the
	 * external-share file and offered to a chooser. Only ACTION_EDIT waits for a result, which
	 * comes back through the ACTION_EDIT_IMAGE branch.
	 */
	public void openActionImage(String action) {
		if (mImageView.getTag() != null) {

			Uri workUri = CountDataUtils.saveBitmap(this, mDate, mImageView, ((StampImageView) mImageView).getPoints(), CountDataUtils.EXT_FILE);// スタンプがついたイメージを保存

			try {
				Intent intent = new Intent();
				intent.setAction(action);
				intent.setDataAndType(workUri, "image/png");
				intent.putExtra(Intent.EXTRA_STREAM, workUri);

				Intent chooser = Intent.createChooser(intent, "アプリを選択");
				if (Intent.ACTION_EDIT.equals(action)) {
					startActivityForResult(chooser, ACTION_EDIT_IMAGE);
				} else {
					startActivity(chooser);
				}
			} catch (Exception e) {
				AlertDialog.Builder dlg = new AlertDialog.Builder(this);
				dlg.setTitle("この機能には画像データ共有可能な外部アプリが必要です。");
				dlg.setPositiveButton(getString(R.string.lbYes), null);
				dlg.show();
			}
		} else {
			AlertDialog.Builder dlg = new AlertDialog.Builder(this);
			dlg.setTitle("画像がありません。");
			dlg.setPositiveButton(getString(R.string.lbYes), null);
			dlg.show();
		}
	}

	/**
	 * Shares the memo text through a chooser. A dialog is shown if no app accepts the intent.
	 */
	public void openActionSendText(String action) {
		try {
			Intent intent = new Intent();
			intent.setAction(action);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, ((EditText) this.findViewById(R.id.txtMemoContent)).getText().toString());
			Intent chooser = Intent.createChooser(intent, "アプリを選択");
			startActivity(chooser);
		} catch (Exception e) {
			AlertDialog.Builder dlg = new AlertDialog.Builder(this);
			dlg.setTitle("この機能にはテキストデータ共有可能な外部アプリが必要です。");
			dlg.setPositiveButton(getString(R.string.lbYes), null);
			dlg.show();
		}
	}

	/**
	 * Sends the memo, with the stamped picture attached when one is present. If writing the
	 * picture fails, a dialog is shown, and the intent still goes out with a null stream.
	 */
	public void openActionTextImage(String action) {
		try {
			Intent intent = new Intent();
			intent.setAction(action);

			Uri workUri = null;
			if (mImageView.getTag() != null) {
				try{
					workUri = CountDataUtils.saveBitmap(this, mDate, mImageView, ((StampImageView) mImageView).getPoints(), CountDataUtils.EXT_FILE);// スタンプがついたイメージを保存
				}catch(Exception e){
					AlertDialog.Builder dlg = new AlertDialog.Builder(this);
					dlg.setTitle("エラーにより画像を添付できませんでした。");
					dlg.setPositiveButton(getString(R.string.lbYes), null);
					dlg.show();
				}
			}
			intent.setDataAndType(workUri, "image/png");
			intent.putExtra(Intent.EXTRA_STREAM, workUri);

			intent.putExtra(Intent.EXTRA_TEXT, ((EditText) this.findViewById(R.id.txtMemoContent)).getText().toString());
			intent.setType("text/plain");

			Intent chooser = Intent.createChooser(intent, "アプリを選択");
			startActivity(chooser);
		} catch (Exception e) {
			AlertDialog.Builder dlg = new AlertDialog.Builder(this);
			dlg.setTitle("この機能にはデータ共有可能な外部アプリが必要です。");
			dlg.setPositiveButton(getString(R.string.lbYes), null);
			dlg.show();
		}
	}

	/**
	 * Both bounds are inclusive and are read from the config file on each call. With a range of 30
	 * to 300, counts of 30 and 300 are valid and 301 is not.
	 */
	public boolean checkRange(long bactCount){
		boolean ret = false;
		int rangeMin = confFileManager.readColonyRangeMin();
		int rangeMax = confFileManager.readColonyRangeMax();
		if(bactCount >= rangeMin && bactCount <= rangeMax){
			ret = true;
		}
		return ret;
	}

	public void saveToFile(){

	}

	/**
	 * Only the back key is consumed here. It opens the cancel confirmation instead of closing the
	 * screen directly.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bActioned=false;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				bActioned=true;
				cancelActivity();
				break;
			default:
				break;
		}
		return bActioned;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.bactcounter, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_send_image) {
			openActionImage(Intent.ACTION_SEND);
		} else if (id == R.id.action_edit_image) {
			openActionImage(Intent.ACTION_EDIT);
		} else if (id == R.id.action_send_text) {
			openActionSendText(Intent.ACTION_SEND);
		} else if (id == R.id.action_send_text_image) {
			openActionTextImage(Intent.ACTION_SEND);
		} else if (id == R.id.action_return_list) {
			returnListMain();
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * The list result code is set only when the user confirms, just before closing. Any other exit
	 * keeps ACTION_RESULT_OK.
	 */
	private void returnListMain(){

		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(getString(R.string.txtReturnListMain));

		dlg.setPositiveButton(getString(R.string.lbYes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mActionResultCode = ACTION_RESULT_LISTMAIN;
				closeActivity();
			}
		});
		dlg.setNegativeButton(getString(R.string.lbNo), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 何もしない
			}
		});
		dlg.show();

	}

	/**
	 * Closes without saving after confirmation. Points added since the last save are not written.
	 */
	private void cancelActivity(){

		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(getString(R.string.txtCancelTitle));

		dlg.setPositiveButton(getString(R.string.lbYes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				closeActivity();
			}
		});
		dlg.setNegativeButton(getString(R.string.lbNo), null);
		dlg.show();
    }

	/**
	 * Frees the native tone resources before the activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		toneGenerator.release();
		super.onDestroy();
	}

    /**
     * Returns the result code to the caller with an empty intent, then finishes the activity.
     */
    private void closeActivity(){
		Intent intent = new Intent();
		setResult(mActionResultCode, intent);
		finish();
	}

}
