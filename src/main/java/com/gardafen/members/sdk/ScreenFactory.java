/*
 * Turns a screen's controller name into a BaseScreen through its own ControllerFactory and binds
 * the screen to the activity when that activity is a MainActivity; createScreen is the same call
 * under another name.
 */
package com.gardafen.members.sdk;

import app.screen.BaseScreen;
import app.screens.ControllerFactory;

/**
 * Creates the screen controller that a screen's osController names (ControllerFactory), bound to
 * the activity.
 */
public final class ScreenFactory {

    private final ControllerFactory controllerFactory = new ControllerFactory();
    private final MainActivity2 activity;

    public ScreenFactory(MainActivity2 activity) {
        this.activity = activity;
    }

    public BaseScreen create(String osController) {
        // A null name is looked up as the empty string, and for any MainActivity2 that is not a
        // MainActivity the screen comes back unbound.
        BaseScreen screen = controllerFactory.controllerFor(osController != null ? osController : "");
        if (activity instanceof MainActivity) {
            screen.bindActivity((MainActivity) activity);
        }
        return screen;
    }

    public BaseScreen createScreen(String osController) {
        return create(osController);
    }
}
