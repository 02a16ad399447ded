/*
 * Lists five task states: IDLE, RUNNING, FINISHED, ABORTED and FAILED.
 */
package app.task

enum class TaskState {
  IDLE,
  RUNNING,
  FINISHED,
  ABORTED,
  FAILED
}
