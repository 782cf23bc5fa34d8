/*
 * Checks timestamp verification in CertHandler and TsResponse against a local TSA that the JVM
 * reaches through its HTTP proxy properties, which the class setup points at a freshly started
 * TsaStub. Responses are turned into encoded bytes and parsed again, so each test verifies them
 * the way a stored exchange would be verified. Tests that change trust settings or add
 * certificates to CertHandler's shared lists construct a plain TSAservice in a finally block, so
 * the next test starts from the default setup. One test swaps the thread's context class loader to
 * make a temporary folder visible as a resource directory.
 */
package com.beldeza.tsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.util.Date;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.tsp.TSPValidationException;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tsa.TsaStub;

public class CertHandlerTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startTsa() throws Exception
    {
        Security.addProvider(new BouncyCastleProvider());
        // Every plain-HTTP request goes through this proxy. TsaStub.start(0) binds a free port and
        // returns it, so the local TSA answers for each test host name and tells them apart by the
        // Host header.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(TsaStub.start(0)));
    }

    @Test
    public void storedExchangeIsGoodOnlyWithItsOwnRequest() throws Exception
    {
        // The all-zero 64-byte digest matches SHA-512's output length, so the request is well
        // formed even though no data was hashed.
        TsRequest request = new TsRequest(new byte[64], NISTObjectIdentifiers.id_sha512);
        byte[] response = new TSAservice().getTimestamp(request).getTimeStampResponse().getEncoded();

        // Given the encoded request, TsResponse checks the stored response against it; given the
        // response alone, it has nothing to compare the imprint with.
        assertTrue(new TsResponse(request.toBCObject().getEncoded(), response).isGoodResponse());
        // a stored response on its own, without the request it answered
        assertTrue(new TsResponse(response).isGoodResponse());

        // Changing one byte of the digest gives a request that the response does not answer, and
        // the imprint comparison reports this in the status string.
        byte[] otherDigest = new byte[64];
        otherDigest[0] = 1;
        TsResponse mismatched = new TsResponse(new TsRequest(otherDigest, NISTObjectIdentifiers.id_sha512).toBCObject().getEncoded(), response);
        assertFalse(mismatched.isGoodResponse());
        assertEquals("response for different message imprint digest.", mismatched.getStatusString());
    }

    @Test
    public void testTimestampIsNotTrustedUnderProductionRoots() throws Exception
    {
        TsRequest request = new TsRequest(new byte[64], NISTObjectIdentifiers.id_sha512);
        byte[] response = new TSAservice().getTimestamp(request).getTimeStampResponse().getEncoded();

        // Constructing a TSAservice with the default properties switches trust to the production
        // roots. The response was obtained before this, and the chain check happens only when
        // TsResponse is built from the stored bytes, so no root matches.
        new TSAservice(ConfigManager.getDefaultProperties());
        try
        {
            TsResponse stored = new TsResponse(request.toBCObject().getEncoded(), response);
            assertFalse(stored.isGoodResponse());
            assertEquals("Failed to acquire matching Root certificate", stored.getStatusString());
        }
        finally
        {
            // A plain TSAservice returns to the test configuration, so later tests do not run
            // against production roots.
            new TSAservice();
        }
    }

    @Test
    public void timestampWithoutCertificatesNeedsALocalTimestampCertificate() throws Exception
    {
        // The third argument false asks for a token without certificates. Verification then has to
        // find the TSA certificate locally, and at first it fails with the status below.
        TsRequest request = new TsRequest(new byte[64], NISTObjectIdentifiers.id_sha512, false);
        TsResponse response = new TSAservice().getTimestamp(request);

        assertFalse(response.isGoodResponse());
        assertEquals("Failed to acquire matching Timestamp certificate from local store", response.getStatusString());

        // the TSA's certificate and the audit certificate above it, held locally
        TimeStampToken withCertificates = new TSAservice().getTimestamp(new TsRequest(new byte[64], NISTObjectIdentifiers.id_sha512)).getTimeStampResponse().getTimeStampToken();
        try
        {
            // getMatches(null) returns every certificate in the token: the TSA certificate and the
            // one above it. Each goes into both CertHandler lists, so lookups of the signer and of
            // its issuer both find it without the token carrying them.
            for (X509CertificateHolder certificate : withCertificates.getCertificates().getMatches(null))
            {
                CertHandler.getInstance().getTimestampCertificates().add(CertHandler.createSIV(certificate));
                CertHandler.getInstance().getAuditCertificates().add(CertHandler.createSIV(certificate));
            }
            // The same certificate-less response, rebuilt from bytes, now verifies because its
            // signer is held locally.
            TsResponse stored = new TsResponse(request.toBCObject().getEncoded(), response.getTimeStampResponse().getEncoded());
            assertTrue(stored.isGoodResponse());
        }
        finally
        {
            // Constructing a fresh TSAservice here, as the other tests do, resets the shared state
            // that was changed above before the next test runs.
            new TSAservice();
        }
    }

    @Test
    public void issuerThatIsNotACaIsRefusedForACriticalExtendedKeyUsage() throws Exception
    {
        // Issuer and child share one key pair and the issuer's name, so the signature links them.
        // The issuer has no extensions at all, so nothing marks it as a CA. The child's
        // timestamping extended key usage is critical.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X509CertificateHolder issuer = certificate(keys, "CN=Not A CA", "CN=Not A CA");
        X509CertificateHolder child = certificate(keys, "CN=Not A CA", "CN=Child",
                new Extension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping).getEncoded()));
        try
        {
            CertHandler.checkIssuer(issuer, child);
            fail("an issuer that is not a CA was accepted");
        }
        catch (TSPValidationException expected)
        {
            // The message doubles as the assertion text, so a different failure shows what
            // checkIssuer actually reported.
            assertTrue(expected.getMessage(), expected.getMessage().startsWith("CertPathValidationResult false"));
        }
    }

    @Test
    public void certificateFilesLargerThanTheReadBufferAreLoaded() throws Exception
    {
        // Three hundred DNS names in the subject alternative name push the encoding past 5000
        // bytes, as the assertion checks. This makes the root file large enough for the test's
        // purpose.
        GeneralName[] names = new GeneralName[300];
        for (int i = 0; i < names.length; i++)
        {
            names[i] = new GeneralName(GeneralName.dNSName, "host" + i + ".tsa-service.example");
        }
        byte[] encoded = certificate(KeyPairGenerator.getInstance("RSA").generateKeyPair(), "CN=Root", "CN=Root",
                new Extension(Extension.subjectAlternativeName, false, new GeneralNames(names).getEncoded())).getEncoded();
        assertTrue(encoded.length > 5000);
        File roots = folder.newFolder("roots");
        FileOutputStream out = new FileOutputStream(new File(roots, "root.cer"));
        out.write(encoded);
        out.close();

        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // getFiles finds the named directory through the context class loader. A URLClassLoader
        // over the temporary folder's root makes roots/ resolvable, and the finally block puts the
        // previous loader back for other tests.
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { folder.getRoot().toURI().toURL() }));
        try
        {
            // One entry for the one file written shows that the large certificate was loaded
            // rather than skipped.
            assertEquals(1, CertHandler.getInstance().getFiles("roots").size());
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(loader);
        }
    }

    /**
     * Signs with the given key pair's private key whatever issuer name is passed. Each certificate
     * gets serial 1 and is valid for one day (86400000 ms) starting now.
     */
    private static X509CertificateHolder certificate(KeyPair keys, String issuer, String subject, Extension... extensions) throws Exception
    {
        Date now = new Date();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.ONE, now,
                new Date(now.getTime() + 86400000L), new X500Name(subject), keys.getPublic());
        for (Extension extension : extensions)
        {
            builder.addExtension(extension);
        }
        return builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate()));
    }
}
