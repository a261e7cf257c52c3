/*
 * Stand-in for the OpenWeatherMap current-weather service (GET /data/2.5/weather?id=<city id>&appid=<key>,
 * the request in R.string.openweather_url), which can't be had here. It answers for every city in the app's
 * cities database (src/main/assets/databases/...) with a reading it computes from the city's position and the
 * date and hour: a Kelvin temperature from latitude, season and local hour, and a condition icon code
 * (01..50, with d by day or n by night, local hour = UTC + longitude / 15), in the service's JSON shape.
 * An unknown id gets 404. Served by StubServer.serve("/data/2.5/weather", new WeatherService()).
 */
package stubservices;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import bratania.android.geohash12.Geohash12;

public final class WeatherService implements HttpHandler
{
	public static final String PATH = "/data/2.5/weather";
	public static final String DATABASE = "src/main/assets/databases/nw__weather_app_widget__open_weather_map_cities.sqlite";

	/** Icon codes with their condition id, main and description, as the service names them. */
	private static final String[][] CONDITIONS = {
			{"01", "800", "Clear", "clear sky"},
			{"02", "801", "Clouds", "few clouds"},
			{"03", "802", "Clouds", "scattered clouds"},
			{"04", "804", "Clouds", "overcast clouds"},
			{"09", "521", "Rain", "shower rain"},
			{"10", "500", "Rain", "light rain"},
			{"11", "211", "Thunderstorm", "thunderstorm"},
			{"13", "600", "Snow", "light snow"},
			{"50", "741", "Fog", "fog"},
	};
	private static final Pattern ID = Pattern.compile("(?:^|&)id=(\\d+)");

	private static final class City
	{
		final String name;
		final double latitude;
		final double longitude;

		City(String name, double latitude, double longitude)
		{
			this.name = name;
			this.latitude = latitude;
			this.longitude = longitude;
		}
	}

	private final Map<Integer, City> mCities = new HashMap<>();


	/** Reads the cities database once, on the calling thread (a Robolectric one: it opens it with Android's SQLite). */
	public WeatherService()
	{
		SQLiteDatabase database = SQLiteDatabase.openDatabase(new File(DATABASE).getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
		try (Cursor cursor = database.rawQuery("select _id, name, int_geohash from cities", null)) {
			while (cursor.moveToNext()) {
				double[] position = Geohash12.decode(cursor.getLong(2));
				mCities.put(cursor.getInt(0), new City(cursor.getString(1), position[0], position[1]));
			}
		} finally {
			database.close();
		}
	}


	@Override
	public void handle(HttpExchange exchange) throws IOException
	{
		String query = exchange.getRequestURI().getRawQuery();
		Matcher matcher = ID.matcher(query == null ? "" : query);
		City city = matcher.find() ? mCities.get(Integer.parseInt(matcher.group(1))) : null;
		int status;
		String body;
		if (!"GET".equals(exchange.getRequestMethod()) || !PATH.equals(exchange.getRequestURI().getPath())) {
			status = 404;
			body = "{\"cod\":\"404\",\"message\":\"Internal error\"}";
		} else if (city == null) {
			status = 404;
			body = "{\"cod\":\"404\",\"message\":\"city not found\"}";
		} else {
			status = 200;
			body = reading(Integer.parseInt(matcher.group(1)), city, ZonedDateTime.now(ZoneOffset.UTC));
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}


	/**
	 * Mean temperature falls from 28 °C at the equator towards the poles, the season swings it by a quarter
	 * of the latitude in degrees (coldest in mid January in the north, mid July in the south), the day by 4 °C
	 * (warmest at 15, coldest at 3 local time). The condition follows the city, day and three-hour slot;
	 * rain turns to snow below 1 °C and snow to rain above.
	 */
	private static String reading(int id, City city, ZonedDateTime utc)
	{
		double localHour = ((utc.getHour() + utc.getMinute() / 60.0 + city.longitude / 15) % 24 + 24) % 24;
		double absoluteLatitude = Math.abs(city.latitude);
		double mean = 28 - 0.2 * absoluteLatitude - 0.004 * absoluteLatitude * absoluteLatitude;
		double season = -0.25 * absoluteLatitude * Math.signum(city.latitude)
				* Math.cos(2 * Math.PI * (utc.getDayOfYear() - 15) / 365.25);
		double day = 4 * Math.cos(2 * Math.PI * (localHour - 15) / 24);
		double celsius = mean + season + day;
		double kelvin = Math.round((celsius + 273.15) * 100) / 100.0;

		int slot = Math.floorMod(id * 31 + utc.getDayOfYear() * 7 + (int) localHour / 3, CONDITIONS.length);
		String[] condition = CONDITIONS[slot];
		if (celsius < 1 && (condition[0].equals("09") || condition[0].equals("10") || condition[0].equals("11")))
			condition = CONDITIONS[7];
		else if (celsius >= 1 && condition[0].equals("13"))
			condition = CONDITIONS[5];
		String icon = condition[0] + (localHour >= 6 && localHour < 18 ? "d" : "n");

		return String.format(Locale.ROOT,
				"{\"coord\":{\"lon\":%.4f,\"lat\":%.4f},"
						+ "\"weather\":[{\"id\":%s,\"main\":\"%s\",\"description\":\"%s\",\"icon\":\"%s\"}],"
						+ "\"base\":\"stations\",\"main\":{\"temp\":%.2f},\"dt\":%d,\"id\":%d,\"name\":\"%s\",\"cod\":200}",
				city.longitude, city.latitude, condition[1], condition[2], condition[3], icon,
				kelvin, utc.toEpochSecond(), id, city.name.replace("\\", "\\\\").replace("\"", "\\\""));
	}
}
