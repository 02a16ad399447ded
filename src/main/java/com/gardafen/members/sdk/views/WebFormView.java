/*
 * Shows a form field's web page in a WebView and turns messages posted from the page into screen
 * actions. The field's text is loaded as the URL. When a page finishes loading, injected script
 * forwards window message events to JsBridge and reports the document height so the view can
 * resize itself. Each incoming message is matched by its "action" against the message_catch list
 * in the field's data, and every configured action is built into a FieldAction and passed to the
 * BaseScreen. New-window requests whose link contains an allowed entry become an openUrl action.
 */
package com.gardafen.members.sdk.views;

import android.app.Activity;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.FieldAction;
import com.gardafen.members.sdk.data.FormField;

import app.attachment.FormFieldView;

import app.screen.BaseScreen;

import fieldlayout.ScreenFieldRenderer;

import res.DimenRes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebFormView extends WebView implements FormFieldView {
	public static String WEB_VIEW_FIELD_TYPE = "webViewField";

	private FormField field;
	BaseScreen actionHandler;
	/**
	 * Starts empty, so receiveMessage ignores every message until loadCatchActions finds a
	 * message_catch list. It stays empty if the field data has no such list.
	 */
	private JSONArray catchActions = new JSONArray();

	public WebFormView(Activity activity, BaseScreen actionHandler, FormField field) {
		super(activity);
		// Fills the parent until the page reports its height through JsBridge.resize.
		this.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		this.field = field;
		// Set early because resize later reaches this view through field.view.
		field.view = this;
		this.actionHandler = actionHandler;
		// Installed before loadContent at the end of the constructor, so the first page load
		// already gets the injected script.
		installPageClient();
		this.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

				// If a link matches an entry of allow_open_external_url, the link goes to the
				// handler as an openUrl action and the method returns false. With no match, or
				// when the data is missing or malformed, it returns true without using resultMsg.
				Object fieldData = field.data.get("field_data");

				if(fieldData instanceof JSONObject) {
					try {
						JSONArray allowOpenExternalUrl = ((JSONObject) fieldData).getJSONArray("allow_open_external_url");
						if(allowOpenExternalUrl instanceof JSONArray) {

							// The target link comes from the WebView's last hit-test result, not
							// from resultMsg.
							String targetUrl = view.getHitTestResult().getExtra();
							for(int i =0; i< allowOpenExternalUrl.length(); i++){
								String urlName =allowOpenExternalUrl.getString(i);
								// This is a substring match: an entry "pay" matches any link
								// containing "pay".
								if(targetUrl != null && targetUrl.contains(urlName)){
									// external url
									FieldAction action = new FieldAction();
									action.type = "openUrl";
									action.value= targetUrl;
									actionHandler.handleAction(action, field);

									return  false;
								}
							}
						}
					} catch (JSONException  ignore) {
					}
				}

				return  true;

			}
		});
		WebSettings settings = this.getSettings();
		// Script and multiple-window support are turned on so the page can call the injected
		// bridge and its window-opening requests reach onCreateWindow.
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setSupportMultipleWindows(true);


		// Exposed to page script as the global Android, the name that the script injected in
		// onPageFinished calls.
		this.addJavascriptInterface(new JsBridge(this), "Android");
		loadContent(this.field.text);
	}

	private class JsBridge {
		WebFormView owner;
		public JsBridge(WebFormView owner) {
			this.owner = owner;
			// catchActions is read once here, during construction, so later changes to field.data
			// are not seen.
			loadCatchActions();
		}

		@JavascriptInterface
		public void receiveMessage(String messageData) {
			// The message must be JSON with an "action" string. Parse errors and messages with no
			// matching entry are dropped silently.
			String data = unescapeMessage(messageData);

			/* No Actions defined -- Do Nothing */
			if(WebFormView.this.catchActions.length() <= 0  || data.isEmpty())
				return;

			try {
				JSONObject action = new JSONObject(data);
				String actionValue = action.getString("action");
				dispatchActions(actionValue, action);
			} catch (JSONException ignore) {}
		}


		@JavascriptInterface
		public void resize(float newheight) {
			MainActivity.instance.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							(int) (newheight * WebFormView.this.getResources().getDisplayMetrics().density));
					params.leftMargin = params.rightMargin = WebFormView.this.getResources().getDimensionPixelSize(DimenRes.field_horizontal_margin);
					WebFormView.this.field.view.setLayoutParams(params);
				}
			});
		}
	}

	public static boolean create(Activity activity, ViewGroup parent, FormField field, int insertIndex, BaseScreen actionHandler) {
		WebFormView view = new WebFormView(activity, actionHandler, field);
		ScreenFieldRenderer.Helper renderer = ScreenFieldRenderer.Helper;
		renderer.addFieldView(view, parent, insertIndex);
		// Always returns true; the view is inserted with addFieldView and the padding step always
		// runs.
		renderer.applyFieldPadding(activity, field);
		return true;
	}

	/**
	 * Turns a stringified payload such as "{\"action\":\"go\"}" into {"action":"go"} by dropping
	 * the outer quotes and then every backslash.
	 */
	private String unescapeMessage(String message) {
		if (message.startsWith("\""))	{
			message = message.substring(1);
			message = message.substring(0, message.length() - 1);
		}

		// Drops the surrounding quotes above and all backslashes here
		return message.replaceAll("\\\\", "");
	}

	/**
	 * Every catch entry whose value equals actionValue fires all of its actions in order. For
	 * example, the message {"action":"done","data":{...}} against the entry
	 * {"value":"done","actions":[{"type":"close","value":""}]} yields one FieldAction of type
	 * close whose data is {"data":{"action":"close","data":{...}}}. A JSONException part-way stops
	 * the remaining actions, while the earlier ones have already run.
	 */
	private void dispatchActions(String actionValue, JSONObject action) throws JSONException {
		for(int actionI = 0; actionI < catchActions.length(); actionI++){
			JSONObject catchAction = catchActions.getJSONObject(actionI);
			String catchActionValue =catchAction.getString("value");
		    if(catchActionValue.equals(actionValue) ){
		    	JSONArray actions=catchAction.getJSONArray("actions");
		    	for(int innerActionI=0; innerActionI<actions.length(); innerActionI++){
		    		JSONObject innerAction= actions.getJSONObject(innerActionI);
		    		FieldAction localAction= new FieldAction();
		    		localAction.type=innerAction.getString("type");
		    		localAction.value=innerAction.getString("value");
		    		JSONObject data=new JSONObject();
		    		data.put("action", localAction.type);
		    		if(action.has("data"))
		    		data.put("data", action.getJSONObject("data"));
		    		JSONObject container=new JSONObject();
		    		container.put("data", data);
		    		localAction.data=container;
		    		this.actionHandler.handleAction(localAction, this.field);
				}
		    }
		}
	}
	private void loadCatchActions() {
		Object fieldData = field.data.get("field_data");
		if(fieldData instanceof JSONObject) {
			try {
				this.catchActions = ((JSONObject) fieldData).getJSONObject("message_catch").getJSONArray("action");
			} catch (JSONException  ignore) {}
		}
	}

	@Override
	public void reset() {

	}

	@Override
	public int getBottomMargin() {
		return 0;
	}

	@Override
	public FormField getField() {
		return field;
	}

	@Override
	public Object getFieldValue() {
		return null;
	}

	@Override
	public void refresh() {

	}

	/**
	 * The content string is passed to loadUrl unchanged.
	 */
	public void loadContent(String content) {
		loadUrl(content);
	}

	public void installPageClient() {
		this.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The first script subscribes to message events on window.parent and forwards each
				// event's data, stringified, to receiveMessage. The second reports the page height
				// to resize. Both run again after every page load.
				view.loadUrl("javascript:(function() {window.parent.addEventListener ('message', function(event) { Android.receiveMessage(JSON.stringify(event.data));});})()");
				view.loadUrl("javascript:Android.resize(document.documentElement.scrollHeight)");
			}
		});
	}

	@Override
	public void setFieldValue(Object value) {

	}
}
