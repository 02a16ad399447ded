/*
 * Runs a chat screen that shows server replies as bubbles, can read them aloud with Android
 * text-to-speech, and switches into a live-chat mode based on each response. A submitted prompt is
 * echoed as an option row. onPromptReceived fills the request body with the message and the stored
 * contexts and, outside live chat, adds a placeholder bubble tagged with a random id. onResponse
 * fills that placeholder when a returned field carries the same id and type, records bubbles for
 * speech, and sets whether live chat is active. Live chat in turn makes exit and navigation ask
 * for confirmation and lets onLeave send an exit action. Speech starts only after an external
 * voice-data check passes, and is shut down on leave, on stop, or on entering live chat.
 */
package app.screens;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.attachment.ActionParser;
import app.attachment.AppUtils;
import app.attachment.TdLog;
import app.event.AppEvent;
import app.event.EventSource;
import res.DimenRes;
import res.DrawableRes;
import app.screen.ChatScreen;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.MainActivity2;
import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.api.ApiError;
import com.gardafen.members.sdk.api.ApiResponse;
import com.gardafen.members.sdk.data.FieldAction;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.ChatPollingService;
import com.gardafen.members.sdk.views.ChatBubbleView;
import com.gardafen.members.sdk.views.ChipGroupView;
import com.gardafen.members.sdk.views.Padding;
import com.gardafen.members.sdk.views.TDImageButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

public class TtsChatScreen extends ChatScreen {
    /**
     * Both colors can be replaced in onScreenAttached by string screen values: the fill goes to
     * each new pending bubble and the other to setPlaceholder.
     */
    private String placeholderColor = "0xFFCCCCCC";
    private String bubbleColor = "0xFFFFFFFF";
    /**
     * Set only when binding finds at least one chat bubble, so later bindings neither add those
     * bubbles to bubbleViews again nor reopen the keyboard.
     */
    private boolean micListenerAttached;
    private boolean ttsEnabled;
    private TextToSpeech tts;
    private TDImageButton ttsButton;
    private View divider;
    /**
     * Stores the status from TextToSpeech initialization; speak works only while it equals
     * SUCCESS, and stopTts writes -2 to block speech until the next init.
     */
    private int ttsStatus;
    /**
     * Holds the last "context" object seen on a bound bubble or a response field, and is sent with
     * every later prompt.
     */
    private JSONObject fieldContext;
    /**
     * Reassigned after every successful response: it becomes false unless some field in that
     * response carries a live_chat_context with is_live_chat true.
     */
    private boolean liveChatActive;
    private JSONObject liveChatContext;
    private Integer liveChatSequence = null;

    /**
     * At most one dismissal is pending, because scheduleDismiss clears this handler before
     * posting.
     */
    private Handler timeoutHandler = new Handler();

    /**
     * Holds the bubbles read aloud once TTS finishes initializing. It is cleared when a response
     * contains any chatBubble field.
     */
    private ArrayList<ChatBubbleView> bubbleViews = new ArrayList<>();

    private String draftText = "";

    private UUID responseFieldId; // used to uniquely identify a request in transit
    private FormField pendingBubble; //to house field data

    boolean handled = false;

    /**
     * Speech starts only when the screen value is a Boolean true; a missing value or a value of
     * another type leaves TTS off.
     */
    private void enableTtsIfConfigured(Screen screen) {
        Object o = AppUtils.getScreenValue(screen, "auto_enable_tts_on_mic");
        if (o instanceof Boolean && (Boolean) o) {
            startTtsWhenReady();
        }
    }

    /**
     * Marks the exit as confirmed and closes the alert before the continuation runs.
     */
    private void runAfterExitConfirmed(Runnable runnable, FormField field) {
        mainActivity.setExitConfirmed(true);
        mainActivity.dismissAlert(true);
        runnable.run();
    }

    /**
     * Reactivates the current field's bubble with no keyboard callback, then scrolls to the end.
     */
    private void resetActiveField() {
        FormField field = getFieldData();

        if (field != null) {
            ((ChatBubbleView) field.view).activate(null);
        }

        scrollToEnd();
    }

    private void removePendingBubble() {
        // Does nothing when no bubble is pending or its view has already left the container; in
        // that case the pending field and id are kept.
        if (pendingBubble == null || container.indexOfChild(pendingBubble.view) == -1) {
            return;
        }

        container.removeView(pendingBubble.view);
        pendingBubble = null;
        responseFieldId = null;
    }

    /**
     * Adds the speech toggle to the navigation bar, starting with the "off" icon. onDetach removes
     * it again.
     */
    private void addTtsButton() {
        ttsButton = new TDImageButton(mainActivity);
        ttsButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ttsButton.setImageResource(DrawableRes.ttsOff);

        RelativeLayout navigationView = navigation.getBarView();
        navigationView.addView(ttsButton);

        ttsButton.setPadding(mainActivity.dimenPx(DimenRes.navButtonPadding), 0, 0, 0);

        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_END); // at the bar's end, clear of the back and menu buttons
        ttsButton.setLayoutParams(rlp);

        ttsButton.setOnClickListener(this::onTtsButtonClick);
    }

    /**
     * All four texts must be string screen values; if any is missing, the continuation runs at
     * once with no dialog.
     */
    private void showExitConfirmation(Runnable onConfirm) {
        Object objectTitle = AppUtils.getScreenValue(screen, "exit_confirmation_title");
        String title = objectTitle instanceof String ? (String) objectTitle : null;

        Object objectMessage = AppUtils.getScreenValue(screen, "exit_confirmation_message");
        String message = objectMessage instanceof String ? (String) objectMessage : null;

        Object objectOk = AppUtils.getScreenValue(screen, "exit_confirmation_button_ok");
        String ok = objectOk instanceof String ? (String) objectOk : null;

        Object objectCancel = AppUtils.getScreenValue(screen, "exit_confirmation_button_cancel");
        String cancel = objectCancel instanceof String ? (String) objectCancel : null;

        if (title == null || message == null || ok == null || cancel == null) {
            onConfirm.run();
            return;
        }

        Object objectColor = AppUtils.getScreenValue(screen, "exit_confirmation_button_ok_button_color");
        // The OK button color defaults to "blue" when the screen gives none. Only the OK button
        // carries the continuation.
        String color = objectColor instanceof String ? (String) objectColor : "blue";

        ArrayList<FormField> buttons = new ArrayList<>();
        FormField button = new FormField();
        button.title = ok;
        button.color = color;
        button.clickActionListener = clicked -> runAfterExitConfirmed(onConfirm, clicked);
        buttons.add(button);

        mainActivity.showAlert(title, null, message, cancel, buttons, false, null);
    }

    /**
     * Each title is queued with QUEUE_ADD, so the bubbles play in list order after anything
     * already speaking.
     */
    private void speakBubbles() {
        for (ChatBubbleView bubble : bubbleViews) {
            speak(bubble.getFieldTitle());
        }
    }

    /**
     * Restyles the bar's left button, adds a divider along the bar's bottom, and removes the bar's
     * shadow and the content padding.
     */
    private void styleMicButton() {
        TDImageButton button = navigation.getLeftButton();
        // the bar's buttons sit in its content row; only the margins and height are set here
        android.view.ViewGroup.MarginLayoutParams layoutParams = (android.view.ViewGroup.MarginLayoutParams) button.getLayoutParams();
        layoutParams.topMargin = 0;
        layoutParams.rightMargin = 0;
        layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        button.setPadding(0, 0, mainActivity.dimenPx(DimenRes.navButtonPadding), 0);
        button.setImageResource(DrawableRes.navButtonIcon);
        button.setButtonColor(0xFF969696);
        divider = createDivider(mainActivity);
        navigation.getBarView().addView(divider);
        // The shadow's height is set to 0 and its view hidden, so it neither draws nor takes
        // space.
        navigation.getShadowView().getLayoutParams().height = 0;
        navigation.setShadowVisibility(View.GONE);
        contentLayout.setPadding(0, 0, 0, 0);
    }

    /**
     * Builds a full-width line of the divider height pinned to its parent's bottom. It is returned
     * unattached, so the caller adds it to a layout.
     */
    public static View createDivider(MainActivity2 activity) {
        View divider = new View(activity);
        divider.setBackgroundColor(0xFF979797);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                activity.dimenPx(DimenRes.dividerHeight));
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        divider.setLayoutParams(params);

        return divider;
    }

    /**
     * The two activity flags are cleared for any result, even one whose request code is not the
     * TTS check's.
     */
    private void onTtsDataResult(Runnable ready, int requestCode, int resultCode, Intent data) {
        mainActivity.externalActivityOpen = false;
        mainActivity.skipSessionCheck = false;

        if (requestCode != 315571)
            return;

        // When voice data is present, the ready action runs. Otherwise the installer is opened and
        // the action is dropped, so the user must press the toggle again afterwards.
        if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
            ready.run();
        } else {
            Intent installIntent = new Intent();
            installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
            mainActivity.startActivity(installIntent);
        }
    }

    /**
     * Raises the external-activity flags while the system's voice-data check runs. The result
     * listener passes `ready` on to onTtsDataResult.
     */
    private void checkTtsData(Runnable ready) {
        //first check if the TTS data is available, and intent if not.
        Intent checkIntent = new Intent();
        checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        mainActivity.externalActivityOpen = true;
        mainActivity.skipSessionCheck = true;
        mainActivity.startActivityForResult(checkIntent, 315571);
        mainActivity.setOnActivityResultListener((requestCode, resultCode, data) -> onTtsDataResult(ready, requestCode, resultCode, data));
    }

    private void startTtsWhenReady() {
        checkTtsData(this::startTts);
    }

    /**
     * Removes every placeholder bubble. `--i` is needed because each removal shifts later children
     * down one index: with two placeholders at 0 and 1, removing index 0 moves the second to 0, i
     * drops to -1, and the loop's increment checks index 0 again.
     */
    private void removeStaleBubbles() {
        for (int i = 0; i < container.getChildCount(); i++) {
            View v = container.getChildAt(i);
            if (v instanceof ChatBubbleView && ((ChatBubbleView) v).isPlaceholder()) {
                container.removeView(v);
                --i;
            }
        }
    }

    /**
     * Text is dropped without notice before initialization succeeds or after stopTts; otherwise it
     * joins the end of the speech queue.
     */
    private void speak(String text) {
        if (ttsStatus != TextToSpeech.SUCCESS)
            return;

        tts.speak(text, TextToSpeech.QUEUE_ADD, null);
    }

    private void scrollToBottom(ChatBubbleView bubble) {
        bubble.activate(null);
        scrollView.fullScroll(View.FOCUS_DOWN);
    }

    /**
     * The bubble is revealed at once. Activation and the scroll to the bottom are posted, so they
     * run after the current call finishes.
     */
    private void focusBubble(ChatBubbleView bubble) {
        bubble.reveal();
        mainActivity.getHandler().post(() -> scrollToBottom(bubble));
    }

    /**
     * Echoes the user's text as a white-text bubble with the TDFieldOptionRight param, added at
     * the end of the container.
     */
    private void addOptionRow(String text) {
        FormField optionRow = new FormField();
        optionRow.type = ChatBubbleView.chatBubbleTag;
        optionRow.params.add("TDFieldOptionRight");
        optionRow.text = text;
        optionRow.textColor = "white";
        addField(container, -1, optionRow);
        if (optionRow.view instanceof ChatBubbleView) {
            focusBubble((ChatBubbleView) optionRow.view);
        }
    }

    private void onTtsButtonClick(View view) {
        if (ttsEnabled) {
            stopTts();
        } else {
            startTtsWhenReady();
        }
    }

    /**
     * Shuts the engine down and drops it. Setting the status to -2 makes speak ignore calls until
     * a new engine reports success.
     */
    private void stopTts() {
        ttsButton.setImageResource(DrawableRes.ttsOff);
        if (tts != null) tts.shutdown();
        tts = null;
        ttsStatus = -2;
        ttsEnabled = false;
    }

    /**
     * Stores the status before reading the recorded bubbles; on a failed status each speak call
     * just returns.
     */
    private void onTtsInit(int status) {
        ttsStatus = status;
        speakBubbles();
    }

    /**
     * The icon and the enabled flag change at once, before the engine finishes initializing, and
     * the language is set right after construction. Speech waits for onTtsInit.
     */
    private void startTts() {
        ttsButton.setImageResource(DrawableRes.ttsOn);
        tts = new TextToSpeech(mainActivity, this::onTtsInit);
        tts.setLanguage(Locale.US);
        ttsEnabled = true;
    }

    /**
     * Scans from the last child backwards, so it returns the newest placeholder bubble, or null
     * when none exists.
     */
    private ChatBubbleView findActiveBubble() {
        for (int i = container.getChildCount() - 1; i >= 0; i--) {
            View child = container.getChildAt(i);
            if (child instanceof ChatBubbleView && ((ChatBubbleView) child).isPlaceholder()) {
                return (ChatBubbleView) child;
            }
        }

        return null;
    }

    /**
     * Registered in addChatPrompt; it starts TTS only when auto_enable_tts_on_mic is a Boolean
     * true.
     */
    private void onMicEnabled() {
        Object o = AppUtils.getScreenValue(screen, "auto_enable_tts_on_mic");
        boolean onMic = o instanceof Boolean ? (Boolean) o : false;
        if (onMic) {
            startTtsWhenReady();
        }
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(MainActivity.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Only ChipGroupView fields are adjusted. The left side also clears an icon and its two
     * margins. For example, left padding 10 with scale 2, icon margin 8 and icon size 24 gives 20
     * + 40 = 60 px.
     */
    private void applyFieldPadding(List<FormField> fields) {
        for (FormField field : fields) {
            if (field.view instanceof ChipGroupView) {
                Padding padding = field.padding;

                int iconSpace = ChatBubbleView.getIconMargin() * 2 + ChatBubbleView.getIconSize();
                int marginH = ChatBubbleView.getMarginH();
                int paddingLeft = Math.round(padding.left * GardafenSdk.scaleFactor) + iconSpace;
                int paddingTopPx = Math.round(padding.top * GardafenSdk.scaleFactor) + field.topMargin;
                int paddingRightPx = Math.round(padding.right * GardafenSdk.scaleFactor) + marginH;
                int paddingBottomPx = Math.round(padding.bottom * GardafenSdk.scaleFactor);

                ((ChipGroupView) field.view).updateMargins(
                        paddingLeft,
                        paddingTopPx,
                        paddingRightPx,
                        paddingBottomPx
                );
            }
        }
    }

    /**
     * On the first binding that finds bubbles, it records them for speech, takes context from any
     * that carry one (later ones win), and gives only the first bubble the keyboard callback.
     * Focus and the white backgrounds are applied on every binding.
     */
    @Override
    public void onBindState(AppEvent event, HashMap<EventSource, Object> source) {
        super.onBindState(event, source);

        if (!micListenerAttached) {
            Runnable r = this::showKeyboard;
            for (int i = 0; i < container.getChildCount(); i++) {
                View v = container.getChildAt(i);

                if (v instanceof ChatBubbleView) {
                    ChatBubbleView bubble = (ChatBubbleView) v;

                    Object c = AppUtils.getFieldValue(bubble.getField(), "context");
                    if (c instanceof JSONObject) {
                        fieldContext = (JSONObject) c;
                    }

                    bubbleViews.add(bubble);

                    bubble.activate(r);
                    r = null; //Null off, so that keyboard is not shown twice
                    micListenerAttached = true;
                }
            }
        }

        chatPrompt.requestFocusFromTouch();
        chatPrompt.requestFocus();

        RelativeLayout navView = navigation.getBarView();
        navView.setBackgroundColor(0xFFFFFFFF);

        contentLayout.setBackgroundColor(0xFFFFFFFF);
    }

    /** The chat is taken off: the shared bar loses its reading toggle and divider. */
    @Override
    protected void onDetach() {
        // The toggle and divider were added to the shared bar in onScreenAttached, so they are
        // taken off here.
        super.onDetach();
        navigation.getBarView().removeView(ttsButton);
        navigation.getBarView().removeView(divider);
    }

    @Override
    public void onLeave() {
        super.onLeave();

        prepareScreen(screen);
        // The exit action is sent only while live chat is active, the screen defines exit_action
        // as an object, and a live context exists; that context is added to the body first.
        if (liveChatActive) {
            Object o = AppUtils.getScreenValue(screen, "exit_action");
            if (o instanceof JSONObject && liveChatContext != null) {
                JSONObject actionData = (JSONObject) o;
                request.body.put("live_chat_context", liveChatContext);
                sendAction(ActionParser.parseAction(actionData), null);
            }
        }
        if (ttsEnabled) {
            stopTts();
        }
        AppUtils.hideKeyboard(mainActivity);
    }

    @Override
    public void onStop() {
        // TTS is shut down while the screen is stopped and is not restarted on resume.
        super.onStop();

        if (ttsEnabled) {
            stopTts();
        }
        AppUtils.hideKeyboard(mainActivity);
    }

    @Override
    protected void onPromptReceived(String message) {
        super.onPromptReceived(message);
        request.body.put("message", message);
        if (fieldContext != null) {
            request.body.put("context", fieldContext);
        }

        if (liveChatContext != null) {
            request.body.put("live_chat_context", liveChatContext);
        }
        // In live chat, waiting placeholders are cleared instead of adding a new one. Outside it,
        // the live context is removed from the body and a placeholder bubble is added for the
        // reply.
        if (liveChatActive) {
            removeStaleBubbles();
            if (liveChatContext != null) {
                request.body.put("live_chat_context", liveChatContext);
            }
        } else {
            request.body.remove("live_chat_context");
            addResponseBubble();
        }
    }

    @Override
    protected void addChatPrompt() {
        super.addChatPrompt();
        chatPrompt.setOnMicEnabledListener(this::onMicEnabled);
    }

    //callback when we submit prompt
    @Override
    protected void onPromptSubmitted(String prompt) {
        if (handledByField(prompt)) {
            return;
        }
        addOptionRow(prompt);
        super.onPromptSubmitted(prompt);
        // Posted so the active bubble is reset and scrolled after the option row and the
        // submission are processed.
        mainActivity.getHandler().post(this::resetActiveField);
    }

    @Override
    public void onScreenAttached(Screen screen) {
        super.onScreenAttached(screen);

        Object o = AppUtils.getScreenValue(screen, "placeholder_color");
        if (o instanceof String) {
            placeholderColor = (String) o;
        }

        o = AppUtils.getScreenValue(screen, "placeholder_background");
        if (o instanceof  String) {
            bubbleColor = (String) o;
        }

        String title = screen.title;
        if (title != null) {
            navigation.setTitle(title, "black");
            navigation.setLogoVisible(false);
        }

        // Uses the attached screen's auto_enable_tts_on_mic value to decide whether enabling the
        // mic starts speech.
        chatPrompt.setOnMicEnabledListener(() -> enableTtsIfConfigured(screen));
        chatPrompt.setEditTextBackgroundColor(0xFFFFFFFF);

        styleMicButton();
        addTtsButton();
        applyFieldPadding(screen.fields);
    }


    @Override
    public void onEventDismissed(ApiError error) {
        super.onEventDismissed(error);
        removePendingBubble();
    }

    @Override
    public void onResumeScreen() {
        super.onResumeScreen();

        AppUtils.hideKeyboard(mainActivity);
    }

    @Override
    public void onResponse(ApiResponse response) {
        super.onResponse(response);

        if (!response.isSuccessful()) {
            return;
        }

        // Cleared first, so after this response only a live context it carries is kept.
        liveChatContext = null;
        boolean sequenceStarted = false;

        //CLEAR list of bubbles if we get a chatBubble type
        for (int i = 0; i < response.fields.size(); i++) {
            // Any chatBubble field in the response clears the recorded list before the loop adds
            // this response's bubbles.
            if (response.fields.get(i).type.equals("chatBubble")) {
                sequenceStarted = true;
            }
        }
        if (sequenceStarted) {
            bubbleViews.clear();
        }

        boolean isLiveChat = false;
        for (int i = 0; i < response.fields.size(); i++) {
            // The one-element array lets the matching branch swap in the pending FormField, so the
            // focus step below targets the reused view.
            FormField[] field = {response.fields.get(i)};

            Object c = AppUtils.getFieldValue(field[0], "context");
            if (c instanceof JSONObject) {
                fieldContext = (JSONObject) c;
            }

            // When several fields carry a live context, the last one sets the context, the live
            // flag and the sequence.
            c = AppUtils.getFieldValue(field[0], "live_chat_context");

            if (c instanceof JSONObject) {
                liveChatContext = (JSONObject) c;
                isLiveChat = liveChatContext.optBoolean("is_live_chat");
                liveChatSequence = liveChatContext.optInt("sequence");
            }

            //reuses the old field or rebuild

            String responseFieldIdFromVal = null;
            Object oId = AppUtils.getFieldValue(field[0], "response_field_id");
            if (oId instanceof String) {
                responseFieldIdFromVal = (String) oId;
            }

            // The placeholder is reused only when the returned id string equals the UUID sent by
            // addResponseBubble and the field type is also "chatBubble". A field with the same id
            // but another type goes to the else branch, which removes the placeholder and adds a
            // new view.
            if (pendingBubble != null
                    && responseFieldIdFromVal != null
                    && responseFieldId != null
                    && responseFieldId.toString().equals(responseFieldIdFromVal)
                    && pendingBubble.type.equals(field[0].type) /*ensure types match*/) {
                responseFieldId = null;

                if (ttsEnabled) {
                    speak(field[0].title);
                }

                if (field[0].params.contains("TDFieldOptionDismissKeyboard")) {
                    AppUtils.hideKeyboard(getInputView());
                }

                // The existing placeholder view takes the new field data, and the pending state is
                // cleared so later fields in this response cannot match it again.
                ChatBubbleView pendingChatBubble = (ChatBubbleView) pendingBubble.view;
                pendingChatBubble.setField(field[0]);
                field[0] = pendingBubble;
                pendingBubble = null;


                bubbleViews.add(pendingChatBubble);
            } else {
                // Any field that does not match first removes the placeholder, so later fields in
                // the same response find nothing pending.
                removePendingBubble();
                addField(container, -1, field[0]);
                if (field[0].view instanceof ChatBubbleView) {
                    if (ttsEnabled) {
                        speak(field[0].title);
                    }

                    ChatBubbleView t = (ChatBubbleView) field[0].view;
                    t.forcePlaceholder = true;
                    bubbleViews.add(t); //save bubble to stack
                }
            }

            if (field[0].view instanceof ChatBubbleView) {
                focusBubble((ChatBubbleView) field[0].view);
            }
        }

        // Entering live chat while speech is on shuts TTS down.
        if (!liveChatActive && isLiveChat && ttsEnabled) {
            TdLog.info(this, " user switched to live chat while TTS was enabled.");
            stopTts();
        }
        if (!liveChatActive && isLiveChat) {
            mainActivity.setExitConfirmed(false); // a new live chat: leaving it asks again
        }
        liveChatActive = isLiveChat;

        // With live chat active, the app not in the foreground and the analytics object present, a
        // notification is posted using the screen's default message text.
        if (isLiveChat && !MainActivity.isInForeground && GardafenSdk.analytics != null) {
            showBackgroundNotification(null);
        }
    }

    /**
     * Title and message come from screen values and may stay null. If the activity class cannot be
     * found, the exception is swallowed and nothing is shown.
     */
    private void showBackgroundNotification(String message) {
        try {
            Object o = AppUtils.getScreenValue(screen, "background_message_notification_title");
            String title = o instanceof String ? (String) o : null;

            if (message == null) {
                Object o1 = AppUtils.getScreenValue(screen, "background_message_notification_message");
                if (o1 instanceof String) {
                    message = (String) o1;
                }
            }

            Class<?> activityClass = Class.forName("com.gardafen.members.AppMainActivity");
            Notification notification = GardafenSdk.analytics.buildNotification(title, message, mainActivity, activityClass, null, false, "NOTIFICATION_CHANNEL_ID_USER_SESSION");
            final int LIVE_SESSION_UNREAD_SERVER_MESSAGE_NOTIFICATION_ID = 2;
            // Assigning the flag replaces any flags the builder set. Posting under a fixed id
            // makes each new notification replace the previous one.
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            ((NotificationManager) mainActivity.getSystemService(MainActivity.NOTIFICATION_SERVICE)).notify(LIVE_SESSION_UNREAD_SERVER_MESSAGE_NOTIFICATION_ID, notification);
        } catch (ClassNotFoundException ignore) {
        }
    }

    @Override
    public void onBeforeExit(Runnable continuation) {
        // During live chat, leaving goes through the confirmation dialog; otherwise it continues
        // at once.
        if (liveChatActive) {
            showExitConfirmation(continuation);
        } else {
            continuation.run();
        }
    }

    @Override
    public void onBeforeNavigate(Runnable continuation) {
        // Navigation follows the same rule as onBeforeExit.
        if (liveChatActive) {
            showExitConfirmation(continuation);
        } else {
            continuation.run();
        }
    }

    /** "chatPollingStart": ChatPollingService polls the action in the data and hands each answer to this screen. */
    @Override
    public void handleAction(FieldAction action, FormField field) {
        if (!"chatPollingStart".equals(action.type)) {
            super.handleAction(action, field);
            return;
        }
        // The static reference is set before the service starts, so the service has a screen to
        // deliver answers to. A null action data becomes the string "null".
        ChatPollingService.chatScreen = this;
        Intent intent = new Intent(mainActivity, ChatPollingService.class);
        mainActivity.startService(intent.putExtra(ChatPollingService.intentKey, String.valueOf(action.data)));
    }

    @Override
    protected void onTimeoutValue(FieldAction action) {
        int timeout = AppUtils.parseInt(action.value);

        // A parsed timeout of -1 means nothing is done. Otherwise a placeholder is added when none
        // is showing, which also puts a new response id in the body.
        if (timeout == -1) {
            return;
        }

        if (findActiveBubble() == null) {
            addResponseBubble();
            scrollToEnd();
        }

        scheduleDismiss(timeout);
    }

    /**
     * Cancels any earlier dismissal, so only the newest timer runs. 30 seconds becomes a 30000 ms
     * delay.
     */
    public void scheduleDismiss(int seconds) {
        timeoutHandler.removeCallbacksAndMessages(null);
        timeoutHandler.postDelayed(this::removeStaleBubbles, seconds * 1000);
    }

    /**
     * Stores a new random id, puts it in the request body, and appends a chatBubble field drawn as
     * a placeholder. onResponse matches replies against that id.
     */
    public ChatBubbleView addResponseBubble() {
        responseFieldId = UUID.randomUUID();
        request.body.put("response_field_id", responseFieldId);
        pendingBubble = new FormField();
        pendingBubble.type = "chatBubble";
        pendingBubble.color = bubbleColor;
        addField(container, -1, pendingBubble);

        ChatBubbleView result = (ChatBubbleView) pendingBubble.view;
        result.setPlaceholder(placeholderColor);

        return result;
    }

    /**
     * Stops current and queued speech but keeps the engine and the enabled state.
     */
    public void stopSpeaking() {
        if (tts != null) tts.stop();
    }


    /**
     * Null or empty text returns false. Otherwise only the last ChipGroupView in the container is
     * tried, and its selectChip result is returned as is.
     */
    private boolean handledByField (String value) {
        if (value == null  || value.isEmpty())
            return false;

        for (int i = container.getChildCount() - 1; i >= 0; i--) {
            View v = container.getChildAt(i);
            if (v instanceof ChipGroupView) {
                return ((ChipGroupView) v).selectChip(value);
            }
        }
        return false;
    }

    public void showNoConnectionMessage() {
        showMessageFromKey("message_no_connection");
    }

    public void showNoResponseMessage() {
        showMessageFromKey("message_no_response");
    }

    /**
     * Ends live-chat state and clears placeholders even when the key holds no message. The message
     * must be a JSON object; its title is also used for the background notification.
     */
    private void showMessageFromKey(String key) {
        liveChatActive = false;
        liveChatContext = null;
        removeStaleBubbles();

        Object msgObject = AppUtils.getScreenValue(screen, key);

        if (!(msgObject instanceof JSONObject)) {
            return;
        }

        FormField msgField = ActionParser.parseField((JSONObject) msgObject, null, false, null, null);

        if (!MainActivity.isInForeground && GardafenSdk.analytics != null) {
            showBackgroundNotification(msgField.title);
        }

        addField(container, -1, msgField);
        if (msgField.view instanceof ChatBubbleView) {
            focusBubble((ChatBubbleView) msgField.view);
        }
    }

    /**
     * Stores the value as given; getDraftText returns it unchanged, starting from an empty string.
     */
    public void setDraftText(String value) {
        draftText = value;
    }

    public String getDraftText() {
        return draftText;
    }
}
