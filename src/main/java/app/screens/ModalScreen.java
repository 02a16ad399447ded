/*
 * A search-as-you-type picker. onScreenLoaded finds the input field, watches its text and inserts
 * a results list right below it in the content layout. Each text change starts a SearchTask that
 * queries the endpoint off the main thread; its answer is shown only if the field still holds the
 * term that was searched, so late answers cannot overwrite newer ones. Picking a row writes its
 * name into the field, stores the row in formData, hides the list and keyboard, and pushes the
 * screen named by the action with the row as its data and the same delegates.
 */
package app.screens;

import android.graphics.Color;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.FormFieldView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

import app.attachment.AppUtils;
import app.screen.BaseScreen;
import res.IdRes;
import res.LayoutRes;

/**
 * A search modal (SearchMedicationViewController): the member types into the input field, each
 * change searches the server's EHR terms (ehr/drug_search) and the results are listed under the
 * field. Picking a result puts its name into the field, keeps it as formData and opens the screen
 * of the screen's action with the result as that screen's "screen_data"; the opener's delegates go
 * along, so the form at the end of the flow can hand the choice back.
 */
public class ModalScreen extends BaseScreen {

  /** The search endpoint the typed term is sent to. */
  public static final String DRUG_SEARCH = "ehr/drug_search";

  /** The results of the last search, as the server sent them. */
  public ArrayList<JSONObject> options = new ArrayList<>();
  /** The search that is running, if any. */
  public AsyncTask<String, Void, Pair<String, JSONObject>> loadTask;
  /** The field the member types the search term into. */
  public FormFieldView inputField;
  /** The result picked last; empty until one is picked. */
  public JSONObject formData = new JSONObject();

  private ListView optionList;
  private ArrayAdapter<JSONObject> adapter;

  private final TextWatcher searchWatcher = new TextWatcher() {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
      reload(searchEndpoint());
    }
  };

  /** The endpoint the typed term is searched with. */
  public String searchEndpoint() {
    return DRUG_SEARCH;
  }

  /** Asks the server for the results of one term; null when the search failed. */
  public JSONObject searchTerm(String term, String apiRequestType) {
    Pair<String, JSONObject> result = GardafenSdk.apiClient.searchEhrTerm(activity, term, apiRequestType);
    // A null pair, or a pair with a null first element, counts as a failure; otherwise the second
    // element, which may itself be null, is returned.
    return result == null || result.first == null ? null : result.second;
  }

  /** The text a result is listed with. */
  public String getItemName(int position) {
    // A result without a name is listed with empty text.
    return options.get(position).optString("name", "");
  }

  /**
   * Searches the term now in the input field with the given endpoint. An empty term clears the
   * results. The answer to a term that is no longer in the field is dropped.
   */
  public void reload(String apiRequestType) {
    String term = currentTerm();
    // The term is trimmed, so whitespace-only input clears the list without a request.
    if (term.isEmpty()) {
      showOptions(new ArrayList<JSONObject>());
      return;
    }
    if (inputField != null)
      inputField.showLoading();
    // Each change starts a new task while earlier ones keep running; onPostExecute drops the
    // answers that no longer match the field.
    loadTask = new SearchTask(apiRequestType);
    loadTask.execute(term);
  }

  @Override
  public void onScreenLoaded(Screen screen) {
    super.onScreenLoaded(screen);

    inputField = findInputField(screen);
    // Without an input field or content layout nothing is wired, and the screen behaves like its
    // base class.
    if (inputField == null || contentLayout == null)
      return;

    if (inputField.getEditText() != null)
      inputField.getEditText().addTextChangedListener(searchWatcher);

    // The adapter wraps the options list itself, so showOptions refreshes it by changing that list
    // in place rather than replacing it.
    adapter = new ArrayAdapter<JSONObject>(activity, LayoutRes.optionRow, IdRes.optionText, options) {
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        // The base getView fills the text view from the item's toString, that is the raw JSON; the
        // label is then overwritten with the item's name.
        View row = super.getView(position, convertView, parent);
        TextView label = row.findViewById(IdRes.optionText);
        if (label != null)
          label.setText(getItemName(position));
        return row;
      }
    };
    optionList = new ListView(activity);
    optionList.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                             LinearLayout.LayoutParams.WRAP_CONTENT));
    optionList.setBackgroundColor(Color.WHITE);
    optionList.setDividerHeight(0);
    optionList.setVisibility(View.GONE);
    optionList.setAdapter(adapter);
    optionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        onOptionPicked(position);
      }
    });

    // The results are listed right under the input field.
    int index = contentLayout.indexOfChild(inputField);
    if (index >= 0)
      contentLayout.addView(optionList, index + 1);
    else
      contentLayout.addView(optionList);
  }

  /** The field marked TDFieldOptionSearch, else the first text field of the screen. */
  private FormFieldView findInputField(Screen screen) {
    if (screen.fields == null)
      return null;
    FormFieldView first = null;
    for (FormField field : screen.fields) {
      if (!(field.view instanceof FormFieldView))
        continue;
      // The marked field is returned even when other text fields come before it; the first
      // FormFieldView found is only the fallback.
      if (field.params.contains("TDFieldOptionSearch"))
        return (FormFieldView) field.view;
      if (first == null)
        first = (FormFieldView) field.view;
    }
    return first;
  }

  private String currentTerm() {
    if (inputField == null)
      return "";
    String value = inputField.getFieldValue();
    // A null value counts as empty, so callers never get null.
    return value == null ? "" : value.trim();
  }

  protected void showOptions(ArrayList<JSONObject> results) {
    options.clear();
    options.addAll(results);
    if (adapter != null)
      adapter.notifyDataSetChanged();
    if (optionList == null)
      return;
    optionList.setVisibility(options.isEmpty() ? View.GONE : View.VISIBLE);
    // In the screen's scroll view a list measures one row: it is given the height of all its rows.
    int width = View.MeasureSpec.makeMeasureSpec(contentLayout.getWidth(),
        contentLayout.getWidth() > 0 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.UNSPECIFIED);
    int height = 0;
    // Before the first layout the width is 0, so rows are measured unconstrained; row heights are
    // summed, e.g. three rows of 48 px give a height of 144 px.
    for (int i = 0; i < options.size(); i++) {
      View row = adapter.getView(i, null, optionList);
      row.measure(width, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
      height += row.getMeasuredHeight();
    }
    // The layout params are set: optionList is only non-null after onScreenLoaded has given it
    // LinearLayout params.
    optionList.getLayoutParams().height = height;
    optionList.requestLayout();
  }

  /**
   * The picked result fills the input field (without searching again) and becomes formData; then
   * the screen of the screen's action opens with the result as its screen_data.
   */
  protected void onOptionPicked(int position) {
    // Positions outside the current options are ignored.
    if (position < 0 || position >= options.size())
      return;
    JSONObject option = options.get(position);
    formData = option;

    if (inputField != null && inputField.getEditText() != null) {
      // The watcher is detached while the picked name is written, so that write starts no search;
      // it is added back for later typing.
      inputField.getEditText().removeTextChangedListener(searchWatcher);
      inputField.setTextValue(getItemName(position));
      inputField.getEditText().addTextChangedListener(searchWatcher);
    }
    // Clearing through showOptions also hides the list and collapses its height to 0.
    showOptions(new ArrayList<JSONObject>());
    AppUtils.hideKeyboard(activity);

    // Without an action value, a pick only fills the field and formData.
    if (screen.action == null || screen.action.value == null)
      return;
    // The request data and extras are passed along with the picked row; if no screen is returned,
    // the modal stays as it is.
    BaseScreen next = Screen.loadScreenByIdentifier(activity, screen.action.value, buildRequestData(), extras, option);
    if (next == null)
      return;
    next.screen.delegate = screen.delegate;
    next.screen.modalDelegate = screen.modalDelegate;
    navigationController.pushScreenSimple(next, true);
  }

  /** The results of a search answer: the objects of the first list in it. */
  private static ArrayList<JSONObject> readOptions(JSONObject data) {
    ArrayList<JSONObject> results = new ArrayList<>();
    if (data == null)
      return results;
    // Only the first array among the keys, in iteration order, is read, and its non-object entries
    // are skipped, e.g. {"count":2,"results":[{…},{…}]} yields the two objects.
    Iterator<String> keys = data.keys();
    while (keys.hasNext()) {
      Object value = data.opt(keys.next());
      if (value instanceof JSONArray) {
        JSONArray array = (JSONArray) value;
        for (int i = 0; i < array.length(); i++) {
          JSONObject item = array.optJSONObject(i);
          if (item != null)
            results.add(item);
        }
        break;
      }
    }
    return results;
  }

  /** Searches one term off the main thread; the answer comes back as (term, data). */
  private class SearchTask extends AsyncTask<String, Void, Pair<String, JSONObject>> {
    private final String apiRequestType;

    SearchTask(String apiRequestType) {
      this.apiRequestType = apiRequestType;
    }

    @Override
    protected Pair<String, JSONObject> doInBackground(String... terms) {
      // Runs off the main thread; the term is returned with the answer so that onPostExecute can
      // compare it with the field.
      return new Pair<>(terms[0], searchTerm(terms[0], apiRequestType));
    }

    @Override
    protected void onPostExecute(Pair<String, JSONObject> result) {
      // The loading indicator is hidden for every finished search, including failed or outdated
      // ones.
      if (inputField != null)
        inputField.hideLoading();
      // E.g. a search for "asp" that finishes after the field has become "aspi" is dropped; only
      // the answer for the current term fills the list.
      if (result == null || result.second == null || !result.first.equals(currentTerm()))
        return;
      showOptions(readOptions(result.second));
    }
  }
}
