/*
 * A STAND-IN, not part of the toolkit: a small RFC 3161 timestamp authority that answers, over plain HTTP on
 * loopback, as the test TSAs tsatest, tsatest1, tsatest2 and tsatest3 .tsa-service.example, which cannot be
 * reached here. The toolkit reaches it through the JVM's proxy settings
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT); the Host header says which TSA was addressed.
 * It signs real timestamps with the test key in stubs/tsa/tsa.p12 (see stubs/tsa/README.md).
 *
 * java -cp "target/lib/*" stubs/tsa/TsaStub.java [port] [down-host ...]
 */
package tsa;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.util.encoders.Base64;

/**
 * Stand-in timestamp authority for the toolkit's test systems.
 */
public final class TsaStub {

    /** Port used when none is given on the command line. */
    public static final int DEFAULT_PORT = 8318;

    private static final String DOMAIN = ".tsa-service.example";
    private static final Set<String> HOSTS = new HashSet<String>(Arrays.asList("tsatest", "tsatest1", "tsatest2", "tsatest3"));
    private static final String POLICY_ARC = "1.3.6.1.4.1.8291.";
    private static final char[] STORE_PASSWORD = "tsastub".toCharArray();

    private static final AtomicLong serial = new AtomicLong();
    private static volatile String lastRequest;

    private final Set<String> down;
    private final Properties accounts = new Properties();
    private final TimeStampTokenGenerator tokens;
    private final Set<ASN1ObjectIdentifier> policies = new HashSet<ASN1ObjectIdentifier>();

    private TsaStub(Set<String> down) throws Exception {
        this.down = down;
        InputStream in = new FileInputStream("stubs/tsa/accounts.properties");
        try {
            accounts.load(in);
        } finally {
            in.close();
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        in = new FileInputStream("stubs/tsa/tsa.p12");
        try {
            store.load(in, STORE_PASSWORD);
        } finally {
            in.close();
        }
        Certificate[] chain = store.getCertificateChain("tsa");
        DigestCalculator certIdDigest = new JcaDigestCalculatorProviderBuilder().build()
                .get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256));
        tokens = new TimeStampTokenGenerator(
                new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", (PrivateKey) store.getKey("tsa", STORE_PASSWORD), (X509Certificate) chain[0]),
                certIdDigest, new ASN1ObjectIdentifier(POLICY_ARC + 2));
        // the TSA certificate and the audit certificate above it, sent when the request asks for them
        tokens.addCertificates(new JcaCertStore(Arrays.asList(chain[0], chain[1])));
        for (int i = 2; i <= 7; i++) {
            policies.add(new ASN1ObjectIdentifier(POLICY_ARC + i));
        }
    }

    /**
     * Starts the stand-in on loopback.
     * @param port the port to listen on, 0 for any free one
     * @param downHosts subdomains (such as tsatest) that answer 503, as if down
     * @return the port it listens on
     * @throws Exception if the key material cannot be read or the port not bound
     */
    public static int start(int port, String... downHosts) throws Exception {
        final TsaStub stub = new TsaStub(new HashSet<String>(Arrays.asList(downHosts)));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                stub.handle(exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    /**
     * @return the log line of the last request answered, for tests to see what the toolkit sent
     */
    public static String lastRequest() {
        return lastRequest;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).split(":")[0];
        String subdomain = host.endsWith(DOMAIN) ? host.substring(0, host.length() - DOMAIN.length()) : host;
        String path = exchange.getRequestURI().getPath();
        String user = path.endsWith("ipauth") ? "ipauth" : user(exchange.getRequestHeaders().getFirst("Authorization"));
        int status = 200;
        byte[] body = null;
        if (!HOSTS.contains(subdomain)) {
            status = 502;
        } else if (down.contains(subdomain)) {
            status = 503;
        } else if (user == null) {
            status = 401;
        } else {
            try {
                TimeStampRequest request = new TimeStampRequest(exchange.getRequestBody());
                // a response generator keeps the failure info of a rejection, so each request gets its own
                TimeStampResponse response = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED, policies).generate(request, BigInteger.valueOf(serial.incrementAndGet()), new Date());
                exchange.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
                exchange.getResponseHeaders().set("Source-TSA", host);
                if (response.getTimeStampToken() == null) {
                    status = 400;
                    exchange.getResponseHeaders().set("Failure-Reason", response.getStatusString());
                }
                body = response.getEncoded();
            } catch (Exception e) {
                status = 400;
                exchange.getResponseHeaders().set("Failure-Reason", "unreadable timestamp request: " + e.getMessage());
            }
        }
        lastRequest = host + " " + path + " user=" + user
                + " delegatee=" + exchange.getRequestHeaders().getFirst("delegatee")
                + " filename=" + exchange.getRequestHeaders().getFirst("filename") + " -> " + status;
        System.out.println(lastRequest);
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    // the account named by a Basic Authorization header, if its password matches, else null
    private String user(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String[] pair = new String(Base64.decode(authorization.substring(6).trim())).split(":", 2);
        return pair.length == 2 && pair[1].equals(accounts.getProperty(pair[0])) ? pair[0] : null;
    }

    /**
     * Runs the stand-in until stopped.
     * @param args the port (default {@value #DEFAULT_PORT}), then any subdomains that are to answer as down
     * @throws Exception if it cannot start
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        String[] downHosts = args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : new String[0];
        System.out.println("TSA stand-in listening on 127.0.0.1:" + start(port, downHosts) + ", down: " + Arrays.toString(downHosts));
    }
}
