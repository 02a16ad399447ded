/*
 * Field container with a progress spinner whose loading state setLoading toggles.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import com.gardafen.members.sdk.views.spinner.ProgressSpinner

interface LoadingFieldContainer : FieldContainer {
    val spinner: ProgressSpinner

    fun setLoading(loading: Boolean)
}
