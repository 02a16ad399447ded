package app.screens;

import app.screen.BaseScreen;

/**
 * The screen of PharmacyDetailViewController: the details of one pharmacy (name, address, phone),
 * shown with the fields the server sends for it. It has nothing of its own beyond the base screen.
 */
public class PharmacyDetailScreen extends BaseScreen {
}
