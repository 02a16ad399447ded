/*
 * Tracks a file the member picked or took until it is uploaded, and works out its name and type.
 * getFileName picks the name from the upload name, then the path, then the uri, querying the
 * content provider only when a context is given. getFileExtension and getFileNameWithoutExtension
 * both split that name at its last dot. The other fields are set after construction by the picking
 * and upload code.
 */
package com.gardafen.members.sdk.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.gardafen.members.sdk.api.DownloadResult;

import java.io.File;

/**
 * A photo or document the member picked or took, on its way to an upload: where it lies (a file
 * path before Android 10, else the content uri), its title and uuid, the name and type it is
 * uploaded under, and, for fields that send it inline, its Base64 text.
 */
public class Photo {
    /** The file's path, when it is known. */
    public String pathTo;
    /** The title (description) the member gave it. */
    public String title;
    /** The id the photo is known by in its field and in the upload request's tag. */
    public String uuid;
    public Uri uri;
    /** The file name sent with the upload. */
    public String uploadFilename = "";
    public DownloadResult.FileExtension fileExtension;
    /** The size in bytes, once AttachmentDialog.fetchFileSize has read it. */
    public long fileSize;
    /** The attachment type the member chose (ref_attachment_type_cd). */
    public String type;
    /** The file as Base64 text, for fields marked TDFieldOptionSendBase64. */
    public String base64;
    /** The hash of base64, used to find the photo a new one replaces. */
    public int base64hashCode;

    /**
     * Only the path, title and uuid are set here; uri, fileExtension, size and Base64 data stay
     * unset until assigned.
     */
    public Photo(String pathTo, String title, String uuid) {
        this.pathTo = pathTo;
        this.title = title;
        this.uuid = uuid;
    }

    /** The file type for an extension such as "pdf" or ".JPG", or null when it is not one the app handles. */
    public static DownloadResult.FileExtension getExtensionFromString(String extension) {
        return DownloadResult.FileExtension.fromExtension(extension);
    }

    /**
     * The photo's file type: the one set when it was picked, else the one its file name ends
     * with (read from the uri, the path or the upload name); null when none is known.
     */
    public DownloadResult.FileExtension getFileExtension(Context context) {
        // A type set when the file was picked wins over anything read from the name.
        if (fileExtension != null) return fileExtension;
        String name = getFileName(context);
        if (name == null) return null;
        int dot = name.lastIndexOf('.');
        // Uses the text after the last dot, e.g. "scan.PDF" passes "PDF"; a name without a dot,
        // such as "README", gives null.
        return dot < 0 ? null : getExtensionFromString(name.substring(dot + 1));
    }

    /** The file's name without its extension (e.g. "scan" for "scan.pdf"), or null when no name is known. */
    public String getFileNameWithoutExtension() {
        // Passes no context, so a uri-only photo falls back to the uri's last path segment instead
        // of the provider's display name.
        String name = getFileName(null);
        if (name == null) return null;
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name that starts with a dot whole, e.g. ".profile"; "scan.pdf" gives
        // "scan".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private String getFileName(Context context) {
        // The order matters: a non-empty upload name beats the path's last component, which beats
        // anything from the uri.
        if (uploadFilename != null && !uploadFilename.isEmpty()) return uploadFilename;
        if (pathTo != null && !pathTo.isEmpty()) return new File(pathTo).getName();
        if (uri != null) {
            // Without a context the provider is not queried and the name comes from the uri's last
            // path segment.
            String name = context != null ? displayName(context, uri) : null;
            return name != null ? name : uri.getLastPathSegment();
        }
        return null;
    }

    /** The name a content uri's provider shows for it, or null. */
    private static String displayName(Context context, Uri uri) {
        // Only content uris are queried; other schemes, such as file, give null here and fall back
        // to the last path segment.
        if (!"content".equals(uri.getScheme())) return null;
        // try-with-resources closes the cursor on every path, including the early return.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            // Takes DISPLAY_NAME from the first row, the only column requested; a null cursor or
            // an empty result gives null.
            if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
        } catch (Exception e) {
        }
        // Reached when there is no row or the query threw, so a failing provider gives null and no
        // error reaches the caller.
        return null;
    }
}
