/*
 * Sets up the screen tests and holds the steps they share. Before each test it starts the stub
 * server, points the program at it through a system property, resets the statics the program
 * keeps, launches MainActivity and signs in member(). The other methods find views by field name
 * or shown text, fill and press fields, wait on the main looper and answer the device's picker.
 * Work runs on Robolectric's main looper and OkHttp threads, so each step that starts work is
 * followed by idleUntil. The waits read top(), the last screen on activity.navigationController's
 * stack.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.api.ApiClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import app.attachment.FormFieldView;
import app.screen.BaseScreen;
import res.IdRes;
import screens2.LoginScreen;
import stubserver.StubServer;

/**
 * The start of a job: the server stand-in on this machine, MainActivity launched as the manifest
 * does, and the member of member() signed in on the home screen; the steps a member takes and the
 * views the tests look at.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppSteps {

    /** The class's port: the program keeps its base URL in statics, so each test gets a new server (a new store) on it. */
    private static int port;
    /**
     * Set by launch(). It is closed in stop() and by tests that launch the activity again.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    /** The member each test starts signed in as (username, password); null: the test starts at the sign-in screen. */
    protected String[] member() {
        // Subclasses override this. Returning null leaves the test on the sign-in screen.
        return new String[] {"jane.doe", "Garden-Path-42"};
    }

    @Before
    public void start() throws Exception {
        // The returned port is kept and passed to the next start (0 before the first one), so
        // every test of the class gets the same port and the same base URL.
        port = StubServer.start(port);
        // Set before the launch, so the program reads the stub's URL when it starts.
        System.setProperty("gardafen.baseUrlOverride", StubServer.baseUrl());
        GardafenSdk.tracker = null; // the screens and session the program keeps in statics start over, as in a new process
        GardafenSdk.activeFragment = null;
        ReflectionHelpers.setStaticField(ApiClient.class, "instance", null); // its context: this test's files
        // Must follow the resets above, because launching builds the screens and the client
        // afresh.
        launchSignedIn();
    }

    @After
    public void stop() {
        // The controller is null when start() failed before launching.
        if (controller != null) controller.close();
        StubServer.stop();
        System.clearProperty("gardafen.baseUrlOverride");
    }

    /** MainActivity launched, on the sign-in screen. */
    protected void launch() throws Exception {
        // setup() creates, starts and resumes the activity, as a launch from the manifest would.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The sign-in screen appears only after the main looper has run.
        idleUntil(() -> top() instanceof LoginScreen);
    }

    /** Launched and, with a member(), signed in on the home screen. */
    protected void launchSignedIn() throws Exception {
        launch();
        String[] member = member();
        // Returns with the test still on the sign-in screen.
        if (member == null) return;
        signIn(member[0], member[1]);
        // Signing in is a request to the stub server, so this wait covers the request and the move
        // to the home screen.
        idleUntil(() -> top() instanceof ConsultHeaderScreen);
    }

    /** Fills the sign-in screen and presses Next. */
    protected void signIn(String username, String password) {
        fill("username", username);
        fill("password", password);
        // Only clicks Next; the caller decides what to wait for.
        view("nextButton").performClick();
    }

    /** Runs the main looper until the condition holds (the downloads run on OkHttp's threads). */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 400 rounds of 25 ms, about ten seconds. The method never fails on its own, so
        // callers check the condition again after it.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // One more idle, so work posted during the last round runs before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected BaseScreen top() {
        // Null while the navigation controller is not built or holds no screen, so the waits that
        // call it check for null or use instanceof.
        return activity.navigationController == null || activity.navigationController.screenStack.isEmpty()
                ? null : activity.navigationController.screenStack.peek();
    }

    /** The view of the field: the top screen's, one of its sections', or the one shown in the window (a modal, the menu). */
    protected View view(String field) {
        View view = top().fieldViews.get(field);
        // Only the first section that has the field is used, because later sections are consulted
        // only while view is still null.
        for (BaseScreen section : top().childControllers) {
            if (view == null) view = section.fieldViews.get(field);
        }
        // Otherwise the window's views are searched by field name or shown text through find(View,
        // String).
        return view != null ? view : find(activity.getWindow().getDecorView(), field);
    }

    /**
     * The view must be the app.attachment FormFieldView; any other view throws a
     * ClassCastException here.
     */
    protected void fill(String field, String value) {
        ((FormFieldView) view(field)).setFieldValue(value);
    }

    /** Presses the field and waits for the screen of that name. */
    protected void press(String field, String next) throws InterruptedException {
        view(field).performClick();
        // The null check covers the moment between one screen leaving and the next arriving.
        idleUntil(() -> top() != null && next.equals(top().screenData.name));
        // On a timeout, this reports the name of the screen that was reached instead.
        assertEquals(next, top().screenData.name);
    }

    /** Presses the field and waits for a screen of that kind; the screens' delayed steps (100 ms) run as time passes. */
    protected void press(String field, Class<?> next) throws InterruptedException {
        view(field).performClick();
        idleUntil(() -> {
            // Each check moves the looper's clock 50 ms, so a step delayed by 100 ms runs after
            // two checks.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            return next.isInstance(top());
        });
        assertTrue(field + " opens " + next.getSimpleName(), next.isInstance(top()));
    }

    /** The side menu opened from the bar (unless it is still open), and its item pressed. */
    protected void openFromMenu(String item) throws InterruptedException {
        // Clicking the bar's button while the menu is open would close it, so it is clicked only
        // when the menu is closed.
        if (!activity.sideMenu.isOpen()) activity.findViewById(IdRes.menuButton).performClick();
        idleUntil(() -> activity.sideMenu.isOpen());
        assertTrue(activity.sideMenu.isOpen());
        // The item is taken from the menu screen's own field views, not found in the window.
        activity.sideMenu.menuScreen.fieldViews.get(item).performClick();
    }

    /** The message of the dialog shown last; the dialog is closed. */
    protected static String error() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The text is read from the dialog's platform message view, android.R.id.message.
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // Closed so that it no longer covers the screen for later steps.
        dialog.dismiss();
        return message;
    }

    /** The texts the window shows, in order. */
    protected List<String> shown() {
        return texts(activity.getWindow().getDecorView());
    }

    /** The texts shown in the view, in order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // A view that is not VISIBLE drops its whole subtree. For example, a visible label "A"
        // beside a GONE group holding "B" gives [A].
        if (view.getVisibility() != View.VISIBLE) return out;
        // Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        // Depth-first, with children in index order.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    /** The views under root (root too) that pass the test, in order. */
    protected static List<View> all(View root, Predicate<View> test) {
        List<View> out = new ArrayList<>();
        // Pre-order, with the root before its children, so find returns the outermost match.
        if (test.test(root)) out.add(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(all(((ViewGroup) root).getChildAt(i), test));
        return out;
    }

    /** The first view under root that passes the test, or null. */
    protected static View find(View root, Predicate<View> test) {
        List<View> found = all(root, test);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The first view under root that shows the text or is the shown view of the field of that name (a home section's button, a row's label). */
    public static View find(View root, String text) {
        // && binds before ||. A FormFieldView matches when it is shown and has that field name;
        // any TextView matches when its text is equal, shown or not.
        return find(root, v -> v instanceof FormFieldView && v.isShown() && ((FormFieldView) v).getField() != null
                && text.equals(((FormFieldView) v).getField().name)
                || v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    /** Taps the view that shows the text, or the first of its parents that takes taps (a footer button). */
    protected static void tap(View root, String text) {
        // Climbs until it reaches a view with a click listener, so a label inside a footer button
        // taps the button.
        View view = find(root, text);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
    }

    /** The row of the top screen's list that shows the text. */
    protected View row(String text) {
        // Only the direct children of listContainer count as rows, and each is matched against all
        // the texts under it.
        for (int i = 0; i < top().listContainer.getChildCount(); i++)
            if (texts(top().listContainer.getChildAt(i)).contains(text)) return top().listContainer.getChildAt(i);
        return null;
    }

    /** A one-pixel PNG image. */
    protected static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGPQqzUCAAG6AN7Eir+IAAAAAElFTkSuQmCC");

    /** The picker tapped, the option chosen in its dialog, and the file (name, bytes) given back by the device's picker. */
    protected void pick(View picker, String option, String name, byte[] bytes) throws Exception {
        // Granted before the click, so the picker's permission checks pass.
        shadowOf(activity.getApplication()).grantPermissions(
                android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        picker.performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        // The option starts the device's picker, which the shadow activity records instead of
        // running.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), option).performClick();
        java.io.File file = new java.io.File(activity.getCacheDir(), name);
        // The file must exist before the result comes back, because the app reads it as it handles
        // the result.
        java.nio.file.Files.write(file.toPath(), bytes);
        org.robolectric.shadows.ShadowActivity shadow = shadowOf(activity);
        // The picker's recorded intent is answered with RESULT_OK and a file address in the cache
        // directory.
        shadow.receiveResult(shadow.getNextStartedActivity(), android.app.Activity.RESULT_OK,
                new android.content.Intent().setData(android.net.Uri.fromFile(file)));
    }

    /** The picked file named in the photo modal (of that kind) and added. */
    protected void addPicked(Class<?> modal, String title) throws InterruptedException {
        // The modal opens only after the picked file is handled, so it is waited for by its class.
        idleUntil(() -> modal.isInstance(activity.navigationController.modalScreen));
        BaseScreen screen = activity.navigationController.modalScreen;
        assertTrue(modal.isInstance(screen));
        ((FormFieldView) screen.fieldViews.get("photoName")).setFieldValue(title);
        // This starts the upload, and callers wait for what follows.
        screen.fieldViews.get("addToConsultButton").performClick();
    }

    /** A step that may wait. */
    protected interface Step {
        /**
         * It may throw, so a step can wait or perform checks.
         */
        void run() throws Exception;
    }

    /** The step (back, a menu item) asks first (a dialog with the message): Stay keeps the chat; the step again and Leave go home. */
    protected void asksThenStayThenLeave(Step step, String message, Class<?> chat) throws Exception {
        step.run();
        // Waits until the dialog is showing, not merely created.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(message));
        // Stay closes the dialog and keeps the chat screen on top.
        find(dialog.getWindow().getDecorView(), "Stay").performClick();
        idleUntil(() -> !dialog.isShowing());
        assertTrue(chat.isInstance(top()));

        step.run();
        // The wait needs a dialog other than the first, so the closed one cannot satisfy it.
        idleUntil(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog again = ShadowDialog.getLatestDialog();
        find(again.getWindow().getDecorView(), "Leave").performClick();
        idleUntil(() -> top() instanceof ConsultHeaderScreen);
        // Leave closes the dialog as it goes home.
        assertFalse(again.isShowing());
    }

    protected void openMessageCenter() throws InterruptedException {
        // Found by field name in the window, as home section buttons are.
        find(activity.getWindow().getDecorView(), "messageCenterButton").performClick();
        // Waiting for a row makes sure the message list is loaded, not just that the screen was
        // pushed.
        idleUntil(() -> top() instanceof MessageCenterScreen && row("Your lab results") != null);
    }

    protected void openRoom() throws InterruptedException {
        openMessageCenter();
        // The Inbox tab is pressed, and its list is waited for before the row is tapped.
        find(top().getScreenView(), "Inbox").performClick();
        idleUntil(() -> row("Dr. Maya Chen") != null);
        row("Dr. Maya Chen").performClick();
        idleUntil(() -> top() instanceof MessageRoomScreen);
    }
}
