/*
 * Asks the vote site's API for today's votes of Config.SERVER_ID at Config.API_URL_TEMPLATE,
 * sending Config.API_KEY in the X-Api-Key header, and reads the JSON array it answers. Any answer
 * but 200 throws, so the run that asked ends and the next scheduled run tries again.
 */
package calnenor;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class ApiClient
{
	public List<Vote> fetchVotes() throws IOException, InterruptedException
	{
		HttpRequest request = HttpRequest.newBuilder(URI.create(String.format(Config.API_URL_TEMPLATE, Config.SERVER_ID))).header("X-Api-Key", Config.API_KEY).GET().build();
		HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
		if (response.statusCode() != 200)
		{
			throw new IOException("Vote API answered " + response.statusCode() + ": " + response.body());
		}
		return new Gson().fromJson(response.body(), new TypeToken<List<Vote>>(){}.getType());
	}
}
