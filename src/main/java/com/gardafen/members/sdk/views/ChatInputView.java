package com.gardafen.members.sdk.views;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import app.attachment.AppUtils;
import app.attachment.AttachmentDialog;
import app.attachment.AttachmentPicker;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.Photo;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.chat.SendButton;

import app.attachment.DimensionUtils;

import res.ColorRes;
import res.DimenRes;
import res.DrawableRes;

import app.screen.BaseScreen;
import app.screen.ChatScreen;
import app.screen.NavigationController;

import app.screens.PhotoUploadViewController;
import app.screens.TtsChatScreen;

import app.util.Strings;

import java.util.ArrayList;

/**
 * A custom view used in chat screens.
 */

@SuppressWarnings("unused")
public class ChatInputView
        extends FrameLayout
{
    //region Public methods and overrides

    /**
     * Callback interface used to handle submit events.
     */
    public interface OnSubmitListener
    {
        /**
         * Processes the submission of the text in the input
         *
         * @param text the text
         */
        void submit(String text);
    }

    /**
     * Creates a ChatInput view to be used in chat screens
     *
     * @param activityArg the parent activity
     * @param hint        the initial hint
     * @param controller  the view controller
     */
    public ChatInputView(MainActivity activityArg, String hint, ChatScreen controller)
    {
        // Children are added in a fixed order because a FrameLayout draws later children over
        // earlier ones and offers touches to them first. The order is: separator, edit text,
        // second divider, hint view, mic button, touch-forwarding view, overlay.
        super(activityArg);

        this.activity = activityArg;

        //Save the controller
        this.controller = controller;

        //Create the top divider
        separator = TtsChatScreen.createDivider(activity);
        // The separator is added first so it sits under every other child.
        // setSeparatorBackgroundColor relies on this field.
        addView(separator);

        //Compute some basic dimensions
        micButtonSize = Math.round(25 * GardafenSdk.scaleFactor);
        // buttonMargin and buttonPadding read the same dimension but are used separately. The
        // margin sizes the touch area and listening rings; the padding insets the button icons.
        buttonMargin = DimensionUtils.getPixelSize(getContext(), DimenRes.buttonSpacing);
        submitButtonSize = DimensionUtils.getPixelSize(getContext(), DimenRes.submitButtonSize);
        verticalMargin = DimensionUtils.getPixelSize(getContext(), DimenRes.verticalMargin);
        buttonPadding = DimensionUtils.getPixelSize(getContext(), DimenRes.buttonSpacing);

        //Create the editText
        editText = new RoundedEditText(activity, hint);
        addView(editText);
        // The textWatcher field is initialised before this body runs, so it is non-null here. It
        // is removed while listening and re-added in stopListening.
        editText.addTextChangedListener(textWatcher);

        //apply margins and gravity
        int horizontalMargin = getHorizontalMargin();
        // These params are kept in a field because showAttachment, hideAttachment and
        // setCustomSubmitButton later rewrite its left and right margins on the same object.
        editTextParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        editTextParams.gravity = Gravity.CENTER_VERTICAL;
        editTextParams.leftMargin = horizontalMargin;
        editTextParams.rightMargin = horizontalMargin;
        editText.setLayoutParams(editTextParams);

        //Add a second divider and the hint view
        addView(TtsChatScreen.createDivider(activity));
        // The hint view is added after the edit text so it draws over it while listening. It
        // starts INVISIBLE and is shown only by fadeOutInput.
        addHintView();

        //Create the action button
        setupMicButton();

        //Create the speech recognizer
        setupRecognizer();

        //Create the speech recognition intent
        Intent speechIndent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

        // The intent is built once and captured by the click handler. Partial results are what
        // feed onPartialResults and the live text in the hint view.
        speechIndent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                              RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

        speechIndent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, activity.getPackageName());
        speechIndent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        micButton.setOnClickListener(view -> onMicClick(speechIndent, view));

        //Add the touch forwarding view so that the mic button gets animated events
        TouchForwardingView touchForwarding = new TouchForwardingView(activity);

        // The forwarding area is the mic button plus buttonMargin on each side. For example, a 50
        // px button with a 10 px margin gives a 70 px square, so taps near the small button still
        // reach it.
        LayoutParams   forwardParams = new LayoutParams(micButtonSize + buttonMargin * 2,
                                                        micButtonSize + buttonMargin * 2);

        forwardParams.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
        touchForwarding.setLayoutParams(forwardParams);
        // This is added after the mic button, so it lies on top and receives touches in that area
        // first.
        addView(touchForwarding);

        //Add the overlay, which is used to hide and deaden the interface when needed
        addOverlay();
    }

    /**
     * Sets the hint shown in the editText.
     */
    public void setHint(String text)
    {
        editText.setHint(text);
    }

    /**
     * Add a callback instance to be called when text is submitted
     *
     * @param listener the listener
     */
    public void setOnSubmitListener(OnSubmitListener listener)
    {
        submitListener = listener;
    }

    /**
     * Sets a callback to be called when the mic is ready for another command.
     *
     * @param listener a Runnable instance
     */
    public void setOnMicEnabledListener(Runnable listener)
    {
        micEnabledListener = listener;
    }

    /**
     * Sets the color of the divider at the top of input view
     *
     * @param color the color
     */
    public void setSeparatorBackgroundColor(int color)
    {
        separator.setBackgroundColor(color);
    }

    /**
     * Sets the color of interior of the editText
     */
    @SuppressWarnings("unused")
    public void setEditTextBackgroundColor(int color)
    {
        editText.setBackgroundFillColor(color);
    }

    /**
     * Sets the color of the hint in the editText
     */
    @SuppressWarnings("unused")
    public void setEditTextHintColor(int color)
    {
        editText.setHintTextColor(color);
    }

    /**
     * Sets the color of the stroke around the editText
     */
    @SuppressWarnings("unused")
    public void setEditTextStrokeColor(int color)
    {
        editText.setStrokePaintColor(color);
    }

    /**
     * Sets the color of the stroke around the focused edit text
     */
    @SuppressWarnings("unused")
    public void setEditTextStrokeFocusedColor(int color)
    {
        editText.setStrokePaintFocusedColor(color);
    }

    /**
     * Sets the text color of the editText
     */
    @SuppressWarnings("unused")
    public void setEditTextTextColor(int color)
    {
        editText.setTextColor(color);
    }

    /**
     * Show the attachment button, if there is one
     */
    @SuppressWarnings("unused")
    public void showAttachment()
    {
        // The visibility check keeps repeated calls from redoing the margin. The edit text's left
        // edge moves past the button: horizontal margins are 0, so a 48 px button gives a 48 px
        // left margin.
        if(attachmentButton != null && attachmentButton.getVisibility() != VISIBLE)
        {
            attachmentButton.setVisibility(VISIBLE);
            LayoutParams buttonParams = (LayoutParams) attachmentButton.getLayoutParams();
            editTextParams.leftMargin = buttonParams.leftMargin + buttonParams.width + buttonParams.rightMargin;
            editText.setLayoutParams(editTextParams);
        }
    }

    /**
     * Hide the attachment button, if there is one
     */
    @SuppressWarnings("unused")
    public void hideAttachment()
    {
        if(attachmentButton != null && attachmentButton.getVisibility() != GONE)
        {
            attachmentButton.setVisibility(GONE);
            // This restores the same margin the constructor applied, which is 14 px times
            // scaleFactor.
            editTextParams.leftMargin = getHorizontalMargin();
            editText.setLayoutParams(editTextParams);
        }
    }

    /**
     * Adds a custom button that may be used to send text messages.
     *
     * @param customButton the button to use for sending
     */
    @SuppressWarnings({"unused", "JavadocReference"})
    public void setCustomSubmitButton(View customButton)
    {
        //Hide the default button
        micButton.setVisibility(GONE);

        //Save the send button
        customSubmitButton = customButton;

        customSubmitButton.setContentDescription(Strings.localize("Send message"));
        customSubmitButton.setBackgroundResource(DrawableRes.icon_button_background);

        LayoutParams buttonParams = new LayoutParams(submitButtonSize, submitButtonSize);

        buttonParams.gravity = Gravity.CENTER_VERTICAL | Gravity.END;

        //apply margins and gravity
        buttonParams.setMargins(0, verticalMargin, 0, verticalMargin);
        customSubmitButton.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
        customSubmitButton.setLayoutParams(buttonParams);

        //Handle clicks
        customSubmitButton.setOnClickListener(this::onSubmitClick);
        // The edit text already holds this params object. The new right margin therefore takes
        // effect on the next layout, which the addView below requests.
        editTextParams.rightMargin = buttonParams.leftMargin + buttonParams.width + buttonParams.rightMargin;

        // The starting enabled state matches whatever text is already typed. Later changes come
        // through the textWatcher, which sees that the mic button is GONE.
        setButtonEnabled(customSubmitButton, !TextUtils.isEmpty(editText.getText()));
        addView(customSubmitButton);
    }

    /**
     * Adds a button used to add attachments to the input that is placed at the front of the
     * control.
     *
     * @param action             the callback to be invoked when an attachment has been selected
     * @param errorHandler       an error handler callback
     * @param drawable           an drawable used by the button
     * @param defaultConfigurer  a configuration provider
     */
    @SuppressWarnings({"JavadocReference", "unused"})
    public void addAttachment(AttachmentPicker.ResultCallback  action,
                              AttachmentPicker.ErrorHandler    errorHandler,
                              Drawable                         drawable,
                              AttachmentPicker.OptionsProvider defaultConfigurer)
    {
        AttachmentPicker picker = new AttachmentPicker(activity, action, errorHandler);

        attachmentButton = new ImageView(getContext());
        attachmentButton.setImageDrawable(drawable);
        attachmentButton.setContentDescription(Strings.localize("Attach file"));
        attachmentButton.setBackgroundResource(DrawableRes.icon_button_background);

        LayoutParams buttonParams = new LayoutParams(submitButtonSize, submitButtonSize);

        buttonParams.gravity = Gravity.CENTER_VERTICAL | Gravity.START;

        //apply margins and gravity
        buttonParams.setMargins(0, verticalMargin, 0, verticalMargin);
        attachmentButton.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
        attachmentButton.setLayoutParams(buttonParams);
        // The button is set GONE right after this, so showAttachment below sees it as hidden and
        // applies the edit text's left margin.
        addView(attachmentButton);
        attachmentButton.setOnClickListener(view -> pickAttachment(picker, defaultConfigurer, view));

        //Hide for now
        attachmentButton.setVisibility(GONE);

        //Show the button
        showAttachment();
    }

    /**
     * Sets up the attachment button with the default picker options, sending picked photos
     * to the photo modal.
     */
    public void initAttachment()
    {
        // Stored in a field because getDefaultConfiguration returns it each time the button is
        // tapped.
        attachmentConfiguration = new AttachmentPicker.PickerOptions(true, true, true, null);
        Drawable attachmentIcon = ResourcesCompat.getDrawable(getResources(),
                                                              DrawableRes.attach_icon,
                                                              null);

        // No error handler is passed here; picked photos go to sendPhoto.
        addAttachment(this::sendPhoto,
                      null,
                      attachmentIcon,
                      this::getDefaultConfiguration);
    }

    @SuppressWarnings("unused")
    public void setText(String text)
    {
        editText.setText(text);
        // Setting the text also disables the whole input, which shows the overlay and blocks focus
        // until setEnabled(true).
        setEnabled(false);
    }

    /**
     * Completely disables the view and clears any text.
     */
    @SuppressWarnings({"unused", "JavadocReference"})
    public void disable()
    {
        if(customSubmitButton != null) setButtonEnabled(customSubmitButton, false);
        hintView.setEnabled(false);
        if(attachmentButton != null) attachmentButton.setEnabled(false);
        editText.setEnabled(false);
        micButton.setEnabled(false);
        editText.setText("");
        // The rounded field loses its fill. Unlike setEnabled(false), this does not show the overlay.
        setEditTextBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);

        // The overlay is one of the children, so it also receives setEnabled. Its visibility is
        // then set separately below.
        for(int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);

            // A SendButton's enabled state follows whether there is text, not the enabled
            // argument.
            if(child instanceof SendButton)
            {
                setButtonEnabled(child, !TextUtils.isEmpty(editText.getText()));
            }
            else child.setEnabled(enabled);
        }

        if(enabled)
        {
            overlay.setVisibility(GONE);
            setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        }
        else
        {
            overlay.setVisibility(VISIBLE);
            // Blocking descendant focus keeps the keyboard and focus traversal out of the input
            // while the overlay is shown.
            setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        }
    }
    //endregion

    //region Private implementation

    /**
     * An invisible view that forwards the events to the Mic Button
     */
    private class TouchForwardingView extends View
    {
        /**
         * Public constructor
         */
        public TouchForwardingView(Context context)
        {
            super(context);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            // The result is the mic button's own result, so this view consumes a gesture only when
            // the mic button does.
            return micButton.onTouchEvent(event);
        }
    }

    /**
     * Default attachment button click handler
     */
    private static void pickAttachment(AttachmentPicker picker, AttachmentPicker.OptionsProvider config, View view)
    {
        // Options are fetched from the provider at tap time, so a later change to
        // attachmentConfiguration applies on the next tap. The tapped view is not used.
        picker.showOptions(config.getOptions(), AttachmentDialog.PickerMode.TEXT);
    }

    /**
     * Provides the default configuration
     */
    private AttachmentPicker.PickerOptions getDefaultConfiguration()
    {
        return attachmentConfiguration;
    }

    /**
     * Handles the result of the permission request
     */
    private void onPermissionResult(Runnable    okAction,
                                    Runnable    errorAction,
                                    int         requestCode,
                                    String[]    permissions,
                                    int[]       grantResults)
    {
        // Both activity flags are cleared for every result, before the request code is checked.
        activity.permissionPending = false;
        activity.permissionInProgress = false;

        if(requestCode == RECORD_REQUEST_CODE)
        {
            boolean granted = true;

            // granted starts true, so an empty grantResults array runs okAction.
            for(int result : grantResults)
                if(result != PackageManager.PERMISSION_GRANTED)
                    granted = false;

            if(granted) okAction.run();
            else errorAction.run();
        }
    }

    /**
     * Sets the opacity for the children of the input
     */
    private void applyFadeOutFrame(ValueAnimator animation)
    {
        // The animator runs from 1 to 0.2, so the edit text fades to 0.2 while the hint rises from
        // 0 to 0.8.
        float value = (float) animation.getAnimatedValue();
        editText.setAlpha(value);
        hintView.setAlpha(1.0f - value);
    }

    /**
     * Starts the speech recognition service
     */
    private void startRecognition(Intent speechIndent)
    {
        ((TtsChatScreen)controller).stopSpeaking();

        //Fade out the input
        fadeOutInput();

        //Begin listening
        speechRecognizer.startListening(speechIndent);
        // Set right after listening starts; onMicClick returns early while this is true, so repeat
        // taps do not restart recognition.
        listening = true;

        //Don't allow key updates to change button state
        editText.removeTextChangedListener(textWatcher);

        //Request audio focus
        AppUtils.requestAudioFocus(activity);
    }

    /**
     * Shows an error dialog with the permission denied message
     */
    private void showPermissionDenied()
    {
        // This produces "Error: " followed by the localised denial message, each part localised
        // separately.
        activity.showError(GardafenSdk.localizer.localize("Error") +": " +
                           GardafenSdk.localizer.localize("Microphone permission denied"));
    }

    /**
     * Handles initiating the speech recognition service, if the mic button has an action
     */
    private void onMicClick(Intent speechIndent, @SuppressWarnings("unused") View view)
    {
        //Don't do double-taps
        if(listening) return;

        //If it has a mic, start the speech recognition service
        if(micButton.isMicActive()) withRecordPermission(() -> startRecognition(speechIndent),
                                                         this::showPermissionDenied);

        //If it's a send button, send the text to the screen
        else
        {
            //Set the input text
            submitListener.submit(editText.getText().toString());
            // Clearing the text fires the textWatcher, which switches the button back to mic mode.
            editText.setText("");
        }
    }

    /**
     * Set the opacity for the children of the input
     */
    private void applyFadeInFrame(ValueAnimator animation)
    {
        // Runs from 0 to 1, bringing the edit text back to full opacity and fading the hint out
        // completely.
        float value = (float) animation.getAnimatedValue();
        editText.setAlpha(value);
        hintView.setAlpha(1.0f - value);
    }

    /**
     * Opens the photo modal for a photo picked through the Attachment Picker.
     */
    private void sendPhoto(Photo photo)
    {
        // If no screen with this name is tracked, the photo is dropped without any message.
        Screen quickBloxPhotoModal = GardafenSdk.tracker.findScreen("QuickBloxPhotoModal");

        if(quickBloxPhotoModal == null)
        {
            return;
        }

        // The photo and this view are handed to the modal through the screen's data map under
        // these two keys.
        quickBloxPhotoModal.data.put("photo_data", photo);
        quickBloxPhotoModal.data.put("photo_modal_action_data", this);

        PhotoUploadViewController flow = new PhotoUploadViewController();
        flow.screen = quickBloxPhotoModal;
        flow.setPhotoUuid(photo.uuid);

        NavigationController navController = activity.navigationController;
        BaseScreen modalScreen = navController.modalScreen;

        // When a modal is already showing and has its own navigation controller, the photo modal
        // is pushed there so it stacks above it. Otherwise the activity's controller is used.
        if(modalScreen != null)
        {
            NavigationController modalNavController = modalScreen.navigationController;

            if(modalNavController != null)
            {
                modalNavController.showModalScreen(flow, null);
                return;
            }
        }

        navController.showModalScreen(flow, null);
    }

    /**
     * Adds an overlay view use to indicate when the component is not accessible
     */
    private void addOverlay()
    {
        overlay = new FrameLayout(getContext());
        overlay.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                                                 LayoutParams.MATCH_PARENT));

        overlay.setBackgroundColor(ContextCompat.getColor(getContext(),
                                                          ColorRes.overlay));
        // Being clickable, the overlay consumes taps so they never reach the disabled children
        // below it.
        overlay.setClickable(true);
        overlay.setFocusable(false);
        // The maximum Z keeps the overlay above views added after it, such as the custom submit
        // button, the attachment button and the listening rings.
        overlay.setTranslationZ(Float.MAX_VALUE);
        // The overlay is hidden from accessibility so screen readers do not announce a blank view.
        overlay.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        overlay.setVisibility(GONE);
        addView(overlay);
    }

    /**
     * Adds the listening indicator
     */
    private void addListeningIndicator()
    {
        // The rings are wider than the mic button by microphoneOffset on each side. With
        // scaleFactor 2 that is 30 + 50 + 30 = 110 px. Subtracting the offset from the mic's right
        // margin centres the rings on the button. This needs micLayoutParams, which setupMicButton
        // sets in the constructor.
        listeningIndicator = new RingsAnimationView(activity, micButton);
        int microphoneOffset = Math.round(15 * GardafenSdk.scaleFactor);
        int radius = DimensionUtils.getPixelSize(getContext(), DimenRes.listeningIndicatorOffset);
        int width = micButtonSize + microphoneOffset * 2;
        LayoutParams ringsParams = new LayoutParams(width, micButtonSize);
        ringsParams.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
        ringsParams.bottomMargin = buttonMargin;
        ringsParams.rightMargin = micLayoutParams.rightMargin - microphoneOffset;
        ringsParams.topMargin = verticalMargin + radius;
        listeningIndicator.setLayoutParams(ringsParams);
        addView(listeningIndicator);
    }

    /**
     * Adds the hint view
     */
    private void addHintView()
    {
        //Add the hint text view
        hintView = new TextView(activity);
        hintView.setTextColor(Color.BLACK);
        // hintText is a field initialiser, so it is already localised when this runs from the
        // constructor.
        hintView.setText(hintText);

        LayoutParams hintParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                   ViewGroup.LayoutParams.WRAP_CONTENT);

        // With scaleFactor 2 the margins are 30 px top and bottom, 54 px left and 120 px right.
        // The wide right margin keeps the text clear of the mic button.
        hintParams.topMargin = Math.round(15 * GardafenSdk.scaleFactor);
        hintParams.leftMargin = Math.round(27 * GardafenSdk.scaleFactor);
        hintParams.rightMargin = Math.round(60 * GardafenSdk.scaleFactor);
        hintParams.bottomMargin = Math.round(15 * GardafenSdk.scaleFactor);

        hintView.setLayoutParams(hintParams);
        addView(hintView);
        // INVISIBLE, unlike GONE, still takes layout space, so the frame's height does not change
        // when the hint is shown.
        hintView.setVisibility(INVISIBLE);
    }

    /**
     * Sets up the speech recognizer
     */
    private void setupRecognizer()
    {
        // SpeechRecognizer must be created and driven on the main thread; here that is the
        // constructor's thread.
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(activity);

        speechRecognizer.setRecognitionListener(new RecognitionListener()
        {
            @Override
            public void onReadyForSpeech(Bundle params) {}

            @Override
            public void onBeginningOfSpeech() {}

            @Override
            public void onRmsChanged(float rmsdB) { micButton.setMicScale(rmsdB); }

            @Override
            public void onBufferReceived(byte[] buffer) {}

            //Stop the animation
            @Override
            public void onEndOfSpeech() { stopListening(); }

            // Both end of speech and an error return the view to typing. Both may arrive for one
            // session, so stopListening can run twice.
            @Override
            public void onError(int error) { stopListening(); }

            @Override
            public void onResults(Bundle results)
            {
                // Only the first candidate is submitted. micEnabledListener runs only when there
                // was a candidate, but the text is cleared either way.
                ArrayList<String> strings = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

                if(strings != null && strings.size() > 0)
                {
                    String value = strings.get(0);

                    //Set the input text
                    submitListener.submit(value);
                    micEnabledListener.run();
                }

                editText.setText("");
            }

            @Override
            public void onPartialResults(Bundle partialResults)
            {
                // Partial text goes to the hint view, not the edit text, so the textWatcher never
                // sees it.
                ArrayList<String> strings = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

                if(strings != null && strings.size() > 0)
                {
                    String value = strings.get(0);

                    //Set the input text
                    hintView.setText(value);
                }
            }

            @Override
            public void onEvent(int eventType, Bundle params) {}
        });
    }

    /**
     * Sets up the button used to start the speech recognizer, or send a message command
     */
    private void setupMicButton()
    {
        //Add in the mic button
        micButton = new MicButton(activity, controller);
        // The description stays "Send" whether the button is in mic or send mode.
        micButton.setContentDescription(Strings.localize("Send"));
        int buttonRightMargin = DimensionUtils.getPixelSize(getContext(), DimenRes.micRightMargin);
        micLayoutParams = new LayoutParams(micButtonSize, micButtonSize);
        micLayoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
        micLayoutParams.setMargins(0, verticalMargin, buttonRightMargin, verticalMargin);
        micButton.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
        micButton.setLayoutParams(micLayoutParams);
        // Mic mode is on at start because the edit text starts empty, the same rule the
        // textWatcher applies.
        micButton.setMicMode(true);
        addView(micButton);
    }

    /**
     * Sets the enabled properties on of the button
     *
     * @param button the button
     * @param state  the state
     */
    private void setButtonEnabled(View button, boolean state)
    {
        button.setEnabled(state);
        // A disabled button is also dropped from accessibility so screen readers skip it.
        button.setImportantForAccessibility(state ? IMPORTANT_FOR_ACCESSIBILITY_YES
                                                  : IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Starts the transition back from Listening to input
     */
    private void stopListening()
    {
        // cancel() also fires the fade-out's onAnimationEnd, which hides the edit text and nulls
        // transitionAnimator. The edit text is therefore made VISIBLE after this point, not
        // before.
        if(transitionAnimator != null && transitionAnimator.isRunning()) transitionAnimator.cancel();

        //Set to normal mic button
        listening = false;
        listeningIndicator.stopAnimation();

        //Allow changing the button state from keyboard input again
        editText.addTextChangedListener(textWatcher);

        //Set up animation
        transitionAnimator = ValueAnimator.ofFloat(0, 1);
        editText.setVisibility(VISIBLE);
        micButton.resetIcon();
        micButton.setShadeAlpha(0);

        //Remove listening indicator
        if(indexOfChild(listeningIndicator) != -1)  removeView(listeningIndicator);

        // Listeners are attached right after start() on the same thread, so they still receive the
        // following frames and the end.
        transitionAnimator.setDuration(300);
        transitionAnimator.start();

        animating = true;

        transitionAnimator.addUpdateListener(this::applyFadeInFrame);
        transitionAnimator.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animator)
            {
                animating = false;
                // Nulling the animator at the end means the next transition's isRunning check has
                // nothing to cancel.
                transitionAnimator = null;
                hintView.setVisibility(INVISIBLE);

                // The hint's partial-result text is replaced by the "Say your message..." prompt
                // for the next session.
                hintView.setText(hintText);

                requestFocus();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {}

            @Override
            public void onAnimationStart(Animator animation) {}
        });
    }

    /**
     * Gets the horizontal margin for the edit text
     *
     * @return the margin in pixels
     */
    private int getHorizontalMargin()
    {
        // For example, scaleFactor 2 gives 28 px.
        return Math.round(14 * GardafenSdk.scaleFactor);
    }

    /**
     * Starts the transition to Listening
     */
    private void fadeOutInput()
    {
        //Stop the animation if it was running
        if(transitionAnimator != null && transitionAnimator.isRunning()) transitionAnimator.cancel();

        //Set up animation
        hintView.setVisibility(VISIBLE);

        //Add listening indicator
        addListeningIndicator();

        // The fade stops at 0.2 rather than 0. The edit text stays faintly visible until the end
        // handler makes it INVISIBLE. Cancelling a running fade-in first fires its end handler,
        // which hides the hint, so the hint is made VISIBLE after the cancel.
        transitionAnimator = ValueAnimator.ofFloat(1, 0.2f);
        transitionAnimator.setDuration(300);
        transitionAnimator.start();

        animating = true;

        transitionAnimator.addUpdateListener(this::applyFadeOutFrame);
        transitionAnimator.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animator)
            {
                editText.setVisibility(INVISIBLE);

                animating = false;
                transitionAnimator = null;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {}

            @Override
            public void onAnimationStart(Animator animation) {}
        });
    }

    /**
     * Handles the click on a submit button
     */
    private void onSubmitClick(View view)
    {
        // Without a listener the text is kept rather than cleared.
        if(submitListener != null)
        {
            submitListener.submit(editText.getText().toString());
            editText.setText("");
        }
    }

    /**
     * Runs the appropriate action based on whether the app has permission to use the speech recognizer
     *
     * @param okAction    the action to perform if ok
     * @param errorAction the action to perform if there was an error
     */
    private void withRecordPermission(Runnable okAction, Runnable errorAction)
    {
        // When the activity reports the permission as blocked, neither action runs, so no error is
        // shown.
        if(hasRecordPermission()) okAction.run();
        else if(activity.isPermissionBlocked()) { return; }
        else
        {
            activity.permissionPending = true;
            // The flags and the result callback are set before the request is made, so the result
            // is routed to onPermissionResult, which clears the flags.
            activity.permissionInProgress = true;

            //Set up the callback
            activity.setPermissionCallback((requestCode,
                                                   permissions,
                                                   grants) -> onPermissionResult(okAction,
                                                                                 errorAction,
                                                                                 requestCode,
                                                                                 permissions,
                                                                                 grants));

            //Request the permission
            activity.requestPermissions(new String[]{"android.permission.RECORD_AUDIO"},
                                        RECORD_REQUEST_CODE);
        }
    }

    /**
     * Returns true if the app has permission to use the speech recognizer
     */
    @SuppressLint("NewApi")
    public boolean hasRecordPermission()
    {
        // Activity.checkSelfPermission exists from API 23; the annotation only silences lint's
        // API-level check.
        return activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
               PackageManager.PERMISSION_GRANTED;
    }

    /**
     * An callback that listens for changes in the content to enable/disable the button
     */
    private TextWatcher textWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // The text is trimmed, so whitespace alone counts as empty.
            boolean empty = s.toString().trim().isEmpty();

            // A GONE mic button means setCustomSubmitButton ran; only then does the custom button
            // carry the enabled state.
            if(customSubmitButton != null && micButton.getVisibility() == GONE)
                setButtonEnabled(customSubmitButton, !empty);
            else micButton.setMicMode(empty);
        }

        @Override
        public void afterTextChanged(Editable s) {}
    };

    public int getBottomMargin()
    {
        return getResources().getDimensionPixelSize(DimenRes.bottomMargin);
    }

    public RoundedEditText getEditText() {
        return editText;
    }

    public View getMessagingSendButton()
    {
        return customSubmitButton;
    }

    public ImageView getAttachmentButton()
    {
        return attachmentButton;
    }

    /**
     * An activity to which we delegate certain tasks
     */
    private MainActivity activity;

    /**
     * The button used to enter audio input into the chat
     */
    private MicButton micButton;

    /**
     * The custom submit button, if present
     */
    private View customSubmitButton;

    /**
     * The view used in the top divider of the screen
     */
    private View separator;

    /**
     * The current screen that this view is in
     */
    private ChatScreen controller;

    /**
     * The hint text used when the input is in speech recognition mode
     */
    private String hintText = GardafenSdk.localizer.localize("Say your message...");

    /**
     * The view used to indicate that the control is disabled
     */
    private View overlay;

    /**
     * The margin around the mic button
     */
    private int buttonMargin;

    /**
     * The text view used to display the composed message in the edit text when listening is activated
     */
    private TextView hintView;

    /**
     * The size of the submit and attachment buttons
     */
    private int submitButtonSize;

    /**
     * The callback to run when the speech recognition process has been concluded
     */
    private Runnable micEnabledListener;

    /**
     * The object that performs speech to text recognition
     */
    private SpeechRecognizer speechRecognizer;

    /**
     * The view that indicates that the speech recognizer is processing audio input
     */
    private RingsAnimationView listeningIndicator;

    /**
     * The animator used for the transitions to and from listening
     */
    private ValueAnimator transitionAnimator;

    /**
     * Set to true when the app is currently listening for speech
     */
    private boolean listening;

    /**
     * Set to true when the app is transitioning to or from the listening state
     */
    private boolean animating;

    /**
     * The button size, in pixels
     */
    private int micButtonSize;

    /**
     * The margin used by vertical components of the view
     */
    private int verticalMargin;

    /**
     * The padding used by the buttons
     */
    private int buttonPadding;

    /**
     * This is the callback for the user entering text
     */
    private OnSubmitListener submitListener;

    /**
     * The button used to pick attachments
     */
    private ImageView attachmentButton;

    /**
     * The attachment picker configuration
     */
    private AttachmentPicker.PickerOptions attachmentConfiguration = null;

    /**
     * Edit text layout parameters
     */
    private LayoutParams editTextParams;

    /**
     * Layout params for the mic button
     */
    private LayoutParams micLayoutParams;

    /**
     * The editText used to input the text
     */
    private RoundedEditText editText;

    /**
     * The request code used when requesting permission from the user
     */
    private static final int RECORD_REQUEST_CODE = 28469;


    //endregion
}
