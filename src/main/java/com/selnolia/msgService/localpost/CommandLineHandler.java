/*
 * Maps single-letter command-line flags to named properties, using the "commandline.properties"
 * resource. The resource gives each flag a property name ("<c>.property"), may mark it as taking
 * no value ("<c>.standalone") and may describe it ("<c>.description"). getInstance loads the
 * resource once into a shared instance. Parsing and help text then read the same Properties, which
 * setCommandLineArgumentProperties can replace.
 */
package com.selnolia.msgService.localpost;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class CommandLineHandler {
	public static final Logger LOGGER = Logger.getLogger(CommandLineHandler.class);

	private static CommandLineHandler instance = null;

	public static synchronized CommandLineHandler getInstance() throws IOException {
		if (instance == null) {
			Properties configurerProperties = new Properties();
			// The relative name resolves in this class's package; if the resource is absent the
			// handler still gets empty properties, so every flag then fails as unknown.
			InputStream configurerPropStream = CommandLineHandler.class.getResourceAsStream("commandline.properties");
			if (configurerPropStream != null) {
				configurerProperties.load(configurerPropStream);
				configurerPropStream.close();
			} else {
				LOGGER.error("commandline.properties not found. Unable to configure command line handler.");
			}
			instance = new CommandLineHandler();
			instance.setCommandLineArgumentProperties(configurerProperties);
		}
		
		return instance;
	}
	
	private Properties commandLineArgumentProperties = new Properties();

	public Map<String, String> parseCommandLineArgs(String[] args) {
		Map<String, String> result = new HashMap<String, String>();
		int index = 0;
		while (index < args.length) {
			String arg = args[index++];
			// Length is checked before the dash so charAt(1) is valid; "" and "-" are rejected.
			if (arg.length() < 2)
				throw new IllegalArgumentException("Syntax error at \"" + arg + "\"");
			char prefix = arg.charAt(0);
			char command = arg.charAt(1);
			String remainder = null;
			if (arg.length() > 2)
				remainder = arg.substring(2);
	
			if (prefix != '-') {
				throw new IllegalArgumentException("Syntax error at \"" + arg + "\"");
			}

			String propertyName = getCommandLinePropertyName(command);
			String standalone = (String) commandLineArgumentProperties.get(command + ".standalone");
			// Standalone flags can be bundled: with a and b mapped, "-ab" sets both to "true", and
			// later letters are not checked for their own standalone setting.
			if (standalone != null && Boolean.valueOf(standalone)) {
				result.put(propertyName, "true");
				// add the rest of them as standalone
				if (remainder != null) {
					for (int i = 0; i < remainder.length(); i++) {
						command = remainder.charAt(i);
						propertyName = getCommandLinePropertyName(command);
						result.put(propertyName, "true");
					}
				}
			} else {
				// The value may be attached ("-fout.txt" gives "out.txt") or be the next argument;
				// a trailing flag with no value maps to null, and a repeated flag keeps its last
				// value.
				String valueString = remainder;
				if (valueString == null && index < args.length)
					valueString = args[index++];

				result.put(propertyName, valueString);
			}
		}
		return result;
	}

	String getCommandLinePropertyName(char command) {
		String propertyName = commandLineArgumentProperties.getProperty(command + ".property");
		if (propertyName == null)
			throw new IllegalArgumentException("Unknown command line argument: " + command);
		return propertyName;
	}

	public Properties getCommandLineArgumentProperties() {
		return commandLineArgumentProperties;
	}

	public void setCommandLineArgumentProperties(Properties commandLineArgumentProperties) {
		this.commandLineArgumentProperties = commandLineArgumentProperties;
	}
	
	public String getCommandLineHelp() {
		StringBuffer buf = new StringBuffer();

		if (commandLineArgumentProperties != null) {
			// Sorting the keys lists help lines in flag order, each as "    -c: description".
			Set<String> keys = new TreeSet<String>(commandLineArgumentProperties.stringPropertyNames());
			for (String key : keys) {
				if (key.endsWith(".description")) {
					buf.append("    -");
					buf.append(key.substring(0, key.lastIndexOf(".description")));
					buf.append(": ");
					buf.append(commandLineArgumentProperties.get(key));
					buf.append("\n");
				}
			}
		}
		
		return buf.toString();
	}
}
