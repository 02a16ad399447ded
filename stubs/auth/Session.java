// A stand-in for the QuickBlox SDK's session: which provider and user it was created for.
package auth;

import com.quickblox.users.model.QBUser;

public class Session {
    public final String provider;
    public final QBUser user;

    public Session(String provider, QBUser user) {
        this.provider = provider;
        this.user = user;
    }
}
