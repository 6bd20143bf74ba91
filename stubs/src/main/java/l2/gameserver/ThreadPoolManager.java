/*
 * Stand-in for the game server's thread pool: one scheduler thread, not a daemon, so a loaded
 * script's scheduled work keeps the process alive as the server does.
 */
package l2.gameserver;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ThreadPoolManager
{
	private static final ThreadPoolManager INSTANCE = new ThreadPoolManager();

	private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

	public static ThreadPoolManager getInstance()
	{
		return INSTANCE;
	}

	public ScheduledFuture<?> scheduleAtFixedRate(Runnable task, long initialDelay, long period)
	{
		return scheduler.scheduleAtFixedRate(task, initialDelay, period, TimeUnit.MILLISECONDS);
	}
}
