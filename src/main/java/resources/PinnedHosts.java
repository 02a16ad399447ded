/*
 * Lists the default, US and EU API host names in one array that the pinning code can go through.
 */
package resources;

/** Host names whose certificates the API client pins when the useCertPinning flag is on. */
public final class PinnedHosts {
    private PinnedHosts() {
    }

    public static final String[] HOSTS = {
            "api.gardafen-members.example",
            "us.api.gardafen-members.example",
            "eu.api.gardafen-members.example"
    };
}
