/*
 * Loads settings once into a static Properties object shared by every instance. It first reads
 * application.properties from the classpath, then an external file whose path comes from the
 * property properties.filename.external. Entries in the external file replace those with the same
 * key.
 */
package com.solverix.ftpreports.config;

import com.solverix.ftpreports.exceptions.ResourceReleaseException;
import com.solverix.ftpreports.util.UtilityManager;
import com.solverix.hale.EmailDestinations;
import com.solverix.hale.Hale;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertiesConfig {
	private static Logger LOG = LoggerFactory.getLogger(PropertiesConfig.class);
	
	private static Properties PROP = new Properties();
	
	private static boolean loaded = false;
	
	public PropertiesConfig() throws ResourceReleaseException{
		// loaded becomes true even when loading failed, because loadProperties catches its own
		// errors, so later instances do not retry.
		if(!loaded){
			loadProperties();
			loaded = true;
		}
	}
	
	private void loadProperties() throws ResourceReleaseException{
		InputStream input = null;
		
		try {
			input = getClass().getClassLoader().getResourceAsStream("application.properties");

			PROP.load(input);
			// The classpath stream is closed before the variable is reused; the finally block
			// closes only the external file's stream.
			UtilityManager.close(input);
			
			//Load the external properties file named in application.properties.
			input = new FileInputStream(PROP.getProperty("properties.filename.external"));
			
			PROP.load(input);

		} catch (Exception e) {
			new Hale(EmailDestinations.APPSUPPORT, getClass().getName(), "loadProperties", e);
			LOG.error("{}", e.toString());
		}finally{
			UtilityManager.close(input);
		}
	}

	public Properties getProperties(){
		return PROP;
	}
}
