package app.auth.performer;

import com.quickblox.auth.model.QBProvider;
import com.quickblox.core.server.Performer;
import com.quickblox.users.model.QBUser;

import auth.BaseAuth;
import auth.CreateSessionQuery;
import auth.Session;

/**
 * Static factories for session-creating performers. Each method calls BaseAuth.ensureInitialized
 * before it constructs its CreateSessionQuery.
 */
public class PerformerFactory extends BaseAuth {

    /**
     * Creates a performer for a session without a user
     *
     * @return a {@link Performer} that creates the session
     */
    public static Performer<Session> create() {
        BaseAuth.ensureInitialized();
        return new CreateSessionQuery();
    }

    /**
     * Creates a performer to sign in as an existing user
     *
     * @param user the user to sign in as
     * @return a {@link Performer} that creates the session for the user
     */
    public static Performer<Session> createForUser(QBUser user) {
        BaseAuth.ensureInitialized();
        return new CreateSessionQuery(user);
    }

    /**
     * @param accessToken the access token
     * @param token       the second credential passed to the provider
     * @return a {@link Performer} to authenticate with firebase phone
     */
    public static Performer<Session> createFirebasePhone(String accessToken, String token) {
        BaseAuth.ensureInitialized();

        // The second argument goes in the slot that createCustom and createTwitterDigits use for
        // the token secret.
        return new CreateSessionQuery(QBProvider.FIREBASE_PHONE, accessToken, token);
    }

    /**
     * @param accessToken      is a token
     * @param accessTokenSecret is a secret token
     * @return a {@link Performer} to authenticate with the given provider
     */
    public static Performer<Session> createCustom(String provider, String accessToken, String accessTokenSecret) {
        BaseAuth.ensureInitialized();

        // The provider string is passed through unchanged. The other methods supply QBProvider
        // constants in this position.
        return new CreateSessionQuery(provider, accessToken, accessTokenSecret);
    }


    /**
     * @param accessToken      is a token
     * @param accessTokenSecret is a secret token
     * @return a {@link Performer} to authenticate with a Twitter digits
     */
    @Deprecated
    public static Performer<Session> createTwitterDigits(String accessToken, String accessTokenSecret) {
        BaseAuth.ensureInitialized();

        return new CreateSessionQuery(QBProvider.TWITTER_DIGITS, accessToken, accessTokenSecret);
    }
}
