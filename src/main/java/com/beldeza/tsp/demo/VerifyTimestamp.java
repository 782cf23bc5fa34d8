package com.beldeza.tsp.demo;

import com.beldeza.tsp.CertHandler;
import com.beldeza.tsp.TSAservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.logging.Logger;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import org.bouncycastle.tsp.TSPValidationException;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;
import org.bouncycastle.tsp.cms.CMSTimeStampedData;
import org.bouncycastle.tsp.cms.CMSTimeStampedDataGenerator;
import org.bouncycastle.tsp.cms.ImprintDigestInvalidException;
import org.bouncycastle.util.encoders.Hex;

/**
 * Demo and test of timestamp verification in 3161 format
 */
public class VerifyTimestamp {
	private static Logger logger= Logger.getLogger(VerifyTimestamp.class.getName());
	/**
	 * SimpleDateFormat is not thread-safe. This shared instance is used only from main.
	 */
	private static SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss zzz");
	public TSAservice theTSAservice=new TSAservice();
	static { 
		// GMT keeps the printed time independent of the host time zone.
		dateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT")); 
	}
	


	/**
	 * @param args Normally one or two filenames, the first of which must be
	 * the timestamp itself, the second optional argument is the content that was timestamped
	 * @see CMSTimeStampedData
	 * @see VerifyTimestamp
	 * @see com.beldeza.tsp.demo.CreateTimestamp CreateTimestamp
	 */
	public static void main(String[] args) {
		try {
			int argc = args.length;
			if (argc < 1) {
				System.out.println("Please enter the name of timestamp to be verified, and optionally the file it protects.");
				System.out.println("  The timestamp name needs to be the full path or, if just the name,");
				System.out.println("  will assume the current directory.");
				System.out.println("The demo will verify your timestamp, and provide the timestamp 'time'");
				System.out.println("  of the protected file you indicated.");
				System.exit(1);
			}
			logger.fine("BeldeZa Java Toolkit version: ");
			logger.fine(TSAservice.VERSION);
			logger.fine(
					" Java Version: " + System.getProperty("java.version") + " from " + System.getProperty("java.vendor"));
			logger.fine("user.dir: " + System.getProperty("user.dir"));

			int bouncyCastleIsLoaded = Security.addProvider(new BouncyCastleProvider());
			if (bouncyCastleIsLoaded==-1){
				logger.warning("BouncyCastleProvider addProvider maybe problem, got: " + String.valueOf(bouncyCastleIsLoaded));
			} else {
				logger.fine("BouncyCastleProvider addProvider at: " + String.valueOf(bouncyCastleIsLoaded));
			}
			String timestampname=null;
			String protectedfilename=null;
			if (argc == 2) {
				// whichever argument ends in .p7s is taken as the timestamp
				String parm2ending=args[1].length()>=4 ? args[1].substring(args[1].length()-4, args[1].length()) : args[1];
				if (parm2ending.equalsIgnoreCase(".p7s")) {
					timestampname=args[1];
					protectedfilename=args[0];
				} else {
					timestampname=args[0];
					protectedfilename=args[1];
				}
			} else {
				timestampname=args[0];
			}
			FileInputStream theTimestampAsRFC3161 = null;
			File theTimestampFile=new File(timestampname);
			
	        try {
				theTimestampAsRFC3161 = new FileInputStream(theTimestampFile);
			} catch (IOException e) {
				System.out.println("Failure because unable to read the timestamp file: "+timestampname);
				System.out.println(e);
				System.exit(1);
			}
	        // Reads the file as CMS SignedData, the form CreateTimestamp writes.
	        CMSSignedData aGenericCMSSignedData=new CMSSignedData(theTimestampAsRFC3161);
	        
	        // Throws if the signed content is not a timestamp token.
	        TimeStampToken aTimestamp=new TimeStampToken(aGenericCMSSignedData);
	        
	        
	        FileInputStream theProtectedData = null;
	        File theProtectedFile=null;
	        if (protectedfilename != null) {
	        	theProtectedFile=new File(protectedfilename);
		        try {
					theProtectedData = new FileInputStream(theProtectedFile);
				} catch (IOException e) {
					System.out.println("Failure because unable to read the protected file: "+protectedfilename);
					System.out.println(e);
					System.exit(1);
				}
		        
	        }
	        
	        VerifyTimestamp verifyUtility=new VerifyTimestamp();
	        // Any trust or hash failure throws into the outer handler and exits with 1. So the
	        // output below appears only for a timestamp that passed. Without a protected file only
	        // trust is checked.
	        verifyUtility.validate(aTimestamp, theProtectedData);

	        TimeStampTokenInfo theSignedPayload=aTimestamp.getTimeStampInfo();
	        
			// The algorithm is printed as a dotted OID, for example 2.16.840.1.101.3.4.2.3 for
			// SHA-512.
			String HashAlgorithm=theSignedPayload.getHashAlgorithm().getAlgorithm().toString();
			String HashValue=new String(Hex.encode(theSignedPayload.getMessageImprintDigest()));
			
			String protectionTime = theSignedPayload.getGenTime().toString();

			// Date.toString uses the local zone. The next line prints the same instant in GMT.
			System.out.println(protectionTime);
	        System.out.print(dateFormatGmt.format(theSignedPayload.getGenTime()));
	        System.out.println(" Protected hash ("+HashAlgorithm+"): "+HashValue);
					
			System.exit(0);
		} catch (Exception exception) {
			System.out.println("Unexpected exception in processing");
			System.out.println(exception);
			exception.printStackTrace();
			System.out.println("details: "+exception.getMessage());
			System.exit(1);
		}
	}
	    /**
	     * Provide various module level tests of the timestamp
	     * @param cmsTimeStampedData The timestamp to be tested
		 * @see CMSTimeStampedData
	     * @see VerifyTimestamp
	     * @throws OperatorCreationException
	     * @throws IOException
	     * @throws CMSException
	     * @throws ImprintDigestInvalidException
	     */
		public static void testValidateAllTokens(
				CMSTimeStampedData cmsTimeStampedData)
				throws OperatorCreationException, IOException, CMSException,
				ImprintDigestInvalidException
		{
			DigestCalculatorProvider digestCalculatorProvider = new BcDigestCalculatorProvider();
			// The imprint is recomputed with the digest algorithm named in the timestamped data.
			DigestCalculator imprintCalculator = cmsTimeStampedData.getMessageImprintDigestCalculator(
					digestCalculatorProvider);
	
			// The whole content is held in memory and written once.
			imprintCalculator.getOutputStream().write(cmsTimeStampedData.getContent());

			byte[]                dig = imprintCalculator.getDigest();

	
			TimeStampToken[] tokens = cmsTimeStampedData.getTimeStampTokens();
			for (int i =0; i < tokens.length; i++)
			{
				// Throws ImprintDigestInvalidException if a token's imprint differs from the
				// recomputed digest.
				cmsTimeStampedData.validate(digestCalculatorProvider, dig, tokens[i]);
			}
		}
	    /**
	     * Check that the timestamp is signed by a trusted timestamp certificate
	     * (see CertHandler), then create the cmsTimeStampedData and 
		 * validate the timestamp for hash value 
		 * by calling testValidateAllTokens(cmsTimeStampedData)
	     * @param aTimestamp The timestamp to be tested
	     * @param theProtectedData The data which is said to have 
	     * 		been protected by the timestamp
		 * @see CMSTimeStampedData
	     * @see VerifyTimestamp
	     * @throws OperatorCreationException
	     * @throws IOException
	     * @throws CMSException
	     * @throws ImprintDigestInvalidException
	     * @throws TSPValidationException if the timestamp is not signed by a trusted certificate
	     */
		public void validate(TimeStampToken aTimestamp, FileInputStream theProtectedData)
				throws CMSException, OperatorCreationException, IOException,
				ImprintDigestInvalidException, TSPValidationException {
			// Trust is checked before the content is read and hashed, so an untrusted token fails
			// without hashing.
			CertHandler.isGoodTimestamp(aTimestamp, CertHandler.getInstance());
			validateDigestValue(aTimestamp, theProtectedData);
		}
		/**
		 * Cycle through all just the digest values.
		 * @param aTimestamp	TimeStampToken object
		 * @param theProtectedData Original data to be timestamped
		 * @throws IOException 
		 * @throws OperatorCreationException 
		 * @throws CMSException 
		 * @throws ImprintDigestInvalidException 
		 * @see VerifyTimestamp
		 */
		public void validateDigestValue(TimeStampToken aTimestamp, FileInputStream theProtectedData) throws CMSException, OperatorCreationException, IOException, ImprintDigestInvalidException {
			CMSTimeStampedDataGenerator aUtility=new CMSTimeStampedDataGenerator();
			CMSTimeStampedData aCMSTimeStampedData=null;
			// With no protected data the hash check is skipped silently. The result then rests on
			// the trust check alone.
			if (theProtectedData!=null){
				// Reads the protected stream and wraps it with the token, so the digest can be
				// compared.
				aCMSTimeStampedData=aUtility.generate(aTimestamp,theProtectedData);
				VerifyTimestamp.testValidateAllTokens(aCMSTimeStampedData);
			}
			
		}

}
