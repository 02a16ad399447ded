/*
 * A modal search screen that differs from ModalScreen only in the endpoint it searches; all other
 * behaviour comes from ModalScreen.
 */
package app.screens;

/**
 * The allergy search modal (SearchAllergyViewController): like the drug search, each change of the
 * input field searches the server's allergy terms (/ehr/allergy_search_v2) and the picked result
 * opens the screen of the screen's action with it as that screen's "screen_data".
 */
public class SearchAllergyScreen extends ModalScreen {

  /** The search endpoint the typed term is sent to. */
  public static final String ALLERGY_SEARCH = "/ehr/allergy_search_v2";

  @Override
  public String searchEndpoint() {
    // Returns the public constant, so the endpoint is defined in one place.
    return ALLERGY_SEARCH;
  }
}
