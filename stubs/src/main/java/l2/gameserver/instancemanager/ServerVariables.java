/*
 * Stand-in for the game server's server variables, held in memory for the life of the process.
 */
package l2.gameserver.instancemanager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServerVariables
{
	private static final Map<String, String> VARIABLES = new ConcurrentHashMap<>();

	public static String getString(String name, String defaultValue)
	{
		return VARIABLES.getOrDefault(name, defaultValue);
	}

	public static void set(String name, String value)
	{
		VARIABLES.put(name, value);
	}
}
