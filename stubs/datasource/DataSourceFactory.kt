// Stand-in for ExoPlayer's DefaultDataSourceFactory (exoplayer-core is not on the class path): where
// a media source reads its bytes from, with the user agent sent on network requests.
package datasource

import android.content.Context

class DataSourceFactory(context: Context, val userAgent: String) {
    val context: Context = context.applicationContext

    /** The request headers of a network read. */
    fun headers(): Map<String, String> = mapOf("User-Agent" to userAgent)
}
