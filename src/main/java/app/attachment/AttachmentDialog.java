/*
 * Builds and runs an attachment picker dialog, and provides stream and file helpers for the
 * attachments it yields. showAttachmentDialog fills a dialog owned by the activity with up to
 * three options (take photo, choose existing photo, choose file) and ties each to a caller
 * runnable; tapping an option runs that runnable and then calls activity.dismissAttachmentDialog.
 * The dialog is shown at once when camera and storage access are already granted; otherwise it is
 * shown from a PermissionResultListener after a permission request. MainActivity's
 * isAttachmentDialogShown flag is shared state that this code sets and clears around showing,
 * cancelling and permission results. The static helpers open a Photo as a stream (a direct file
 * read before Android 10, the content resolver otherwise, with jpg, jpeg and png recompressed to
 * JPEG), measure its size, and create timestamped temporary image files in a Pictures
 * subdirectory.
 */
package app.attachment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.MainActivity2;
import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.Photo;
import com.gardafen.members.sdk.views.TDTextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kotlin.Unit;

import org.json.JSONObject;

import app.util.ViewAccessibilityKt;
import app.util.ViewStyler;
import display.DensityUtils;
import fieldlayout.DefaultTypographyStyle;
import images.BitmapLoader;
import res.AppStrings;
import res.ColorRes;
import res.DrawableRes;
import res.IdRes;

public final class AttachmentDialog {

    /**
     * Static and mutable, so any assignment changes every later re-encode, including the sizes
     * fetchFileSize reports for images read through the resolver.
     */
    static int jpegQuality = 70;

    /**
     * Compresses the whole bitmap into memory at jpegQuality (0-100, 70 here) and returns a stream
     * over that byte copy, so the stream never touches the bitmap again.
     */
    public static InputStream bitmapToStream( Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // compress writes the whole encoded image into baos before toByteArray makes its own copy,
        // so for a moment memory holds the bitmap plus two copies of the JPEG bytes.
        bitmap.compress( Bitmap.CompressFormat.JPEG, jpegQuality, baos);
        return new ByteArrayInputStream(baos.toByteArray());
    }

    /**
     * Used only in TEXT mode. It builds a plain TextView with an icon at its start, accent text
     * that changes colour while pressed, and an accessibility role of Button, so it looks and
     * announces like a tappable option.
     */
    private static TextView createOptionView( Context context, int iconResId) {
        TextView view = new TextView(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.bottomMargin = DensityUtils.dpToPx(14);
        params.topMargin    = DensityUtils.dpToPx(14);
        params.gravity      = android.view.Gravity.CENTER_VERTICAL;
        view.setLayoutParams(params);

        int accent = ContextCompat.getColor(context, ColorRes.accent);
        ViewStyler.applyTypography(view, DefaultTypographyStyle.BODY);
        view.setTextColor(createColorStateList(accent));

        // The icon goes in the left slot and keeps its own intrinsic size; the other three slots
        // are cleared with 0.
        view.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
        view.setCompoundDrawablePadding(DensityUtils.dpToPx(10));
        ViewStyler.applyAccentColor(view, accent);
        // Screen readers would otherwise announce a plain text view; the block reports it as a
        // Button so the option reads as actionable.
        ViewAccessibilityKt.setAccessibilityBlock(view, (v, info) -> applyButtonRole(v, info));
        return view;
    }

    /**
     * ColorStateList returns the colour of the first state set that matches. Pressed is listed
     * first; the empty set matches every state and serves as the fallback, so swapping the two
     * entries would mean the pressed colour never shows.
     */
    private static ColorStateList createColorStateList(int accent) {
        int[][] states = {
                new int[]{android.R.attr.state_pressed},
                new int[]{}
        };
        int[] colors = {
                ColorUtils.pressedColor(accent),
                accent
        };
        return new ColorStateList(states, colors);
    }

    /**
     * RADIO builds the options with AppUtils.createRadioButton and, when the voice assistant is
     * on, uses the select-then-confirm flow; TEXT builds icon TextViews through createOptionView
     * that act on tap.
     */
    public enum  PickerMode {RADIO, TEXT}

    /**
     * Returns null only when external storage is mounted and the directory can be neither created
     * nor found; when storage is not mounted the path is still returned after logging.
     */
    private static File getPictureDirectory(Activity activity) {
        // The path is the public Pictures directory plus a subfolder named by the localized
        // pictureDirectoryName string.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                activity.getString(AppStrings.pictureDirectoryName));
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // mkdirs() returns false both on failure and when the directory already exists, so
            // exists() separates the two cases.
            if (!file.mkdirs()) {
                if (!file.exists()) {
                    TdLog.error(AttachmentDialog.class, "failed to create directory");
                    return null;
                }
            }
        } else {
            TdLog.error(AttachmentDialog.class, "External storage is not mounted READ/WRITE.");
        }
        return file;
    }

    /**
     * Callers must close the returned stream. Non-image files are passed through unchanged; jpg,
     * jpeg and png read through the resolver are decoded and recompressed, so their bytes differ
     * from the source.
     */
    public static InputStream openAttachmentStream(Context context, Photo photo) throws FileNotFoundException {
        InputStream stream;
        // A null pathTo falls through to the content resolver even on older releases, so photo.uri
        // must be set in that case.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && photo.pathTo != null) {
            // Before Android 10 the file path is read directly
            stream = new FileInputStream(new File(photo.pathTo));
        } else {
            // Otherwise read through the content resolver; images are re-encoded as JPEG
            ContentResolver resolver = context.getContentResolver();
            // The extension is only checked on this branch, so on releases before Android 10 with
            // a pathTo set, images come back as their raw file bytes rather than recompressed.
            if(isImageFile(photo))
                stream = reencodeAsJpeg(resolver.openInputStream(photo.uri));
            else
                 stream = resolver.openInputStream(photo.uri);
        }
        return stream;
    }

    public static String createImageFileName() {
        // Second resolution with the default locale, e.g. "20240131_142500" gives
        // "IMG_20240131_142500"; createTempFile appends a random part, so two calls in one second
        // still get distinct files.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "IMG_" + timeStamp;
        return imageFileName;
    }

    /**
     * createTempFile creates an empty file on disk, so every call leaves a file behind that the
     * caller must either fill or delete.
     */
    public static File createImageFile(Activity activity) throws IOException {
        File storageDir = getPictureDirectory(activity);
        // A null storageDir from getPictureDirectory makes createTempFile use the default
        // temporary directory.
        File image = File.createTempFile(createImageFileName(), ".JPG", storageDir);
        return image;
    }

    /**
     * available() is taken as the size, which for a FileInputStream or the in-memory JPEG stream
     * is the remaining byte count; for re-encoded images it is the size after recompression. Any
     * failure returns 0 and leaves photo.fileSize unchanged.
     */
    public static long fetchFileSize(Context context, Photo photo){
        // Stays 0 when any step throws, for example FileNotFoundException from the resolver or a
        // null extension reaching isImageFile.
        long fileSize = 0;
        try {
            // The opened stream is not closed here.
            photo.fileSize = openAttachmentStream( context, photo).available();
            fileSize = photo.fileSize;
        } catch (Exception e) {
            String uri = String.valueOf(photo.uri);
            TdLog.error(AttachmentDialog.class, "error getting file size for uri: " + uri);
        }
        return fileSize;
    }

    /**
     * Decides whether openAttachmentStream re-encodes a resolver stream; gif is not in the list,
     * so a GIF passes through unchanged even though the dialog lists GIF as accepted.
     */
    public static boolean isImageFile(Photo photo){
        // Throws if fileExtension or its value is null; the check is case-insensitive, so "JPG"
        // and "Png" count as images.
        String f = photo.fileExtension.getValue();
        return (f.equalsIgnoreCase("jpg")||f.equalsIgnoreCase("jpeg")||f.equalsIgnoreCase("png"));
    }



    public interface ResultCallback {
        void onResult(JSONObject resultJson);
    }


    /**
     * Builds the dialog and shows it only once the camera and storage permissions are settled: at
     * once when both are granted, otherwise from the permission result callback.
     * isAttachmentDialogShown is kept in step only when the activity is a MainActivity.
     */
    @SuppressLint("NewApi")
    public static void showAttachmentDialog(final MainActivity2 activity, final Runnable takePhotoRunnable, final Runnable chooseExistingPhotoRunnable, final Runnable chooseFileRunnable, String customAcceptedFileTypes, final PickerMode mode) {
        // Holds the formatted, not yet localized, file-types sentence for the upload layout.
        String localizedText ;
        // The activity owns the dialog, and its views are looked up by id, so the layout must
        // provide the message, title, cancel, options and confirm ids used below.
        final Dialog dialog = activity.getAttachmentDialog();
        final boolean mainActivityInstance =  activity instanceof MainActivity;
        if (mainActivityInstance)
            ((MainActivity) activity).isAttachmentDialogShown = true;
        // title begins as the message view and may later be repointed to the upload header before
        // the heading delegate is attached.
        TextView title = (TextView) dialog.findViewById(IdRes.attachmentDialogMessage);

        String s = "JPG, JPEG, PNG, GIF, PDF, DOCX, DOC, XLSX, XLS";
        String acceptableFileFormats = customAcceptedFileTypes;
        // Null or empty custom types fall back to the default list.
        if(customAcceptedFileTypes == null || customAcceptedFileTypes.isEmpty())
            acceptableFileFormats = s;

        s = "Acceptable file types: %s. 15 MB max per file.";
        // With null custom types this yields "Acceptable file types: JPG, JPEG, PNG, GIF, PDF,
        // DOCX, DOC, XLSX, XLS. 15 MB max per file."; the 15 MB figure is display text only and
        // nothing here checks sizes. The whole formatted sentence is later passed to localize, so
        // the text being localized changes with the file list.
        s = String.format(s, acceptableFileFormats);
        localizedText = s;
        // A non-null file runnable switches to the upload layout, with the header plus the file
        // types line; without it only the photo prompt is shown.
        if(chooseFileRunnable!=null)
        {
            TextView titleNew = (TextView) dialog.findViewById(IdRes.attachmentDialogTitle);
            titleNew.setVisibility(View.VISIBLE);
            // The cast requires the title's parent to be a LinearLayout; the params are changed in
            // place and set back so the centring takes effect.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleNew.getLayoutParams();
            params.gravity = Gravity.CENTER_HORIZONTAL;
            titleNew.setLayoutParams(params);

            s = "Upload attachments";
            s = GardafenSdk.Localizer.localize(s);
            titleNew.setText(s);

            title.setVisibility(View.VISIBLE);
            s = localizedText;
            s = GardafenSdk.Localizer.localize(s);
            title.setText(s);
            title.setTypeface(AppFonts.mediumFont().inLight().getTypeface());
            title.setGravity(Gravity.CENTER_HORIZONTAL);

            // The heading role goes to the upload title instead of the file types text
            title = titleNew;

        }else{

            s = "Add Existing Photo or Take New Photo";
            s = GardafenSdk.Localizer.localize(s);
            title.setText(s);
        }

        // Marks whichever view title now points to as a heading for accessibility services.
        ViewCompat.setAccessibilityDelegate(title, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setHeading(true);
            }
        });

        // The listener clears the MainActivity flag before dismissing, so the flag already reads
        // false while the dismissal runs.
        TDTextView cancel = (TDTextView) dialog.findViewById(IdRes.attachmentDialogCancel);
        s = "Cancel upload attachments";
        s = GardafenSdk.Localizer.localize(s);
        cancel.setAccessibilityText(s);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainActivityInstance)
                    ((MainActivity) activity).isAttachmentDialogShown = false;
                activity.dismissAttachmentDialog();
            }
        });

        // Options are added to this group only in the show paths near the end of the method, never
        // here, so the group receives them only once permissions are settled.
        final RadioGroup radioGroup = (RadioGroup) dialog.findViewById(IdRes.attachmentDialogOptions);
        // The same TextView references are reused by the permission callback, so each option must
        // be created here once and added to radioGroup only once.
        final TextView option1 = (mode == PickerMode.RADIO ? AppUtils.createRadioButton(activity) : createOptionView( activity, DrawableRes.takePhotoIcon));
        option1.setText(GardafenSdk.Localizer.localize("Take Photo"));
        final TextView option2 = (mode == PickerMode.RADIO ? AppUtils.createRadioButton(activity) : createOptionView(activity, DrawableRes.chooseExistingPhotoIcon));
        option2.setText(GardafenSdk.Localizer.localize("Choose Existing Photo"));
        final TextView option3 = (mode == PickerMode.RADIO ? AppUtils.createRadioButton(activity) : createOptionView(activity,  DrawableRes.chooseFileIcon));
        // Without a file runnable option3 stays blank and is never added to the group.
        if( chooseFileRunnable != null)
            option3.setText(GardafenSdk.Localizer.localize("Choose File"));

        // With a voice assistant and radio mode, a selection only reveals the confirm view, and
        // the action runs on confirm; elsewhere tapping an option acts immediately.
        if (GardafenSdk.isVoiceAssistantEnabled() && (mode == PickerMode.RADIO)) {
            // These casts are valid only because this branch requires RADIO mode; in TEXT mode the
            // options are plain TextViews.
            final RadioButton radio1 = (RadioButton) option1;
            final RadioButton radio2 = (RadioButton) option2;
            // The confirm view stays hidden until a radio is checked, and the chosen action runs
            // only when it is clicked.
            final TextView message = (TextView) dialog.findViewById(IdRes.attachmentDialogConfirm);

            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    updateVisibility(message, group, checkedId);
                }
            });

            message.setOnClickListener(new RadioOptionClickListener(radio1, takePhotoRunnable, radio2, chooseExistingPhotoRunnable, chooseFileRunnable, activity));
        } else {
            // An option without a runnable gets no click listener, and the show paths below also
            // skip adding it to the group.
            if (takePhotoRunnable != null)
                option1.setOnClickListener(lambdaView -> {
                           onTakePhotoClicked(takePhotoRunnable,  activity,  lambdaView);
                    });

            if (chooseExistingPhotoRunnable != null)
                option2.setOnClickListener(lambdaView -> {
                    onChooseExistingClicked( chooseExistingPhotoRunnable,  activity,  lambdaView);
                });

            if (chooseFileRunnable != null)
                option3.setOnClickListener(lambdaView -> {
                    onChooseFileClicked( chooseFileRunnable,  activity,  lambdaView);
                });
        }

        // checkSelfPermission on Activity needs API 23, hence the NewApi suppression.
        final boolean isWriteExternalStoragePermissionGranted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || (PackageManager.PERMISSION_GRANTED == activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        final boolean isCameraPermissionGranted = (PackageManager.PERMISSION_GRANTED == activity.checkSelfPermission(Manifest.permission.CAMERA));

        List<String> permissionRequestList = new ArrayList<String>();
        if (!isCameraPermissionGranted)
            permissionRequestList.add(Manifest.permission.CAMERA);
        if (!isWriteExternalStoragePermissionGranted)
            permissionRequestList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // An empty array here means both permissions are already held, which selects the
        // immediate-show branch below.
        String[] permissionsRequired = permissionRequestList.toArray(new String[permissionRequestList.size()]);

        final PermissionResultListener takePhotoPermissionListener = new PermissionResultListener() {
            @Override
            public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                // The flag is cleared first and set back to true only on the paths that show the
                // dialog, so after a storage denial it stays false.
                if (mainActivityInstance)
                    ((MainActivity) activity).isAttachmentDialogShown = false;

                switch (requestCode) {
                    // Must match the request code passed to requestPermissions below.
                    case 23456: {
                        // The current permission state is checked again instead of reading
                        // grantResults, so a permission held from before this request still
                        // counts.
                        boolean isWriteExternalStorageGranted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || PackageManager.PERMISSION_GRANTED == activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        boolean isCameraGranted = PackageManager.PERMISSION_GRANTED == activity.checkSelfPermission(Manifest.permission.CAMERA) ? true : false;

                        // When storage is denied only the error is shown: no options are added and
                        // the dialog is never displayed.
                        if (!isWriteExternalStorageGranted) {
                            String string = "Permission denial error";
                            string = GardafenSdk.Localizer.localize(string);
                            activity.showError(string);
                        } else {
                            // Without camera access Take Photo is left out, but the other options
                            // still appear.
                            if (!isCameraGranted) {
                                if (mainActivityInstance)
                                    ((MainActivity) activity).isAttachmentDialogShown = true;
                                if (chooseExistingPhotoRunnable != null)
                                    radioGroup.addView(option2);
                                if (chooseFileRunnable != null)
                                    radioGroup.addView(option3);
                                dialog.show();
                            } else {
                                if (mainActivityInstance)
                                    ((MainActivity) activity).isAttachmentDialogShown = true;
                                if (takePhotoRunnable != null)
                                    radioGroup.addView(option1);
                                if (chooseExistingPhotoRunnable != null)
                                    radioGroup.addView(option2);
                                if (chooseFileRunnable != null)
                                    radioGroup.addView(option3);
                                dialog.show();
                            }
                        }
                    }
                    break;

                    default:
                        break;
                }
            }
        };

            // Nothing to request, so the dialog is filled and shown straight away.
            if (permissionsRequired.length == 0) {
                if (mainActivityInstance)
                    ((MainActivity) activity).isAttachmentDialogShown = true;

                if (takePhotoRunnable != null)
                    radioGroup.addView(option1);
                if (chooseExistingPhotoRunnable != null)
                    radioGroup.addView(option2);
                if (chooseFileRunnable != null)
                    radioGroup.addView(option3);
                dialog.show();

            } else {
                // The flag is set while the request is still pending, before the dialog is
                // actually shown.
                if (mainActivityInstance)
                    ((MainActivity) activity).isAttachmentDialogShown = true;

                // The listener must be set before requesting, or the result would arrive with no
                // handler.
                activity.setPermissionResultListener(takePhotoPermissionListener);
                // 23456 must match the case in takePhotoPermissionListener; any other code would
                // fall into the default case, and the dialog would never be shown.
                activity.requestPermissions(permissionsRequired,
                        23456);
            }
        }

        /**
         * Returns Unit because setAccessibilityBlock takes a Kotlin function; the only change is
         * to report the Button class name.
         */
        private static Unit applyButtonRole(View v, AccessibilityNodeInfoCompat info) {
            info.setClassName(Button.class.getName());
            return Unit.INSTANCE;
        }

        /**
         * Driven by the radio group's check-change listener, so the confirm view appears with the
         * first selection and hides again if the selection is cleared.
         */
        private static void updateVisibility( TextView message,  RadioGroup group,  int checkedId) {
            // -1 is the RadioGroup value for no selection.
            if (checkedId != -1) {
                message.setVisibility(View.VISIBLE);
            } else {
                message.setVisibility(View.GONE);
            }
        }

        /**
         * Public entry point that passes its arguments unchanged to onRadioOptionClicked.
         */
        public static void onRadioClicked(final RadioButton radio1, final Runnable takePhotoRunnable,  final RadioButton radio2,  final Runnable chooseExistingPhotoRunnable,
                final Runnable chooseFileRunnable, final MainActivity2 activity, final View v) {
            onRadioOptionClicked( radio1,  takePhotoRunnable,  radio2,  chooseExistingPhotoRunnable, chooseFileRunnable,  activity,  v);
    }

        private static void onRadioOptionClicked(final RadioButton radio1, final Runnable takePhotoRunnable,  final RadioButton radio2,  final Runnable chooseExistingPhotoRunnable,
         final Runnable chooseFileRunnable, final MainActivity2 activity, final View v) {
        // Neither photo radio checked means the file option, even when nothing at all is selected.
        if (radio1.isChecked()) {
            if (takePhotoRunnable != null)
                takePhotoRunnable.run();
        } else if (radio2.isChecked()) {
            if (chooseExistingPhotoRunnable != null)
                chooseExistingPhotoRunnable.run();
        }else{
            if (chooseFileRunnable != null)
                chooseFileRunnable.run();
        }
        // The dialog is dismissed after running the chosen action, even when its runnable was
        // null.
        activity.dismissAttachmentDialog();
    }

        private static void onTakePhotoClicked( Runnable takePhotoRunnable,  MainActivity2 activity,  View lambdaView) {
            // Registered only when this runnable is non-null, so no check is needed here.
            takePhotoRunnable.run();
            activity.dismissAttachmentDialog();
        }

        /**
         * Like onTakePhotoClicked, this is registered only when its runnable is non-null, and it
         * dismisses the dialog after the runnable returns.
         */
        private static void onChooseExistingClicked( Runnable chooseExistingPhotoRunnable,  MainActivity2 activity,  View lambdaView) {
            chooseExistingPhotoRunnable.run();
            activity.dismissAttachmentDialog();
        }

        /**
         * Runs the file picker runnable when present and then dismisses the dialog whether or not
         * anything ran.
         */
        private static void onChooseFileClicked( Runnable chooseFileRunnable,  MainActivity2 activity,  View lambdaView) {
            if (chooseFileRunnable != null)
                chooseFileRunnable.run();
            activity.dismissAttachmentDialog();
        }

        /**
         * The result is always JPEG, which has no alpha channel, so transparent areas in a PNG
         * source do not survive the re-encode.
         */
        public static InputStream reencodeAsJpeg(InputStream inputStream) {
            // Decodes the full image into memory before recompressing at jpegQuality.
            Bitmap bitmap = BitmapLoader.decode(inputStream);
            return bitmapToStream( bitmap);
        }

    }
