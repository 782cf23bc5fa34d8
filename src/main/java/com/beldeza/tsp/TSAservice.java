package com.beldeza.tsp;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.util.encoders.Base64;

/**
 * Provides "front door" connectivity to the timestamp service.
 * <p>
 * Simply create this class and then use it to create a {@link com.beldeza.tsp.TsRequest request} ,
 * take the {@link com.beldeza.tsp.TsRequest request} and submit it to be timestamped which gives
 * you a {@link com.beldeza.tsp.TsResponse response} which you use for validation etc.
 */
public class TSAservice {

    private static Logger logger = Logger.getLogger(TSAservice.class.getName());     // Logging by class name

    // public policy identifiers - other policy identifiers are also used
    /**
     * Policy value referring to timestamps that are based on RSA 2048
     * bit for the timestamp signing key. (1.3.6.1.4.1.8291.2)
     */
    public static final ASN1ObjectIdentifier POLICY_RSA2048 = new ASN1ObjectIdentifier("1.3.6.1.4.1.8291.2");
    /**
     * Policy value referring to timestamps that are based on RSA 4096
     * bit for the timestamp signing key. (1.3.6.1.4.1.8291.3)
     */
    public static final ASN1ObjectIdentifier POLICY_RSA4096 = new ASN1ObjectIdentifier("1.3.6.1.4.1.8291.3");
    /**
     * Policy value referring to timestamps that are based on NIST P-256
     * for the timestamp signing key. (1.3.6.1.4.1.8291.4)
     */
    public static final ASN1ObjectIdentifier POLICY_NIST256 = new ASN1ObjectIdentifier("1.3.6.1.4.1.8291.4");
    /**
     * Policy value referring to timestamps that are based on NIST P-521
     * for the timestamp signing key. (1.3.6.1.4.1.8291.5)
     */
    public static final ASN1ObjectIdentifier POLICY_NIST521 = new ASN1ObjectIdentifier("1.3.6.1.4.1.8291.5");
    /**
     * Policy value referring to timestamps that are based on BP-256
     * for the timestamp signing key. (1.3.6.1.4.1.8291.6)
     */
    public static final ASN1ObjectIdentifier POLICY_BP256 = new ASN1ObjectIdentifier("1.3.6.1.4.1.8291.6");
    /**
     * Policy value referring to timestamps that are based on BP-512
     * for the timestamp signing key. (1.3.6.1.4.1.8291.7)
     */
    public static final ASN1ObjectIdentifier POLICY_BP512 = new ASN1ObjectIdentifier("1.3.6.1.4.1.8291.7");

    /**
     * Identifies the creator of this code.
     */
    public static final String COPYRIGHT_BELDEZA = "Copyright \u00a9 2015-2021 Example Vendor";
    /**
     * Provides the version of the toolkit framework as a whole (this version of the code).
     */
    public static final String VERSION = "4.6";

    /**
     * Null until setConfiguration completes. Read through getConfiguration so it can be loaded
     * lazily.
     */
    protected Properties ACTIVE_PROPERTIES;

    /**
     * A single shared instance returned by the getTimestamp overloads that catch exceptions.
     */
    private static TsResponse badConfigurationFailure = new TsResponse("Toolkit is configured improperly. Review the log data and correct the configuration.");

    // TSA subdomain lists keyed by "allTSAs", "activeTSAs" and "inactiveTSAs"
    protected HashMap<String, ArrayList<String>> targetTSAs = new HashMap<String, ArrayList<String>>();

    /** Constructs a ready to use service object, with a configuration coming from the supplied packaged
     * {@link com.beldeza.tsp.ConfigManager} and {@link ConfigManager#getDefaultProperties() defaults}.  The
     * methods {@link #getTimestamp(TsRequest)}, {@link #getTimestamp(TsRequest, String, String)} or
     * {@link #getTimestamp(TsRequest, String, String, PrintStream)} (through simplifications of those methods) may
     * be used to obtain a timestamp.  The classes {@link TsRequest} and {@link TsResponse} may be used to help in
     * building a request and handling the response.     */
    public TSAservice() {
        logger.finest("enter TSAservice()");
        ConfigManager cm = ConfigManager.getInstance();

        Properties config = new Properties();
        config.putAll(ConfigManager.getDefaultProperties());
        // putAll overwrites existing keys, so entries loaded later win. Here resource values
        // replace built-in defaults.
        config.putAll(cm.getResourceProperties());      // the order here is important, default, FIRST.
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("TSAservice() config: " + withoutSecrets(config).toString());
        }
        try {
            // Failure is only logged. If ACTIVE_PROPERTIES stays null, getConfiguration tries to
            // load the configuration again on first use.
            setConfiguration(config);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Example Vendor timestamp service initialization error", e);
        }
    }

    /**
     * Identifies the configuration to use when obtaining timestamps.
     * @param config TSA server target information
     * @throws IOException  if the configuration cannot be applied.
     */
    public TSAservice(Properties config) throws IOException {
        logger.finest("enter TSAservice(Properties)");
        setConfiguration(config);
    }

    /**
     * Provides the currently loaded properties. The initial values come from the definition or set
     * was provided by the {@link ConfigManager}. Other values are system defaults.
     * However, any calls to {@link #setConfiguration(Properties)} will overide these property values.<br><br>
     * This is an advanced feature: this method should be called only after configuring the object to use the
     * desired system.
     * @return the object's current set of properties.
     */
    public Properties getConfiguration() {
        // normal behavior should be from the configuation set at creation; but if not, then
        // we need to try to load them.
        if (ACTIVE_PROPERTIES == null) {
            // Locks the same monitor as setConfiguration, so a lazy load cannot interleave with an
            // explicit reconfiguration.
            synchronized (ConfigManager.class) {
                if (ACTIVE_PROPERTIES == null) {
                    ConfigManager cm = ConfigManager.getInstance();

                    Properties config = new Properties();
                    config.putAll(ConfigManager.getDefaultProperties());
                    config.putAll(cm.getResourceProperties());      // the order here is important, default, FIRST.
                    try {
                        setConfiguration(config);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Bad configuration provided, unable to proceed.", e);
                    }
                }
            }
        }
        return ACTIVE_PROPERTIES;
    }

    /**
     * Provides run-time configuration of the object. The values in the supplied properties will be merged with the
     * {@link ConfigManager#getDefaultProperties() defaults} and used for the service. Note that property values
     * identified in the supplied parameter will replace defaults.<br><br>
     * The following properties impact {@link #getTimestamp(TsRequest)} and related methods:<br>
     * <ul>
     *     <li>com.beldeza.http.User
     *     <li>com.beldeza.http.Password
     *     <li>com.beldeza.http.DelegationModifier
     *     <li>com.beldeza.http.RoundRobin
     *     <li>com.beldeza.pki.Test.Untrusted
     *     <li>com.beldeza.http.UseTLS
     *     <li>com.beldeza.http.ConnectionTimeout
     * </ul>
     * @param newDefault provides any custom settings.
     * @throws IOException if the configuration cannot be applied.
     */
    public void setConfiguration(Properties newDefault) throws IOException {
        logger.finest("enter setConfiguration(Properties)");
        synchronized (ConfigManager.class) {
            Properties config = new Properties();
            config.putAll(ConfigManager.getDefaultProperties());    // this is the builtin default, within the code
            // The same rule applies here: supplied values replace built-in defaults key by key.
            config.putAll(newDefault);     // the order here is important, built in default, customization second.

            // Any value containing "TEST" or "TRUE", in any case, is normalised to "true" so that
            // parseBoolean below reads it as true. For example, "untrusted-test" becomes "true".
            // Other values are left as they are and parse as false.
            if ((config.getProperty("com.beldeza.pki.Test.Untrusted") != null) &&
                    ((config.getProperty("com.beldeza.pki.Test.Untrusted").toUpperCase().contains("TEST")) ||
                    (config.getProperty("com.beldeza.pki.Test.Untrusted").toUpperCase().contains("TRUE")))) {
                config.setProperty("com.beldeza.pki.Test.Untrusted", "true");
                logger.warning("Initializing for untrusted TEST systems - will create invalid, untrusted, TEST timestamps.");
            }

            // The Basic credential is precomputed only for a non-empty user. For example, user "a"
            // with password "b" encodes "a:b" as "YTpi".
            if (config.getProperty("com.beldeza.http.User") != null && config.getProperty("com.beldeza.http.User").length() != 0) {
                String authString = config.getProperty("com.beldeza.http.User") + ":" + config.getProperty("com.beldeza.http.Password");
                config.put("com.beldeza.http.Authentication", Base64.toBase64String(authString.getBytes()));
            }

            // update the CertHandler
            String boolAsString = (String) config.get("com.beldeza.pki.Test.Untrusted");
            Boolean untrusted = Boolean.parseBoolean(boolAsString);
            boolAsString = (String) config.get("com.beldeza.name.root.certs");
            Boolean rootCertsByName = Boolean.parseBoolean(boolAsString);
            // A missing property parses as false for both flags.
            CertHandler.getInstance().setTestUntrusted(untrusted, rootCertsByName);

            // set the subsystems themselves - the order should be "active" first!
            ArrayList<String> allTSAs = new ArrayList<String>();
            ArrayList<String> activeTSAs = new ArrayList<String>();
            ArrayList<String> inactiveTSAs = new ArrayList<String>();

            // load the test or production TSAs defined here in this class
            if (Boolean.parseBoolean((String) config.get("com.beldeza.pki.Test.Untrusted"))) {
                // In test mode TLS is forced off whatever the caller configured.
                if (Boolean.parseBoolean((String) config.get("com.beldeza.http.UseTLS"))) {
                    config.setProperty("com.beldeza.http.UseTLS", "false"); // override
                    logger.info("TLS cannot be used with the test systems, your configuration is being overridden.");
                }
                // Active servers are listed first. tsatest3 is known in "all" but starts inactive,
                // so it is tried only in the fallback pass.
                allTSAs.add("tsatest");
                activeTSAs.add("tsatest"); // test location

                allTSAs.add("tsatest1");
                activeTSAs.add("tsatest1"); // test location - active

                allTSAs.add("tsatest2");
                activeTSAs.add("tsatest2"); // test location - active

                allTSAs.add("tsatest3");
                inactiveTSAs.add("tsatest3");
            } else {
                allTSAs.add("tsa");
                activeTSAs.add("tsa"); // production location

                allTSAs.add("tsa1");
                activeTSAs.add("tsa1"); // production location - active

                allTSAs.add("tsa2");
                activeTSAs.add("tsa2"); // production location - active
            }

            HashMap<String, ArrayList<String>> TargetTSAs = new HashMap<String, ArrayList<String>>();
            TargetTSAs.put("allTSAs", allTSAs);
            TargetTSAs.put("activeTSAs", activeTSAs);
            TargetTSAs.put("inactiveTSAs", inactiveTSAs);

            // publish the new TSA lists
            targetTSAs = TargetTSAs;

            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("setConfiguration config: " + withoutSecrets(config).toString());
            }

            // Assigned last, so getConfiguration keeps seeing null until CertHandler and the TSA
            // lists have been updated.
            this.ACTIVE_PROPERTIES = config;
        }
    }

    // copy of the configuration without credentials, for logging
    private static Properties withoutSecrets(Properties config) {
        // Works on a copy so that removing credentials for logging never touches the live
        // configuration.
        Properties loggable = new Properties();
        loggable.putAll(config);
        loggable.remove("com.beldeza.http.Password");
        loggable.remove("com.beldeza.http.Authentication");
        return loggable;
    }

    /** Retrieves a timestamp using the supplied request, also using the supplied credentials and returning
     * the response.  This uses the timestamp service as a web service, using the object's loading time configuration
     * and the supplied credentials and request.
     * @param request a timestamp request (prepared using {@link TsRequest}.
     * @param user the UserID to use.
     * @param password the PAssword to use.
     * @param reporter not used.
     * @return the timestamp response
     * @throws java.io.IOException
     */
    @Deprecated
    TsResponse getTimestamp(TsRequest request, String user, String password, PrintStream reporter) throws IOException {
        // The reporter argument is ignored.
        return retrieveTimestamp(request, user, password);
    }

    /** Retrieves a timestamp using the supplied request, also using the supplied credentials and returning
     * the response.  This uses the timestamp service as a web service, using the object's loading time configuration
     * and the supplied credentials and request.
     * @param request a timestamp request (prepared using {@link TsRequest}.
     * @param user the UserID to use.
     * @param password the PAssword to use.
     * @return the timestamp response
     * @throws java.io.IOException
     */
    public TsResponse getTimestamp(TsRequest request, String user, String password) throws IOException {
        return getTimestamp(request, user, password, null);
    }

    /** Retrieves a timestamp using the supplied request and returning
     * the response.  This uses the timestamp service as a web service, using the object's loading time configuration.
     *
     * @param request a timestamp request (prepared using {@link TsRequest}.
     * @return the timestamp response
     */
    public TsResponse getTimestamp(TsRequest request) {
        try {
            return getTimestamp(request, null, null, null);
        } catch (Exception e) {
            // Any exception, including IOException, yields the one shared static failure response,
            // so every caller gets the same object.
            return badConfigurationFailure;
        }
    }

    TsResponse getTimestamp(TsRequest request, PrintStream reporter) {
        try {
            return getTimestamp(request, null, null, reporter);
        } catch (Exception e) {
            return badConfigurationFailure;
        }
    }

    /**
     * Sets the list of TSAs that will be contacted when retrieving timestamps, providing developers and
     * admins with end to end control over handling when TSA servers are down.<br>
     * This should be done BEFORE any attempts use the TSAservice to get a timestamp; but it can be
     * called later or multiple times ( though a best practice will stipulate that you call this at most
     * once after the initial construction).
     * @param tsaSubdomains provides a list of the servers by their subdomains: example tsa, tsa1, tsa2 or
     *                      tsatest, tsatest1, tsatest2.
     */
    public void setTSAs(ArrayList<String> tsaSubdomains) {
        // The given list object serves as both "all" and "active" and is not copied, so later
        // changes by the caller show through. retrieveTimestamp copies it before reordering.
        HashMap<String, ArrayList<String>> TargetTSAs = new HashMap<String, ArrayList<String>>();
        TargetTSAs.put("allTSAs", tsaSubdomains);
        TargetTSAs.put("activeTSAs", tsaSubdomains);
        TargetTSAs.put("inactiveTSAs", new ArrayList<String>());
        targetTSAs = TargetTSAs;
    }

    /**
     * Returns the subdomains of the TSA servers presently used by this server - either
     * at the time of construction or if set by a call to
     * {@link #setTSAs(ArrayList) set.}
     * @return the list of servers.
     */
    public ArrayList<String> getTSAs() {
        // Returns the held list itself, not a copy.
        return this.targetTSAs.get("allTSAs");
    }

    /**
     * An empty string means the response has a valid form. Otherwise it holds the TSPException
     * message.
     */
    static String validateForm(TsResponse response) {
        String problem = "";
        try {
            response.validateForm();
        } catch (TSPException tspe) {
            problem = tspe.getMessage();
        }
        return problem;
    }

    final TsResponse retrieveTimestamp(TsRequest request, String user, String password) throws IOException {
        TsResponse response = new TsResponse(request);

        String httpAuthentication = null;

        // An explicit user replaces the configured credentials even when the password is null.
        // With no user, the configured Authentication value may be null, which selects the
        // "ipauth" path.
        if (user != null) {
            String authString = user + ":" + password;
            httpAuthentication = Base64.toBase64String(authString.getBytes());
            response.user = user;
        } else {
            httpAuthentication = this.getConfiguration().getProperty("com.beldeza.http.Authentication");
            response.user = this.getConfiguration().getProperty("com.beldeza.http.User");
        }

        // work from a local copy of the TSA list in case other threads change it
        ArrayList<String> allTSAs = new ArrayList<String>(this.targetTSAs.get("allTSAs"));
        ArrayList<String> activeTSAs = new ArrayList<String>(this.targetTSAs.get("activeTSAs"));
        ArrayList<String> inactiveTSAs = new ArrayList<String>(this.targetTSAs.get("inactiveTSAs"));

        ArrayList<String> triedTSAs = new ArrayList<String>();

        // check for an empty active list and reset if needed
        if (activeTSAs.isEmpty()) {
            logger.finest("Active list has run empty, revert to the original \"all\" list");
            activeTSAs = new ArrayList<String>(allTSAs);
            inactiveTSAs = new ArrayList<String>();
        }

        // check for case where there is only 1 active, but there are inactive.  Take the first inactive and put
        // it in position 2 of the "active" list
        if (activeTSAs.size() == 1 && ! inactiveTSAs.isEmpty()) {
            activeTSAs.add(inactiveTSAs.get(0));
            inactiveTSAs.remove(0);
        }

        // check for a round robin situation. This moves the first element to the end.
        if (Boolean.parseBoolean((String) this.ACTIVE_PROPERTIES.get("com.beldeza.http.RoundRobin"))) {
            activeTSAs.add(activeTSAs.get(0));
            activeTSAs.remove(0);
        }

        // try each active TSA in turn, moving failed ones to the inactive list
        while ((activeTSAs.isEmpty() == false) && (validateForm(response).length() > 0)) {
            String targetTSA = activeTSAs.get(0);
            retrieveTimestampHTTP(targetTSA, response, httpAuthentication);

            triedTSAs.add(targetTSA);

            if (validateForm(response).length() > 0) {
                //remove on fail
                logger.finest("remove " + targetTSA);
                activeTSAs.remove(targetTSA);
                inactiveTSAs.add(targetTSA);
            }
        }

        // failed to get a timestamp, but we have untried inactive ones in the list, give them a try
        if ((validateForm(response).length() > 0) && (response.getResponseCode() < 400 || response.getResponseCode() >= 500)) {
            logger.fine("failed to get a timestamp, let's give one more try");

            // Removing from the list being iterated is only allowed because the loop breaks right
            // after it; carrying on would throw ConcurrentModificationException.
            for(String thisTSA : inactiveTSAs) {
                if (! triedTSAs.contains(thisTSA)) {
                    retrieveTimestampHTTP(thisTSA, response, httpAuthentication);
                    triedTSAs.add(thisTSA);
                    if (validateForm(response).length() <= 0) {
                        activeTSAs.add(thisTSA);
                        inactiveTSAs.remove(thisTSA);
                        break;
                    }
                }
            }
        }

        // Evaluated once so the status message and the list update below agree.
        boolean hadValidationProblem = validateForm(response).length() > 0;

        // if a failure and the statusString is not specific, then try to be helpful in whatever details that we can.
        if (hadValidationProblem && Utility.isEmpty(response.getStatusString())) {
            // A code of 0 means no attempt got a response code, either because the timeout handler
            // reset it to 0 or because it was never set.
            if (response.getResponseCode() == 0) {
                logger.fine("The default value for response code is 0, meaning unable to connect");
                response.setStatusString("Unable to contact any of " + triedTSAs.size() + " TSAs " + triedTSAs.toString());
            } else {
                // A non-zero code means at least one attempt was made, so the last element exists.
                // For example, tried [tsa1, tsa2, tsa] gives "Contacted tsa and 2 others ...".
                response.setStatusString("Contacted " + triedTSAs.get(triedTSAs.size()-1) + " and " +
                        (triedTSAs.size() - 1) + " others but an unusual failure occured with HTTP response code " +
                        response.getResponseCode() + " " + triedTSAs.toString());
            }
        }

        if (hadValidationProblem) {
            // If we tried and failed then we will try with a clean slate,
            // retrieving the original, preset default targets.
            // If our attempts were successful with a subset of servers, then we will persist our memory
            // of only that limited subset for subsequent requests.
            logger.fine("we failed to get a timestamp try reset list");
            // After a total failure, setTSAs makes every server active again and empties the
            // inactive list for the next request.
            this.setTSAs(this.targetTSAs.get("allTSAs"));
        } else {
            HashMap<String, ArrayList<String>> revisedSetOfTSAs = new HashMap<String, ArrayList<String>>();
            revisedSetOfTSAs.put("allTSAs", this.targetTSAs.get("allTSAs"));  // always unchanged
            revisedSetOfTSAs.put("activeTSAs", activeTSAs);
            revisedSetOfTSAs.put("inactiveTSAs", inactiveTSAs);
            // On success the reordered active and inactive lists are kept, so later requests start
            // with servers that answered. The "all" list is carried over unchanged.
            targetTSAs = revisedSetOfTSAs;
        }

        return response;
    }

    /*
     * if a timestamp has been collected it is set into the aTsResponse.
     */
    private void retrieveTimestampHTTP(String tsaSubdomain, TsResponse aTsResponse, String httpAuthentication) {
        HttpURLConnection connection = null;

        try {

            // UseTLS is re-read for every attempt, so reconfiguration takes effect on the next
            // request.
            String protocol = ((Boolean.parseBoolean((String) this.getConfiguration().get("com.beldeza.http.UseTLS"))) ? "https://" : "http://");

            StringWriter sw = new StringWriter();
            sw.append(protocol).append(tsaSubdomain).append(".tsa-service.example/");


            // The delegation path segment is added only when a delegatee is set and the modifier
            // is non-empty. It comes before "account/" and "ipauth".
            if ((aTsResponse.getRequest().getDelegatee() != null)) {
                Object tempObject = this.getConfiguration().get("com.beldeza.http.DelegationModifier");
                if (tempObject != null) {
                    String tempString = (String)tempObject;
                    if (tempString.length() > 0) {
                        sw.append((String) this.getConfiguration().get("com.beldeza.http.DelegationModifier")).append("/");
                    }
                }
            }

            // development hosts get an "account/" path
            if (tsaSubdomain.indexOf("local") >= 0 && tsaSubdomain.indexOf("account") < 0) {
                logger.fine("did special development add account");
                sw.append("account/");
            }

            // without credentials the request is authenticated by IP address
            if (httpAuthentication == null)
                sw.append("ipauth");

            String urlAsString = sw.toString();
            URL url = new URL(urlAsString);

            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("preparing to contact: " + urlAsString);
            }

            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/timestamp-query");

            // optional connection timeout
            Object asObject = this.getConfiguration().get("com.beldeza.http.ConnectionTimeout");
            // The value is taken as milliseconds, as setConnectTimeout expects. A value of 0, or
            // one that cannot be parsed, leaves the connection's default.
            if (asObject != null) {
                int timeout = 0;
                try {
                    timeout = Integer.parseInt((String)asObject);
                } catch (Exception e) {
                    logger.warning("could not understand timeout: " + asObject);
                }
                if (timeout != 0) {
                    connection.setConnectTimeout(timeout);
                }
            }

            if (httpAuthentication != null)
                connection.setRequestProperty("Authorization", "Basic " + httpAuthentication);

            //if present then delegatee will ALSO apply given username
            if (aTsResponse.getRequest().getDelegatee() != null) {
                connection.addRequestProperty("delegatee", aTsResponse.getRequest().getDelegatee());
            }

            //the filename (no path) to be sent to the TSA
            if (aTsResponse.getRequest().getFilename() != null) {
                connection.addRequestProperty("filename", aTsResponse.getRequest().getFilename());
            }

            // Encoded before the headers are written, because Content-Length needs the exact byte
            // count.
            byte[] encodedRequest = aTsResponse.getRequest().toBCObject().getEncoded();

            connection.setRequestProperty("Content-Length", Integer.toString(encodedRequest.length));

            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            // guarded for performance improvement.
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("Attempting to contact " + url.toString() + " " + connection.toString() + " to retrieve a timestamp.");
            }

            // The body must be fully written and closed before getResponseCode reads the reply.
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());

            wr.write(encodedRequest);

            wr.flush();
            wr.close();

            int responseCode = connection.getResponseCode(); // this sends the request;
            aTsResponse.setResponseCode(responseCode);

            // A 401 reply leaves the timestamp unset, so the form stays invalid and the loop moves
            // on.
            if (responseCode == 401) {
                // Authentication failures are not parsed because the page content is not a valid time stamp.
                aTsResponse.setStatusString("Authentication problem, confirm your UserID and Password");
            } else {
                // timestamp responses are encoded in a binary format
                TimeStampResponse response = null;
                try {
                    // If parsing fails, for example because getInputStream throws on an error
                    // status, response stays null and setTimestamp below receives null.
                    response = new TimeStampResponse(connection.getInputStream());
                } catch (Exception e) {
                    logger.log(Level.FINEST, "", e);
                }

                // The Failure-Reason header takes precedence over the parsed failInfo.
                if (connection.getHeaderField("Failure-Reason") != null) {
                    // this is our most accurate information source, it is most likely set when there is a problem
                    aTsResponse.setStatusString(connection.getHeaderField("Failure-Reason"));
                } else if ((response != null) && (response.getFailInfo() != null)) {
                    aTsResponse.setStatusString(response.getFailInfo().toString());
                }

                aTsResponse.setTimestamp(response);
                aTsResponse.setOriginOfTimestamp(connection.getHeaderField("Source-TSA"));     // debugging help

                // guarded for performance improvement.
                if (logger.isLoggable(Level.FINER)) {
                    logger.finer(aTsResponse.toString());
                }
            }

        } catch (SocketTimeoutException ste) {
            // A timeout resets the code to 0 so the summary reports "Unable to contact". Other
            // exceptions leave the code from the previous attempt in place.
            aTsResponse.setResponseCode(0);
        } catch (Exception e) {
            logger.log(Level.FINER, tsaSubdomain, e);
        } finally {
            if (connection != null) {
                // Runs on every path, including after exceptions.
                connection.disconnect();
            }
        }
    }

    @Override
    public String toString() {
        Properties aConfig = this.getConfiguration();
        StringBuffer sb = new StringBuffer();
        if (aConfig != null) {
            sb.append("account: ");
            sb.append(aConfig.getProperty("com.beldeza.http.User", "null"));
            sb.append(" password: ");
            sb.append(Utility.stringGetFirstPortion(aConfig.getProperty("com.beldeza.http.Password", "null"), 4) + "...");
        }
        ArrayList<String> theTSAs = targetTSAs.get("allTSAs");
        if (theTSAs != null) {
            sb.append(" to servers named: ");
            for (int i = 0; i < theTSAs.size(); i++) {
                sb.append(theTSAs.get(i));
                sb.append(" ");
            }
        } else {
            sb.append("NULL server list");
        }
        return sb.toString();
    }
}
