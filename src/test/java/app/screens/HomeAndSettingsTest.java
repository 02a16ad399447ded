package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.PreferencesStore;
import com.gardafen.members.sdk.StartTest;
import com.gardafen.members.sdk.api.ApiClient;
import com.gardafen.members.sdk.views.SwitchFieldView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.attachment.FormFieldView;
import app.screen.BaseScreen;
import res.IdRes;
import screens2.LoginScreen;
import stubserver.HomeAndSettings;
import stubserver.StubServer;

/** Signed in from the start: the home screen, the side menu, the settings and the background jobs. */
@RunWith(RobolectricTestRunner.class)
public class HomeAndSettingsTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /** One server for the class: the program keeps its server in statics, as one process does. */
    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start(0);
        System.setProperty("gardafen.baseUrlOverride", StubServer.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
        System.clearProperty("gardafen.baseUrlOverride");
    }

    @Before
    public void start() throws Exception {
        signIn();
    }

    @After
    public void stop() {
        controller.close();
    }

    private void signIn() throws InterruptedException {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        StartTest.idleUntil(() -> top() instanceof LoginScreen);
        ((FormFieldView) top().fieldViews.get("username")).setFieldValue("jane.doe");
        ((FormFieldView) top().fieldViews.get("password")).setFieldValue("Garden-Path-42");
        top().fieldViews.get("nextButton").performClick();
        StartTest.idleUntil(() -> top() instanceof ConsultHeaderScreen);
    }

    private BaseScreen top() {
        return StartTest.top(activity);
    }

    /** Presses the view of the field on the top screen (or the menu) and waits for the screen. */
    private void press(BaseScreen screen, String field, Class<?> next) throws InterruptedException {
        screen.fieldViews.get(field).performClick();
        StartTest.idleUntil(() -> next.isInstance(top()));
        assertTrue(field + " opens " + next.getSimpleName(), next.isInstance(top()));
    }

    private void openFromMenu(String item, Class<?> next) throws InterruptedException {
        activity.findViewById(IdRes.menuButton).performClick();
        StartTest.idleUntil(() -> activity.sideMenu.isOpen());
        assertTrue(activity.sideMenu.isOpen());
        press(activity.sideMenu.menuScreen, item, next);
    }

    private static List<String> texts(View view, List<String> out) {
        if (view instanceof android.widget.TextView) out.add(((android.widget.TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    @Test
    public void homeShowsItsSections() {
        assertEquals(top().screenData.childScreens.size(), top().childControllers.size());
        List<String> shown = texts(top().contentLayout, new ArrayList<>());
        assertTrue(shown.toString(), shown.contains("Welcome, Jane Doe"));
        assertTrue(shown.toString(), shown.contains("Change password"));
    }

    @Test
    public void sideMenuGoesToAScreenAndTheTapIsTracked() throws Exception {
        openFromMenu("passwordItem", PasswordChangeScreen.class);
        assertFalse(activity.sideMenu.isOpen());
        GardafenSdk.dispatchTracking();
        StartTest.idleUntil(() -> HomeAndSettings.tracking().stream()
                .anyMatch(t -> "Menu".equals(t.get("e_c")) && "Change password".equals(t.get("e_a"))));
        assertTrue(HomeAndSettings.tracking().toString(), HomeAndSettings.tracking().stream()
                .anyMatch(t -> "Menu".equals(t.get("e_c")) && "Change password".equals(t.get("e_a"))));
    }

    @Test
    public void notificationSettingIsKeptAfterSigningInAgain() throws Exception {
        openFromMenu("settingsItem", DemoModeScreen.class);
        press(top(), "notificationsButton", NotificationSettingsScreen.class);
        SwitchFieldView push = (SwitchFieldView) top().fieldViews.get("push_notifications");
        assertFalse(push.isChecked());
        push.performClick();
        top().fieldViews.get("saveButton").performClick();
        StartTest.idleUntil(() -> "Y".equals(GardafenSdk.tracker.findScreen("AccountContactPreferences")
                .fieldForFieldName("push_notifications").text) && !activity.isOverlayShown());
        View saved = activity.findViewById(com.gardafen.members.sdk.R.id.dialog_view);
        StartTest.idleUntil(() -> texts(saved, new ArrayList<>()).contains("Your notification settings are saved."));
        assertTrue("the answer's message shows", saved.isShown()
                && texts(saved, new ArrayList<>()).contains("Your notification settings are saved."));

        controller.close();
        signIn();
        openFromMenu("settingsItem", DemoModeScreen.class);
        press(top(), "notificationsButton", NotificationSettingsScreen.class);
        assertTrue(((SwitchFieldView) top().fieldViews.get("push_notifications")).isChecked());
    }

    @Test
    public void screenViewsReachTheTracking() throws Exception {
        openFromMenu("settingsItem", DemoModeScreen.class);
        GardafenSdk.dispatchTracking();
        StartTest.idleUntil(() -> HomeAndSettings.tracking().stream()
                .anyMatch(t -> "Screen view".equals(t.get("e_c")) && "Settings".equals(t.get("e_a"))));
        assertTrue(HomeAndSettings.tracking().toString(), HomeAndSettings.tracking().stream()
                .anyMatch(t -> "Screen view".equals(t.get("e_c")) && "Settings".equals(t.get("e_a"))));
    }

    /** Rate the app: Love it! opens the app's store page, the other two choices their screens. */
    @Test
    public void rateTheAppChoicesEachDoTheirThing() throws Exception {
        openFromMenu("settingsItem", DemoModeScreen.class);
        BaseScreen settings = top();
        rate(settings, 0);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
        rate(settings, 1);
        StartTest.idleUntil(() -> "SettingsRateQuestions".equals(top().screenData.name));
        assertTrue(texts(top().contentLayout, new ArrayList<>()).contains("Customer service"));
        activity.onBackPressed();
        StartTest.idleUntil(() -> top() == settings);
        rate(settings, 2);
        StartTest.idleUntil(() -> "SettingsRateNotReally".equals(top().screenData.name));
        assertTrue(top() instanceof ReportProblemScreen);
    }

    private void rate(BaseScreen settings, int choice) {
        settings.fieldViews.get("rateButton").performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((ViewGroup) dialog.findViewById(IdRes.alertPopupButtons)).getChildAt(choice).performClick();
    }

    @Test
    public void reportAProblemOpensAnEmailWithTheChosenOption() throws Exception {
        openFromMenu("settingsItem", DemoModeScreen.class);
        press(top(), "helpButton", ReportProblemScreen.class);
        top().fieldViews.get("reportAProblemButton").performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((ViewGroup) dialog.findViewById(IdRes.dialog_options)).getChildAt(0).performClick();

        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("app-support@127.0.0.1", email.getData().getSchemeSpecificPart());
        assertEquals("App problem", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("(jane.doe)"));
    }

    @Test
    public void choosingAServerRestartsAgainstIt() throws Exception {
        openFromMenu("settingsItem", DemoModeScreen.class);
        top().fieldViews.get("serverButton").performClick();
        StartTest.idleUntil(() -> activity.navigationController.modalScreen instanceof ServerSelectScreen);
        BaseScreen servers = activity.navigationController.modalScreen;
        String other = "http://localhost:" + StubServer.port() + "/";
        ((FormFieldView) servers.fieldViews.get("other_server")).setFieldValue(other);
        press(servers, "switchButton", LoginScreen.class);
        assertEquals(other, ApiClient.baseUrl);
        assertEquals(other, PreferencesStore.Companion.getInstance().getServer());
    }

    @Test
    public void deepLinkOpensItsScreen() throws Exception {
        controller.newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("gardafen://link?action_type=url&mobile_url=screens/account/contact_preferences")));
        StartTest.idleUntil(() -> top() instanceof NotificationSettingsScreen);
        assertTrue(top() instanceof NotificationSettingsScreen);
    }

    @Test
    public void demoModeToggles() throws Exception {
        openFromMenu("settingsItem", DemoModeScreen.class);
        top().fieldViews.get("demoModeButton").performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((ViewGroup) dialog.findViewById(IdRes.alertPopupButtons)).getChildAt(0).performClick();
        assertTrue(PreferencesStore.Companion.getInstance().isDemoModeEnabled());
        assertTrue(texts(top().fieldViews.get("demoModeButton"), new ArrayList<>()).contains("ON"));
    }
}
