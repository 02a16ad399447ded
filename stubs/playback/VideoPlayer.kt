// Stand-in for ExoPlayer's SimpleExoPlayer (exoplayer-core is not on the class path): a Player that
// plays one progressive media source with the platform MediaPlayer, so that a PlayerView can show
// and control it.
package playback

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.os.Looper
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.TextureView
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleBasePlayer
import com.google.android.exoplayer2.SimpleBasePlayer.MediaItemData
import com.google.android.exoplayer2.SimpleBasePlayer.PositionSupplier
import com.google.android.exoplayer2.SimpleBasePlayer.State as PlayerState
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.video.VideoSize
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import mediasource.UriMediaSource
import videoevents.VideoSizeListener
import java.util.concurrent.CopyOnWriteArraySet

class VideoPlayer private constructor(private val context: Context) : SimpleBasePlayer(Looper.getMainLooper()) {

    class Builder(private val context: Context) {
        fun build(): VideoPlayer = VideoPlayer(context.applicationContext)
    }

    private val mediaPlayer = MediaPlayer()
    private val videoListeners = CopyOnWriteArraySet<VideoSizeListener>()
    private var source: UriMediaSource? = null
    private var prepared = false
    private var released = false
    private var playWhenReady = false
    private var playbackState = Player.STATE_IDLE
    private var repeatMode = Player.REPEAT_MODE_OFF
    private var volume = 1f
    private var pendingSeekMs = 0L
    private var videoSize = VideoSize.UNKNOWN
    private var error: PlaybackException? = null
    private var surface: Surface? = null
    private var textureView: TextureView? = null
    private var surfaceHolder: SurfaceHolder? = null

    init {
        mediaPlayer.setOnPreparedListener { player ->
            prepared = true
            playbackState = Player.STATE_READY
            player.setVolume(volume, volume)
            player.isLooping = repeatMode != Player.REPEAT_MODE_OFF
            if (pendingSeekMs > 0) player.seekTo(pendingSeekMs.toInt())
            if (playWhenReady) player.start()
            invalidateState()
        }
        mediaPlayer.setOnCompletionListener {
            if (repeatMode == Player.REPEAT_MODE_OFF) {
                playbackState = Player.STATE_ENDED
                invalidateState()
            }
        }
        mediaPlayer.setOnVideoSizeChangedListener { _, width, height ->
            videoSize = VideoSize(width, height)
            for (listener in videoListeners) {
                listener.onVideoSizeChanged(width, height, 0, 1f)
            }
            invalidateState()
        }
        mediaPlayer.setOnErrorListener { _, what, extra ->
            error = PlaybackException("MediaPlayer error $what ($extra)", null, PlaybackException.ERROR_CODE_UNSPECIFIED)
            prepared = false
            playbackState = Player.STATE_IDLE
            invalidateState()
            true
        }
    }

    fun addVideoListener(listener: VideoSizeListener) {
        videoListeners.add(listener)
    }

    /** Plays [source] from now on: the previous source is dropped and this one is prepared. */
    fun setMediaSource(source: UriMediaSource) {
        this.source = source
        open(source)
        invalidateState()
    }

    private fun open(source: UriMediaSource) {
        prepared = false
        error = null
        mediaPlayer.reset()
        mediaPlayer.setDataSource(source.dataSourceFactory.context, source.uri, source.dataSourceFactory.headers())
        surface?.let { mediaPlayer.setSurface(it) }
        playbackState = Player.STATE_BUFFERING
        mediaPlayer.prepareAsync()
    }

    private fun positionMs(): Long = if (prepared) mediaPlayer.currentPosition.toLong() else pendingSeekMs

    override fun getState(): PlayerState {
        val builder = PlayerState.Builder()
            .setAvailableCommands(COMMANDS)
            .setPlayWhenReady(playWhenReady, Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)
            .setRepeatMode(repeatMode)
            .setVolume(volume)
            .setVideoSize(videoSize)
        val current = source
        if (current == null || released) {
            return builder.setPlaybackState(Player.STATE_IDLE).build()
        }
        val durationMs = if (prepared) mediaPlayer.duration.toLong() else -1L
        val item = MediaItemData.Builder(current.uri)
            .setMediaItem(MediaItem.fromUri(current.uri))
            .setDurationUs(if (durationMs >= 0) Util.msToUs(durationMs) else C.TIME_UNSET)
            .setIsSeekable(prepared)
            .setIsPlaceholder(!prepared)
            .build()
        return builder
            .setPlaylist(listOf(item))
            .setPlaybackState(if (error != null) Player.STATE_IDLE else playbackState)
            .setPlayerError(error)
            .setIsLoading(playbackState == Player.STATE_BUFFERING && error == null)
            .setContentPositionMs(PositionSupplier { positionMs() })
            .build()
    }

    override fun handleSetPlayWhenReady(playWhenReady: Boolean): ListenableFuture<*> {
        this.playWhenReady = playWhenReady
        if (prepared) {
            if (playWhenReady) {
                if (playbackState == Player.STATE_ENDED) {
                    mediaPlayer.seekTo(0)
                    playbackState = Player.STATE_READY
                }
                mediaPlayer.start()
            } else if (mediaPlayer.isPlaying) {
                mediaPlayer.pause()
            }
        }
        return Futures.immediateVoidFuture()
    }

    override fun handlePrepare(): ListenableFuture<*> {
        val current = source
        if (current != null && !prepared && playbackState == Player.STATE_IDLE) {
            open(current)
        }
        return Futures.immediateVoidFuture()
    }

    override fun handleStop(): ListenableFuture<*> {
        if (prepared) {
            mediaPlayer.stop()
        }
        prepared = false
        playbackState = Player.STATE_IDLE
        return Futures.immediateVoidFuture()
    }

    override fun handleRelease(): ListenableFuture<*> {
        released = true
        prepared = false
        textureView?.surfaceTextureListener = null
        surfaceHolder?.removeCallback(surfaceCallback)
        mediaPlayer.release()
        surface?.release()
        surface = null
        return Futures.immediateVoidFuture()
    }

    override fun handleSetRepeatMode(repeatMode: Int): ListenableFuture<*> {
        this.repeatMode = repeatMode
        if (prepared) {
            mediaPlayer.isLooping = repeatMode != Player.REPEAT_MODE_OFF
        }
        return Futures.immediateVoidFuture()
    }

    override fun handleSetVolume(volume: Float): ListenableFuture<*> {
        this.volume = volume
        if (prepared) {
            mediaPlayer.setVolume(volume, volume)
        }
        return Futures.immediateVoidFuture()
    }

    override fun handleSeek(mediaItemIndex: Int, positionMs: Long, seekCommand: Int): ListenableFuture<*> {
        val target = if (positionMs == C.TIME_UNSET) 0L else positionMs
        pendingSeekMs = target
        if (prepared) {
            mediaPlayer.seekTo(target.toInt())
            if (playbackState == Player.STATE_ENDED) playbackState = Player.STATE_READY
        }
        return Futures.immediateVoidFuture()
    }

    override fun handleSetVideoOutput(videoOutput: Any): ListenableFuture<*> {
        detachOutput()
        when (videoOutput) {
            is Surface -> setSurface(videoOutput)
            is TextureView -> {
                textureView = videoOutput
                videoOutput.surfaceTextureListener = textureListener
                videoOutput.surfaceTexture?.let { setSurface(Surface(it)) }
            }
            is SurfaceView -> attachHolder(videoOutput.holder)
            is SurfaceHolder -> attachHolder(videoOutput)
        }
        return Futures.immediateVoidFuture()
    }

    override fun handleClearVideoOutput(videoOutput: Any?): ListenableFuture<*> {
        detachOutput()
        setSurface(null)
        return Futures.immediateVoidFuture()
    }

    private fun attachHolder(holder: SurfaceHolder) {
        surfaceHolder = holder
        holder.addCallback(surfaceCallback)
        holder.surface?.takeIf { it.isValid }?.let { setSurface(it) }
    }

    private fun detachOutput() {
        textureView?.surfaceTextureListener = null
        textureView = null
        surfaceHolder?.removeCallback(surfaceCallback)
        surfaceHolder = null
    }

    private fun setSurface(newSurface: Surface?) {
        surface = newSurface
        if (!released) {
            mediaPlayer.setSurface(newSurface)
        }
    }

    private val textureListener = object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
            setSurface(Surface(texture))
        }

        override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {
        }

        override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
            setSurface(null)
            return true
        }

        override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {
        }
    }

    private val surfaceCallback = object : SurfaceHolder.Callback {
        override fun surfaceCreated(holder: SurfaceHolder) {
            setSurface(holder.surface)
        }

        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        }

        override fun surfaceDestroyed(holder: SurfaceHolder) {
            setSurface(null)
        }
    }

    private companion object {
        val COMMANDS: Player.Commands = Player.Commands.Builder()
            .addAll(
                Player.COMMAND_PLAY_PAUSE,
                Player.COMMAND_PREPARE,
                Player.COMMAND_STOP,
                Player.COMMAND_RELEASE,
                Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM,
                Player.COMMAND_SEEK_TO_DEFAULT_POSITION,
                Player.COMMAND_SET_REPEAT_MODE,
                Player.COMMAND_GET_CURRENT_MEDIA_ITEM,
                Player.COMMAND_GET_TIMELINE,
                Player.COMMAND_GET_VOLUME,
                Player.COMMAND_SET_VOLUME,
                Player.COMMAND_SET_VIDEO_SURFACE
            )
            .build()
    }
}
