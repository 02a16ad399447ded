/*
 * Loads images into ImageViews. loadImage first tries an app drawable with the given name and
 * otherwise hands the name to load as a url. load serves from an in-memory LRU cache or fetches on
 * a pool thread, then applies the result and the callback on the main thread. The client, pool,
 * handler and cache are shared by all callers.
 */
package images

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.widget.ImageView
import app.attachment.AppUtils
import app.attachment.TdLog
import com.gardafen.members.sdk.api.ApiClient
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.Executors

/**
 * Loads images into views: a drawable of the app by name, or a remote url fetched off the main
 * thread (secure urls carry the API request token) and kept in a small memory cache.
 */
object ImageLoader {

    /**
     * One client is reused for every fetch.
     */
    private val client = OkHttpClient()
    /**
     * Two threads, so at most two fetches run at once and further ones queue.
     */
    private val executor = Executors.newFixedThreadPool(2)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The cache is sized in bytes: 8 MiB holds two 1000×1000 ARGB_8888 bitmaps (4,000,000 bytes
     * each), and adding a third evicts the least recently used.
     */
    private val cache = object : LruCache<String, Bitmap>(8 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    /** Loads the url into the view; the callback hears the result on the main thread. */
    @JvmStatic
    fun load(
        activity: Context,
        url: String?,
        view: ImageView,
        callback: ImageCallback?,
        isSecure: Boolean
    ) {
        // The error is reported at once on the calling thread.
        if (url.isNullOrEmpty()) {
            callback?.onError()
            return
        }
        // A cache hit is applied on the calling thread; the callback is on the main thread only if
        // load was called there.
        cache.get(url)?.let { cached ->
            view.setImageBitmap(cached)
            callback?.onLoaded(cached)
            return
        }
        executor.execute {
            val bitmap = fetch(url, isSecure)
            mainHandler.post {
                // If the activity is finishing or destroyed, the result is dropped: no callback
                // fires and nothing is cached.
                if (activity is Activity && (activity.isFinishing || activity.isDestroyed)) {
                    return@post
                }
                if (bitmap != null) {
                    // Only decoded bitmaps are cached, keyed by the raw url; secure and non-secure
                    // loads of one url share an entry.
                    cache.put(url, bitmap)
                    view.setImageBitmap(bitmap)
                    callback?.onLoaded(bitmap)
                } else {
                    callback?.onError()
                }
            }
        }
    }

    /**
     * Loads an image named by the server: a drawable of the app when one has that name, else a
     * remote url. Avatars are drawn cropped to fill their view.
     */
    @JvmStatic
    @JvmOverloads
    fun loadImage(
        activity: Context,
        imageName: String?,
        view: ImageView,
        callback: ImageCallback?,
        isSecure: Boolean = false,
        isAvatar: Boolean = false
    ) {
        if (isAvatar) {
            // Set before loading, so it also applies to drawables and cache hits.
            view.scaleType = ImageView.ScaleType.CENTER_CROP
        }
        val resId = AppUtils.getDrawableId(activity, imageName)
        // An id of 0 is taken to mean the app has no drawable by that name.
        if (resId != 0) {
            view.setImageResource(resId)
            // The resource is decoded a second time only so the callback gets a bitmap.
            callback?.onLoaded(BitmapFactory.decodeResource(activity.resources, resId))
            return
        }
        // Any name that is not a drawable, including null, goes to load, which reports an error
        // for null or empty.
        load(activity, imageName, view, callback, isSecure)
    }

    private fun fetch(url: String, isSecure: Boolean): Bitmap? {
        // A relative url such as "/img/a.png" gets baseUrl prepended, or nothing when baseUrl is
        // null; "https" urls also match "http".
        val full = if (url.startsWith("http")) url else (ApiClient.baseUrl ?: "") + url
        return try {
            val builder = Request.Builder().url(full)
            // The token header is sent only for secure loads and only when a token exists.
            if (isSecure && ApiClient.requestToken != null) {
                builder.header("Gardafen-API-Request-Token", ApiClient.requestToken)
            }
            // The response is closed after reading; a non-2xx status or an undecodable body gives
            // null.
            client.newCall(builder.build()).execute().use { response ->
                if (!response.isSuccessful) null
                else response.body?.byteStream()?.let { BitmapFactory.decodeStream(it) }
            }
        } catch (e: Exception) {
            // Any failure is logged and returns null, which the caller turns into onError.
            TdLog.error(ImageLoader, "image load failed for $full: ${e.message}")
            null
        }
    }
}
