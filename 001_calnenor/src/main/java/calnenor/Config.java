/*
 * Holds the vote settings as static fields that loadSettings fills from
 * config/calnenor.properties, and the other classes read those fields directly, so loadSettings
 * must run before any polling starts.
 */
package calnenor;

import l2.commons.configuration.ExProperties;

public class Config
{
	public static String API_URL_TEMPLATE = "https://api.calnenor.com/api/votes/server/%s/votes/today";
	public static String API_KEY;
	public static int SERVER_ID;

	public static int POLLING_DELAY_MILLIS;

	public static String[] CalneNorRewardItemId;
	public static boolean CalneNorRewardItemRandom;
	public static boolean ALLOW_MULTIPLE_REWARDS;

	public static boolean ENABLE_CHECK_IP;
	public static boolean ENABLE_CHECK_HWID;

	public static void loadSettings()
	{
		ExProperties properties = l2.gameserver.Config.load("config/calnenor.properties");

		API_KEY = properties.getProperty("ApiKey", "YOUR_API_KEY");
		ALLOW_MULTIPLE_REWARDS = properties.getProperty("ALLOW_MULTIPLE_REWARDS", true);
		API_URL_TEMPLATE = properties.getProperty("API_URL_TEMPLATE", "https://api.calnenor.com/api/votes/server/%s/votes/today");
		SERVER_ID = properties.getProperty("ServerId", 159);
		// The reward list is split on ";" into "id:count" entries, and grantReward later splits
		// each entry on ":"; the default value gives two entries, "57:1" and "4037:1".
		CalneNorRewardItemId = properties.getProperty("L2VoteRewardItemId", "57:1;4037:1").split(";");
		CalneNorRewardItemRandom = properties.getProperty("L2VoteRewardItemRandom", false);
		// The configured minutes are multiplied by 60000, so the field holds milliseconds; the
		// default of 1 becomes 60000.
		POLLING_DELAY_MILLIS = properties.getProperty("POLLING_DELAY_MINUTES", 1) * 1000 * 60;

		ENABLE_CHECK_IP = properties.getProperty("EnableCheckIp", false);
		ENABLE_CHECK_HWID = properties.getProperty("EnableCheckHwid", false);
	}
}
