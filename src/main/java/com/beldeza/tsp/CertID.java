package com.beldeza.tsp;

import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.IssuerSerial;

/**
* The identifier of a timestamp's signing certificate, read from either version of the signing certificate attribute.
* @see CertHandler#getCertID(org.bouncycastle.tsp.TimeStampToken)
*/
public class CertID
{
    private final AlgorithmIdentifier hashAlgorithm;

    private final byte[] certHash;

    private final IssuerSerial issuerSerial;

    /**
    * Wraps a signing certificate attribute (version 1) identifier, whose hash is always SHA-1.
    * @param certID the identifier of the signing certificate.
    */
    public CertID(ESSCertID certID)
    {
        this.hashAlgorithm = new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1);
        this.certHash = certID.getCertHash();
        this.issuerSerial = certID.getIssuerSerial();
    }

    /**
    * Wraps a signing certificate attribute (version 2) identifier, which names its own hash algorithm.
    * @param certID the identifier of the signing certificate.
    */
    public CertID(ESSCertIDv2 certID)
    {
        this.hashAlgorithm = certID.getHashAlgorithm();
        this.certHash = certID.getCertHash();
        this.issuerSerial = certID.getIssuerSerial();
    }

    /**
    * @return the algorithm that hashed the signing certificate.
    */
    public AlgorithmIdentifier getHashAlgorithm()
    {
        return this.hashAlgorithm;
    }

    /**
    * @return the hash of the encoded signing certificate.
    */
    public byte[] getCertHash()
    {
        return this.certHash;
    }

    /**
    * @return the issuer and serial number of the signing certificate, or null if the identifier has none.
    */
    public IssuerSerial getIssuerSerial()
    {
        return this.issuerSerial;
    }
}
