/*
 * Moves input focus between form fields in a root ViewGroup, in either direction, and steps into
 * containers tagged with field_group_tag. Fields whose params contain the locked-option string are
 * skipped when opening. moveFocus first searches within the current field's group, then among the
 * root's children, and finally falls back to Android's focusSearch. advanceFocus only opens the
 * next unlocked FormFieldView by calling onFocused, first in the tagged group and then in the
 * root. All search methods report success with true, so each caller can stop at the first step
 * that succeeds.
 */
package app.attachment;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.gardafen.members.sdk.views.DatePickerField;
import com.gardafen.members.sdk.views.FormFieldView;
import com.gardafen.members.sdk.views.MultiValueFormField;

import res.IdRes;

public class FocusNavigator {

    private static boolean dispatchFocus(int startIndex, ViewGroup group, boolean forward) {
        // Only the search matching the direction runs, so with forward true the result is exactly
        // that of focusNextChild.
        return forward && focusNextChild(startIndex, group)
                ||
                !forward && focusPreviousChild(startIndex, group);
    }

    private static boolean focusPreviousChild(int startIndex, ViewGroup group) {
        // Index 0 has no earlier sibling, and -1 means the view was not found in this group.
        if (startIndex <= 0) {
            return false;
        }
        View startChild = group.getChildAt(startIndex);
        // If the starting field's own input is not yet focused, it is focused first, so moving
        // back from a field's chrome lands on its input before leaving the field.
        if (startChild instanceof FormFieldView) {
            View viewToFocus = startChild.findViewById(IdRes.field_input);
            if (viewToFocus != null && !viewToFocus.isFocused() && viewToFocus.requestFocus(View.FOCUS_UP)) {
                return true;
            }
        }
        for (int i = startIndex - 1; i >= 0; i--) {
            View view = group.getChildAt(i);
            // Tagged groups are searched from their last child to their first, so backward
            // movement enters a group at its bottom field.
            if (view.getTag(IdRes.field_group_tag) != null
                    && view instanceof ViewGroup
                    && ((ViewGroup) view).getChildCount() > 0) {
                ViewGroup viewGroup = (ViewGroup) view;
                for (int j = viewGroup.getChildCount() - 1; j >= 0; j--) {
                    View child = viewGroup.getChildAt(j);
                    if (focusOrOpen(child, false)) {
                        return true;
                    }
                }
            }
            // The container view itself is tried after its children.
            if (focusOrOpen(view, false)) {
                return true;
            }
        }
        return false;
    }

    private static boolean focusNextChild(int startIndex, ViewGroup group) {
        // A start of -1 comes from indexOfChild when the view is not a child; nothing after it can
        // be searched.
        if (startIndex == -1 || startIndex == group.getChildCount()) {
            return false;
        }
        for (int i = startIndex + 1; i < group.getChildCount(); i++) {
            View view = group.getChildAt(i);
            if (view.getTag(IdRes.field_group_tag) != null) {
                // This cast has no instanceof check, so any view carrying the group tag is assumed
                // to be a ViewGroup.
                ViewGroup viewGroup = (ViewGroup) view;
                for (int j = 0; j < viewGroup.getChildCount(); j++) {
                    View child = viewGroup.getChildAt(j);
                    if (focusOrOpen(child, true)) {
                        return true;
                    }
                }
            }
            if (focusOrOpen(view, true)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Works like focusNextChild but considers only FormFieldViews and opens the first unlocked one
     * with onFocused, without requesting focus; other views are skipped.
     */
    private static boolean openNextUnlockedField(int startIndex, ViewGroup group) {
        if (startIndex == -1 || startIndex == group.getChildCount()) {
            return false;
        }
        for (int i = startIndex + 1; i < group.getChildCount(); i++) {
            View view = group.getChildAt(i);
            if (view.getTag(IdRes.field_group_tag) != null) {
                ViewGroup viewGroup = (ViewGroup) view;
                for (int j = 0; j < viewGroup.getChildCount(); j++) {
                    View child = viewGroup.getChildAt(j);
                    if (child instanceof FormFieldView) {
                        FormFieldView field = (FormFieldView) child;
                        if (!field.getField().params.contains("TDFieldOptionLocked")) {
                            field.onFocused();
                            return true;
                        }
                    }
                }
            }
            if (view instanceof FormFieldView) {
                FormFieldView field = (FormFieldView) view;
                if (!field.getField().params.contains("TDFieldOptionLocked")) {
                    field.onFocused();
                    return true;
                }
            }
        }
        return false;
    }

    private static View findNextFocus(View view, boolean forward) {
        // Tries sideways first, then vertically, then repeats from each ancestor; it returns null
        // once an ancestor is no longer a ViewGroup.
        View nextFocus = view.focusSearch(forward ? View.FOCUS_RIGHT : View.FOCUS_LEFT);
        if (nextFocus == null) {
            nextFocus = view.focusSearch(forward ? View.FOCUS_DOWN : View.FOCUS_UP);
        }
        if (nextFocus == null) {
            ViewParent parent = view.getParent();
            if (parent instanceof ViewGroup) {
                nextFocus = findNextFocus((View) parent, forward);
            }
        }
        return nextFocus;
    }

    private static boolean focusOrOpen(View child, boolean inward) {
        if (child instanceof FormFieldView) {
            FormFieldView field = (FormFieldView) child;
            // Locked fields fall through to the plain requestFocus at the end instead of being
            // opened.
            if (!field.getField().params.contains("TDFieldOptionLocked")) {
                if (inward) {
                    View viewToFocus = field.findViewById(IdRes.field_input);
                    if (viewToFocus != null && !viewToFocus.isFocused()) {
                        if (viewToFocus.requestFocus()) {
                            return true;
                        }
                    }
                }
                // Reached going backward, or going forward when the input is missing, already
                // focused, or refuses focus; it reports success without checking what onFocused
                // does.
                field.onFocused();
                return true;
            }
        }
        return child.requestFocus(inward ? View.FOCUS_DOWN : View.FOCUS_UP);
    }

    /**
     * Example: with a field that is the third child of a tagged group, the other children of the
     * group are tried first; if none takes focus, the group's own index in rootHouse is used to
     * search its siblings.
     */
    public static boolean moveFocus(ViewGroup rootHouse, FormFieldView startView, boolean forward) {
        ViewGroup parentHouse = (ViewGroup) startView.getParent();
        int parentHouseIndex;
        if (parentHouse.getTag(IdRes.field_group_tag) != null
                || parentHouse instanceof MultiValueFormField
                || parentHouse instanceof DatePickerField) {
            int startIndex = parentHouse.indexOfChild(startView);
            if (dispatchFocus(startIndex, parentHouse, forward)) {
                return true;
            }
            parentHouseIndex = rootHouse.indexOfChild(parentHouse);
        } else {
            // If startView is not a direct child of rootHouse, this is -1, and both directions of
            // dispatchFocus return false, so the focusSearch fallback runs.
            parentHouseIndex = rootHouse.indexOfChild(startView);
        }
        if (dispatchFocus(parentHouseIndex, rootHouse, forward)) {
            return true;
        }
        final View next = findNextFocus(startView, forward);
        if (next != null && next.requestFocus()) {
            return true;
        }
        return false;
    }

    public static void advanceFocus(ViewGroup rootHouse, FormFieldView currentView) {
        ViewGroup parentHouse = (ViewGroup) currentView.getParent();
        final int rootIndex;
        // Unlike moveFocus, only the group tag triggers a search inside the parent;
        // MultiValueFormField and DatePickerField parents use the field's own index in rootHouse.
        if (parentHouse.getTag(IdRes.field_group_tag) != null) {
            final int startIndex = parentHouse.indexOfChild(currentView);
            if (openNextUnlockedField(startIndex, parentHouse)) {
                return;
            }
            rootIndex = rootHouse.indexOfChild(parentHouse);
        } else {
            rootIndex = rootHouse.indexOfChild(currentView);
        }
        //noinspection UnusedReturnValue
        openNextUnlockedField(rootIndex, rootHouse);
    }
}
