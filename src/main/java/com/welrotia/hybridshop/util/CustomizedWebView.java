/*
 * A WebView that turns quick horizontal flings and changes in scroll position into calls on
 * MainActivity. The context and the gesture detector are static and shared by every instance: the
 * most recently built view sets both, and setResetGesture(true) clears the detector for all of
 * them. Touches go to the detector first and then to normal WebView handling.
 */
package com.welrotia.hybridshop.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.welrotia.hybridshop.decoview.MainActivity;

public class CustomizedWebView extends WebView {

    // 좌우 스와이프 제스처
    private static GestureDetector gestureDetector;
    /**
     * This must be a MainActivity, because the swipe and scroll callbacks cast it.
     */
    public static Context mainActivity;

    public static String currentUrl = "";

    // 스와이프(좌우이동) 지정
    GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        public boolean onDown(MotionEvent e) {
            return false;
        }

        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Gestures that take longer than 500 ms from down to up are ignored.
            if (e2.getEventTime() - e1.getEventTime() > 500) return false;
            try {
                final float diffY = e2.getY() - e1.getY();
                final float diffX = e2.getX() - e1.getX();
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    // Horizontal travel and horizontal speed must both be over 100, so a 150 px
                    // move at 80 px/s does nothing. A positive diffX (finger moving right) calls
                    // onSwipeRight.
                    if (Math.abs(diffX) > 100 && Math.abs(velocityX) > 100) {
                        if (diffX > 0) {
                            if(mainActivity != null) ((MainActivity)mainActivity).onSwipeRight();
                        } else {
                            if(mainActivity != null) ((MainActivity)mainActivity).onSwipeLeft();
                        }
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            // Returning false leaves the fling unconsumed.
            return false;
        }
    };

    public CustomizedWebView(Context context) {
        super(context);

        mainActivity = context;

        // Gesture detection
        gestureDetector = new GestureDetector(context, gestureListener);
    }

    public CustomizedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mainActivity = context;

        // Gesture detection
        gestureDetector = new GestureDetector(context, gestureListener);
    }

    // 스크롤 기능
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt){

        // The content height is scaled into view pixels so it can be compared with the scroll
        // offset t.
        int webHeight =  (int)Math.floor(getContentHeight() * getScale());
        int viewHeight =  getMeasuredHeight();

        // Top and bottom take priority over direction, and a direction needs a change of at least
        // 5 px. For example, going from oldt 200 to t 196 reports nothing, while t 195 reports
        // onScrollUp.
        if(t==0){
            if(mainActivity != null) ((MainActivity)mainActivity).onScrollTop();
        }else if(viewHeight+t  >= webHeight){
            if(mainActivity != null) ((MainActivity)mainActivity).onScrollBottom();
        }else if(t<=oldt-5){
            if(mainActivity != null) ((MainActivity)mainActivity).onScrollUp();
        }else if(t>=oldt+5){
            if(mainActivity != null) ((MainActivity)mainActivity).onScrollDown();
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }

    // gesture Event Listener
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean gestureFlag = false;

        try {

            if(gestureDetector == null) return super.onTouchEvent(ev);

            // If the detector reports the event as handled, the || skips the WebView's own
            // handling of that event.
            if(gestureDetector.onTouchEvent(ev) || super.onTouchEvent(ev)) gestureFlag = true;

        }catch (Exception e){

        }

        // Any exception is swallowed and the method reports false.
        return gestureFlag;
    }

    public void setResetGesture(boolean isGestureReset) {
        if(isGestureReset) {
            // A null detector sends later touches straight to the WebView, for all instances,
            // until a new view is constructed.
            gestureDetector = null;
        }
    }

}
