/*
 * Stand-in for the game server's settings class: a Properties that also reads booleans and ints,
 * giving the default when a key is absent.
 */
package l2.commons.configuration;

import java.util.Properties;

public class ExProperties extends Properties
{
	public boolean getProperty(String name, boolean defaultValue)
	{
		String value = getProperty(name);
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	public int getProperty(String name, int defaultValue)
	{
		String value = getProperty(name);
		return value == null ? defaultValue : Integer.parseInt(value.trim());
	}
}
