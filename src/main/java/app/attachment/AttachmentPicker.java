/*
 * Lets the user attach a file in one of three ways: take a camera photo, pick a gallery image, or
 * pick a document through the system chooser. Each result is wrapped in a Photo and passed to the
 * ResultCallback. showOptions must run first, because it stores the PickerOptions that the
 * document picker later reads and hands the enabled launchers to AttachmentDialog. Each launcher
 * starts an external activity with its own request code and installs a result listener on the
 * MainActivity that checks for that code. The externalActivityOpen flag on the activity is set
 * when an external screen opens and cleared again in each result handler. loadPreview is a static
 * helper that shows a type icon or a scaled image for a chosen attachment.
 */
package app.attachment;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.widget.ImageView;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.api.DownloadResult;
import com.gardafen.members.sdk.data.Photo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import images.BitmapLoader;
import res.DrawableRes;

/**
 * Zentrale Helferklasse für das Auswählen von Dateien:
 * - Öffnet je nach ausgelöster Aktion die Kamera über einen entsprechenden
 *   Intent oder startet den Datei-Auswahl-Dialog
 * - Reagiert auf die Rückgabe und versendet ein {@link Photo} über den
 *   mitgegebenen {@link ResultCallback}
 * - Lädt Dateivorschau (z.B.Icon für das Dateiformat oder die Photovorschau)
 *   in eine ImageView
 * - Präsentiert Alerts mit den verfügbaren Buttons zum Auswählen einer
 *   Document/Photo
 */
public class AttachmentPicker {

    public interface ResultCallback {
        void onFileSelected(Photo attachment);
    }

    /**
     * Gets type mismatches of a picked document; with the two-argument constructor this is null,
     * so a rejected document is then dropped without a report.
     */
    public interface ErrorHandler {
        enum PickerError {
            UNSUPPORTED_FILE_TYPE,
        }
        void report(PickerError error);
    }

    private MainActivity activity;
    private ResultCallback callback;
    private ErrorHandler errorHandler;
    /**
     * Only takePhotoToFile sets this, to the camera file's absolute path; submitPhoto copies it
     * into the Photo and then resets it to null.
     */
    private String pendingPhotoPath;

    /**
     * Stays null until showOptions runs, so launchDocumentPicker must only be reached after
     * showOptions.
     */
    private PickerOptions options = null;

    /**
     * Immutable set of enabled actions plus the allowed extensions; the constructor copies the
     * given list, so later changes to the caller's list have no effect.
     */
    public static class PickerOptions {
        private final boolean takePhotoEnabled;
        private final boolean pickImageEnabled;
        private final boolean pickFileEnabled;

        private final ArrayList<String> extensions = new ArrayList<>();

        public PickerOptions(boolean takePhotoEnabled, boolean pickImageEnabled, boolean pickFileEnabled,
                             List<String> extensions) {
            this.takePhotoEnabled = takePhotoEnabled;
            this.pickImageEnabled = pickImageEnabled;
            this.pickFileEnabled = pickFileEnabled;
            if (extensions != null) {
                this.extensions.addAll(extensions);
            }
        }

        /**
         * Joins the extensions in upper case with ", " between them, for example ["pdf", "jpg"]
         * gives "PDF, JPG"; an empty list gives an empty string.
         */
        public String getExtensionsText() {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < extensions.size(); i++) {
                builder.append(extensions.get(i).toUpperCase());
                if (i != extensions.size() - 1) {
                    builder.append(", ");
                }
            }
            return builder.toString();
        }

        /**
         * Returns the internal list itself, so callers can change the options' extensions through
         * it.
         */
        public ArrayList<String> getExtensions() {
            return extensions;
        }

        public boolean isTakePhotoEnabled() {
            return takePhotoEnabled;
        }

        public boolean isPickFileEnabled() {
            return pickFileEnabled;
        }

        public boolean isPickImageEnabled() {
            return pickImageEnabled;
        }
    }

    public interface OptionsProvider {
        PickerOptions getOptions();
    }

    public AttachmentPicker(MainActivity activity, ResultCallback callback) {
        this(activity, callback, null);
    }

    public AttachmentPicker(MainActivity activity, ResultCallback callback, ErrorHandler errorHandler) {
        this.activity = activity;
        this.callback = callback;
        this.errorHandler = errorHandler;
    }

    /**
     * Zeigt einen Alertdialog mit allen Optionen zum hochladen von Dateien/Bildern an
     */
    public void showRadioOptions(boolean includeVideo, boolean isDarkTheme) {
        // Photo and gallery are enabled only when isDarkTheme is false, the document picker only
        // when includeVideo is true, and no extension filter is given, so launchDocumentPicker
        // falls back to all types.
        showOptions(new PickerOptions(!isDarkTheme, !isDarkTheme, includeVideo, null),
                AttachmentDialog.PickerMode.RADIO);
    }

    /**
     * Startet den in Android eingebauten Datei-Auswahl-Dialog (per Intent) und reagiert
     * auf die Rückgabe (Datei ausgewählt).
     */
    private void launchDocumentPicker() {
        if (activity != null) {
            activity.externalActivityOpen = true;
        }
        // Zulässige Dateierweiterungen angeben
        List<String> extensions = options.getExtensions();
        StringBuilder mimeTypes = new StringBuilder();
        List<DownloadResult.FileExtension> fileExtensions = new ArrayList<>();
        for (int i = 0; i < extensions.size(); i++) {
            String extension = extensions.get(i);
            // Extensions are lowercased before lookup; entries for which fromExtension returns
            // null are skipped entirely.
            DownloadResult.FileExtension enumValue = DownloadResult.FileExtension.fromExtension(extension.toLowerCase());
            if (enumValue != null) {
                // Audio-Typen nur ausschließen, wenn beide Prüfungen zutreffen
                if (!MediaHelper.isAudioExcluded()
                        || !MediaHelper.isAudioExcludedFor(activity)
                        || !enumValue.getMimeType().contains("audio")) {
                    // A "|" goes before every accepted type except the first.
                    fileExtensions.add(enumValue);
                    if (fileExtensions.size() > 1) {
                        mimeTypes.append("|");
                    }
                    mimeTypes.append(enumValue.getMimeType());
                }
            }
        }
        // Reached when no option extension matched a known FileExtension, including when the
        // option list is empty.
        if (fileExtensions.isEmpty()) {
            // Ohne passende Erweiterungen alle Dateitypen zulassen, ggf. ohne Audio
            if (MediaHelper.isAudioExcludedFor(activity) || MediaHelper.isAudioExcluded()) {
                List<DownloadResult.FileExtension> all = Arrays.asList(DownloadResult.FileExtension.values());
                for (int i = 0; i < all.size(); i++) {
                    DownloadResult.FileExtension extension = all.get(i);
                    if (!extension.getMimeType().contains("audio")) {
                        fileExtensions.add(extension);
                        if (fileExtensions.size() > 1) {
                            mimeTypes.append("|");
                        }
                        mimeTypes.append(extension.getMimeType());
                    }
                }
            } else {
                fileExtensions.addAll(Arrays.asList(DownloadResult.FileExtension.values()));
                mimeTypes.append("*/*");
            }
        }
        // The same accepted types also go into EXTRA_MIME_TYPES as an array; for example, with two
        // accepted types A and B, setType gets "A|B" and the array holds {A, B}.
        String[] mimeTypeArray = new String[fileExtensions.size()];
        for (int i = 0; i < mimeTypeArray.length; i++) {
            mimeTypeArray[i] = fileExtensions.get(i).getMimeType();
        }

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeTypes.toString());
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypeArray);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        activity.startActivityForResult(intent, 33334);

        // The captured fileExtensions list is what onDocumentResult later checks the picked file
        // against.
        activity.setActivityResultListener((requestCode, resultCode, data)
                -> onDocumentResult(fileExtensions, requestCode, resultCode, data));
    }

    /**
     * Startet den in Android eingebauten Datei-Auswahl-Dialog (per Intent) und reagiert
     * auf die Rückgabe (Bild ausgewählt).
     */
    private void launchGalleryPicker() {
        if (activity != null) {
            activity.externalActivityOpen = true;
        }
        Intent getPhotoIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        getPhotoIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        // The listener installed next only acts on request code 33331 with RESULT_OK and non-null
        // data.
        activity.startActivityForResult(getPhotoIntent, 33331);
        activity.setActivityResultListener((requestCode, resultCode, data) -> onGalleryResult(requestCode, resultCode, data));
    }

    /**
     * Ermittelt die Dateierweiterung eines Uri-Objektes
     */
    private static String getFileExtension(Context context, Uri uri) {
        // Takes everything after the last dot, or the whole name if there is none; for example
        // "scan.final.pdf" gives "pdf", and "README" gives "README".
        String fileName = AttachmentPicker.getFileName(context, uri);
        return fileName.substring(fileName.lastIndexOf(".") + 1);
    }

    /**
     * Ermittelt den Dateinamen eines Uri-Objektes
     */
    public static String getFileName(Context context, Uri uri) {
        String result = null;
        // For content URIs the provider's display name is used; any other scheme, or a cursor with
        // no row, falls back to the last path segment of the URI.
        if (uri.getScheme().equals("content")) {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst())
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1)
                result = result.substring(cut + 1);
        }
        return result;
    }

    /**
     * Callback für die Rückgabe des Dialogs für das Auswählen einer Datei.
     * Reagiert auf die Rückgabe (Datei wurde ausgewählt) und versendet eine
     * Attachment-Instanz, falls die Datei gültig ist.
     */
    private void onDocumentResult(List<DownloadResult.FileExtension> fileExtensions, int requestCode,
                                  int resultCode, Intent data) {
        if (activity != null) {
            activity.externalActivityOpen = false;
        }
        if (33334 == requestCode) {
            // A cancelled pick or a missing intent delivers nothing to the callback and nothing to
            // the error handler.
            if (Activity.RESULT_OK == resultCode && null != data) {
                String authenticationToken = MediaHelper
                        .getPathFromIntent(activity, data);
                Photo photo = new Photo(authenticationToken, "", null);
                photo.uri = data.getData();
                photo.uploadFilename = getFileName(activity, photo.uri);
                String fileExtensionString = getFileExtension(activity, photo.uri);
                photo.fileExtension = Photo.getExtensionFromString(fileExtensionString);
                // The extension comes from the display name, so a file whose name does not end in
                // an accepted extension is rejected even if its content would match.
                if (!fileExtensions.contains(photo.fileExtension)) {
                    // Versucht eine nicht zugelassene Datei hochzuladen
                    if (errorHandler != null) {
                        errorHandler.report(ErrorHandler.PickerError.UNSUPPORTED_FILE_TYPE);
                    }
                } else {
                    callback.onFileSelected(photo);
                }
            }
        }
    }

    /**
     * Callback für die Rückgabe des Dialogs für das Auswählen eines Bildes.
     * Reagiert auf die Rückgabe (Bild wurde ausgewählt) und versendet eine
     * Attachment-Instanz.
     */
    private void onGalleryResult(int requestCode, int resultCode, Intent dataIntent) {
        if (activity != null) {
            activity.externalActivityOpen = false;
        }
        if (33331 == requestCode
                && Activity.RESULT_OK == resultCode && null != dataIntent) {
            String encodedAuthToken = MediaHelper
                    .getPathFromIntent(activity, dataIntent);
            Photo attachment = new Photo(encodedAuthToken, "", null);
            attachment.uri = dataIntent.getData();
            attachment.uploadFilename = getFileName(activity, attachment.uri);
            // The extension is set to JPG without inspecting the picked image's name or type.
            attachment.fileExtension = DownloadResult.FileExtension.JPG;
            callback.onFileSelected(attachment);
        }
    }

    /**
     * Callback für die Rückgabe der Kamera (Foto wurde aufgenommen).
     * Öffnet die Datei und versendet ein Attachment.
     */
    private void onPhotoResult(Uri photoFileUri, String fileName,
                               int requestCode, int resultCode, Intent data) {
        activity.externalActivityOpen = false;
        TdLog.info(this, "takePhotoIntent, resultCode: " + resultCode);
        // The intent data is not read, because the camera writes the image to the EXTRA_OUTPUT URI
        // fixed in launchCamera; here only the result code matters.
        if (33332 == requestCode && Activity.RESULT_OK == resultCode) {
            submitPhoto(photoFileUri, fileName);
        }
    }

    /**
     * Erstellt eine Attachment-Instanz aus dem aufgenommenen Foto und übergibt
     * sie dem Callback.
     */
    private void submitPhoto(Uri photoFileUri, String fileName) {
        Photo attachment = new Photo(pendingPhotoPath, "", null);
        attachment.uri = photoFileUri;
        attachment.uploadFilename = fileName;
        attachment.fileExtension = DownloadResult.FileExtension.JPG;
        callback.onFileSelected(attachment);
        pendingPhotoPath = null;
    }

    /**
     * Lädt ein für den Dateityp passendes Vorschaubild in die entsprechende ImageView
     */
    public static boolean loadPreview(Context context, int availableWidth, ImageView imageView,
                                      Uri uri, String pathString) {
        // The extension comes from the file name behind the URI, so the chosen icon or decoder
        // depends only on that name.
        DownloadResult.FileExtension extension =
                Photo.getExtensionFromString(getFileExtension(context, uri));
        if (extension == DownloadResult.FileExtension.PDF) {
            imageView.setImageResource(DrawableRes.ic_file_pdf);
            return true;
        } else if (extension == DownloadResult.FileExtension.DOC
                || extension == DownloadResult.FileExtension.DOCX) {
            imageView.setImageResource(DrawableRes.ic_file_doc);
            return true;
        } else if (extension == DownloadResult.FileExtension.XLS
                || extension == DownloadResult.FileExtension.XLSX) {
            imageView.setImageResource(DrawableRes.ic_file_xls);
            return true;
        } else if (extension == DownloadResult.FileExtension.MP3
                || extension == DownloadResult.FileExtension.MP4
                || extension == DownloadResult.FileExtension.WAV
                || extension == DownloadResult.FileExtension.M4A
                || extension == DownloadResult.FileExtension.AAC) {
            imageView.setImageResource(DrawableRes.ic_file_audio);
            return true;
        } else {
            if (extension == DownloadResult.FileExtension.JPG
                    || extension == DownloadResult.FileExtension.JPEG
                    || extension == DownloadResult.FileExtension.PNG
                    || extension == DownloadResult.FileExtension.GIF) {
                Bitmap bitmap;
                ExifInterface exif;

                // Ab Android 10 (API 29) über die Uri laden, sonst über den Pfad, falls vorhanden
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    bitmap = BitmapUtils.decodeBitmap(context, uri);
                    exif = BitmapUtils.readExif(context, uri);
                } else if (fileExists(pathString)) {
                    bitmap = BitmapUtils.decodeBitmapFromPath(context, pathString);
                    exif = BitmapUtils.readExifFromPath(pathString);
                } else {
                    try {
                        ContentResolver contentResolver = context.getContentResolver();
                        InputStream input = contentResolver.openInputStream(uri);
                        bitmap = BitmapLoader.decodeStream(input);
                    } catch (Exception e) {
                        // A failure to open or decode the stream is reported as false, with
                        // nothing set on the ImageView.
                        return false;
                    }
                    exif = BitmapUtils.readExif(context, uri);
                }

                // The result of showBitmap becomes the method's result; all icon branches return
                // true.
                return BitmapUtils
                        .showBitmap(availableWidth, bitmap, exif, imageView);
            }
        }
        // Reached by any extension not listed above, including a name with no recognised
        // extension.
        imageView.setImageResource(DrawableRes.ic_file_generic);
        return true;
    }

    /**
     * Startet den in Android eingebauten Kamera-Dialog (per Intent)
     * Je nach Android-Version wird der dafür vorgesehene Ordner verwendet bzw. mit
     * {@link FileProvider} eine Datei-URI definiert, in dem die Fotos gespeichert werden.
     */
    private void takePhoto() {
        // From API 29 the photo goes into a new MediaStore entry; below that it goes into a
        // private file shared through FileProvider.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            takePhotoToMediaStore();
        } else {
            takePhotoToFile();
        }
    }

    private void takePhotoToFile() {
        try {
            File photoFile = AttachmentDialog.createImageFile(activity);
            pendingPhotoPath = photoFile.getAbsolutePath();

            // The authority is the package name plus a fixed suffix and must match a FileProvider
            // declared for the app, or getUriForFile throws and only an error is logged.
            Uri photoFileUri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".teladocpicturesprovider", photoFile);
            launchCamera(photoFileUri, photoFile.getName());
        } catch (Exception e) {
            TdLog.error(this, "error setting temp photo file: " + e.getMessage());
        }
    }

    private void launchCamera(Uri photoFileUri, String fileName) {
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The flag is set before the resolve check, so it stays true if no camera app is found.
        activity.externalActivityOpen = true;

        if (takePhotoIntent.resolveActivity(activity.getPackageManager()) == null) {
            TdLog.error(this, "takePictureIntent activity not resolved");
            return;
        }

        // Uri der temporären Datei des Photos mitgeben
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoFileUri);
        activity.startActivityForResult(takePhotoIntent, 33332);

        // The URI and file name are captured so that onPhotoResult can build the Photo without
        // reading the returned intent.
        activity.setActivityResultListener((requestCode, resultCode, data)
                -> onPhotoResult(photoFileUri, fileName, requestCode, resultCode, data));
    }

    private void takePhotoToMediaStore() {
        ContentValues values = new ContentValues();
        String photoFileName = AttachmentDialog.createImageFileName() + ".JPG";
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // The entry is inserted as pending and then switched to 0 below, once a writable
        // descriptor has been opened on it.
        values.put(MediaStore.Images.Media.IS_PENDING, 1); // mark as pending
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.DISPLAY_NAME, photoFileName);

        ContentResolver contentResolver = activity.getContentResolver();
        Uri photoUri = contentResolver.insert(
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
        TdLog.info(this, "photoUri: " + photoUri);
        if (photoUri == null) {
            TdLog.error(this, "photoUri null");
            // A failed insert only logs, and the camera is not started.
            return;
        }
        // The descriptor is opened in write mode only to make sure the entry can be written, and
        // is closed by try-with-resources after launchCamera returns.
        try (ParcelFileDescriptor fd = contentResolver.openFileDescriptor(photoUri, "w", null)) {
            values.clear();
            values.put(MediaStore.Images.Media.IS_PENDING, 0); // setting temp file finished
            contentResolver.update(photoUri, values, null, null);
            launchCamera(photoUri, photoFileName);
        } catch (IOException e) {
            TdLog.error(this, "error opening file descriptor: " + e.getMessage());
        }
    }

    public void showOptions(PickerOptions options, AttachmentDialog.PickerMode mode) {
        this.options = options;
        boolean takePhotoEnabled = options.isTakePhotoEnabled();
        boolean pickFileEnabled = options.isPickFileEnabled();
        boolean pickImageEnabled = options.isPickImageEnabled();
        // Each disabled action is passed as null instead of its launcher; the extensions text is
        // passed whether or not document picking is enabled.
        AttachmentDialog.showAttachmentDialog(activity,
                takePhotoEnabled ? this::takePhoto : null,
                pickImageEnabled ? this::launchGalleryPicker : null,
                pickFileEnabled ? this::launchDocumentPicker : null,
                options.getExtensionsText(),
                mode);
    }

    private static boolean fileExists(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        return file.exists();
    }
}
