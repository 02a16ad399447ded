// A stand-in for the QuickBlox SDK's create-session request. No QuickBlox service is available,
// so performing it fails with a ChatException (HTTP 503) instead of creating a session.
package auth;

import com.quickblox.core.server.Performer;
import com.quickblox.users.model.QBUser;

import java.util.Collections;

import errors.ChatException;

public class CreateSessionQuery implements Performer<Session> {
    private final QBUser user;
    private final String provider;
    private final String accessToken;
    private final String accessTokenSecret;

    public CreateSessionQuery() {
        this(null, null, null, null);
    }

    public CreateSessionQuery(QBUser user) {
        this(user, null, null, null);
    }

    public CreateSessionQuery(String provider, String accessToken, String accessTokenSecret) {
        this(null, provider, accessToken, accessTokenSecret);
    }

    private CreateSessionQuery(QBUser user, String provider, String accessToken, String accessTokenSecret) {
        this.user = user;
        this.provider = provider;
        this.accessToken = accessToken;
        this.accessTokenSecret = accessTokenSecret;
    }

    @Override
    public Session perform() throws ChatException {
        throw new ChatException(503, Collections.singletonList("QuickBlox session service is not available"));
    }
}
