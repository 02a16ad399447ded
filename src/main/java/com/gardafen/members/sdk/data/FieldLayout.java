/*
 * Plain holder for a field's layout settings, with public fields and no logic. Reference-typed
 * settings stay null until they are set, so null means the layout does not give that setting. Only
 * visible and containerFields have values of their own from the start.
 */
package com.gardafen.members.sdk.data;

import com.gardafen.members.sdk.views.Padding;

import java.util.ArrayList;
import java.util.List;

import fieldlayout.Dimension;
import fieldlayout.HorizontalAlign;
import fieldlayout.TextAlign;
import fieldlayout.VerticalAlign;
import fieldlayout.XAlign;
import fieldlayout.YAlign;

/**
 * A field's "layout" object: its size, its alignment in the parent, the anchors to other fields of
 * the same container (by name, or "parent"), and its background and border. Read by
 * app.attachment.ActionParser.parseLayout.
 */
public class FieldLayout {
    public Dimension width;
    public Dimension height;
    public HorizontalAlign alignXParent;
    public VerticalAlign alignYParent;
    /**
     * Each anchor holds the name of a sibling field or "parent", and stays null when the layout
     * gives no such anchor.
     */
    public String anchorLeftToLeft;
    public String anchorLeftToRight;
    public String anchorRightToRight;
    public String anchorRightToLeft;
    public String anchorTopToTop;
    public String anchorTopToBottom;
    public String anchorBottomToBottom;
    public String anchorBottomToTop;
    public XAlign anchorXAlign;
    public String anchorXTo;
    public YAlign anchorYAlign;
    public String anchorYTo;
    /**
     * Null until set, unlike containerFields, which always exists.
     */
    public List<String> belowMultiple;
    /**
     * Defaults to true, so a layout that never sets visibility is shown.
     */
    public boolean visible = true;
    public String backgroundColor;
    public String borderColor;
    /**
     * Boxed Floats, so null (not given) can be told apart from an explicit 0.
     */
    public Float borderThickness;
    public Float cornerRadius;
    public Float elevation;
    public Float aspectRatio;
    public TextAlign textAlign;
    /**
     * Null unless set; it is not built from padding.
     */
    public Padding innerPadding;
    /** The "typography" object of the layout (fontWeight, fontSize, lineHeight, textColor), or null. */
    public fieldlayout.TypographyStyle typography;
    /** The fields placed in this layout, for the layouts of a container field. */
    public ArrayList<FormField> containerFields = new ArrayList<>();
}
