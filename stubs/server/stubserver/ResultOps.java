// Result lists of the replacement server. Searching other sites is not rebuilt: the rows come from
// results.json, and every common/generalPage.action request that no other operation claims is
// answered here with the rows of its appNum, filtered, sorted and paged. Also the condition forms
// of common/initWebSite.action, the plain page behind a toolWap row and the image grid's (pubImage)
// plain placeholder pictures.
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubserver.StubServer.Reply;
import stubserver.StubServer.Request;

class ResultOps {

	static final String PAGE = "common/resultPage.action";
	/** Fields a row's page title is taken from, the first one the row has. */
	private static final String[] TITLES = {"descHeader", "title", "name", "hotelName", "goodsName", "tipInfo", "trainName", "planeFlight"};

	private final String data;

	private ResultOps(String data) {
		this.data = data;
	}

	static void register(StubServer server) throws IOException {
		String path = System.getProperty("stubserver.results", "stubs/server/stubserver/results.json");
		ResultOps ops = new ResultOps(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
		server.generalPageDefault(ops::list);
		server.action("common/initWebSite.action", ops::initWebSite);
		server.action(PAGE, ops::page);
		try {
			JSONArray images = ops.root().getJSONObject("apps").getJSONObject("pubImage").getJSONArray("rows");
			for (int i = 0; i < images.length(); i++) {
				String image = images.getJSONObject(i).getString("imageUrl");
				server.store.putFile(image, SettingOps.image(image, 0, 240, 320, "jpg"), null);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * results.json with each row given a innerId (counted through the file) and its app's rowSkip;
	 * a toolWap row also gets its page, resultUrl plus the innerId as reqJson.
	 */
	private JSONObject root() throws JSONException {
		JSONObject root = new JSONObject(data);
		JSONObject apps = root.getJSONObject("apps");
		int id = 0;
		for (Iterator<String> it = apps.keys(); it.hasNext();) {
			JSONObject app = apps.getJSONObject(it.next());
			JSONArray rows = app.getJSONArray("rows");
			for (int i = 0; i < rows.length(); i++) {
				JSONObject row = rows.getJSONObject(i).put("innerId", ++id);
				if (!row.has("skip") && app.has("rowSkip")) {
					row.put("skip", app.getString("rowSkip"));
				}
				if ("toolWap".equals(row.optString("skip"))) {
					row.put("resultUrl", PAGE).put("reqJson", String.valueOf(id));
				}
			}
		}
		return root;
	}

	/**
	 * The list reply, itself a skip object to the app's list page. Rows match the keyword in any
	 * field, and webSiteNum and each condition value in the row's field of that name where it has
	 * one; a condition jd/wd keeps the rows within nearbyKm of that point, nearest first. A search
	 * that finds nothing gets an empty body.
	 */
	Reply list(Request req) throws Exception {
		JSONObject root = root();
		JSONObject reqJson = req.reqJson();
		String appNum = reqJson.optString("appNum");
		String webSiteNum = reqJson.optString("webSiteNum");
		String keyword = reqJson.optString("keyword");
		JSONObject condition = req.condition();
		JSONObject apps = root.getJSONObject("apps");
		JSONObject app = apps.has(appNum) ? apps.getJSONObject(appNum) : apps.getJSONObject("default");
		boolean near = condition.has("jd") && condition.has("wd");
		List<JSONObject> rows = new ArrayList<JSONObject>();
		JSONArray all = app.getJSONArray("rows");
		for (int i = 0; i < all.length(); i++) {
			JSONObject row = all.getJSONObject(i);
			if (matches(row, webSiteNum, keyword, condition) && (!near || km(row, condition) <= root.getDouble("nearbyKm"))) {
				rows.add(row);
			}
		}
		if (rows.isEmpty()) {
			return new Reply(200, "text/plain; charset=UTF-8", new byte[0]);
		}
		if (near) {
			rows.sort(Comparator.comparingDouble(row -> km(row, condition)));
		}
		JSONArray sorts = app.optJSONArray("sorts");
		JSONObject pageJson = new JSONObject();
		for (int i = 0; sorts != null && i < sorts.length(); i++) {
			JSONObject sort = sorts.getJSONObject(i);
			pageJson.put("sortName" + (i + 1), sort.getString("name"));
			if (sort.getString("name").equals(condition.optString("orderBy"))) {
				Comparator<JSONObject> order = (a, b) -> compare(a.opt(sort.optString("key")), b.opt(sort.optString("key")));
				rows.sort(sort.optBoolean("desc") ? order.reversed() : order);
			}
		}
		int pageCount = condition.optInt("pageCount") > 0 ? condition.optInt("pageCount") : app.optInt("pageCount", root.getInt("pageCount"));
		int from = (Math.max(condition.optInt("pageIndex", 1), 1) - 1) * pageCount;
		JSONArray page = new JSONArray();
		boolean points = false;
		for (int i = from; i < rows.size() && i < from + pageCount; i++) {
			page.put(rows.get(i));
			points |= rows.get(i).has("jd") && rows.get(i).has("wd");
		}

		JSONObject res = new JSONObject();
		res.put("skip", app.optString("skip", "utilGenlist"));
		res.put("isLoad", false);
		res.put("appNum", appNum);
		res.put("webSiteNum", webSiteNum);
		res.put("keyword", keyword);
		res.put("condition", new JSONObject(condition.toString()).put("pageCount", pageCount));
		res.put("json", page);
		res.put("pageTitle", app.optString("pageTitle"));
		res.put("tips", (keyword.isEmpty() ? "" : "“" + keyword + "”") + "共" + rows.size() + "条结果");
		if (app.has("conditions")) {
			JSONObject refine = new JSONObject(condition.toString());
			refine.remove("pageIndex");
			res.put("tipsObj", new JSONObject().put("skip", "utilCondition").put("appNum", appNum)
					.put("webSiteNum", webSiteNum).put("keyword", keyword).put("condition", refine));
		}
		if (sorts != null) {
			res.put("pageJson", pageJson);
		}
		if (points) {
			res.put("mapStyle", "point");
		}
		return Reply.resJson(res);
	}

	/**
	 * The condition form of an app for each of its sites; the choices of a dropdown or auto field
	 * are the values its key has in the rows. An app without a form gets an empty resultJson.
	 */
	Reply initWebSite(Request req) throws Exception {
		String appNum = req.param("appNum");
		JSONObject app = root().getJSONObject("apps").optJSONObject(appNum);
		JSONObject res = new JSONObject();
		if (app != null && app.has("conditions")) {
			JSONArray conditions = app.getJSONArray("conditions");
			JSONObject choices = new JSONObject();
			for (int i = 0; i < conditions.length(); i++) {
				String control = conditions.getJSONObject(i).getString("control");
				if ("dropdown".equals(control) || "auto".equals(control)) {
					String key = conditions.getJSONObject(i).getString("conditionKey");
					Set<String> values = new LinkedHashSet<String>();
					JSONArray rows = app.getJSONArray("rows");
					for (int j = 0; j < rows.length(); j++) {
						if (rows.getJSONObject(j).has(key)) {
							values.add(rows.getJSONObject(j).getString(key));
						}
					}
					JSONArray texts = new JSONArray();
					for (String value : values) {
						texts.put(new JSONObject().put("realText", value));
					}
					choices.put(key, texts);
				}
			}
			JSONArray sites = app.getJSONArray("sites");
			JSONObject configs = new JSONObject();
			JSONObject texts = new JSONObject();
			for (int i = 0; i < sites.length(); i++) {
				configs.put(sites.getJSONObject(i).getString("webSiteNum"), conditions.toString());
				texts.put(sites.getJSONObject(i).getString("webSiteNum"), choices);
			}
			res.put("webSiteNums", new JSONObject().put(appNum, sites.toString()));
			res.put("conditionConfig", new JSONObject().put(appNum, configs).toString());
			res.put("conditionConfigText", new JSONObject().put(appNum, texts).toString());
		}
		return Reply.json(new JSONObject().put("resultJson", res.toString()));
	}

	/** The plain page of the toolWap row whose innerId is reqJson, with links to its app's other pages. */
	Reply page(Request req) throws Exception {
		JSONObject apps = root().getJSONObject("apps");
		for (Iterator<String> it = apps.keys(); it.hasNext();) {
			JSONArray rows = apps.getJSONObject(it.next()).getJSONArray("rows");
			for (int i = 0; i < rows.length(); i++) {
				JSONObject row = rows.getJSONObject(i);
				if (!row.has("resultUrl") || !String.valueOf(row.getInt("innerId")).equals(req.param("reqJson"))) {
					continue;
				}
				StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>").append(title(row))
						.append("</title></head><body><h1>").append(title(row)).append("</h1><ul>");
				for (Iterator<String> keys = row.keys(); keys.hasNext();) {
					String key = keys.next();
					if (!key.matches("skip|resultUrl|reqJson|innerId|noImage")) {
						html.append("<li>").append(key).append("：").append(row.getString(key)).append("</li>");
					}
				}
				html.append("</ul><p>");
				for (int j = 0; j < rows.length(); j++) {
					if (j != i && rows.getJSONObject(j).has("resultUrl")) {
						html.append("<a href=\"http://").append(req.host).append("/server/").append(PAGE).append("?reqJson=")
								.append(rows.getJSONObject(j).getInt("innerId")).append("\">").append(title(rows.getJSONObject(j))).append("</a> ");
					}
				}
				return new Reply(200, "text/html; charset=UTF-8", html.append("</p></body></html>").toString().getBytes(StandardCharsets.UTF_8));
			}
		}
		return Reply.notFound();
	}

	private static String title(JSONObject row) throws JSONException {
		for (String key : TITLES) {
			if (row.has(key)) {
				return row.getString(key);
			}
		}
		return "";
	}

	private static boolean matches(JSONObject row, String webSiteNum, String keyword, JSONObject condition) {
		boolean found = keyword.isEmpty();
		for (Iterator<String> it = row.keys(); it.hasNext() && !found;) {
			found = row.optString(it.next()).contains(keyword);
		}
		for (Iterator<String> it = condition.keys(); it.hasNext() && found;) {
			String key = it.next();
			found = key.equals("jd") || key.equals("wd") || !row.has(key) || row.optString(key).contains(condition.optString(key));
		}
		return found && (webSiteNum.isEmpty() || !row.has("webSiteNum") || webSiteNum.equals(row.optString("webSiteNum")));
	}

	/** Kilometres from the row's jd/wd (longitude/latitude) to the condition's; NaN without them. */
	private static double km(JSONObject row, JSONObject at) {
		double lat1 = Math.toRadians(row.optDouble("wd"));
		double lat2 = Math.toRadians(at.optDouble("wd"));
		double lng = Math.toRadians(at.optDouble("jd") - row.optDouble("jd"));
		double a = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(lng / 2), 2);
		return 12742 * Math.asin(Math.sqrt(a));
	}

	/** Numbers by value; other texts with their digit runs compared as numbers ("4:48" before "12:05"). */
	private static int compare(Object a, Object b) {
		try {
			return Double.compare(Double.parseDouble(String.valueOf(a)), Double.parseDouble(String.valueOf(b)));
		} catch (NumberFormatException e) {
			return padded(a).compareTo(padded(b));
		}
	}

	private static String padded(Object value) {
		return Pattern.compile("\\d+").matcher(String.valueOf(value)).replaceAll(m -> String.format("%09d", Long.parseLong(m.group())));
	}
}
