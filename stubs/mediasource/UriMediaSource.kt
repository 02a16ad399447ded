// Stand-in for ExoPlayer's ProgressiveMediaSource (exoplayer-core is not on the class path): one
// media file, read from its uri through a data source factory.
package mediasource

import android.net.Uri
import datasource.DataSourceFactory

class UriMediaSource(val uri: Uri, val dataSourceFactory: DataSourceFactory) {

    class Factory(private val dataSourceFactory: DataSourceFactory) {
        fun createMediaSource(uri: Uri): UriMediaSource = UriMediaSource(uri, dataSourceFactory)
    }
}
