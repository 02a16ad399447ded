package app.screens;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.StartTest;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.attachment.FormFieldView;
import app.screen.BaseScreen;
import screens2.LoginScreen;
import stubserver.StubServer;

/** The start for a job signed in as jane.doe on the home screen; the steps to the message center, a room and out of a chat. */
@RunWith(RobolectricTestRunner.class)
public abstract class MessagesSteps {

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void signIn() throws Exception {
        // one server for the class: the program keeps its base URL in statics between tests
        try {
            StubServer.port();
        } catch (IllegalStateException notRunning) {
            StubServer.start(0);
        }
        System.setProperty("gardafen.baseUrlOverride", StubServer.baseUrl());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        StartTest.idleUntil(() -> top() instanceof LoginScreen);
        ((FormFieldView) top().fieldViews.get("username")).setFieldValue("jane.doe");
        ((FormFieldView) top().fieldViews.get("password")).setFieldValue("Garden-Path-42");
        top().fieldViews.get("nextButton").performClick();
        StartTest.idleUntil(() -> top() instanceof ConsultHeaderScreen);
    }

    @After
    public void close() {
        controller.close();
    }

    protected BaseScreen top() {
        return StartTest.top(activity);
    }

    /** Back asks first (a dialog with the message): Stay keeps the chat; back again and Leave go home. */
    protected void backAsksThenStayThenLeave(String message, Class<?> chat) throws InterruptedException {
        asksThenStayThenLeave(activity::onBackPressed, message, chat);
    }

    /** The step (back, a menu item) asks first (a dialog with the message): Stay keeps the chat; the step again and Leave go home. */
    protected void asksThenStayThenLeave(Runnable step, String message, Class<?> chat) throws InterruptedException {
        step.run();
        StartTest.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(message));
        find(dialog.getWindow().getDecorView(), "Stay").performClick();
        StartTest.idleUntil(() -> !dialog.isShowing());
        assertTrue(chat.isInstance(top()));

        step.run();
        StartTest.idleUntil(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog again = ShadowDialog.getLatestDialog();
        find(again.getWindow().getDecorView(), "Leave").performClick();
        StartTest.idleUntil(() -> top() instanceof ConsultHeaderScreen);
        assertFalse(again.isShowing());
    }

    /** The texts shown in the view, in order. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    /** The first view under root that is or holds the text (a field of a home section, a row). */
    protected static View find(View root, String text) {
        if (root instanceof FormFieldView && ((FormFieldView) root).getField() != null
                && text.equals(((FormFieldView) root).getField().name)) return root;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** Taps the view that shows the text, or the first of its parents that takes taps (a footer button). */
    protected static void tap(View root, String text) {
        View view = find(root, text);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
    }

    /** The row of the list that shows the text. */
    protected View row(String text) {
        for (int i = 0; i < top().listContainer.getChildCount(); i++)
            if (texts(top().listContainer.getChildAt(i)).contains(text)) return top().listContainer.getChildAt(i);
        return null;
    }

    protected void openMessageCenter() throws InterruptedException {
        find(activity.getWindow().getDecorView(), "messageCenterButton").performClick();
        StartTest.idleUntil(() -> top() instanceof MessageCenterScreen && row("Your lab results") != null);
    }

    protected void openRoom() throws InterruptedException {
        openMessageCenter();
        find(top().getScreenView(), "Inbox").performClick();
        StartTest.idleUntil(() -> row("Dr. Maya Chen") != null);
        row("Dr. Maya Chen").performClick();
        StartTest.idleUntil(() -> top() instanceof MessageRoomScreen);
    }
}
