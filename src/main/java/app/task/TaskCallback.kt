/*
 * A single-method listener that a TaskHost receives through setCallback.
 */
package app.task

interface TaskCallback {
  fun onComplete()
}
