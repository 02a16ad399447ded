// A stand-in for the QuickBlox SDK's create-session request, in the forms PerformerFactory
// prepares it. No QuickBlox service is available, and nothing performs it.
package auth;

import com.quickblox.core.server.Performer;
import com.quickblox.users.model.QBUser;

public class CreateSessionQuery implements Performer<Session> {
    public CreateSessionQuery() {
    }

    public CreateSessionQuery(QBUser user) {
    }

    public CreateSessionQuery(String provider, String accessToken, String accessTokenSecret) {
    }
}
