/*
 * Holds the id of the one integer resource, read through Resources.getInteger.
 */
package res;

/** Integer resource ids (res/values/integers.xml). */
public final class IntegerRes {
    private IntegerRes() {
    }

    public static final int piwikSiteId = R.integer.piwikSiteId;
}
