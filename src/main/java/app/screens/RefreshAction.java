/*
 * A callback with no arguments that a screen runs after its refresh finishes.
 */
package app.screens;

/**
 * Runs once a screen's refresh has completed.
 */
public interface RefreshAction {
    void execute();
}
