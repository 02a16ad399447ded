/*
 * Declares one callback for a field view, with no arguments and no result.
 */
package attachment;

/** A field view that redraws itself from its field (after the field's data changed). */
public interface RefreshableField {
    void refresh();
}
