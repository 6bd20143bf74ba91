/*
 * Stand-in for the vote site's API, an outside server that can't be had here: a small HTTP server
 * on this machine. GET /api/votes/server/{serverId}/votes/today answers the JSON array of that
 * server's votes dated today, read anew on each request from a votes file with one vote a line:
 * id;serverId;charName;yyyy-MM-dd HH:mm:ss. A request without the accepted key in its X-Api-Key
 * header gets 401.
 * Run: java votesite.VoteSite PORT API_KEY VOTES_FILE
 */
package votesite;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class VoteSite
{
	public static void main(String[] args) throws IOException
	{
		HttpServer server = start(Integer.parseInt(args[0]), args[1], Paths.get(args[2]));
		System.out.println("Vote site stand-in on port " + server.getAddress().getPort());
	}

	public static HttpServer start(int port, String apiKey, Path votesFile) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/api/votes/server/", exchange -> answer(exchange, apiKey, votesFile));
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange, String apiKey, Path votesFile) throws IOException
	{
		// "", api, votes, server, {serverId}, votes, today
		String[] path = exchange.getRequestURI().getPath().split("/");
		int status = 200;
		String body;
		if (!apiKey.equals(exchange.getRequestHeaders().getFirst("X-Api-Key")))
		{
			status = 401;
			body = "{\"error\":\"invalid API key\"}";
		}
		else if (path.length != 7 || !path[5].equals("votes") || !path[6].equals("today"))
		{
			status = 404;
			body = "{\"error\":\"not found\"}";
		}
		else
		{
			String today = LocalDate.now().toString();
			List<Map<String, Object>> votes = new ArrayList<>();
			for (String line : Files.readAllLines(votesFile, StandardCharsets.UTF_8))
			{
				String[] fields = line.split(";");
				if (fields.length == 4 && fields[1].trim().equals(path[4]) && fields[3].trim().startsWith(today))
				{
					Map<String, Object> vote = new LinkedHashMap<>();
					vote.put("id", Integer.parseInt(fields[0].trim()));
					vote.put("charName", fields[2].trim());
					vote.put("voteTime", fields[3].trim());
					votes.add(vote);
				}
			}
			body = new Gson().toJson(votes);
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}
}
