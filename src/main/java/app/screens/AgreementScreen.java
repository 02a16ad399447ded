/*
 * Shows an agreement document in a web modal and decides when its accept button may be pressed.
 * show() creates the screen, binds it to the caller's activity, stores the action data and
 * accepted flag, and opens the modal. Once the modal view is inflated, onSetScreen looks up the
 * views, and refreshAgreement styles the button and sets the title. The scroll flag, the agreement
 * map and signedOnly are the shared state refreshAgreement reads, and setScrolledToBottom(true)
 * runs it again.
 */
package app.screens;

import android.view.View;
import android.widget.TextView;

import app.attachment.JsonUtil;
import app.screen.BaseScreen;
import app.screen.NavigationController;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.api.ApiClient;
import com.gardafen.members.sdk.data.FieldAction;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.ObservableWebView;
import com.gardafen.members.sdk.views.TDTextView;

import res.ColorRes;
import res.IdRes;

import java.util.HashMap;

public final class AgreementScreen extends BaseScreen {
    /**
     * Changed only through setScrolledToBottom, and setAgreement resets it to false; while it is
     * false, a read-required agreement keeps its accept button disabled.
     */
    private boolean scrolledToBottom;
    private ObservableWebView agreementWebView;
    private TextView titleView;

    /**
     * Assigned by show() in the inflate callback before onSetScreen runs; while it is null,
     * onSetScreen skips the view lookups.
     */
    public View rootView;
    TDTextView acceptButton;
    View footerView;

    public HashMap agreementData;
    /**
     * Comes from the action data's accepted flag; when true, the accept button is hidden instead
     * of styled.
     */
    public boolean signedOnly;
    public String agreementLabel;
    public String acceptanceMessage;

    public BaseScreen parentScreen;
    public Runnable onLoadedCallback = null;

    private void enableAcceptButton() {
        acceptButton.setTextColor(activity.getResources().getColor(ColorRes.colorEnabled));
        acceptButton.setEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (onLoadedCallback != null)
            onLoadedCallback.run();
    }

    /**
     * True only when the action_code value, which must be a String, contains both "Read" and
     * "Required": "ReadRequired" gives true, and "Read" alone gives false. Missing data or a
     * missing key gives false.
     */
    public boolean requiresReadAndAccept() {
        if(agreementData != null && agreementData.containsKey("action_code")) {
            String actionCode = (String) agreementData.get("action_code");
            return actionCode.contains("Read") && actionCode.contains("Required");
        }
        return false;
    }

    public String getErrorMessage() {
        return acceptanceMessage != null && !acceptanceMessage.isEmpty()? acceptanceMessage : GardafenSdk.Localizer.localize("Please review the agreement completely before accepting");
    }

    /**
     * Clears the scroll flag before storing the new data; because the flag is false, no refresh
     * runs here.
     */
    public void setAgreement(HashMap agreementData, boolean signedOnly) {
        setScrolledToBottom(false);
        this.agreementData = agreementData;
        this.signedOnly = signedOnly;
    }

    /**
     * Passing true re-runs refreshAgreement so that a read-required agreement can unlock its
     * button; passing false only stores the flag.
     */
    public void setScrolledToBottom(boolean scrolledToBottom) {
        this.scrolledToBottom = scrolledToBottom;
        if (this.scrolledToBottom)
            refreshAgreement();
    }

    /**
     * Button styling needs both rootView and the web view to be bound; the file_url check and the
     * title update below run whenever agreement data exists.
     */
    public void refreshAgreement() {
        if (agreementData == null)
            return;
        String fileUrl = null;

        if (rootView != null && agreementWebView != null) {
            if (signedOnly)
                hideAcceptButton();
            else {
                acceptButton.setTextColor(activity.getResources().getColor(ColorRes.colorDisabled));
                // A read-required agreement stays greyed until the scroll flag is set; every other
                // agreement is enabled at once.
                if (requiresReadAndAccept()) {
                    if (isScrolledToBottom()) {
                        activity.hideProgress();
                        // When the web view is shorter than its parent, the button is enabled
                        // immediately; otherwise enabling waits for the web view's
                        // scrolled-to-bottom callback.
                        if(((View)agreementWebView.getParent()).getHeight() > agreementWebView.getHeight())
                            enableAcceptButton();
                        else
                            agreementWebView.setScrollCallback(new ObservableWebView.ScrollCallback() {
                                @Override
                                public void onScrolledToBottom() {
                                    enableAcceptButton();
                                }
                            });
                        activity.showError(getErrorMessage());
                    }
                } else
                    enableAcceptButton();
            }
        }

        if (agreementData.containsKey("file_url"))
            fileUrl = (String) agreementData.get("file_url");
        // A missing, null or empty file_url shows a localized "File not found" error and still
        // enables accepting, whatever state the steps above left.
        if (fileUrl == null || fileUrl.isEmpty()) {
            activity.showError(GardafenSdk.Localizer.localize("File not found"));
            enableAcceptButton();
        }

        if (agreementData.containsKey("agreement_name")) {
            String agreementName = (String) agreementData.get("agreement_name");
            if(agreementName != null && !agreementName.isEmpty() && titleView != null)
                titleView.setText(agreementName);
        }
    }

    @Override
    public void onSetScreen(Screen screen) {
        super.onSetScreen(screen);

        // The accept button starts disabled here, and refreshAgreement then decides whether to
        // enable it.
        if (rootView != null) {
            footerView = rootView.findViewById(IdRes.footer);
            acceptButton = (TDTextView) rootView.findViewById(IdRes.acceptButton);
            acceptButton.setEnabled(false);
            agreementWebView = (ObservableWebView)rootView.findViewById(IdRes.webView);
            titleView = (TextView)rootView.findViewById(IdRes.titleView);
        }
        refreshAgreement();
    }

    public void hideAcceptButton() {
        acceptButton.setVisibility(View.GONE);
    }

    public boolean isScrolledToBottom() { return scrolledToBottom; }

    /**
     * Opens the agreement of an "agreement" action (its data: agreement_id, agreement_name,
     * file_url, action_code, accepted) in the web modal over the screen; accepting closes it and
     * sends the action's value with the agreement_id.
     */
    public static void show(final BaseScreen from, final FieldAction action) {
        final AgreementScreen agreement = new AgreementScreen();
        agreement.bindActivity(from.activity);
        agreement.parentScreen = from;
        agreement.setAgreement(JsonUtil.toMap(action.data), action.data.optBoolean("accepted"));
        final NavigationController nav = from.activity.rootNavigation;
        nav.showWebModalForScreen(ApiClient.resolveUrl(action.data.optString("file_url")), agreement, new NavigationController.WebViewCallback() {
            @Override
            public void onViewInflated(View view) {
                agreement.rootView = view;
                agreement.onSetScreen(from.screenData);
                // The footer is shown for every agreement, including ones already accepted, where
                // refreshAgreement hides only the button itself.
                agreement.footerView.setVisibility(View.VISIBLE);
                agreement.acceptButton.setOnClickListener(v -> {
                    nav.dismissModal();
                    from.extras.put("agreement_id", action.data.opt("agreement_id"));
                    from.performAction(new FieldAction("url", action.value), null);
                });
            }

            @Override
            public void onPageStarted(View view, android.webkit.WebView webview, String url) {
            }

            @Override
            public void onPageFinished(View view, android.webkit.WebView webview, String url) {
            }

            @Override
            public boolean shouldOverrideUrl(android.webkit.WebView view, String url) {
                return false;
            }
        });
    }
}
