// Stand-in for ExoPlayer's VideoListener (exoplayer-core is not on the class path): told the size
// of the video once the player knows it.
package videoevents

interface VideoSizeListener {
    /** The video is [width] x [height] pixels, to be turned by [unappliedRotationDegrees]. */
    fun onVideoSizeChanged(width: Int, height: Int, unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float) {
    }
}
