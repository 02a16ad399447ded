package screens2;

import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.activeandroid.query.Select;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.api.ApiClient;
import com.gardafen.members.sdk.api.ApiError;
import com.gardafen.members.sdk.api.ApiRequest;
import com.gardafen.members.sdk.api.ApiResponse;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.TwoFactorRecord;
import com.gardafen.members.sdk.data.UserSession;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.CtaFieldView;
import com.gardafen.members.sdk.views.FormCheckboxContainerView;
import com.gardafen.members.sdk.views.FormFieldView;
import com.gardafen.members.sdk.views.TDTextView;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView;

import app.attachment.AppUtils;
import app.attachment.ControllerHelper;
import app.event.AppEvent;
import app.event.EventSource;
import res.BoolRes;
import app.screens.KinsaDataScreen;

import java.util.HashMap;
import java.util.List;

public final class LoginScreen extends ActivationScreen {
    /**
     * username field.
     */
    private FormFieldView usernameField;
    /**
     * password field.
     */
    private FormFieldView passwordField;
    /**
     * Reference to login screen.
     */
    private LoginScreen currentScreen;
    /**
     * Data key of the saved username.
     */
    private final String usernameDataKey = "login_username";

    /**
     * Checkbox to display if the user wants to be remembered.
     */
    private FormCheckboxContainerView rememberUserCheckbox;
    /**
     * Login buttons, resized with the other login views.
     */
    private CtaFieldView nextButton, partnerLoginButton;
    private FormTextLabelTextView partnerLegalLabel;
    /**
     * Reference to the biometric view.
     */
    private View biometricView;
    /**
     * Name of the biometric field.
     */
    private String biometricFieldName;
    /**
     * Logo image.
     */
    private ImageView logoImage;
    /**
     * Sign up button.
     */
    private CallToActionButton signUpButton;
    /**
     * Title text of the screen.
     */
    private TDTextView titleText;

    /**
     * Centers the view horizontally and sets its width.
     */
    private void setViewWidth(View view, int length){
        if(view == null) return;
        LinearLayout.LayoutParams buttonParams =
                ((LinearLayout.LayoutParams) view.getLayoutParams());
        buttonParams.gravity = Gravity.CENTER_HORIZONTAL;
        buttonParams.width = length;
        view.setLayoutParams(buttonParams);
    }

    /**
     * Sets up the childViews.
     */
    private void setupChildViews() {
        if (GardafenSdk.isInForeground) {
            ControllerHelper.insertTitle(this, 0);
            ControllerHelper.insertSubtitle(this, 1);
            ControllerHelper.insertToggle(this, 2);
            //Grabbing the title text
            titleText = (TDTextView) contentLayout.getChildAt(0);
        }
    }

    /**
     * Sets the title in the LoginView.
     */
    private void setTitleText(){
        if(GardafenSdk.isInForeground) {
            if(titleText != null) {
                titleText.setText(ApiClient.baseUrl);
            }
        }
    }

    /**
     * Renders the login buttons in software layers.
     */
    private void enableSoftwareLayers() {
        //Enabling a software layer on the next button
        if (nextButton != null) {
            nextButton.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        //Enabling a software layer on the partner login button
        if (partnerLoginButton != null) {
            partnerLoginButton.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * Listens to the changes in the username field.
     */
    private void addUsernameWatcher(){
        // The watcher is added only when the field was prefilled, so a blank username field keeps
        // normal editing.
        final FormFieldView usernameView = usernameField;
        //If username field is not null or empty
        if (usernameView != null && !usernameView.getFieldValue().isEmpty()) {
            //Getting the edittext field.
            final EditText editText = usernameView.getEditText();
            //If the text is not empty, add the watcher that replaces the prefilled text.
            if (editText != null && editText.getText().length() > 0) {
                //Adding a text change listener to the text.
                editText.addTextChangedListener(new TextWatcher() {
                    // Text before the current edit, captured in beforeTextChanged so onTextChanged
                    // can tell an insert from a delete.
                    String previousText = "";

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Only fires while the prefilled username is still present; the listener
                        // removes itself on the first edit, so later typing is untouched.
                        if (s.length() > 1) {
                            editText.removeTextChangedListener(this);
                            //If the character was added, need to change through substring
                            if (s.length() > previousText.length()) {
                                // Typing into the prefilled value keeps only the new last
                                // character, e.g. "jdoe" plus "x" becomes "x".
                                editText.setText(s.toString().substring(s.length() - 1));
                            }
                            //If a character was deleted, need to delete entirely and set
                            else if (s.length() != previousText.length()) {
                                // Any deletion clears the whole prefilled value rather than one
                                // character.
                                editText.setText("");
                            }
                            //Resetting the input type before applying the field options.
                            editText.setInputType(InputType.TYPE_CLASS_TEXT);
                            // The input type is reapplied here because bindScreen marks the
                            // prefilled field with the password option.
                            if (usernameView.getField().params.contains("TDFieldOptionAutoCorrectNone")) {
                                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                            } else {
                                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                            }
                            try {
                                // Moves the cursor to the end of the replaced text.
                                Selection.setSelection(editText.getText(), editText.length());
                            } catch (IndexOutOfBoundsException e) {
                                // The editText might be empty
                            }
                        } else {
                            // A one-character or empty value needs no replacement; only the
                            // listener removal and input type reset are applied.
                            editText.removeTextChangedListener(this);

                            if (usernameView.getField().params.contains("TDFieldOptionAutoCorrectNone")) {
                                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                            } else {
                                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                            }
                        }
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        previousText = s.toString();
                    }

                    public void afterTextChanged(Editable s) {
                        //Not used
                    }
                });
            }
        }
    }

    /**
     * Resizes the login views to a fixed width when this screen is the visible one.
     *
     * @param oldOrientation first value passed by the base screen
     * @param newOrientation second value passed by the base screen
     */
    @Override
    public void onOrientationChanged(int oldOrientation, int newOrientation) {
        // Ignored unless this screen is the visible one, so screens in the back stack keep their
        // layout.
        if (!screen.name.equals(screenManager.getVisibleScreenName())) return;

        // Fixed width scaled by the font size, e.g. a factor of 1.5 gives 450.
        int length = (Math.round(GardafenSdk.defaultFontSize * 300));
        setViewWidth(usernameField, length);
        setViewWidth(passwordField, length);
        setViewWidth(rememberUserCheckbox, length);
        setViewWidth(nextButton, length);
        setViewWidth(partnerLoginButton, length);
        setViewWidth(biometricView, length);
        setViewWidth(partnerLegalLabel, length);
        // The sign up button is resized only under the same flag that bound it in bindScreen.
        if(GardafenSdk.loadStatusBarHeight()){
            setViewWidth(signUpButton, length);
        }
        // Update the layout as necessary.
        updateLayout();
    }

    /**
     * Handles an app event.
     *
     * @param event    event
     * @param metadata event metadata
     */
    @Override
    public void onEvent(AppEvent event, HashMap<EventSource, Object> metadata) {
        // Software layers.
        enableSoftwareLayers();
        //Refreshing the views of the login screen.
        refreshViews();
        setTitleText();
    }

    /**
     * Binds the screen data. Prefills the saved username and sets up the fields.
     *
     * @param screen The screen data.
     */
    @Override
    public void bindScreen(Screen screen) {
        // The fields must be changed before super.bindScreen builds their views.
        this.screen = screen;
        currentScreen = this;

        // Preserve the username from the previous login attempt.
        if (this.screen.data.containsKey("login_username")) {
            for (FormField field : this.screen.fields) {
                // There are multiple fields for username. Find the relevant field.
                if (field.name.equals("username") || field.name.equals("email")) {
                    field.text = (String) this.screen.data.get("login_username");
                    field.params.add("TDFieldOptionPassword");
                }
            }
        }

        // Biometric fields are hidden through the ignore option unless biometrics are available,
        // and the field name is kept to look up its view after binding.
        for (FormField field : this.screen.fields) {
            if (field.action != null && field.action.type.equals("showBiometricPrompt")) {
                if (isBiometricAvailable()) {
                    this.biometricFieldName = field.name;
                    field.params.remove("TDFieldOptionIgnore");
                } else {
                    field.params.add("TDFieldOptionIgnore");
                }
            }
        }

        super.bindScreen(screen);

        // Returns null when no biometric field was found; setViewWidth skips null views.
        biometricView = views.get(biometricFieldName);

        // Store fields.
        View usernameField = views.get("username");
        View emailField = views.get("email");
        // The username view takes precedence over the email view when both exist.
        if (usernameField instanceof FormFieldView) {
            this.usernameField = (FormFieldView) usernameField;
        } else if (emailField instanceof FormFieldView) {
            this.usernameField = (FormFieldView) emailField;
        }
        View passwordField = views.get("password");
        if (passwordField != null) {
            if (passwordField instanceof FormFieldView) {
                this.passwordField = (FormFieldView) passwordField;
            }
        }
        //Enabling a software layer on the button
        View nextButton = views.get("nextButton");
        if (nextButton instanceof CtaFieldView) {
            this.nextButton = (CtaFieldView) nextButton;
            //Enabling software layer
            enableSoftwareLayers();
        }
        //Enabling a software layer on the button
        View partnerLoginButton = views.get("loginWithLivongo");
        if (partnerLoginButton instanceof CtaFieldView) {
            this.partnerLoginButton = (CtaFieldView) partnerLoginButton;
            //Enabling software layer
            enableSoftwareLayers();
        }
        //Setting the partner legal label
        View partnerLegalLabel = views.get("livongoLegalMessage");
        if (partnerLegalLabel instanceof FormTextLabelTextView) {
            this.partnerLegalLabel = (FormTextLabelTextView) partnerLegalLabel;
        }

        if (GardafenSdk.loadStatusBarHeight()) {
            //Sign up button, only when the flag is set
            View signUpButton = views.get("signUpButton");
            if (signUpButton instanceof CallToActionButton) {
                this.signUpButton = (CallToActionButton) signUpButton;
            }
        }
        // Logo touch handling
        View logoView = views.get("gardafenLogo");
        if (logoView != null) {
            if (logoView instanceof ImageView) {
                this.logoImage = (ImageView) logoView;
                // Logo touch handling is off for package names ending in ".inhouse.wcag" and when
                // the resource flag disables it.
                boolean isWCAG = activity.getPackageName().endsWith(".inhouse.wcag");
                if (!activity.getResources().getBoolean(BoolRes.logoTouchDisabled) &&
                        !isWCAG) {
                    this.logoImage.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent ev) {
                            handleLogoTouch(ev);
                            // Consumes every touch on the logo.
                            return true;
                        }
                    });
                }
            }
        }
        // Checkbox for setting remember last login username
        View rememberUserCheckbox = views.get("remember_user");
        if (rememberUserCheckbox != null) {
            if (rememberUserCheckbox instanceof FormCheckboxContainerView) {
                this.rememberUserCheckbox = (FormCheckboxContainerView) rememberUserCheckbox;
                // Set listener to remove username if checkbox unchecked
                this.rememberUserCheckbox.getCheckbox().addCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(final CompoundButton buttonView,
                                                 final boolean isChecked) {
                        // Unchecking removes the saved username and persists the screen at once,
                        // without waiting for a login.
                        if (!isChecked && LoginScreen.this.screen.data.containsKey("login_username")) {
                            LoginScreen.this.screen.data.remove("login_username");
                            LoginScreen.this.screen.dbData = null;
                            GardafenSdk.tracker.saveScreen(LoginScreen.this.screen);
                        }
                    }
                });
            }
        }
        // Watch edits of the prefilled username
        addUsernameWatcher();
        // Set original data to checkbox
        if (screen.data.containsKey("login_username")) {
            // Assumes the remember_user checkbox was bound whenever a username was saved;
            // otherwise this throws.
            this.rememberUserCheckbox.getCheckbox().setChecked(true);
        }
        // Title child views are inserted after the base binding, and the title is read back from
        // position 0.
        setupChildViews();
    }

    /**
     * Handles an API error.
     *
     * @param error api error
     */
    @Override
    public void onApiError(ApiError error) {
        super.onApiError(error);
        // Wraps the error so it can be recorded as an exception.
        Exception ex = new Exception("Login Error: " + error.toString());
        GardafenSdk.analytics.recordException(ex);
    }

    /**
     * Handle successful login request: save the username,
     * and step into the app.
     */
    @Override
    public void onApiSuccess(ApiResponse response) {
        super.onApiSuccess(response);
        UserSession session = GardafenSdk.tracker.getSession();
        if (session != null) {
            // Track the user
            if (MainActivity.instance.getResources().getBoolean(BoolRes.trackLogins)) {
                GardafenSdk.analytics.trackLogin();
            }

            // Reset kinsa data
            KinsaDataScreen.kinsaJson = null;

            // The username is saved only on a successful login with a session and the remember
            // checkbox ticked.
            boolean shouldSaveUsername = (rememberUserCheckbox != null &&
                    rememberUserCheckbox.getCheckbox().isCheckedState())
                    ? true : false;
            // Save dataset data
            if (shouldSaveUsername) {
                screen.data.put("login_username", session.getUsername());
                // dbData is rebuilt from the data map before the screen is saved.
                this.screen.dbData = GardafenSdk.tracker.serializeData(this.screen.data);
                GardafenSdk.tracker.saveScreen(this.screen);
            }
        }
    }

    /**
     * Shows a dialog to the user. On an error while the screen is shown, the
     * login error handler takes over.
     *
     * @param isError showing a dialog for an error, if true.
     * @param phoneNumber value passed on to the base screen.
     */
    @Override
    public void showDialog(boolean isError, Integer phoneNumber) {
        // Errors on the visible login screen go to the login error handler instead of a dialog.
        if (isError && isOnScreen()) {
            screenManager.loginErrorHandler.handleError();
        } else {
            super.showDialog(isError, phoneNumber);
        }
    }

    /**
     * Builds the login request and adds the stored two factor token, if any.
     *
     * @return The login request.
     */
    @Override
    public ApiRequest buildRequest() {
        // General credentials
        final ApiRequest credentials = super.buildRequest();

        // SSO sessions never send a two factor token.
        if (!AppUtils.isSsoSession()) {
            final List<TwoFactorRecord> result = new Select()
                    .from(TwoFactorRecord.class)
                    .execute();
            // Only the last stored record is used; empty or blank tokens are not sent.
            if (result != null && result.size() > 0 && result.get(result.size() - 1) != null) {
                final TwoFactorRecord twoFactorAuthRefreshToken =
                        result.get(result.size() - 1);
                if (twoFactorAuthRefreshToken != null &&
                        twoFactorAuthRefreshToken.twoFactorToken != null &&
                        !twoFactorAuthRefreshToken.twoFactorToken.isEmpty()) {
                    credentials.params.put("two_factor_token", twoFactorAuthRefreshToken.twoFactorToken);
                }
            }
        }

        return credentials;
    }

    /** A passed biometric prompt signs in with the member's stored session, as the sign-in button does. */
    @Override
    public void onBiometricResult(boolean success, Integer code) {
        if (success && nextButton != null) nextButton.performClick();
    }

    /**
     * Determines if the device is able to do a biometric login and a bio metric login has been enabled.
     * @return true if the login screen is visible and biometrics is enabled
     */
    private boolean isBiometricAvailable() {
        // False whenever the screen is not on screen, even with biometrics enabled.
        return isOnScreen() && screenManager.biometrics.isEnabled();
    }

    /**
     * Called to signal that the dialog box is being dismissed
     */
    @Override
    public void onDialogDismissed() {
        // Software layers.
        enableSoftwareLayers();
    }
}
