/*
 * Stand-in for Twitter's Android SDK (see TwitterCore): OAuth Echo headers, by which a server
 * checks the user's credentials with Twitter. The OAuth 1.0a HMAC-SHA1 signing is scribejava's.
 */
package com.twitter.sdk.android.core;

import com.github.scribejava.core.extractors.BaseStringExtractorImpl;
import com.github.scribejava.core.extractors.HeaderExtractorImpl;
import com.github.scribejava.core.model.OAuthConstants;
import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.Verb;
import com.github.scribejava.core.services.HMACSha1SignatureService;
import com.github.scribejava.core.services.TimestampServiceImpl;

import java.util.HashMap;
import java.util.Map;

public class OAuthSigning {

    static final String VERIFY_CREDENTIALS_URL = "https://api.twitter.com/1.1/account/verify_credentials.json";

    private final TwitterAuthConfig authConfig;
    private final TwitterAuthToken authToken;

    /**
     * A null config or token is kept here and only fails once headers are built, whereas the SDK's
     * constructor throws IllegalArgumentException for either.
     */
    public OAuthSigning(TwitterAuthConfig authConfig, TwitterAuthToken authToken) {
        this.authConfig = authConfig;
        this.authToken = authToken;
    }

    /**
     * X-Auth-Service-Provider, the verify-credentials URL, and X-Verify-Credentials-Authorization,
     * the signed OAuth header of a GET of it.
     */
    public Map<String, String> getOAuthEchoHeadersForVerifyCredentials() {
        OAuthRequest request = new OAuthRequest(Verb.GET, VERIFY_CREDENTIALS_URL);
        HMACSha1SignatureService signatureService = new HMACSha1SignatureService();
        TimestampServiceImpl timestampService = new TimestampServiceImpl();
        request.addOAuthParameter(OAuthConstants.CONSUMER_KEY, authConfig.consumerKey);
        request.addOAuthParameter(OAuthConstants.TOKEN, authToken.token);
        request.addOAuthParameter(OAuthConstants.NONCE, timestampService.getNonce());
        request.addOAuthParameter(OAuthConstants.TIMESTAMP, timestampService.getTimestampInSeconds());
        request.addOAuthParameter(OAuthConstants.SIGN_METHOD, signatureService.getSignatureMethod());
        request.addOAuthParameter(OAuthConstants.VERSION, "1.0");
        String baseString = new BaseStringExtractorImpl().extract(request);
        request.addOAuthParameter(OAuthConstants.SIGNATURE,
                signatureService.getSignature(baseString, authConfig.consumerSecret, authToken.secret));

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("X-Auth-Service-Provider", VERIFY_CREDENTIALS_URL);
        headers.put("X-Verify-Credentials-Authorization", new HeaderExtractorImpl().extract(request));
        return headers;
    }
}
