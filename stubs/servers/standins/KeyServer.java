/*
 * Stand-in for the licence key server at auth.example (stubs/hosts points it at 127.0.0.1). It
 * refuses every sdkLogin request: the code in its respbase is never "000000".
 */
package standins;

import java.io.IOException;

import mockwebserver3.MockResponse;
import mockwebserver3.RecordedRequest;

public final class KeyServer extends HttpsStandIn {

    public static final String REFUSED = "200001";

    public KeyServer() throws IOException {
        super("auth.example", "127.0.0.1");
    }

    @Override
    MockResponse answer(RecordedRequest request) {
        if (!request.getUrl().encodedPath().equals("/ar/user/sdkLogin.do")) {
            return new MockResponse.Builder().code(404).build();
        }
        return new MockResponse.Builder()
                .body("{\"respbase\":{\"code\":\"" + REFUSED + "\",\"desc\":\"app key refused\"}}")
                .build();
    }
}
