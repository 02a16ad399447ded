/*
 * Embeds an ExoPlayer video in a form field, sized and aligned from the field's options and the
 * video's own aspect ratio. The constructor reads the options first. It then builds the player,
 * loads the first option's value as the media source, and applies autoplay, start position, repeat
 * and controller settings. A size change of either this view or the video reruns the height, width
 * and margin calculation. The view owns the player and releases it when it leaves the window.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.net.Uri
import android.view.TextureView
import android.view.ViewGroup
import android.widget.FrameLayout
import app.attachment.AppUtils
import app.attachment.ColorUtils
import app.attachment.FormFieldView
import app.attachment.TdLog
import com.google.android.exoplayer2.ui.PlayerView
import com.gardafen.members.sdk.data.FormField
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import fieldlayout.ScreenFieldRenderer
import numbers.DimensionConverter
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.video.VideoListener

class VideoPlayerView(context:Context, private val field:FormField): FrameLayout(context), FormFieldView {

    private val player: SimpleExoPlayer
    private val playerView: PlayerView
    /**
     * These defaults hold whenever the matching option is missing or has the wrong type; see
     * readConfig.
     */
    private var autoPlay = true
    private var autoReplay = true
    private var showControls = false
    private var controlsTimeoutSec = 0.0F
    private var playStartSec = 0.0F

    private var audioVolume = 0.0F
    /**
     * -1 means follow this view's own width; any other value is in dp.
     */
    private var widthSetting = -1
    /**
     * WRAP_CONTENT means the height is derived from the video's aspect ratio; any other value is
     * in dp.
     */
    private var heightSetting: Int = ViewGroup.LayoutParams.WRAP_CONTENT
    /**
     * Both stay -1 until the player reports the video size, and until then sizing uses the
     * available width alone.
     */
    private var videoWidth: Int = -1
    private var videoHeight: Int = -1

    init {
        field.view = this
        // Options must be read before the player is built, because volume, autoplay, start
        // position, repeat and controls below all come from these fields.
        readConfig()
        val color = field.color
        if (color.isNotEmpty()) {
            setBackgroundColor(ColorUtils.parseColor(context, field.color))
        }
        playerView = PlayerView(context)
        addView(playerView)
        updateLayoutParams()

        player = SimpleExoPlayer.Builder(context).build()
        val tView = TextureView(context)
        player.setVideoTextureView(tView)
        player.setVolume(audioVolume)
        val player = this.player
        player.addVideoListener(object: VideoListener {
                        override fun onVideoSizeChanged(newWidth: Int, newHeight: Int, rotation: Int, aspect: Float) {
                            super.onVideoSizeChanged(newWidth, newHeight, rotation, aspect)
                            videoWidth = newWidth
                            videoHeight = newHeight
                            updateLayoutParams()
                            updateMargins()
                        }
                    })
        playerView.setPlayer(player)
        loadMedia()
        player.setPlayWhenReady(autoPlay)
        // The start position is given in seconds, so playStart 2.5 seeks to 2500 ms.
        player.seekTo(DimensionConverter.toLong(playStartSec * 1000))
        player.setRepeatMode(if (autoReplay) Player.REPEAT_MODE_ALL else Player.REPEAT_MODE_OFF)
        playerView.setUseController(showControls)
        if (showControls) {
            playerView.setControllerShowTimeoutMs(DimensionConverter.toInt(controlsTimeoutSec * 1000))
        }

    }

    private fun updateMargins() {
        // Margins are adjusted only once the computed width is known and fits inside this view.
        if (!fitsWidth()) {
            return
        }

        val params = playerView.layoutParams as ViewGroup.MarginLayoutParams
        if (field.params.contains("TDFieldOptionLeft")) {
            params.leftMargin = 0
        } else if (field.params.contains("TDFieldOptionRight")) {
            params.leftMargin = width - computeWidth()
        } else {
            // Centering splits the spare width: a 1080 px view holding an 810 px player gets a 135
            // px left margin.
            params.leftMargin = DimensionConverter.toInt((width - computeWidth()) / 2f)
        }
    }

    companion object {
        private var typeName = "videoPlayer"
        fun getTypeName(): String {
            return typeName
        }

        fun show(context:Context, root:ViewGroup, field: FormField, position:Int):Boolean {
            val view = VideoPlayerView(context, field)
            val handler = ScreenFieldRenderer.Helper
            handler.addFieldView(view, root, position)
            handler.applyFieldPadding(context, field)
            return true
        }
    }

    private fun updateLayoutParams() {
        val params = playerView.layoutParams
        params.height = computeHeight()
        if (fitsWidth()) {
            params.width = computeWidth()
        }

        // Reassigning the params requests a layout, so the assignment is posted to run after the
        // current pass instead of inside onSizeChanged or a player callback.
        post { playerView.layoutParams = params }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val handler = ScreenFieldRenderer.Helper
        handler.applyFieldPadding(context, field)
    }

    override fun onDetachedFromWindow() {
        // The player is detached from the view first, then released.
        playerView.setPlayer(null)
        player.release()
        super.onDetachedFromWindow()
    }

    override fun onSizeChanged(w:Int, h:Int, ow:Int, oh:Int) {
        super.onSizeChanged(w, h, ow, oh)
        // Width is 0 until the first measure, so the sizes computed in the constructor are redone
        // here with the real width.
        updateLayoutParams()
        updateMargins()
    }

    private fun computeHeight():Int {
        if (heightSetting == ViewGroup.LayoutParams.WRAP_CONTENT) {
            if (videoWidth != -1 && videoHeight != -1) {
                val v = videoWidth.toFloat() / videoHeight.toFloat()
                // A 1920x1080 video in 1080 px of available width gives a height of about 607 px.
                return DimensionConverter.toInt(availableWidth().toFloat() / v)
            }
            return ViewGroup.LayoutParams.WRAP_CONTENT
        } else {
            // Fixed heights are in dp, so 200 at density 2 becomes 400 px.
            return DimensionConverter.toInt(heightSetting * density())
        }
    }

    private fun computeWidth():Int {
        var w = availableWidth()
        if (videoWidth != -1 && videoHeight != -1) {
            val v1 =
                availableWidth().toFloat() / computeHeight().toFloat()
            val v2 = videoWidth.toFloat() / videoHeight.toFloat()
            // When the available box is wider than the video, the width shrinks to keep the aspect
            // ratio. For example, 1080 px across a fixed 400 px height gives 2.7 against 1.78, so
            // the width becomes about 711 px.
            if (v1 > v2) {
                w = DimensionConverter.toInt(v2 * computeHeight())
            }
        }
        return w
    }

    private fun availableWidth():Int {
        val w = if (widthSetting == -1) {
            // Returns -1 while this view has not been laid out yet.
            if (width == 0) -1 else width
        } else {
            DimensionConverter.toInt(widthSetting * density())
        }
        return w
    }

    private fun readConfig() {
        TdLog.info(this, "field config: ${field.data}")
        // Size options pass through AppUtils.parseSize, and a result of -1 leaves the default
        // untouched.
        val ws = AppUtils.getOption(field, "width")
        if (ws is String) {
            val s = AppUtils.parseSize(ws)
            if (s != -1) {
                widthSetting = s
            }
        }
        val hs = AppUtils.getOption(field, "height")
        if ( hs is String) {
            val s = AppUtils.parseSize(hs)
            if (s != -1) {
                heightSetting = s
            }
        }
        val vol = AppUtils.getOption(field, "audioVolume")
        if (vol is Number) {
            audioVolume = vol.toFloat()
        }
        val ap = AppUtils.getOption(field, "autoPlay")
        if (ap is Boolean) {
            autoPlay = ap
        }
        val ar = AppUtils.getOption(field, "autoReplay")
        if (ar is Boolean) {
            autoReplay = ar
        }
        val sc = AppUtils.getOption(field, "showControls")
        if (sc is Boolean) {
            showControls = sc
        }
        val sct = AppUtils.getOption(field, "showControlsTimeout")
        if (sct is Number) {
            controlsTimeoutSec = sct.toFloat()
        }
        val ps = AppUtils.getOption(field, "playStart")
        if (ps is Number) {
            playStartSec = ps.toFloat()
        }
    }

    private fun loadMedia() {
        try {
            // The first option's value is the video URI. Any failure, such as a missing option, is
            // caught and logged, and the player is left without media.
            val v = field.options[0].value
            val videoUri = Uri.parse(v)
            val dataSourceFactory = DefaultDataSourceFactory(context, Util.getUserAgent(context, "mediaapp"))
            // A progressive source plays a single media file rather than an adaptive stream.
            val sourceFactory = ProgressiveMediaSource.Factory(dataSourceFactory)
            val source = sourceFactory.createMediaSource(videoUri)
            player.setMediaSource(source)

        } catch(e: Exception) {
            TdLog.error(this, "No video data for VideoPlayer")
        }
    }

    override fun getFieldValue(): Any? {
        val p = player.currentPosition
        // Reports the playback position in seconds, so 12345 ms becomes 12.345.
        val pos = p / 1000F
        val ret = HashMap<String, Any>()
        ret["position"] = pos
        return ret
    }

    override fun setFieldValue(value: Any?) {
    }

    override fun refresh() {
    }

    override fun getBottomMargin(): Int {
        return 0
    }

    override fun getField(): FormField = field

    /**
     * True only when the computed width is known, this view has been measured, and the player fits
     * within it.
     */
    private fun fitsWidth() = computeWidth() != -1 && width != 0 && computeWidth() <= width

    override fun reset() {
    }

    private fun density() = context.resources.displayMetrics.density
}
