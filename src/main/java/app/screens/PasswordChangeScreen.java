/*
 * Runs a password-change form with two ways to submit, through "passwordButton" or
 * "questionButton", and sets which of four field views skip validation for each. validateField
 * sets the skip flags, and buildRequest reads the flag on the new-password field to decide whether
 * to strip the password params and send the username. onRequestError clears all flags. The views
 * are looked up in onLoadFields, so that must run before any other override here.
 */
package app.screens;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.api.ApiError;
import com.gardafen.members.sdk.api.ApiRequest;
import com.gardafen.members.sdk.api.ApiResponse;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.UserSession;
import com.gardafen.members.sdk.views.FormFieldView;
import com.gardafen.members.sdk.views.Padding;

import app.screen.BaseScreen;

public final class PasswordChangeScreen extends BaseScreen {

  /**
   * Member variables.
   */
  private FormFieldView oldPasswordField;
  private FormFieldView passwordField;
  private FormFieldView passwordConfirmField;
  private FormFieldView verificationField;

  /**
   * Overrides
   */

  @Override
  public boolean validateField(FormField destField) {

    // A null field or null name leaves every flag as it is and goes straight to base validation.
    if (destField != null && (destField.name != null)) {
      if (destField.name.equals("passwordButton")) {
        // Password path: the verification answer is not required, while the old, new and confirm
        // password fields must validate.
        verificationField.setBypassIsValid(true);
        oldPasswordField.setBypassIsValid(false);
        passwordField.setBypassIsValid(false);
        passwordConfirmField.setBypassIsValid(false);
      } else if (destField.name.equals("questionButton")) {
        // Question path: all three password fields skip validation; the verification field's flag
        // is not touched here.
        oldPasswordField.setBypassIsValid(true);
        passwordField.setBypassIsValid(true);
        passwordConfirmField.setBypassIsValid(true);
      }
    }

    // Base validation runs for every field, whatever its name, after the flags are set.
    return super.validateField(destField);
  }

  @Override
  public void onLoadFields(Screen screen) {

    // add extra bottom padding to the first field
    if (screen.fields != null && !screen.fields.isEmpty() &&
      (screen.fields.get(0).padding == null || screen.fields.get(0).padding.bottom == 0)) {
      // A missing padding is created first, so it gains the extra bottom padding too.
      if (screen.fields.get(0).padding == null)
        screen.fields.get(0).padding = new Padding();
      // A first field that already has a nonzero bottom padding is left unchanged.
      screen.fields.get(0).padding.bottom += BaseScreen.extraPadding;
    }

    super.onLoadFields(screen);

    // get the password fields
    oldPasswordField = (FormFieldView) this.views.get("old_password");
    passwordField = (FormFieldView) this.views.get("password");
    passwordConfirmField = (FormFieldView) this.views.get("password_confirmation");
    verificationField = (FormFieldView) this.views.get("verification_response");
  }

  @Override
  public void onRequestError(ApiError apiError) {
    super.onRequestError(apiError);

    // reset the bypassIsValid check
    oldPasswordField.setBypassIsValid(false);
    passwordField.setBypassIsValid(false);
    passwordConfirmField.setBypassIsValid(false);
    verificationField.setBypassIsValid(false);
  }

  @Override
  public void onResponse(ApiResponse response) {
    super.onResponse(response);

    // The session is refreshed only after the base response handling has run.
    activity.sessionManager.refreshSession(true, false, null);
  }

  @Override
  public ApiRequest buildRequest() {
    ApiRequest request = super.buildRequest();

    // validate the password
    if (passwordField.getBypassIsValid()) {

      // set the current session username
      UserSession sessionData = GardafenSdk.currentUser;
      if (sessionData != null) {
        // The username is sent under "user_nm" only when a current session exists.
        request.params.put("user_nm", sessionData.getUsername());
      }

      // make sure we only send the verification
      // code, and not the old password params
      request.params.remove("old_password");
      request.params.remove("password");
      request.params.remove("password_confirmation");
    }

    return request;
  }
}
