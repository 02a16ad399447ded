package app.screens;

import app.screen.BaseScreen;

/**
 * The details of one consultation (ConsultationDetailViewController): the server's fields for
 * the visit, with their actions.
 */
public class ConsultationDetailScreen extends BaseScreen {
}
