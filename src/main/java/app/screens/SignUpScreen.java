package app.screens;

import android.view.View;

import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.CtaFieldView;
import com.gardafen.members.sdk.views.FormFieldView;

import app.attachment.FieldLabels;
import app.attachment.TimedEventListener;
import app.screen.BaseScreen;

/**
 * Sign-up screen that keeps the button disabled until async validation of an email username
 * passes.
 */
public final class SignUpScreen extends BaseScreen {

  /**
   * Sign up button + username refs.
   */
  private CtaFieldView signUpButton;
  private FormFieldView usernameField;

  /**
   * Binds username field + sign up button
   * for async validation.
   */
  private void bindValidation() {

    // initially disable to cta of the sign up button
    signUpButton.setEnabled(false);

    // add the listener for username async validation
    // only needed when the username field is an email field
    usernameField.setOnAsyncValidationListener(new TimedEventListener() {
      @Override
      public void onEvent(long id, String message) {

        // can proceed: enable button
        if (message == null) {
          signUpButton.setEnabled(true);
        } else {
          activity.showError(message);
        }
      }

      @Override
      public void onError(long id, String message) {
        // A request failure locks the button again and shows a generic error.
        signUpButton.setEnabled(false);
        activity.showRequestError();
      }

      @Override
      public void onReset() {
        // Editing the username starts the check over, so the button is disabled again.
        signUpButton.setEnabled(false);
      }
    });
  }

  /**
   * Overrides
   */

  @Override
  public void onLoadFields(Screen screen) {
    super.onLoadFields(screen);

    // get the username field
    View usernameField = views.get("username");
    if (usernameField != null && usernameField instanceof FormFieldView) {
      this.usernameField = (FormFieldView) usernameField;
    }

    // get the sign up button
    View signUpButton = views.get("signUpButton");
    if (signUpButton != null && signUpButton instanceof CtaFieldView) {
      this.signUpButton = (CtaFieldView) signUpButton;
    }

    // bind validation only if required
    // we need to have: username is email + sign up button
    if (this.usernameField != null && FieldLabels.isEmailField(this.usernameField.getField()) &&
      this.signUpButton != null) {

      bindValidation();
    }
  }
}
