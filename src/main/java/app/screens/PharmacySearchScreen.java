package app.screens;

import app.screen.BaseScreen;

/**
 * The screen of PharmacySearchViewController: the pharmacy search form; the server's fields carry
 * the search inputs and their submit action. It has nothing of its own beyond the base screen.
 */
public class PharmacySearchScreen extends BaseScreen {
}
