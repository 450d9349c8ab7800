/*
 * Shows the list of saved count records in a grid and, above it, the average viable count over the
 * records flagged valid, together with the configured colony-count range and a sample name. Data
 * comes from CountDataProvider through managed cursors: searchList rebuilds the grid adapter,
 * getViableCount computes the average, and dispButtons enables or disables the bulk buttons from
 * the grid's row count. A ContentObserver reruns those three steps whenever the provider reports a
 * change, so deletes and edits made elsewhere show up here. New records, existing records and
 * shared images are all opened in BactCounterActivity, and closeActivity saves the sample name
 * before finishing.
 */
package bririmex.bactcounter.countdata;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import bririmex.bactcounter.R;
import bririmex.bactcounter.common.CommonConst;
import bririmex.bactcounter.common.DisplayControler;
import bririmex.bactcounter.common.WebPage;
import bririmex.bactcounter.help.HelpActivity;

import java.util.Calendar;

public class ResultListMainActivity extends ActionBarActivity implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	/**
	 * Request code for every BactCounterActivity launch; onActivityResult only reacts to this
	 * code.
	 */
	final static int ACTION_INPUT = 0;
	/**
	 * Scientific notation with two decimals, e.g. 12345.0 is shown as "1.23e+04".
	 */
	final static String VIABLECOUNT_FORM = "%4.2e";
	/**
	 * Static, so the value is shared by every instance of this activity in the process rather than
	 * kept per screen.
	 */
	static int mStartApp = 0;
	GridView mGridView01;
	GridView mGridView02;
	GridView mGridView03;
	/**
	 * Cursor behind the grid adapter; searchList closes the previous one before replacing it.
	 */
	Cursor mCursor;
	Calendar mFromDate = null;
	Calendar mCurDate = null;
	Calendar mToDate = null;

	ViewFlipper mViewFlipper;
	Animation mInFromLeft;
	Animation mOutToRight;
	Animation mInFromRight;
	Animation mOutToLeft;
	/**
	 * Stores the first-run marker, the colony range limits and the sample name that this screen
	 * reads and writes.
	 */
	ConfFileManager confFileManager = new ConfFileManager(
			ResultListMainActivity.this);

	GestureDetector mGestureDetector;
	ContentObserver mObserver;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		setContentView(R.layout.activity_resultlistmain);

		mGridView01 = (GridView) findViewById(R.id.GridView01);
		mGridView02 = (GridView) findViewById(R.id.GridView02);
		mGridView03 = (GridView) findViewById(R.id.GridView03);

		mViewFlipper = (ViewFlipper) findViewById(R.id.ViewFlipper01);
		mGestureDetector = new GestureDetector(this, mGestureListener);
		mInFromLeft = AnimationUtils
				.loadAnimation(this, R.anim.in_from_left);
		mOutToRight = AnimationUtils
				.loadAnimation(this, R.anim.out_to_right);
		mInFromRight = AnimationUtils
				.loadAnimation(this, R.anim.in_from_right);
		mOutToLeft = AnimationUtils
				.loadAnimation(this, R.anim.out_to_left);
		// オブザーバーを登録
		this.getContentResolver().registerContentObserver(
				CountDataProvider.CONTENT_URI, true, mObserver = new ContentObserver(new Handler())
				{
					@Override
					public void onChange(boolean selfChange) {
						// The list must be rebuilt first because dispButtons counts the rows of
						// the adapter that searchList sets.
						searchList();
						double viableCount = getViableCount();
						dispViableCount(viableCount);
						dispButtons();
					}
				});

		mGridView01.setOnItemClickListener(this);
		mGridView02.setOnItemClickListener(this);
		mGridView03.setOnItemClickListener(this);
		mGridView01.setOnItemLongClickListener(this);
		mGridView02.setOnItemLongClickListener(this);
		mGridView03.setOnItemLongClickListener(this);

		mGridView01.setOnTouchListener(mTouchListener);
		mGridView02.setOnTouchListener(mTouchListener);
		mGridView03.setOnTouchListener(mTouchListener);

		showColonyRage();

		// When the stored marker differs from CONF_NUM, the confirmation dialog is shown once and
		// the marker written, so later launches skip it.
		if (confFileManager.readConf() != ConfFileManager.CONF_NUM) {
			confirmationDialog();
			confFileManager.writeConf();
		}

		// searchList has to run before dispButtons, which reads the adapter this call installs on
		// the current grid.
		searchList();
		dispButtons();

		double viableCount = getViableCount();
		dispViableCount(viableCount);
		
		final EditText txtSampleName = (EditText) findViewById(R.id.txtSampleName);
		// Restores the name that closeActivity saved when the screen was last closed.
		txtSampleName.setText(confFileManager.readSampleName());
		txtSampleName.addTextChangedListener( new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		Intent intent = getIntent();
		String action = intent.getAction();
		// When launched by a share, the shared stream URI is passed on to a new count screen, and
		// the return skips the rest of the start-up.
		if (Intent.ACTION_SEND.equals(action)) {
			
			Bundle extras = intent.getExtras();
			if (extras != null) {

				Uri mediaUri = null;
				if (intent.hasExtra(Intent.EXTRA_STREAM)) {
					try {
						// Any failure while reading or parsing the extra leaves mediaUri null, so
						// the counter is opened without an image.
						mediaUri = Uri.parse(extras.get(Intent.EXTRA_STREAM)
								.toString());
					} catch (Exception e) {
					}
				}

				callBactCounter("", mediaUri);
				return;				
			}
		}
		if (mStartApp == 0){
			mStartApp = 1;	
		}
	}


	/**
	 * Formats with VIABLECOUNT_FORM, e.g. 50000.0 is shown as "5.00e+04" between the label and the
	 * unit.
	 */
	private void dispViableCount(double viableCount) {
		TextView txtViableCount = (TextView) findViewById(R.id.txtViableCount);
		txtViableCount.setText("生菌数：" + String.format(VIABLECOUNT_FORM, viableCount) + " (cfu/ml)");
	}


	private void dispButtons() {
		// Only the grid currently shown by the flipper is checked, and searchList only gives that
		// grid an adapter.
		GridView gridview = (GridView) mViewFlipper.getCurrentView();
		int listCount = gridview.getAdapter().getCount();

		Button btnAllDelete = (Button) findViewById(R.id.btnAllDelete);
		Button btnExport = (Button) findViewById(R.id.btnExport);
		// With no rows there is nothing to delete or export, so both buttons are disabled.
		if (listCount <= 0) {
			DisplayControler.setButtonToEnable(btnAllDelete, false);
			DisplayControler.setButtonToEnable(btnExport, false);
		} else {
			DisplayControler.setButtonToEnable(btnAllDelete, true);
			DisplayControler.setButtonToEnable(btnExport, true);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		CursorAdapter adapter = (CursorAdapter) parent.getAdapter();

		Cursor cursor = adapter.getCursor();
		if (cursor != null) {
			// 選択された行へカーソルを移動
			cursor.moveToPosition(position);
			Intent intent = new Intent(this, BactCounterActivity.class);
			// The row's DATE value is handed over as the record key; callBactCounter uses the
			// current time in milliseconds for the same extra when it creates a record.
			intent.putExtra("date", cursor.getLong(cursor
					.getColumnIndex("DATE")));
			startActivityForResult(intent, ACTION_INPUT);
		}

	}

	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Returning true consumes the long press, so the normal item click does not also fire;
		// false is returned only when the adapter has no cursor.
		boolean ret = false;
		CursorAdapter adapter = (CursorAdapter) parent.getAdapter();

		Cursor cursor = adapter.getCursor();
		if (cursor != null) {
			// 選択された行へカーソルを移動
			cursor.moveToPosition(position);
			final int selectedid = cursor.getInt(cursor.getColumnIndex("_id"));
			final long date = cursor.getLong(cursor
					.getColumnIndex("DATE"));
			final AlertDialog.Builder dlg = new AlertDialog.Builder(this);
			dlg.setTitle(this.getString(R.string.txtDeleteTitle));
			dlg.setPositiveButton(this.getString(R.string.lbYes),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							deleteItem(selectedid, date);
						}
					});
			dlg.setNegativeButton(this.getString(R.string.lbNo),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			dlg.show();
			ret = true;
		}
		return ret;
	}

	@SuppressWarnings("unused")
	public void clickButton(View view) {
		if (view.getId() == R.id.btnBactCounter) {
			callBactCounter(null, null);
		} else if (view.getId() == R.id.btnExport) {
			openExport();
		} else if (view.getId() == R.id.btnAllDelete) {
			callAllDelete();
		} else if (view.getId() == R.id.lbCopyright) {
			openWeb();
		} else if (view.getId() == R.id.lbWebpage) {
			openWeb();
		} else if (view.getId() == R.id.lbPrivacy) {
			openWebPrivacy();
		} else if (view.getId() == R.id.btnEnd){
			
			closeActivity();
		}
	}

	/**
	 * ext goes into EXTRA_TEXT and mediaUri into EXTRA_STREAM only when they are not null; the
	 * share path passes an empty string for ext, so that extra is still set.
	 */
	private void callBactCounter(String ext, Uri mediaUri) {

		GridView gridview = (GridView) mViewFlipper.getCurrentView();
		if( gridview.getAdapter().getCount() >= CommonConst.LIST_MAX){
			showToast(this.getString(R.string.toastListMaxError));
		}
		
		Intent intent = new Intent(this, BactCounterActivity.class);
		// The current time becomes the date key of the new record.
		intent.putExtra("date", System.currentTimeMillis());

		if (ext != null) {
			intent.putExtra(Intent.EXTRA_TEXT, ext);
		}
		if (mediaUri != null) {
			intent.putExtra(Intent.EXTRA_STREAM, mediaUri);
		}

		startActivityForResult(intent, ACTION_INPUT);
	}

	private void callAllDelete() {
		final AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(this.getString(R.string.txtAllDeleteTitle));
		dlg.setPositiveButton(this.getString(R.string.lbYes),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showToast(getString(R.string.toastDeleting));
						allDelete();
					}
				});
		dlg.setNegativeButton(this.getString(R.string.lbNo), null);
		dlg.show();
	}

	private void showToast(String msg) {
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Images are removed first because their dates can only be read from the rows before those
	 * rows are deleted.
	 */
	private void allDelete() {
		String where = "";

		// 一覧画面のカーソルを取得
		Cursor cur = managedQuery(CountDataProvider.CONTENT_URI, null, where,
				null, "DATE");
		if (cur != null) {
			cur.moveToFirst();
			while (!cur.isAfterLast()) {
				String imageurl = cur.getString(cur
						.getColumnIndex("IMAGEURL"));
				long date = cur.getLong(cur
						.getColumnIndex("DATE"));
				// Only rows that have an IMAGEURL have an image deleted; the image is found by the
				// row's DATE, not by the URL.
				if (imageurl != null) {
					CountDataUtils.delteImage(this, date,
							CountDataUtils.NORMAL_FILE);
				}
				cur.moveToNext();
			}
			stopManagingCursor(cur);
			cur.close();
		}

		// リストデータの削除
		this.getContentResolver().delete(CountDataProvider.CONTENT_URI, null,
				null);
	}

	/**
	 * Removes the row by _id and then the image stored under the same record's date.
	 */
	public void deleteItem(int selectedid, long date) {
		this.getContentResolver().delete(CountDataProvider.CONTENT_URI,
				"_id = ?",
				new String[] { Integer.toString(selectedid) });

		CountDataUtils.delteImage(this, date, CountDataUtils.NORMAL_FILE);

	}

	/**
	 * Averages the per-record viable count over the rows whose VALID_FLAG equals VALID_FLAG_TRUE
	 * and returns 0 when there are none.
	 */
	private double getViableCount() {
		String where = "";
		double viableCountSam = 0.0;
		long validDataCount = 0;
		
		
		// 一覧画面のカーソルを取得
		Cursor cur = managedQuery(CountDataProvider.CONTENT_URI, null, where,
				null, "DATE");
		if (cur != null) {
			cur.moveToFirst();
			while (!cur.isAfterLast()) {
				String validFlag = cur.getString(cur
						.getColumnIndex("VALID_FLAG"));
				if(DatabaseHelper.VALID_FLAG_TRUE.equals(validFlag)){
					validDataCount++;
					
					long lngDilutionRate1 = cur
							.getLong(cur
									.getColumnIndex("DILUTINRATE1"));
					long lngDilutionRate2 = cur
							.getLong(cur
									.getColumnIndex("DILUTINRATE2"));
					long lngBactCount = cur
							.getLong(cur
									.getColumnIndex("BACTCOUNT"));
					double dSampleVolume = cur
							.getDouble(cur
									.getColumnIndex("SAMPLEVOLUME"));

					// Per record: count × rate1 × 10^rate2 ÷ volume, e.g. 50 × 1 × 10^3 ÷ 1.0 =
					// 50000; two valid records of 50000 and 70000 give an average of 60000.
					viableCountSam += lngBactCount * lngDilutionRate1 * Math.pow(10.0, lngDilutionRate2) / dSampleVolume;
				}
				cur.moveToNext();
			}
		}
		// The cursor is closed and released from activity management here because it is only
		// needed for this one calculation.
		if (cur != null) {
			stopManagingCursor(cur);
			cur.close();
		}
		double viableCount = 0d;
		// Guards against dividing by zero when no row is valid.
		if(validDataCount > 0 ){
			viableCount = viableCountSam / validDataCount;
		}
		return viableCount;
	}

	private void searchList() {
		String where = "";

		// The old cursor is released from management before it is closed, so the activity does not
		// later try to requery or close it.
		if (mCursor != null) {
			stopManagingCursor(mCursor);
			mCursor.close();
			mCursor = null;
		}

		mCursor = managedQuery(CountDataProvider.CONTENT_URI, null, where,
				null, "DATE");
		if (mCursor != null) {
			// Rows are always ordered by DATE, so grid positions match the cursor positions used
			// in the click handlers.
			CountDataAdapter adapter = new CountDataAdapter(this, mCursor);
			GridView gridview = (GridView) mViewFlipper.getCurrentView();
			gridview.setAdapter(adapter);

		}

	}

	private void openWeb() {

		// Opens the URI that WebPage supplies in whatever app handles ACTION_VIEW.
		WebPage ecoPage = new WebPage();
		Intent intent = new Intent(Intent.ACTION_VIEW, ecoPage.getEcobioUri());
		startActivity(intent);

	}

	private void openWebPrivacy() {

		WebPage ecoPage = new WebPage();
		Intent intent = new Intent(Intent.ACTION_VIEW,
				ecoPage.getEcobioPrivacyUri());
		startActivity(intent);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.resultlistmain, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		boolean ret = true;
		// Each known menu id is handled here and reported as consumed; other ids go to the
		// superclass.
		if (id == R.id.action_settings_intro) {
			introDialog();
		} else if (id == R.id.action_settings_help) {
			openHelp();
		} else if (id == R.id.action_settings_conf) {
			confirmationDialog();
		} else if (id == R.id.action_settings_config) {
			openConfig();
		} else if (id == R.id.action_settings_end) {
			closeActivity();
		} else {
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}

	private void introDialog() {
		LayoutInflater factory = LayoutInflater.from(this);
		final View dview = factory.inflate(R.layout.dialog_intro, null);
		new AlertDialog.Builder(this)
		.setTitle(R.string.txtIntroTitle)
		.setView(dview)
		.setPositiveButton(R.string.lbYes,
				null).show();
		
	}

	/**
	 * Also shown automatically on the first launch from onCreate.
	 */
	private void confirmationDialog() {
		LayoutInflater factory = LayoutInflater.from(this);
		final View dview = factory.inflate(R.layout.dialog_conf, null);
		new AlertDialog.Builder(this)
		.setTitle(R.string.txtConfTitle)
		.setView(dview)
		.setPositiveButton(R.string.lbYes,
				null).show();
		
	}

	private void openHelp() {
		Intent intent = new Intent(this, HelpActivity.class);
		startActivity(intent);
	}

	@SuppressWarnings("unused")
	private void openConfig() {
		LayoutInflater factory = LayoutInflater.from(this);
		final View dview = factory.inflate(R.layout.dialog_config, null);
		EditText txtMin = (EditText) dview
				.findViewById(R.id.txtColonyCountMin);
		EditText txtMax = (EditText) dview
				.findViewById(R.id.txtColonyCountMax);

		txtMin.setText(String.valueOf(confFileManager.readColonyRangeMin()));
		txtMax.setText(String.valueOf(confFileManager.readColonyRangeMax()));

		new AlertDialog.Builder(this)
				.setTitle(R.string.txtConfigTitle)
				.setView(dview)
				.setPositiveButton(R.string.lbSet,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								EditText txtMin = (EditText) dview
										.findViewById(R.id.txtColonyCountMin);
								EditText txtMax = (EditText) dview
										.findViewById(R.id.txtColonyCountMax);

								// An empty field counts as 0; a field that does not parse throws
								// before either write, so neither stored limit changes.
								int min = 0;
								int max = 0;
								try {
									if(!txtMin.getText().toString().isEmpty()){
										min = Integer.parseInt(txtMin.getText()
												.toString());
									}
									if(!txtMax.getText().toString().isEmpty()){
										max = Integer.parseInt(txtMax.getText()
												.toString());
									}
									// Reversed limits are swapped, e.g. 300 and 30 are stored as
									// min 30 and max 300.
									if (min > max) {
										int wk = min;
										min = max;
										max = wk;
									}

									confFileManager.writeColonyRangeMin(min);
									confFileManager.writeColonyRangeMax(max);
									
									
									// Refreshes the range label so the new limits also reach
									// openExport.
									showColonyRage();
								} catch (Exception e) {
								}
							}
						}).setNegativeButton(R.string.lbCancel, null).show();
	}

	private void openExport() {
		
		// The extras are the texts exactly as displayed, so the viable count and range values
		// still carry their labels.
		Intent intent = new Intent(this, ExportActivity.class);
		TextView txtSampleName = (TextView) findViewById(R.id.txtSampleName);
		intent.putExtra("samplename", txtSampleName.getText().toString());
		TextView txtviablecount = (TextView) findViewById(R.id.txtViableCount);
		intent.putExtra("viablecount", txtviablecount.getText().toString());
		TextView txtvalidrange = (TextView) findViewById(R.id.txtValidRange);
		intent.putExtra("range", txtvalidrange.getText().toString());
		
		startActivity(intent);
	}
	
	@Override
	protected void onDestroy() {
		// Stops the refreshes registered in onCreate before the activity goes away.
		this.getContentResolver().unregisterContentObserver(mObserver);
		super.onDestroy();
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When started by a share, any result code other than ACTION_RESULT_LISTMAIN closes this
		// list once the counter returns.
		if (requestCode == ACTION_INPUT) {
			mStartApp = 1;	

			String action = getIntent().getAction();
			if (Intent.ACTION_SEND.equals(action) ) {
				if(resultCode != BactCounterActivity.ACTION_RESULT_LISTMAIN){
					closeActivity();
				}
			}
		}
	}

	
	// ジェスチャーインターフェース ：OnTouchListener
	View.OnTouchListener mTouchListener = new View.OnTouchListener() {
		// Touches on each grid go through the gesture detector, and its result is the touch
		// listener's result; false lets the grid handle the event itself.
		public boolean onTouch(View v, MotionEvent event) {
			return mGestureDetector.onTouchEvent(event);
		}
	};

	// ジェスチャーインターフェース ：GestureListener
	GestureDetector.OnGestureListener mGestureListener = new GestureDetector.OnGestureListener() { 
		
		public boolean onDown(MotionEvent e) {
			return false;
		}

		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}

		public void onLongPress(MotionEvent e) { }
		public boolean onScroll(MotionEvent e1,
				MotionEvent e2, float distanceX,
				float distanceY) { return false; }
		public void onShowPress(MotionEvent e) { }
		public boolean onSingleTapUp(MotionEvent e) {
			return false; }
	};


	/**
	 * Reads both limits from the configuration each time, so the label always shows the stored
	 * values.
	 */
	private void showColonyRage() {
		String range = "集計対象範囲カウント値： "
				+ confFileManager.readColonyRangeMin() + " ～ " + confFileManager.readColonyRangeMax();

		TextView txtValidRage = (TextView) findViewById(R.id.txtValidRange);
		txtValidRage.setText(range);
	};

	//リスナの設定
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Back is routed through closeActivity so the sample name is saved before finishing.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			closeActivity();
			ret = true;
		}
		return ret;
	}
	
	private void closeActivity(){
		EditText txtSampleName = (EditText) findViewById(R.id.txtSampleName);
		// The name is trimmed before saving, so onCreate restores it without leading or trailing
		// spaces.
		confFileManager.writeSampleName(txtSampleName.getText().toString().trim());

		mStartApp = 0;
		finish();
	}
	
}
