/*
 * LinearLayout that offers each key event to a registered InputMethodKeyEvent before the input
 * method sees it, so the listener can consume the event.
 */
package com.dalmelio.paipaikan.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.LinearLayout;

public class InputMethodLinearLayout extends LinearLayout {
    private InputMethodKeyEvent inputMethodKeyEvent;

    public InputMethodLinearLayout(Context context) {
        super(context);
    }

    public InputMethodLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        if (inputMethodKeyEvent != null) {
            // Returning true consumes the event, so neither the input method nor normal dispatch
            // gets it; false, or no listener, falls through to the default pre-IME handling.
            if (inputMethodKeyEvent.inputMethodKeyEvent(event)) {
                return true;
            }
        }
        return super.dispatchKeyEventPreIme(event);
    }

    public void setInputMethodKeyEvent(InputMethodKeyEvent inputMethodKeyEvent) {
        this.inputMethodKeyEvent = inputMethodKeyEvent;
    }
    
    public interface InputMethodKeyEvent {
        public boolean inputMethodKeyEvent(KeyEvent event);
    }
}
