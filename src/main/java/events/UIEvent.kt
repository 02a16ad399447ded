/*
 * One value per call control: camera swap and toggle, hang-up, menu and mute.
 */
package events

/** The control buttons of the video call view (com.gardafen.videocallui.internal.ControlButtons). */
enum class UIEvent {
    CAMERA_SWAP,
    CAMERA_TOGGLE,
    HANGUP,
    MENU,
    MUTE,
}
