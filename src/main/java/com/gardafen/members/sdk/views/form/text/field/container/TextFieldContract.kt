/*
 * Joins three container roles into one type for SpinnerTextField.
 */
package com.gardafen.members.sdk.views.form.text.field.container

interface TextFieldContract : TextFieldContainer, FieldContainer, LoadingFieldContainer
