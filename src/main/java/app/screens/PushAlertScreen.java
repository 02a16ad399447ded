package app.screens;

import app.screen.BaseScreen;

/**
 * A care team member's profile (CareTeamProfileDetailController): the fields the server sends
 * for the member, with their actions.
 */
public class PushAlertScreen extends BaseScreen {
}
