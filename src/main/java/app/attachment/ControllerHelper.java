/*
 * Adds build information rows to a screen's content layout: a server line, a version line and a
 * demo-mode switch, each inserted at a position the caller gives. All three share contentOf, which
 * logs and gives up when the screen or its layout is missing, and addAt, which clamps the index so
 * any number is accepted. The attach methods only forward to them. Rows are stacked full width, so
 * inserting several at the same index puts the last one added on top.
 */
package app.attachment;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.PreferencesStore;
import com.gardafen.members.sdk.api.ApiClient;
import com.gardafen.members.sdk.views.TDTextView;

import app.screen.BaseScreen;

/**
 * The build information rows that the start-up and log-in screens put at the top of their content
 * (each at the index the screen gives): the server the app talks to (a TDTextView, which the
 * screens keep updating), the app's package and version, and a switch for demo mode (not shown
 * where the app hides demo mode).
 */
public final class ControllerHelper {

    private ControllerHelper() {
    }

    /** The server row: a TDTextView with ApiClient.baseUrl. */
    public static void insertTitle(final BaseScreen screen, final int index) {
        final LinearLayout content = contentOf(screen);
        if (content == null) {
            return;
        }
        final TDTextView view = new TDTextView(content.getContext(), null);
        view.setText(ApiClient.baseUrl);
        view.setGravity(Gravity.CENTER_HORIZONTAL);
        addAt(content, view, index);
    }

    /** The version row: package name, version name and version code. */
    public static void insertSubtitle(final BaseScreen screen, final int index) {
        final LinearLayout content = contentOf(screen);
        if (content == null) {
            return;
        }
        final TDTextView view = new TDTextView(content.getContext(), null);
        view.setText(versionLine(content.getContext()));
        view.setGravity(Gravity.CENTER_HORIZONTAL);
        addAt(content, view, index);
    }

    /** The demo-mode switch, bound to PreferencesStore.isDemoModeEnabled. */
    public static void insertToggle(final BaseScreen screen, final int index) {
        final LinearLayout content = contentOf(screen);
        // The switch is left out entirely, not just hidden, when AppUtils reports demo mode as
        // hidden.
        if (content == null || AppUtils.isDemoModeHidden(content.getContext())) {
            return;
        }
        final PreferencesStore store = PreferencesStore.Companion.getInstance();
        final Switch toggle = new Switch(content.getContext());
        toggle.setText(GardafenSdk.localize("Demo mode"));
        // The checked state is read once here; later changes to the stored value made elsewhere
        // are not reflected in this switch.
        toggle.setChecked(store.isDemoModeEnabled());
        toggle.setOnCheckedChangeListener((button, checked) -> {
            // Each toggle writes through to the preference store at once.
            store.setDemoModeEnabled(checked);
            TdLog.info(ControllerHelper.class, "demo mode " + (checked ? "on" : "off"));
        });
        addAt(content, toggle, index);
    }

    public static void attachOne(final BaseScreen screen, final int index) {
        insertTitle(screen, index);
    }

    public static void attachTwo(final BaseScreen screen, final int index) {
        insertSubtitle(screen, index);
    }

    public static void attachThree(final BaseScreen screen, final int index) {
        insertToggle(screen, index);
    }

    private static LinearLayout contentOf(final BaseScreen screen) {
        // A screen whose contentLayout is still null gets no rows; the warning is the only trace.
        if (screen == null || screen.contentLayout == null) {
            TdLog.warn(ControllerHelper.class, "no content layout to add the build rows to");
            return null;
        }
        return screen.contentLayout;
    }

    private static void addAt(final LinearLayout content, final View view, final int index) {
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The index is clamped into 0..childCount: with two children, -3 inserts first and 10
        // appends at the end.
        content.addView(view, Math.max(0, Math.min(index, content.getChildCount())), params);
    }

    private static String versionLine(final Context context) {
        final String packageName = context.getPackageName();
        try {
            final PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            // Gives "<package> <versionName> (<versionCode>)", with the version code taken from
            // getLongVersionCode.
            return packageName + " " + info.versionName + " (" + info.getLongVersionCode() + ")";
        } catch (PackageManager.NameNotFoundException e) {
            // On NameNotFoundException the row shows only the package name.
            return packageName;
        }
    }
}
