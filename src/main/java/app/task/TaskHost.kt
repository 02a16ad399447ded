package app.task

import androidx.lifecycle.DefaultLifecycleObserver
import connector.Connector

/**
 * Combines the connector contract with DefaultLifecycleObserver and lets the caller register a completion callback.
 */
interface TaskHost : Connector, DefaultLifecycleObserver {
  fun setCallback(callback: TaskCallback)
}
