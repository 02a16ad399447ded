package com.gardafen.members.sdk.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * A spinner that tells a listener when its list of choices opens and when it closes again.
 */
public class DropDownSpinner extends AppCompatSpinner {

    /** Hears the opening and closing of the spinner's list. */
    public interface SpinnerEventsListener {
        void onPopupOpened();

        void onPopupClosed();
    }

    private SpinnerEventsListener eventsListener;
    private boolean popupOpen;

    public DropDownSpinner(Context context) {
        super(context);
    }

    public DropDownSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DropDownSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setSpinnerEventsListener(SpinnerEventsListener listener) {
        this.eventsListener = listener;
    }

    public boolean isPopupOpen() {
        return popupOpen;
    }

    @Override
    public boolean performClick() {
        popupOpen = true;
        if (eventsListener != null) {
            eventsListener.onPopupOpened();
        }
        return super.performClick();
    }

    /** The list takes the window focus while open; getting it back means the list closed. */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (popupOpen && hasWindowFocus) {
            popupClosed();
        }
    }

    /**
     * The open list sets the picked position here. The pick is told to the item listener at once,
     * while the list still counts as open: the spinner tells nothing for the position it already
     * shows, and tells a change only after the list has closed.
     */
    @Override
    public void setSelection(int position) {
        super.setSelection(position);
        if (popupOpen) {
            if (getOnItemSelectedListener() != null) {
                getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getItemIdAtPosition(position));
            }
            popupClosed();
        }
    }

    private void popupClosed() {
        popupOpen = false;
        if (eventsListener != null) {
            eventsListener.onPopupClosed();
        }
    }
}
