/*
 * Hashes a file with SHA-512, asks the TSA service for a timestamp token on that digest, and saves
 * the token as encoded CMS signed data next to the file. main checks arguments, registers the
 * BouncyCastle provider, opens the input, picks an output name that won't overwrite an existing
 * file, then calls getTimeStamp and writes what it returns. getTimeStamp streams the input into
 * the digest, builds a TsRequest, and returns the token only when the response passes
 * isGoodResponse. The JUnit test exercises TSAservice configuration: defaults, a replaced
 * Properties set, and per-call alternate credentials.
 */
package com.beldeza.tsp.demo;

import com.beldeza.tsp.ConfigManager;
import com.beldeza.tsp.TSAservice;
import com.beldeza.tsp.TsRequest;
import com.beldeza.tsp.TsResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.Assert;
import org.junit.Test;

/**
 * getTimeStamp uses the instance field theTSAservice, which is set when the instance is
 * constructed; the test method builds its own services instead.
 */
public class CreateTimestamp {
	private static Logger logger= Logger.getLogger(CreateTimestamp.class.getName());


	/**
	 * Demo and test of obtaining a timestamp token, including saving it out in 3161 format
	 * @see TimeStampToken
	 * @see com.beldeza.tsp.demo.VerifyTimestamp VerifyTimestamp
	 */
		public static void main(String[] args) {
			try {
				int argc = args.length;
				// The output name is an optional second argument; with no arguments the usage is
				// printed and the program exits with status 1.
				if (argc < 1) {
					System.out.println("Please enter the name of the file to be timestamped.");
					System.out.println("  The filename needs to be the full path or if just the name");
					System.out.println("  will assume the current directory.");
					System.out.println("The demo will calculate the SHA-512 hash of your file and then");
					System.out.println("  request a timestamp for that hash value.");
					System.exit(1);
				}
				logger.fine("BeldeZa Java Toolkit version: ");
				logger.fine(TSAservice.VERSION);
				logger.fine(
						" Java Version: " + System.getProperty("java.version") + " from " + System.getProperty("java.vendor"));
				logger.fine("user.dir: " + System.getProperty("user.dir"));
	
				// Security.addProvider returns -1 when a provider of that name is already
				// installed, otherwise its position; either way processing continues.
				int bouncyCastleIsLoaded = Security.addProvider(new BouncyCastleProvider());
				if (bouncyCastleIsLoaded==-1){
					logger.warning("BouncyCastleProvider addProvider maybe problem, got: " + String.valueOf(bouncyCastleIsLoaded));
				} else {
					logger.fine("BouncyCastleProvider addProvider at: " + String.valueOf(bouncyCastleIsLoaded));
				}
				String filename=args[0];
				FileInputStream fis = null;
				File theInputFile=new File(filename);
				
		        try {
					fis = new FileInputStream(theInputFile);
				} catch (IOException e) {
					System.out.println("Failure because unable to read file to be protected, "+filename);
					System.out.println(e);
					System.exit(1);
				}
		        FileOutputStream out = null;
		        String outFileName=null;
		        // Only exactly two arguments pick the output name; any other count falls back to
		        // the input name plus ".p7s", e.g. "report.pdf" becomes "report.pdf.p7s".
		        if (argc == 2) {
		        	outFileName=args[1];
		        } else {
		        	outFileName=filename+".p7s";
		        }
		        File theOutputFile=new File(outFileName);
				File theUseOutputFile=theOutputFile;
				if (theUseOutputFile.exists()){
					// don't overwrite an existing file, pick a new name in the same directory
					theUseOutputFile=new File(theOutputFile.getAbsolutePath());
					// The absolute path ensures getParentFile is not null for a bare name, so the
					// temporary file lands in the same directory; createTempFile adds a unique
					// part between prefix and suffix, e.g. "report.pdf" plus digits plus ".p7s",
					// and throws for a prefix under three characters, which the outer catch
					// reports.
					theUseOutputFile=File.createTempFile(theInputFile.getName(), ".p7s", theUseOutputFile.getParentFile());
				}
	
				CreateTimestamp createUtility=new CreateTimestamp();

				TimeStampToken aTimeStampJavaObject=createUtility.getTimeStamp(fis,theInputFile.getName());
				// A null token means getTimeStamp already printed why it failed.
				fis.close();
				if (aTimeStampJavaObject==null){
					System.exit(1);
				}
				// "DL" encodes the CMS SignedData with definite lengths, the form VerifyTimestamp
				// reads back through CMSSignedData and TimeStampToken.
				byte[] encoded3161timestamp=aTimeStampJavaObject.toCMSSignedData().toASN1Structure().getEncoded("DL");
	
				try {
					out = new FileOutputStream(theUseOutputFile);
				} catch (FileNotFoundException e) {
					System.out.println("Failure because unable to save returned timestamp");
					System.out.println(e);
					System.exit(1);
				}
				try {
					out.write(encoded3161timestamp);
					out.close();
					System.out.println("Succesful. Timestamp saved as "+theUseOutputFile.getName());
					System.exit(0);
					} catch (IOException e) {
						System.out.println("Failure because unable to write returned timestamp");
						System.out.println(e);
						System.exit(1);
					}
			} catch (Exception exception) {
				// Any exception not handled above, such as a failed temp file creation or a TSA
				// transport error, ends here with exit status 1.
				System.out.println("Unexpected exception in processing");
				System.out.println(exception);
				exception.printStackTrace();
				System.out.println("details: "+exception.getMessage());
				System.exit(1);
			}
		}

	/**
	 * Updates all loggers (including the one set for com.beldeza)
	 * to log at trace level if something interesting happens
	 * @see CreateTimestamp
	 */
	static void enableLogging() {         
	        // Get the top Logger 
	        Logger topLogger = java.util.logging.Logger.getLogger("");
	        // Root handlers filter by their own level, so both the handlers and the "com.beldeza"
	        // logger must be lowered for FINEST records to appear.
	        for ( Handler handler : topLogger.getHandlers() ) {
	            handler.setLevel( Level.FINEST );
	        }
			Logger theLogger = Logger.getLogger("com.beldeza");
			theLogger.setLevel(Level.FINEST);
	    }
		/**
		 * Request a timestamp from the TSA service
		 * @param toBeTimeStamped The InputStream to be timestamped  
		 * @param filename The name of the file being timestamped
		 * @return The requested timestamp object, if one was available
		 * @throws IOException If an unexpected error occurs concerning the TsRequest transaction
		 * @see com.beldeza.tsp.TSAservice#getTimestamp(TsRequest) TSAservice.getTimestamp
		 */
		public TimeStampToken getTimeStamp(InputStream toBeTimeStamped,String filename) throws IOException{
			MessageDigest md=null;
			try {
				md = MessageDigest.getInstance("SHA-512");
			} catch (NoSuchAlgorithmException e) {
				System.out.println("Failure because unable to intialize SHA-512 digester");
				System.out.println(e);
				return null;
			}

			// Reading in 8192-byte blocks keeps memory fixed for large files; only nread bytes of
			// each block are digested because the last read is usually partial, and read returns
			// -1 at end of stream.
			byte[] dataBytes = new byte[8192];
			int nread=0;
			while ((nread = toBeTimeStamped.read(dataBytes)) != -1) {
			  md.update(dataBytes, 0, nread);
			}
			byte[] mdbytes = md.digest();
			logger.fine("This is the current configuration: ");
			logger.fine(theTSAservice.toString());

			// The 64-byte SHA-512 digest is sent with the SHA-512 object identifier so the TSA
			// records which algorithm produced the imprint.
			TsRequest request = new TsRequest(mdbytes, NISTObjectIdentifiers.id_sha512);
			request.setFilename(filename);
			TsResponse response = theTSAservice.getTimestamp(request);

			// isGoodResponse checks form and signer trust once and caches the result; on failure
			// the status string carries the reason printed below.
			if (response.isGoodResponse()){
				System.out.println("Timestamp retrieved from common name: "+response.getOriginOfTimestamp());
				return response.getTimeStampResponse().getTimeStampToken();
			} else {
				System.out.println("Failure because "+response.getStatusString());
				return null;
			}
	
			}
		@Test
		public void testConfigurationAlternatives() {
			try {
				TsResponse response=null;
	            // The imprint is a 64-byte array, matching the SHA-512 digest length, with the
	            // object identifier passed as a dotted string.
	            TsRequest request = new TsRequest(new byte[64], NISTObjectIdentifiers.id_sha512.getId());
				TSAservice theTSAservice = new TSAservice();
				Assert.assertTrue("expected to find the default value of 5000", theTSAservice.getConfiguration().getProperty("com.beldeza.http.ConnectionTimeout","").equals("5000"));

				String readUser=theTSAservice.getConfiguration().getProperty("com.beldeza.http.User","");
				String readPassword=theTSAservice.getConfiguration().getProperty("com.beldeza.http.Password","");
				Assert.assertFalse("did not find user ID in com.beldeza.properties", readUser.equals("") || readPassword.equals(""));

				response = theTSAservice.getTimestamp(request);
				Assert.assertTrue("did not return a valid timestamp because: "+response.getStatusString(), response.isGoodResponse());
				
				theTSAservice=new TSAservice();
				Assert.assertTrue("default was set to false", theTSAservice.getConfiguration().getProperty("com.beldeza.http.RoundRobin","").equals("false"));
				// would take a regular 'properties' object here as well, as ConfigManager.getDefaultProperties() is just a Properties object
				Properties mySpecialConfigs=new Properties();
				// Copying the defaults first keeps every other property, so the new configuration
				// differs only in the three entries put below.
				mySpecialConfigs.putAll(ConfigManager.getDefaultProperties());
				mySpecialConfigs.put("com.beldeza.http.RoundRobin", "true");
				mySpecialConfigs.put("com.beldeza.name.root.certs","true");
				mySpecialConfigs.put("com.beldeza.pki.Test.Untrusted","true");
				theTSAservice.setConfiguration(mySpecialConfigs);
				response = theTSAservice.getTimestamp(request);
				Assert.assertTrue("did not return a valid timestamp because: "+response.getStatusString(), response.isGoodResponse());
				// test if default was changed		
				Assert.assertTrue("changed the value", theTSAservice.getConfiguration().getProperty("com.beldeza.http.RoundRobin","").equals("true"));

				// A fresh service is used so the configuration set on the previous one does not
				// carry over to this check.
				theTSAservice=new TSAservice();
				String preExistingConfigUser=theTSAservice.getConfiguration().getProperty("com.beldeza.http.User","");
				Assert.assertFalse("configuration problem, these need to be different for this test", preExistingConfigUser.equals(alternateUserID));
				// The credentials apply to this call only; the following plain getTimestamp call
				// must report the configured user again.
				response = theTSAservice.getTimestamp(request,alternateUserID,alternatePassword);
				Assert.assertTrue("response was for user not as expected", response.getUser().equals(alternateUserID));
				// verify switched back
				response = theTSAservice.getTimestamp(request);
				Assert.assertTrue("did not return a valid timestamp because: "+response.getStatusString(), response.isGoodResponse());
				Assert.assertTrue("response was for user not as expected", response.getUser().equals(preExistingConfigUser));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		/**
		 * The test requires this user to differ from the configured one, as asserted before the
		 * alternate request.
		 */
		public String alternateUserID="aUserID";
		public String alternatePassword="thePassword";
		public TSAservice theTSAservice=new TSAservice();
}
