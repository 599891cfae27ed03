package backend;

import com.jalnolia.config.AppConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's backend, which cannot be had here: an HTTPS server on this machine at
 * AppConfig's mobile base URL. It takes the app's POST of the form field {@code sendinfo} to
 * {@code <action>.action}, reads the request text (JSON with unquoted keys) and answers
 * {@code [{"outFlag":..,"dataList":..}]}, computed from the state it keeps. The state is seeded
 * from stubs/backend.json and changed by the requests that write.
 * Its key is target/stub.jks, made by keytool during the build; the app's JVM trusts it through
 * javax.net.ssl.trustStore.
 */
public class BackendServer implements HttpHandler {

	private static final String DATA_FILE = "stubs/backend.json";

	/** The files it serves (the doctors' photos, the app's update package): GET .../<file name>. */
	private static final String FILES = "stubs/files";

	private final HttpsServer server;

	private final JSONObject data;

	/** WeChat's issued codes and tokens, each to the openid of its user. */
	private final Map<String, String> weChatGrants = new HashMap<>();

	private BackendServer(int port) throws Exception {
		data = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8));
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keys = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keys.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
		keyManagers.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this);
		server.start();
	}

	/** Starts the server on the port of AppConfig's mobile base URL. */
	public static BackendServer start() throws Exception {
		return new BackendServer(new URL(AppConfig.getInstance().getMobileBaseUrl()).getPort());
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/sns/")) {
			serveWeChat(exchange, path);
			return;
		} else if ("GET".equals(exchange.getRequestMethod()) && path.endsWith("openHealthChecksReport.action")) {
			serveReport(exchange);
			return;
		} else if ("GET".equals(exchange.getRequestMethod())) {
			serveFile(exchange, Paths.get(FILES, path.substring(path.lastIndexOf('/') + 1)));
			return;
		}
		String action = path.substring(path.lastIndexOf('/') + 1).replace(".action", "");
		byte[] body;
		int status = 200;
		try {
			String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String text = URLDecoder.decode(form.substring(form.indexOf('=') + 1), "UTF-8");
			JSONObject reply;
			synchronized (data) {
				reply = answer(action, new JSONArray(text).getJSONObject(0));
			}
			if (reply == null) {
				status = 404;
				body = ("no action " + action).getBytes(StandardCharsets.UTF_8);
			} else {
				body = new JSONArray().put(reply).toString().getBytes(StandardCharsets.UTF_8);
			}
		} catch (JSONException | RuntimeException e) {
			status = 400;
			body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static void serveFile(HttpExchange exchange, Path file) throws IOException {
		byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
		exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private JSONObject answer(String action, JSONObject request) throws JSONException {
		switch (action) {
			case "login":
				return login(request);
			case "wxLogin":
				JSONObject weChatUser = findUser("wxOpenId", request.getString("openid"));
				return weChatUser == null ? reply("0", "no account for this WeChat user") : profile(weChatUser);
			case "getOrganReportTime":
				return reportWindow(request);
			case "getAnalyzeExceptionNew":
				return analyzeExceptions(request);
			case "updateUserReportTime":
				return updateReportTime(request);
			case "findBloodPressure":
				return readings(data.getJSONArray("bloodPressure"), request);
			case "findBloodOxygen":
				return readings(data.getJSONArray("bloodOxygen"), request);
			case "saveAccountSetting":
				return saveAccountSetting(request);
			case "getDoctorInformation":
				return doctors(request);
			case "getAccountGuardian":
				return guardians(findUser("userName", request.getString("username")));
			case "saveGuardian":
				return saveGuardian(request);
			case "saveTutelageGuardian":
				return addGuardian(findUser("accountCode", request.getString("accountCode")),
						findUser("userName", request.getString("rvsUserName")));
			case "deleteAccountRelation":
				return deleteGuardian(request);
			case "getPaymentHistory":
				return payments(request);
			case "updatePassWord":
				return updatePassword(request);
			case "getCurrentUserPackage":
				return currentPackage(request);
			case "getAccountInfo":
				JSONObject owner = findUser("accountCode", request.getString("accountCode"));
				return reply(owner == null ? "0" : "1", new JSONArray().put(owner == null ? JSONObject.NULL
						: new JSONObject().put("userName", owner.getString("userName"))));
			case "uploadDatFileMessage":
				return registerRecording(request);
			case "getMakeList":
				return page(data.getJSONArray("vendors"), request);
			case "bindingCheck":
				return bindingCheck(request);
			case "bindEquipmentForAndroid":
				return bindEquipment(request);
			default:
				return null;
		}
	}

	private static JSONObject reply(String outFlag, Object dataList) throws JSONException {
		return new JSONObject().put("outFlag", outFlag).put("dataList", dataList);
	}

	/** The stored user with that field value, or null. */
	private JSONObject findUser(String field, String value) throws JSONException {
		JSONArray users = data.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			if (users.getJSONObject(i).getString(field).equals(value)) {
				return users.getJSONObject(i);
			}
		}
		return null;
	}

	/**
	 * Sets the end of a user's service package, as a payment would; only tests call it, so every
	 * package is unpaid otherwise.
	 */
	public void setPackageEnd(String userName, long endMillis) throws JSONException {
		synchronized (data) {
			findUser("userName", userName).put("packageEndDate", endMillis);
		}
	}

	/**
	 * WeChat's authorisation of the user, as WeChat gives it after the user agrees: a one-time
	 * code, which the sign-in web calls below turn into a token and the user's info.
	 */
	public String issueWeChatCode(String userName) throws JSONException {
		synchronized (data) {
			String code = "code-" + new SecureRandom().nextInt(Integer.MAX_VALUE);
			weChatGrants.put(code, findUser("userName", userName).getString("wxOpenId"));
			return code;
		}
	}

	/**
	 * WeChat's sign-in web calls: sns/oauth2/access_token (appid, secret, code) gives a token for an
	 * issued code; sns/userinfo (access_token, openid) gives the user's nickname, sex, city, photo.
	 * Anything else: WeChat's error object.
	 */
	private void serveWeChat(HttpExchange exchange, String path) throws IOException {
		Map<String, String> query = new LinkedHashMap<>();
		for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
			query.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
		}
		JSONObject answer = new JSONObject();
		try {
			synchronized (data) {
				String openId = weChatGrants.remove(String.valueOf(query.get("code")));
				// Only the secret is checked here; WeChat also rejects an unknown appid.
				if (path.endsWith("access_token") && openId != null && AppConfig.getInstance().getWxAppSecret().equals(query.get("secret"))) {
					String token = "token-" + new SecureRandom().nextInt(Integer.MAX_VALUE);
					weChatGrants.put(token, openId);
					// The token never expires here, though expires_in gives 7200 seconds; WeChat's
					// token stops working after that.
					answer.put("access_token", token).put("openid", openId).put("expires_in", 7200);
				} else if (path.endsWith("userinfo") && query.get("openid").equals(weChatGrants.get(query.get("access_token")))) {
					JSONObject user = findUser("wxOpenId", query.get("openid"));
					answer.put("openid", query.get("openid")).put("nickname", user.getString("name"))
							.put("sex", user.getString("sex")).put("city", user.getString("city"))
							.put("headimgurl", AppConfig.getInstance().getMobileBaseUrl() + "photos/doctor1.png");
				} else {
					// Every failure gets 40029 here, while WeChat answers a wrong secret or a
					// wrong token with other error codes.
					answer.put("errcode", 40029).put("errmsg", "invalid code");
				}
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Makes a newer version of the app known, as a release would; only tests call it. */
	public void publishVersion(int versionCode) throws JSONException {
		synchronized (data) {
			data.getJSONObject("app").put("newVersion", String.valueOf(versionCode));
		}
	}

	/**
	 * Records a payment of the user, as the payment service would; only tests call it, so no
	 * account has payments otherwise. A finished one (status "1") pays the package up to its end.
	 */
	public void recordPayment(String userName, String status, String packageId, String amount, long beginMillis,
			long endMillis) throws JSONException {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		synchronized (data) {
			if (!data.has("payments")) {
				data.put("payments", new JSONArray());
			}
			data.getJSONArray("payments").put(new JSONObject().put("userName", userName).put("status", status)
					.put("packageID", packageId).put("payamount", amount).put("time", format.format(new Date(beginMillis)))
					.put("packageBeginDate", format.format(new Date(beginMillis)))
					.put("packageEndDate", format.format(new Date(endMillis)))
					.put("alpayNumber", "2026" + (100000 + data.getJSONArray("payments").length())));
		}
		if ("1".equals(status)) {
			setPackageEnd(userName, endMillis);
		}
	}

	/** The user's payments, newest first, as the request's page (from 1) of 10: [[payment, ...]]. */
	private JSONObject payments(JSONObject request) throws JSONException {
		List<JSONObject> found = new ArrayList<>();
		JSONArray payments = data.optJSONArray("payments");
		for (int i = 0; payments != null && i < payments.length(); i++) {
			if (payments.getJSONObject(i).getString("userName").equals(request.getString("userName"))) {
				JSONObject payment = new JSONObject(payments.getJSONObject(i).toString());
				payment.remove("userName");
				found.add(0, payment);
			}
		}
		JSONObject pageRequest = new JSONObject().put("page", request.getInt("page") - 1).put("pageSize", 10);
		return reply("1", new JSONArray().put(page(new JSONArray(found), pageRequest).getJSONArray("dataList")));
	}

	private JSONObject login(JSONObject request) throws JSONException {
		JSONObject user = findUser("userName", request.getString("userName"));
		if (user == null || !user.getString("password").equals(request.getString("password"))) {
			return reply("0", "wrong account or password");
		}
		return profile(user);
	}

	/** The login reply: the user's profile, wards, package and the app's newest version. */
	private JSONObject profile(JSONObject user) throws JSONException {
		JSONObject profile = new JSONObject(user.toString());
		profile.remove("password");
		profile.remove("wxOpenId");
		profile.remove("wards");
		profile.put("packageEndDate", user.has("packageEndDate")
				? new JSONObject().put("time", user.getLong("packageEndDate")) : "");
		JSONArray wards = new JSONArray();
		JSONArray wardCodes = user.getJSONArray("wards");
		for (int i = 0; i < wardCodes.length(); i++) {
			JSONObject ward = findUser("accountCode", wardCodes.getString(i));
			wards.put(new JSONObject().put("name", ward.getString("name"))
					.put("accountCode", ward.getString("accountCode"))
					.put("userName", ward.getString("userName")));
		}
		profile.put("tutelageList", wards.toString());
		profile.put("appConfig", data.getJSONObject("appConfig"));
		JSONObject app = data.getJSONObject("app");
		profile.put("newVersion", app.getString("newVersion")).put("versionMark", app.getString("versionMark"));
		return reply("1", new JSONArray().put(profile));
	}

	/** The day the given number of days back, as yyyy-MM-dd. */
	private static String day(int daysAgo) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH, -daysAgo);
		return new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
	}

	/**
	 * The user's daily report window on the request's date (today when none is given): from the
	 * user's report time ("HH:mm") for 24 hours, or the whole day for 00:00.
	 */
	private JSONObject reportWindow(JSONObject request) throws JSONException {
		JSONObject user = findUser("userName", request.getString("username"));
		if (user == null) {
			return reply("0", new JSONArray());
		}
		Calendar begin = Calendar.getInstance();
		try {
			if (!request.optString("date").isEmpty()) {
				begin.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(request.getString("date")));
			}
		} catch (java.text.ParseException e) {
			return reply("0", new JSONArray());
		}
		String[] reportTime = user.getString("reportTime").split(":");
		begin.set(Calendar.HOUR_OF_DAY, Integer.parseInt(reportTime[0]));
		begin.set(Calendar.MINUTE, Integer.parseInt(reportTime[1]));
		begin.set(Calendar.SECOND, 0);
		begin.set(Calendar.MILLISECOND, 0);
		Calendar end = (Calendar) begin.clone();
		end.add(Calendar.DAY_OF_MONTH, 1);
		end.add(Calendar.MILLISECOND, -1);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		return reply("1", new JSONArray().put(new JSONObject().put("beginTime", format.format(begin.getTime()))
				.put("endTime", format.format(end.getTime()))));
	}

	/**
	 * The user's exceptions found between beginTime and endTime ("null": today's report window):
	 * their total, how many of them are heart exceptions, then one item per name with the times it
	 * was found. No exception: outFlag "0".
	 */
	private JSONObject analyzeExceptions(JSONObject request) throws JSONException {
		String userName = request.getString("username");
		String begin = request.getString("beginTime");
		String end = request.getString("endTime");
		if ("null".equals(begin) || "null".equals(end)) {
			JSONObject window = reportWindow(new JSONObject().put("username", userName)).getJSONArray("dataList").getJSONObject(0);
			begin = window.getString("beginTime").substring(0, 19);
			end = window.getString("endTime").substring(0, 19);
		}
		Map<String, JSONArray> items = new LinkedHashMap<>();
		int total = 0;
		int heart = 0;
		JSONArray exceptions = data.getJSONArray("exceptions");
		for (int i = 0; i < exceptions.length(); i++) {
			JSONObject exception = exceptions.getJSONObject(i);
			String time = day(exception.getInt("daysAgo")) + " " + exception.getString("time");
			if (exception.getString("userName").equals(userName) && time.compareTo(begin) >= 0 && time.compareTo(end) <= 0) {
				total++;
				heart += "heart".equals(exception.getString("type")) ? 1 : 0;
				if (!items.containsKey(exception.getString("name"))) {
					items.put(exception.getString("name"), new JSONArray());
				}
				items.get(exception.getString("name")).put(time);
			}
		}
		if (total == 0) {
			return reply("0", new JSONArray());
		}
		JSONArray result = new JSONArray()
				.put(new JSONObject().put("total", String.valueOf(total)).put("beginTime", begin).put("endTime", end))
				.put(new JSONObject().put("heart", String.valueOf(heart)));
		for (Map.Entry<String, JSONArray> item : items.entrySet()) {
			result.put(new JSONObject().put("name", item.getKey()).put("data", item.getValue()));
		}
		return reply("1", new JSONArray().put(result));
	}

	/** Keeps the time of day ("HH:mm") at which the user's daily report is made. */
	private JSONObject updateReportTime(JSONObject request) throws JSONException {
		JSONObject user = findUser("userName", request.getString("userName"));
		if (user == null || !request.getString("reportTime").matches("([01][0-9]|2[0-3]):[0-5][0-9]")) {
			return reply("0", "");
		}
		user.put("reportTime", request.getString("reportTime"));
		return reply("1", "");
	}

	/** The request's page (numbered from its first page) of pageSize items of the list. */
	private static JSONObject page(JSONArray items, JSONObject request) throws JSONException {
		int size = request.getInt("pageSize");
		int first = request.getInt("page") * size;
		JSONArray page = new JSONArray();
		for (int i = first; i < Math.min(items.length(), first + size); i++) {
			page.put(items.get(i));
		}
		return reply("1", page);
	}

	private JSONObject findEquipment(String mac) throws JSONException {
		JSONArray equipment = data.getJSONArray("equipment");
		for (int i = 0; i < equipment.length(); i++) {
			if (equipment.getJSONObject(i).getString("mac").equals(mac)) {
				return equipment.getJSONObject(i);
			}
		}
		return null;
	}

	/**
	 * Whether the user may bind the device: 0 yes, -1 yes but it replaces the device the user
	 * has (whose package then ends), 1 the device is disabled, 2 expired, 3 bound to another user,
	 * 4 unknown.
	 */
	private JSONObject bindingCheck(JSONObject request) throws JSONException {
		JSONObject user = findUser("userName", request.getString("userName"));
		JSONObject device = findEquipment(request.getString("mac"));
		int status;
		if (user == null || device == null) {
			status = 4;
		} else if ("disabled".equals(device.getString("status"))) {
			status = 1;
		} else if ("expired".equals(device.getString("status"))) {
			status = 2;
		} else if (!device.getString("accountCode").isEmpty()
				&& !device.getString("accountCode").equals(user.getString("accountCode"))) {
			status = 3;
		} else {
			status = user.getString("equipmentNumber").isEmpty() ? 0 : -1;
		}
		JSONObject result = new JSONObject().put("status", status);
		if (status == 0 || status == -1) {
			result.put("mac", device.getString("mac")).put("userName", user.getString("userName"))
					.put("systemId", device.getString("mac")).put("organId", request.getString("organId"))
					.put("equipmentName", request.getString("equipmentName")).put("packageId", "")
					.put("serverMode", "1").put("singDayAmount", "0").put("accountCode", user.getString("accountCode"))
					.put("days", 0).put("db", 0);
		}
		return reply("1", new JSONArray().put(result));
	}

	/** Binds the device to the user, in place of the device the user had, whose package ends. */
	private JSONObject bindEquipment(JSONObject request) throws JSONException {
		JSONObject user = findUser("userName", request.getString("userName"));
		JSONObject device = findEquipment(request.getString("mac"));
		if (user == null || device == null) {
			return reply("0", "");
		}
		JSONObject previous = findEquipment(user.getString("equipmentNumber"));
		if (previous != null) {
			previous.put("accountCode", "");
			user.remove("packageEndDate");
		}
		device.put("accountCode", user.getString("accountCode"));
		user.put("equipmentNumber", device.getString("mac"));
		return reply("1", "");
	}

	/**
	 * The user's readings between beginTime and endTime, newest first, as the request's page
	 * (numbered from 1) of pageSize readings: [{dataList:[[reading, ...]]}].
	 */
	private static JSONObject readings(JSONArray stored, JSONObject request) throws JSONException {
		List<JSONObject> found = new ArrayList<>();
		for (int i = 0; i < stored.length(); i++) {
			JSONObject reading = new JSONObject(stored.getJSONObject(i).toString());
			reading.put("time", day(reading.getInt("daysAgo")) + " " + reading.remove("time"));
			String time = reading.getString("time");
			if (reading.remove("userName").equals(request.getString("username"))
					&& time.compareTo(request.getString("beginTime")) >= 0 && time.compareTo(request.getString("endTime")) <= 0) {
				reading.remove("daysAgo");
				found.add(reading);
			}
		}
		found.sort((a, b) -> b.optString("time").compareTo(a.optString("time")));
		int page = request.getInt("page");
		JSONObject pageRequest = new JSONObject().put("page", page - 1).put("pageSize", request.getInt("pageSize"));
		return reply("1", new JSONArray().put(page(new JSONArray(found), pageRequest).getJSONArray("dataList")));
	}

	/** Keeps the user's measuring settings (the content of the request). */
	private JSONObject saveAccountSetting(JSONObject request) throws JSONException {
		JSONObject user = findUser("userName", request.getString("userName"));
		if (user == null) {
			return reply("0", "");
		}
		user.put("settings", request.getJSONObject("content"));
		return reply("1", "");
	}

	/** The request's page (from 0) of the doctors, each photo given as its address here. */
	private JSONObject doctors(JSONObject request) throws JSONException {
		JSONArray doctors = new JSONArray();
		for (int i = 0; i < data.getJSONArray("doctors").length(); i++) {
			JSONObject doctor = new JSONObject(data.getJSONArray("doctors").getJSONObject(i).toString());
			doctors.put(doctor.put("photo", AppConfig.getInstance().getMobileBaseUrl() + "photos/" + doctor.getString("photo")));
		}
		return page(doctors, request);
	}

	/**
	 * The user's guardians, the users whose wards include the user, each as "account code|login
	 * number|user name|password" (the password that a guardian made here was given, else "-");
	 * none: outFlag "0".
	 */
	private JSONObject guardians(JSONObject ward) throws JSONException {
		JSONArray rows = new JSONArray();
		JSONArray users = data.getJSONArray("users");
		for (int i = 0; ward != null && i < users.length(); i++) {
			JSONObject user = users.getJSONObject(i);
			if (user.getJSONArray("wards").toString().contains("\"" + ward.getString("accountCode") + "\"")) {
				rows.put(user.getString("accountCode") + "|" + user.getString("userName") + "|" + user.getString("userName")
						+ "|" + (user.getString("initialPassword").isEmpty() ? "-" : user.getString("initialPassword")));
			}
		}
		return rows.length() == 0 ? reply("0", new JSONArray()) : reply("1", new JSONArray().put(rows));
	}

	private JSONObject addGuardian(JSONObject ward, JSONObject guardian) throws JSONException {
		if (ward == null || guardian == null) {
			return reply("0", new JSONArray());
		}
		if (!guardian.getJSONArray("wards").toString().contains("\"" + ward.getString("accountCode") + "\"")) {
			guardian.getJSONArray("wards").put(ward.getString("accountCode"));
		}
		return guardians(ward);
	}

	/**
	 * Makes the person with that mobile number a guardian of the user: an account of theirs, or a
	 * new one (user name = the mobile number, a password of six random digits, given back once).
	 */
	private JSONObject saveGuardian(JSONObject request) throws JSONException {
		JSONObject person = request.getJSONArray("guardian").getJSONObject(0);
		JSONObject guardian = findUser("mobile", person.getString("mobile"));
		if (guardian == null) {
			String password = String.format("%06d", new SecureRandom().nextInt(1000000));
			guardian = new JSONObject(findUser("userName", request.getString("username")).toString())
					.put("userName", person.getString("mobile")).put("name", person.getString("name"))
					.put("mobile", person.getString("mobile")).put("equipmentNumber", "").put("wards", new JSONArray())
					.put("accountCode", String.valueOf(1000 + data.getJSONArray("users").length() + 1))
					.put("password", org.apache.commons.codec.digest.DigestUtils.md5Hex(password))
					.put("initialPassword", password);
			data.getJSONArray("users").put(guardian);
		}
		return addGuardian(findUser("userName", request.getString("username")), guardian);
	}

	private JSONObject deleteGuardian(JSONObject request) throws JSONException {
		JSONObject ward = findUser("accountCode", request.getString("accountCode"));
		JSONObject guardian = findUser("accountCode", request.getString("rvsAccountCode"));
		JSONArray wards = guardian == null ? new JSONArray() : guardian.getJSONArray("wards");
		for (int i = 0; ward != null && i < wards.length(); i++) {
			if (wards.getString(i).equals(ward.getString("accountCode"))) {
				wards.remove(i);
				return reply("1", "");
			}
		}
		return reply("0", "");
	}

	private JSONObject updatePassword(JSONObject request) throws JSONException {
		JSONObject user = findUser("accountCode", request.getString("accountCode"));
		JSONObject result = new JSONObject().put("retCode", "0").put("retMessage", "The old password is wrong");
		if (user != null && user.getString("password").equals(request.getString("oldPwd"))) {
			user.put("password", request.getString("newPwd"));
			result.put("retCode", "1").put("retMessage", "");
		}
		return reply("1", new JSONArray().put(result));
	}

	/** Whether the user has a paid package on the date: served by the machine (1), or not (0). */
	private boolean paidOn(JSONObject user, String date) throws JSONException {
		return user != null && user.has("packageEndDate")
				&& date.compareTo(new SimpleDateFormat("yyyy-MM-dd").format(new Date(user.getLong("packageEndDate")))) <= 0;
	}

	private JSONObject currentPackage(JSONObject request) throws JSONException {
		boolean paid = paidOn(findUser("accountCode", request.getString("accountCode")), request.getString("date"));
		return reply("1", new JSONArray().put(new JSONObject().put("serverMode", paid ? "1" : "0")));
	}

	/**
	 * The report of a day (report.accountCode, beginDate): the user's blood pressure and SpO2
	 * readings of that day; refused (403) without a package paid for that day.
	 */
	private void serveReport(HttpExchange exchange) throws IOException {
		StringBuilder page = new StringBuilder("<html><body>");
		int status = 200;
		try {
			Map<String, String> query = new LinkedHashMap<>();
			for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
				query.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
			}
			String date = query.get("beginDate");
			synchronized (data) {
				JSONObject user = findUser("accountCode", query.get("report.accountCode"));
				if (!paidOn(user, date)) {
					status = 403;
					page.append("<p>No service package for ").append(date).append("</p>");
				} else {
					page.append("<h1>Report of ").append(user.getString("name")).append(", ").append(date).append("</h1>");
					JSONObject day = new JSONObject().put("username", user.getString("userName")).put("page", 1)
							.put("pageSize", 1000).put("beginTime", date + " 00:00:00").put("endTime", date + " 23:59:59");
					JSONArray pressure = readings(data.getJSONArray("bloodPressure"), day).getJSONArray("dataList").getJSONArray(0);
					for (int i = 0; i < pressure.length(); i++) {
						JSONObject r = pressure.getJSONObject(i);
						page.append("<p>").append(r.getString("time")).append(" blood pressure ").append(r.getString("upper"))
								.append("/").append(r.getString("floor")).append(" mmHg, pulse ").append(r.getInt("heart")).append("</p>");
					}
					JSONArray oxygen = readings(data.getJSONArray("bloodOxygen"), day).getJSONArray("dataList").getJSONArray(0);
					for (int i = 0; i < oxygen.length(); i++) {
						JSONObject r = oxygen.getJSONObject(i);
						page.append("<p>").append(r.getString("time")).append(" SpO2 ").append(r.getInt("minValue"))
								.append(" %, pulse ").append(r.getInt("heart")).append("</p>");
					}
				}
			}
		} catch (JSONException | RuntimeException e) {
			status = 400;
			page.append(e);
		}
		byte[] body = page.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Registers a recording that was put in the object storage, for the user it names. */
	private JSONObject registerRecording(JSONObject request) throws JSONException {
		JSONObject user = findUser("userName", request.getString("userName"));
		if (user == null || !request.getString("fileName").startsWith(user.getString("userName") + "_")) {
			return reply("0", "");
		}
		if (!user.has("recordings")) {
			user.put("recordings", new JSONArray());
		}
		user.getJSONArray("recordings").put(request.getString("fileName"));
		return reply("1", "");
	}

	/** The recordings registered for the user. */
	public JSONArray recordings(String userName) throws JSONException {
		synchronized (data) {
			return findUser("userName", userName).optJSONArray("recordings");
		}
	}
}
