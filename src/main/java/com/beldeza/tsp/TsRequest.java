package com.beldeza.tsp;

import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.util.encoders.Hex;

/**
 * Represents a request to timestamp a document. This class wraps the Bouncy Castle equivalent.
 */
public class TsRequest {

    private TimeStampRequest actualRequest = null;
    private String filename;

    public TsRequest(String digest, String digestAlgorithm) {
        this(Hex.decode(digest), digestAlgorithm);
    }

    /* Builds a timestamp request (to submit for signing) given just the digest value and algorithm.
     * This is a convenience constructor for {@link #TsRequest(byte[], ASN1ObjectIdentifier, ASN1ObjectIdentifier, boolean, BigInteger) this instance constructor} with nonce
     * and policy given as {@code null} and the certificate requested.
     *
     * @param digest An already calculated digest (of the message to be timestamped).
     * @param digestAlgorithm identifies the digest algorithm OID.
     */
    public TsRequest(byte[] digest, String digestAlgorithm) {
        this(digest, digestAlgorithm, true);
    }

    /* Builds a timestamp request (to submit for signing) given just the digest value and algorithm and whether
     * the signing certificate is requested along with a {@link com.beldeza.tsp.TsResponse response}.
     * This is a convenience constructor for {@link #TsRequest(byte[], ASN1ObjectIdentifier, ASN1ObjectIdentifier, boolean, BigInteger) this instance constructor} with nonce
     * and policy given as {@code null}.
     * <pre>
     *  com.beldeza.tsp.TSAservice tsa = new com.beldeza.tsp.TSAservice();
     *  com.beldeza.tsp.TsRequest request;
     *  com.beldeza.tsp.TsResponse response;
     *  request =new com.beldeza.tsp.TsRequest(digest, digestAlgId, certReq);
     *  response = tsa.getTimestamp(request);
     * </pre>
     *
     * @param digest An already calculated digest (of the message to be timestamped).
     * @param digestAlgorithm identifies the digest algorithm OID.
     * @param certReq true if the {@link com.beldeza.tsp.TsResponse response} should include the signing certificate.
     */
    public TsRequest(byte[] digest, String digestAlgorithm, boolean certReq) {
        this(digest, new ASN1ObjectIdentifier(digestAlgorithm), null, certReq, null);
    }

    /**
     * Construct a timestamp request (to submit for signing) given a digest and its algorithm, requesting
     * the signing certificate along with the {@link com.beldeza.tsp.TsResponse response}.
     * This is a convenience constructor for {@link #TsRequest(byte[], ASN1ObjectIdentifier, ASN1ObjectIdentifier, boolean, BigInteger) this instance constructor} with policy
     * and nonce given as {@code null}.
     * Example code to retrieve a timestamp using these:
     * <pre>
     *  // setup
     *  com.beldeza.tsp.TSAservice tsa = new com.beldeza.tsp.TSAservice();
     *  com.beldeza.tsp.TsRequest request;
     *  com.beldeza.tsp.TsResponse response;
     *
     *  // actual work
     *  request =new com.beldeza.tsp.TsRequest(digest, digestAlgId);
     *  response = tsa.getTimestamp(request);
     * </pre>
     *
     * @param digest An already calculated digest (of the message to be timestamped).
     * @param digestAlgorithm identifies the digest algorithm.
     */
    public TsRequest(byte[] digest, ASN1ObjectIdentifier digestAlgorithm) {
        this(digest, digestAlgorithm, null, true, null);
    }

    public TsRequest(byte[] digest, ASN1ObjectIdentifier digestAlgorithm, boolean certReq) {
        this(digest, digestAlgorithm, null, certReq, null);
    }

    public TsRequest(byte[] digest, ASN1ObjectIdentifier digestAlgorithm, ASN1ObjectIdentifier policy, boolean certReq) {
        this(digest, digestAlgorithm, policy, certReq, null);
    }

    /**
     * Construct a timestamp request (to submit for signing) given digest and other items.
     * Example: to retrieve a timestamp using these:
     * <pre>
     *  // setup
     *  com.beldeza.tsp.TSAservice tsa = new com.beldeza.tsp.TSAservice();
     *  com.beldeza.tsp.TsRequest request;
     *  com.beldeza.tsp.TsResponse response;
     *
     *  // actual work
     *  request =new com.beldeza.tsp.TsRequest(digest, digestAlgId, policyId, certReq, nonce);
     *  response = tsa.getTimestamp(request);
     * </pre>
     *
     * @param digest An already calculated digest (of the message to be timestamped).
     * @param digestAlgorithm identifies the digest algorithm.
     * @param policy identifies the requested TSA policy, such as {@link TSAservice#POLICY_RSA4096};
     *               when {@code null} no policy is requested.
     * @param certReq true if the {@link com.beldeza.tsp.TsResponse response} should
     *                include the signing certificate.
     * @param nonce is a randomly generated value that will be returned with the timestamp.  If not
     *              using a Java library to confirm the value, then it is best to pass it as an
     *              {@link BigInteger#BigInteger(String, int) integer with radix 16} without adding
     *              sign (-+) or var indentifiers (0H).
     */
    public TsRequest(byte[] digest, ASN1ObjectIdentifier digestAlgorithm, ASN1ObjectIdentifier policy, boolean certReq, BigInteger nonce) {
        this();
        TimeStampRequestGenerator tspGenerator = new TimeStampRequestGenerator();
        tspGenerator.setCertReq(certReq);
        if (policy != null) {
            tspGenerator.setReqPolicy(policy);
        }
        this.actualRequest  = tspGenerator.generate(digestAlgorithm, digest, nonce);
    }

    /** create a new object from the equivalent BC object - this will be less common than the other constructors.
     * @param actualRequest the BC version of this
     */
    public TsRequest(TimeStampRequest actualRequest) {
        this.actualRequest = actualRequest;
    }

    public TsRequest(byte[] actualRequest) throws IOException {
        this(new TimeStampRequest(actualRequest));
    }

    private TsRequest() {
    }

    /** identifies the digest value of the message to be timestamped (which is protected within the
     * {@link #toBCObject() timestamp request} object this instance wraps).
     *
     * @return digest of the source message.
     */
    public byte[] getMessageImprintDigest() {
        return actualRequest.getMessageImprintDigest();
    }

    /** Identifies the digest algorithm OID (which is protected within the
     * {@link #toBCObject() timestamp request} object this instance wraps).
     *
     * @return OID of message digest algorithm.
     */
    public String getMessageImprintAlgOID() {
        return actualRequest.getMessageImprintAlgOID().toString();
    }

    /** Provides the object as the BC version of this, rather than this wrapper.
     * @return the wrapped BC request
     */
    public TimeStampRequest toBCObject() {
        return actualRequest;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    /** !!! This must NEVER return a value EXCEPT in the TsRequestInternal
     * @return always {@code null} here
     */
    String getDelegatee() {
        return null;
    }
}
