package com.beldeza.tsp;

import com.beldeza.util.Constants;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A singleton class that will load the appropriate configuration for the user. Once it is loaded, its properties will be available to every TSP instance running in the JVM.
 * This can get values of properties found in resource and complain if they cannot be found. 
 */
public final class ConfigManager {

    private static Logger logger = Logger.getLogger(ConfigManager.class.getName());

    private static ConfigManager conf;

    private Properties resourceProperties;

    Properties getResourceProperties() {
        return resourceProperties;
    }

    private static final Properties DEFAULT_PROPERTIES = new Properties();

    static {
        // connection timeout in milliseconds
        DEFAULT_PROPERTIES.put("com.beldeza.http.ConnectionTimeout", "5000");

        // whether or not the client uses a round robin approach looking for an online timestamp authority
        DEFAULT_PROPERTIES.put("com.beldeza.http.RoundRobin", "false");

        // whether or not the client uses TLS
        DEFAULT_PROPERTIES.put("com.beldeza.http.UseTLS", "true");

        // whether to use the test certificates instead of the production ones
        DEFAULT_PROPERTIES.put("com.beldeza.pki.Test.Untrusted", "false");

        // modifier for delegated HTTP requests
        DEFAULT_PROPERTIES.put("com.beldeza.http.DelegationModifier", "");
        
        // If this is set the library will search via hard coded name for well known root certs.
        DEFAULT_PROPERTIES.put("com.beldeza.name.root.certs", "false");
    }

    private ConfigManager() 
    {
        if (logger.isLoggable(Level.FINE)) 
        {
            logger.fine("Load initial configuration from " + Constants.DEFAULT_CONFIGURATION_FILE);
        }

        URL aURL = getResource(Constants.DEFAULT_CONFIGURATION_FILE);
        
        if (aURL != null) 
        {
            try 
            {
                resourceProperties = new Properties();

                InputStream inputStream = new BufferedInputStream(aURL.openStream());

                resourceProperties.load(inputStream);
                
                logger.fine("resourceProperties: " + resourceProperties.toString());
            }
            catch (FileNotFoundException e)
            {
                //a missing configuration file is not fatal
                logger.log(Level.INFO, "did not find a configuration file here, but continued: " + e.getMessage());
            }
            catch (IOException e) 
            {
                //again, do not let this be a big deal
                logger.log(Level.INFO, "did not load a configuration look here: "+ Constants.DEFAULT_CONFIGURATION_FILE, e);
            }
        }
        else
        {
            logger.warning("did not find Constants.DEFAULT_CONFIGURATION_FILE: " + Constants.DEFAULT_CONFIGURATION_FILE);
        }
    }

    public URL getResource(String resource) 
    {
        if (logger.isLoggable(Level.FINE)) 
        {
            logger.fine("getResource " + resource);
        }

        // Let's first try with the Thread Context Loader.
        logger.fine("Try with the Thread Context Loader. ");

        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

        if (classLoader != null) 
        {
            URL url = classLoader.getResource(resource);

            if (url != null) 
            {
                // the resource can be found with the ThreadContextLoader
                return url;
            }
        }

        // Let's now try with the classloader that loaded this class.
        logger.fine("Let's now try with the classloader that loaded this class. ");

        classLoader = getClass().getClassLoader();

        if (classLoader != null) 
        {
            URL url = classLoader.getResource(resource);

            if (url != null) 
            {
                // the resource can be found with the classloader that loaded this class
                return url;
            }
        }
        // Let's now try with the getResource that loaded this class.
        logger.fine("Let's now try with the getResource that loaded this class. ");

        URL url = getClass().getResource(resource);

        if (url != null) 
        {
            // the resource can be found relative to this class
            return url;
        }

        // Let's now try with the user.dir
        String resourcePlus = System.getProperty("user.dir") + File.separator + resource;

        if (logger.isLoggable(Level.FINE)) 
        {
            logger.fine("Let's now try with the user.dir at: " + resourcePlus);
        }

        File file = new File(resourcePlus);

        try 
        {
            if (file != null) 
            {
                url = file.toURI().toURL();

                if (url != null) 
                {
                    // resolved relative to the working directory
                    return url;
                }
            }
        } 
        catch (MalformedURLException e) 
        {
            logger.log(Level.FINEST, resourcePlus, e);
        }

        logger.fine("Last ditch attempt. Get the resource from the classpath.");
        return ClassLoader.getSystemResource(resource);
    }

    public static ConfigManager getInstance() {
        synchronized (ConfigManager.class) {
            if (conf == null) {
                conf = new ConfigManager();
            }
        }
        return conf;
    }

    /**
     * Returns the default TSP properties.
     *
     * @return a copy of default TSP properties.
     */
    public static Properties getDefaultProperties() {
        // Make a copy this can be modified.
        Properties aPropertiesCopy = new Properties();
        aPropertiesCopy.putAll(DEFAULT_PROPERTIES);
        return aPropertiesCopy;
    }
}
