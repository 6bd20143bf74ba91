/*
 * Stand-in for the game server's Config: only its loader of a properties file. A missing or
 * unreadable file prints an error and gives empty settings, so the callers' defaults apply.
 */
package l2.gameserver;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import l2.commons.configuration.ExProperties;

public class Config
{
	public static ExProperties load(String fileName)
	{
		ExProperties properties = new ExProperties();
		try (Reader reader = Files.newBufferedReader(Paths.get(fileName), StandardCharsets.UTF_8))
		{
			properties.load(reader);
		}
		catch (IOException e)
		{
			System.err.println("Error while loading " + fileName + ": " + e);
		}
		return properties;
	}
}
