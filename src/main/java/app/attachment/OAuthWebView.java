/*
 * Drives a hidden, zero-size WebView through a web login. After each page finishes, it reads an
 * error element through JavaScript and then picks one path: fill and submit the username and
 * password, stop on a change-password page, or, once the URL contains every success condition,
 * take the access and refresh tokens from the URL fragment and save them through the API client.
 * An error, SSL failure, timeout, stop-condition URL or the redirect limit ends the flow in
 * fallbackToManualLogin. A 20-second timeout is restarted on every page finish and cancelled on
 * terminal paths. fillChangePasswordForm continues the flow with a new password.
 */
package app.attachment;

import android.annotation.SuppressLint;
import android.net.http.SslError;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gardafen.members.sdk.SdkHelperBase;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.GardafenSdk;

import java.net.URI;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * WebView subclass for the automated OAuth login flow
 */
public final class OAuthWebView extends WebView {
    /**
     * Set to true when a URL matches the change-password pattern, so the owner can then call
     * fillChangePasswordForm.
     */
    public boolean passwordChangeRequired;
    private ViewGroup container;
    private OAuthCallback callback;
    private MainActivity activity;
    private boolean showErrors = true;
    private Handler handler;
    /**
     * The only runnable posted to handler; removeCallbacksAndMessages(null) cancels it along with
     * anything else queued.
     */
    private Runnable timeoutRunnable = this::onLoadTimeout;

    /** max number of redirects, after which we fallback to the interactive Webview */
    private int maxRedirects = -1;

    /**
     * Incremented at the end of each onPageFinished. The JavaScript result arrives afterwards, so
     * the check already counts the current page: with max_redirects 3, the third finished page
     * falls back.
     */
    private int redirectCount;

    // selectors and elements we parse from the payload
    private String usernameFieldId = "", passwordFieldId = "", loginButtonId = "",
            errorFieldId = "", changePasswordUrlMatch = "", changePasswordFieldId = "",
            changePasswordConfirmId = "", changePasswordSubmitId = "",
            changePasswordErrorClass = "";

    /**
     * The credentials are inserted into the page only through JSONObject.quote.
     */
    private String username = "", password = "";

    /**
     * Success needs every entry of conditions in the URL; any single entry of stopConditions
     * forces a fallback. An empty-string entry matches every URL.
     */
    private JSONArray stopConditions, conditions;

    /**
     * The handler is created before the parameter check because fallbackToManualLogin uses it on
     * the missing-parameter path.
     */
    public OAuthWebView(MainActivity activity, String url, JSONObject params, ViewGroup container,
            boolean showErrors, OAuthCallback callback) {
        super(activity);

        this.container = container;
        this.callback = callback;
        this.activity = activity;
        this.showErrors = showErrors;
        // new Handler() binds to the calling thread's looper, so this constructor must run on a
        // thread that has one, as the UI thread does.
        handler = new Handler();

        // A zero size keeps the view invisible while it still loads pages inside the container.
        this.setLayoutParams(new ViewGroup.LayoutParams(0, 0));

        // parse the params
        username = params.optString("username");
        password = params.optString("password");

        usernameFieldId = params.optString("form_element_username");
        passwordFieldId = params.optString("form_element_password");
        loginButtonId = params.optString("form_element_login_button");
        errorFieldId = params.optString("form_element_error");

        changePasswordUrlMatch = params.optString("oauth_change_password_url_match");
        changePasswordFieldId = params.optString("form_element_change_password");
        changePasswordConfirmId = params.optString("form_element_change_password_confirm");
        changePasswordSubmitId = params.optString("form_element_change_password_submit");
        changePasswordErrorClass = params.optString("form_element_change_password_error_class");

        // -1 marks a missing value and fails the check below.
        maxRedirects = params.optInt("max_redirects", -1);
        stopConditions = params.optJSONArray("stop_conditions");
        conditions = params.optJSONArray("conditions");

        // errorFieldId and the change-password fields are optional; stopConditions may be empty
        // but not absent, and conditions must have at least one entry.
        if (username.isEmpty() || password.isEmpty() || usernameFieldId.isEmpty()
                || passwordFieldId.isEmpty() || loginButtonId.isEmpty() || conditions == null
                || conditions.length() == 0 || stopConditions == null || maxRedirects == -1) {
            // missing parameters
            fallbackToManualLogin("error processing oauth params", true);
            return;
        }

        setWebChromeClient(new WebChromeClient());

        // clear data
        this.clearSslPreferences();
        // SSL decisions, cache and form data from earlier sessions are cleared so that each
        // attempt starts from a fresh login page.
        this.clearCache(true);
        this.clearFormData();

        // JavaScript is needed for evaluateJavascript and for the javascript: URLs that fill and
        // click form elements.
        this.getSettings().setJavaScriptEnabled(true);
        this.getSettings().setDomStorageEnabled(true);
        this.getSettings().setLoadsImagesAutomatically(false);
        this.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        this.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Removing cookies prevents an earlier session from skipping the login form or returning
        // stale tokens.
        clearCookies();

        this.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                if (url == null) {
                    return;
                }
                // Restarts the 20-second window on every finished page, so only a stall longer
                // than that counts as a timeout.
                scheduleTimeout();

                // Only the part before "#" is logged, because on the success page the fragment
                // holds the tokens.
                TdLog.info(this, "oauth redirect, url: " + url.split("#", 2)[0]);

                // check if there is an error
                evaluateJavascript(
                        "document.getElementById('" + errorFieldId + "').textContent;",
                        value -> onEvaluated(url, value)
                        );

                redirectCount++;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                    WebResourceError error) {
                super.onReceivedError(view, request, error);

                // Any resource error ends the flow with retry set.
                fallbackToManualLogin("web resource error", true);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The super call keeps the default handling of the SSL error before the flow falls
                // back.
                super.onReceivedSslError(view, handler, error);

                fallbackToManualLogin("ssl error", true);
            }

            private void onEvaluated(String url, String errorValue) {
                handleLoginResult(errorValue, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false lets the WebView follow every navigation itself, so each
                // redirect passes through onPageFinished.
                return false;
            }
        });


        container.addView(this);
        loadUrl(url);
        scheduleTimeout();
    }

    private boolean containsAllConditions(String url, JSONArray conditions) {
        for (int i = 0; i < conditions.length(); i++) {
            String condition = conditions.optString(i);
            if (!url.contains(condition)) {
                return false;
            }
        }
        return true;
    }

    private boolean containsAnyStopCondition(String url, JSONArray stopConditions) {
        for (int i = 0; i < stopConditions.length(); i++) {
            String condition = stopConditions.optString(i);
            if (url.contains(condition)) {
                return true;
            }
        }
        return false;
    }

    private void clearCookies() {
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
    }

    /**
     * The value from the fill script is not used; the submit click is simply sequenced after that
     * script has run.
     */
    private void clickChangePasswordSubmit(String value) {
        loadUrl(
                "javascript:var Submit = document.getElementById('"
                        + changePasswordSubmitId
                        + "').click();"
                        );
    }

    private void onLoadTimeout() {
        this.stopLoading();
        fallbackToManualLogin("webview loading timeout", true);
    }


    /**
     * The value is JSON-encoded, so empty text arrives as "\"\"" and surrounding quotes are
     * stripped before display. Null, empty or "null" count as success and give (false, true).
     */
    private void handleChangePasswordError(String errorValue) {
        TdLog.info(this, changePasswordErrorClass + " element value: " + errorValue);

        // see if there is an error
        if (errorValue == null || errorValue.isEmpty() || errorValue.equals("null")) {
            // no error, success
            this.callback.onResult(false, true);
            return;
        }

        GardafenSdk.analytics.onError(new Exception("OAuthFailed: " + errorValue));

        if (showErrors) {
            activity.showError((errorValue.replace("\"", "")));
        }

        if (this.callback != null) {
            this.callback.onResult(false, false);
        }
    }

    /**
     * Cancels the pending timeout, stops loading and swaps in a plain client before removing the
     * view, so no late page event re-enters handleLoginResult. Only then does the callback get
     * (retry, false).
     */
    private void fallbackToManualLogin(String reason, boolean retry) {
        TdLog.error(this, "oauthFallback, reason: " + reason);

        // remove the webview and remove any pending timeouts
        SdkHelperBase analytics = GardafenSdk.analytics;
        if (analytics != null) {
            analytics.trackEvent("Oauth login fallback", reason, "");
        }
        handler.removeCallbacksAndMessages(null);
        // Stops loading and detaches the client so later page events cannot resume the flow.
        stopLoading();
        setWebViewClient(new WebViewClient());
        // Removes the first OAuthWebView child of the container and stops there.
        for (int i = 0; i < this.container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof OAuthWebView) {
                // found it
                container.removeViewAt(i);
                break;
            }
        }

        if (callback != null) {
            callback.onResult(retry, false);
        }
    }

    /**
     * Checks run in a fixed order: error text, redirect limit, stop condition, change-password
     * URL, then the success conditions. For example, an error text of "\"Wrong\"" shows the
     * localized message and falls back without retry, even on a URL that meets every condition.
     */
    private void handleLoginResult(String errorValue, String url) {
        // see if there is an error
        if (errorValue != null && !errorValue.equals("null") && !errorValue.equals("\"\"")) {
            // display the error message if the invoker wanted
            if (showErrors) {
                activity.showError(
                        GardafenSdk.analytics.getLocalizedString("Incorrect Username or Password"));
            }

            // The callback runs once on this path, from fallbackToManualLogin with (false,
            // false).
            fallbackToManualLogin(errorValue, false);
            return;
        }

        // see if we're at the max redirects
        if (redirectCount >= this.maxRedirects) {
            fallbackToManualLogin("oauth max redirects count reached", true);
            return;
        }

        // see if url contains a stop condition
        if (containsAnyStopCondition(url, this.stopConditions)) {
            fallbackToManualLogin("oauth stop condition detected", true);
            return;
        }

        // The timeout is cancelled because the flow now waits for the owner to supply a new
        // password; the page's error text is passed to handleChangePasswordError.
        if (!changePasswordUrlMatch.isEmpty() && url.contains(changePasswordUrlMatch)) {
            passwordChangeRequired = true;

            // kill any pending timeouts, retrieve error if there is one
            handler.removeCallbacksAndMessages(null);
            evaluateJavascript(
                    "document.getElementsByClassName('"
                            + changePasswordErrorClass
                            + "')[0].textContent;",
                    this::handleChangePasswordError
                    );
            return;
        }

        // Each finished page that is not yet the success URL gets the credentials injected and the
        // login button clicked again. The redirect limit bounds how often this repeats.
        if (!containsAllConditions(url, conditions)) {
            // credentials are inserted as escaped JavaScript string literals
            String script = "javascript:"
                    + "var eUsername = document.getElementById('"
                    + usernameFieldId
                    + "').value="
                    + JSONObject.quote(username)
                    + "; var ePassword = document.getElementById('"
                    + passwordFieldId
                    + "').value="
                    + JSONObject.quote(password)
                    + "; var eLoginButton = document.getElementById('"
                    + loginButtonId
                    + "').click();";

            // The script runs in the current page. The timeout scheduled in onPageFinished stays
            // pending, so a click that never navigates ends in the timeout fallback.
            loadUrl(script);

            // there is no error and we are not at the stop condition,
            // so we submit the login form and keep loading with a timeout
        } else {
            // kill any pending timeouts
            handler.removeCallbacksAndMessages(null);

            // success
            try {
                // A URL without a fragment gives a null fragment; the split then throws, and the
                // catch below turns that into a retry fallback.
                URI uri = new URI(url);

                // the url fragment contains the response params
                String fragment = uri.getFragment();

                String refreshToken = "";
                String accessToken = "";
                // For example, "access_token=abc&refresh_token=def&state=x" gives accessToken
                // "abc" and refreshToken "def" and ignores "state".
                String[] splitted = fragment.split("&");

                for (String split : splitted) {
                    String accessTokenHeader = "access_token=";
                    String refreshTokenHeader = "refresh_token=";

                    if (split.startsWith(refreshTokenHeader)) {
                        refreshToken = split.replace(refreshTokenHeader, "");
                    } else if (split.startsWith(accessTokenHeader)) {
                        accessToken = split.replace(accessTokenHeader, "");
                    }
                }

                if (accessToken.isEmpty() || refreshToken.isEmpty()) {
                    fallbackToManualLogin("error retrieving oauth tokens", true);
                    return;
                }

                TdLog.info(this, "oauth login success");

                // save the tokens
                JSONObject loginResponse = new JSONObject();
                loginResponse.put("jwt_token", accessToken);
                loginResponse.put("refresh_token", refreshToken);
                GardafenSdk.apiClient.saveTokens(loginResponse);
                callback.onResult(true, false);

            } catch (Exception e) {
                fallbackToManualLogin("error parsing oauth response", true);
                return;
            }
        }
    }

    /**
     * Clearing every pending message first keeps at most one timeout queued, due 20000 ms (20
     * seconds) from now.
     */
    private void scheduleTimeout() {
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(timeoutRunnable, 20000);
    }


    /**
     * Replaces the callback, writes the same password into both change-password fields, fires a
     * keyup Enter event on the confirm field, and clicks submit once that script has finished. It
     * relies on the change-password page being loaded.
     */
    @SuppressLint("NewApi")
    public void fillChangePasswordForm(String newPassword, OAuthCallback callback) {
        this.callback = callback;
        evaluateJavascript(
                "document.getElementById('"
                        + changePasswordFieldId
                        + "').value="
                        + JSONObject.quote(newPassword)
                        + ";"
                        + "document.getElementById('"
                        + changePasswordConfirmId
                        + "').value="
                        + JSONObject.quote(newPassword)
                        + ";"
                        + "document.getElementById('"
                        + changePasswordConfirmId
                        + "').dispatchEvent(new KeyboardEvent('keyup',{'key':'Enter'}));",
                this::clickChangePasswordSubmit
                );

        // compensate the redirect count for the form submission
        redirectCount--;

    }

}
