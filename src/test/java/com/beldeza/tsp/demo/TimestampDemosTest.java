/*
 * Drives the CreateTimestamp and VerifyTimestamp demos against a local TSA. A token must cover the
 * SHA-512 of the given content and be requested with the file name in a header. Once encoded and
 * parsed back, a token must verify only against the file it protects. A certificate-less token
 * from a signer not held locally must be refused even when no content is given.
 */
package com.beldeza.tsp.demo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.security.Security;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TSPValidationException;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.cms.ImprintDigestInvalidException;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.beldeza.tsp.TSAservice;
import com.beldeza.tsp.TsRequest;

import tsa.TsaStub;

public class TimestampDemosTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startTsa() throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(TsaStub.start(0)));
	}

	@Test
	public void timestampsTheSha512OfAFileUnderItsName() throws Exception {
		byte[] content = "notes to be protected".getBytes("UTF-8");
		TimeStampToken token = new CreateTimestamp().getTimeStamp(new ByteArrayInputStream(content), "notes.txt");
		Assert.assertArrayEquals(MessageDigest.getInstance("SHA-512").digest(content), token.getTimeStampInfo().getMessageImprintDigest());
		// The TSA logs the filename header and the status, so a line ending in filename=notes.txt
		// -> 200 shows that the name was sent and the request succeeded.
		Assert.assertTrue(TsaStub.lastRequest(), TsaStub.lastRequest().endsWith("filename=notes.txt -> 200"));
	}

	@Test
	public void verifiesASavedTimestampOnlyAgainstItsFile() throws Exception {
		File notes = file("notes.txt", "notes to be protected");
		FileInputStream in = new FileInputStream(notes);
		TimeStampToken created = new CreateTimestamp().getTimeStamp(in, notes.getName());
		in.close();
		// saved and read back as the demos do
		TimeStampToken token = new TimeStampToken(new CMSSignedData(created.toCMSSignedData().toASN1Structure().getEncoded("DL")));
		VerifyTimestamp verifier = new VerifyTimestamp();
		verifier.validate(token, new FileInputStream(notes));
		try {
			// Different content gives a different SHA-512, which validate reports as
			// ImprintDigestInvalidException with this message.
			verifier.validate(token, new FileInputStream(file("other.txt", "other notes")));
			Assert.fail("another file's content was accepted");
		} catch (ImprintDigestInvalidException expected) {
			Assert.assertEquals("hash calculated is different from MessageImprintDigest found in TimeStampToken", expected.getMessage());
		}
		// a timestamp whose signer is not known here, given without the file it protects
		TimeStampToken unknownSigner = new TSAservice().getTimestamp(new TsRequest(new byte[64], NISTObjectIdentifiers.id_sha512, false)).getTimeStampResponse().getTimeStampToken();
		try {
			// Even with null content, validate must check the signer. This token carries no
			// certificates and its TSA certificate is not held locally, which produces this
			// message.
			verifier.validate(unknownSigner, null);
			Assert.fail("a timestamp was accepted without checking who signed it");
		} catch (TSPValidationException expected) {
			Assert.assertEquals("Failed to acquire matching Timestamp certificate from local store", expected.getMessage());
		}
	}

	/**
	 * Writes UTF-8 text to a new file in the per-test temporary folder, which the TemporaryFolder
	 * rule deletes after each test.
	 */
	private File file(String name, String content) throws Exception {
		File file = folder.newFile(name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(content.getBytes("UTF-8"));
		out.close();
		return file;
	}
}
