/*
 * Exports the count records of one sample to a text file and copies their images into a chosen
 * media folder, then lets the user mail the results or delete exported files. onCreate reads the
 * text passed in the launching intent and derives a file-name base from the sample name. The
 * export button runs existence checks and an optional overwrite prompt, then starts searchAndWrite
 * on a worker thread; a Handler reports completion and re-enables mail sending. Methods that query
 * count records share mCursor, each closing it before and after use.
 */
package bririmex.bactcounter.countdata;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import bririmex.bactcounter.R;
import bririmex.bactcounter.common.CommonDialog;
import bririmex.bactcounter.common.DisplayControler;
import bririmex.bactcounter.filemanager.EntryDataProvider;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Implements Runnable so that run() can serve as the body of the export worker thread started by
 * exportText.
 */
public class ExportActivity extends Activity implements Runnable {
    //テキストラベル
    public static String SAMPLENAME_LABEL = "検体名";
    /**
     * Column labels for the CSV header row written by searchAndWrite, listed there as comment,
     * count, valid flag, dilution, volume, image file name, matching the field order of each
     * record row.
     */
    public static String COMMENT_LABEL = "コメント";
    public static String BACTCUONT_LABEL = "カウント";
    /**
     * The count is written as a plain decimal integer, e.g. 123.
     */
    public static String BACTCUONT_FORM = "%d";
    public static String VALIDFLAG_LABEL = "有効範囲";
    public static String DILUTIONRATE_LABLE = "希釈";
    /**
     * Dilution is written as a mantissa from DILUTINRATE1 and a two-digit exponent from
     * DILUTINRATE2; values 1 and 3 give 1e+03, and 5 and 12 give 5e+12.
     */
    public static String DILUTIONRATE_FORM = "%de+%02d";
    public static String SAMPLEVOLUME_LABEL = "試料量";
    /**
     * Sample volume with two decimals and a minimum width of four, so 0.1 becomes 0.10 and 1.5
     * becomes 1.50.
     */
    public static String SAMPLEVOLUME_FORM = "%4.2f";
    public static String FILENAME_LABEL = "画像ファイル名";

    //データベースカーソル
    Cursor mCursor;
    //ファイル名用フォーマット
    SimpleDateFormat mFmtFilename = new SimpleDateFormat(
            "yyyyMMddHHmmssSSS");

    private CommonDialog commonDialog = new CommonDialog();
    /**
     * Spinner dialog shown while the worker exports; showProgress creates it, and the handler
     * dismisses it and sets it back to null.
     */
    private ProgressDialog progress = null;
    /**
     * The viablecount and range intent extras, copied verbatim into the head of the export text.
     */
    private String mTextViableCount = null;
    private String mTextRange = null;

    /**
     * Prefix of every exported file name; deleteAllFiles also passes it as the filter for finding
     * the files to delete.
     */
    private String SAMPLENAME_PRE = "viablecount";  //エクスポートファイル名の接頭辞
    /**
     * Base for all export names: the prefix alone, or the prefix plus the sanitized sample name
     * when the intent carries one, so sample "A B" gives viablecountA_B.
     */
    private String mSampleFileName = SAMPLENAME_PRE;
    /**
     * Sanitized sample name used in the text header and the mail subject; it stays empty without
     * the extra.
     */
    private String mSampleName = "";
    private String MAIL_TITLE_HEADER = "【生菌数カウンタ】";
    /**
     * Text produced by the last export; the mail action uses it as the message body and reads the
     * exported file back instead when it is empty.
     */
    private String mTextResult = "";

    Thread thread = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export);

        Intent intent = getIntent();
        if (intent != null) {
            // 検量線データ
            if (intent.hasExtra("viablecount")) {
                mTextViableCount = intent.getStringExtra("viablecount");
            }
            // 有効範囲テキストデータ
            if (intent.hasExtra("range")) {
                mTextRange = intent.getStringExtra("range");
            }
            // 検体名
            if (intent.hasExtra("samplename")) {
                String sampleName = intent.getStringExtra("samplename");
                // A missing or empty name becomes an empty string, so the file-name base reduces
                // to the bare prefix.
                if (sampleName == null || sampleName.isEmpty()) {
                    sampleName = "";
                }
                // Trimming before sanitizing keeps leading and trailing spaces from turning into
                // underscores.
                mSampleName = setAvailableFileName(sampleName.trim());
                mSampleFileName = SAMPLENAME_PRE + setAvailableFileName(sampleName.trim());
            }
        }

        Spinner spnExportDirectory = (Spinner)findViewById(R.id.spnExportDirectory);
        spnExportDirectory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                long itemId = parent.getSelectedItemId();
                // Selecting a folder switches the shared output directory in EntryDataProvider:
                // ids 0 to 2 pick MEDIA_DIR1 to MEDIA_DIR3, and any other id falls back to
                // MEDIA_DIR1. The label is then refreshed to show the current directory.
                switch ((int)itemId) {
                    case 0: EntryDataProvider.setMediaDir(EntryDataProvider.MEDIA_DIR1);
                        break;
                    case 1: EntryDataProvider.setMediaDir(EntryDataProvider.MEDIA_DIR2);
                        break;
                    case 2: EntryDataProvider.setMediaDir(EntryDataProvider.MEDIA_DIR3);
                        break;
                    default: EntryDataProvider.setMediaDir(EntryDataProvider.MEDIA_DIR1);
                        break;
                }

                TextView textDir = (TextView) findViewById(R.id.txtDirectoryName);
                textDir.setText(EntryDataProvider.getMediaDir());
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Shows the names the export will produce; the image name carries a literal placeholder
        // where searchAndWrite inserts each record's timestamp.
        String texFilename = mSampleFileName + this.getString(R.string.txtExportSuf);
        TextView textFile = (TextView) findViewById(R.id.txtExportFileName);
        textFile.setText("テキストファイル名：" + texFilename
                + "\n画像ファイル名：" + mSampleFileName + "日時" + this.getString(R.string.txtExportImgSuf));
        TextView textDir = (TextView) findViewById(R.id.txtDirectoryName);
        textDir.setText(EntryDataProvider.getMediaDir());

        //メール送信ボタンを使用不可設定
        Button btnMailSend = (Button)findViewById(R.id.btnMailSend);
        // Mailing stays disabled until an export in this activity finishes and the handler enables
        // it.
        DisplayControler.setButtonToEnable(btnMailSend, false);
    }

    /**
     * Replaces each space, each full-width space and each listed symbol, such as ^ # % { } ` [ ] <
     * > : * ? " / \ and the pipe, with an underscore, one character for one. An empty name is
     * returned unchanged. For example, "lot 3/A?" becomes "lot_3_A_".
     */
    public static String setAvailableFileName(String fileName) {
        String availableFileName = fileName;
        if (!fileName.isEmpty()) {
            availableFileName = fileName.replaceAll("[ |　|^|#|%|{|}|`|･|\\[|\\]|<|>|:|\\*|?|\"|/|\\\\|\\|]", "_");
        }
        return availableFileName;
    }

    /* 実処理 */
    public void run() {
        // Runs on the worker thread: builds and writes the export, keeps the text for the mail
        // action, then sends message 0 so the UI is updated by the handler on the main thread.
        mTextResult = searchAndWrite();

        //ハンドラ
        handler.sendEmptyMessage(0);
    }

    /**
     * Created in a field initializer, so it is bound to the looper of the thread that constructs
     * the activity. On completion it dismisses the dialog, shows a toast, writes the end message
     * to the status label and enables mailing.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            if (progress != null)
            {
                progress.dismiss();
                progress = null;
            }
            showToast(getString(R.string.toastExport));

            // This local TextView is the status label and shadows the dialog field, which was
            // already cleared above.
            TextView progress = (TextView)findViewById(R.id.txtWriteingProgress);
            progress.setText(getString(R.string.txtExportEndMessage));
            progress.invalidate();

            //メール送信ボタンを使用可能設定
            Button btnMailSend = (Button)findViewById(R.id.btnMailSend);
            DisplayControler.setButtonToEnable(btnMailSend, true);
        }
    };

    /**
     * Dispatches on the clicked view's id; mailing and deleting each ask for confirmation first,
     * and export first checks the storage media.
     */
    public void clickButton(View view) {
        if(view.getId() == R.id.btnReturn) {
            closeActivity();
        } else if (view.getId() == R.id.btnMailSend) {
            commonDialog.showYesNoDialog(this, "メールアプリを起動します。",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int witch) {
                            openActionSendMail();
                        }
                    }
            );
        } else if(view.getId() == R.id.btnDeleteFile) {
            //全てのエクスポートファイルを削除
            commonDialog.showYesNoDialog(this, "フォルダ内の全ファイルを消去します。",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int witch) {
                            deleteAllFiles();
                        }
                    }
            );
        } else if (view.getId() == R.id.btnExport) {
            //確認ダイアログを表示
            if (EntryDataProvider.checkMedia()) {
                // Clears any end message left from a previous export before asking for
                // confirmation.
                TextView progress = (TextView)findViewById(R.id.txtWriteingProgress);
                progress.setText("");
                progress.invalidate();

                commonDialog.showYesNoDialog(this, this.getString(R.string.txtExportConf),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int witch) {
                                confOverWrite();
                            }
                        });
            } else {
                commonDialog.showErrorMessage(this,
                        this.getString(R.string.txtCheckStorageMedia));
            }
        }
    }

    /**
     * Exports at once when neither the text file nor any record's image file exists under the
     * current names. Otherwise it asks before overwriting: the first listener exports and the
     * second closes the activity. Errors from the existence checks show a message and close the
     * activity.
     */
    private void confOverWrite() {
        try {
            // 同じファイル名のファイルが存在しないか
            final String texFilename = mSampleFileName.trim() + this.getString(R.string.txtExportSuf);
            if (!existFile(texFilename) && !existImageFiles()) {
                exportText();
            } else {
                String msg = "同名のファイルが存在します。上書きしてよろしいですか？";
                commonDialog.showYesNoDialog(this, msg,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int witch) {
                                exportText();
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int witch) {
                                closeActivity();
                            }
                        }
                );
            }
        } catch (IllegalArgumentException e) {
            commonDialog.showErrorMessage(this, "ファイル名が不正です。特殊記号・環境依存文字等は使用できません。");
            closeActivity();
        } catch (java.io.IOException e) {
            commonDialog.showErrorMessage(this, "ファイルアクセスでエラーが発生しました。");
            closeActivity();
        }
    }

    /**
     * Shows the spinner and then starts a new worker for each export; the handler dismisses the
     * spinner when run() completes.
     */
    private void exportText() {
        showProgress();

        thread = new Thread(this);
        thread.start();
    }

    /**
     * 同じファイル名の画像ファイルが存在するか
     */
    private boolean existImageFiles() throws IllegalArgumentException, IOException {
        // Walks the count records in DATE order, rebuilding each image export name the same way
        // searchAndWrite does, and stops at the first name that already exists. Records without
        // IMAGEURL are skipped.
        boolean ret = false;
        final String where = "";

        // Any cursor left in the shared field is released first, so the activity stops tracking it
        // before it is replaced.
        if (mCursor != null) {
            stopManagingCursor(mCursor);
            mCursor.close();
            mCursor = null;
        }
        mCursor = managedQuery(
                CountDataProvider.CONTENT_URI, null, where, null, "DATE");
        if (mCursor != null && mCursor.moveToFirst()) {
            do {
                Long date = mCursor.getLong(
                        mCursor.getColumnIndex("DATE"));
                String imageUri = mCursor.getString(
                        mCursor.getColumnIndex("IMAGEURL"));
                if (imageUri != null) {
                    String imagename = mSampleFileName + mFmtFilename.format(date) + this.getString(R.string.txtExportImgSuf);
                    if (existFile(imagename)) {
                        ret = true;
                        break;
                    }
                }
            } while (mCursor.moveToNext());
        }
        // Closing here leaves mCursor null for the next method that queries.
        if (mCursor != null) {
            stopManagingCursor(mCursor);
            mCursor.close();
            mCursor = null;
        }

        return ret;
    }

    /*
     * 検索およびテキストデータを作成する
     */
    private String searchAndWrite() {

        String where = "";
        // Builds the whole export in memory: the sample name, the viablecount text, a blank line
        // and the range text, then a CSV header row and one row per record.
        String resultText = "";

        // 検量線文字列
        resultText = resultText + SAMPLENAME_LABEL + "：" +mSampleName + "\n"
                + mTextViableCount +"\n" +"\n"
                + mTextRange + "\n";

        //フィールド名
        resultText = resultText
                + COMMENT_LABEL + "," + BACTCUONT_LABEL + "," + VALIDFLAG_LABEL + "," + DILUTIONRATE_LABLE + "," + SAMPLEVOLUME_LABEL + "," + FILENAME_LABEL 
                + "\n";

        if(mCursor != null) {
            stopManagingCursor(mCursor);
            mCursor.close();
            mCursor= null;
        }
        mCursor = managedQuery(
                CountDataProvider.CONTENT_URI, null, where, null, "DATE");
        // Rows follow DATE order, the same order in which the image names are derived.
        if(mCursor != null && mCursor.moveToFirst()){
            do {
                Long date = mCursor.getLong(
                        mCursor.getColumnIndex("DATE"));
                String content = mCursor.getString(
                        mCursor.getColumnIndex("CONTENTS"));
                long lngDilutionRate1 = mCursor.getLong(
                        mCursor.getColumnIndex("DILUTINRATE1"));
                long lngDilutionRate2 = mCursor.getLong(
                        mCursor.getColumnIndex("DILUTINRATE2"));
                long lngBactCount = mCursor.getLong(
                        mCursor.getColumnIndex("BACTCOUNT"));
                double dSampleVolume = mCursor.getDouble(
                        mCursor.getColumnIndex("SAMPLEVOLUME"));
                String validFlag = mCursor.getString(
                        mCursor.getColumnIndex("VALID_FLAG"));
                String imageUri = mCursor.getString(
                        mCursor.getColumnIndex("IMAGEURL"));

                //コメント
                resultText = resultText + content;
                //カウント
                resultText = resultText + "," + String.format(BACTCUONT_FORM, lngBactCount);
                //有効フラグ
                if (DatabaseHelper.VALID_FLAG_TRUE.equals(validFlag)) {
                    // A record whose VALID_FLAG equals DatabaseHelper.VALID_FLAG_TRUE gets a
                    // circle mark; every other value, null included, gets a cross.
                    resultText = resultText + "," + "○";    //有効範囲内
                } else {
                    resultText = resultText + "," + "×";    //有効範囲外
                }
                //希釈率
                resultText = resultText + "," + String.format(DILUTIONRATE_FORM, lngDilutionRate1, lngDilutionRate2);
                //試料量
                resultText = resultText + "," + String.format(SAMPLEVOLUME_FORM, dSampleVolume);

                // Only records with an image get a sixth field. The image is copied under the base
                // name plus the record's DATE formatted as 17 digits down to milliseconds, plus
                // the image suffix.
                if (imageUri != null) {
                    //画像ファイルが存在する場合
                    String imagename = mSampleFileName + mFmtFilename.format(date) + this.getString(R.string.txtExportImgSuf);

                    //画像ファイルをエクスポート
                    copyImage(imageUri, imagename, date);

                    //画像ファイル名
                    resultText = resultText + "," + imagename;
                }
                // Rows without an image end after five fields.
                resultText = resultText + "\n";

            } while(mCursor.moveToNext());
        }
        if(mCursor != null) {
            stopManagingCursor(mCursor);
            mCursor.close();
            mCursor= null;
        }

        //テキストファイルを出力
        String filename = mSampleFileName.trim() + this.getString(R.string.txtExportSuf);
        // The text file is written after the record loop; copyImage catches its own errors, so a
        // failed image copy does not stop this write.
        writeText(filename, resultText);

        return resultText;
    }

    /**
     * ファイルが存在するか
     */
    private boolean existFile(String filename) throws IOException, IllegalArgumentException {
        // Assumes the file exists until the provider fails to open it. A FileNotFoundException, a
        // null stream or an error while closing all yield false; other IOExceptions and
        // IllegalArgumentException propagate to the caller.
        boolean ret = true;
        InputStream is = null;
        Uri uri = null;

        try {
            uri = Uri.withAppendedPath(EntryDataProvider.CONTENT_URI, filename);
            is = getContentResolver().openInputStream(uri);
            if (is == null) {
                ret = false;
            }
        } catch (FileNotFoundException e) {
            ret = false;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    ret = false;
                }
            }
        }

        return ret;
    }

    /*
     * テキストファイル書き込み
     */
    private void writeText(String filename, String text) {
        // Opens the target through the content provider in mode "w" and writes the whole text at
        // once with the default charset. Each failure shows the write error message; a successful
        // write asks the media scanner to index the file.
        OutputStream os = null;
        Uri uri = null;
        BufferedWriter bw = null;
        try {
            uri = Uri.withAppendedPath(EntryDataProvider.CONTENT_URI, filename);
            os = getContentResolver().openOutputStream(uri, "w");
            bw = new BufferedWriter(new OutputStreamWriter(os));
            bw.write(text);
            bw.flush();
            //ファイルを認識させるためのスキャニング
            rescanSdcard(filename);
        } catch (FileNotFoundException e) {
            commonDialog.showErrorMessage(this,
                    this.getString(R.string.msgFileWriteError));
        } catch (IOException e) {
            commonDialog.showErrorMessage(this,
                    this.getString(R.string.msgFileWriteError));
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                    commonDialog.showErrorMessage(this,
                            this.getString(R.string.msgFileWriteError));
                }
            }
            if (bw != null) {
                try {
                    bw.close();
                } catch (Exception e) {
                    commonDialog.showErrorMessage(this,
                            this.getString(R.string.msgFileWriteError));
                }
            }
        }
    }

    /*
     * テキストファイル読み込み
     */
    private String readText(String filename) {
        // Reads the exported text back line by line, appending a newline after each, so a
        // non-empty result always ends with one. On failure it shows the read error and returns
        // whatever was read so far, possibly an empty string.
        InputStream is = null;
        Uri uri = null;
        BufferedReader br = null;
        String text = "";
        try {
            uri = Uri.withAppendedPath(EntryDataProvider.CONTENT_URI, filename);
            is = getContentResolver().openInputStream(uri);
            br = new BufferedReader(new InputStreamReader(is));

            String line;
            while ((line = br.readLine()) != null) {
                text = text + line + "\n";
            }
        } catch (FileNotFoundException e) {
            commonDialog.showErrorMessage(this,
                    this.getString(R.string.msgFileReadError));
        } catch (IOException e) {
            commonDialog.showErrorMessage(this,
                    this.getString(R.string.msgFileReadError));
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    commonDialog.showErrorMessage(this,
                            this.getString(R.string.msgFileReadError));
                }
            }
            if (br != null) {
                try {
                    br.close();
                } catch (Exception e) {
                    commonDialog.showErrorMessage(this,
                            this.getString(R.string.msgFileReadError));
                }
            }
        }
        return text;
    }

    /**
     * 画像ファイルを出力先にコピーする
     * @param srcUriString コピー元画像のURI文字列
     * @param filename 出力先ファイル名
     * @param date 撮影日時
     */
    private void copyImage(String srcUriString, String filename, long date) {

        // Leaves the byte copy to CountDataUtils and rescans only when the copy reports success.
        // Any exception becomes the write error message, so one bad image does not abort the
        // record loop.
        try {
            Uri srcUri = Uri.parse(srcUriString);
            Uri destUri = Uri.withAppendedPath(EntryDataProvider.CONTENT_URI, filename);
            boolean isOK = CountDataUtils.copyImage(this, srcUri, destUri);
            if (isOK) {
                //ファイルを認識させるためのスキャニング
                rescanSdcard(filename);
            }
        } catch (Exception e) {
            commonDialog.showErrorMessage(this,
                    this.getString(R.string.msgFileWriteError));
        }
    }

    private void rescanSdcard(String filename) {
        // The scan path is the image directory plus the name, for text files as well as images;
        // the completion callback does nothing.
        String paths[] = {EntryDataProvider.getImageDir() + filename};
        MediaScannerConnection.scanFile(
                this,
                paths,
                null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
    }

    /*
     * メールアプリにデータを送信する。
     */
    public void openActionSendMail(){
        try {
            // Builds a multi-attachment send intent with one empty recipient and a subject made of
            // the fixed header plus the sample name.
            Intent intent =new Intent();
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
            intent.putExtra(Intent.EXTRA_SUBJECT, MAIL_TITLE_HEADER + mSampleName);

            // テキストに結果がある場合はテキストファイルを使用しない
            if (mTextResult == null || mTextResult.isEmpty()) {
                // テキストファイルを読み込む
                String filename = mSampleFileName.trim() + this.getString(R.string.txtExportSuf);
                try {
                    // Used when no export has run in this activity; readText handles its own
                    // errors and returns the text read so far, so a failed read leaves at most an
                    // empty body.
                    mTextResult = readText(filename);
                } catch (Exception e) {}
            }

            //データベースから画像を検索
            ArrayList<Uri> uris = searchToSend();

            // The no-data dialog appears only when there are no existing image files and no body
            // text.
            if ((uris == null || uris.size() == 0) && (mTextResult == null || mTextResult.isEmpty())) {
                //送信データなし
                AlertDialog.Builder dlg = new AlertDialog.Builder(this);
                dlg.setTitle("送信するデータがありません。[書出]ボタンを押してデータを書きだしてから送信してください。");
                dlg.setPositiveButton(getString(R.string.lbYes), null);
                dlg.show();
            } else {
                if (mTextResult != null) {
                    intent.putExtra(Intent.EXTRA_TEXT, mTextResult);
                }
                if (uris != null) {
                    //画像がある場合は画像を設定
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                }
                Intent chooser = Intent.createChooser(intent, "アプリを選択");
                startActivity(chooser);
            }
        } catch (Exception e) {
            // Any exception in this method ends here, and the dialog reports that an external mail
            // app is needed.
            AlertDialog.Builder dlg = new AlertDialog.Builder(ExportActivity.this);
            dlg.setTitle("この機能にはメール送信可能な外部アプリが必要です。");
            dlg.setPositiveButton(getString(R.string.lbYes), null);
            dlg.show();
        }
    }

    /**
     * 送信する画像から送信ArrayListに設定する
     */
    private ArrayList<Uri> searchToSend() {
        // Collects file URIs of exported images that exist on disk, checked directly with File in
        // the image directory rather than through the provider. It returns an empty list, never
        // null.
        ArrayList<Uri> uris = new ArrayList<Uri>();

        final String where = "";
        if (mCursor != null) {
            stopManagingCursor(mCursor);
            mCursor.close();
            mCursor = null;
        }
        mCursor = managedQuery(
                CountDataProvider.CONTENT_URI, null, where, null, "DATE");
        if (mCursor != null && mCursor.moveToFirst()) {
            do {
                Long date = mCursor.getLong(
                        mCursor.getColumnIndex("DATE"));
                String imageUri = mCursor.getString(
                        mCursor.getColumnIndex("IMAGEURL"));
                if (imageUri != null) {
                    String imagename = mSampleFileName + mFmtFilename.format(date)
                            + this.getString(R.string.txtExportImgSuf);
                    String paths = EntryDataProvider.getImageDir() + imagename;
                    File fileIn = new File(paths);
                    Uri u = Uri.fromFile(fileIn);
                    if (fileIn.exists()) {
                        uris.add(u);
                    }
                }
            } while (mCursor.moveToNext());
        }
        if (mCursor != null) {
            stopManagingCursor(mCursor);
            mCursor.close();
            mCursor = null;
        }
        return uris;
    }

    /**
     * 対象フォルダ内のエクスポートファイルを削除する。
     */
    public void deleteAllFiles() {
        //対象フォルダ内のエクスポートファイル一覧を取得
        ArrayList<String> list = selectFiles(SAMPLENAME_PRE);
        // ファイルごとに削除を実行する
        for (final String fileName : list) {
            // Each name returned by selectFiles is removed through the provider and from the media
            // store.
            deleteExportFile(fileName);
        }
        // The toast appears even when no files matched.
        showToast(getString(R.string.toastDelete));
    }

    /**
     * 対象フォルダ内のエクスポートファイル一覧を取得
     */
    private ArrayList<String> selectFiles(String fileNameFilter) {
        // Appends the filter to the provider URI and takes column 0 of each returned row as a file
        // name; which files match is decided by EntryDataProvider.
        ArrayList<String> list = new ArrayList<String>();
        Cursor cursor = null;
        Uri uri = null;

        uri = Uri.withAppendedPath(EntryDataProvider.CONTENT_URI, fileNameFilter);
        cursor = getContentResolver().query(uri, null, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                list.add(cursor.getString(0));
                cursor.moveToNext();
            }
        }
        cursor.close();

        return list;
    }

    /**
     * エクスポートファイルを削除する
     */
    private void deleteExportFile(String filename) {

        // プロバイダ経由で該当ファイルを削除
        Uri uri = null;
        // Removes the file through the provider, then deletes the matching media store row by its
        // absolute path. Failures of that second step are ignored, so a file unknown to the media
        // store does not stop the deletion loop.
        uri = Uri.withAppendedPath(EntryDataProvider.CONTENT_URI, filename);
        getContentResolver().delete(uri, null, null);

        // メディアストアから該当ファイルを削除
        try {
            String paths[] = {EntryDataProvider.getImageDir() + filename};
            getContentResolver().delete(
                    MediaStore.Files.getContentUri("external"), MediaStore.Images.Media.DATA + "=?", paths);
        }catch(Exception e){
        }
    }

    /*
     * トーストメッセージを表示する。
     */
    private void showToast(String msg) {
        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        toast.show();
    }

    private void showProgress() {
        // Kept in the field so the handler can dismiss it after the worker finishes.
        progress = new ProgressDialog(this);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setTitle(R.string.ttlWait);
        progress.setMessage(this.getString(R.string.txtExportMessage));
        progress.show();
    }
    /**
     * Used by the return button, by the second choice of the overwrite prompt and by the error
     * paths of confOverWrite.
     */
    private void closeActivity() {
        finish();
    }

}
