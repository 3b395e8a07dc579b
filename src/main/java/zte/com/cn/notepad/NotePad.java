/*
 * Gathers shared notepad helpers: the notes content URI used for per-note deletes, a helper that
 * fills a view's standard title and icon children, and a check of free space on the data partition
 * that screens use to close early. LinedEditText draws ruled lines across its height, and a second
 * pass draws lines whose right end follows the furthest cursor position reached so far.
 */
package zte.com.cn.notepad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.BaseColumns;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

public final class NotePad {
	
    private NotePad() {
    }
    public static final class Notes implements BaseColumns {
        private Notes() {}
        public static final Uri CONTENT_URI = Uri.parse("content://zte.com.cn.provider.NotePad/notes");
    }
     
    public static void binActionMenuItem(View parent, int sid, int drawableId)
    {
        // The parent must contain android.R.id.title and android.R.id.icon children.
        TextView lable = (TextView) parent.findViewById(android.R.id.title);
        lable.setText(sid);
        ImageView icon = (ImageView) parent.findViewById(android.R.id.icon);
        icon.setImageResource(drawableId);
    }
    
    /**
     * Free bytes are available blocks times block size on the data directory.
     */
    private static long getAvailableInternalMemorySize() {   
        File path = Environment.getDataDirectory();   
        StatFs stat = new StatFs(path.getPath());   
        long blockSize = stat.getBlockSize();   
        long availableBlocks = stat.getAvailableBlocks();   
        return availableBlocks * blockSize;   
    }   
 
    /**
     * Low means at most 3 * 1024 * 1024 = 3,145,728 bytes free. Example: 768 free blocks of 4096
     * bytes is exactly that, so it counts as low.
     */
    public static boolean isLowMemory() {
        return getAvailableInternalMemorySize() <= 3 * 1024 * 1024;
    }
    
    /**
     * EditText that draws ruled lines under the text.
     */
    public static class LinedEditText extends EditText {
        private Rect mRect;
        /**
         * The furthest x the cursor has reached; it only grows, so the second set of lines never
         * gets shorter.
         */
        private int mMaxRight = 0;
        private Paint mPaint;
        private float mult = 1.2f;
        private float add = 0;

        public LinedEditText(Context context, AttributeSet attrs) {
            super(context, attrs);

            mRect = new Rect();
            mPaint = new Paint();
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(0x80696969);
            setTextColor(0xff303030);
            setTextSize(21.0f);
            setLineSpacing(add, mult);
            setPadding(5, 15, 5, 0);
        }
        
        @Override
        protected void onDraw(Canvas canvas) {
            int selection = this.getSelectionStart();
            int count = getLineCount();
            // Lines fill the whole view even for short text. Example: height 600 and line height
            // 30 give 20 lines for a 3-line note.
            if(count < getHeight() / getLineHeight())
            {
                count = getHeight() / getLineHeight();
            }
            
            super.onDraw(canvas);
            for (int i = 0; i < count; i++) {
                int baseline = getLineHeight() * (i + 1) - 11 + 15;
                getLineBounds(0, mRect);

                canvas.drawLine(mRect.left, baseline + 14, mRect.right, baseline + 14, mPaint);
            }
            

            Layout layout = getLayout();
            float cursorPositionHorizontal = layout.getPrimaryHorizontal(selection);
            // Truncates the cursor x minus 0.5, floored at 0.5. Example: 120.7 gives 120.
            int rightLength = (int)Math.max(0.5F,cursorPositionHorizontal - 0.5F);
            if(mMaxRight < rightLength)
            {
                mMaxRight = rightLength;
            }
            
            // Redraws each rule from the left edge to mMaxRight with the same paint.
            for (int i = 0; i < count; i++) {
                int baseline = getLineHeight() * (i + 1) - 11 + 15;
                getLineBounds(0, mRect);

                canvas.drawLine(mRect.left, baseline + 14, mMaxRight, baseline + 14, mPaint);
            }
        }
    }
    
}
