/*
 * Switches between its two child views with a horizontal slide whose direction the caller picks.
 * onSizeChanged rebuilds the four 500 ms slides from the current width, so showNextTextView needs
 * a size pass first, or the chosen animations are still null.
 */
package zte.com.cn.notepad;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ViewSwitcher;

class NoteSwitcher extends ViewSwitcher {

    TranslateAnimation inAnimPrevious;
    TranslateAnimation inAnimNext;
    TranslateAnimation outAnimNext;
    TranslateAnimation outAnimPrevious;

    public NoteSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Expects both children to exist and gives them the same touch listener.
     */
    public void setOnFlingListener(View.OnTouchListener gestureListener) {
        this.getChildAt(0).setOnTouchListener(gestureListener);
        this.getChildAt(1).setOnTouchListener(gestureListener);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        // Example with w = 480: NEXT slides the new view in from x 480 to 0 while the old one
        // moves from 0 to -480; PREVIOUS mirrors this.
        inAnimNext = new TranslateAnimation(w, 0, 0, 0);
        inAnimNext.setDuration(500);
        outAnimNext = new TranslateAnimation(0, -w, 0, 0);
        outAnimNext.setDuration(500);

        inAnimPrevious = new TranslateAnimation(-w, 0, 0, 0);
        inAnimPrevious.setDuration(500);
        outAnimPrevious = new TranslateAnimation(0, w, 0, 0);
        outAnimPrevious.setDuration(500);

    }

    /**
     * NONE clears both animations, so showNext switches with no slide.
     */
    void showNextTextView(Scroll animation) {
        if (animation == Scroll.PREVIOUS) {
            setInAnimation(inAnimPrevious);
            setOutAnimation(outAnimPrevious);
        } else if (animation == Scroll.NEXT) {
            setInAnimation(inAnimNext);
            setOutAnimation(outAnimNext);
        } else {
            setInAnimation(null);
            setOutAnimation(null);
        }
        this.showNext();
    }
    
    @Override    
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {              
        if(!gainFocus)  
            requestFocus();  
    }  

    enum Scroll {
        PREVIOUS, NEXT, NONE
    }

}
