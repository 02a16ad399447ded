/*
 * A LinkMovementMethod that, as soon as it is attached to a TextView, selects the earliest link
 * after the current selection start, so keyboard navigation starts on a link. One lazily created
 * instance is shared by every caller of getInstance.
 */
package app.attachment;

import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.widget.TextView;

public class SelectableLinkMovementMethod extends LinkMovementMethod {

    private static SelectableLinkMovementMethod sharedInstance;

    /**
     * Spans starting after the selection start are eligible, or every span when the selection is
     * collapsed or absent (both ends -1). Among those, the earliest start wins. Example: links at
     * 5 and 20 with selection 6..10 select 20..end; with no selection, 5 is chosen.
     */
    private void selectNearestLink(Spannable text) {
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        int selectionStart = Selection.getSelectionStart(text);
        int selectionEnd = Selection.getSelectionEnd(text);
        int textEnd = Math.max(selectionStart, selectionEnd);
        int textStart = Math.min(selectionStart, selectionEnd);
        int selectionEndToSet = Integer.MAX_VALUE;
        int selectionStartToSet = Integer.MAX_VALUE;
        for (final ClickableSpan span : spans) {
            int start = text.getSpanStart(span);
            if (start > textStart || textStart == textEnd) {
                // prefer span part outside of current selection
                if (start < selectionStartToSet) {
                    // prefer the earliest span
                    selectionEndToSet = text.getSpanEnd(span);
                    selectionStartToSet = start;
                }
            }
        }

        if (selectionEndToSet < Integer.MAX_VALUE) {
            // select nearest link to the right if any
            Selection.setSelection(text, selectionStartToSet, selectionEndToSet);
        }
    }

    public static MovementMethod getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new SelectableLinkMovementMethod();
        }

        return sharedInstance;
    }

    /**
     * The nearest link is selected right after the superclass setup, when the widget and its text
     * are first bound.
     */
    @Override
    public void initialize(TextView widget, Spannable text) {
        super.initialize(widget, text);
        selectNearestLink(text);
    }
}
