/*
 * Plain holder with public, mutable fields that a caller sets one by one after the empty
 * constructor. Nothing here derives or checks a value, so keeping speciality, specialities and
 * primarySpecialityID in step is left to whoever fills them.
 */
package com.gardafen.members.sdk.data;

import android.text.SpannableStringBuilder;

import org.json.JSONObject;

import java.util.LinkedList;

/**
 * One of the member's doctors, filled by DoctorsListScreen.buildProviderEntry from a record of the
 * doctors list: name, specialties, work phone and fax, and whether it is the primary care
 * provider. The strings start empty, as optString leaves them.
 */
public class ProviderInfo {
    /** The record the doctor was read from; sent back when the row is chosen. */
    public JSONObject rawData;
    public int providerId;
    public int memberProviderRelationId;
    public String firstName = "";
    public String lastName = "";
    public String fullName = "";
    /** The specialty names joined by spaces. */
    public String speciality = "";
    /**
     * Kept in the order the specialties are added, which matters because primarySpecialityID
     * refers to the first entry.
     */
    public LinkedList<SpecialtyInfo> specialities = new LinkedList<>();
    /** The id of the first specialty, or -1 while there is none. */
    public int primarySpecialityID = -1;
    /** The row's subtitle: specialties, work phone and the primary-care line. */
    public final SpannableStringBuilder subLabel = new SpannableStringBuilder();
    /**
     * Phone number, extension and id are kept apart, and each stays empty unless the filler sets
     * it.
     */
    public String formattedPhoneNumber = "";
    public String extensionPhoneNumber = "";
    public String phoneNumberID = "";
    public String formattedFaxNumber = "";
    public String extensionFaxNumber = "";
    public String faxNumberID = "";
    public boolean isPrimary;

    public ProviderInfo() {
    }
}
