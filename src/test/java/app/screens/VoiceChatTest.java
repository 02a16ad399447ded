/*
 * Tests of the voice chat. openVoiceChat waits for the chat screen, and send or recognised speech
 * posts a message. answer builds the ChatPollingService the program asked to start, and waits
 * until the expected text is shown. readingOn answers the text-to-speech data check and the
 * engine's initialisation through Robolectric's shadows. Robolectric only records started services
 * and activities for results, so each helper must run right after the action that triggers it. The
 * tests check the order of messages, what was spoken, that polling stops itself, and that a live
 * nurse chat asks before leaving.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.gardafen.members.sdk.utils.ChatPollingService;
import com.gardafen.members.sdk.views.ChatInputView;
import com.gardafen.members.sdk.views.MicButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The voice chat from the home screen: the member's text or speech goes to the server, the answer
 * comes by polling and is read out (the device's speech from Robolectric's shadows); during a live
 * chat with a nurse, back or a side-menu item asks first (exit_confirmation_*): Stay keeps it,
 * Leave ends it.
 */
public class VoiceChatTest extends AppSteps {

    /**
     * The same sentence is typed or spoken in several tests, so indexOf can show that the answers
     * appear after it.
     */
    private static final String SAID = "I have had a cough and a headache for 2 days";
    private static final String ADVICE = "Rest and drink fluids; request a visit if it lasts more than 3 days.";

    private ChatInputView openVoiceChat() throws InterruptedException {
        find(activity.getWindow().getDecorView(), "voiceChatButton").performClick();
        idleUntil(() -> top() instanceof TtsChatScreen);
        return ((TtsChatScreen) top()).getInputView();
    }

    private static MicButton micButton(ChatInputView input) {
        return (MicButton) find(input, v -> v instanceof MicButton);
    }

    private static void send(ChatInputView input, String text) {
        input.getEditText().setText(text);
        // The mic button sends when the field has text and listens when the field is empty, so the
        // text must be set before the click.
        micButton(input).performClick(); // in send mode with text
    }

    /** The message's answer comes through the chat's polling service, which the program starts. */
    private ServiceController<ChatPollingService> answer(String last) throws InterruptedException {
        // The one-element array lets the lambda store the intent it found, since a lambda can only
        // capture effectively final locals.
        Intent[] started = {null};
        // Each call takes the next recorded service start, so this keeps looking until the program
        // has asked for the polling service.
        idleUntil(() -> (started[0] = shadowOf(activity).getNextStartedService()) != null);
        assertEquals(ChatPollingService.class.getName(), started[0].getComponent().getClassName());
        ServiceController<ChatPollingService> polling = Robolectric.buildService(ChatPollingService.class, started[0]).create();
        // Creating the service does not deliver a start; startCommand hands it the start as the
        // system would.
        polling.startCommand(0, 1);
        idleUntil(() -> texts(top().getScreenView()).contains(last));
        // The assertion's message lists all shown texts, so a failure shows what was on screen.
        assertTrue(texts(top().getScreenView()).toString(), texts(top().getScreenView()).contains(last));
        return polling;
    }

    /** Reading out turned on from the bar's last button: the voice data check passes, the engine starts. */
    private ShadowTextToSpeech readingOn() {
        RelativeLayout bar = top().navigation.getBarView();
        // The last child of the navigation bar is the reading-out toggle.
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        ShadowActivity.IntentForResult check = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.intent.getAction());
        // The data check is answered with CHECK_VOICE_DATA_PASS, which lets the program create its
        // engine. The init listener is then called by hand with SUCCESS.
        shadowOf(activity).receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    @Test
    public void answerArrivesByPollingUntilStopAndIsReadOut() throws Exception {
        ChatInputView input = openVoiceChat();
        ShadowTextToSpeech tts = readingOn();
        send(input, SAID);
        ServiceController<ChatPollingService> polling = answer(ADVICE);
        List<String> shown = texts(top().getScreenView());
        int said = shown.indexOf(SAID);
        // Both the summary and the advice must appear below the member's own message.
        assertTrue(shown.toString(), said >= 0 && shown.indexOf("You mentioned cough, headache for 2 days.") > said
                && shown.indexOf(ADVICE) > said);
        // The test waits for both the spoken advice and the service stopping itself, because the
        // two happen at separate moments.
        idleUntil(() -> tts.getSpokenTextList().contains(ADVICE) && shadowOf(polling.get()).isStoppedBySelf());
        // The exact list shows that only the two answers are read out, in order, and never the
        // member's own message.
        assertEquals(List.of("You mentioned cough, headache for 2 days.", ADVICE), tts.getSpokenTextList());
        assertTrue(shadowOf(polling.get()).isStoppedBySelf());
    }

    @Test
    public void spokenMessageIsRecognisedSentAndAnswered() throws Exception {
        ChatInputView input = openVoiceChat();
        // The click is in mic mode because the text is empty, so it leads to an audio permission
        // request first.
        micButton(input).performClick(); // in mic mode while the text is empty
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The request code and the permissions are echoed from the recorded request, so the
        // program's handler recognises its own request.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.getLastRecognizerIntent().getAction());
        recognizer.triggerOnEndOfSpeech();
        Bundle heard = new Bundle();
        // Two candidates are given, and the assertions expect the first one, SAID, to be sent.
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(SAID, "I have a cough")));
        recognizer.triggerOnResults(heard);
        // auto_enable_tts_on_mic: the spoken message turns reading out on, which checks the voice data first
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        answer(ADVICE);
        List<String> shown = texts(top().getScreenView());
        int said = shown.indexOf(SAID);
        assertTrue(shown.toString(), said >= 0 && shown.indexOf(ADVICE) > said);
    }

    /** A finger's tap on the middle of the view, once its animations have run, given to the window as the touch screen gives it. */
    private void tapOn(View view) {
        // 700 ms of main-looper time lets the button's animations finish, so its location and size
        // are final before the tap.
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The tap lands in the centre of the view, in window coordinates.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 80 ms after the down event, both at the same point. Both go through
        // the decor view, so the window's own touch handling runs.
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void tappedButtonSendsTheTypedMessageThenListens() throws Exception {
        // The microphone feature and permission are set up front, so the later listening tap does
        // not stop at a permission request.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ChatInputView input = openVoiceChat();
        input.getEditText().setText(SAID);
        tapOn(micButton(input));
        answer(ADVICE);
        tapOn(micButton(input)); // the text is empty again: the button listens
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH,
                shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent().getAction());
    }

    /** A nurse asked for in the voice chat starts a live chat, which ends the reading. */
    private void talkToANurse() throws Exception {
        ChatInputView input = openVoiceChat();
        ShadowTextToSpeech tts = readingOn();
        send(input, "Can I talk to a nurse?");
        answer("A nurse joins the chat now.");
        assertTrue(tts.isShutdown()); // the live chat's context came with the answer: no reading
    }

    @Test
    public void backAsksBeforeLeavingTheLiveChat() throws Exception {
        talkToANurse();
        // Back is the trigger here, while the menu test uses the home item instead, so both ways
        // out must show the same question.
        asksThenStayThenLeave(activity::onBackPressed, "Leaving ends your chat with the nurse.", TtsChatScreen.class);
        send(openVoiceChat(), SAID);
        answer(ADVICE); // the assistant again, not the nurse: leaving sent the exit action, which ended the live chat
    }

    @Test
    public void menuAsksBeforeLeavingTheLiveChat() throws Exception {
        talkToANurse();
        asksThenStayThenLeave(() -> openFromMenu("homeItem"), "Leaving ends your chat with the nurse.", TtsChatScreen.class);
        send(openVoiceChat(), SAID);
        answer(ADVICE); // the live chat ended
    }
}
