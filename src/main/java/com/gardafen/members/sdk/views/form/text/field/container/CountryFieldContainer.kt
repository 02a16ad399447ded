package com.gardafen.members.sdk.views.form.text.field.container

import com.gardafen.members.sdk.data.FieldOption

/**
 * Extended field container for country selection fields.
 */
interface CountryFieldContainer: FieldContainer {

    /**
     * Gets the currently selected country.
     *
     * @return The selected country as a FieldOption
     */
    val selectedCountry: FieldOption?

}
