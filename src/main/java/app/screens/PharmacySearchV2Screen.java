package app.screens;

import app.screen.BaseScreen;

/**
 * The screen of PharmacySearchV2ViewController: the second version of the pharmacy search form;
 * the server's fields carry the search inputs and their submit action. It has nothing of its own
 * beyond the base screen.
 */
public class PharmacySearchV2Screen extends BaseScreen {
}
