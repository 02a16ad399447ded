/*
 * Holds one pharmacy's display values and its live map marker. The string fields start empty so
 * the list and card can show them without null checks, and addressString is a final builder that
 * is filled in place. Coordinates start at -1 to mean that none are known. The marker is set only
 * while the pharmacy is drawn on a map.
 */
package com.gardafen.members.sdk.data;

import android.text.SpannableStringBuilder;

import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;

/**
 * A pharmacy as the lists and the map show it, filled by PharmacyListController.parsePharmacy
 * (saved pharmacies) or the pharmacy search parser. The strings start empty, as optString leaves
 * them; lat and lng stay -1 while the record has no coordinates.
 */
public class Pharmacy {
    /** The record the pharmacy was read from; sent back as the selection. */
    public JSONObject rawData;
    public String pharmacy_id = "";
    public String storeName = "";
    public String addressLine1 = "";
    public String addressLine2 = "";
    public String city = "";
    /** The state's code, e.g. "MA". */
    public String state = "";
    /** The state's full name, when the server sends it. */
    public String stateName = "";
    public String zip = "";
    /** The formatted address on two lines, as AddressFormatter gives it. */
    public String addressStringRaw = "";
    /** The address read out by accessibility services, on one line. */
    public String addressForAccessibilityString = "";
    /** The address shown in the rows and the detail card. */
    public final SpannableStringBuilder addressString = new SpannableStringBuilder();
    public String primaryPhone = "";
    public String formattedPhoneNumber = "";
    public String formattedFaxNumber = "";
    public String erxVendorId = "";
    public String erxVendorCode = "";
    /** The distance from the searched place, as the server sends it. */
    public String distance = "";
    /**
     * Kept as the server's text rather than as a boolean, unlike is24hr and isMailOrder.
     */
    public String isBranded = "";
    public boolean is24hr;
    /**
     * Text to show next to the is24hr flag; the two are set on their own and are not derived from
     * each other.
     */
    public String is24hrLabel = "";
    public boolean isMailOrder;
    /**
     * -1 for both lat and lng marks missing coordinates.
     */
    public double lat = -1;
    public double lng = -1;
    /** The pharmacy's marker while it is shown on a map. */
    public Marker marker;

    public Pharmacy() {
    }
}
