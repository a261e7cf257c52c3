/*
 * Stand-in for the search suggestion service the search screen asks while the user types
 * (GET https://suggestqueries.google.com/complete/search?output=toolbar&q=<query>), which can't be
 * had here. It answers from its own small word list: the entries that start with the query,
 * ignoring case, at most MAX_SUGGESTIONS of them, in the toolbar XML the app's parser reads
 * (<toplevel><CompleteSuggestion><suggestion data="..."/></CompleteSuggestion>...</toplevel>),
 * encoded as ISO-8859-1. Served by StubServer under /complete/search.
 */
package stubservices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public final class SuggestionService implements HttpHandler
{
	public static final int MAX_SUGGESTIONS = 5;

	private static final String[] WORDS = {
		"weather", "weather today", "weather tomorrow", "weekend", "wikipedia", "world cup",
		"news", "news today", "netflix", "near me", "restaurants near me", "recipes",
		"recipe for pancakes", "football", "football results", "facebook", "flights",
		"translate", "translate english to german", "time", "train times", "tv tonight",
		"maps", "music", "movies", "movies tonight", "calculator", "calendar", "cinema",
		"coffee", "currency converter", "how to", "how to tie a tie", "hotels", "horoscope",
		"amazon", "apple", "at&t", "athletics", "atlas", "bank holidays", "bitcoin price", "books",
		"shopping", "sports", "stock market", "speed test", "jobs", "jokes", "lottery results",
	};


	@Override
	public void handle(HttpExchange exchange) throws IOException
	{
		String query = parameter(exchange.getRequestURI().getRawQuery(), "q");
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><toplevel>");
		if (query != null && !query.isEmpty()) {
			String prefix = query.toLowerCase(Locale.ROOT);
			int count = 0;
			for (String word : WORDS) {
				if (count == MAX_SUGGESTIONS) break;
				if (word.startsWith(prefix)) {
					xml.append("<CompleteSuggestion><suggestion data=\"").append(escape(word))
						.append("\"/></CompleteSuggestion>");
					count++;
				}
			}
		}
		xml.append("</toplevel>");
		byte[] body = xml.toString().getBytes(StandardCharsets.ISO_8859_1);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=ISO-8859-1");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}


	private static String parameter(String rawQuery, String name) throws UnsupportedEncodingException
	{
		if (rawQuery == null) return null;
		for (String pair : rawQuery.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0 && pair.substring(0, equals).equals(name)) {
				return URLDecoder.decode(pair.substring(equals + 1), "UTF-8");
			}
		}
		return null;
	}


	private static String escape(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
