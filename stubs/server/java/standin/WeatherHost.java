package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the weather service (weather.example), which can't be had: GET /forecast?code=..
 * answers the weather of a city's weathercode for today and the days ahead, computed from the day
 * number and the line of stubs/server/data/weather.txt for that code
 * (code, city, low, high, wind, humidity, uv, conditions; tab separated).
 */
public class WeatherHost implements HttpHandler {
	private static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");
	private static final String WEEK = "一二三四五六日";

	private final Map<String, String[]> citys = new HashMap<String, String[]>();

	public WeatherHost() throws IOException {
		File file = new File(System.getProperty("standin.data", "stubs/server/data"), "weather.txt");
		for (String line : Files.readAllLines(file.toPath(), Request.UTF8)) {
			String[] fields = line.split("\t");
			if (fields.length == 8 && !line.startsWith("#")) {
				citys.put(fields[0], fields);
			}
		}
	}

	public void handle(HttpExchange exchange) throws IOException {
		Request r = new Request(exchange);
		String[] city = citys.get(r.get("code"));
		if (!r.path.equals("/forecast") || city == null) {
			r.send(404, "application/json; charset=utf-8", "{\"error\":\"unknown code\"}".getBytes(Request.UTF8));
			return;
		}
		try {
			String[] conditions = city[7].split(",");
			long days = r.getLong("days") >= 1 && r.getLong("days") <= 7 ? r.getLong("days") : 5;
			LocalDateTime now = LocalDateTime.now(ZONE);
			JSONArray forecast = new JSONArray();
			for (int i = 0; i < days; i++) {
				LocalDate date = now.toLocalDate().plusDays(i);
				long day = date.toEpochDay();
				int low = Integer.parseInt(city[2]) + (int) (day * 7 % 5) - 2;
				int high = Integer.parseInt(city[3]) + (int) (day * 3 % 5) - 2;
				forecast.put(Request.obj("date", date.getMonthValue() + "月" + date.getDayOfMonth() + "日", "week",
						"星期" + WEEK.charAt(date.getDayOfWeek().getValue() - 1), "condition",
						conditions[(int) (day % conditions.length)], "low", String.valueOf(low), "high", String.valueOf(high)));
			}
			JSONObject today = forecast.getJSONObject(0);
			int low = today.getInt("low");
			// the low until 02:00, rising to the high at 14:00
			int temperature = low + (today.getInt("high") - low) * Math.max(0, 12 - Math.abs(now.getHour() - 14)) / 12;
			JSONObject current = Request.obj("condition", today.getString("condition"), "temperature",
					String.valueOf(temperature), "wind", city[4], "humidity", "湿度 " + city[5], "spf",
					"紫外线 " + city[6]);
			r.json(Request.obj("code", city[0], "city", city[1], "date", now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")),
					"time", now.format(DateTimeFormatter.ofPattern("HH:mm")), "current", current, "days", forecast));
		} catch (Exception e) {
			StandInServer.log("weather " + r.get("code") + ": " + e);
			r.send(500, "application/json; charset=utf-8", "{\"error\":\"bad data\"}".getBytes(Request.UTF8));
		}
	}
}
