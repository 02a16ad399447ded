/*
 * After the base handling, the payload of every response is passed to removePharmacy of the first
 * PharmacyListController on the navigation stack. The loop stops at that controller, and nothing
 * further happens when no such controller is on the stack.
 */
package app.screens;

import app.screen.BaseScreen;

import com.gardafen.members.sdk.api.ApiResponse;

/**
 * The screen of PharmacyDetailViewController: the details of one pharmacy (name, address, phone),
 * shown with the fields the server sends for it. Its removal's answer takes the pharmacy off the
 * saved pharmacies' list below it.
 */
public class PharmacyDetailScreen extends BaseScreen {

    @Override
    public void onResponse(ApiResponse response) {
        super.onResponse(response);

        for (final BaseScreen screenItem : navigationController.screens) {
            if (screenItem instanceof PharmacyListController) {
                ((PharmacyListController) screenItem).removePharmacy(response.payload);
                break;
            }
        }
    }
}
