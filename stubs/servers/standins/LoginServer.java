/*
 * Stand-in for the game's login server at login.mpay.example (stubs/hosts points it at
 * 127.0.0.2). It answers each login request with an account made from it: the uid is the
 * Twitter user id that begins the oauth_token of the OAuth Echo header it was sent, and the
 * session token is new. A request without that header gets 401.
 */
package standins;

import java.io.IOException;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import mockwebserver3.MockResponse;
import mockwebserver3.RecordedRequest;

public final class LoginServer extends HttpsStandIn {

    private static final Pattern TWITTER_USER = Pattern.compile("oauth_token=\"([^\"-]+)");

    public LoginServer() throws IOException {
        super("login.mpay.example", "127.0.0.2");
    }

    @Override
    MockResponse answer(RecordedRequest request) {
        JsonObject login = JsonParser.parseString(request.getBody().utf8()).getAsJsonObject();
        JsonObject headers = JsonParser.parseString(login.get("token").getAsString()).getAsJsonObject();
        Matcher user = headers.has("X-Verify-Credentials-Authorization")
                ? TWITTER_USER.matcher(headers.get("X-Verify-Credentials-Authorization").getAsString())
                : null;
        if (user == null || !user.find()) {
            return new MockResponse.Builder().code(401).build();
        }
        JsonObject account = new JsonObject();
        account.addProperty("uid", "twitter-" + user.group(1));
        account.addProperty("token", UUID.randomUUID().toString());
        return new MockResponse.Builder().body(account.toString()).build();
    }
}
