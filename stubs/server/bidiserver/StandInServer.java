/*
 * StandInServer: a stand-in for the app's backend server (BIDIServer), which can't be had.
 * It is written from the app's callers (the actions that VolleyRequest posts and the code that
 * parses their replies), not from the real server. Plain Java 17, JDK only.
 * State lives in memory, seeded by seed() below; every answer is computed from that state and the
 * request. The SMS codes and mails it "sends" are written to stdout and kept for tests
 * (lastCode, lastMail). Payments: insertOrder stores an unpaid order, and only changeValidDate for
 * that order's date moves an account's validDate.
 *
 * Seed: provinces 1 北京, 2 广东, 3 江苏, 4 浙江, 5 四川 (regionName as Android's Geocoder gives the
 * admin area, e.g. 广东省); a demo account, upcId 1, phone 13800001234, email demo@example.com,
 * password 123456, expired like every new account (it becomes a member only by paying).
 *
 * Run: java stubs/server/bidiserver/StandInServer.java [port]
 * (listens on 127.0.0.1, port 18080 by default, under /BIDIServer/). Tests: start(port), stop().
 */
package bidiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class StandInServer {
	public static final String CONTEXT = "/BIDIServer/";
	public static final int DEFAULT_PORT = 18080;
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final BigDecimal PRICE = new BigDecimal("0.01");
	private static final int VERSION_CODE = 2;
	private static final String VERSION_NAME = "bidi_2.apk";
	private static final String VERSION_URL = "download/" + VERSION_NAME;
	private static final String BID = "1", POLICY = "2";

	/** A province (regionName set) or a type (regionName null). */
	static final class Named {
		final int id;
		final String name, regionName;

		Named(int id, String name, String regionName) {
			this.id = id;
			this.name = name;
			this.regionName = regionName;
		}
	}

	/** A bid (kind "1": typeA bid type, typeB info type) or a policy item (kind "2": typeA article type). */
	static final class Info {
		final int id;
		final String kind;
		final Named province, typeA, typeB;
		final LocalDate releaseDate;
		String title, summary, content, infoSource, infoUrl;
		int clickRate;
		List<Info> bids;
		final List<Comment> comments = new ArrayList<>();

		Info(int id, String kind, Named province, Named typeA, Named typeB, LocalDate releaseDate) {
			this.id = id;
			this.kind = kind;
			this.province = province;
			this.typeA = typeA;
			this.typeB = typeB;
			this.releaseDate = releaseDate;
		}
	}

	static final class Comment {
		final String by, text;
		final LocalDateTime time = LocalDateTime.now();

		Comment(String by, String text) {
			this.by = by;
			this.text = text;
		}
	}

	static final class Account {
		final int id;
		final LocalDateTime addTime = LocalDateTime.now();
		String phone, email, password, userName, orgName, lastLoginValue;
		String installProvince = "", areaInstall = "1", install = "0";
		LocalDateTime lastLoginDate = addTime;
		LocalDate validDate = LocalDate.now().minusDays(1);

		Account(int id) {
			this.id = id;
		}
	}

	static final class Favourite {
		final int id;
		final Account user;
		final Info info;

		Favourite(int id, Account user, Info info) {
			this.id = id;
			this.user = user;
			this.info = info;
		}
	}

	static final class Order {
		final Account user;
		final LocalDate validDate;

		Order(Account user, LocalDate validDate) {
			this.user = user;
			this.validDate = validDate;
		}
	}

	static final class Org {
		final int id;
		final Named province;
		final String name, address, phone, contact, website;

		Org(int id, Named province, String name, String address, String phone, String contact, String website) {
			this.id = id;
			this.province = province;
			this.name = name;
			this.address = address;
			this.phone = phone;
			this.contact = contact;
			this.website = website;
		}
	}

	private final HttpServer server;
	private final SecureRandom random = new SecureRandom();
	private final byte[] signKey = new byte[32];
	private final List<Named> provinces = new ArrayList<>(), bidTypes = new ArrayList<>(),
			infoTypes = new ArrayList<>(), articleTypes = new ArrayList<>();
	private final List<Info> infos = new ArrayList<>();
	private final List<Org> orgs = new ArrayList<>();
	private final List<Account> accounts = new ArrayList<>();
	private final List<Favourite> favourites = new ArrayList<>();
	private final List<Order> orders = new ArrayList<>();
	private final Map<String, String> codes = new HashMap<>(), mails = new HashMap<>();
	private final byte[] apk;
	private int nextFavouriteId = 1;

	public static void main(String[] args) {
		start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
	}

	/** Starts a seeded server on 127.0.0.1:port (0 picks a free port, see port()). */
	public static StandInServer start(int port) {
		try {
			return new StandInServer(port);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private StandInServer(int port) throws IOException {
		seed();
		apk = makePackage();
		random.nextBytes(signKey);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(CONTEXT, this::handle);
		server.start();
		log("listening on http://127.0.0.1:" + port() + CONTEXT);
	}

	public void stop() {
		server.stop(0);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** The last SMS code "sent" to that phone, or null. */
	public synchronized String lastCode(String phone) {
		return codes.get(phone);
	}

	/** The last mail "sent" to that address (headers and text), or null. */
	public synchronized String lastMail(String email) {
		return mails.get(email);
	}

	/** The validDate (yyyy-MM-dd) of the account with that phone or email, or null. */
	public synchronized String validDate(String account) {
		Account a = account(account);
		return a == null ? null : a.validDate.toString();
	}

	private static void log(String line) {
		System.out.println("[BIDIServer stand-in] " + line);
	}

	// ---- seed ----

	private void seed() {
		LocalDate today = LocalDate.now();
		String[][] prov = { { "北京", "北京市" }, { "广东", "广东省" }, { "江苏", "江苏省" }, { "浙江", "浙江省" }, { "四川", "四川省" } };
		for (String[] p : prov) {
			provinces.add(new Named(provinces.size() + 1, p[0], p[1]));
		}
		for (String n : new String[] { "招标公告", "中标公告", "变更公告" }) {
			bidTypes.add(new Named(bidTypes.size() + 1, n, null));
		}
		for (String n : new String[] { "工程", "货物", "服务" }) {
			infoTypes.add(new Named(infoTypes.size() + 1, n, null));
		}
		for (String n : new String[] { "法律法规", "政策解读", "行业动态" }) {
			articleTypes.add(new Named(articleTypes.size() + 1, n, null));
		}
		String[] subjects = { "道路改造工程", "办公设备采购", "物业管理服务", "医院信息化系统", "学校食堂设备" };
		int[] bidsPer = { 6, 20, 4, 3, 0 };
		for (int p = 0; p < bidsPer.length; p++) {
			Named pr = provinces.get(p);
			for (int k = 0; k < bidsPer[p]; k++) {
				Info b = new Info(infos.size() + 1, BID, pr, bidTypes.get(k % 3), infoTypes.get(k / 3 % 3),
						today.minusDays(k / 2));
				b.title = pr.name + subjects[k % subjects.length] + b.typeA.name + "（" + (k + 1) + "号）";
				b.summary = pr.regionName + "就" + subjects[k % subjects.length] + "发布" + b.typeA.name + "，类别：" + b.typeB.name + "。";
				describe(b);
				infos.add(b);
			}
		}
		String[] topics = { "政府采购", "招标投标", "公共资源交易", "工程建设" };
		int[] policiesPer = { 5, 18, 4, 0, 0 };
		for (int p = 0; p < policiesPer.length; p++) {
			Named pr = provinces.get(p);
			for (int k = 0; k < policiesPer[p]; k++) {
				Info pi = new Info(infos.size() + 1, POLICY, pr, articleTypes.get(k % 3), null, today.minusDays(k));
				pi.title = pr.name + "关于" + topics[k % topics.length] + "的" + pi.typeA.name + "（第" + (k + 1) + "期）";
				pi.summary = pr.regionName + topics[k % topics.length] + "方面的" + pi.typeA.name + "，自发布之日起施行。";
				if (k % 3 == 0) {
					pi.bids = select(BID, i -> i.province == pr).stream().limit(2).collect(Collectors.toList());
				}
				describe(pi);
				infos.add(pi);
			}
		}
		String[] kinds = { "公共资源交易中心", "招标代理有限公司", "政府采购中心", "工程咨询有限公司" };
		int[] orgsPer = { 4, 7, 0, 0, 0 };
		for (int p = 0; p < orgsPer.length; p++) {
			Named pr = provinces.get(p);
			for (int k = 0; k < orgsPer[p]; k++) {
				int id = orgs.size() + 1;
				orgs.add(new Org(id, pr, pr.name + (k + 1) + "号" + kinds[k % kinds.length],
						k % 4 == 3 ? null : pr.regionName + "中心路" + (10 + k) + "号",
						k % 3 == 2 ? null : "400-800-" + String.format("%04d", id),
						k % 5 == 4 ? null : "联系人" + (k + 1),
						k % 2 == 1 ? null : "http://org" + id + ".example.com"));
			}
		}
		Account demo = new Account(1);
		demo.phone = "13800001234";
		demo.email = "demo@example.com";
		demo.password = "123456";
		demo.userName = "演示用户";
		demo.orgName = "演示单位";
		demo.installProvince = "1,2";
		demo.areaInstall = "0";
		demo.lastLoginValue = UUID.randomUUID().toString();
		accounts.add(demo);
		Info firstBid = select(BID, i -> true).get(0), firstPolicy = select(POLICY, i -> true).get(0);
		favourites.add(new Favourite(nextFavouriteId++, demo, firstBid));
		favourites.add(new Favourite(nextFavouriteId++, demo, firstPolicy));
		firstBid.comments.add(new Comment(demo.phone, "请问报名截止时间是哪天？"));
		firstBid.comments.add(new Comment(demo.phone, "已报名，谢谢。"));
		firstPolicy.comments.add(new Comment(demo.phone, "解读很清楚。"));
	}

	private static void describe(Info i) {
		i.content = "<h3>" + i.title + "</h3><p>" + i.summary + "</p><p>发布日期：" + i.releaseDate + "</p>";
		i.infoSource = i.province.name + "公共资源交易网";
		i.infoUrl = "http://info.example.com/" + (BID.equals(i.kind) ? "bid/" : "policy/") + i.id;
		i.clickRate = i.id * 37 % 100;
	}

	private static byte[] makePackage() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("README.txt"));
			zip.write(("Stand-in package " + VERSION_NAME + ", versionCode " + VERSION_CODE + "\n").getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		return bytes.toByteArray();
	}

	// ---- HTTP ----

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().substring(CONTEXT.length());
			if (path.equals(VERSION_URL)) {
				send(ex, 200, "application/vnd.android.package-archive", apk);
				return;
			}
			String action = path.endsWith(".action") ? path.substring(0, path.length() - ".action".length()) : path;
			Map<String, Object> reply;
			try {
				reply = answer(action, params(ex));
			} catch (RuntimeException e) {
				reply = obj("code", "1", "flag", "1", "msg", "bad request: " + e);
			}
			int status = reply == null ? 404 : 200;
			if (reply == null) {
				reply = obj("code", "1", "msg", "unknown action " + action);
			}
			send(ex, status, "application/json; charset=utf-8", json(reply).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** Query-string and form-encoded (UTF-8) body parameters; the body wins. */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<>();
		parseForm(ex.getRequestURI().getRawQuery(), p);
		parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
		return p;
	}

	private static void parseForm(String form, Map<String, String> into) {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
			if (!k.isEmpty()) {
				into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
			}
		}
	}

	// ---- actions ----

	private Map<String, Object> answer(String action, Map<String, String> p) {
		switch (action) {
		// accounts
		case "appAction!toLogin": {
			String account = str(p, "account").toLowerCase();
			Account a = account(account);
			if (account.isEmpty() || a == null || !a.password.equals(str(p, "password"))) {
				return obj("code", "1");
			}
			return login(a);
		}
		case "appAction!chkPhone":
			return obj("code", "0", "flag", byPhone(str(p, "phone")) == null ? "0" : "1");
		case "appAction!chkEmail":
			return obj("code", "0", "flag", byEmail(str(p, "email").toLowerCase()) == null ? "0" : "1");
		case "appAction!sendInfo": {
			String phone = str(p, "phone");
			if (phone.isEmpty()) {
				return obj("code", "1");
			}
			String code = String.format("%06d", random.nextInt(1_000_000));
			codes.put(phone, code);
			log("SMS to " + phone + ": your code is " + code);
			return obj("code", "0");
		}
		case "appAction!chkCode":
			return obj("code", str(p, "code").equals(codes.get(str(p, "phone"))) ? "0" : "1");
		case "appAction!reg": {
			String phone = str(p, "phone"), email = str(p, "email").toLowerCase(), pwd = str(p, "password");
			if (pwd.isEmpty() || phone.isEmpty() == email.isEmpty() || byPhone(phone) != null || byEmail(email) != null) {
				return obj("code", "1");
			}
			Account a = new Account(accounts.size() + 1);
			a.phone = phone.isEmpty() ? null : phone;
			a.email = email.isEmpty() ? null : email;
			a.password = pwd;
			accounts.add(a);
			return login(a);
		}
		case "appAction!updatePwd": {
			Account a = byPhone(str(p, "phone"));
			if (a == null || str(p, "password").isEmpty()) {
				return obj("code", "1");
			}
			a.password = str(p, "password");
			return obj("code", "0");
		}
		case "appAction!updatePwdByEmail": {
			String email = str(p, "email").toLowerCase();
			Account a = byEmail(email);
			if (a == null) {
				return obj("code", "1");
			}
			a.password = random.ints(8, 0, 36).mapToObj(n -> Character.toString(Character.forDigit(n, 36))).collect(Collectors.joining());
			String mail = "To: " + email + "\nSubject: 密码重置\n\n您的新密码是：" + a.password + "，请登录后修改。";
			mails.put(email, mail);
			log("mail:\n" + mail);
			return obj("code", "0");
		}
		case "appAction!updateUserInfo": {
			Account a = byPhone(str(p, "phone"));
			if (a == null) {
				return obj("code", "1", "flag", "没有绑定该手机号的账户");
			}
			a.userName = str(p, "userName");
			a.orgName = str(p, "orgName");
			return obj("code", "0");
		}
		case "appAction!lastLogin": {
			Account a = user(p);
			if (a == null || a.lastLoginValue.equals(str(p, "lastLoginValue"))) {
				return obj("code", "1");
			}
			return obj("code", "0", "lastLoginDate", a.lastLoginDate.format(TIME));
		}
		case "appAction!isUserValid": {
			Account a = user(p);
			return obj("code", "0", "result", a != null && !a.validDate.isBefore(LocalDate.now()));
		}
		// information
		case "inforAppAction!getAllType":
			return obj("code", "0", "province", rows(provinces, n -> obj("id", n.id, "name", n.name, "regionName", n.regionName)),
					"bidType", types(bidTypes), "infoType", types(infoTypes), "articleType", types(articleTypes));
		case "inforAppAction!getNewest":
		case "professionalInfoAction!getNewest": {
			boolean bid = action.startsWith("infor");
			List<Info> all = select(bid ? BID : POLICY, i -> true);
			if (all.isEmpty()) {
				return obj("code", "1");
			}
			Info n = all.get(0);
			long today = all.stream().filter(i -> i.releaseDate.equals(LocalDate.now())).count();
			return obj("code", "0", "id", n.id, "title", n.title, bid ? "province" : "type", bid ? n.province.name : n.typeA.name,
					"releaseDate", n.releaseDate.toString(), "count", today);
		}
		case "inforAppAction!myFavoriteCount": {
			Account a = user(p);
			return a == null ? obj("code", "1") : obj("code", "0", "count", favouritesOf(a).size());
		}
		case "inforAppAction!inforList": {
			String prov = str(p, "province"), bidType = str(p, "bidType"), infoType = str(p, "infoType"), kw = str(p, "keyword");
			return counted(select(BID, i -> is(i.province, prov) && is(i.typeA, bidType) && is(i.typeB, infoType) && matches(i, kw)),
					p, i -> obj("id", i.id, "province", i.province.name, "title", i.title, "summary", i.summary,
							"releaseDate", i.releaseDate.toString(), "clickRate", i.clickRate, "commentCount", i.comments.size()));
		}
		case "professionalInfoAction!findProfessionalInfoList": {
			String q = str(p, "query"), region = str(p, "regionId"), type = str(p, "articleTypeId");
			LocalDate from = date(p, "startDate"), to = date(p, "endDate");
			return counted(select(POLICY, i -> matches(i, q) && is(i.province, region) && is(i.typeA, type)
					&& (from == null || !i.releaseDate.isBefore(from)) && (to == null || !i.releaseDate.isAfter(to))),
					p, i -> obj("id", i.id, "articleTypeName", i.typeA.name, "title", i.title, "summary", i.summary,
							"releaseDate", i.releaseDate.toString(), "clickRate", i.clickRate, "commentCount", i.comments.size()));
		}
		case "inforAppAction!searchByValue": {
			String v = str(p, "searchValue");
			return counted(select(null, i -> matches(i, v)), p, i -> obj("id", i.id, "title", i.title, "summary", i.summary,
					"releaseDate", i.releaseDate.toString(), "type", i.kind));
		}
		case "inforAppAction!findInforById":
		case "professionalInfoAction!findProfessionalInfoById": {
			boolean bid = action.startsWith("infor");
			Info i = info(str(p, "id"), bid ? BID : POLICY);
			if (i == null) {
				return obj("code", "1");
			}
			i.clickRate++;
			Map<String, Object> d = obj("id", i.id, "title", i.title, "summary", i.summary, "content", i.content,
					"releaseDate", i.releaseDate.toString(), "infoSource", i.infoSource, "infoUrl", i.infoUrl,
					"ifCollection", collectionId(user(p), i), "clickRate", i.clickRate, "commentCount", i.comments.size());
			if (bid) {
				d.put("province", i.province.name);
			} else {
				d.put("bid", i.bids == null ? null : rows(i.bids, b -> obj("bid_id", b.id, "bid_title", b.title)));
			}
			return obj("code", "0", "datas", d);
		}
		case "inforAppAction!relevantInfor": {
			Info b = info(str(p, "id"), BID);
			if (b == null) {
				return obj("code", "1");
			}
			return paged(select(BID, i -> i != b && i.province == b.province), p, i -> obj("inforId", i.id, "title", i.title,
					"summary", i.summary, "region", i.province.name, "releaseDate", i.releaseDate.toString()));
		}
		case "orgInfoAction!orgInfoList": {
			String prov = str(p, "provinceId");
			return counted(orgs.stream().filter(o -> String.valueOf(o.province.id).equals(prov)).collect(Collectors.toList()),
					p, o -> obj("id", o.id, "name", o.name, "address", o.address, "phone", o.phone, "contact", o.contact,
							"website", o.website));
		}
		case "inforAppAction!version":
			return obj("code", "0", "versionCode", VERSION_CODE, "versionName", VERSION_NAME, "versionUrl", VERSION_URL,
					"versionDesc", "<p>新版本 " + VERSION_NAME + "：</p><p>1. 招标信息列表加载更快；</p><p>2. 修复已知问题。</p>");
		// favourites and comments
		case "inforAppAction!addCollection": {
			Account a = user(p);
			Info i = info(str(p, "inforId"), "1".equals(str(p, "flag")) ? POLICY : BID);
			if (a == null || i == null) {
				return obj("code", "1");
			}
			String id = collectionId(a, i);
			if ("0".equals(id)) {
				Favourite f = new Favourite(nextFavouriteId++, a, i);
				favourites.add(f);
				id = String.valueOf(f.id);
			}
			return obj("code", "0", "flag", id);
		}
		case "inforAppAction!deleteCollection":
			return favourites.removeIf(f -> String.valueOf(f.id).equals(str(p, "id"))) ? obj("code", "0", "flag", "0") : obj("code", "1");
		case "inforAppAction!myCollection": {
			Account a = user(p);
			if (a == null) {
				return obj("code", "1");
			}
			List<Favourite> mine = favouritesOf(a);
			mine.sort(Comparator.comparingInt((Favourite f) -> f.id).reversed());
			return paged(mine, p, f -> obj("infoId", f.info.id, "infoTitle", f.info.title, "infoSummary", f.info.summary,
					"flag", BID.equals(f.info.kind) ? "0" : "1", "releaseDate", f.info.releaseDate.toString()));
		}
		case "BidiComment!bidiCommentList":
		case "ProfessionalComment!professionalCommentList": {
			boolean bid = action.startsWith("Bidi");
			Info i = info(str(p, bid ? "bidiInforId" : "professionalId"), bid ? BID : POLICY);
			if (i == null) {
				return obj("code", "1");
			}
			List<Comment> newest = new ArrayList<>(i.comments);
			Collections.reverse(newest);
			return paged(newest, p, c -> obj("comment", c.text, "phone", c.by, "createDate", c.time.format(TIME)));
		}
		case "BidiComment!addComment":
		case "ProfessionalComment!addComment": {
			Info i = info(str(p, "inforId"), action.startsWith("Bidi") ? BID : POLICY);
			String text = str(p, "comment").trim();
			if (i == null || text.isEmpty()) {
				return obj("result", false);
			}
			Account a = user(p);
			String by = a != null ? (a.phone != null ? a.phone : a.email) : (!str(p, "phone").isEmpty() ? str(p, "phone") : str(p, "email"));
			i.comments.add(new Comment(by, text));
			return obj("result", true);
		}
		// settings, feedback, payment
		case "installAppAction!updateAreaInstall": {
			Account a = user(p);
			if (a == null) {
				return obj("code", "1");
			}
			a.areaInstall = "0".equals(str(p, "flag")) ? "0" : "1";
			return obj("code", "0", "provinces", a.installProvince);
		}
		case "installAppAction!modifyProvinceSub": {
			Account a = user(p);
			if (a == null) {
				return obj("code", "1");
			}
			a.installProvince = List.of(str(p, "areaIds").split(",")).stream().map(String::trim).filter(s -> !s.isEmpty())
					.collect(Collectors.joining(","));
			return obj("code", "0");
		}
		case "installAppAction!inforSendInstall": {
			Account a = user(p);
			if (a == null) {
				return obj("code", "1");
			}
			a.install = "0".equals(str(p, "flag")) ? "0" : "1";
			return obj("code", "0");
		}
		case "sysFeedbackAction!insert": {
			if (str(p, "content").trim().isEmpty()) {
				return obj("flag", "1");
			}
			return obj("flag", "0");
		}
		case "payAction!getPrice":
			return obj("code", "0", "price", PRICE);
		case "payAction!insertOrder": {
			Account a = user(p);
			if (a == null || str(p, "price").isEmpty() || new BigDecimal(str(p, "price")).compareTo(PRICE) != 0) {
				return obj("flag", "1");
			}
			LocalDate today = LocalDate.now();
			LocalDate until = (a.validDate.isAfter(today) ? a.validDate : today).plusYears(Math.max(1, num(p, "orderYear", 1)));
			orders.add(new Order(a, until));
			return obj("flag", "0", "validDate", until.toString());
		}
		case "payAction!getZfbSign":
			return obj("flag", "0", "data", str(p, "data"), "sign", sign(str(p, "data")));
		case "payAction!changeValidDate": {
			Account a = user(p);
			String day = str(p, "validDate");
			for (Order o : orders) {
				if (o.user == a && o.validDate.toString().equals(day)) {
					a.validDate = o.validDate;
					return obj("code", "0");
				}
			}
			return obj("code", "1");
		}
		default:
			return null;
		}
	}

	// ---- helpers ----

	private Map<String, Object> login(Account a) {
		a.lastLoginValue = UUID.randomUUID().toString();
		a.lastLoginDate = LocalDateTime.now();
		return obj("code", "0", "upcId", String.valueOf(a.id), "userName", a.userName, "orgName", a.orgName, "email", a.email,
				"phone", a.phone, "installProvince", a.installProvince, "areaInstall", a.areaInstall, "install", a.install,
				"lastLoginValue", a.lastLoginValue, "validDate", a.validDate.toString(), "addTime", a.addTime.format(TIME));
	}

	private Account byPhone(String phone) {
		return accounts.stream().filter(a -> !phone.isEmpty() && phone.equals(a.phone)).findFirst().orElse(null);
	}

	private Account byEmail(String email) {
		return accounts.stream().filter(a -> !email.isEmpty() && email.equals(a.email)).findFirst().orElse(null);
	}

	private Account account(String phoneOrEmail) {
		Account a = byPhone(phoneOrEmail);
		return a != null ? a : byEmail(phoneOrEmail.toLowerCase());
	}

	private Account user(Map<String, String> p) {
		String id = str(p, "userId");
		return accounts.stream().filter(a -> String.valueOf(a.id).equals(id)).findFirst().orElse(null);
	}

	private List<Favourite> favouritesOf(Account a) {
		return favourites.stream().filter(f -> f.user == a).collect(Collectors.toList());
	}

	/** This user's collection id for the item, or "0". */
	private String collectionId(Account a, Info i) {
		return favourites.stream().filter(f -> f.user == a && f.info == i).map(f -> String.valueOf(f.id)).findFirst().orElse("0");
	}

	private Info info(String id, String kind) {
		return infos.stream().filter(i -> i.kind.equals(kind) && String.valueOf(i.id).equals(id)).findFirst().orElse(null);
	}

	/** Items of that kind (null: both) that pass the filter, newest first. */
	private List<Info> select(String kind, Predicate<Info> filter) {
		return infos.stream().filter(i -> (kind == null || i.kind.equals(kind)) && filter.test(i))
				.sorted(Comparator.comparing((Info i) -> i.releaseDate).thenComparingInt(i -> i.id).reversed())
				.collect(Collectors.toList());
	}

	/** True when no id is asked for, or n has it. */
	private static boolean is(Named n, String id) {
		return id.isEmpty() || n != null && String.valueOf(n.id).equals(id);
	}

	private static boolean matches(Info i, String keyword) {
		String k = keyword.trim();
		return k.isEmpty() || i.title.contains(k) || i.summary.contains(k);
	}

	private static List<Object> types(List<Named> list) {
		return rows(list, n -> obj("id", n.id, "name", n.name));
	}

	private static <T> List<Object> rows(List<T> list, Function<T, Object> row) {
		return list.stream().map(row).collect(Collectors.toList());
	}

	/** code "0", count of all rows, datas: the asked page. */
	private static <T> Map<String, Object> counted(List<T> all, Map<String, String> p, Function<T, Object> row) {
		return obj("code", "0", "count", all.size(), "datas", rows(page(all, p), row));
	}

	/** code "0", datas {page, pageCount (number of pages), list: the asked page}. */
	private static <T> Map<String, Object> paged(List<T> all, Map<String, String> p, Function<T, Object> row) {
		int size = size(p);
		return obj("code", "0", "datas", obj("page", Math.max(1, num(p, "page", 1)), "pageCount", (all.size() + size - 1) / size,
				"list", rows(page(all, p), row)));
	}

	private static <T> List<T> page(List<T> all, Map<String, String> p) {
		int size = size(p), from = Math.min(all.size(), (Math.max(1, num(p, "page", 1)) - 1) * size);
		return all.subList(from, Math.min(all.size(), from + size));
	}

	private static int size(Map<String, String> p) {
		return Math.max(1, num(p, "size", 15));
	}

	private static String str(Map<String, String> p, String key) {
		return p.getOrDefault(key, "");
	}

	private static int num(Map<String, String> p, String key, int fallback) {
		String v = str(p, key).trim();
		return v.isEmpty() ? fallback : Integer.parseInt(v);
	}

	private static LocalDate date(Map<String, String> p, String key) {
		String v = str(p, key).trim();
		return v.isEmpty() ? null : LocalDate.parse(v);
	}

	/** The stand-in's own signature of data: HMAC-SHA256 with a key made at start, Base64. */
	private String sign(String data) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(signKey, "HmacSHA256"));
			return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
		} catch (java.security.GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- JSON (output only) ----

	private static Map<String, Object> obj(Object... keysAndValues) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			m.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return m;
	}

	static String json(Object value) {
		StringBuilder sb = new StringBuilder();
		write(sb, value);
		return sb.toString();
	}

	private static void write(StringBuilder sb, Object v) {
		if (v == null) {
			sb.append("null");
		} else if (v instanceof Map) {
			sb.append('{');
			String sep = "";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				sb.append(sep);
				quote(sb, String.valueOf(e.getKey()));
				sb.append(':');
				write(sb, e.getValue());
				sep = ",";
			}
			sb.append('}');
		} else if (v instanceof Collection) {
			sb.append('[');
			String sep = "";
			for (Object o : (Collection<?>) v) {
				sb.append(sep);
				write(sb, o);
				sep = ",";
			}
			sb.append(']');
		} else if (v instanceof Number || v instanceof Boolean) {
			sb.append(v);
		} else {
			quote(sb, v.toString());
		}
	}

	private static void quote(StringBuilder sb, String s) {
		sb.append('"');
		for (char c : s.toCharArray()) {
			switch (c) {
			case '"':
				sb.append("\\\"");
				break;
			case '\\':
				sb.append("\\\\");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\t':
				sb.append("\\t");
				break;
			default:
				if (c < 0x20) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		sb.append('"');
	}
}
