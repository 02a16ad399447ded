/*
 * Each test starts signed in on the home screen and covers the home sections, the side menu and
 * bar buttons, and the settings screen (a DemoModeScreen) with its buttons. It also covers deep
 * links and the tracking records sent to the stub server. openSettings reaches settings through
 * the side menu. tracked sends the queued tracking and searches the records HomeAndSettings says
 * the server received. Intents aimed at other apps are read from Robolectric's shadow of the
 * activity rather than started.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.PreferencesStore;
import com.gardafen.members.sdk.api.ApiClient;
import com.gardafen.members.sdk.views.SwitchFieldView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.screen.BaseScreen;
import res.IdRes;
import screens2.LoginScreen;
import stubserver.HomeAndSettings;
import stubserver.StubServer;

/** Signed in from the start: the home screen, the side menu, the settings and the background jobs. */
public class HomeAndSettingsTest extends AppSteps {

    private void openSettings() throws InterruptedException {
        openFromMenu("settingsItem");
        // The settings item opens a DemoModeScreen.
        idleUntil(() -> top() instanceof DemoModeScreen);
        assertTrue(top() instanceof DemoModeScreen);
    }

    /** The tracking the server received holds a record of that category and action. */
    private static boolean tracked(String category, String action) throws InterruptedException {
        // Sends the queued records now, so the server can receive them during the wait.
        GardafenSdk.dispatchTracking();
        idleUntil(() -> HomeAndSettings.tracking().stream().anyMatch(t -> category.equals(t.get("e_c")) && action.equals(t.get("e_a"))));
        // The search runs again because idleUntil returns even when the condition never held. e_c
        // and e_a carry the record's category and action.
        return HomeAndSettings.tracking().stream().anyMatch(t -> category.equals(t.get("e_c")) && action.equals(t.get("e_a")));
    }

    @Test
    public void homeShowsItsSections() {
        // Every child screen of the home screen has a built section controller.
        assertEquals(top().screenData.childScreens.size(), top().childControllers.size());
        List<String> shown = texts(top().contentLayout);
        assertTrue(shown.toString(), shown.contains("Welcome, Jane Doe"));
        assertTrue(shown.toString(), shown.contains("Change password"));
    }

    @Test
    public void sideMenuGoesToAScreenAndTheTapIsTracked() throws Exception {
        openFromMenu("passwordItem");
        idleUntil(() -> top() instanceof PasswordChangeScreen);
        assertTrue(top() instanceof PasswordChangeScreen);
        // Choosing an item also closes the side menu.
        assertFalse(activity.sideMenu.isOpen());
        assertTrue(HomeAndSettings.tracking().toString(), tracked("Menu", "Change password"));
    }

    /** The bar's button, shown inside the screen, tapped. */
    private void tapBar(int button) {
        View view = activity.findViewById(button);
        Rect onScreen = new Rect();
        // The button must be shown and lie within the window's width, so a button laid out
        // off-screen fails here instead of being clicked.
        assertTrue(view.isShown() && view.getGlobalVisibleRect(onScreen) && onScreen.left >= 0
                && onScreen.right <= activity.getWindow().getDecorView().getWidth());
        view.performClick();
    }

    private void menuOpensFromTheBar() throws InterruptedException {
        // Waits for home and for the screen transition to end before tapping the bar.
        idleUntil(() -> top() instanceof ConsultHeaderScreen && !activity.navigationController.animating);
        tapBar(IdRes.menuButton);
        idleUntil(() -> activity.sideMenu.isOpen());
        assertTrue(activity.sideMenu.isOpen());
        // The second tap closes the menu. The wait includes the end of its animation, so the next
        // step starts with a settled menu.
        tapBar(IdRes.menuButton);
        idleUntil(() -> !activity.sideMenu.isOpen() && !activity.sideMenu.isAnimating());
    }

    @Test
    public void barMenuButtonOpensTheMenuAfterABackAndAfterAChat() throws Exception {
        openSettings();
        tapBar(IdRes.backButton);
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Okay"); // the first back shows a tip, then goes back
        menuOpensFromTheBar();
        find(activity.getWindow().getDecorView(), "healthAssistantButton").performClick();
        // The chat is opened from the home screen's assistant button; after back, the menu must
        // still open from the bar.
        idleUntil(() -> top() instanceof app.cysarex.CysaRexChatScreen && !activity.navigationController.animating);
        activity.onBackPressed();
        menuOpensFromTheBar();
    }

    @Test
    public void notificationSettingIsKeptAfterSigningInAgain() throws Exception {
        openSettings();
        press("notificationsButton", NotificationSettingsScreen.class);
        SwitchFieldView push = (SwitchFieldView) top().fieldViews.get("push_notifications");
        // The switch starts off on the fresh stub server.
        assertFalse(push.isChecked());
        push.performClick();
        top().fieldViews.get("saveButton").performClick();
        // The tracker's stored screen reads "Y" once the save is kept, and the overlay leaves once
        // the request has ended.
        idleUntil(() -> "Y".equals(GardafenSdk.tracker.findScreen("AccountContactPreferences")
                .fieldForFieldName("push_notifications").text) && !activity.isOverlayShown());
        View saved = activity.findViewById(com.gardafen.members.sdk.R.id.dialog_view);
        idleUntil(() -> texts(saved).contains("Your notification settings are saved."));
        assertTrue("the answer's message shows", saved.isShown() && texts(saved).contains("Your notification settings are saved."));

        // A new activity is launched while the stub server keeps its store, because the server
        // restarts only in start().
        controller.close();
        launchSignedIn();
        openSettings();
        press("notificationsButton", NotificationSettingsScreen.class);
        // After signing in again, the switch reads the saved setting back as on.
        assertTrue(((SwitchFieldView) top().fieldViews.get("push_notifications")).isChecked());
    }

    @Test
    public void screenViewsReachTheTracking() throws Exception {
        openSettings();
        assertTrue(HomeAndSettings.tracking().toString(), tracked("Screen view", "Settings"));
    }

    /** Rate the app: Love it! opens the app's store page, the other two choices their screens. */
    @Test
    public void rateTheAppChoicesEachDoTheirThing() throws Exception {
        openSettings();
        BaseScreen settings = top();
        rate(settings, 0);
        // Choice 0 (Love it!) starts a view intent whose market address is built from the package
        // name.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
        rate(settings, 1);
        idleUntil(() -> "SettingsRateQuestions".equals(top().screenData.name));
        assertTrue(texts(top().contentLayout).contains("Customer service"));
        activity.onBackPressed();
        // Back returns to the very same settings screen object.
        idleUntil(() -> top() == settings);
        rate(settings, 2);
        idleUntil(() -> "SettingsRateNotReally".equals(top().screenData.name));
        // Choice 2 opens the screen named SettingsRateNotReally, which is a ReportProblemScreen.
        assertTrue(top() instanceof ReportProblemScreen);
    }

    private void rate(BaseScreen settings, int choice) {
        settings.fieldViews.get("rateButton").performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The choices are the children of alertPopupButtons in the dialog, taken by index.
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("Are you loving Gardafen Members"));
        ((ViewGroup) dialog.findViewById(IdRes.alertPopupButtons)).getChildAt(choice).performClick();
    }

    @Test
    public void reportAProblemOpensAnEmailWithTheChosenOption() throws Exception {
        openSettings();
        press("helpButton", ReportProblemScreen.class);
        top().fieldViews.get("reportAProblemButton").performClick();
        // The first entry of the dialog's option list is chosen.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((ViewGroup) dialog.findViewById(IdRes.dialog_options)).getChildAt(0).performClick();

        // The started intent is a chooser, and the email is the intent in its EXTRA_INTENT.
        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("app-support@127.0.0.1", email.getData().getSchemeSpecificPart());
        assertEquals("App problem", email.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body names the signed-in username in parentheses.
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("(jane.doe)"));
    }

    @Test
    public void choosingAServerRestartsAgainstIt() throws Exception {
        openSettings();
        top().fieldViews.get("serverButton").performClick();
        idleUntil(() -> activity.navigationController.modalScreen instanceof ServerSelectScreen);
        // Same port as the stub but a different address string, so the change is visible while
        // requests still reach the stub.
        String other = "http://localhost:" + StubServer.port() + "/";
        fill("other_server", other);
        press("switchButton", LoginScreen.class);
        assertEquals(other, ApiClient.baseUrl);
        // The choice is kept in the preferences store as well as in the client's base URL.
        assertEquals(other, PreferencesStore.Companion.getInstance().getServer());
    }

    @Test
    public void anEmptyServerAddressKeepsTheServer() throws Exception {
        openSettings();
        top().fieldViews.get("serverButton").performClick();
        idleUntil(() -> activity.navigationController.modalScreen instanceof ServerSelectScreen);
        String server = ApiClient.baseUrl;
        // Pressed with the field left empty, which closes the modal and keeps the server.
        view("switchButton").performClick();
        idleUntil(() -> activity.navigationController.modalScreen == null);
        assertEquals(server, ApiClient.baseUrl);
        assertTrue(top() instanceof DemoModeScreen);
    }

    @Test
    public void deepLinkOpensItsScreen() throws Exception {
        // The link arrives as a new intent to the running activity, as when the app is already
        // open.
        controller.newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("gardafen://link?action_type=url&mobile_url=screens/account/contact_preferences")));
        idleUntil(() -> top() instanceof NotificationSettingsScreen);
        assertTrue(top() instanceof NotificationSettingsScreen);
    }

    @Test
    public void demoModeToggles() throws Exception {
        openSettings();
        top().fieldViews.get("demoModeButton").performClick();
        // The first button confirms turning demo mode on.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((ViewGroup) dialog.findViewById(IdRes.alertPopupButtons)).getChildAt(0).performClick();
        assertTrue(PreferencesStore.Companion.getInstance().isDemoModeEnabled());
        // The button's own texts show the new state.
        assertTrue(texts(top().fieldViews.get("demoModeButton")).contains("ON"));
    }
}
