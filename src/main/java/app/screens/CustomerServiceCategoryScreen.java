package app.screens;

import app.screen.BaseScreen;

/**
 * The customer service categories of the help center (CustomerServiceCategoryViewController):
 * the server's rows, each opening its category through its action.
 */
public class CustomerServiceCategoryScreen extends BaseScreen {
}
