/*
 * Each call turns its source into a tag with tagOf and writes the message at one android.util.Log
 * level. A Class, a Kotlin class and an instance of that class all give the same tag. Static code
 * can therefore pass its class, and instance code can pass this.
 */
package app.attachment;

import android.util.Log;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.reflect.KClass;

/**
 * The app's static log: every call names its source (an object, a class or a Kotlin class),
 * whose simple class name becomes the log tag.
 */
public final class TdLog {

    /**
     * The tag used when the source is null.
     */
    private static final String DEFAULT_TAG = "TdLog";

    private TdLog() {
    }

    public static void verbose(final Object source, final String message) {
        // String.valueOf means a null message is logged as the text "null" and is never passed on
        // as null.
        Log.v(tagOf(source), String.valueOf(message));
    }

    public static void debug(final Object source, final String message) {
        Log.d(tagOf(source), String.valueOf(message));
    }

    public static void info(final Object source, final String message) {
        Log.i(tagOf(source), String.valueOf(message));
    }

    public static void warn(final Object source, final String message) {
        Log.w(tagOf(source), String.valueOf(message));
    }

    public static void error(final Object source, final String message) {
        Log.e(tagOf(source), String.valueOf(message));
    }

    /** Logs a failure caught from the source; same level as {@link #error}. */
    public static void logError(final Object source, final String message) {
        error(source, message);
    }

    /** The tag for a source: the class's simple name (the full name for anonymous classes). */
    static String tagOf(final Object source) {
        if (source == null) {
            return DEFAULT_TAG;
        }
        final Class<?> cls;
        // A Class is used as given, so Foo.class gives the same tag as a Foo instance.
        if (source instanceof Class) {
            cls = (Class<?>) source;
        } else if (source instanceof KClass) {
            // A Kotlin class such as Foo::class is mapped to its Java class for the same reason.
            cls = JvmClassMappingKt.getJavaClass((KClass<?>) source);
        } else {
            cls = source.getClass();
        }
        final String simpleName = cls.getSimpleName();
        // Anonymous classes have an empty simple name, so the full binary name is used, for
        // example app.Foo$1.
        return simpleName.isEmpty() ? cls.getName() : simpleName;
    }
}
