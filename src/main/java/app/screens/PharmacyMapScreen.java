package app.screens;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.MapViewField;

import app.attachment.LocationPermissionHelper;
import app.event.AppEvent;
import app.event.EventSource;
import app.screen.BaseScreen;
import app.thread.ThreadHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Map screen that geocodes pharmacy addresses into markers and offers to open a marker in Google
 * Maps.
 */
public final class PharmacyMapScreen extends BaseScreen {

  /**
   * Member variables.
   */
  private MapView mapView;
  private GoogleMap googleMap;
  private FormField mapField;
  private ArrayList<Marker> markers;
  private ArrayList<String> pharmacyAddresses;
  // New York City by default
  private LatLng defaultLocation = new LatLng(40.748368, -73.985809);
  private int defaultZoom = 15;

  /**
   * Ask confirmation to show the default maps app with the pharmacy location displayed on it.
   *
   * @param location the marker to be used when creating the pharmacy location.
   */
  private void showMapsChooser(final Marker location) {
    // The title is encoded for the geo URI's query.
    Uri gmmIntentUri = Uri.parse("geo:" + location.getPosition().latitude + "," + location.getPosition().longitude + "?q=" + location.getPosition().latitude + "," + location.getPosition().longitude + "(" + Uri.encode(location.getTitle()) + ")");
    final Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
    // Pinned to the Google Maps package, so starting the intent fails if that app is missing.
    mapIntent.setPackage("com.google.android.apps.maps");

    // create the main form field for buttons
    ArrayList<FormField> buttons = new ArrayList<>();
    String fontColor = screen.barColor;

    FormField gotoMapsButtonField = new FormField();
    gotoMapsButtonField.title = GardafenSdk.analytics.getLocalizedString("Okay");
    gotoMapsButtonField.color = fontColor;


    // An empty or white bar color would not show up as button text, so a fallback color is used.
    if (fontColor.isEmpty() || fontColor.equalsIgnoreCase("white")) {
      if (screen.backgroundColor.equalsIgnoreCase("white") ||
        screen.backgroundColor.equalsIgnoreCase("clear")) {
        gotoMapsButtonField.color = "lightBlue";
      } else {
        gotoMapsButtonField.color = screen.backgroundColor;
      }
    }

    gotoMapsButtonField.clickActionListener = new ClickActionListener() {
      @Override
      public void onClick(FormField field) {
        // Marked before leaving the app, ahead of starting the external activity.
        activity.setOpeningExternalApp(true);
        activity.startActivity(mapIntent);
      }
    };

    buttons.add(gotoMapsButtonField);
    activity.showAlert(
      GardafenSdk.analytics.getLocalizedString("Go to Maps"),
      null,
      GardafenSdk.analytics.getLocalizedString("You will be redirected to Google Maps"),
      context.getString(android.R.string.cancel),
      buttons,
      false,
      null
    );
  }

  /**
   * Place markers for the pharmacy addresses
   */
  private void placeMarkers() {
    if (pharmacyAddresses != null && pharmacyAddresses.size() > 0
      && Geocoder.isPresent() && googleMap != null) {
      // English locale so geocoding gives the same results whatever the device locale.
      Geocoder geocoder = new Geocoder(context, Locale.ENGLISH);
      List<Address> addresses = new ArrayList<>();
      // The geocoder blocks on the network, so the lookups run on a named background thread and
      // the markers are placed on the main thread.
      ThreadHelper.NamedThreads.newThread(() -> {
        for (String address : pharmacyAddresses) {
          try {
            if (address.length() > 0) {
              // Address text up to the first "(", or all of it when there is none.
              int phoneStart = address.indexOf("(");
              String rawAddress = phoneStart < 0 ? address : address.substring(0, phoneStart);
              // Blocking network lookup for a single best match.
              List<Address> tempAddresses = geocoder.getFromLocationName(rawAddress, 1);
              if (tempAddresses.size() > 0) {
                Address addressLocation = tempAddresses.get(0);
                Bundle extra = new Bundle();
                extra.putString("rawAddress", rawAddress);
                // The raw address is kept so it can become the marker snippet.
                addressLocation.setExtras(extra);
                addresses.add(addressLocation);
              }
            }
          } catch (IOException e) {
            // An address that fails is skipped and the rest are still placed.
            e.printStackTrace();
          }
        }

        activity.runOnUiThread(() -> {
          // clear the map
          googleMap.clear();
          // init marker array
          this.markers = new ArrayList<>();

          for (Address address : addresses) {
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(new LatLng(address.getLatitude(), address.getLongitude()));
            markerOptions.title(address.getFeatureName());
            markerOptions.snippet(address.getExtras().getString("rawAddress", address.getFeatureName()));
            // Store the added markers
            markers.add(googleMap.addMarker(markerOptions));
          }

          // move the camera to the first pharmacy
          if (markers.size() == 1) {
            // A single marker is centered at the default zoom.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(markers.get(0).getPosition(), defaultZoom));
          }
          // Zoom to where all the markers are located
          else if (markers.size() > 1) {
            LatLngBounds.Builder builder = LatLngBounds.builder();
            for (int i = 0; i < markers.size(); i++) {
              builder.include(markers.get(i).getPosition());
            }
            // Fits every marker with a 10-pixel padding.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 10));
          }
        });
      }, "PharmacyGeocoder").start();
    }
  }

  /**
   * Overrides
   */

  @Override
  public void onEnter(AppEvent event, HashMap<EventSource, Object> params) {
    super.onEnter(event, params);

    // show the current location if the app has permission
    if (LocationPermissionHelper.hasFineLocationPermission(activity)) {

      // show the map if it has been initialized
      if (googleMap != null) {
        // my location layer toggle
        googleMap.setMyLocationEnabled(true);
      }
    }
  }

  @Override
  public void onLeave() {
    super.onLeave();

    if (LocationPermissionHelper.hasFineLocationPermission(activity)) {

      // hide the map if it has been initialized
      if (googleMap != null) {
        // my location layer toggle
        googleMap.setMyLocationEnabled(false);
      }
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    // These forward lifecycle calls throw if no map field was found, because mapView stays null.
    mapView.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();

    mapView.onResume();
  }

  @Override
  public void onLoadFields(Screen screen) {
    super.onLoadFields(screen);

    // the addresses to mark come with the screen ("<address> (<phone>)", screen_data.addresses)
    Object sent = screen.data.get("screen_data");
    org.json.JSONArray sentAddresses = sent instanceof org.json.JSONObject ? ((org.json.JSONObject) sent).optJSONArray("addresses") : null;
    if (pharmacyAddresses == null && sentAddresses != null) {
      ArrayList<String> addresses = new ArrayList<>();
      for (int i = 0; i < sentAddresses.length(); i++)
        addresses.add(sentAddresses.optString(i));
      setAddresses(addresses);
    }

    // setup the google maps view
    mapField = FormField.getFieldByName(screen.fields, "pharmacyMap");
    if (mapField != null && mapField.view != null) {
      // Map calls go through the view only once the field's view exists.
      mapView = (MapViewField) mapField.view;

      mapView.onCreate(null);
      mapView.onStart();

      mapView.getMapAsync(new OnMapReadyCallback() {
        @Override
        public void onMapReady(GoogleMap mapController) {
          // Set here, after the map is ready; code that runs earlier sees null and does nothing.
          googleMap = mapController;

          // standard map type
          googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

          // show the user's location if permitted
          if (LocationPermissionHelper.hasFineLocationPermission(activity)) {
            googleMap.setMyLocationEnabled(true);
            googleMap.getUiSettings().setMyLocationButtonEnabled(true);
          }

          googleMap.setBuildingsEnabled(true);
          googleMap.getUiSettings().setCompassEnabled(true);

          // zoom to the default location
          googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(defaultLocation, defaultZoom));

          // place markers on the map
          placeMarkers();

          // on marker click show maps options
          googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker mapMarker) {
              // only continue if marker pin is pharmacy marker pin
              if (mapMarker.getTitle() != null && mapMarker.getSnippet() != null) {

                // show map options
                showMapsChooser(mapMarker);

                return true;
              }

              return false;
            }
          });
        }
      });
    }
  }

  @Override
  public void onStop() {
    super.onStop();

    mapView.onStop();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    mapView.onDestroy();
  }

  /**
   * Screen setters.
   */

  public void setAddresses(ArrayList<String> addresses) {
    // Keeps the list reference; markers come from it the next time the map is ready.
    this.pharmacyAddresses = addresses;
  }

}
