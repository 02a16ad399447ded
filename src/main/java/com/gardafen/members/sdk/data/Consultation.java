/*
 * Plain holder for one past visit's display values. Its strings start empty, so a visit missing a
 * key still renders, and diagnosis is a final builder that is appended to and never replaced.
 */
package com.gardafen.members.sdk.data;

import android.text.SpannableStringBuilder;

import org.json.JSONObject;

/**
 * A past visit as the visit list shows it, filled by ConsultationListScreen.parseConsultation:
 * the specialty as the row's title, the diagnosis (with the excuse-note line) as its subtitle and
 * the formatted request date on the right.
 */
public class Consultation {
    /** The record the visit was read from; sent back when the row is chosen. */
    public JSONObject rawData;
    /**
     * Starts empty rather than null, so the row title can be set without a null check.
     */
    public String specialtyName = "";
    /** The diagnosis, followed by the styled excuse-note line when the visit has one. */
    public final SpannableStringBuilder diagnosis = new SpannableStringBuilder();
    public boolean hasExcuse;
    public String patientName = "";
    public String doctorsName = "";
    public String doctorsSpecialty = "";
    public String formattedDate = "";
    /** The prescriptions as "- name" lines. */
    public String rxPrescribed = "";

    public Consultation() {
    }
}
