package app.attachment;

/**
 * The movement method of labels with link spans: a tap on a link span opens it and keyboard focus
 * moves to the nearest link (as SelectableLinkMovementMethod), one instance per text view.
 */
public class SpanLinkMovementMethod extends SelectableLinkMovementMethod {
}
