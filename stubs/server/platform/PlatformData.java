/*
 * Stands in for the platform server: its data in memory (users, devices, positions, fences, alarms,
 * push settings, tokens, push queue), loaded from the seed file, and what it computes from them
 * (status, odometer, stops, overspeed, alarms from positions, coordinates, nearest address).
 */
package platform;

import com.teldaria.widget.CoordinateConverter;
import com.teldaria.widget.CoordinateConverter.LatLngPoint;
import org.nutz.json.Json;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.ToIntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class PlatformData {

	static final long MIN = 60000;
	static final long OFFLINE_AFTER = 10 * MIN;
	static final int MOVE_SPEED = 5;
	static final int OVERSPEED = 5, ENTER_FENCE = 6, LEAVE_FENCE = 7, ACC_ON = 8, ACC_OFF = 9;

	static class User { int id, parent; String login, pass, name; Map<String, Object> push; }
	static class Device { int id, owner, limit; String name, imei, carNum, model, group; double odoOffset; List<Fix> fixes = new ArrayList<>(); }
	static class Fix { long t; double lat, lng, km; int speed, course, acc; boolean lbs; }
	static class Fence { int id, device, radius; String name; double lat, lng; }
	static class Alarm { int id, device, type; long t; String note; }
	static class Place { String address; double lat, lng; }

	final TreeMap<Integer, User> users = new TreeMap<>();
	final TreeMap<Integer, Device> devices = new TreeMap<>();
	final TreeMap<Integer, Fence> fences = new TreeMap<>();
	final List<Alarm> alarms = new ArrayList<>();
	final List<String[]> alarmTypes = new ArrayList<>();
	final Map<String, Integer> tokens = new HashMap<>();
	final Map<String, String> lans = new HashMap<>();
	final Map<String, List<Map<String, Object>>> pushQueue = new HashMap<>();
	final List<Place> places = new ArrayList<>();
	int lastFenceId, lastAlarmId;

	/** Loads the seed; positions are generated from each device's legs so that they end "ago" minutes before now. */
	@SuppressWarnings("unchecked")
	PlatformData(String seedPath) throws Exception {
		Map<String, Object> seed;
		try (InputStreamReader r = new InputStreamReader(new FileInputStream(seedPath), StandardCharsets.UTF_8)) {
			seed = (Map<String, Object>) Json.fromJson(r);
		}
		long now = System.currentTimeMillis();
		for (List<Object> t : (List<List<Object>>) seed.get("alarmTypes")) alarmTypes.add(new String[] {(String) t.get(0), (String) t.get(1)});
		for (Map<String, Object> m : (List<Map<String, Object>>) seed.get("users")) {
			User u = new User();
			u.id = num(m, "id", 0); u.parent = num(m, "parent", 0);
			u.login = str(m, "login"); u.pass = str(m, "pass"); u.name = str(m, "name");
			users.put(u.id, u);
		}
		for (Map<String, Object> m : (List<Map<String, Object>>) seed.get("fences")) {
			Fence f = new Fence();
			f.id = num(m, "id", 0); f.device = num(m, "device", 0); f.radius = num(m, "radius", 500);
			f.name = str(m, "name"); f.lat = dbl(m, "lat", 0); f.lng = dbl(m, "lng", 0);
			fences.put(f.id, f);
			lastFenceId = Math.max(lastFenceId, f.id);
		}
		for (Map<String, Object> m : (List<Map<String, Object>>) seed.get("devices")) {
			Device d = new Device();
			d.id = num(m, "id", 0); d.owner = num(m, "owner", 0); d.limit = num(m, "limit", 120);
			d.name = str(m, "name"); d.imei = str(m, "imei"); d.carNum = str(m, "car"); d.model = str(m, "model"); d.group = str(m, "group");
			devices.put(d.id, d);
			generate(d, (Map<String, Object>) m.get("track"), now);
		}
		for (List<Number> a : (List<List<Number>>) seed.get("alarms")) {
			addAlarm(a.get(0).intValue(), a.get(1).intValue(), sec(now - (long) (a.get(2).doubleValue() * MIN)), "", false, 0);
		}
		for (String line : Files.readAllLines(Paths.get(System.getProperty("stubs.places", "stubs/places.tsv")), StandardCharsets.UTF_8)) {
			String[] c = line.split("\t");
			if (line.startsWith("#") || c.length < 5) continue;
			Place p = new Place();
			p.address = c[2]; p.lat = Double.parseDouble(c[3]); p.lng = Double.parseDouble(c[4]);
			places.add(p);
		}
	}

	/**
	 * Legs are [lat, lng, x] or [lat, lng, x, 1] (1 = cell-tower fixes). A leg to the point the device is
	 * already at is a stop of x minutes (a fix after 1 min, then every 5 min, ACC off); any other leg
	 * drives there at x km/h (a fix a minute, ACC on, the speed varying a little around x).
	 */
	@SuppressWarnings("unchecked")
	private void generate(Device d, Map<String, Object> track, long now) {
		List<List<Number>> legs = (List<List<Number>>) track.get("legs");
		List<Number> at = (List<Number>) track.get("at");
		double lat = at.get(0).doubleValue(), lng = at.get(1).doubleValue();
		long total = 0;
		double la = lat, ln = lng;
		for (List<Number> leg : legs) {
			total += legMillis(la, ln, leg);
			la = leg.get(0).doubleValue(); ln = leg.get(1).doubleValue();
		}
		long t = sec(now - (long) (dbl(track, "ago", 0) * MIN) - total);
		ingest(d, fix(t, lat, lng, 0, 0, 0, false), false);
		int course = 0;
		for (List<Number> leg : legs) {
			double toLat = leg.get(0).doubleValue(), toLng = leg.get(1).doubleValue();
			boolean stop = toLat == lat && toLng == lng, lbs = leg.size() > 3 && leg.get(3).intValue() == 1;
			long dur = legMillis(lat, lng, leg);
			int n = (int) Math.max(stop ? 2 : 1, dur / (stop ? 5 * MIN : MIN));
			if (!stop) course = bearing(lat, lng, toLat, toLng);
			for (int k = 1; k <= n; k++) {
				double f = k / (double) n, jitter = lbs ? 0.002 : 0;
				int speed = stop ? 0 : (int) Math.round(leg.get(2).doubleValue() * (1 + 0.08 * Math.sin(k)));
				long when = stop ? t + MIN + (dur - MIN) * (k - 1) / (n - 1) : t + dur * k / n;
				ingest(d, fix(sec(when), lat + (toLat - lat) * f + jitter * Math.sin(k), lng + (toLng - lng) * f + jitter * Math.cos(k),
						speed, course, stop ? 0 : 1, lbs), false);
			}
			t += dur;
			lat = toLat; lng = toLng;
		}
	}

	private static long legMillis(double lat, double lng, List<Number> leg) {
		double la = leg.get(0).doubleValue(), ln = leg.get(1).doubleValue(), x = leg.get(2).doubleValue();
		return (long) ((la == lat && ln == lng ? x : km(lat, lng, la, ln) / x * 60) * MIN);
	}

	static Fix fix(long t, double lat, double lng, int speed, int course, int acc, boolean lbs) {
		Fix f = new Fix();
		f.t = t; f.lat = lat; f.lng = lng; f.speed = speed; f.course = course; f.acc = acc; f.lbs = lbs;
		return f;
	}

	/** Stores a fix in time order, recomputes the odometer (cell-tower fixes add nothing) and records the alarms it raises. */
	void ingest(Device d, Fix x, boolean live) {
		List<Fix> fs = d.fixes;
		int i = fs.size();
		while (i > 0 && fs.get(i - 1).t > x.t) i--;
		fs.add(i, x);
		Fix good = null;
		for (int j = 0; j < fs.size(); j++) {
			Fix f = fs.get(j);
			if (j >= i) f.km = j == 0 ? 0 : fs.get(j - 1).km + (f.lbs || good == null ? 0 : km(good.lat, good.lng, f.lat, f.lng));
			if (!f.lbs) good = f;
		}
		if (i == 0) return;
		Fix p = fs.get(i - 1);
		if (p.speed <= d.limit && x.speed > d.limit) addAlarm(d.id, OVERSPEED, x.t, x.speed + "km/h", live, 0);
		if (p.acc != x.acc) addAlarm(d.id, x.acc == 1 ? ACC_ON : ACC_OFF, x.t, "", live, 0);
		Fix before = null;
		for (int j = i - 1; j >= 0 && before == null; j--) if (!fs.get(j).lbs) before = fs.get(j);
		if (x.lbs || before == null) return;
		for (Fence f : fences.values()) {
			boolean was = km(before.lat, before.lng, f.lat, f.lng) * 1000 <= f.radius, is = km(x.lat, x.lng, f.lat, f.lng) * 1000 <= f.radius;
			if (f.device == d.id && was != is) addAlarm(d.id, is ? ENTER_FENCE : LEAVE_FENCE, x.t, f.name, live, 0);
		}
	}

	/**
	 * Records an alarm; a live one is queued for push to the owner and each ancestor whose push settings let
	 * it through, with the sound "voice" (0 = the user's own) when the user has sound on.
	 */
	void addAlarm(int device, int type, long t, String note, boolean live, int voice) {
		Alarm a = new Alarm();
		a.id = ++lastAlarmId; a.device = device; a.type = type; a.t = t; a.note = note;
		alarms.add(a);
		if (!live) return;
		Device d = devices.get(device);
		for (User u = users.get(d.owner); u != null; u = users.get(u.parent)) {
			Map<String, Object> s = pushSetting(u);
			String hm = fmt(System.currentTimeMillis()).substring(11, 16), from = (String) s.get("DNDStart"), to = (String) s.get("DNDEnd");
			boolean quiet = from.compareTo(to) <= 0 ? hm.compareTo(from) >= 0 && hm.compareTo(to) < 0 : hm.compareTo(from) >= 0 || hm.compareTo(to) < 0;
			if (num(s, "PushSwitch", 0) == 0 || !types((String) s.get("MessageType")).contains(type) || num(s, "DayRemind", 0) == 0 && quiet) continue;
			Map<String, Object> extras = new LinkedHashMap<>();
			if (num(s, "VoiceSwitch", 0) != 0) extras.put("Voice", voice > 0 ? voice : s.get("Voice"));
			extras.put("DeviceID", device);
			Map<String, Object> msg = new LinkedHashMap<>();
			msg.put("Title", d.name);
			msg.put("Content", alarmText(a, "") + " " + fmt(t));
			msg.put("Extras", Json.toJson(extras, org.nutz.json.JsonFormat.compact()));
			pushQueue.computeIfAbsent(String.valueOf(u.id), k -> new ArrayList<>()).add(msg);
		}
	}

	String alarmText(Alarm a, String lan) {
		String[] type = alarmTypes.get(a.type - 1);
		return (zh(lan) ? type[1] : type[0]) + (a.note.isEmpty() ? "" : " " + a.note);
	}

	/** The stored push settings of a user, or the defaults (everything on, all types, no quiet hours). */
	Map<String, Object> pushSetting(User u) {
		if (u.push != null) return u.push;
		StringBuilder all = new StringBuilder();
		for (int i = 1; i <= alarmTypes.size(); i++) all.append(i > 1 ? "," : "").append(i);
		Map<String, Object> s = new LinkedHashMap<>();
		s.put("PushID", u.id); s.put("UserID", u.id); s.put("PushSwitch", 1); s.put("VoiceSwitch", 1); s.put("Voice", 1);
		s.put("DayRemind", 1); s.put("DNDStart", "00:00"); s.put("DNDEnd", "00:00"); s.put("MessageType", all.toString());
		return s;
	}

	static TreeSet<Integer> types(String list) {
		TreeSet<Integer> set = new TreeSet<>();
		for (String s : list.split(",")) if (!s.trim().isEmpty()) set.add(Integer.parseInt(s.trim()));
		return set;
	}

	// ---- users and devices ----

	boolean inTree(User top, int userId) {
		for (User u = users.get(userId); u != null; u = users.get(u.parent)) if (u.id == top.id) return true;
		return false;
	}

	List<Device> owned(int userId, boolean subtree) {
		List<Device> list = new ArrayList<>();
		User top = users.get(userId);
		for (Device d : devices.values()) if (d.owner == userId || subtree && top != null && inTree(top, d.owner)) list.add(d);
		return list;
	}

	static Fix last(Device d) { return d.fixes.isEmpty() ? null : d.fixes.get(d.fixes.size() - 1); }

	static String status(Device d, long now) {
		Fix f = last(d);
		if (f == null || now - f.t > OFFLINE_AFTER) return "Offline";
		return f.speed >= MOVE_SPEED ? "Move" : "Stop";
	}

	/** How long the current status has lasted: since the last fix when offline, else since the speed last crossed MOVE_SPEED. */
	static String duration(Device d, long now) {
		Fix f = last(d);
		if (f == null) return "";
		long since = f.t;
		if (!status(d, now).equals("Offline")) {
			boolean moving = f.speed >= MOVE_SPEED;
			for (int i = d.fixes.size() - 1; i >= 0 && d.fixes.get(i).speed >= MOVE_SPEED == moving; i--) since = d.fixes.get(i).t;
		}
		long m = Math.max(0, now - since) / MIN;
		return m < 60 ? m + "m" : m < 1440 ? String.format("%dh%02dm", m / 60, m % 60) : (m / 1440) + "d" + (m % 1440 / 60) + "h";
	}

	String address(double lat, double lng) {
		Place best = null;
		for (Place p : places) if (best == null || km(lat, lng, p.lat, p.lng) < km(lat, lng, best.lat, best.lng)) best = p;
		return best == null ? "" : best.address;
	}

	/** Puts the BD-09 (baiduLat/baiduLng) and map (oLat/oLng: GCJ-02 inside China, else WGS-84) coordinates of a WGS-84 point. */
	static void coords(Map<String, Object> m, double lat, double lng) {
		LatLngPoint p = new LatLngPoint(lat, lng), b = CoordinateConverter.gpsToBaidu(p);
		boolean china = lng >= 72.004 && lng <= 137.8347 && lat >= 0.8293 && lat <= 55.8271;
		LatLngPoint o = china ? CoordinateConverter.wgsToGcj(p) : p;
		m.put("baiduLat", dec(b.lat, 6)); m.put("baiduLng", dec(b.lng, 6));
		m.put("oLat", dec(o.lat, 6)); m.put("oLng", dec(o.lng, 6));
	}

	// ---- runs of fixes (stops, overspeed, ACC periods) ----

	/** Maximal runs [first, last] of consecutive fixes with the same key. */
	static List<int[]> runs(List<Fix> fs, ToIntFunction<Fix> key) {
		List<int[]> list = new ArrayList<>();
		for (int i = 0; i < fs.size(); i++) {
			if (i == 0 || key.applyAsInt(fs.get(i)) != key.applyAsInt(fs.get(i - 1))) list.add(new int[] {i, i});
			else list.get(list.size() - 1)[1] = i;
		}
		return list;
	}

	/** A run ends when the next fix starts another run (or at its own last fix); seconds. */
	static long runSeconds(List<Fix> fs, int[] r) {
		return (fs.get(Math.min(r[1] + 1, fs.size() - 1)).t - fs.get(r[0]).t) / 1000;
	}

	static List<Fix> window(Device d, long from, long to, boolean lbsOut) {
		List<Fix> list = new ArrayList<>();
		for (Fix f : d.fixes) if (f.t >= from && f.t <= to && !(lbsOut && f.lbs)) list.add(f);
		return list;
	}

	// ---- small helpers ----

	static double km(double lat1, double lng1, double lat2, double lng2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
		double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 6371.0088 * 2 * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	static int bearing(double lat1, double lng1, double lat2, double lng2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dl = Math.toRadians(lng2 - lng1);
		double y = Math.sin(dl) * Math.cos(p2), x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl);
		return (int) Math.round((Math.toDegrees(Math.atan2(y, x)) + 360) % 360) % 360;
	}

	static boolean zh(String lan) {
		String l = lan == null ? "" : lan.toLowerCase(Locale.ROOT);
		return l.startsWith("zh") || l.endsWith("zh");
	}

	/** A plain decimal (JSON number with a point, never an exponent). */
	static BigDecimal dec(double v, int scale) { return BigDecimal.valueOf(v).setScale(scale, RoundingMode.HALF_UP); }

	static long sec(long millis) { return millis / 1000 * 1000; }

	static final DateTimeFormatter UTC = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss").withZone(ZoneOffset.UTC);

	static String fmt(long t) { return UTC.format(Instant.ofEpochMilli(t)); }

	private static final Pattern TIME = Pattern.compile("(\\d{4})[-/](\\d{1,2})[-/](\\d{1,2})(?:[ T](\\d{1,2}):(\\d{1,2})(?::(\\d{1,2}))?)?.*");

	/** A client time, UTC: "yyyy/MM/dd HH:mm:ss" (DateUtils.formatMillis), also with '-', 'T', no seconds or no time; -1 if none. */
	static long parseTime(Object v) {
		Matcher m = TIME.matcher(v == null ? "" : String.valueOf(v).trim());
		if (!m.matches()) return -1;
		int[] g = new int[6];
		for (int i = 0; i < 6; i++) g[i] = m.group(i + 1) == null ? 0 : Integer.parseInt(m.group(i + 1));
		try { return LocalDateTime.of(g[0], g[1], g[2], g[3], g[4], g[5]).toInstant(ZoneOffset.UTC).toEpochMilli(); } catch (Exception e) { return -1; }
	}

	static int num(Map<String, Object> m, String k, int def) {
		Object v = m.get(k);
		if (v instanceof Number) return ((Number) v).intValue();
		try { return Integer.parseInt(String.valueOf(v).trim()); } catch (Exception e) { return def; }
	}

	static double dbl(Map<String, Object> m, String k, double def) {
		Object v = m.get(k);
		if (v instanceof Number) return ((Number) v).doubleValue();
		try { return Double.parseDouble(String.valueOf(v).trim()); } catch (Exception e) { return def; }
	}

	static String str(Map<String, Object> m, String k) {
		Object v = m.get(k);
		return v == null ? "" : String.valueOf(v).trim();
	}
}
