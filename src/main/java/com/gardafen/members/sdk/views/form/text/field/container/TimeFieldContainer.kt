/*
 * A field container contract that adds start, stop and a float time interval.
 */
package com.gardafen.members.sdk.views.form.text.field.container

interface TimeFieldContainer : FieldContainer {
    fun start()

    fun stop()

    fun setTimeInterval(time: Float)
}
