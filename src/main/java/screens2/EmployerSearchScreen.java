/*
 * Gives the employer search modal its endpoint and its search call, and on a pick writes the
 * employer into the opening screen before closing. The search goes through
 * apiClient.searchRegistrations. The picked row's name fills the opener's field, and its id goes
 * into the opener's request params.
 */
package screens2;

import android.util.Pair;
import android.view.View;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.api.ApiRequest;
import com.gardafen.members.sdk.views.FormFieldView;

import org.json.JSONObject;

import app.attachment.AppUtils;
import app.screen.BaseScreen;
import app.screens.ModalScreen;

/**
 * The employer search (EmployerSearchViewController), opened as a modal from sign up: as the
 * member types, the employers matching the term (GET registrations_search?term) are listed under
 * the field. The picked employer goes back to the opening screen, its name into the
 * "employer_name" field and its id into the flow's request as "employer_id", and the modal closes.
 */
public class EmployerSearchScreen extends ModalScreen {

  /** The search endpoint the typed term is sent to. */
  public static final String EMPLOYER_SEARCH = "registrations_search";

  @Override
  public String searchEndpoint() {
    return EMPLOYER_SEARCH;
  }

  @Override
  public JSONObject searchTerm(String term, String apiRequestType) {
    Pair<Boolean, JSONObject> result = GardafenSdk.apiClient.searchRegistrations(activity, term);
    // A null pair or a false success flag gives null in place of the response body.
    return result == null || !result.first ? null : result.second;
  }

  @Override
  protected void onOptionPicked(int position) {
    // An out-of-range position does nothing; the modal stays open.
    if (position < 0 || position >= options.size())
      return;
    JSONObject employer = options.get(position);
    formData = employer;
    AppUtils.hideKeyboard(activity);

    // Fields are filled only when the delegate is a BaseScreen; either way, the modal still closes
    // below.
    if (delegate instanceof BaseScreen) {
      BaseScreen opener = (BaseScreen) delegate;
      View nameField = opener.fieldViews.get("employer_name");
      if (nameField instanceof FormFieldView)
        ((FormFieldView) nameField).setTextValue(employer.optString("name", ""));
      // A request is created when the opener has none, so the id has somewhere to go.
      if (opener.request == null)
        opener.request = new ApiRequest();
      opener.request.params.put("employer_id", employer.optString("id", ""));
    }

    // Closes through the navigation's parent controller when there is one, otherwise through the
    // activity's root controller; with neither, nothing is closed.
    if (navigation != null && navigation.getParentController() != null)
      navigation.getParentController().dismissModal();
    else if (activity != null)
      activity.rootController.dismissModal();
  }
}
