package com.beldeza.tsp;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.CertException;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509ContentVerifierProviderBuilder;
import org.bouncycastle.cert.path.CertPath;
import org.bouncycastle.cert.path.CertPathValidation;
import org.bouncycastle.cert.path.CertPathValidationResult;
import org.bouncycastle.cert.path.validations.BasicConstraintsValidation;
import org.bouncycastle.cert.path.validations.KeyUsageValidation;
import org.bouncycastle.cert.path.validations.ParentCertIssuedValidation;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TSPValidationException;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.Store;

/**
* This class handles the work of dealing with certificates for us.
*/
public class CertHandler
{
    private static Logger logger = Logger.getLogger(CertHandler.class.getName());

    private static CertHandler certHandler;

    private boolean testUntrusted = false;
    
    //root certificates to trust when validating timestamps
    private ArrayList<SignerInformationVerifier> RootCertificates = new ArrayList<SignerInformationVerifier>();
    
    //audit certificates to trust when validating timestamps
    private ArrayList<SignerInformationVerifier> AuditCertificates = new ArrayList<SignerInformationVerifier>();
    
    //timestamp certificates to trust when validating timestamps		
    private ArrayList<SignerInformationVerifier> TimestampCertificates = new ArrayList<SignerInformationVerifier>();
    
    /**
     * Name of the JCA provider that all verifiers and path checks here request.
     */
    private static final String BC = "BC";
    
    /**
    * Get an instance of the CertHandler. We only want to ever create one once per JVM instance.
    * @exception IOException
    */
    public static CertHandler getInstance() throws IOException 
    {
        // Creates the single instance lazily. Its certificate lists stay empty until
        // setTestUntrusted loads them.
        if (certHandler == null) 
        {
            synchronized (CertHandler.class) 
            {
                if (certHandler == null) 
                {
                    certHandler = new CertHandler();
                }
            }
        }
     
        return certHandler;
    }

	/**
	 * The constructor loads no certificates.
	 */
	private CertHandler() throws IOException 
	{
	    logger.finer("CertHandler()");
	}	
	
	/**
	 * Returns the list held in the field itself, so changes the caller makes affect this handler.
	 * A later setTestUntrusted call replaces the field with a new list.
	 */
	public ArrayList<SignerInformationVerifier> getRootCertificates()
	{
	    return this.RootCertificates;
	}
	
	public ArrayList<SignerInformationVerifier> getAuditCertificates()
	{
	    return this.AuditCertificates;
	}
	
	public ArrayList<SignerInformationVerifier> getTimestampCertificates()
	{
	    return this.TimestampCertificates;
	}
	
    public void setTestUntrusted(boolean untrusted, boolean rootCertsByName) throws IOException 
    {
        // The whole reload runs under the class lock, the same lock used when the singleton is
        // created.
        synchronized (CertHandler.class)
        {
            this.testUntrusted = untrusted;
            
            if(rootCertsByName)
            {
                // Loading roots by name replaces only the root list. The audit and timestamp lists
                // keep their previous contents, which are empty on the first call.
                this.RootCertificates = getRootFilesByName(this.testUntrusted);
            }
            else
            {
                if(this.testUntrusted)
                {
                    logger.fine("setting CertHandler to test certificates");
                    
                    this.RootCertificates = getFiles("com.beldeza.certificates" + File.separator + "Test" + File.separator + "Root");
                    this.AuditCertificates = getFiles("com.beldeza.certificates" + File.separator + "Test" + File.separator + "Audit");
                    this.TimestampCertificates = getFiles("com.beldeza.certificates" + File.separator + "Test" + File.separator + "Timestamp");
                }
                else
                {
                    logger.fine("setting CertHandler to production certificates");
                    
                    this.RootCertificates = getFiles("com.beldeza.certificates" + File.separator + "Production" + File.separator + "Root");
                    this.AuditCertificates = getFiles("com.beldeza.certificates" + File.separator + "Production" + File.separator + "Audit");
                    this.TimestampCertificates = getFiles("com.beldeza.certificates" + File.separator + "Production" + File.separator + "Timestamp");
                }
            }
            
            // Empty lists are only logged here. A timestamp then fails later, in isGoodTimestamp,
            // when no certificate matches.
            if(this.RootCertificates.size() == 0)
            {
                logger.fine("Did not load any Root Certificates");
            }
            
            if(this.AuditCertificates.size() == 0)
            {
                logger.fine("Did not load any Audit Certificates");
            }
            
            if(this.TimestampCertificates.size() == 0)
            {
                logger.finest("Did not load any Timestamp certificates");
            }
            
        }
    }

    /**
    * Read in the well known Root certificates and convert them into SignerInformationVerifier certificates for later searching through.
    * The certificates are loaded from the classpath by fixed file names, depending on whether the test or the production certificates are wanted.
    * @param testUntrusted if true the use TEST certificates.
    * @return possibly empty collection if the files don't resolve.
    */
    private ArrayList<SignerInformationVerifier> getRootFilesByName(boolean testUntrusted)
    {
        InputStream is = null;
        ByteArrayOutputStream buffer = null;
        ArrayList<SignerInformationVerifier> result = new ArrayList<SignerInformationVerifier>();
        
        // Each mode uses exactly four fixed resource names.
        String [] files = new String[4];
        
        if(testUntrusted) //use the known test certs from these filenames
        {
            logger.fine("setting CertHandler to TEST root certificates using designated file names");
            
            files[0] = "com.beldeza.root.TEST.RSA.cer";
            files[1] = "com.beldeza.root.TEST.BP.cer";
            files[2] = "com.beldeza.root.TEST.NIST.cer";
            files[3] = "com.beldeza.root.TEST.LEGACY.cer";
        }
        else //use the known Production certs from these filenames
        {
            logger.fine("setting CertHandler to Production root certificates using designated file names");
            files[0] = "com.beldeza.root.RSA.cer";
            files[1] = "com.beldeza.root.BP.cer";
            files[2] = "com.beldeza.root.NIST.cer";
            files[3] = "com.beldeza.root.LEGACY.cer";
        }
        
        for(String nextFile : files)
        {
            try
            {
                is = CertHandler.class.getClassLoader().getResourceAsStream(nextFile);
                
                // A name not found on the classpath yields null and is skipped without a log
                // message, so the result may hold fewer than four verifiers.
                if(is != null)
                {   
                    buffer = new ByteArrayOutputStream();
                    
                    // Reads in 5000-byte chunks until end of stream, so a file of any size is read
                    // whole. A 12000-byte file takes reads of 5000, 5000 and 2000 bytes.
                    byte[] data = new byte[5000];
                    
                    int nRead = is.read(data, 0, data.length);
                    
                    while (nRead != -1)
                    {
                        buffer.write(data, 0, nRead);
                        nRead = is.read(data, 0, data.length);
                    }
                    
                    buffer.flush();
    
                    byte[] asByteArray = buffer.toByteArray();
                    
                    result.add(this.createSIV(asByteArray));
                    
                    logger.finest(nextFile);
                    
                    is.close();
                }
            }
            catch(Exception e)
            {
                logger.log(Level.FINE, "problem reading a certificate from file " + nextFile, e);
            }
        }
        
        return result;
    }
    
    /**
    * Read in the well known certificates (for example Root, Audit etc) from the designated directory, and convert them into SignerInformationVerifier certificates for later searching.
    * @param directory of the files to read.
    * @return possibly empty collection of SignerInformationVerifier
    */
    @SuppressWarnings("resource")
    ArrayList<SignerInformationVerifier> getFiles(String directory)
    {
        URL url = null;	
        
        InputStream is;
        ByteArrayOutputStream buffer = null;
            
        ArrayList<SignerInformationVerifier> result = new ArrayList<SignerInformationVerifier>();
           
        url = ConfigManager.getInstance().getResource(directory);
        
        if(url == null)
        {    
            logger.finest("directory was not found: " + directory);
        }
        else
        {
            File fileArray[] = null;
            
            File dir = null;
            
            try
            {
                // File(URI) accepts only hierarchical file URIs. A directory resolved inside a jar
                // therefore throws IllegalArgumentException here, which is why the log message
                // below suggests loading roots by name.
                dir = new File(url.toURI());
                // listFiles returns null when the path is not a directory or cannot be read. Every
                // entry found is tried as a certificate, and entries that fail to parse are logged
                // and skipped.
                fileArray = dir.listFiles();
            
                if(fileArray != null)
                {
                    for(File nextFile : fileArray)
                    {
                        try
                        {
                            FileInputStream fileInputStream = new FileInputStream(nextFile);
         
                            is = new BufferedInputStream(fileInputStream);
                                    
                            buffer = new ByteArrayOutputStream();
                            
                            byte[] data = new byte[5000];
                            
                            int nRead = is.read(data, 0, data.length);
                            
                            while (nRead != -1)
                            {
                                buffer.write(data, 0, nRead);
                                nRead = is.read(data, 0, data.length);
                            }
                            
                            buffer.flush();
        
                            byte[] asByteArray = buffer.toByteArray();
                            
                            result.add(this.createSIV(asByteArray));
                            
                            logger.finest(nextFile.toString());

                            is.close();
                        }
                        catch(Exception e)
                        {
                            logger.log(Level.WARNING,"problem reading a certificate from file " + directory + " with path: " + dir.getAbsolutePath(), e);
                        }
                    }
                }
                else
                {
                    logger.finest("no files found in directory: " + directory);
                }
                
            }
            catch(IllegalArgumentException e)
            {
                logger.info("IllegalArgumentException prevented reading certificates from: " + directory + " Consider using configuration option ROOT_CERTS_BY_NAME");
            }
            catch (URISyntaxException e) 
            {
                logger.log(Level.FINEST, directory, e);
            }
        }
            
        return result;
    }
 
    /**
    * Validate that the child certificate was signed by the issuer certificate and that the path between them is acceptable.
    * @param issuer is the certificate we trust.
    * @param child is the certificate we want to check.
    */
    public static void checkIssuer(X509CertificateHolder issuer, X509CertificateHolder child) throws OperatorCreationException, CertException, TSPValidationException
    {
        if(issuer == null)
        {
            throw new TSPValidationException("issuer supplied is null");
        }
        
        // Requires a JCA provider registered under the name "BC".
        JcaX509ContentVerifierProviderBuilder vpb = new JcaX509ContentVerifierProviderBuilder().setProvider(BC);
        
        // The signature is checked first. The path check below verifies the issuer's signature
        // again as one of its rules.
        boolean isSigValid = child.isSignatureValid(vpb.build(issuer));
        
        if (!isSigValid)
        {
           throw new TSPValidationException("signature was not valid");
        }              
        
        //check to see if we trust the path
        checkIssuerPath(issuer, child);
    }
    
    /**
    * Validate the certificate path from the child certificate to the issuer certificate.
    * An unhandled critical extended key usage extension alone is tolerated.
    * @param issuer is the certificate we trust.
    * @param child is the certificate we want to check.
    */
    static void checkIssuerPath(X509CertificateHolder issuer, X509CertificateHolder child) throws TSPValidationException
    {
    
        if(issuer == null)
        {
            throw new TSPValidationException("issuer supplied is null");
        }
        
        // The path lists the child first and the trusted issuer last. It holds exactly these two
        // certificates and no intermediates.
        CertPath path = new CertPath(new X509CertificateHolder[] { child, issuer } );
        
        JcaX509ContentVerifierProviderBuilder vpb = new JcaX509ContentVerifierProviderBuilder().setProvider(BC);

        // These rules check that the issuer signed the child, that basic constraints let the
        // issuer act as a CA, and that key usage allows certificate signing.
        CertPathValidation[] validations = new CertPathValidation[] { new ParentCertIssuedValidation(vpb),
                                                                      new BasicConstraintsValidation(),
                                                                      new KeyUsageValidation() };
        CertPathValidationResult result = path.validate(validations);

        if (!result.isValid())
        {
            // inspect the result
            
            Set lookForException = result.getUnhandledCriticalExtensionOIDs();
            
            // A failed path is still accepted when no rule failed and the only unhandled critical
            // extension is extended key usage, which none of the three validations above
            // processes. For example, a timestamp certificate with a critical extended key usage
            // extension passes. Two unhandled critical extensions, or a failing rule index of 0 or
            // higher, throw.
            if (result.getFailingRuleIndex() >= 0 || lookForException == null || (lookForException.size() != 1 || !result.getUnhandledCriticalExtensionOIDs().contains(Extension.extendedKeyUsage)))
            {
                throw new TSPValidationException("CertPathValidationResult false " + result.toString());
            }
        }
    }
    
    /**
    * retrieve, if there is one, the matching certificate from the certificate store.
    * @param aStore is the certificate store to look in.
    * @param aTimeStamp is the timestamp token we are going to try and figure out who it came from with the partial certiicate information mixed with the hash algorithm.
    * @return an X509CertificateHolder if the signing certificate was found.
    */
    public static X509CertificateHolder findMatch(Store<X509CertificateHolder> aStore, TimeStampToken aTimeStamp)
    {
        // A null selector makes the store return all of its certificates.
        Collection<X509CertificateHolder> certs = aStore.getMatches(null); 
        return findMatch(certs, aTimeStamp);
    }
    
    /**
     * retrieve, if there is one, the matching certificate from the certificate list.
     * @param certs are the certificates to look in.
     * @param aTimeStamp is the timestamp token we are going to try and figure out who it came from with the partial certiicate information mixed with the hash algorithm.
     * @return an X509CertificateHolder if the signing certificate was found.
     */
     public static X509CertificateHolder findMatch(Collection<X509CertificateHolder> certs, TimeStampToken aTimeStamp)
     {
         // A token without a signing certificate attribute yields null here rather than an
         // exception.
         CertID certID = null;
         
         try
         {
             certID = getCertID(aTimeStamp);
         } 
         catch (TSPValidationException e) 
         {
             logger.log(Level.SEVERE, "",e);
             return null;
         }

         X509CertificateHolder goodCert = null;
         DigestCalculatorProvider digestCalculatorProvider = new BcDigestCalculatorProvider();
         X509CertificateHolder certHolder = null;
         Iterator<X509CertificateHolder> iter = certs.iterator();
         
         // The search stops at the first candidate that passes every check.
         while (iter.hasNext() && goodCert == null) 
         {
             certHolder = iter.next();
             DigestCalculator calc = null;
             
             try
             {
                 // A digest failure, such as an algorithm the provider cannot supply, ends the
                 // whole search with null instead of moving on to the next candidate.
                 calc = digestCalculatorProvider.get(certID.getHashAlgorithm());
                 OutputStream cOut = calc.getOutputStream();
                 cOut.write(certHolder.getEncoded());
                 cOut.close();
             } 
             catch (Exception e) 
             {
                 logger.log(Level.SEVERE, "", e);
                 return null;
             } 
 
             boolean problem = false;
             
             // The digest of the full encoded candidate, computed with the hash algorithm named in
             // the CertID, must equal the CertID hash. The comparison runs in constant time.
             if (!Arrays.constantTimeAreEqual(certID.getCertHash(), calc.getDigest())) 
             {
                 problem = true;
                 logger.finest("certificate hash does not match certID hash.");
             }
             
             // The issuer serial is optional in a CertID. When it is absent, a hash match alone
             // accepts the candidate.
             if (!problem && certID.getIssuerSerial() != null) 
             {
                 IssuerAndSerialNumber issuerSerial = new IssuerAndSerialNumber(certHolder.toASN1Structure());
                 
                 if (!certID.getIssuerSerial().getSerial().equals(issuerSerial.getSerialNumber())) 
                 {
                     problem = true;
                     logger.finest("certificate serial number does not match certID for signature.");
                 }
                 
                 if (!problem) 
                 {
                     GeneralName[] names = certID.getIssuerSerial().getIssuer().getNames();
                     boolean found = false;
 
                     // Only directoryName entries are compared. The candidate is rejected when
                     // none of them equals its issuer name.
                     for (int i = 0; i != names.length; i++) 
                     {
                         if (names[i].getTagNo() == GeneralName.directoryName 
                             && X500Name.getInstance(names[i].getName()).equals(X500Name.getInstance(issuerSerial.getName()))) 
                         {
                            found = true;
                            problem = false;
                         }
                     }
 
                     if (!found) 
                     {
                         problem = true;
                     }
                 }
             }
  
             if (!problem) 
             {
                 goodCert = certHolder;
             }
         }
         
        return goodCert;
     }
    
    /**
    * Returns a CertID from the TimeStampToken param.
    * @param aTimeStamp is the timestamp token to read the certificate from.
    * @return CertID
    */
    public static CertID getCertID(TimeStampToken aTimeStamp) throws TSPValidationException
    {
        AttributeTable aAttributeTable = aTimeStamp.getSignedAttributes();
        return getCertID(aAttributeTable);
    }
    
    /**
    * Read the signing certificate attribute and return a CertID
    * @param aAttributeTable against with the signing certificate attributes will be attempted
    * @return CertID
    * @throws TSPValidationException if these signing certificate attributes cannot be found.
    */
    public static CertID getCertID(AttributeTable aAttributeTable) throws TSPValidationException
    {
        SigningCertificate signCert = null;
        SigningCertificateV2 signCertV2 = null;
        Attribute attr = null;
        
        // The version 1 attribute is checked first, so when both are present the version 2
        // attribute is ignored. Only the first certificate ID in either list is used.
        attr = aAttributeTable.get(PKCSObjectIdentifiers.id_aa_signingCertificate);
    
        if(attr != null)
        {
            signCert = SigningCertificate.getInstance(attr.getAttrValues().getObjectAt(0));
            return new CertID(ESSCertID.getInstance(signCert.getCerts()[0]));
        }
        else
        {
            attr = aAttributeTable.get(PKCSObjectIdentifiers.id_aa_signingCertificateV2);
            
            if(attr != null)
            {
                signCertV2 = SigningCertificateV2.getInstance(attr.getAttrValues().getObjectAt(0));
                return new CertID(ESSCertIDv2.getInstance(signCertV2.getCerts()[0]));
            }
            else
            {
                throw new TSPValidationException("no signing certificate attribute found, time stamp invalid.");
            }
        }
    }
	
	/**
    * Return a SignerInformationVerifier from a byte array of a certificate
	* @param certificate encoded certificate
	* @return SignerInformationVerifier
	* @exception Exception if something goes wrong with the convertion.
    */
	static SignerInformationVerifier createSIV(byte[] certificate) throws Exception	
	{
		// Expects encoded certificate bytes. Input that does not parse as a certificate throws,
		// and the file loaders log it and skip it.
		X509CertificateHolder x509ch = new X509CertificateHolder(certificate);
		return createSIV(x509ch);
	}
	
	/**
    * Return a SignerInformationVerifier from an X509CertificateHolder
	* @param issuerCertificate X509CertificateHolder
	* @return SignerInformationVerifier
	* @exception Exception if something goes wrong with the convertion.
    */
	public static SignerInformationVerifier createSIV(X509CertificateHolder issuerCertificate) throws Exception	
	{
		JcaSimpleSignerInfoVerifierBuilder verifierBuilder = new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC);

		return verifierBuilder.build(issuerCertificate);
	}
	
	/**
	 * return the certificate from an array list whose subject matches the given name.
	 * @param targetCertificate is an X500Name we want to find. 
	 * @param issuerCertificateList holds a list of certificates to look through
	 * @return SignerInformationVerifier or null if not found.
	 */
	public static SignerInformationVerifier findMatchingCertificate(X500Name targetCertificate, ArrayList<SignerInformationVerifier> issuerCertificateList)
	{
	    X500Name subject  = null;
	    logger.finest("findMatchingCertificate: " + targetCertificate);
	    
		// Matching is by subject name only. With duplicate subjects the first in list order wins,
		// and an empty list gives null.
		for(SignerInformationVerifier aCandidateRootCert : issuerCertificateList)
		{
		    subject = aCandidateRootCert.getAssociatedCertificate().getSubject();
		    logger.finest("findMatchingCertificate candidate: " + subject);
		    
		    if(targetCertificate.equals(subject))
		    {
		        return aCandidateRootCert;
		    }
		}
		
		return null;
	}
	
	/**
	* Check to see if the timestamp token came from a signing certificate that can be trusted.
	* @param aTimeStampToken is a timestamp token we received and will try to prove is good.
	* @param passedCertHandler this cert handler represents a set of certificates we are going to trust to root CA from.
	* @return a certificate if it is good
	* @throws TSPValidationException if the time stamp is invalid, or this time stamp was signed by someone that we do not trust.
	*/
	public static X509CertificateHolder isGoodTimestamp(TimeStampToken aTimeStampToken, CertHandler passedCertHandler) throws TSPValidationException
	{
	    SignerInformationVerifier timestampCertificate = null;
	    SignerInformationVerifier auditCertificate = null;
	    SignerInformationVerifier rootCertificate = null;
		X500Name timestampCertificateIssuerName = null;
		Store<X509CertificateHolder> newStore = aTimeStampToken.getCertificates();
		Collection<X509CertificateHolder> certs = newStore.getMatches(null);

		// The loop does not stop at a match, so when several local certificates match the signer
		// ID the last one wins.
		for(SignerInformationVerifier aLocalTimestampCert : passedCertHandler.getTimestampCertificates())
		{
		    if(aTimeStampToken.getSID().match(aLocalTimestampCert.getAssociatedCertificate()))
		    {
		        timestampCertificate = aLocalTimestampCert;
		    }
		}
		
		// The token's own certificates are searched only when no locally loaded timestamp
		// certificate matched the signer ID. A token with no certificates and no local match
		// reaches the exception below.
		if(timestampCertificate == null && !certs.isEmpty())
		{
            X509CertificateHolder tsCert = null;
            
		    //try and see if we can't find the timestamp certificate that came with the timestamp token
            
		    try
		    {
		        tsCert = findMatch(certs, aTimeStampToken); //searches the certs included in the timestamp token and returns the one that signed this token
		        // When no token certificate matches, tsCert stays null and the exception below is
		        // thrown. Any exception while finding the certificate or building its verifier
		        // also clears tsCert, with the same result.
		        timestampCertificate = CertHandler.createSIV(tsCert);
		    }
		    catch(Exception e1)
		    {
		        logger.log(Level.WARNING, "", e1);
		        
		        tsCert = null;
		    }
		    
            if(tsCert == null)
            {
                throw new TSPValidationException("Failed to retreive the Timestamp Certificate that came with the timestamp");
            }
		}
		
		if(timestampCertificate == null)
		{
		    throw new TSPValidationException("Failed to acquire matching Timestamp certificate from local store");
		}
		
		//now we can search for a matching audit certificate
		
		timestampCertificateIssuerName = timestampCertificate.getAssociatedCertificate().getIssuer();
		// The audit certificate is chosen by subject name alone, as the one equal to the timestamp
		// certificate's issuer. That it really signed the timestamp certificate is proven only
		// later, by checkIssuer.
		auditCertificate = CertHandler.findMatchingCertificate(timestampCertificateIssuerName, passedCertHandler.getAuditCertificates());
		
		// As with the timestamp certificate, the token's certificates are searched only when no
		// local audit certificate matched by name.
		if(auditCertificate == null && !certs.isEmpty())
        {
            X509CertificateHolder auditCert = null;
            
            //try and see if we can't find an audit certifiate that came with the timestamp token
            
            try
            {
                auditCert = CertHandler.findMatchingCertificate(timestampCertificateIssuerName, certs); //searches the certs included in the timestamp token and returns the one that issued the timestamp certificate.
                
                if(auditCert != null)
                {
                    auditCertificate = CertHandler.createSIV(auditCert);
                }
            }
            catch(Exception e1)
            {
                logger.log(Level.WARNING, "", e1);
                
                auditCert = null;
            }
            
            if(auditCert == null)
            {
                StringBuffer sb = new StringBuffer("timestampCertificateIssuerName ");
                sb.append(timestampCertificateIssuerName).append(" certs: ").append(certs);
                
                logger.fine(sb.toString());
                
                throw new TSPValidationException("Failed to retreive the Audit Certificate that came with the timestamp");
            }
        }
		
		if(auditCertificate == null)
		{
		    throw new TSPValidationException("Failed to acquire matching Audit certificate");
		}
		
		// The root is looked up only in the locally loaded root list, never among the certificates
		// carried by the token. Every accepted chain therefore ends in a root this handler loaded,
		// and an empty root list makes every call fail here.
		rootCertificate = CertHandler.findMatchingCertificate(auditCertificate.getAssociatedCertificate().getIssuer(), passedCertHandler.getRootCertificates());
		
		if(rootCertificate == null)
		{
		    throw new TSPValidationException("Failed to acquire matching Root certificate");
		}
		
		//now we can attempt to use the timestamp certificate to verify the timestamp token 
		
        try
        {
            // The token signature is checked against the chosen timestamp certificate before any
            // chain check. Any Throwable, including runtime errors, becomes a
            // TSPValidationException.
            aTimeStampToken.validate(timestampCertificate);
        }
        catch(Throwable e)
        {
            logger.log(Level.FINE, e.getLocalizedMessage(), e);
            
            throw new TSPValidationException("Timestamp received but timestamp certificate failed to verify against timestamp certificate");
        }
        
        // The links are checked in order: timestamp certificate to audit certificate, then audit
        // certificate to root. Each link checks the signature and the two-certificate path.
        try
        {
            //now see if we can link the timestamp signing certificate to the audit certificate
            
            try
            {
                //see if we can build a cert chain between the timestamp cert and the (CA) audit certificate
                CertHandler.checkIssuer(auditCertificate.getAssociatedCertificate(), timestampCertificate.getAssociatedCertificate()); 
            }
            catch(TSPValidationException e)
            {
                logger.log(Level.FINE, e.getLocalizedMessage(), e);
                
                throw new TSPValidationException("Timestamp received but timestamp certificate failed to verify against included audit certificate");
            }
            
            //now see if we can link the audit certificate to the root CA certificate
            
            try
            {
                //see if we can build a cert chain between the audit cert and the root CA certificate
                CertHandler.checkIssuer(rootCertificate.getAssociatedCertificate(), auditCertificate.getAssociatedCertificate()); 
            }
            catch(TSPValidationException e)
            {
                logger.log(Level.FINE, e.getLocalizedMessage(), e);
                
                throw new TSPValidationException("Timestamp received but audit certificate failed to verify against root CA certificate");
            }
            
            // The returned certificate may have come from the token rather than the local store,
            // when no local timestamp certificate matched.
            return timestampCertificate.getAssociatedCertificate();
        }
        catch(TSPException e)
        {
            String comment = "Unable to process the received timestamp when attempting to verify it";
            
            logger.log(Level.FINE, comment, e);
            
            throw new TSPValidationException(comment);
        }
        catch(Exception e)
        {
            String comment = "An exception occured in this toolkit while attempting to verify a received timestamp: " + e.getMessage();
            
            logger.log(Level.SEVERE, comment, e);
            
            throw new TSPValidationException(comment);
        }
	}
	
	 /**
     * return the certificate from a collection whose subject matches the given name.
     * @param targetCertificate is an X500Name we want to find. 
     * @param certs holds the certificates to look through
     * @return X509CertificateHolder or null if not found.
     */
	
	private static X509CertificateHolder findMatchingCertificate(X500Name targetCertificate, Collection<X509CertificateHolder> certs)
	{
	    X500Name subject  = null;

        Iterator<X509CertificateHolder> iterator = certs.iterator();
        X509CertificateHolder cert = null;
        
		// Same rule as the list version: the first certificate whose subject equals the name is
		// returned, otherwise null.
		while(iterator.hasNext())
		{
		    cert = iterator.next();
		    subject = cert.getSubject();
		    logger.finest("findMatchingCertificate candidate: " + subject);
		    
		    if(targetCertificate.equals(subject))
		    {
		        return cert;
		    }
		}
		
		return null;
	}
	
}
