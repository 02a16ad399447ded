package app.screens;

import android.view.View;

import com.gardafen.members.sdk.PreferencesStore;
import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.api.ApiClient;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.views.FormFieldView;

import app.attachment.BackgroundDownloader;
import app.attachment.SelectorFieldView;

import app.screen.BaseScreen;

/**
 * Developer screen that switches the API base URL and reloads every screen when the URL changes.
 */
public final class ServerSelectScreen extends BaseScreen {

  /**
   * Sets a new server (base url), if the user selects one
   * different from the current.
   */
  private void switchServer() {

    // get the selected environment
    final View selectedEnvironment = views.get("environment");

    // check environment option exists
    if (!(selectedEnvironment instanceof SelectorFieldView)) {
      return;
    }

    // get the selected environment from the views
    String server = ((SelectorFieldView) selectedEnvironment).getFieldValue().toString();

    // custom server value
    if (server.equals("Other")) {

      // get a new server to load
      View customServer = views.get("other_server");
      if (customServer instanceof FormFieldView) {
        // May leave server null or empty when that field is empty; no switch happens then.
        server = ((FormFieldView) customServer).getFieldValue();
      }
    }

    // Cervalis server value
    else if (server.equals("Other-Cervalis")) {

      // get a new server to load
      View otherCervalisServer = views.get("other_cervalis_server");
      if (otherCervalisServer instanceof FormFieldView) {
        // Only the host segment comes from input; the domain around it is fixed.
        server = "https://mobile-api-" + ((FormFieldView) otherCervalisServer).getFieldValue() + ".carehost.example/";
      }
    }

    // Cervalis VPN server value
    else if (server.equals("Other-Cervalis-VPN")) {

      // get a new server to load
      View otherCervalisVpnServer = views.get("other_cervalis_vpn_server");
      if (otherCervalisVpnServer instanceof FormFieldView) {
        server = "https://" + ((FormFieldView) otherCervalisVpnServer).getFieldValue() + "-mobile-api.dev.us3.carehost.example/";
      }
    }

    // aws server environment
    else if (server.equals("AWS")) {

      View serverName = views.get("aws_server_name");
      View serverCluster = views.get("aws_server_cluster");

      server = null;
      if (serverName instanceof FormFieldView && serverCluster instanceof FormFieldView) {
        String serverNameValue = ((FormFieldView) serverName).getFieldValue();
        String serverClusterValue = ((FormFieldView) serverCluster).getFieldValue();

        // When either AWS value is empty, server stays null and no switch happens.
        if (serverNameValue != null && !serverNameValue.isEmpty() &&
          serverClusterValue != null && !serverClusterValue.isEmpty()) {
          if (serverClusterValue.equals("other")) {
            View customServer = views.get("other_aws_server_cluster");
            if (customServer instanceof FormFieldView) {
              serverClusterValue = ((FormFieldView) customServer).getFieldValue();
            }
          }

          if (serverClusterValue != null && !serverClusterValue.isEmpty()) {
            server = "https://mobile-api." + serverNameValue + "." + serverClusterValue + ".carecloud.example/";
          }
        }
      }
    }

    // check if the server is different
    if (server != null && !server.isEmpty() && !server.equals(ApiClient.baseUrl)) {

      // set the new server locally
      ApiClient.baseUrl = server;

      // store the new server for future app launches
      PreferencesStore prefs = PreferencesStore.Companion.getInstance();
      prefs.setServer(server);
      GardafenSdk.piwikTracker = null;

      // reset last screen retrieval date to force screen reload
      prefs.setLastScreensRetrieval(-1L);
      // -1 marks both cached screen sets as out of date, so they are fetched again from the new
      // server.
      prefs.setLastScreensLoggedInRetrieval(-1L);

      // reset the screens status to force a full screen reload
      GardafenSdk.activeFragment.setStartupStatus(BackgroundDownloader.StartupStatus.APP_STARTUP_STATUS_NOT_READY);

      // clear current screens
      activity.clearScreens();

      // cancel any on-going requests
      GardafenSdk.apiClient.cancelCall();

      // redirect to the splash screen
      activity.showSplashScreen();
    }

    // Go back
    navigator.getRouter().goBack();
  }

  /**
   * Overrides
   */

  @Override
  public void onLoadFields(Screen screen) {

    // add the app's environment
    FormField currentServer = FormField.getFieldByName(screen.fields, "currentServer");
    if (currentServer != null) {
      // Set before super.onLoadFields so the built view shows it.
      currentServer.title = "Current Server:\n" + ApiClient.baseUrl;
    }

    super.onLoadFields(screen);
  }

  @Override
  public void onAction(String action) {

    // An action needs to be performed
    if (action.equals("switchServer")) {
      switchServer();
    } else {

      // handled by a superclass
      super.onAction(action);
    }
  }

}
