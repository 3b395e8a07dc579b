/*
 * Shows a text file read-only. onCreate copies the intent's URI content into the private file
 * test.txt and rejects files of 1024000 bytes or more; otherwise viewTextFile picks a charset and
 * fills the EditText. getDefaultEncoding sets the TextEncoding list and defaultselection from the
 * locale language. encodingDetect then checks byte-order marks and the isUTF8 heuristic on the
 * first 1000 bytes, and otherwise falls back to the locale default. The options menu opens a
 * single-choice dialog over the same TextEncoding array, and picking an entry re-decodes test.txt
 * through getStringFromFile.
 */
package zte.com.cn.notepad;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import org.apache.commons.io.IOUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

/**
 * Displays the content of a text file for view only.
 */
public class ViewFile extends Activity {

    /**
     * Taken from the launching intent; its path is also probed as a plain local file path for the
     * size check.
     */
    private Uri uri;
    private String filename;
    private EditText mText;
    private InputStream in;
    /**
     * Built on the first use of the code menu item and reused after that.
     */
    private AlertDialog mAlertDlg;
    /**
     * Index into TextEncoding; both are replaced together by getDefaultEncoding and must stay
     * consistent, because encodingDetect falls back to TextEncoding[defaultselection] and the
     * dialog opens with that row checked.
     */
    int defaultselection = 0;
    /**
     * Initial list, used as it stands when the locale language matches none of the branches in
     * getDefaultEncoding.
     */
    String[] TextEncoding = {
            "ASCII", "GB2312", "Unicode", "UTF-8"
    };
    boolean IsOpen = true;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked before any view is set up; the return keeps the rest of onCreate from running on
        // a finishing activity.
        if (NotePad.isLowMemory()) {
            Toast.makeText(this, R.string.flash_full, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // The platform requires requestFeature before setContentView adds content.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        final ActionBar bar = getActionBar();
        bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.title_bar));

        setContentView(R.layout.filebrowser);

        mText = (EditText) findViewById(R.id.note);
        // These settings show the raw text, wrapped, with no focus, selection or keyboard, so the
        // EditText works as a viewer only.
        mText.setTransformationMethod(null);
        mText.setMaxLines(Integer.MAX_VALUE);
        mText.setHorizontallyScrolling(false);
        mText.setFocusable(false);
        mText.setLongClickable(false);

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mText.getWindowToken(), 0);

        Intent intent = getIntent();
        uri = intent.getData();
        // Only the path part of the URI; it is used solely to probe the size of a local file.
        filename = uri.getPath().toString();
        FileOutputStream fos = null;
        try {
            // MODE_PRIVATE without append creates or overwrites test.txt, so each opened file
            // replaces the previous copy.
            fos = openFileOutput("test.txt", MODE_PRIVATE);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }
        try {
            in = getContentResolver().openInputStream(uri);
            if (new File(filename).exists()) {
                Log.d("ViewFile", "the file is exist");
                // 1024000 bytes is 1000 × 1024. Returning here still runs the finally block, which
                // closes both streams.
                if (new File(filename).length() >= 1024000) {
                    Toast.makeText(this, R.string.file_large_error, Toast.LENGTH_SHORT).show();
                    IsOpen = false;
                    finish();
                    return;
                }
            }
            // All later reads use this private copy rather than the URI.
            IOUtils.copy(in, fos);
            fos.flush();
            fos.close();
            in.close();
        } catch (FileNotFoundException e) {
            Log.d("viewFile", "FileNotFoundException");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(fos);
        }
        Log.d("viewFile", "getFileLength() is:" + getFileLength());
        // This second check on the copy covers URIs whose path is not a readable local file, where
        // the earlier check is skipped. If the copy is missing, getFileLength gives 0 and viewing
        // goes ahead.
        if (getFileLength() >= 1024000) {
            Toast.makeText(this, R.string.file_large_error, Toast.LENGTH_SHORT).show();
            IsOpen = false;
            finish();
        } else viewTextFile();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repeats the low-memory check each time the activity returns to the foreground; no return
        // is needed since nothing follows.
        if (NotePad.isLowMemory()) {
            Toast.makeText(this, R.string.flash_full, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void viewTextFile() {// 阅读文本
        // getFilesDir is where openFileOutput and openFileInput keep test.txt, so detection and
        // decoding read the same data.
        File fileDir = getFilesDir();
        File tempFile = new File(fileDir, "test.txt");
        // Must run before encodingDetect, whose fallback reads TextEncoding[defaultselection] for
        // the current locale.
        getDefaultEncoding();
        String code = encodingDetect(tempFile);
        // The == comparison is by reference. It matches because encodingDetect returns either
        // string literals, which are interned alongside the equal literals in these arrays, or an
        // element of TextEncoding itself.
        int lenth = TextEncoding.length;
        for (int i = 0; i < lenth; i++)
            if (TextEncoding[i] == code)
                defaultselection = i;

        refreshGUI(code);
    }

    private void refreshGUI(String code) {
        // Gets null when decoding fails; whatever comes back replaces the whole EditText content.
        String fileContent = getStringFromFile(code);
        try {
            mText.setText(fileContent);
        } catch (Exception e) {
        }
    }

    /**
     * 读文本文件内容
     * 
     * @param code 编码方式
     * @return 文件内容
     */
    public String getStringFromFile(String code) {
        try {
            Log.d("viewFile", "getStringFromFile");
            // readLine drops each line terminator and a "\n" is appended after every line, so
            // "a\r\nb" becomes "a\nb\n". The result always ends with a newline when the file is
            // not empty.
            StringBuffer sBuffer = new StringBuffer();
            FileInputStream fInputStream = openFileInput("test.txt");
            // An unsupported charset name throws here; the catch below turns that into a null
            // result.
            InputStreamReader inputStreamReader = new InputStreamReader(fInputStream, code);
            BufferedReader in = new BufferedReader(inputStreamReader);
            while (in.ready()) {
                sBuffer.append(in.readLine() + "\n");
            }
            in.close();
            return sBuffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 取得文本文件长度
     * 
     * @return 文件长度
     */
    public long getFileLength() {
        File fileDir = getFilesDir();
        File tempFile = new File(fileDir, "test.txt");
        long i = 0;
        try {
            // File.length gives 0 when test.txt does not exist.
            i = tempFile.length();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return i;
    }

    /**
     * 显示文字编码选择框
     */
    public void creatAlertDlg() {
        // The row list is TextEncoding as it is at creation time. Since the dialog is built only
        // once, later changes to defaultselection do not move its initial check.
        mAlertDlg = new AlertDialog.Builder(this).setTitle(R.string.menu_code)
                .setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })

                .setSingleChoiceItems(TextEncoding, defaultselection,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // whichButton is the clicked row index. The matching entry
                                // re-decodes test.txt and is remembered in defaultselection. The
                                // explicit dismiss is needed because a single-choice list stays
                                // open after a click.
                                int lenth = TextEncoding.length;
                                for (int i = 0; i < lenth; i++) {
                                    if (whichButton == i) {
                                        refreshGUI(TextEncoding[i]);
                                        defaultselection = i;
                                        mAlertDlg.dismiss();
                                        break;
                                    }
                                }
                            }
                        }).create();
    }

    /**
     * 根据语言设置默认编码方式
     */
    public void getDefaultEncoding() {
        // Each branch tests distinct language codes, so at most one applies; for example "ja"
        // selects index 3, "SHIFT-JIS", and "zh" selects index 1, "GB2312".
        String language = Locale.getDefault().getLanguage();
        if (language.equals("zh")) {
            String[] Encoding = {
                    "Big5", "GB2312", "Unicode", "UTF-8"
            };
            TextEncoding = Encoding;
            defaultselection = 1;
        }
        if (language.equals("en")) {
            String[] Encoding = {
                    "ASCII", "GB2312", "Unicode", "UTF-8"
            };
            TextEncoding = Encoding;
            defaultselection = 3;
        }
        if (language.equals("es") || language.equals("pt") || language.equals("it")
                || language.equals("nl") || language.equals("nb") || language.equals("de")
                || language.equals("da") || language.equals("sv") || language.equals("in")) {
            String[] Encoding = {
                    "GB2312", "ISO-8859-1", "Unicode", "UTF-8", "Windows-1252"
            };
            TextEncoding = Encoding;
            defaultselection = 3;
        }
        if (language.equals("ja")) {
            String[] Encoding = {
                    "EUC-JP", "GB2312", "ISO-2022-JP", "SHIFT-JIS", "Unicode", "UTF-8", "UTF-16",
                    "UTF-32"
            };
            TextEncoding = Encoding;
            defaultselection = 3;
        }
        // Index 1 here is "KOI8-R", not UTF-8.
        if (language.equals("ru") || language.equals("bg")) {
            String[] Encoding = {
                    "GB2312", "KOI8-R", "ISO-8859-5", "Unicode", "UTF-8", "Windows-1251"
            };
            TextEncoding = Encoding;
            defaultselection = 1;
        }
        // Index 0 makes "EUC-KR" the default.
        if (language.equals("ko")) {
            String[] Encoding = {
                "EUC-KR", "GB2312", "ISO-2022-KR", "Unicode", "UTF-8"
            };
            TextEncoding = Encoding;
            defaultselection = 0;
        }
        if (language.equals("tr")) {
            String[] Encoding = {
                "GB2312", "ISO-8859-9", "Unicode", "UTF-8", "Windows-1254"
            };
            TextEncoding = Encoding;
            defaultselection = 3;
        }
        if (language.equals("fr") || language.equals("fi")) {
            String[] Encoding = {
                "GB2312", "ISO-8859-15", "Unicode", "UTF-8", "Windows-1252"
            };
            TextEncoding = Encoding;
            defaultselection = 3;
        }
        if (language.equals("el")) {
            String[] Encoding = {
                "GB2312", "ISO-8859-7", "Unicode", "UTF-8", "Windows-1253"
            };
            TextEncoding = Encoding;
            defaultselection = 3;
        }
        if (language.equals("pl") || language.equals("hu") || language.equals("hr")
                || language.equals("cs")) {
            String[] Encoding = {
                "GB2312", "ISO-8859-2", "Unicode", "UTF-8", "Windows-1250"
            };
            TextEncoding = Encoding;
            defaultselection = 3;
        }
        if (language.equals("ro")) {
            String[] Encoding = {
                "GB2312", "ISO-8859-16", "Unicode", "UTF-8"
            };
            TextEncoding = Encoding;
            defaultselection = 3;
        }
        if (language.equals("th")) {
            String[] Encoding = {
                "GB2312", "ISO-8859-11", "Unicode", "UTF-8"
            };
            TextEncoding = Encoding;
            defaultselection = 3;
        }
        if (language.equals("uk") || language.equals("sr")) {
            String[] Encoding = {
                "GB2312", "ISO-8859-5", "Unicode", "UTF-8", "Windows-1251"
            };
            TextEncoding = Encoding;
            defaultselection = 3;
        }
        // This list has two ISO and two Windows entries, so UTF-8 sits at index 4.
        if (language.equals("sk")) {
            String[] Encoding = {
                "GB2312", "ISO-8859-1", "ISO-8859-2", "Unicode", "UTF-8", "Windows-1250",
                "Windows-1252"
            };
            TextEncoding = Encoding;
            defaultselection = 4;
        }
    }

    /**
     * 判断字符串编码是否UTF8
     * 
     * @param bytes
     * @return 是UTF8编码返回true
     */
    public static boolean isUTF8(byte[] bytes) {
        // Counts ASCII bytes and bytes in well-formed two- or three-byte sequences, then judges by
        // the share of good bytes among the non-ASCII bytes.
        int goodbytes = 0;
        int asciibytes = 0;
        int length = bytes.length;
        for (int i = 0; i < length; i++) {
            if ((bytes[i] & 0x7F) == bytes[i]) { // 最高位是0,
                // ASCII字符时，最高位为：0XXXXXXX，
                // (bytes[i] & 0x7F)仍是原来的字节值；非ASCII时，最高位为：1XXXXXXX，因此与0x7F作与运算后，最高位变为0，
                // (bytes[i] & 0x7F)就不等于原来的字节值了。由此判断，(bytes[i] & 0x7F) == bytes[i]
                // 成立，则bytes[i]为ASCII字符
                asciibytes++;
            } else if (-64 <= bytes[i] && bytes[i] <= -33 && i + 1 < bytes.length
                    && -128 <= bytes[i + 1] && bytes[i + 1] <= -65) {
                // -64 <= bytes[i] <= -33 时，其首字节为：110*****，bytes[i + 1]为：10******
                // 因此是UTF8的双字节字符，最高3位为：110
                goodbytes += 2; // 该字符是双字节的（110)
                ++i; // 指针移过该字符内部
            } else if (-32 <= bytes[i] && bytes[i] <= -17 && i + 2 < bytes.length
                    && -128 <= bytes[i + 1] && bytes[i + 1] <= -65 && -128 <= bytes[i + 2]
                    && bytes[i + 2] <= -65) {
                // In signed bytes, -32..-17 is a three-byte lead and -128..-65 a continuation
                // byte. Four-byte leads and stray continuation bytes match no branch, so they
                // count neither as ASCII nor as good and lower the ratio.
                goodbytes += 3; // 该字符是三字节的（1110 ）
                i += 2;
            }
        }
        // 全部为ASCII字符时不判定为UTF8
        if (asciibytes == length) {
            // Zero padding in the caller's buffer counts as ASCII, so an empty or all-ASCII sample
            // returns false here. This also keeps the division below from having a zero divisor.
            return false;
        }

        // 按非ASCII字节中合法UTF8字节所占比例判断
        int goodpercent = (goodbytes * 100) / (length - asciibytes);
        // With 100 non-ASCII bytes and 96 good, 9600/100 = 96, which passes only through the
        // second test since goodbytes is above 30.
        if (goodpercent > 98) {
            return true;
        } else if (goodpercent > 95 && goodbytes > 30){
            return true;
        } else {
            return false;
        }    }

    /**
     * 获得当前文件编码方式
     * 
     * @param sourceFile：文件对象
     * @return 编码方式
     */
    public String encodingDetect(File sourceFile) {
        int size;
        FileInputStream fi = null;
        // Fixed at 1000 zero-filled bytes and read once. A short or missing file leaves trailing
        // zeros that the checks below still see; an all-zero buffer falls through to the locale
        // default.
        byte buffer[] = new byte[1000];
        try {
            fi = new FileInputStream(sourceFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (fi != null) {
            BufferedInputStream bi = new BufferedInputStream(fi);
            ByteArrayOutputStream out = new ByteArrayOutputStream(30);
            try {
                // A single read may return fewer bytes than the file holds; only this first chunk
                // is examined.
                if ((size = bi.read(buffer)) != -1) {
                    out.write(buffer, 0, size);
                }
                bi.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // 识别文字编码类型
        if (buffer[0] == (byte) 0xEF && buffer[1] == (byte) 0xBB && buffer[2] == (byte) 0xBF) {
            // A UTF-8 byte-order mark is checked first, before the heuristic.
            return "UTF-8";
        }

        else if (isUTF8(buffer)) {
            return "UTF-8";
        }

        else if ((buffer[0] == (byte) 0xFE && buffer[1] == (byte) 0xFF)
                || (buffer[0] == (byte) 0xFF && buffer[1] == (byte) 0xFE)
                || (buffer[0] == (byte) 0x00 && buffer[1] == (byte) 0x00 && buffer[2] == (byte) 0xFE && buffer[3] == (byte) 0xFF)
                || (buffer[0] == (byte) 0xFF && buffer[1] == (byte) 0xFE && buffer[2] == (byte) 0x00 && buffer[3] == (byte) 0x00)) {
            // Both UTF-16 byte orders and the big-endian UTF-32 mark all map to the "Unicode"
            // entry.
            return "Unicode";
        }

        else if ((buffer.length > 1 && (byte) 0xFE == buffer[0] && (byte) 0xFF == buffer[1])
                || ((byte) 0xFF == buffer[0] && (byte) 0xFE == buffer[1])) {
            return "Unicode";
        }

        else {
            // Used when no mark is found and the heuristic fails, so the result depends on
            // getDefaultEncoding having run.
            return TextEncoding[defaultselection];
        }
    }

    /**
     * 创建选项菜单
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater mi = getMenuInflater();
        // Adds the menu items from the filebrowser_option resource, which include the code item
        // handled below.
        mi.inflate(R.menu.filebrowser_option, menu);
        return true;
    }

    /**
     * 选项菜单响应事件
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle all of the possible menu actions.
        switch (item.getItemId()) {
            case R.id.code:
                // Builds the dialog lazily so the first show reflects the encoding chosen when the
                // file was opened.
                if (mAlertDlg == null) {
                    creatAlertDlg();
                }
                mAlertDlg.show();
                return true;
            default:
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning true shows the menu every time, unchanged.
        return true;
    }
}
