/*
 * OkHttp request body that reads a photo through AttachmentDialog each time it is written and
 * copies it to the sink in 8192-byte chunks. contentType picks the MIME type from the photo's file
 * extension, and writeTo can count the bytes for a Listener.
 */
package com.gardafen.members.sdk.data;

import android.content.Context;

import com.gardafen.members.sdk.api.DownloadResult;

import java.io.IOException;
import java.io.InputStream;

import app.attachment.AttachmentDialog;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

/**
 * The body of a photo upload (ApiClient.makeMultiPartApiCall): streams the photo's bytes as
 * AttachmentDialog.openAttachmentStream gives them (images re-encoded as JPEG from Android 10 on)
 * and reports the progress to a listener.
 */
public class VideoCallCallbacks extends RequestBody {
    private static final int BUFFER_SIZE = 8192;

    /** Told how far an upload has got. */
    public interface Listener {
        /**
         * @param bytesWritten the bytes sent so far
         * @param totalBytes   the photo's size as far as it is known, 0 when it is not
         */
        void onProgress(long bytesWritten, long totalBytes);
    }

    private final Context context;
    private final Photo photo;
    private final Listener listener;

    public VideoCallCallbacks(Context context, Photo photo, Listener listener) {
        this.context = context;
        this.photo = photo;
        this.listener = listener;
    }

    /** JPEG for images (they are sent re-encoded), the type's own MIME type for documents, else octet-stream. */
    @Override
    public MediaType contentType() {
        DownloadResult.FileExtension extension = photo.getFileExtension(context);
        if (extension == null) return MediaType.parse("application/octet-stream");
        switch (extension) {
            case JPG:
            case JPEG:
            case PNG:
                return MediaType.parse("image/jpeg");
            default:
                return MediaType.parse(extension.mimeType);
        }
    }

    /** Unknown ahead of time (a re-encoded image has another size than its file), so the body is sent chunked. */
    @Override
    public long contentLength() {
        return -1;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // A non-positive size counts as unknown, and the size is looked up only when a listener
        // will use it.
        long total = photo.fileSize > 0 ? photo.fileSize : 0;
        if (total == 0 && listener != null) {
            total = AttachmentDialog.fetchFileSize(context, photo);
        }
        long written = 0;
        // Each call opens a fresh stream and resets the count, so a body written again starts
        // over. Try-with-resources closes the stream even when the sink fails.
        try (InputStream in = AttachmentDialog.openAttachmentStream(context, photo)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                sink.write(buffer, 0, read);
                written += read;
                // Called once per read. For example, 20000 bytes read in full 8192-byte chunks
                // report 8192, 16384 and 20000. written can end apart from total, since the stream
                // need not match the file's size.
                if (listener != null) listener.onProgress(written, total);
            }
        }
    }
}
