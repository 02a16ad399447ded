/*
 * Declares two enums of constant tags: thirteen event kinds ending in OTHER, and EventSource with
 * the single value FROM_CONTROLLER.
 */
package app.event

enum class AppEvent {
  APP_INITIALIZATION,
  REFRESH_STACK,
  USER_SWIPE_REFRESH,
  BACKGROUND_DOWNLOAD,
  POP_SCREEN,
  PUSH_SCREEN,
  MODAL_DISMISSED,
  MODAL_PRESENTED,
  LAUNCH_VIDEO_ROOM,
  BLOCKING_SCREEN,
  SSL_ERROR,
  AUTH_PROMPT,
  OTHER
}

enum class EventSource {
  FROM_CONTROLLER
}
