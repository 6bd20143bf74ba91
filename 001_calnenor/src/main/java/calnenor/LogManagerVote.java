/*
 * The script's own vote log: each line is appended to log/calnenor.log, under the server's working
 * folder, with its time and level.
 */
package calnenor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class LogManagerVote
{
	/**
	 * Created eagerly when the class loads, so every caller of getInstance shares this one object
	 * and its lock.
	 */
	private static final LogManagerVote INSTANCE = new LogManagerVote();
	/**
	 * A relative path, so the log folder is resolved against the process's working folder at each
	 * write.
	 */
	private static final Path LOG_FILE = Paths.get("log", "calnenor.log");
	private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	public static LogManagerVote getInstance()
	{
		return INSTANCE;
	}

	public void info(String message)
	{
		write("INFO", message);
	}

	public void error(String message)
	{
		write("ERROR", message);
	}

	/**
	 * Synchronized so lines from the scheduled run and other callers of this instance don't
	 * interleave. Each call opens, appends to and closes the file, so no handle stays open between
	 * writes.
	 */
	private synchronized void write(String level, String message)
	{
		try
		{
			// The CREATE option makes the file but not a missing log folder, so the folder is made
			// first; this does nothing when it already exists.
			Files.createDirectories(LOG_FILE.getParent());
			Files.writeString(LOG_FILE, "[" + LocalDateTime.now().format(TIME_FORMAT) + "] " + level + " " + message + System.lineSeparator(), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		}
		catch (IOException e)
		{
			// The failure is printed and swallowed, so a log that can't be written never stops the
			// vote run that was logging.
			e.printStackTrace();
		}
	}
}
