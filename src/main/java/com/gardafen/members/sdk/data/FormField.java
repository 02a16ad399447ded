/*
 * Holds one parsed element of a server-driven screen together with its runtime links to the view
 * that renders it. The parser fills the descriptive fields, with text fields starting as empty
 * strings and collections as empty lists so renderers need no null checks. view, addedToRoot and
 * clickActionListener are set later, when the field is rendered and wired up. getFieldByName gives
 * the shared name lookup over a list of fields.
 */
package com.gardafen.members.sdk.data;

import android.view.View;

import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.Padding;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One element of a server-driven screen. The server sends it as a JSON object (see
 * app.attachment.ActionParser.parseField): its type picks the view that renders it, and the other
 * keys carry the text, options, action, layout and TDFieldOption* params of that view.
 */
public class FormField {
    public String type;
    /**
     * Name and the display strings start as "" and never null unless code assigns null.
     */
    public String name = "";
    public String title = "";
    public String text = "";
    public String placeholder = "";
    public String color = "";
    public String textColor = "";
    public String image = "";
    /**
     * Unlike the strings above, it starts null, so a missing label can be told apart from an empty
     * one.
     */
    public String accessibilityLabel;
    /** The TDFieldOption* flags of the field. */
    public ArrayList<String> params = new ArrayList<>();
    public ArrayList<FieldOption> options = new ArrayList<>();
    public ArrayList<FieldLink> links = new ArrayList<>();
    /** The field's "data" object, key by key; nested objects and arrays stay JSONObject / JSONArray. */
    public HashMap<String, Object> data = new HashMap<>();
    public JSONObject decorations;
    /**
     * Action and layout stay null until set, so a field without them has no click action or
     * layout.
     */
    public FieldAction action;
    public FieldLayout layout;
    /** Layouts of a container field, each with the fields placed in it. */
    public ArrayList<FieldLayout> fieldLayouts = new ArrayList<>();
    public Padding padding = new Padding();
    /**
     * 0 until set, so a field has no extra top margin by default.
     */
    public int topMargin;
    public boolean isFooter;
    /** The screen the field was parsed for, if any. */
    public Screen screen;
    /** The object the field was read from. */
    public JSONObject json;

    /** The view rendering the field, set when it is added to a screen. */
    public View view;
    /**
     * False until the rendering code marks the field as placed in the root view.
     */
    public boolean addedToRoot;
    public ClickActionListener clickActionListener;

    public FormField() {
    }

    public boolean isFooter() {
        return isFooter;
    }

    /** Whether the field carries the given TDFieldOption* flag. */
    public boolean hasOption(String option) {
        // A null params list counts as not having the flag rather than failing.
        return params != null && params.contains(option);
    }

    /** Sets what a click on the field's view does. */
    public void setOnActionListener(ClickActionListener listener) {
        // Replaces any earlier listener, since only one is held.
        this.clickActionListener = listener;
    }

    /** The first field of the list with the given name, or null. */
    public static FormField getFieldByName(List<FormField> fields, String name) {
        // A null list or name gives null instead of failing.
        if (fields == null || name == null) return null;
        for (FormField field : fields) {
            // Calling equals on the searched name skips fields whose name is null; with duplicate
            // names the earliest one in the list wins.
            if (field != null && name.equals(field.name)) {
                return field;
            }
        }
        return null;
    }
}
