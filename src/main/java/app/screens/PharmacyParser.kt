/*
 * Builds a Pharmacy from a JSON object whose address keys carry an "Address|" prefix, copying each
 * value as text and deriving a one-line address string.
 */
package app.screens

import android.text.SpannableStringBuilder
import com.gardafen.members.sdk.data.Pharmacy
import org.json.JSONObject
import app.text.appendSafely
import app.json.JsonDeserializer

object PharmacyParser : JsonDeserializer<Pharmacy> {
    override fun fromJson(rawData: JSONObject): Pharmacy {
        // optString yields an empty string for a missing key, so absent text fields become empty
        // rather than null.
        val result = Pharmacy().apply {
            this.rawData = rawData
            storeName = rawData.optString("StoreName")
            addressLine1 = rawData.optString("Address|AddressLine1")
            addressLine2 = rawData.optString("Address|AddressLine2")
            state = rawData.optString("Address|State")
            zip = rawData.optString("Address|ZipCode")
            primaryPhone = rawData.optString("PrimaryPhone")
            pharmacy_id = rawData.optString("id")
            erxVendorId = rawData.optString("erx_vendor_id")
            erxVendorCode = rawData.optString("erx_vendor_code")
            distance = rawData.optString("distance")
            city = rawData.optString("Address|City")
            isBranded = rawData.optString("isBranded")
            // Latitude and longitude keep the object's existing value when the key is missing or
            // not a number.
            lat = rawData.optString("Address|Latitude").toDoubleOrNull() ?:lat
            lng = rawData.optString("Address|Longitude").toDoubleOrNull() ?:lng
        }

        // With all four address parts empty nothing is appended; otherwise the ", " before state
        // always appears, e.g. only state "MA" gives ", MA ".
        if (result.addressLine1.isNotEmpty() ||
            result.city.isNotEmpty() ||
            result.state.isNotEmpty() ||
            result.zip.isNotEmpty()) {
            // A ", " separator is placed between addressLine1 and city when both are present,
            // e.g. "1 Main St, Boston, MA 02101".
            result.addressString.appendSafely("${result.addressLine1}${if (result.addressLine1.isNotEmpty() && result.city.isNotEmpty()) ", " else ""}${result.city}, ${result.state} ${result.zip}")
        }

        return result;
    }

}
