/*
 * Inflates a horizontal row of CircleButton controls and turns their clicks into UIEvent values
 * for a single ControlButtonListener. setup() must run first because stringResource is lateinit;
 * it styles each button and attaches its click handler. publishAudio and publishVideo are stored
 * here, and the two toggle buttons flip them before notifying the listener. Every change goes
 * through updateMicButton or updateCameraButton, so icons, colors and descriptions match the
 * stored flags.
 */
package com.gardafen.videocallui.internal

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import events.UIEvent
import res.DrawableRes as Drawables
import res.IdRes as Ids
import res.LayoutRes as Layouts
import app.localization.ExecutionContext

internal class ControlButtons(context: Context?, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    /**
     * Receives the event for the clicked control together with the clicked view.
     */
    fun interface ControlButtonListener {
        fun onControlClicked(uIEvent: UIEvent, view: View)
    }

    private val menuButton: CircleButton
    private val switchCameraButton: CircleButton
    private val hangupButton: CircleButton
    private val toggleCameraButton: CircleButton
    private val muteButton: CircleButton

    /**
     * Null until setEventListener() is called; clicks before then still flip local state but
     * notify no one.
     */
    private var eventListener: ControlButtonListener? = null
    private lateinit var stringResource: ExecutionContext

    private lateinit var isTalkBackActivated: Function0<Boolean>
    private var publishAudio = false
    private var publishVideo = false

    init {
        LayoutInflater.from(getContext()).inflate(Layouts.control_buttons, this, true)
        gravity = Gravity.CENTER

        orientation = HORIZONTAL
        menuButton = findViewById(Ids.tdh_menu_button)
        switchCameraButton = findViewById(Ids.tdh_switch_camera_button)
        hangupButton = findViewById(Ids.tdh_hangup_button)
        toggleCameraButton = findViewById(Ids.tdh_toggle_camera_button)
        muteButton = findViewById(Ids.tdh_mute_button)

        // the layout preview has no string resources, so plain formatting is used
        if(this.isInEditMode){
            setup(ExecutionContext { s, arrayOfAny -> String.format(s,arrayOfAny) }, AlwaysFalse )
        }
    }

    /**
     * Refreshes the mute button's icon, colors and description. Calling it before setup() throws,
     * because updateMicButton reads the lateinit stringResource.
     */
    fun setPublishAudio(publishAudio: Boolean){
        this.publishAudio = publishAudio
        updateMicButton()
    }

    /**
     * Has the same precondition as setPublishAudio: setup() must already have run.
     */
    fun setPublishVideo(publishVideo: Boolean){
        this.publishVideo = publishVideo
        updateCameraButton()

    }

    /**
     * stringResource is assigned before the bind calls because each of them reads it. Calling
     * setup() again re-applies styling and replaces the click listeners.
     */
    fun setup(strings: ExecutionContext, isTalkBackActivated: Function0<Boolean>){
        this.stringResource = strings
        this.isTalkBackActivated = isTalkBackActivated
        bindSwitchCameraButton()
        bindToggleCameraButton()
        bindHangupButton()
        bindMuteButton()
        bindMenuButton()
    }

    private fun bindSwitchCameraButton(){
        switchCameraButton.setImageResource(Drawables.ic_switch_camera)
        setRegularButtonStyling(switchCameraButton)
        switchCameraButton.contentDescription = stringResource!!.getString("Switch to [Front/Back] Camera")
        switchCameraButton.setOnClickListener {
                eventListener?.onControlClicked(UIEvent.CAMERA_SWAP, it)
            }
    }

    private fun bindToggleCameraButton(){
        // Generic styling goes first so that updateCameraButton's state-dependent icon colors
        // override it rather than being overwritten.
        setRegularButtonStyling(toggleCameraButton)
        // Applies whatever publishVideo currently holds, which is false unless it was set earlier.
        updateCameraButton()
        toggleCameraButton.setOnClickListener {
            // The flag flips before the listener runs, so getPublishVideo() inside
            // onControlClicked already returns the new state.
            setPublishVideo(!publishVideo)
            eventListener?.onControlClicked(UIEvent.CAMERA_TOGGLE, it)
        }
    }

    private fun updateCameraButton(){
        val button = toggleCameraButton
        // Each description names the action a tap will take: with video on, the button reads "Turn
        // Off Camera".
        if(publishVideo){
            button.setImageResource(Drawables.ic_camera_on)
            button.iconColor = Color.WHITE
            button.iconColorPressed = -0x19191a
            button.contentDescription = stringResource.getString("Turn Off Camera")
        } else{
            button.setImageResource(Drawables.ic_camera_off)
            // The off state uses different normal and pressed icon colors from the on state.
            button.iconColor = -0x21b8
            button.iconColorPressed = -0xd45d3
            button.contentDescription = stringResource.getString("Turn On Camera")
        }
    }

    private fun bindHangupButton(){
        val button = hangupButton
        button.setImageResource(Drawables.ic_hangup)
        // The hang-up button sets its own circle and icon colors instead of using
        // setRegularButtonStyling.
        button.buttonColor = -0x36cee6
        button.buttonColorPressed = -0x6fed00
        button.iconColor = Color.WHITE
        button.iconColorPressed = -0x19191a
        button.contentDescription = stringResource.getString("Leave Call")
        button.setOnClickListener {
            eventListener?.onControlClicked(UIEvent.HANGUP, it)
        }
    }

    private fun bindMenuButton(){
        menuButton.setImageResource(Drawables.ic_more_options)
        setRegularButtonStyling(menuButton)
        menuButton.contentDescription = stringResource.getString("More Options")
        menuButton.setOnClickListener {
            eventListener?.onControlClicked(UIEvent.MENU, it)
        }
    }

    private fun bindMuteButton(){
        setRegularButtonStyling(muteButton)
        updateMicButton()
        muteButton.setOnClickListener {
            // As with the camera toggle, the flag flips before the listener is notified.
            setPublishAudio(!publishAudio)
            eventListener?.onControlClicked(UIEvent.MUTE, it)
        }
    }

    private fun updateMicButton(){
        val button = muteButton
        if(publishAudio){
            button.setImageResource(Drawables.ic_mic_on)
            button.iconColor = Color.WHITE
            button.iconColorPressed = -0x19191a
            button.contentDescription = stringResource.getString("Turn Off Microphone")
        } else{
            button.setImageResource(Drawables.ic_mic_off)
            button.iconColor = -0x21b8
            button.iconColorPressed = -0xd45d3
            button.contentDescription = stringResource.getString("Turn On Microphone")
        }

    }

    /**
     * These are the shared normal and pressed colors for every button except hang-up; the two
     * toggle buttons then override the icon colors per state.
     */
    private fun setRegularButtonStyling(button: CircleButton){
        button.iconColor = Color.WHITE
        button.iconColorPressed = -0x19191a
        button.buttonColor = -0x33e7e6e7
        button.buttonColorPressed = -0x78000000
    }

    fun getPublishAudio(): Boolean {
        return publishAudio;
    }

    fun getPublishVideo(): Boolean {
        return publishVideo;
    }

    /**
     * Replaces any earlier listener, since only one is held.
     */
    fun setEventListener(eventListener: ControlButtonListener){
        this.eventListener = eventListener
    }

}
