package app.task

import androidx.lifecycle.d_2
import connector.Connector

/**
 * Combines the connector contract with d_2 and lets the caller register a completion callback.
 */
interface TaskHost : Connector, d_2 {
  fun setCallback(callback: TaskCallback)
}
