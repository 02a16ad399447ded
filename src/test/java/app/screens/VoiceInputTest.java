package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.widget.RelativeLayout;

import com.gardafen.members.sdk.StartTest;
import com.gardafen.members.sdk.utils.ChatPollingService;
import com.gardafen.members.sdk.views.ChatInputView;
import com.gardafen.members.sdk.views.MicButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.List;

/** The voice chat's speech: the assistant's answer read out, the member's message spoken (the device from Robolectric's shadows). */
@RunWith(RobolectricTestRunner.class)
public class VoiceInputTest extends MessagesSteps {

    private static final String ADVICE = "Rest and drink fluids; request a visit if it lasts more than 3 days.";

    @Test
    public void answerIsSpokenOnceReadingIsOn() throws Exception {
        ChatInputView input = openVoiceChat();
        ShadowTextToSpeech tts = readingOn();
        send(input, "I have had a cough and a headache for 2 days");
        answer(ADVICE);
        StartTest.idleUntil(() -> tts.getSpokenTextList().contains(ADVICE));
        assertEquals(List.of("You mentioned cough, headache for 2 days.", ADVICE), tts.getSpokenTextList());
    }

    @Test
    public void nurseEndsTheReadingAndLeavingEndsTheLiveChat() throws Exception {
        ChatInputView input = openVoiceChat();
        ShadowTextToSpeech tts = readingOn();
        send(input, "Can I talk to a nurse?");
        answer("A nurse joins the chat now.");
        assertTrue(tts.isShutdown()); // the live chat's context came with the answer: no reading
        activity.navigationController.popScreen(true, false, null); // back: the exit action with the live chat's context
        StartTest.idleUntil(() -> top() instanceof ConsultHeaderScreen);
        send(openVoiceChat(), "I have had a cough and a headache for 2 days");
        answer(ADVICE); // the assistant again, not the nurse
    }

    @Test
    public void spokenMessageIsRecognisedSentAndAnswered() throws Exception {
        ChatInputView input = openVoiceChat();
        micButton(input).performClick(); // in mic mode while the text is empty
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.getLastRecognizerIntent().getAction());
        recognizer.triggerOnEndOfSpeech();
        Bundle heard = new Bundle();
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
                new ArrayList<>(List.of("I have had a cough and a headache for 2 days", "I have a cough")));
        recognizer.triggerOnResults(heard);
        // auto_enable_tts_on_mic: the spoken message turns reading out on, which checks the voice data first
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        answer(ADVICE);
        List<String> shown = texts(top().getScreenView());
        int said = shown.indexOf("I have had a cough and a headache for 2 days");
        assertTrue(shown.toString(), said >= 0 && shown.indexOf(ADVICE) > said);
    }

    private ChatInputView openVoiceChat() throws InterruptedException {
        find(activity.getWindow().getDecorView(), "voiceChatButton").performClick();
        StartTest.idleUntil(() -> top() instanceof TtsChatScreen);
        return ((TtsChatScreen) top()).getInputView();
    }

    private static MicButton micButton(ChatInputView input) {
        for (int i = 0; i < input.getChildCount(); i++)
            if (input.getChildAt(i) instanceof MicButton) return (MicButton) input.getChildAt(i);
        return null;
    }

    /** Reading out turned on from the bar's last button: the voice data check passes, the engine starts. */
    private ShadowTextToSpeech readingOn() {
        RelativeLayout bar = top().navigation.getBarView();
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        ShadowActivity.IntentForResult check = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.intent.getAction());
        shadowOf(activity).receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    private static void send(ChatInputView input, String text) {
        input.getEditText().setText(text);
        micButton(input).performClick(); // in send mode with text
    }

    /** The message's answer comes through the chat's polling service, which the program starts. */
    private void answer(String last) throws InterruptedException {
        Intent[] started = {null};
        StartTest.idleUntil(() -> (started[0] = shadowOf(activity).getNextStartedService()) != null);
        Robolectric.buildService(ChatPollingService.class, started[0]).create().startCommand(0, 1);
        StartTest.idleUntil(() -> texts(top().getScreenView()).contains(last));
        assertTrue(texts(top().getScreenView()).toString(), texts(top().getScreenView()).contains(last));
    }
}
