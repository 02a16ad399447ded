/*
 * Serves as the base activity that the screens call into for shared UI services. One main-looper
 * Handler is exposed under several names, and the content root under two getters. Dimension
 * helpers turn dp and dimension resources into pixels, and one of them scales by the SDK's font
 * size ratio. Dialogs come from a common builder and are held in four fields: each create method
 * first closes the previous dialog of its kind, and each dismiss method nulls its field.
 * Permission and activity results that reach the activity are forwarded to whichever listener a
 * screen registered last.
 */
package com.gardafen.members.sdk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.gardafen.members.sdk.data.FormField;

import java.util.ArrayList;

import app.attachment.ActivityResultListener;
import app.attachment.PermissionResultListener;
import app.screens.VideoVisitScreen2;

/**
 * The base activity that hosts the NavigationController: the main-thread handler, dialogs and
 * alerts, the soft keyboard, dimension conversion, and the permission and activity-result
 * callbacks of the screens.
 */
public class MainActivity2 extends AppCompatActivity {

    /** Set to skip the session warning and logout timers (LogoutAlarmReceiver, WarningAlarmReceiver). */
    public static boolean timersDisabled;

    /** Called once an alert has been dismissed: onDone by dismissAlert, onConfirmed by confirm. */
    public interface ConfirmCallback {
        /**
         * Both defaults are empty, so a caller implements only the method it needs, and an
         * anonymous implementation compiles with neither.
         */
        default void onDone() {
        }

        default void onConfirmed() {
        }
    }

    // handler on the main looper
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * This is the same instance as handler, so work posted through either name runs in one queue
     * on the main thread, in posting order.
     */
    public final Handler uiHandler = handler;

    // the activity's content root; the navigation controller is placed in it
    public ViewGroup rootLayout;

    // the video visit screen while a visit is open
    public VideoVisitScreen2 activeVideoScreen;

    // creates the screens by controller name; set by MainActivity in onCreate
    public ScreenFactory screenFactory;

    // keyboard and field focus state
    public boolean isKeyboardOpen;
    public boolean keyboardShown;
    public boolean showKeyboardRequested;
    public boolean isFieldFocused;
    public boolean isTextEntryFocused;
    public boolean textInputActive;
    public boolean inputActive;
    public boolean layoutInvalidated;

    // set while the links menu of a text label or checkbox option is open
    public boolean linksMenuOpen;
    public boolean linksMenuShown;

    // external activities and permission requests
    public boolean externalActivityOpen;
    public boolean pendingExternalAction;
    public boolean permissionRequestPending;
    public boolean permissionPending;
    public boolean permissionInProgress;
    public boolean isAttachmentDialogShown;
    public boolean cardScanStarted;

    // screen background shared between screens
    public Bitmap backgroundBitmap;

    /**
     * Each of the four fields holds at most one dialog of its kind, because its create method
     * closes and replaces the earlier one. A null field means there is nothing to close.
     */
    protected Dialog attachmentDialog;
    protected Dialog dialog;
    protected Dialog optionsDialog;
    protected Dialog alertDialog;

    /**
     * These listeners are not cleared after a result arrives, so the last one registered keeps
     * receiving results until it is replaced.
     */
    private PermissionResultListener permissionResultListener;
    private ActivityResultListener activityResultListener;

    /**
     * handler, getMainHandler and getUiHandler all return the one main-looper handler.
     */
    public Handler getHandler() {
        return handler;
    }

    public Handler getMainHandler() {
        return handler;
    }

    public Handler getUiHandler() {
        return handler;
    }

    /**
     * getMainView and getRootView both return rootLayout, which is null until it is assigned.
     */
    public View getMainView() {
        return rootLayout;
    }

    public View getRootView() {
        return rootLayout;
    }

    /*********************************************************************************************
     * Dimensions
     *********************************************************************************************/

    public float dipToPixels(float dip) {
        // The value scales by the display density, so at a density of 2.0, 20 dip gives 40.0
        // pixels. The result is a float that callers round themselves, as showAlert does for its
        // padding.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getResources().getDisplayMetrics());
    }

    /** A dimension resource in whole pixels. */
    public int dimenPx(int dimenRes) {
        // getDimensionPixelSize rounds to whole pixels, and a nonzero size never rounds to 0. The
        // four aliases below all end here.
        return getResources().getDimensionPixelSize(dimenRes);
    }

    public int getDimenPx(int dimenRes) {
        return dimenPx(dimenRes);
    }

    public int getDimensionPx(int dimenRes) {
        return dimenPx(dimenRes);
    }

    public int dimenToPx(int dimenRes) {
        return dimenPx(dimenRes);
    }

    public int getPixelSize(int dimenRes) {
        return dimenPx(dimenRes);
    }

    /**
     * A dimension resource in pixels, scaled by the user's font size setting (current over default
     * font size) so that bars and buttons grow with the text.
     */
    public int getScaledSize(int dimenRes) {
        float size = getResources().getDimension(dimenRes);
        // The check guards against division by zero and skips scaling until both font sizes are
        // known. While it fails, the plain resource size is returned.
        if (GardafenSdk.defaultFontSize > 0 && GardafenSdk.currentFontSize > 0) {
            // For example, a 48px dimension with a current font size of 20 and a default of 16
            // becomes 48 × 20 / 16 = 60. Multiplying before dividing keeps the fraction for the
            // final rounding.
            size = size * GardafenSdk.currentFontSize / GardafenSdk.defaultFontSize;
        }
        return Math.round(size);
    }

    /*********************************************************************************************
     * Keyboard and fields
     *********************************************************************************************/

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = getCurrentFocus();
        // When nothing holds focus, the root's window token is used instead, since hiding the soft
        // input needs some window token.
        View target = focus != null ? focus : rootLayout;
        if (imm != null && target != null) {
            imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
        }
        // Both flags are reset even when no input manager or target was found.
        isKeyboardOpen = false;
        keyboardShown = false;
    }

    /**
     * Shows the keyboard for the focused field when a field asked for it, hides it otherwise.
     */
    public void updateKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = getCurrentFocus();
        // When there is no input manager, the method returns without touching any flag, so a
        // pending show request survives.
        if (imm == null) return;
        // The show request is consumed only once a focused view exists. If it is set with nothing
        // focused and a field is marked focused, neither branch runs and the request waits for a
        // later call.
        if (showKeyboardRequested && focus != null) {
            showKeyboardRequested = false;
            imm.showSoftInput(focus, InputMethodManager.SHOW_IMPLICIT);
            isKeyboardOpen = true;
            keyboardShown = true;
        } else if (!isFieldFocused) {
            hideKeyboard();
        }
    }

    public void onFieldFocused() {
        isFieldFocused = true;
        updateKeyboard();
    }

    /** A field's error was cleared: lay the screen out again. */
    public void onFieldErrorCleared() {
        refreshLayout();
    }

    /** The menu's state changed (e.g. a links menu opened); MainActivity rebuilds its side menu. */
    public void refreshMenu() {
    }

    public void refreshLayout() {
        // The flag is cleared even when rootLayout is null and no layout pass is requested.
        layoutInvalidated = false;
        if (rootLayout != null) {
            rootLayout.requestLayout();
        }
    }

    /** Closes the keyboard and any open dialog before a modal screen is shown. */
    public void prepareForModal() {
        // Only the keyboard, the attachment dialog and the createDialog dialog are closed here.
        // The options dialog and the alert stay as they are.
        hideKeyboard();
        dismissAttachmentDialog();
        dismissDialog();
    }

    /*********************************************************************************************
     * Dialogs
     *********************************************************************************************/

    private Dialog newDialog() {
        Dialog d = new Dialog(this);
        // The no-title feature has to be requested before any content is set, so this runs before
        // callers call setContentView.
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.getWindow().getDecorView(); // installs the decor first: installing it makes a floating window wrap its content
        d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); // then as wide as the screen
        return d;
    }

    /** A dialog that dismissDialog closes. */
    public Dialog createDialog() {
        // Closing the old dialog first keeps only one such dialog alive. None of the create
        // methods shows its dialog, so the caller must call show().
        dismissDialog();
        dialog = newDialog();
        // the views its callers look up: title, message, options and the close button
        dialog.setContentView(res.LayoutRes.dialogChoice);
        // The layout must contain the res.IdRes.closeButton view. Otherwise findViewById returns
        // null and the listener call throws.
        dialog.findViewById(res.IdRes.closeButton).setOnClickListener(v -> dismissDialog());
        return dialog;
    }

    /** A dialog that dismissOptionsDialog closes. */
    public Dialog createOptionsDialog() {
        dismissOptionsDialog();
        optionsDialog = newDialog();
        optionsDialog.setContentView(res.LayoutRes.optionsDialog);
        return optionsDialog;
    }

    /** A dialog that dismissAlertDialog closes. */
    public Dialog createAlertDialog() {
        dismissAlertDialog();
        alertDialog = newDialog();
        alertDialog.setContentView(res.LayoutRes.alertDialog);
        return alertDialog;
    }

    /** The dialog of the attachment picker; dismissAttachmentDialog closes it. */
    public Dialog getAttachmentDialog() {
        dismissAttachmentDialog();
        attachmentDialog = newDialog();
        attachmentDialog.setContentView(res.LayoutRes.attachmentDialog);
        // The flag is set as soon as the dialog is built, before the caller shows it.
        isAttachmentDialogShown = true;
        return attachmentDialog;
    }

    public void dismissDialog() {
        // The field is nulled even when the dialog was never shown, so repeated calls are
        // harmless.
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        dialog = null;
    }

    public void dismissOptionsDialog() {
        if (optionsDialog != null && optionsDialog.isShowing()) optionsDialog.dismiss();
        optionsDialog = null;
    }

    public void dismissAlertDialog() {
        if (alertDialog != null && alertDialog.isShowing()) alertDialog.dismiss();
        alertDialog = null;
    }

    public void dismissAttachmentDialog() {
        if (attachmentDialog != null && attachmentDialog.isShowing()) attachmentDialog.dismiss();
        attachmentDialog = null;
        isAttachmentDialogShown = false;
    }

    /** Shows an error message with an OK button. */
    public void showError(String message) {
        // Nothing is shown while the activity is finishing, so no dialog is attached to a window
        // that is going away.
        if (isFinishing()) return;
        dismissAlertDialog();
        // Storing the built AlertDialog in alertDialog lets dismissAlertDialog and dismissAlert
        // close it like any other alert. With a null listener, the OK button only dismisses it.
        alertDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        alertDialog.show();
    }

    /**
     * Shows an alert: an optional header line above the title, the message, one button per field
     * (a tap runs the field's click listener, or closes the alert when it has none) and a cancel
     * button when cancelText is set. onDismiss runs when the alert closes.
     */
    public void showAlert(String title, String header, String message, String cancelText,
                          ArrayList<FormField> buttons, boolean cancelable, final Runnable onDismiss) {
        if (isFinishing()) return;
        // Closing the previous alert first also runs that alert's dismiss listener before the new
        // one is built.
        dismissAlertDialog();

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = Math.round(dipToPixels(20));
        content.setPadding(padding, padding, padding, padding);

        // The header is added before the title, so it appears above it regardless of the parameter
        // order. Null and empty strings are both skipped.
        if (header != null && !header.isEmpty()) {
            TextView headerView = new TextView(this);
            headerView.setText(header);
            content.addView(headerView);
        }
        if (title != null && !title.isEmpty()) {
            TextView titleView = new TextView(this);
            titleView.setText(title);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            content.addView(titleView);
        }
        if (message != null && !message.isEmpty()) {
            TextView messageView = new TextView(this);
            messageView.setText(message);
            content.addView(messageView);
        }

        final Dialog alert = newDialog();
        if (buttons != null) {
            for (final FormField field : buttons) {
                Button button = new Button(this);
                button.setText(field.title);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A button with a listener leaves the alert open, so the listener must
                        // close it itself, for example through dismissAlert. Only buttons without
                        // a listener close it directly.
                        if (field.clickActionListener != null) {
                            field.clickActionListener.onClick(field);
                        } else {
                            alert.dismiss();
                        }
                    }
                });
                content.addView(button);
            }
        }
        // Only null suppresses the cancel button: an empty cancelText still adds a blank button.
        if (cancelText != null) {
            Button cancel = new Button(this);
            cancel.setText(cancelText);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alert.dismiss();
                }
            });
            content.addView(cancel);
        }

        alert.setContentView(content);
        // When cancelable is false, the back key and outside taps cannot close the alert, so the
        // buttons are the only way out.
        alert.setCancelable(cancelable);
        if (onDismiss != null) {
            // The listener runs on every close: a button, cancel, the back key or
            // dismissAlertDialog.
            alert.setOnDismissListener(d -> onDismiss.run());
        }
        // The alert is recorded before it is shown, so any later dismissAlertDialog call finds it.
        alertDialog = alert;
        alert.show();
    }

    public void showAlertDialog(String title, String header, String message, String cancelText,
                                java.util.List<FormField> buttons, boolean cancelable, Runnable onDismiss) {
        // The list is copied into an ArrayList for showAlert. Unlike showAlert, this method cannot
        // accept null buttons, because the ArrayList constructor throws on null.
        showAlert(title, header, message, cancelText, new ArrayList<>(buttons), cancelable, onDismiss);
    }

    public void dismissAlert(boolean animated) {
        // animated has no effect here; the alert closes at once.
        dismissAlertDialog();
    }

    /** Closes the alert, then calls callback.onDone(). */
    public void dismissAlert(boolean animated, ConfirmCallback callback) {
        dismissAlert(animated);
        // The alert, and with it its onDismiss runnable, is closed before onDone runs, so the
        // callback already sees no alert.
        if (callback != null) callback.onDone();
    }

    /** Closes the alert, then calls callback.onConfirmed(). */
    public void confirm(boolean animated, ConfirmCallback callback) {
        dismissAlert(animated);
        // As in dismissAlert, the alert is closed first. Only onConfirmed is called, never onDone.
        if (callback != null) callback.onConfirmed();
    }

    /*********************************************************************************************
     * Permission and activity results
     *********************************************************************************************/

    /** The listener gets the result of the next permission request. */
    public void setPermissionResultListener(PermissionResultListener listener) {
        permissionResultListener = listener;
    }

    public void setPermissionCallback(PermissionResultListener listener) {
        setPermissionResultListener(listener);
    }

    public boolean isRequestingPermissions() {
        // This reads permissionRequestPending, which is a separate flag from the two that
        // isPermissionBlocked checks.
        return permissionRequestPending;
    }

    /** True while a permission request is already in flight, so no second one is started. */
    public boolean isPermissionBlocked() {
        return permissionPending || permissionInProgress;
    }

    /** The listener gets the result of the next activity started for a result. */
    public void setActivityResultListener(ActivityResultListener listener) {
        activityResultListener = listener;
    }

    public void setOnActivityResultListener(ActivityResultListener listener) {
        setActivityResultListener(listener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The field is read into a local once, so a listener replaced during the call does not
        // change which listener receives this result.
        PermissionResultListener listener = permissionResultListener;
        if (listener != null) {
            listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The flag is cleared on every result, including a cancelled one, and before the listener
        // runs, so the listener already sees no external activity open.
        externalActivityOpen = false;
        ActivityResultListener listener = activityResultListener;
        if (listener != null) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }
}
