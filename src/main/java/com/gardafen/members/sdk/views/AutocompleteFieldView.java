/*
 * Turns a form field into an autocomplete text input whose suggestions come from the array stored
 * under the field's name in the first entry of the screen's "screen_data". The constructor loads
 * that array into a list of display texts and a text-to-value map. It wraps the list in a custom
 * filtering adapter and runs one filter pass; from then on, typing reruns the filter, which
 * matches case-insensitive substrings once the threshold is reached. getFieldValue and
 * isValueValid read the same map, so typed text that equals a suggestion yields that suggestion's
 * stored value. Opening and closing the dropdown shows or hides a hidden proxy view that forwards
 * accessibility actions to the first suggestion row, and swaps the next-focus target between that
 * row and nextFocusId.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.gardafen.members.sdk.MainActivity2;
import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.FontUtils;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;

import app.attachment.AppFonts;
import app.attachment.AppUtils;
import app.attachment.ColorUtils;
import app.attachment.ErrorAwareField;
import app.attachment.FieldErrorState;
import app.attachment.FormFieldView;
import app.attachment.TdLog;

import app.screen.BaseScreen;

import res.IdRes;
import res.LayoutRes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Autocomplete text field whose suggestions are read from the screen data entry matching the field name.
 */
public final class AutocompleteFieldView extends AutoCompleteTextView implements FormFieldView, ErrorAwareField {

    /**
     * Maps each suggestion's display text to its stored value and is refilled by
     * loadAutocompleteItems, where the first occurrence of a text wins. When it is empty there is
     * no option data, so isValueValid accepts any text.
     */
    HashMap<String, String> valuesByText = new HashMap<>();
    MainActivity2 screenHost;
    BaseScreen formController;
    FormField field;
    com.gardafen.members.sdk.views.FormFieldView fieldHolder;
    private final FieldErrorState errorHelper;
    public OnActivatedListener onActivatedListener;
    public OnDeactivatedListener onDeactivatedListener;
    /**
     * Lets showDropDown announce only once per opening; dismissDropDown clears it.
     */
    private boolean dropDownOpen;
    /**
     * Holds the row last rendered at adapter position 0 and is set only by FilterAdapter.getView,
     * never cleared here. Tab, proxied accessibility actions and the open-dropdown next-focus
     * target all use it.
     */
    private View firstItemView;
    private List<String> dropDownItems;
    /**
     * Holds the PopupWindow inside the superclass's ListPopupWindow, obtained by reflection in the
     * constructor. It may be null, so each use checks it except the dismiss listener, which is
     * registered only when it is non-null.
     */
    private final PopupWindow popupWindow;
    private View accessibilityProxyView;
    /**
     * Set only when option data exists for the field; otherwise it stays null.
     */
    Filter itemFilter;
    /**
     * The default -1 is passed straight to setNextFocus when the dropdown closes.
     */
    int nextFocusId = -1; //view id used as the next focus target when the dropdown closes


    public AutocompleteFieldView(MainActivity2 context, BaseScreen formController, FormField field, com.gardafen.members.sdk.views.FormFieldView fieldHolder) {
        super(context);
        this.screenHost = context;
        this.formController = formController;
        this.field = field;
        this.fieldHolder = fieldHolder;
        // The field is pointed at this view before any other setup, so code that reads field.view,
        // such as the delayed announcement below, reaches this instance.
        field.view = this;
        errorHelper = new FieldErrorState(field);

        // A locked field gets no IME action button, and onTouchEvent also ignores its touches.
        if (field.params.contains("TDFieldOptionLocked")) {
            setImeOptions(EditorInfo.IME_ACTION_NONE);
        } else {
            setImeOptions(EditorInfo.IME_ACTION_DONE);
        }

        Screen containingScreen = field.screen;
        if (containingScreen != null){
            ColorUtils.applyAccentColor(this,containingScreen.barColor);
        } else {
            ColorUtils.applyAccentColor(this,null);
        }

        // Autofill exists only from API 26, so the flag is set only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setImportantForAutofill(IMPORTANT_FOR_AUTOFILL_NO);
        }

        setTextColor(-15197927);

        //set font
        FontUtils.setFont(this, AppFonts.fieldBodyFont());

        // a "threshold" action sets the number of characters needed before suggestions appear; defaults to 3
        if(
            field.action != null &&
            field.action.type.equals("threshold") &&
            !field.action.value.isEmpty()
        ) {
            // A value that is not a number falls back to 3; for example "2" gives threshold 2,
            // while "two" gives 3.
            try {
                this.setThreshold(Integer.parseInt(field.action.value));
            } catch(NumberFormatException e) {
                this.setThreshold(3);
            }
        }
        else {
            this.setThreshold(3);
        }

        // Suggestions are set up only if the first screen_data entry has a key equal to the field
        // name. Any failure, such as a cast error or an empty array, is logged, and the field is
        // left without an adapter.
        try {
            JSONArray data = (JSONArray) formController.content.data.get("screen_data");
            if(((JSONObject)data.get(0)).has(field.name)) {
                // The sort option comes from the field params; loadAutocompleteItems also refills
                // valuesByText.
                ArrayList<String> items = loadAutocompleteItems(field.params.contains("TDFieldOptionSortAlphabetically"));
                setAutocompleteFieldData(items);
                FilterAdapter adapter = new FilterAdapter(context, LayoutRes.dropdownItem, items);
                setAdapter(adapter);
                adapter.notifyDataSetChanged();

                // Filters once against the current text. Below the threshold the result values are
                // null, which publishResults stores, so the dropdown list becomes empty until
                // enough text is typed.
                itemFilter = adapter.getFilter();
                itemFilter.filter(getText(), this);
            }
        } catch (Exception e) {
            TdLog.error(this, e.getMessage());
        }

        setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    // With the voice assistant on, it re-sends a focused event half a second later
                    // so the current value is spoken after a selection. The spoken text is built
                    // by sendAccessibilityEvent below, since field.view is this view.
                    void announceSelection() {
                        if(GardafenSdk.isVoiceAssistantEnabled()) {
                            getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    field.view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                                }
                             }, 500);
                        }
                    }

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        announceSelection();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        announceSelection();
                    }
                }
        );

        //Make the dropdown's popup window non-focusable again whenever it is dismissed
        ListPopupWindow internalPopupWindow = (ListPopupWindow) com.activeandroid.util.ReflectionUtils.getPrivateField(AutoCompleteTextView.class, this, "mPopup");
        // Reflection reaches the superclass's private ListPopupWindow and then its inner
        // PopupWindow. The dismiss listener clears the focusability that the proxy's accessibility
        // actions turn on.
        popupWindow = (PopupWindow) com.activeandroid.util.ReflectionUtils.getPrivateField(ListPopupWindow.class, internalPopupWindow, "mPopup");
        if (popupWindow != null) {
            popupWindow.setOnDismissListener(() -> disableDropDownFocus());
        }
    }

    //Disable focusing on the AutocompleteFieldView's dropdown by setting the focusable attribute to false
    private void disableDropDownFocus() {
        popupWindow.setFocusable(false);
    }

    /**
     * Adds a hidden proxy view to the parent whose accessibility actions are forwarded to the first dropdown item.
     */
    private void attachAccessibilityDelegate() {
        // Runs on every attach. A proxy with the same id already in the parent is reused, so
        // reattaching adds no duplicate, but the delegate is replaced each time.
        if (getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) getParent();
            accessibilityProxyView = parent.findViewById(IdRes.accessibilityProxy);
            if (accessibilityProxyView == null) {
                accessibilityProxyView = createAccessibilityProxyView();
                parent.addView(accessibilityProxyView);
            }

            ViewCompat.setAccessibilityDelegate(accessibilityProxyView, new AccessibilityDelegateCompat() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    // Places the proxy directly after this field in screen-reader traversal order.
                    info.setTraversalAfter(AutocompleteFieldView.this);
                }

                @Override
                public boolean performAccessibilityAction(View host, int action, Bundle args) {
                    // Makes the popup focusable before forwarding so the action can reach a
                    // dropdown row; the dismiss listener turns this off again.
                    if (popupWindow != null) {
                        popupWindow.setFocusable(true);
                        popupWindow.update();
                    }

                    // Forwards the action to the first suggestion row when one has been rendered;
                    // otherwise the proxy handles the action itself.
                    if (firstItemView != null) {
                        return firstItemView.performAccessibilityAction(action, args);
                    }
                    return super.performAccessibilityAction(host, action, args);
                }
            });
        }
    }

    /**
     * Builds a 1x1 transparent view that starts GONE. showDropDown makes it VISIBLE and
     * dismissDropDown hides it, so screen readers reach it only while suggestions show.
     */
    private View createAccessibilityProxyView() {
        View proxyView = new View(getContext());
        proxyView.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
        proxyView.setId(IdRes.accessibilityProxy);
        proxyView.setFocusable(true);
        proxyView.setVisibility(View.GONE);
        proxyView.setBackgroundColor(Color.TRANSPARENT);
        proxyView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        return proxyView;
    }

    /**
     * Null becomes an empty list, so getDropDownItems returns a list once this has run.
     */
    private void setAutocompleteFieldData(ArrayList<String> items) {
        if(items != null){
            dropDownItems = items;
        } else {
            dropDownItems = new ArrayList<>();
        }
    }

    /**
     * Applies one id to every forward-direction focus link, so Tab, D-pad down and right, and
     * forward navigation all agree.
     */
    private void setNextFocus(int id) {
        setNextFocusDownId(id);
        setNextFocusRightId(id);
        setNextFocusForwardId(id);
        //Set nextClusterForward as well for API level 26 and after
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            setNextClusterForwardId(id);
        }
    }

    @Override
    public boolean isValueValid() {
        // With option data present, the typed text must exactly equal a known display text, and
        // case matters; for example, with the key "Gold Plan", the text "gold plan" fails.
        if (valuesByText.keySet().size() < 1) {
            return true;
        }
        return valuesByText.containsKey(getText().toString());
    }

    @Override
    public void dismissDropDown() {

        // The closing announcement is made before super.dismissDropDown hides the popup.
        if(popupWindow != null) {
            View view = popupWindow.getContentView();
            if (view != null) {
                view.announceForAccessibility(GardafenSdk.localizer.localize("Dropdown Closed"));
            }
        }

        if(accessibilityProxyView != null) {
            accessibilityProxyView.setVisibility(View.GONE);
        }

        super.dismissDropDown();
        if(dropDownOpen) {
            dropDownOpen = false;
        }
        //When dropdown closes, restore the regular next focus target
        setNextFocus(nextFocusId);
    }

    @Override
    public String getFieldErrorMessage() {
        // An empty required field reports as missing even when option validation is on; a null
        // return means no error.
        String titleText = AppUtils.formatTitle(getField().title);

        if (getFieldValue().toString().isEmpty() && !getField().params.contains("TDFieldOptionIsOptional")) {
            //field is missing
            return GardafenSdk.localizer.localize("%s field is missing", titleText);
        } else if (getField().params.contains("TDFieldOptionValidateOptions") && !isValueValid()) {
            // Reached only when the TDFieldOptionValidateOptions param is set and the text is not
            // an exact option.
            return GardafenSdk.localizer.localize("Insurance plan not recognized. Please enter a recognized plan.");
        }

        return null;

    }

    @Override
    public Object getFieldValue() {
        // Returns the stored value when the typed text matches an option; for example, text "Gold
        // Plan" mapped to "GP1" yields "GP1". Otherwise it returns the raw Editable, not a String.
        if (valuesByText.size() > 0 && valuesByText.containsKey(this.getText().toString())) {
            return valuesByText.get(this.getText().toString());
        }
        return this.getText();
    }

    @Override
    public void setFieldValue(Object value) {
    }

    /**
     * Rebuilds both the suggestion list and valuesByText from the field's array in the first
     * screen_data entry, where each element needs "text" and "value" strings. Duplicate texts keep
     * their first value. A JSON error ends the loop, and whatever was read up to that point is
     * still stored and returned.
     */
    public ArrayList<String> loadAutocompleteItems(boolean alphabetize) {
        ArrayList<String> list = new ArrayList<>();
        try
        {

            JSONArray data = (JSONArray) formController.content.data.get("screen_data");
            JSONArray metadatas = ((JSONObject)data.get(0)).getJSONArray(field.name);

            valuesByText.clear();

            for(int i = 0; i < metadatas.length(); i++)
            {
                JSONObject metadata = metadatas.getJSONObject(i);
                String text = metadata.getString("text");

                if(!list.contains(text)) {
                    list.add(text);
                    valuesByText.put(text, metadata.getString("value"));
                }
            }

            // The sort is case-insensitive and runs after the map is built, so it only reorders
            // the display list.
            if(alphabetize) {
                Collections.sort(list, new Comparator<String>() {
                    @Override
                    public int compare(String s1, String s2) {
                        return s1.compareToIgnoreCase(s2);
                    }
                });
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        setAutocompleteFieldData(list);
        return list;
    }

    /**
     * Keeps allItems as the unfiltered source and displayedItems as the current matches. getCount
     * and getItem are overridden so the dropdown reads displayedItems.
     */
    private class FilterAdapter extends ArrayAdapter<String> {
        List<String> allItems;
        List<String> displayedItems;
        Context context;
        int resourceId;

        public FilterAdapter(Context context, int textViewResourceId, List<String> displayedItems) {
            super(context, textViewResourceId, displayedItems);
            // displayedItems starts as a copy and is later replaced by filter results, while
            // allItems keeps the caller's list, the same list that dropDownItems holds.
            this.displayedItems = new ArrayList<>(displayedItems);
            this.allItems = displayedItems;
            this.context = context;
            resourceId = textViewResourceId;

        }

        @Override
        public int getCount() {
            // Null comes from a filter pass below the threshold and means an empty dropdown.
            if(displayedItems == null) {
                return 0;
            }

            return displayedItems.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);

            // The row at position 0 is remembered for Tab and accessibility forwarding.
            if(position == 0){
                firstItemView = v;
            }

            return v;
        }

        @Override
        public String getItem(int index) {
            return displayedItems.get(index);
        }
        @Override
        public Filter getFilter() {
            // Returns a new Filter on every call; AutoCompleteTextView gets its own by calling
            // getFilter when the adapter is set.
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {

                    // Ignores the constraint argument and instead reads the field's current text,
                    // lowercased.
                    String charSequence = getText().toString().toLowerCase();
                    FilterResults results = new FilterResults();
                    // skip over this process, if the threshold isn't reached
                    if(charSequence.length() >= getThreshold()) {
                        // Matches case-insensitive substrings, and entries that differ only in
                        // case or outer spaces collapse to the first one. For example, "pla"
                        // against "Plan A", "plan a " and "Other" yields only "Plan A".
                        List<String> suggestions = new ArrayList<String>();
                        List<String> seenItems = new ArrayList<String>();

                        for(String item : allItems) {
                            if(item.toLowerCase().contains(charSequence) && !seenItems.contains(item.toLowerCase().trim())) {
                                suggestions.add(item);
                                seenItems.add(item.toLowerCase().trim());
                            }
                        }

                        results.count = suggestions.size();
                        results.values = suggestions;
                    }
                    return results;
                }
                @Override
                protected void publishResults(CharSequence arg0, FilterResults arg1) {
                    // values is null when the threshold was not reached, which getCount treats as
                    // empty.
                    displayedItems = (ArrayList<String>) arg1.values;
                    notifyDataSetChanged();
                }

            };
        }

    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The proxy needs a parent, so it is set up only once the view is attached.
        attachAccessibilityDelegate();
    }

    @Override
    public void onEditorAction(int actionCode) {
        //Note: ask the screen to move focus to the next field
        if(actionCode == EditorInfo.IME_ACTION_NEXT) { //user touched "next"
            formController.focusNextField(fieldHolder);
        }
        // Default IME handling runs for every action code, including after the screen has moved
        // focus.
        super.onEditorAction(actionCode);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {

        // Tab with the dropdown showing moves focus to the first suggestion row on key release,
        // and the event is still dispatched at the end.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_TAB) && (firstItemView != null) && isPopupShowing()) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                firstItemView.requestFocus();
            }
        } else if (formController != null && formController.onKeyEvent(fieldHolder, event)) {
            return true;
        } else  if (event.getKeyCode() == KeyEvent.KEYCODE_BACK){

            // A Back key that the screen did not consume deactivates the field, notifies the
            // listener and clears the host's input-active flag.
            this.setActivated(false);
            if (onDeactivatedListener != null){
                this.onDeactivatedListener.onDeactivated();
            }

            screenHost.inputActive = false;
        }

        // Every path that is not consumed by the screen ends here, returning the dispatch result.
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Returns false without default handling, so touches neither focus nor edit a locked
        // field.
        if (field.params.contains("TDFieldOptionLocked")) {
            return false;
        }

        if (this.onActivatedListener != null) {
            if (isFocused()) {
                //we only want to fire the listener if you're touching a focused item
                this.onActivatedListener.onActivated();
            }
        }

        return super.onTouchEvent(event);
    }

    @Override
    public void refresh() {
    }

    @Override
    public void reset() {
    }

    @Override
    public FormField getField() {
        return field;
    }

    public List<String> getDropDownItems() {
        return dropDownItems;
    }

    @Override
    public int getBottomMargin() {
        return field.topMargin;
    }

    @Override
    public void setErrorMessage(String message) {
        errorHelper.setErrorMessage(message);
    }

    @Override
    public boolean hasErrorStatus()
    {
        // The error status lives on the holder view, not here.
        return fieldHolder.isErrorStatus();
    }

    @Override
    public void setErrorStatus(boolean status)
    {
        fieldHolder.setErrorStatus(status);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Reports window focus as kept while the popup shows, so the superclass keeps the dropdown
        // open when the popup itself takes window focus.
        super.onWindowFocusChanged(hasWindowFocus || this.isPopupShowing());
    }

    @Override
    public void showDropDown() {
        super.showDropDown();

        if (popupWindow != null) {
            View view = popupWindow.getContentView();
            if (view != null) {
                // Prevents repeated announcements when showDropDown runs again while the dropdown
                // is already open.
                if (!dropDownOpen) {
                    dropDownOpen = true;
                    view.announceForAccessibility(GardafenSdk.localizer.localize("Dropdown Open"));
                }
            }
        }

        // While the dropdown is open, forward focus goes to the first suggestion row;
        // dismissDropDown restores nextFocusId.
        if (firstItemView != null) {
            setNextFocus(firstItemView.getId());
        }

        if (accessibilityProxyView != null) {
            accessibilityProxyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void sendAccessibilityEvent(int eventType) {
        // Replaces the platform event with a spoken announcement. Nothing is sent when the voice
        // assistant is off, and event types other than the two handled below are dropped.
        if (GardafenSdk.isVoiceAssistantEnabled()) {
            String screenReading = "";
            String fieldReading = "";
            // Starts with the blank wording, which is replaced below by the actual text when the
            // field is non-empty.
            fieldReading = GardafenSdk.localizer.localize("Current value:") + " " + GardafenSdk.localizer.localize("Blank.") + " ";

            if(getText() != null && getText().toString() != null && !getText().toString().isEmpty()) {
                fieldReading =  GardafenSdk.localizer.localize("Current value:") + " " + getText().toString() + ". ";
            }

            // The accessibility-focused case also requires the SDK's isInForeground flag to be
            // false, and it prepends the field title when one is set.
            if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED && GardafenSdk.isVoiceAssistantEnabled() && !GardafenSdk.isInForeground) {
                if (getField() != null && getField().title != null) {
                    screenReading += getField().title + ". " + GardafenSdk.localizer.localize("Autocomplete.") + " " + fieldReading + GardafenSdk.localizer.localize("Double tap to activate.");
                } else {
                    screenReading += GardafenSdk.localizer.localize("Autocomplete.") + " " + fieldReading + GardafenSdk.localizer.localize("Double tap to activate.");
                }

                announceForAccessibility(screenReading);

            } else if (eventType == AccessibilityEvent.TYPE_VIEW_FOCUSED) {

                screenReading += GardafenSdk.localizer.localize("Autocomplete.") + " " + fieldReading + GardafenSdk.localizer.localize("Editing. Type to filter by text.");
                announceForAccessibility(screenReading);
            }
        }
    }

    @Override
    public void sendAccessibilityEventUnchecked(AccessibilityEvent event) {
        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED) {
            //close the dropdown when accessibility focus leaves the field while the popup isn't focusable
            if (popupWindow != null && !popupWindow.isFocusable()) {
                dismissDropDown();
            }
        }
        super.sendAccessibilityEventUnchecked(event);
    }

    /**
     * Fired from onTouchEvent only when the field already has focus.
     */
    public interface OnActivatedListener {
        void onActivated();
    }

    public void setOnActivatedListener(OnActivatedListener listener) {
        this.onActivatedListener = listener;
    }

    /**
     * Fired when a Back key reaches the field and the screen did not consume it.
     */
    public interface OnDeactivatedListener {
        void onDeactivated();
    }

    public void setOnDeactivatedListener(OnDeactivatedListener listener) {
        this.onDeactivatedListener = listener;
    }

}
