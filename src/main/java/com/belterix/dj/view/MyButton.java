package com.belterix.dj.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

/**
 * A button that reports when it is pressed and when it is let go, so an action can run only while
 * it is held. A cancelled touch reports a stop.
 */
public class MyButton extends Button {

    public interface MotionEventListener {
        void onButtonPress(View view);

        void onButtonRelease(View view);

        void onButtonStop(View view, boolean state);
    }

    private MotionEventListener listener;

    public MyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnMyButtonMotionEventListener(MotionEventListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener != null) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    listener.onButtonPress(this);
                    break;
                case MotionEvent.ACTION_UP:
                    listener.onButtonRelease(this);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    listener.onButtonStop(this, false);
                    break;
                default:
                    break;
            }
        }
        return super.onTouchEvent(event);
    }
}
