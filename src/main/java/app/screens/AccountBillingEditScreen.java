package app.screens;

import app.screen.BaseScreen;

/**
 * The account billing editor (AccountBillingEditViewController): the billing fields the server
 * sends; saving goes through the screen's url action like every form.
 */
public class AccountBillingEditScreen extends BaseScreen {
}
