package app.attachment;

/** The result of parsing an intent that carries nothing the SDK acts on. */
public final class EmptyHolder {
}
