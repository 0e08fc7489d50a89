/*
 * Part of the server stand-ins: an HTTPS server on this machine for a host that the code names.
 * One test certificate authority signs each stand-in's certificate for its host, and this JVM's
 * HTTPS clients trust it.
 */
package standins;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import mockwebserver3.Dispatcher;
import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

abstract class HttpsStandIn implements Closeable {

    private static final HeldCertificate ROOT = new HeldCertificate.Builder().certificateAuthority(0).build();

    static {
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(ROOT.certificate()).build().sslSocketFactory());
    }

    private final MockWebServer server = new MockWebServer();

    /** Serves host on address:443, the port that the code's https URLs imply. */
    HttpsStandIn(String host, String address) throws IOException {
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName(host).signedBy(ROOT).build();
        server.useHttps(new HandshakeCertificates.Builder()
                .heldCertificate(certificate, ROOT.certificate()).build().sslSocketFactory());
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer(request);
            }
        });
        server.start(InetAddress.getByName(address), 443);
    }

    abstract MockResponse answer(RecordedRequest request);

    /** The next request that reached the server, or null after five seconds. */
    public RecordedRequest takeRequest() throws InterruptedException {
        return server.takeRequest(5, TimeUnit.SECONDS);
    }

    @Override
    public void close() {
        server.close();
    }
}
