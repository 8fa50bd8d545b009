/*
 * Stands in for the platform server: a small HTTP server on 127.0.0.1 answering the app's API
 * (users, devices, positions, fences, alarms, push settings, reports) from the data in PlatformData,
 * plus a device stand-in (Device/Report, Device/Alarm) and the push queue (Push/Pull).
 * Every reply is HTTP 200 with a JSON object holding "State"; runs of '/' in a path count as one.
 * Start alone: java platform.PlatformServer <port, 0 = free> <seed file>.
 */
package platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.nutz.json.Json;
import org.nutz.json.JsonFormat;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static platform.PlatformData.*;

public class PlatformServer {

	private static final int PAGE = 20;
	private final HttpServer server;
	private final PlatformData data;

	private PlatformServer(int port, String seedPath) throws Exception {
		data = new PlatformData(seedPath);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::exchange);
		server.start();
	}

	/** Starts the server on 127.0.0.1 (port 0 = a free one) with the data of the seed file. */
	public static PlatformServer start(int port, String seedPath) throws Exception {
		return new PlatformServer(port, seedPath);
	}

	public int port() { return server.getAddress().getPort(); }

	public void stop() { server.stop(0); }

	public static void main(String[] args) throws Exception {
		PlatformServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? args[1] : "stubs/server/seed.json");
		System.out.println("Platform server stand-in on http://127.0.0.1:" + s.port() + "/");
	}

	@SuppressWarnings("unchecked")
	private void exchange(HttpExchange ex) {
		try (ex) {
			// the raw target: "//Alarm/..." parsed as a URI would take "Alarm" for a host
			String[] target = ex.getRequestURI().toString().split("\\?", 2);
			String path = target[0].replaceAll("/+", "/").replaceAll("^/|/$", "");
			Map<String, Object> p = new HashMap<>();
			for (String kv : target.length < 2 ? new String[0] : target[1].split("&")) {
				int i = kv.indexOf('=');
				if (i > 0) p.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			}
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
			Object json = null;
			try { json = body.isEmpty() ? new HashMap<>() : Json.fromJson(body); } catch (Exception e) { }
			String type = "application/json; charset=utf-8", text;
			if (path.equals("Web/Fence")) {
				type = "text/html; charset=utf-8";
				text = fencePage(p);
			} else {
				Map<String, Object> out;
				if (json instanceof Map) {
					p.putAll((Map<String, Object>) json);
					try { out = handle(path, p); } catch (Exception e) { out = out(500, str(p, "Token"), null); }
				} else {
					out = out(1, str(p, "Token"), null);
				}
				text = Json.toJson(out, JsonFormat.compact());
			}
			byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(200, bytes.length);
			try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** A reply: State, then Token when given, then Item when given, and a "msg" for humans on failure. */
	private static Map<String, Object> out(int state, String token, Object item) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("State", state);
		if (token != null) m.put("Token", token);
		if (item != null) m.put("Item", item);
		if (state != 0) m.put("msg", state == 1 ? "bad parameter" : state == 2 ? "wrong name or password" : state == 401 ? "token error"
				: state == 403 ? "not allowed" : state == 404 ? "not found" : "server error");
		return m;
	}

	private Map<String, Object> handle(String path, Map<String, Object> p) {
		long now = System.currentTimeMillis();
		switch (path) {
			case "Users/Login": {
				for (User u : data.users.values()) {
					if (u.login.equals(str(p, "Name")) && u.pass.equals(str(p, "Pass"))) {
						String token = UUID.randomUUID().toString().replace("-", "");
						data.tokens.put(token, u.id);
						return out(0, token, map("UserID", u.id, "UserName", u.name, "UserPass", u.pass, "LoginName", u.login, "LoginType", 0));
					}
				}
				return out(2, "", null);
			}
			case "Device/Report": {
				Device d = data.devices.get(num(p, "DeviceID", 0));
				double lat = dbl(p, "Lat", Double.NaN), lng = dbl(p, "Lng", Double.NaN);
				long t = p.containsKey("Time") ? parseTime(p.get("Time")) : now;
				if (d == null) return out(404, null, null);
				if (!(Math.abs(lat) <= 90 && Math.abs(lng) <= 180) || t < 0) return out(1, null, null);
				int speed = (int) Math.round(dbl(p, "Speed", 0)), course = (int) Math.round(dbl(p, "Course", 0));
				data.ingest(d, fix(sec(t), lat, lng, speed, course, num(p, "Acc", 0), false), true);
				return out(0, null, null);
			}
			case "Device/Alarm": {
				Device d = data.devices.get(num(p, "DeviceID", 0));
				int type = num(p, "AlarmType", 0);
				long t = p.containsKey("Time") ? parseTime(p.get("Time")) : now;
				if (d == null) return out(404, null, null);
				if (type < 1 || type > data.alarmTypes.size() || t < 0) return out(1, null, null);
				data.addAlarm(d.id, type, sec(t), "", true, num(p, "Voice", 0));
				return out(0, null, null);
			}
			case "Push/Pull": {
				List<Map<String, Object>> q = data.pushQueue.remove(str(p, "Alias"));
				return out(0, null, q == null ? new ArrayList<>() : q);
			}
		}
		String token = str(p, "Token");
		Integer uid = data.tokens.get(token);
		User me = uid == null ? null : data.users.get(uid);
		if (me == null) return out(401, "", null);
		if (p.containsKey("Lan") && !path.equals("Devices/DevicesList")) data.lans.put(token, str(p, "Lan"));
		String lan = data.lans.getOrDefault(token, "");
		List<Object> items = new ArrayList<>();
		switch (path) {
			case "Users/ChangePass": {
				User u = data.users.get(num(p, "UserID", 0));
				if (u == null) return out(404, token, null);
				if (!data.inTree(me, u.id)) return out(403, token, null);
				if (!u.pass.equals(str(p, "OldPass"))) return out(2, token, null);
				if (str(p, "NewPass").isEmpty()) return out(1, token, null);
				u.pass = str(p, "NewPass");
				return out(0, token, null);
			}
			case "Users/UserTree": {
				User u = data.users.get(num(p, "UserId", 0));
				if (u == null) return out(404, token, items);
				if (!data.inTree(me, u.id)) return out(403, token, items);
				for (User c : data.users.values()) {
					if (str(p, "LoginID").equals(str(p, "UserId")) ? c == u : c.parent == u.id) {
						int online = 0, children = 0;
						List<Device> own = data.owned(c.id, false);
						for (Device d : own) if (!status(d, now).equals("Offline")) online++;
						for (User cc : data.users.values()) if (cc.parent == c.id) children++;
						items.add(map("UserID", c.id, "UserName", c.name, "ParentID", c.parent, "UserCount", children, "DeviceCount", online, "AllDeviceCount", own.size()));
					}
				}
				return out(0, token, items);
			}
			case "Devices/DevicesList": {
				User u = data.users.get(num(p, "UserId", 0));
				if (u == null) return out(404, token, items);
				if (!data.inTree(me, u.id)) return out(403, token, items);
				Map<String, List<Object>> groups = new LinkedHashMap<>();
				for (Device d : data.owned(u.id, false)) {
					Fix f = last(d);
					groups.computeIfAbsent(d.group.isEmpty() ? "Default" : d.group, k -> new ArrayList<>())
							.add(map("Id", d.id, "Name", d.name, "Status", status(d, now), "Speed", f == null ? 0 : f.speed, "Duration", duration(d, now)));
				}
				for (Map.Entry<String, List<Object>> g : groups.entrySet()) items.add(map("GroupName", g.getKey(), "Item", g.getValue()));
				return out(items.isEmpty() ? 404 : 0, token, items);
			}
			case "Geofence/Geofence":
			case "Geofence/DelGeofence": {
				Fence f = data.fences.get(num(p, "GeofenceID", 0));
				if (f == null) return out(404, token, null);
				if (!data.inTree(me, data.devices.get(f.device).owner)) return out(403, token, null);
				if (path.contains("/Del")) data.fences.remove(f.id);
				return out(0, token, path.contains("/Del") ? null : fence(f));
			}
			case "Geofence/SetGeofence": {
				int id = num(p, "GeofenceID", 0);
				Fence f = id == 0 ? new Fence() : data.fences.get(id);
				if (f == null) return out(404, token, null);
				Device d = data.devices.get(id == 0 ? num(p, "DeviceID", 0) : f.device);
				if (d == null) return out(404, token, null);
				if (!data.inTree(me, d.owner)) return out(403, token, null);
				double lat = dbl(p, "GeofenceLat", Double.NaN), lng = dbl(p, "GeofenceLng", Double.NaN);
				int radius = num(p, "GeofenceRadius", 0);
				if (!(Math.abs(lat) <= 90 && Math.abs(lng) <= 180) || radius < 100 || radius > 10000 || str(p, "GeofenceName").isEmpty()) return out(1, token, null);
				if (id == 0) {
					f.id = ++data.lastFenceId; f.device = d.id;
					data.fences.put(f.id, f);
				}
				f.name = str(p, "GeofenceName"); f.radius = radius; f.lat = lat; f.lng = lng;
				return out(0, token, map("_GeofenceID", f.id));
			}
			case "Alarm/AlarmType": {
				for (int i = 0; i < data.alarmTypes.size(); i++) items.add(map("TypeName", data.alarmTypes.get(i)[zh(lan) ? 1 : 0]));
				return out(0, token, items);
			}
			case "Push/Setting":
			case "Push/SetPushSetting": {
				User u = data.users.get(num(p, "UserID", 0));
				if (u == null) return out(404, token, null);
				if (!data.inTree(me, u.id)) return out(403, token, null);
				if (path.equals("Push/Setting")) return out(0, token, data.pushSetting(u));
				Map<String, Object> s = new LinkedHashMap<>(data.pushSetting(u));
				for (String k : new String[] {"PushSwitch", "VoiceSwitch", "DayRemind"}) if (p.containsKey(k)) s.put(k, num(p, k, 0) != 0 ? 1 : 0);
				if (p.containsKey("Voice")) s.put("Voice", num(p, "Voice", 0));
				for (String k : new String[] {"DNDStart", "DNDEnd"}) if (p.containsKey(k)) s.put(k, hhmm(str(p, k)));
				try {
					if (p.containsKey("MessageType")) s.put("MessageType", String.join(",", types(str(p, "MessageType")).stream().map(String::valueOf).toArray(String[]::new)));
				} catch (NumberFormatException e) {
					return out(1, token, null);
				}
				TreeSet<Integer> types = types((String) s.get("MessageType"));
				int voice = (Integer) s.get("Voice");
				if (voice < 1 || voice > 13 || s.containsValue(null) || !types.isEmpty() && (types.first() < 1 || types.last() > data.alarmTypes.size())) return out(1, token, null);
				u.push = s;
				return out(0, token, null);
			}
		}
		// The rest is about one device (DeviceID, or ID for History) or about every device below a user (UserID).
		if (path.equals("Location/Monitor") || path.equals("Alarm/AlamListByUser") || path.equals("Report/Report")) {
			User u = data.users.get(num(p, "UserID", 0));
			if (u == null) return out(404, token, items);
			if (!data.inTree(me, u.id)) return out(403, token, items);
			List<Device> list = data.owned(u.id, true);
			if (path.equals("Location/Monitor")) {
				for (Device d : list) if (last(d) != null) items.add(record(d, now));
				return out(items.isEmpty() ? 404 : 0, token, items);
			}
			if (path.equals("Alarm/AlamListByUser")) return alarms(list, num(p, "PageNo", 1), lan, token);
			long from = parseTime(p.get("StartDates")), to = parseTime(p.get("EndDates"));
			if (from < 0 || to < 0) return out(1, token, null);
			for (Device d : list) items.add(summary(d, from, to));
			return out(0, token, items);
		}
		Device d = data.devices.get(num(p, path.equals("Location/History") ? "ID" : "DeviceID", 0));
		if (!path.matches("(Devices/(Device|SetDevice)|Location/(Track|History)|Geofence/GeofenceList|Alarm/AlamListByDevice|Report/(MileageReport|OverspeedReport|StopReport|AccReport))")) return out(404, token, null);
		if (d == null) return out(404, token, items);
		if (!data.inTree(me, d.owner)) return out(403, token, items);
		switch (path) {
			case "Devices/Device":
				return out(0, token, map("_DeviceName", d.name, "_PhoneNum", d.carNum, "_SerialNumber", d.imei, "_ModelName", d.model));
			case "Devices/SetDevice": {
				if (str(p, "CarNum").isEmpty() || str(p, "DeviceName").isEmpty()) return out(1, token, null);
				d.carNum = str(p, "CarNum");
				d.name = str(p, "DeviceName");
				if (dbl(p, "Mileage", 0) > 0) d.odoOffset = dbl(p, "Mileage", 0) - (last(d) == null ? 0 : last(d).km);
				return out(0, token, null);
			}
			case "Location/Track": {
				if (last(d) == null) return out(404, token, null);
				Map<String, Object> m = record(d, now);
				m.put("dataType", m.get("status").equals("Offline") ? 0 : 1);
				return out(0, token, m);
			}
			case "Location/History": {
				long from = parseTime(p.get("Start")), to = parseTime(p.get("End"));
				if (from < 0 || to < 0) return out(1, token, items);
				int page = num(p, "pagenumber", 0), size = num(p, "Numer", 100);
				List<Fix> all = window(d, Long.MIN_VALUE, Long.MAX_VALUE, num(p, "Lbs", 0) == 1);
				// every fix of a stop carries the whole stop's duration
				long[] stops = new long[all.size()];
				for (int[] r : runs(all, f -> f.speed < MOVE_SPEED ? 1 : 0)) {
					for (int i = r[0]; i <= r[1] && all.get(r[0]).speed < MOVE_SPEED; i++) stops[i] = runSeconds(all, r);
				}
				for (int i = 0; i < all.size() && items.size() < (size > 0 ? size : 100); i++) {
					Fix f = all.get(i);
					if (f.t > to || f.t < from || f.t == from && page > 0) continue;
					long stop = stops[i];
					Map<String, Object> m = new LinkedHashMap<>();
					coords(m, f.lat, f.lng);
					items.add(map(m, "deviceUtcDate", fmt(f.t), "speed", f.speed, "course", f.course, "distance", dec(f.km + d.odoOffset, 3),
							"isStop", stop >= 60 ? 1 : 0, "stopDuration", stop >= 60 ? stop : 0, "deviceName", d.name));
				}
				return out(items.isEmpty() ? 404 : 0, token, items);
			}
			case "Geofence/GeofenceList":
				for (Fence f : data.fences.values()) if (f.device == d.id) items.add(fence(f));
				return out(0, token, items);
			case "Alarm/AlamListByDevice":
				return alarms(Collections.singletonList(d), num(p, "PageNo", 1), lan, token);
		}
		long from = parseTime(p.get("StartDate")), to = parseTime(p.get("EndDate"));
		if (from < 0 || to < 0) return out(1, token, null);
		List<Fix> w = window(d, from, to, false);
		if (path.equals("Report/MileageReport")) {
			Map<String, Object[]> days = new TreeMap<>();
			for (int i = 0; i < w.size(); i++) {
				Object[] day = days.computeIfAbsent(fmt(w.get(i).t).substring(0, 10).replace('/', '-'), k -> new Object[] {0.0, null, null});
				if (i > 0) day[0] = (Double) day[0] + w.get(i).km - w.get(i - 1).km;
				if (day[1] == null) day[1] = fmt(w.get(i).t);
				day[2] = fmt(w.get(i).t);
			}
			for (Map.Entry<String, Object[]> e : days.entrySet()) {
				items.add(map("_Date", e.getKey(), "_Mileage", dec((Double) e.getValue()[0], 3), "_StartTime", e.getValue()[1], "_EndTime", e.getValue()[2]));
			}
		}
		if (path.equals("Report/OverspeedReport")) {
			for (int[] r : runs(w, f -> f.speed > d.limit ? 1 : 0)) {
				if (w.get(r[0]).speed <= d.limit) continue;
				Fix max = w.get(r[0]);
				for (int i = r[0]; i <= r[1]; i++) if (w.get(i).speed > max.speed) max = w.get(i);
				items.add(map(run(w, r), "_MaxSpeed", max.speed, "_Latitude", dec(max.lat, 6), "_Longitude", dec(max.lng, 6)));
			}
		}
		if (path.equals("Report/StopReport")) {
			for (int[] r : runs(w, f -> f.speed < MOVE_SPEED ? 1 : 0)) {
				Fix f = w.get(r[0]);
				if (f.speed < MOVE_SPEED && runSeconds(w, r) >= 180) {
					items.add(map(run(w, r), "_Latitude", dec(f.lat, 6), "_Longitude", dec(f.lng, 6)));
				}
			}
		}
		if (path.equals("Report/AccReport")) {
			for (int[] r : runs(w, f -> f.acc)) items.add(map(run(w, r), "_Acc", w.get(r[0]).acc));
		}
		return out(0, token, items);
	}

	/** A page of PAGE alarms, newest first, of the given devices; past the end 404. */
	private Map<String, Object> alarms(List<Device> list, int pageNo, String lan, String token) {
		List<Alarm> found = new ArrayList<>();
		for (Alarm a : data.alarms) if (list.contains(data.devices.get(a.device))) found.add(a);
		found.sort((a, b) -> a.t != b.t ? Long.compare(b.t, a.t) : b.id - a.id);
		List<Object> items = new ArrayList<>();
		for (int i = (Math.max(pageNo, 1) - 1) * PAGE; i < found.size() && items.size() < PAGE; i++) {
			Alarm a = found.get(i);
			items.add(map("DeviceName", data.devices.get(a.device).name, "AlamText", data.alarmText(a, lan), "AlamTime", fmt(a.t)));
		}
		return out(items.isEmpty() ? 404 : 0, token, items);
	}

	/** The Monitor/Track record of a device's last fix. */
	private Map<String, Object> record(Device d, long now) {
		Fix f = last(d);
		Map<String, Object> m = map("id", d.id, "deviceName", d.name, "status", status(d, now), "speed", f.speed, "course", f.course);
		coords(m, f.lat, f.lng);
		return map(m, "deviceUtcDate", fmt(f.t), "stopTime", duration(d, now), "dataContext", String.valueOf(f.acc), "addr", data.address(f.lat, f.lng));
	}

	/** A row of the user-wide report over [from, to]: one device's totals. */
	private Map<String, Object> summary(Device d, long from, long to) {
		List<Fix> w = window(d, from, to, false);
		int overspeed = 0, stops = 0, alarms = 0;
		for (int[] r : runs(w, f -> f.speed > d.limit ? 1 : 0)) if (w.get(r[0]).speed > d.limit) overspeed++;
		for (int[] r : runs(w, f -> f.speed < MOVE_SPEED ? 1 : 0)) if (w.get(r[0]).speed < MOVE_SPEED && runSeconds(w, r) >= 180) stops++;
		for (Alarm a : data.alarms) if (a.device == d.id && a.t >= from && a.t <= to) alarms++;
		double km = w.isEmpty() ? 0 : w.get(w.size() - 1).km - w.get(0).km;
		return map("_DeviceName", d.name, "_Mileage", dec(km, 3), "_OverspeedCount", overspeed, "_StopCount", stops, "_AlarmCount", alarms);
	}

	private static Map<String, Object> run(List<Fix> w, int[] r) {
		return map("_StartTime", fmt(w.get(r[0]).t), "_EndTime", fmt(w.get(Math.min(r[1] + 1, w.size() - 1)).t), "_Duration", runSeconds(w, r));
	}

	private static Map<String, Object> fence(Fence f) {
		return map("_GeofenceID", f.id, "_GeofenceName", f.name, "_Radius", f.radius, "_Latitude", dec(f.lat, 6), "_Longitude", dec(f.lng, 6));
	}

	private static final Pattern HHMM = Pattern.compile("(\\d{1,2}):(\\d{2})(:\\d{2})?");

	/** "H:mm" as "HH:mm", or null when it is no time of day. */
	private static String hhmm(String s) {
		Matcher m = HHMM.matcher(s);
		if (!m.matches() || Integer.parseInt(m.group(1)) > 23 || Integer.parseInt(m.group(2)) > 59) return null;
		return String.format("%02d:%s", Integer.parseInt(m.group(1)), m.group(2));
	}

	/** The device's web page (ApiConstants.cmdUrl = server URL + "Web/Fence"): its fences, for UserID and DeviceID in the query. */
	private String fencePage(Map<String, Object> p) {
		User u = data.users.get(num(p, "UserID", 0));
		Device d = data.devices.get(num(p, "DeviceID", 0));
		boolean zh = zh(str(p, "Language"));
		StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>");
		if (u == null || d == null || !data.inTree(u, d.owner)) return sb.append("404</title></head><body>404</body></html>").toString();
		sb.append(html(d.name)).append(zh ? " 电子围栏" : " fences").append("</title></head><body><h3>").append(html(d.name)).append("</h3><ul>");
		for (Fence f : data.fences.values()) {
			if (f.device == d.id) sb.append("<li>").append(html(f.name)).append(": ").append(f.radius).append(" m, ").append(dec(f.lat, 6)).append(", ").append(dec(f.lng, 6)).append("</li>");
		}
		return sb.append("</ul></body></html>").toString();
	}

	private static String html(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

	/** An ordered map of key, value pairs, added to "m" when the first argument is a map. */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> map(Object... kv) {
		int i = kv.length % 2;
		Map<String, Object> m = i == 1 ? (Map<String, Object>) kv[0] : new LinkedHashMap<>();
		for (; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}
}
