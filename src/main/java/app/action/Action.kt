/*
 * A single operation whose perform call returns a Boolean result.
 */
package app.action

interface Action {
  fun perform(): Boolean
}
