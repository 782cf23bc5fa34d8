package com.beldeza.tsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.Security;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Test;

import tsa.TsaStub;

public class CertHandlerTest
{
    @BeforeClass
    public static void startTsa() throws Exception
    {
        Security.addProvider(new BouncyCastleProvider());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(TsaStub.start(0)));
    }

    @Test
    public void storedExchangeIsGoodOnlyWithItsOwnRequest() throws Exception
    {
        TsRequest request = new TsRequest(new byte[64], NISTObjectIdentifiers.id_sha512);
        byte[] response = new TSAservice().getTimestamp(request).getTimeStampResponse().getEncoded();

        assertTrue(new TsResponse(request.toBCObject().getEncoded(), response).isGoodResponse());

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

        new TSAservice(ConfigManager.getDefaultProperties());
        try
        {
            TsResponse stored = new TsResponse(request.toBCObject().getEncoded(), response);
            assertFalse(stored.isGoodResponse());
            assertEquals("Failed to acquire matching Root certificate", stored.getStatusString());
        }
        finally
        {
            new TSAservice();
        }
    }

    @Test
    public void timestampWithoutCertificatesNeedsALocalTimestampCertificate()
    {
        TsResponse response = new TSAservice().getTimestamp(new TsRequest(new byte[64], NISTObjectIdentifiers.id_sha512, false));

        assertFalse(response.isGoodResponse());
        assertEquals("Failed to acquire matching Timestamp certificate from local store", response.getStatusString());
    }
}
