package com.gardafen.members.sdk.api;

import android.content.Context;
import android.util.Pair;

import com.activeandroid.query.Select;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkEnvironment;
import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.AuthDataRecord;
import com.gardafen.members.sdk.data.AuthenticationRecord;
import com.gardafen.members.sdk.data.CredentialRecord;
import com.gardafen.members.sdk.data.TokenRecord;
import com.gardafen.members.sdk.data.UserSession;
import com.gardafen.members.sdk.data.VideoCallCallbacks;
import com.gardafen.members.sdk.data.Photo;

import app.attachment.AppUtils;
import app.attachment.JsonUtil;
import app.attachment.TranslationLoader;
import app.attachment.TdLog;
import app.attachment.EventCategory;

import res.AppStrings;
import resources.PinnedHosts;
import res.BoolRes;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLPeerUnverifiedException;

import network.NetworkCalls;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.CertificatePinner;
import okhttp3.Credentials;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.text.StringUtils;

import json.JsonUtils;

/**
 * Process-wide API client. The base URL and request token are static and shared by every caller,
 * while the credentials (basic auth, OAuth tokens, JWT, SSO and auth data) live on the single
 * instance from getInstance and go out as headers on each request.
 */
public final class ApiClient {
    public static String baseUrl;
    public static String requestToken;
    public static boolean isCustomRegion;
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    private static ApiClient instance;
    public JwtToken jwtAuth;
    public JSONObject authData;
    public JSONObject authSso;
    // basic auth user/password
    public String basicAuth = null;
    public String accessToken = null;
    public String refreshToken = null;
    public Call pendingCall;
    private Context context;
    private OkHttpClient httpClient = new OkHttpClient();
    private Call generalCall;
    private Call registrationsCall;
    private Call drugSearchCall;
    private Call allergySearchCall;

    /**
     * Order matters here. The region choice sets baseUrl first, then a configured override
     * replaces it, and only then is the client built, because later steps read the final baseUrl.
     * With isCustomRegion set, any value other than "eu" (null included) selects the US URL.
     * Without it, a baseUrl that is already set is kept.
     */
    private ApiClient(Context context, String requestToken) {
        this.context = context;
        ApiClient.requestToken = requestToken;
        if (isCustomRegion) {
            if (baseUrl != null && baseUrl.equals("eu")) {
                baseUrl = context.getResources().getString(AppStrings.BASE_URL_EU);
            } else {
                baseUrl = context.getResources().getString(AppStrings.BASE_URL_US);
            }
        } else {
            if (baseUrl == null) {
                baseUrl = context.getResources().getString(AppStrings.BASE_URL_DEFAULT);
            }
        }

        String userSessionBaseUrl  = SdkEnvironment.config.get().getBaseUrlOverride();
        if (userSessionBaseUrl != null) {
            baseUrl = userSessionBaseUrl;
        }

        // The same value is used for the connect, read and write timeouts: 120 seconds, or 60 when
        // the short-timeout resource flag is on.
        int time_out_duration = 120;
        if (context.getResources().getBoolean(BoolRes.USE_SHORT_TIMEOUT)) {
            time_out_duration = 60;
        }
        OkHttpClient.Builder httpClientBuilder = httpClient.newBuilder()
                .connectTimeout(time_out_duration, TimeUnit.SECONDS)
                .readTimeout(time_out_duration, TimeUnit.SECONDS)
                .writeTimeout(time_out_duration, TimeUnit.SECONDS);

        if (context.getResources().getBoolean(BoolRes.USE_CERT_PINNING)) {
            try {
                String hostname = baseUrl.replace("https://", "");
                CertificatePinner.Builder builder = new CertificatePinner.Builder();
                for (String host : PinnedHosts.HOSTS) {
                    builder.add(host);
                }
                httpClientBuilder.certificatePinner(builder.build());
            } catch (Exception e) {
            }
        }
        // httpClient is replaced with the configured copy. Every call made after construction uses
        // these timeouts and this pinner.
        httpClient = httpClientBuilder.build();

        // Stored credentials are only read in non-debug builds. Saved basic credentials win over a
        // saved token pair, and a token record is only consulted when no complete user/password
        // record exists.
        if (!AppUtils.isDebugBuild()) {
            // try getting cached credentials
            CredentialRecord credential = new Select()
                    .from(CredentialRecord.class)
                    .executeSingle();
            if (credential != null && credential.user != null && credential.password != null) {
                basicAuth = Credentials.basic(credential.user, credential.password);
                // An empty stored refresh token is ignored, so refreshToken stays null rather than
                // becoming "".
                if (credential.refreshToken != null && !credential.refreshToken.isEmpty())
                    refreshToken = credential.refreshToken;
            } else {
                TokenRecord token = new Select()
                        .from(TokenRecord.class)
                        .executeSingle();
                if (token != null) {
                    accessToken = token.accessToken;
                    refreshToken = token.refreshToken;
                }
            }
        }

        // These restore the SSO and auth-data objects saved by the tracker, so they are sent again
        // after a restart.
        loadAuthentication();
        loadAuthData();
    }

    /**
     * Request.Builder.header replaces any earlier value with the same name, so for Authorization
     * the last match wins. A JWT overrides an OAuth access token, which overrides basic auth. The
     * refresh token, SSO and auth data go in their own headers alongside it.
     */
    private void addAuthHeaders(Request.Builder requestBuilder) {
        if (basicAuth != null) {
            TdLog.info(this, " http auth : set");
            requestBuilder.header("Authorization", basicAuth);
        }
        if (accessToken != null) {
            TdLog.info(this, " oauth access token: set");
            TdLog.info(this, " oauth refresh token: " + (refreshToken != null ? "set" : "none"));
            requestBuilder.header("Authorization", "Bearer " + accessToken);
        }
        if (refreshToken != null) {
            requestBuilder.header("oauth-refresh-token", refreshToken);
        }
        if (jwtAuth != null && jwtAuth.token != null) {
            TdLog.info(this, " jwt auth : set");
            requestBuilder.header("Authorization", "Bearer " + jwtAuth.token);
        }
        if (authSso != null) {
            String encodedSsoJson = JsonUtils.toJsonString(authSso);
            requestBuilder.header("authentication-sso", encodedSsoJson);
        }
        if (authData != null) {
            String encodedDataJson = JsonUtils.toJsonString(authData);
            requestBuilder.header("authentication-data", encodedDataJson);
        }
    }

    /**
     * FORCE_NETWORK skips the HTTP cache, so every response comes from the server. The auth
     * headers are added last, after the fixed headers.
     */
    private Request.Builder buildRequestBuilder() {
        Request.Builder requestBuilder = new Request.Builder();

        requestBuilder.cacheControl(CacheControl.FORCE_NETWORK);
        requestBuilder.header("Accept", "application/json");
        requestBuilder.header("Gardafen-API-Request-Token", ApiClient.requestToken);
        requestBuilder.header("Mobile-APP-Request", AppUtils.getRequestHeader(this.context));

        addAuthHeaders(requestBuilder);
        return requestBuilder;
    }

    public static String resolveUrl(String url) {
        if (!url.toLowerCase().startsWith("https") && !url.toLowerCase().startsWith("http")) {
            if (!ApiClient.baseUrl.endsWith("/") && !url.startsWith("/")) {
                return ApiClient.baseUrl + "/" + url;
            } else if (ApiClient.baseUrl.endsWith("/") && url.startsWith("/")) {
                return StringUtils.removeSuffix(ApiClient.baseUrl, "/")+ url;// avoids a double "/"
            } else {
                return ApiClient.baseUrl+ url;
            }
        }
        return url;
    }

    /**
     * Lazily creates the shared instance. The context and requestToken only take effect on the
     * first call; later arguments are ignored.
     */
    public static synchronized ApiClient getInstance(Context context, String requestToken) {
        if (instance == null) {
            instance = new ApiClient(context, requestToken);
        }
        return instance;
    }

    /**
     * Returns the non-empty "error" field when the payload is a JSONObject, otherwise null. A
     * missing or empty field also gives null.
     */
    public static String extractError(Pair<Boolean, ?> result) {
        Object obj = result.second;
        if (obj != null && obj instanceof JSONObject) {
            JSONObject data = (JSONObject) obj;
            String error = data.optString("error");
            if (!error.isEmpty()) {
                return error;
            }
        }
        return null;
    }

    /**
     * Maps a server payload to (code, message). A result code of -1 means "no error", and callers
     * test for that value. Any mapping that ends with an empty message is forced to -1.
     */
    public static Pair<Integer, String> mapErrorCode(JSONObject data) {
        int errorCode = 0;
        try {
            // error_code field, falling back to response_code
            errorCode = data.getInt("error_code");
        } catch (JSONException e) {
            try {
                errorCode = data.getInt("response_code");
            } catch (Exception e1) {
            }
        }
        String errorMessage = "";
        switch (errorCode) {
            case -1:
                break;
            case 1:
                errorMessage = "The authentication token passed is not valid.";
                break;
            case 2:
                errorMessage = "Some required fields were not passed.";
                try {
                    errorMessage = data.getString("message");
                } catch (Exception e) {
                }
                break;
            case 3:
                errorMessage = "Invalid username and/or password.";
                break;
            case 4:
                errorMessage = "Can't Register Minor.";
                break;
            case 5:
                errorMessage = "Record not found.";
                break;
            case 6:
                errorMessage = "Account Locked.\n\n Maximum login attempts exceeded. Your account has been locked for 30 minutes.\n\n " +
                        "If you need your account unlocked, please call " + GardafenSdk.analytics.getCallCenterPhone() + ".";
                break;
            case 7:
                errorMessage = "WARNING.\n\n Invalid username and/or password.You will have one more chance to log in before account is locked. \n\n" +
                        " If you have forgotten your password, use the Reset Password button.";
                break;
            // Code 100 carries its own SDK code and message, defaulting to 9 and "". For example,
            // {"error_code":100} with no sdk_* fields ends up as (-1, "") because the message is
            // empty.
            case 100:
                errorCode = 9;
                errorMessage = "";
                if (data.has("sdk_error_code"))
                    errorCode = data.optInt("sdk_error_code");
                if (data.has("sdk_error_message"))
                    errorMessage = data.optString("sdk_error_message");
                break;
            case 500:
                errorMessage = "Uncaught Exception - internal error.";
                break;
            // Code 0 is only an error when the flags say so: valid=false gives (7, "Member Not
            // Valid"), and valid=true with registered=false gives (1, "Member not registered").
            // Otherwise the result becomes -1.
            case 0:
                if (data.has("valid") && !data.optBoolean("valid")) {
                    errorCode = 7;
                    errorMessage = "Member Not Valid";
                } else if (data.has("valid") && data.optBoolean("valid") && data.has("registered") && !data.optBoolean("registered")) {
                    errorCode = 1;
                    errorMessage = "Member not registered";
                }
                break;
            case 20:
                errorMessage = "Access Denied.";
                break;
            case 21:
                errorMessage = "Login Expired.";
                break;
            case 22:
                errorMessage = "Not Eligible for Registration.";
                try {
                    errorMessage = data.getString("message");
                } catch (Exception e) {
                }
                break;
            case 23:
                errorMessage = "We were unable to process your registration. Please contact the Call Center at " + GardafenSdk.analytics.getCallCenterPhone() + ".";
                break;
            case 24:
                errorMessage = "We were unable to process your unregister request. Please contact the Call Center at " + GardafenSdk.analytics.getCallCenterPhone() + ".";
                break;
            case 25:
                errorMessage = "Action Failed.";
                break;
            default:
                errorMessage = "No Response";
        }
        if (errorMessage.isEmpty()) {
            errorCode = -1;
        }

        return new Pair<>(errorCode, errorMessage);
    }

    /**
     * Replaces only the final occurrence and returns the text unchanged when there is none. For
     * example, replaceLast("png", "jpg", "a.png.png") gives "a.png.jpg".
     */
    public static String replaceLast(String stringToReplace, String replacement, String text) {
        int pos = text.lastIndexOf(stringToReplace);
        if (pos == -1) {
            return text;
        }
        String beforeText = text.substring(0, pos);
        String afterText = text.substring(pos + stringToReplace.length());
        return beforeText + replacement + afterText;
    }

    /**
     * The tracker's stored user data is cleared before the new object is saved. A response with no
     * "data" object sets authData to null and leaves the stored copy untouched.
     */
    private void saveAuthData(JSONObject data) {
        authData = data.optJSONObject("data");
        if (authData != null) {
            GardafenSdk.tracker.clearUserData();
            GardafenSdk.tracker.saveUserData(authData);
            GardafenSdk.currentUser = new UserSession(authData.optString("member_id"), authData.optString("username"), authData);
            GardafenSdk.currentUser.save();
        }
    }

    /**
     * Clearing first drops any basic auth or OAuth token, so that only the JWT Authorization
     * header remains.
     */
    private void saveJwt(JSONObject data) {
        clearCredentials();
        this.jwtAuth = new JwtToken(data);
    }

    private void saveSsoAuth(JSONObject data) {
        authSso = data.optJSONObject("authentication_sso");
        if (authSso != null) {
            GardafenSdk.tracker.clearAuthentication();
            GardafenSdk.tracker.saveAuthentication(authSso);
        }
    }

    /**
     * Every download is written to the same cache file name, differing only by extension, so a new
     * download of the same type overwrites the previous one. A missing or empty file counts as a
     * failure.
     */
    private Pair<Boolean, ?> saveDownloadedFile(ResponseBody responseBody) {
        try {
            String contentType = responseBody.contentType().toString();
            String ext = DownloadResult.extensionFor(contentType);
            if (ext == null) {
                GardafenSdk.analytics.reportException(new Exception("Unsupported file type downloaded: " + contentType));
                return new Pair<>(false, new ApiError(500, "Failed to download file"));
            }

            final File file = new File(AppUtils.getCacheDirectory(context), "gardafen" + "." + ext);
            BufferedSink sink = null;
            sink = Okio.buffer(Okio.sink(file));
            sink.writeAll(responseBody.source());
            sink.close();
            if (!file.exists() || file.length() == 0) {
                return new Pair<>(false, new ApiError(500, "Failed to download file"));
            }

            final DownloadResult result = new DownloadResult(file, contentType);
            return new Pair<>(true, result);
        } catch (Exception e) {
        }
        return new Pair<>(false, new ApiError(500, "Failed to write file to disk"));
    }

    /**
     * Builds "k1=v1&k2=v2" with URL-encoded values; keys are not encoded. Each entry is removed
     * from params as it is consumed, so the caller's map is empty afterwards. Iteration follows
     * HashMap order, so the parameter order is unspecified.
     */
    private String encodeParams(HashMap<String, ?> params) throws Exception {
        String body = "";
        Iterator<? extends Entry<String, ?>> i = params.entrySet().iterator();
        while (i.hasNext()) {
            Entry<String, ?> e = i.next();
            String param = e.getKey() + "=" + URLEncoder.encode(e.getValue().toString(), "UTF-8");
            if (body.isEmpty()) {// first parameter
                body += param;
            } else {
                body += "&" + param;
            }
            i.remove();
        }
        return body;
    }

    /**
     * A stored value that does not parse as JSON is skipped, and authData keeps its current value.
     */
    private void loadAuthData() {
        AuthDataRecord record = GardafenSdk.tracker.loadAuthData();
        if (record != null && record.authData != null) {
            try {
                authData = new JSONObject(record.authData);
            } catch (JSONException e) {
            }
        }
    }

    private void loadAuthentication() {
        AuthenticationRecord record = GardafenSdk.tracker.loadAuthentication();
        if (record != null && record.authentication != null) {
            try {
                authSso = new JSONObject(record.authentication);
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Only the most recent call started through makeApiCall is cancelled. Search calls are
     * cancelled separately by their own methods.
     */
    public void cancelCall() {
        if (generalCall != null) {
            generalCall.cancel();
        }
    }


    /**
     * Resets every in-memory credential. Persisted records are wiped only in non-debug builds,
     * matching the fact that they are only read and written there.
     */
    public void clearCredentials() {
        jwtAuth = null;
        accessToken = null;
        refreshToken = null;
        basicAuth = null;
        if (!AppUtils.isDebugBuild()) {
            GardafenSdk.tracker.clearAll();
        }
    }

    /**
     * A blocking request, so it must not run on the main thread. It returns the parsed body only
     * on HTTP 200 and returns null on an empty id, any other status, or any exception.
     */
    public JSONObject getConsultStatus(String consultId) {
        TdLog.info(this, " getConsultStatus: " + consultId);
        if (consultId.isEmpty()) return null;
        try {
            Request.Builder okRequestBuilder = buildRequestBuilder();
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("consultation_id", consultId);
            okRequestBuilder.post(RequestBody.create(JSON_MEDIA_TYPE, JsonUtils.toJsonString(jsonParams)));
            okRequestBuilder.header("Content-Type", "application/json");
            okRequestBuilder.url(ApiClient.baseUrl + "/consult_status");
            Request okRequest = NetworkCalls.build(okRequestBuilder);

            Call call = NetworkCalls.newCall(httpClient, okRequest);
            Response response = call.execute();
            if (response.code() == HttpURLConnection.HTTP_OK) {
                String responseStr = response.body().string();
                return new JSONObject(responseStr);
            } else {
                TdLog.error(this, " getConsultStatus Code: " + response.code());
            }
        } catch (Exception ex) {
            TdLog.error(this, " getConsultStatus Exception: " + ex.getMessage());
        }
        return null;
    }

    /**
     * A new search cancels the previous one that is still in flight, so a newer term is never
     * overtaken by an older response. The cancelled call then fails with an empty message in
     * makeApiCall.
     */
    public Pair<Boolean, JSONObject> searchRegistrations(final MainActivity activity, String term) {
        if (registrationsCall != null && !registrationsCall.isCanceled()) {
            registrationsCall.cancel();
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("term", term);
        Pair<Boolean, ?> result = makeApiCall(ApiClient.HttpMethod.GET, "registrations_search", params, false);
        if (result.first) {
            JSONObject data = (JSONObject) result.second;
            Pair<Integer, String> errorObj = mapErrorCode(data);
            // Any mapped code other than -1 counts as an error. It is shown on the UI thread, and
            // the method returns (false, null).
            if (errorObj.first != -1) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.showError(errorObj.second);
                        GardafenSdk.isTrackingEnabled = true;
                    }
                });
                return new Pair<>(false, null);
            }
            return new Pair<>(true, data);
        }
        return new Pair<>(false, null);
    }

    /**
     * Returns (true, JSONObject | JSONArray | DownloadResult) on HTTP 200, or (false, ApiError) on
     * failure. The call is blocking, so it must run off the main thread.
     */
    public Pair<Boolean, ?> makeApiCall(HttpMethod method, String url,
                                        HashMap<String, Object> params,
                                        boolean isCritical) {
        // Token refreshes do not restart the request timer, so the recorded start time stays with
        // the request that triggered the refresh.
        if (!url.equals("authentication/token_refresh")) {
            GardafenSdk.startTime = System.currentTimeMillis();
        }

        if (GardafenSdk.analytics != null && url.contains("screens/request_consult/new") && params != null) {
            Object memberId = params.get("member_id");
            if (memberId == null) {
                GardafenSdk.analytics.reportException(new Exception("makeApiCall: no member_id"));
            } else if (memberId.toString().isEmpty()) {
                GardafenSdk.analytics.reportException(new Exception("makeApiCall, member_id empty"));
            }
        }

        Call call = null;
        try {
            String fullUrl = resolveUrl(url);
            Request.Builder okRequestBuilder = buildRequestBuilder();

            switch (method) {
                case GET:
                    okRequestBuilder.get();
                    break;
                case HEAD:
                    okRequestBuilder.head();
                    break;
                case DELETE:
                    okRequestBuilder.delete();
                    break;
                // POST sets nothing here; its body is attached further down.
                case POST:
                    break;
            }

            // Parameters go into the query string for GET, HEAD and DELETE, and into a JSON body
            // for POST. Either way, the caller's map is changed: it is emptied for the query
            // string, or gets user_data added for the body.
            if (method == HttpMethod.GET || method == HttpMethod.HEAD || method == HttpMethod.DELETE) {
                if (params != null) {
                    fullUrl += "?" + encodeParams(params);
                }
            } else {
                // Body parts
                if (params == null) {
                    params = new HashMap<>();
                }

                UserSession session = GardafenSdk.tracker.loadUserSession();
                if (session != null && session.data != null) {
                    params.put("user_data", session.data);
                }
                String jsonData = JsonUtil.wrapJson(params).toString();
                RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, jsonData);
                TdLog.info(this, " POST body: " + jsonData);
                okRequestBuilder.post(body);
                okRequestBuilder.header("Content-Type", "application/json");
            }

            TdLog.info(this, " url: " + fullUrl);

            Request okRequest = NetworkCalls.build(okRequestBuilder.url(fullUrl));
            TdLog.info(this, "headers: " + okRequest.headers().names());
            call = NetworkCalls.newCall(httpClient, okRequest);

            // Remembers calls by their exact path so that the search methods can cancel them. The
            // keys must match the strings used in searchRegistrations and searchEhrTerm, including
            // the leading "/" on the allergy path.
            if (url.equals("registrations_search")) {
                registrationsCall = call;
            } else if (url.equals("ehr/drug_search")) {
                drugSearchCall = call;
            } else if (url.equals("/ehr/allergy_search_v2")) {
                allergySearchCall = call;
            }
            if (isCritical) {
                pendingCall = call;
            }
            generalCall = call;

            Response response = call.execute();
            TdLog.info(this, " code: " + response.code());

            // On any non-200 status, the default message is replaced by the body's "error" field.
            // optString gives "" when the field is absent, so a JSON body without "error" yields
            // an empty message.
            if (response.code() != HttpURLConnection.HTTP_OK) {
                String errorMsg = TranslationLoader.getErrorMessage();
                try {
                    String responseStr = response.body().string();
                    TdLog.info(this, " response: " + responseStr);
                    GardafenSdk.analytics.logEvent(EventCategory.NETWORK, "makeApiCall for url: " + url + " error code: " + response.code() + (", response: " + responseStr));
                    JSONObject data = new JSONObject(responseStr);
                    errorMsg = data.optString("error");
                } catch (Exception e) {
                }
                return new Pair(false, new ApiError(response.code(), errorMsg));
            }

            try {
                // A body with a supported file content type is saved to disk instead of being
                // parsed. A JSON body is tried as an object first and then as an array.
                if (DownloadResult.FileExtension.isSupported(response.body().contentType().toString())) {
                    // the body is a supported file, save it to disk
                    return saveDownloadedFile(response.body());
                }

                String responseStr = response.body().string();
                TdLog.info(this, " response: " + responseStr);
                try {
                    JSONObject answer = new JSONObject(responseStr);
                    if (answer.has("jwt_token")) {
                        saveLoginData(answer);
                    }
                    return new Pair(true, answer);
                } catch (JSONException e) {
                    return new Pair(true, new JSONArray(responseStr));
                }
            } catch (Exception e) {
                TdLog.error(this, " response exception: " + e.getMessage());
                return new Pair(false, new ApiError(500, TranslationLoader.getErrorMessage()));
            }
        } catch (SSLPeerUnverifiedException ex) {
            MainActivity activity = MainActivity.current;
            if (activity != null) {
                activity.hideLoading();
            }
            TdLog.error(this, " api call exception: " + ex.getClass() + " : " + ex.getMessage());
            return new Pair(false, new ApiError(500, TranslationLoader.getErrorMessage()));
        } catch (Exception ex) {
            TdLog.error(this, " api call exception: " + ex.getClass() + " : " + ex.getMessage());
            // A cancelled call returns an empty message, so callers can tell a cancellation apart
            // from a real failure.
            return new Pair(false, new ApiError(500, (call != null && call.isCanceled()) ? "" : TranslationLoader.getErrorMessage()));
        }
    }

    /**
     * Uploads one photo as a single form part. The photo's title, file name and params go into
     * that part's Content-Disposition; VideoCallCallbacks supplies the body. Returns (success,
     * JSONObject) or (false, ApiError).
     */
    public Pair<Boolean, ?> makeMultiPartApiCall(String url, Photo photo, HashMap<String, ?> params,
                                                 VideoCallCallbacks.Listener listener) {
        try {
            String fullUrl = resolveUrl(url);
            TdLog.info(this, " makeMultiPartApiCall, url: " + url + " ,params: " + params);

            MultipartBody.Builder builder = new MultipartBody.Builder("GardafenMultiPartBoundary").setType(MultipartBody.FORM);
            // ".png" names are sent as ".jpg", and the whole name is lowercased in that case. For
            // example, "Scan.PNG" becomes "scan.jpg".
            String uploadFileName = photo.uploadFilename.replace(":nopm:", "");
            if (uploadFileName.toLowerCase().endsWith(".png")) {
                uploadFileName = replaceLast("png", "jpg", uploadFileName.toLowerCase());
            }
            StringBuilder sb = new StringBuilder("form-data");
            sb.append("; name=");
            sb.append(photo.title);
            sb.append("; filename=\"").append(uploadFileName).append("\"");
            // These two fields are written first, in this order, and then removed from params so
            // that the loop below does not repeat them. The caller's map loses them.
            String fields[] = {"attachment_type_cd", "member_id"};
            if (params != null) {
                for (String field: fields) {
                    if (params.containsKey(field)) {
                        sb.append("; ");
                        sb.append(field).append("=").append(params.get(field));
                    }
                    params.remove(field);
                }
            }
            if (params != null) {
                for (Entry<String, ?> entry : params.entrySet()) {
                    sb.append("; ");
                    sb.append(entry.getKey()).append("=").append(entry.getValue());
                }
            }
            Headers headers = new Headers.Builder()
                    .add("Content-Disposition", sb.toString())
                    .build();
            RequestBody body = new VideoCallCallbacks(context, photo, listener);
            builder.addPart(headers, body);
            // The request is tagged with the photo's uuid, so it can be found later through
            // Request.tag().
            Request.Builder okRequestBuilder = new Request.Builder().header("Accept", "application/json,text/plain").header("Accept-Language", "en-us")
                    .header("Proxy-Connection", "keep-alive").header("Gardafen-API-Request-Token", ApiClient.requestToken)
                    .header("Mobile-APP-Request", AppUtils.getRequestHeader(context)).tag(photo.uuid).url(fullUrl).post(builder.build());

            addAuthHeaders(okRequestBuilder);

            Request okRequest = NetworkCalls.build(okRequestBuilder);
            TdLog.info(this, " url: " + fullUrl);

            Call call = NetworkCalls.newCall(httpClient, okRequest);
            Response response = call.execute();
            TdLog.info(this, " code: " + response.code());

            if (response.code() != HttpURLConnection.HTTP_OK) {
                String errorMsg = TranslationLoader.getErrorMessage();
                try {
                    String responseStr = response.body().string();
                    TdLog.info(this, " response: " + responseStr);
                    JSONObject data = new JSONObject(responseStr);
                    errorMsg = data.optString("error");
                } catch (Exception e) {
                }
                return new Pair(false, new ApiError(response.code(), errorMsg));
            }

            try {
                String responseStr = response.body().string();
                TdLog.info(this, " response: " + responseStr);
                boolean isSuccess = true;
                final JSONObject data = new JSONObject(responseStr);

                // Success is decided by the first field present. With "status", anything but
                // "error" succeeds. Otherwise, with "errors", only "null" or "[]" succeed.
                // Otherwise, with "error", only "null" succeeds. With none of these, the upload
                // counts as a success.
                try {
                    String status = data.getString("status");
                    isSuccess = !"error".equals(status);
                } catch (JSONException e1) {
                    try {
                        String errors = data.getString("errors");
                        isSuccess = "null".equals(errors) || "[]".equals(errors);
                    } catch (JSONException e) {
                        try {
                            String errors = data.getString("error");
                            isSuccess = "null".equals(errors);
                        } catch (JSONException e2) {
                            isSuccess = true;
                        }
                    }
                }
                return new Pair(isSuccess, data);
            } catch (Exception e) {
                TdLog.error(this, " response exception: " + e.getMessage());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            TdLog.error(this, " api call exception: " + ex.getClass() + " : " + ex.getMessage());
        }
        return new Pair(false, new ApiError(500, TranslationLoader.getErrorMessage()));
    }

    /**
     * Precedence: a JWT together with a refresh token becomes OAuth tokens; a JWT alone becomes
     * JWT auth; otherwise person_id or a client id/token pair becomes basic credentials. The SSO
     * and auth data are saved in every case.
     */
    public void saveLoginData(JSONObject data) {
        if (data.has("jwt_token") && data.has("refresh_token")) {
            saveTokens(data);
        } else if (data.has("jwt_token")) {
            saveJwt(data);
        } else if (data.has("person_id") || (data.has("client_id") && data.has("client_token"))) {
            saveCredentials(data);
        }
        saveSsoAuth(data);
        saveAuthData(data);
    }

    /**
     * A non-empty client_id together with a non-empty client_token replaces person_id and
     * authentication_token as the basic-auth user and password. The first stored record is reused,
     * so only one credential row is kept.
     */
    public void saveCredentials(JSONObject data) {
        // copy credentials to global vars
        clearCredentials();

        String user = data.optString("person_id");
        String password = data.optString("authentication_token");
        String twoFactorToken = data.optString("two_factor_token");

        String clientId = data.optString("client_id");
        String clientToken = data.optString("client_token");
        String clientRefreshToken = data.optString("client_refresh_token");

        if (!clientId.isEmpty() && !clientToken.isEmpty()) {
            user = clientId;
            password = clientToken;
        }
        List<CredentialRecord> records = null;
        if (!AppUtils.isDebugBuild()) {
            records = new Select()
                    .from(CredentialRecord.class)
                    .execute();
        }
        CredentialRecord credential = null;
        if (records == null || records.size() == 0) {
            credential = new CredentialRecord();
        } else {
            credential = records.get(0);
        }
        basicAuth = Credentials.basic(user, password);
        // An empty client refresh token leaves refreshToken null, as set by clearCredentials, but
        // the empty string is still stored on the record.
        if (!clientRefreshToken.isEmpty())
            refreshToken = clientRefreshToken;

        credential.user = user;
        credential.password = password;
        credential.refreshToken = clientRefreshToken;
        if (!twoFactorToken.isEmpty()) {
            credential.twoFactorToken = twoFactorToken;
        }
        if (!AppUtils.isDebugBuild()) {
            credential.save();
        }
    }

    /**
     * The persisted stores are cleared before the token record is saved, so only this token pair
     * remains. In debug builds the tokens live in memory only.
     */
    public void saveTokens(JSONObject data) {
        clearCredentials();

        accessToken = data.optString("jwt_token");
        refreshToken = data.optString("refresh_token");

        TokenRecord token = new TokenRecord();
        token.accessToken = accessToken;
        token.refreshToken = refreshToken;

        if (!AppUtils.isDebugBuild()) {
            GardafenSdk.tracker.clearAll();
            token.save();
        }
    }

    /**
     * Cancels only the pending search of the same kind before starting a new one. Returns (term,
     * data) on success, so callers can match a result to the term it answers, or (null, null) on
     * failure or a mapped error.
     */
    public Pair<String, JSONObject> searchEhrTerm(final MainActivity activity, String term, String apiMethod) {
        if (apiMethod.equals("/ehr/allergy_search_v2") && allergySearchCall != null && !allergySearchCall.isCanceled()) {
            allergySearchCall.cancel();
        } else if (apiMethod.equals("ehr/drug_search") && drugSearchCall != null && !drugSearchCall.isCanceled()) {// previous call to cancel
            drugSearchCall.cancel();
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("term", term);
        Pair<Boolean, ?> result = makeApiCall(ApiClient.HttpMethod.GET, apiMethod, params, false);
        if (result.first) {
            final JSONObject data = (JSONObject) result.second;
            final Pair<Integer, String> errorObj = mapErrorCode(data);
            if (errorObj.first != -1) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.showError(errorObj.second);
                    }
                });
                return new Pair<>(null, null);
            }
            return new Pair<>(term, data);
        }
        return new Pair<>(null, null);
    }

    public enum HttpMethod {
        GET, POST, HEAD, DELETE
    }

}
