// Stand-in for the program's server: the stand-in server's sign-in sessions. It signs JSON Web
// Tokens (HS256, key made at start), keeps refresh tokens, basic-auth tokens and two-factor
// tokens in memory, and tells which member a request's Authorization header belongs to.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class Sessions {

    /** JWT lifetime; the program refreshes through authentication/token_refresh. */
    static final long ACCESS_SECONDS = 15 * 60;
    static final long REFRESH_SECONDS = 24 * 60 * 60;
    static final long REMEMBERED_REFRESH_SECONDS = 30L * 24 * 60 * 60;

    /** Why a request was not let in: error_code as ApiClient.mapErrorCode reads it. */
    static final class AuthException extends Exception {
        final int errorCode;

        AuthException(int errorCode, String message) {
            super(message);
            this.errorCode = errorCode;
        }
    }

    private static final class Grant {
        final long memberId;
        final long expiresAt;
        final boolean remember;

        Grant(long memberId, long expiresAt, boolean remember) {
            this.memberId = memberId;
            this.expiresAt = expiresAt;
            this.remember = remember;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final byte[] signingKey = new byte[32];
    private final Map<String, Grant> refreshTokens = new HashMap<>();
    private final Map<String, Long> authenticationTokens = new HashMap<>();
    private final Map<String, Long> twoFactorTokens = new HashMap<>();
    /** The ids (jti) of the access tokens not signed out, with their member. */
    private final Map<String, Long> accessTokens = new HashMap<>();
    private final MemberStore store;

    Sessions(MemberStore store) {
        this.store = store;
        random.nextBytes(signingKey);
    }

    private String randomToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Signs the member in: the login keys ApiClient.saveLoginData stores (jwt_token, refresh_token,
     * person_id, authentication_token, client_id, two_factor_token, data). A two-factor token the
     * member already holds is kept; "remember me" gives a new one and a longer refresh token.
     */
    synchronized Map<String, Object> signIn(MemberStore.Member member, boolean remember, String twoFactorToken) {
        Map<String, Object> keys = new LinkedHashMap<>();
        String refresh = randomToken();
        refreshTokens.put(refresh, new Grant(member.memberId,
                now() + (remember ? REMEMBERED_REFRESH_SECONDS : REFRESH_SECONDS), remember));
        String authenticationToken = randomToken();
        authenticationTokens.put(authenticationToken, member.memberId);

        keys.put("jwt_token", jwt(member));
        keys.put("refresh_token", refresh);
        keys.put("expires_in", ACCESS_SECONDS);
        keys.put("person_id", member.personId);
        keys.put("authentication_token", authenticationToken);
        keys.put("client_id", "members-app-" + member.personId);
        keys.put("member_id", String.valueOf(member.memberId));
        keys.put("username", member.username);
        Long holder = twoFactorToken == null ? null : twoFactorTokens.get(twoFactorToken);
        if (holder != null && holder == member.memberId) {
            keys.put("two_factor_token", twoFactorToken);
        } else if (remember) {
            String issued = randomToken();
            twoFactorTokens.put(issued, member.memberId);
            keys.put("two_factor_token", issued);
        }
        keys.put("data", sessionData(member));
        return keys;
    }

    /** The session object sent back as "data": who is signed in. */
    static Map<String, Object> sessionData(MemberStore.Member member) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("member_id", String.valueOf(member.memberId));
        data.put("person_id", member.personId);
        data.put("username", member.username);
        data.put("first_name", member.firstName);
        data.put("last_name", member.lastName);
        if (member.email != null) {
            data.put("email", member.email);
        }
        return data;
    }

    /** Swaps a refresh token for a new JWT and a new refresh token; the old one stops working. */
    synchronized Map<String, Object> refresh(String refreshToken) throws AuthException {
        Grant grant = refreshToken == null ? null : refreshTokens.remove(refreshToken);
        if (grant == null) {
            throw new AuthException(1, "The authentication token passed is not valid.");
        }
        if (grant.expiresAt < now()) {
            throw new AuthException(21, "Login Expired.");
        }
        MemberStore.Member member = store.findByMemberId(grant.memberId);
        if (member == null) {
            throw new AuthException(5, "Record not found.");
        }
        String next = randomToken();
        refreshTokens.put(next, new Grant(member.memberId,
                now() + (grant.remember ? REMEMBERED_REFRESH_SECONDS : REFRESH_SECONDS), grant.remember));
        Map<String, Object> keys = new LinkedHashMap<>();
        keys.put("jwt_token", jwt(member));
        keys.put("refresh_token", next);
        keys.put("expires_in", ACCESS_SECONDS);
        keys.put("data", sessionData(member));
        return keys;
    }

    /** Ends every session of the member: its tokens are refused from now on. */
    synchronized void signOut(long memberId) {
        refreshTokens.values().removeIf(grant -> grant.memberId == memberId);
        authenticationTokens.values().removeIf(id -> id == memberId);
        accessTokens.values().removeIf(id -> id == memberId);
    }

    /**
     * The member of an Authorization header: "Bearer <jwt>" or "Basic person_id:authentication_token".
     */
    synchronized MemberStore.Member member(String authorization) throws AuthException {
        if (authorization == null || authorization.isEmpty()) {
            throw new AuthException(1, "The authentication token passed is not valid.");
        }
        if (authorization.startsWith("Bearer ")) {
            return memberOfJwt(authorization.substring(7).trim());
        }
        if (authorization.startsWith("Basic ")) {
            String pair;
            try {
                pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
                        StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                throw new AuthException(1, "The authentication token passed is not valid.");
            }
            int colon = pair.indexOf(':');
            Long memberId = colon < 0 ? null : authenticationTokens.get(pair.substring(colon + 1));
            MemberStore.Member member = memberId == null ? null : store.findByMemberId(memberId);
            if (member == null || !member.personId.equals(pair.substring(0, colon))) {
                throw new AuthException(1, "The authentication token passed is not valid.");
            }
            return member;
        }
        throw new AuthException(1, "The authentication token passed is not valid.");
    }

    private String jwt(MemberStore.Member member) {
        long issued = now();
        Map<String, Object> header = new LinkedHashMap<>();
        header.put("alg", "HS256");
        header.put("typ", "JWT");
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("sub", member.personId);
        claims.put("member_id", member.memberId);
        claims.put("username", member.username);
        claims.put("iat", issued);
        claims.put("exp", issued + ACCESS_SECONDS);
        claims.put("jti", randomToken());
        accessTokens.put((String) claims.get("jti"), member.memberId);
        String body = encode(Json.write(header)) + "." + encode(Json.write(claims));
        return body + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(sign(body));
    }

    private MemberStore.Member memberOfJwt(String token) throws AuthException {
        String[] parts = token.split("\\.");
        if (parts.length != 3) {
            throw new AuthException(1, "The authentication token passed is not valid.");
        }
        byte[] signature;
        Map<String, Object> claims;
        try {
            signature = Base64.getUrlDecoder().decode(parts[2]);
            claims = Json.parseObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            throw new AuthException(1, "The authentication token passed is not valid.");
        }
        if (!MessageDigest.isEqual(signature, sign(parts[0] + "." + parts[1]))) {
            throw new AuthException(1, "The authentication token passed is not valid.");
        }
        if (!accessTokens.containsKey(String.valueOf(claims.get("jti")))) {
            throw new AuthException(1, "The authentication token passed is not valid.");
        }
        Object exp = claims.get("exp");
        if (!(exp instanceof Number) || ((Number) exp).longValue() < now()) {
            throw new AuthException(21, "Login Expired.");
        }
        MemberStore.Member member = store.findByPersonId(String.valueOf(claims.get("sub")));
        if (member == null) {
            throw new AuthException(5, "Record not found.");
        }
        return member;
    }

    private static String encode(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private byte[] sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
