/*
 * Immutable pair read once from a specialty entry, with the entry itself kept alongside.
 */
package com.gardafen.members.sdk.data;

import org.json.JSONObject;

/** One specialty of a provider: an entry of "provider_specialties" (provider_specialty_id, specialty_name). */
public class SpecialtyInfo {
    private final int providerSpecialtyId;
    private final String specialtyName;
    /** The entry the specialty was read from. */
    public final JSONObject rawData;

    public SpecialtyInfo(JSONObject data) {
        this.rawData = data;
        // -1 when the entry has no usable id.
        this.providerSpecialtyId = data.optInt("provider_specialty_id", -1);
        // No fallback is given, so a missing name reads as the empty string.
        this.specialtyName = data.optString("specialty_name");
    }

    public int getProviderSpecialtyId() {
        return providerSpecialtyId;
    }

    public String getSpecialtyName() {
        return specialtyName;
    }
}
