/*
 * Shows one consult message thread as a list screen. buildRowItems fills the shared rowItems list
 * with one tappable row for each action in the "messageHeaderView" field, followed by one
 * read-only row for each message in the screen's list data. onSetScreen inserts a header row and
 * two separators at the top of contentLayout, and a pull-to-refresh load inserts them again.
 * selectedRow is set on row clicks, and its loading indicator is cleared when an action completes,
 * an API result arrives, data refreshes, or the screen pauses or detaches. The "printData" action
 * draws contentLayout onto a one-page PDF and opens it.
 */
package app.screens;

import android.annotation.TargetApi;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.pdf.PrintedPdfDocument;
import android.text.SpannableString;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.LinearLayout;

import app.attachment.AppUtils;
import app.attachment.TdLog;

import app.event.AppEvent;
import app.event.EventSource;

import app.list.ListItem;

import res.IdRes;

import app.ui.rows.FieldDetailRow;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.api.ApiError;
import com.gardafen.members.sdk.api.ApiResponse;
import com.gardafen.members.sdk.data.FieldAction;
import com.gardafen.members.sdk.data.FieldClickListener;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.TDTextView;
import com.gardafen.members.sdk.views.rows.TableRow;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.joda.time.DateTimeZone;
import org.joda.time.base.BaseDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

public final class ConsultMessageScreen extends MessageCenterScreen {
    /**
     * Title view of the most recently added header row, used to move accessibility focus after a
     * refresh; it stays null until a screen with a "messageHeaderView" field has been set.
     */
    private TDTextView headerTitleView;

    /**
     * Turns one message JSON object into a disabled row that has already been viewed, appends it
     * to rowItems and returns it.
     */
    private ListItem addMessageCell(final JSONObject data) {
        final String sender = data.optString("sender_name");
        String desc = data.optString("body");
        // An empty body or the literal text "null" becomes a single space, so the row still has
        // body text.
        if (desc.isEmpty() || desc.equals("null")) {
            desc = " ";
        }
        final String date = data.optString("updated_at", "");
        final String dateString = formatTimestamp(date);

        // The same updated_at string feeds both formats: the long form is the row's second text,
        // and the short form becomes rightLabel below.
        final ListItem retVal = new ListItem(sender, new SpannableString(dateString), new SpannableString(desc), data, true, this);
        retVal.showCarrot = false;
        retVal.enabled = false;
        retVal.viewed = true;
        retVal.disableEllipsize = true;
        retVal.rightLabel = formatShortDate(date);
        // The "html" flag is optional and defaults to false, which means a plain-text body.
        retVal.useHTMLBody = data.optBoolean("html", false);
        this.rowItems.add(retVal);
        return retVal;
    }

    /**
     * Null or empty input returns "" without trying to parse, so a missing date logs no error.
     */
    private static String formatTimestamp(final String date) {
        String retVal = "";

        if (date != null && !date.isEmpty()) {
            retVal = formatDateTime(date, false);
        }

        return retVal;
    }

    // Falls back to the unparsed input when the date cannot be parsed.
    private static String formatDateTime(final String date, final boolean shortFormat) {
        String retVal = date;

        try {
            // Expects text shaped like year-month-dayThh:mm:ss followed by a numeric offset such
            // as +0000.
            final String parseString = "YYYY-MM-dd'T'HH:mm:ssZ";

            // withZone makes the parsed instant print in the device's default zone, not in the
            // offset written in the string.
            final DateTimeFormatter formatter = DateTimeFormat.forPattern(parseString).withZone(DateTimeZone.getDefault());
            final BaseDateTime dt = formatter.parseDateTime(date);

            if (shortFormat) {
                retVal = DateTimeFormat.shortDate().print(dt);
            }
            else {
                retVal = DateTimeFormat.shortTime().print(dt);
                // The name key is taken for this instant, so standard and daylight-saving times
                // can give different keys.
                retVal += " " + DateTimeZone.getDefault().getNameKey(dt.getMillis());
                retVal += " " + GardafenSdk.localizer.localize("on");
                retVal += " " + DateTimeFormat.mediumDate().print(dt);
            }
        }
        catch (Exception e) {
            // On any failure retVal still holds the raw input, so the caller shows the unparsed
            // text.
            TdLog.error(ConsultMessageScreen.class, "Failed to parse MCV2 date.");
        }
        return retVal;
    }

    /**
     * Adds nothing unless the header field exists, its "field_data" is a JSONObject and its click
     * listener has at least one action. Otherwise it adds one enabled row per action, before any
     * message rows.
     */
    private void addHeaderActionCells() {
        final FormField headerField = FormField.getFieldByName(this.screen.fields, "messageHeaderView");
        if (headerField != null){
            final Object messageHeaderField = headerField.data.get("field_data");
            if (messageHeaderField != null && (messageHeaderField instanceof JSONObject)) {
                final FieldClickListener clickListener = new FieldClickListener((JSONObject) messageHeaderField, headerField);
                final ArrayList<FieldClickListener.Action> actions = clickListener.actions;

                if (actions != null && actions.size() > 0) {
                    for (final FieldClickListener.Action action : clickListener.actions) {
                        final String textLabel = action.getTitle();
                        final ListItem headerActionCell = new ListItem(textLabel, "", action.getJsonObject(), this);
                        headerActionCell.showCarrot = true;
                        headerActionCell.enabled = true;
                        headerActionCell.useMessageHeaderExtraCell = true;
                        headerActionCell.hideFromPrinting = true;
                        if (action.getLeftImage() != null && !action.getLeftImage().isEmpty()) {
                            // Lowercases the image name and turns hyphens into underscores to
                            // match drawable resource names, so "Chat-Icon" looks up drawable
                            // "chat_icon". getIdentifier returns 0 when there is no match, and
                            // that 0 is stored.
                            int resID = this.activity.getResources().getIdentifier(action.getLeftImage().toLowerCase().replace("-", "_"),
                                "drawable", this.activity.getPackageName());
                            headerActionCell.storedImageID = resID;
                        }
                        // onRowClicked executes this action when the row is tapped.
                        headerActionCell.cellAction = action.getAction();
                        this.rowItems.add(headerActionCell);
                    }
                }
            }
        }
    }

    /**
     * The android.print PDF classes used here need API level 19 or higher.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void printToPdf() {
        try {
            // The fixed file name in the documents directory means each print replaces the
            // previous file.
            final File file = new File(AppUtils.getDocumentsDir(this.activity), "consult_details.pdf");
            if (file.exists()) {
                file.delete();
            }
            final FileOutputStream fileOutputStream = new FileOutputStream(file);

            // US Letter, colour, minimum margins of 5 mils (thousandths of an inch) on each side,
            // and 600 dpi.
            final PrintAttributes pdfAttributes = new PrintAttributes.Builder()
                    .setMediaSize(PrintAttributes.MediaSize.NA_LETTER).setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                    .setMinMargins(new PrintAttributes.Margins(5, 5, 5, 5)).setResolution(new PrintAttributes.Resolution("blank", "blank", 600, 600))
                    .build();

            final int childCount = this.contentLayout.getChildCount();
            final PrintedPdfDocument pdf = new PrintedPdfDocument(this.context, pdfAttributes);
            final ArrayList<View> printableViews = new ArrayList<View>();

            for (int i = 0; i < childCount; i++) {
                final View view = this.contentLayout.getChildAt(i);
                final Object rowTag = view.getTag(IdRes.PRINTABLE_TAG);
                final boolean enablePrinting = rowTag != null && (Boolean) rowTag;
                if (enablePrinting) {
                    printableViews.add(view);
                }
            }

            // Scale the whole content to fit on a single page.
            float height = 0, width;
            // The loop runs once, producing page 0 only.
            for (int pageNumber = 0; pageNumber < 1; pageNumber++) {
                final PdfDocument.Page page = pdf.startPage(pageNumber);
                page.getCanvas().setDensity(page.getCanvas().getDensity() * 4);
                final View content = this.contentLayout;
                height = page.getCanvas().getHeight();
                width = page.getCanvas().getWidth();
                final float scaleY = height / content.getHeight();
                final float scaleX = width / content.getWidth();
                // Taking the smaller ratio keeps the aspect ratio. For a 612x792-point Letter page
                // and 1080x2400 content, scaleX is about 0.567 and scaleY 0.33, so 0.33 is used
                // and the full height fits.
                final float scale = Math.min(scaleX, scaleY);
                page.getCanvas().scale(scale, scale);
                content.draw(page.getCanvas());
                pdf.finishPage(page);
            }

            // The document is written before it is closed. Any exception along the way is only
            // logged, and no file is opened.
            pdf.writeTo(fileOutputStream);
            pdf.close();
            AppUtils.openFile(this.context, file, "application/pdf", null);
        } catch (Exception e) {
            TdLog.error(this, "Error creating message PDF");
        }
    }

    /**
     * Does nothing if the screen has no "messageHeaderView" field. Each view is inserted at index
     * 0, so the final top-down order is the separator created last, then the header, then the
     * separator created first.
     */
    private void addHeaderView(final Screen addScreen){
        final FormField headerField = FormField.getFieldByName(addScreen.fields, "messageHeaderView");
        if (headerField != null) {
            final FieldDetailRow headerView = new FieldDetailRow(this.context, headerField, this);
            final View topBorderView = createSeparator(false, true);
            this.contentLayout.addView(topBorderView, 0);
            this.contentLayout.addView(headerView, 0);
            final View bottomBorderView = createSeparator(false, true);
            final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bottomBorderView.getLayoutParams();
            // Sets the margin on the separator's existing LinearLayout params: four times the
            // default font size, so 16 gives 64.
            params.topMargin = Math.round(GardafenSdk.defaultFontSize * 4f);
            this.contentLayout.addView(bottomBorderView, 0);
            this.headerTitleView = headerView.titleView;
        }
    }

    /**
     * Empty or null input gives ""; otherwise this is the short date used as a row's rightLabel.
     */
    private static String formatShortDate(final String date) {
        String retVal = "";

        if (date != null && !date.isEmpty()) {
            retVal = formatDateTime(date, true);
        }

        return retVal;
    }

    @Override
    public void onDataRefreshed(final AppEvent event, final HashMap<EventSource, Object> params) {
        super.onDataRefreshed(event, params);
        if (this.refreshLayout != null){
            this.refreshLayout.setRefreshEnabled(true);
        }
        if (this.selectedRow != null){
            ListScreen.hideRowLoading(this.selectedRow);
        }
        if (!GardafenSdk.isInForeground && GardafenSdk.isVoiceAssistantEnabled() && this.headerTitleView != null) {
            // Move accessibility focus to the header title.
            this.headerTitleView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        }
    }

    @Override
    public void openThreadDetails(boolean closeCurrent) {
        final FieldAction action = new FieldAction();
        action.type = "url";
        action.value = "/screens/message_center/thread_details_for_consult";
        this.executeAction(action, null);

        if (closeCurrent) {
            this.finishScreen();
        }
    }

    @Override
    public void onRowClicked(final TableRow tableRow) {
        if (!GardafenSdk.isTrackingEnabled) {
            return;
        }
        this.resetRowsLoading();
        this.selectedRow = tableRow;
        // Assumes the row's ITEM_TAG holds a ListItem. An item with null rawData does nothing, and
        // one without a cellAction falls back to the base click handling.
        final ListItem item = (ListItem) tableRow.getTag(IdRes.ITEM_TAG);
        if (item.rawData != null) {
            if (item.cellAction != null) {
                if (ListScreen.isExternalAction(item.cellAction)) {
                    GardafenSdk.isTrackingEnabled = false;
                    ListScreen.showRowLoading(tableRow);
                }
                this.executeAction(item.cellAction, null);
            }
            else {
                super.onRowClicked(tableRow);
            }
        }
    }

    @Override
    public void buildRowItems() {
        final ArrayList<ListItem> listItems = this.rowItems;
        listItems.clear();
        final JSONArray jsonDataArray = this.getScreenListData();
        this.addHeaderActionCells();
        if (jsonDataArray != null){
            for (int i = 0; i < jsonDataArray.length(); i++) {
                final JSONObject data = jsonDataArray.optJSONObject(i);
                this.addMessageCell(data);
            }
        }
    }

    @Override
    public void performAction(FieldAction fieldAction, FormField formField, Runnable runnable) {
        // The runnable passed in is not forwarded. The completion callback given to super only
        // hides the selected row's loading indicator.
        super.performAction(fieldAction, formField, new Runnable() {
            @Override
            public void run() {
                if (ConsultMessageScreen.this.selectedRow != null) {
                    ListScreen.hideRowLoading(ConsultMessageScreen.this.selectedRow);
                }
            }
        });
    }

    @Override
    public void onSetScreen(final Screen newScreen) {
        // Set before super.onSetScreen so that setup already uses the large page size.
        this.pageSize = 9999;
        super.onSetScreen(newScreen);
        this.addHeaderView(newScreen);
        if (this.refreshLayout != null){
            this.refreshLayout.setRefreshEnabled(true);
        }
    }

    @Override
    public void handleApiResult(ApiError apiError) {
        // Clears the row's loading state before the base class handles the error.
        if (this.selectedRow != null){
            ListScreen.hideRowLoading(this.selectedRow);
        }
        super.handleApiResult(apiError);
    }

    @Override
    public void onPause2() {
        // Clears the selected row's loading state before the screen pauses.
        if (this.selectedRow != null){
            ListScreen.hideRowLoading(this.selectedRow);
        }
        super.onPause2();
    }

    @Override
    public void onScreenDataLoaded(ApiResponse apiResponse) {
        // During a pull-to-refresh, takes the last response screen named "MessageCenterDetail",
        // keeping the current screen if none matches. It then finishes the refresh and re-adds the
        // header, and any other load goes to the base class.
        if (this.refreshLayout != null && this.refreshLayout.isRefreshing()) {

            for (Screen rawScreen : apiResponse.screens) {
                if (rawScreen.name.equals("MessageCenterDetail")) {
                    this.screen = rawScreen;
                }
            }

            this.onRefreshFinished();
            this.addHeaderView(this.screen);

        } else {
            super.onScreenDataLoaded(apiResponse);
        }
    }

    @Override
    public void handleAction(String action) {
        // Only "printData" is handled here, and every other action goes to the base class.
        if (action.equals("printData")) {
            printToPdf();
        } else {
            super.handleAction(action);
        }
    }

    @Override
    public void onDetach() {
        // Clears the selected row's loading state before the base class detaches the screen.
        if (this.selectedRow != null){
            ListScreen.hideRowLoading(this.selectedRow);
        }
        super.onDetach();
    }
}
