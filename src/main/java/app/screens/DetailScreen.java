package app.screens;

import app.screen.BaseScreen;

/**
 * The screen of DetailViewController: the details of one item, shown with the fields the server
 * sends for it and nothing of its own beyond the base screen.
 */
public class DetailScreen extends BaseScreen {
}
