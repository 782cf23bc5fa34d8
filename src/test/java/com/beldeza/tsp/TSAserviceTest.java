/*
 * Exercises TSAservice against the local TSA: delegation, account passwords, failover across the
 * four test hosts, unreachable hosts, policy and nonce handling, and how a test configuration is
 * expanded and printed. TsaStub.lastRequest() returns the log line of the last request the TSA
 * answered, so tests can check the host, path, user and headers the toolkit sent. The failover
 * test points the proxy at TSAs started with some hosts down and restores the original port
 * afterwards.
 */
package com.beldeza.tsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TimeStampTokenInfo;
import org.junit.BeforeClass;
import org.junit.Test;

import tsa.TsaStub;

public class TSAserviceTest {

    @BeforeClass
    public static void startTsa() throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(TsaStub.start(0)));
    }

    /**
     * The two-argument constructor leaves the other request options at their defaults, and the
     * digest is an all-zero 64-byte SHA-512 value.
     */
    private static TsRequest request() {
        return new TsRequest(new byte[64], NISTObjectIdentifiers.id_sha512);
    }

    @Test
    public void delegatedRequestNamesTheModifierAndTheDelegatee() throws IOException {
        TSAservice service = new TSAservice();
        Properties config = service.getConfiguration();
        // With a DelegationModifier set, a TsRequestInternal carrying 42 puts /delegated/ in the
        // path and 42 in the delegatee header. The log line also shows that the TSA accepted the
        // stubuser account.
        config.setProperty("com.beldeza.http.DelegationModifier", "delegated");
        service.setConfiguration(config);

        TsResponse response = service.getTimestamp(new TsRequestInternal(request(), 42L));

        assertTrue(response.getStatusString(), response.isGoodResponse());
        assertTrue(TsaStub.lastRequest(), TsaStub.lastRequest().contains("/delegated/ user=stubuser delegatee=42 "));
    }

    @Test
    public void wrongPasswordIsReportedAsAnAuthenticationProblem() throws IOException {
        // The TSA answers 401 when the password does not match the account, and TSAservice reports
        // that as this status text.
        TsResponse response = new TSAservice().getTimestamp(request(), "stubuser", "wrong-password");

        assertFalse(response.isGoodResponse());
        assertEquals("Authentication problem, confirm your UserID and Password", response.getStatusString());
    }

    @Test
    public void failsOverToTheNextActiveTsaThenToTheInactiveOne() throws Exception {
        String port = System.getProperty("http.proxyPort");
        try {
            // tsatest answers 503 here, so the service moves on and tsatest1 answers. In the
            // second run tsatest, tsatest1 and tsatest2 are all down, so the timestamp comes from
            // tsatest3.
            System.setProperty("http.proxyPort", String.valueOf(TsaStub.start(0, "tsatest")));
            TsResponse response = new TSAservice().getTimestamp(request());
            assertTrue(response.getStatusString(), response.isGoodResponse());
            assertEquals("tsatest1.tsa-service.example", response.getOriginOfTimestamp());

            System.setProperty("http.proxyPort", String.valueOf(TsaStub.start(0, "tsatest", "tsatest1", "tsatest2")));
            response = new TSAservice().getTimestamp(request());
            assertTrue(response.getStatusString(), response.isGoodResponse());
            assertEquals("tsatest3.tsa-service.example", response.getOriginOfTimestamp());
        } finally {
            // Restoring the saved port sends later tests back to the TSA with no hosts down.
            System.setProperty("http.proxyPort", port);
        }
    }

    @Test
    public void unreachableTsasAreNamedWithTheHttpCode() {
        TSAservice service = new TSAservice();
        // Hosts outside the four test names get 502 from the local TSA. Once both fail, the status
        // names the last host tried, counts the remaining one and lists both in order.
        service.setTSAs(new ArrayList<String>(Arrays.asList("nowhere", "elsewhere")));

        TsResponse response = service.getTimestamp(request());

        assertFalse(response.isGoodResponse());
        assertEquals("Contacted elsewhere and 1 others but an unusual failure occured with HTTP response code 502 [nowhere, elsewhere]",
                response.getStatusString());
    }

    @Test
    public void policyAndNonceAreGrantedAndAnUnknownPolicyIsRefused() {
        TSAservice service = new TSAservice();
        // POLICY_NIST256 is among the policies the TSA accepts, so the token echoes it along with
        // the nonce. The second request uses an arc ending in 9, outside the accepted range 2 to
        // 7, and is refused. The log line shows tsatest2 handled it.
        BigInteger nonce = new BigInteger("5eed5eed", 16);

        TsResponse response = service.getTimestamp(new TsRequest(new byte[64], NISTObjectIdentifiers.id_sha512, TSAservice.POLICY_NIST256, true, nonce));

        assertTrue(response.getStatusString(), response.isGoodResponse());
        TimeStampTokenInfo info = response.getTimeStampResponse().getTimeStampToken().getTimeStampInfo();
        assertEquals(TSAservice.POLICY_NIST256, info.getPolicy());
        assertEquals(nonce, info.getNonce());

        response = service.getTimestamp(new TsRequest(new byte[64], NISTObjectIdentifiers.id_sha512, new ASN1ObjectIdentifier("1.3.6.1.4.1.8291.9"), true));

        assertFalse(response.isGoodResponse());
        assertEquals("request contains unknown policy", response.getStatusString());
        assertTrue(TsaStub.lastRequest(), TsaStub.lastRequest().startsWith("tsatest2."));
    }

    @Test
    public void testValueSelectsTheTestSystemsWithoutTlsAndToStringHidesThePassword() throws IOException {
        Properties config = new Properties();
        // The value TEST is turned into true, UseTLS is set to false, and the four test hosts
        // become the TSA list. toString keeps only the first four characters of the password,
        // followed by dots.
        config.setProperty("com.beldeza.pki.Test.Untrusted", "TEST");
        config.setProperty("com.beldeza.http.User", "someone");
        config.setProperty("com.beldeza.http.Password", "secret-password");

        TSAservice service = new TSAservice(config);

        assertEquals("true", service.getConfiguration().getProperty("com.beldeza.pki.Test.Untrusted"));
        assertEquals("false", service.getConfiguration().getProperty("com.beldeza.http.UseTLS"));
        assertEquals("account: someone password: secr... to servers named: tsatest tsatest1 tsatest2 tsatest3 ", service.toString());
    }
}
