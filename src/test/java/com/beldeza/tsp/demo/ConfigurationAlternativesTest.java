/*
 * Inherits CreateTimestamp's test methods so that JUnit runs them after this class's setup has
 * registered Bouncy Castle and pointed the JVM's HTTP proxy at a local TSA.
 */
package com.beldeza.tsp.demo;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;

import tsa.TsaStub;

/**
 * Runs CreateTimestamp's own testConfigurationAlternatives against the stand-in TSA.
 */
public class ConfigurationAlternativesTest extends CreateTimestamp {
	@BeforeClass
	public static void startTsa() throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(TsaStub.start(0)));
	}
}
