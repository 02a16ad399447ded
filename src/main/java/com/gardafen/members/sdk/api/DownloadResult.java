/*
 * Pairs a saved file with the server's content type and the FileExtension found for it, which is
 * null for types outside the enum. The enum maps each extension to one MIME type. Both lookups
 * lowercase their input and scan the values in declaration order, returning the first match or
 * null.
 */
package com.gardafen.members.sdk.api;

import java.io.File;
import java.util.Locale;

/** A file the server answered with instead of JSON, saved to the cache folder. */
public class DownloadResult {
    public final File file;
    public final String contentType;
    public final FileExtension extension;

    public DownloadResult(File file, String contentType) {
        this.file = file;
        this.contentType = contentType;
        // Worked out once here; for "text/plain" it stays null.
        this.extension = FileExtension.fromContentType(contentType);
    }

    /** The file extension for a content type (e.g. "application/pdf" gives "pdf"), or null when it is not supported. */
    public static String extensionFor(String contentType) {
        FileExtension extension = FileExtension.fromContentType(contentType);
        // Null and unknown types both give null, so callers need not check the content type first.
        return extension == null ? null : extension.extension;
    }

    /** The file types the app downloads and attaches, with their MIME types. */
    public enum FileExtension {
        /**
         * image/jpg and image/jpeg are separate entries: the first gives jpg, the second jpeg.
         */
        JPG("jpg", "image/jpg"),
        JPEG("jpeg", "image/jpeg"),
        PNG("png", "image/png"),
        GIF("gif", "image/gif"),
        PDF("pdf", "application/pdf"),
        DOC("doc", "application/msword"),
        DOCX("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
        XLS("xls", "application/vnd.ms-excel"),
        XLSX("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"),
        MP3("mp3", "audio/mpeg"),
        MP4("mp4", "video/mp4"),
        WAV("wav", "audio/wav"),
        M4A("m4a", "audio/mp4"),
        AAC("aac", "audio/aac");

        public final String extension;
        public final String mimeType;

        FileExtension(String extension, String mimeType) {
            this.extension = extension;
            this.mimeType = mimeType;
        }

        /** The extension without the dot, e.g. "pdf". */
        public String getValue() {
            return extension;
        }

        /** The MIME type of files with this extension, e.g. "application/pdf". */
        public String getMimeType() {
            return mimeType;
        }

        /** The value for an extension such as "pdf" (without the dot, any case), or null. */
        public static FileExtension fromExtension(String extension) {
            if (extension == null) return null;
            String wanted = extension.toLowerCase(Locale.US);
            // Only one leading dot is removed: ".PDF" becomes "pdf" and matches PDF, while "..pdf"
            // matches nothing.
            if (wanted.startsWith(".")) wanted = wanted.substring(1);
            for (FileExtension value : values()) {
                if (value.extension.equals(wanted)) return value;
            }
            return null;
        }

        /** The value for a content type such as "application/pdf; charset=..." , or null. */
        public static FileExtension fromContentType(String contentType) {
            if (contentType == null) return null;
            // Parameters after the first semicolon are dropped: "Application/PDF; charset=binary"
            // becomes "application/pdf" and gives PDF, and an empty type becomes "" and gives
            // null.
            String mime = contentType.split(";")[0].trim().toLowerCase(Locale.US);
            for (FileExtension value : values()) {
                if (value.mimeType.equals(mime)) return value;
            }
            return null;
        }

        /** Whether a body of this content type is a file to save rather than JSON. */
        public static boolean isSupported(String contentType) {
            // True exactly for the MIME types listed above, so any other body, JSON included, is
            // not treated as a file.
            return fromContentType(contentType) != null;
        }
    }
}
