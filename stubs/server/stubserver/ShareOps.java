// Share operations of the replacement server: posting a share or a forward (addUserShare, its
// picture sent first by uploadFile, a voice clip along), the share lists (getRecShare,
// getShareByCondition, getCollectShareByCondition), one share with its comments or forwards
// (getCommentByCondition, getShareZf), who liked it (getShareLike), comments (addShareComment),
// the like, collect and report marks, deleting, and the app categories a share is filed under
// (getShareAppNum, data.json's "shareApps"). Counts are taken from the stored rows.
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.StubServer.Reply;
import stubserver.StubServer.Request;

class ShareOps {

	/** The lookPer labels that keep a share to its poster, to the poster's fans or to friends. */
	private static final String PRIVATE = "仅个人可见";
	private static final String FANS = "粉丝可见";
	private static final String FRIENDS = "好友可见";
	/** Sort buttons of the share lists, sent back as condition.orderBy. */
	private static final String[] SORTS = { "最新", "赞最多", "评论最多" };

	private final Store store;
	private final JSONArray apps;
	/** Comments by innerId; each names its shareId. */
	private final TreeMap<Long, JSONObject> comments = new TreeMap<Long, JSONObject>();
	/** Per share, the targets that liked, collected and reported it. */
	private final Map<Long, Set<String>> likes = new HashMap<Long, Set<String>>();
	private final Map<Long, Set<String>> collects = new HashMap<Long, Set<String>>();
	private final Map<Long, Set<String>> reports = new HashMap<Long, Set<String>>();

	private ShareOps(Store store) {
		this.store = store;
		apps = store.seed("shareApps");
	}

	static void register(StubServer server) {
		ShareOps ops = new ShareOps(server.store);
		try {
			for (int i = 0; i < ops.apps.length(); i++) {
				String icon = ops.apps.getJSONObject(i).getString("imageUrl");
				server.store.putFile(icon, SettingOps.image(icon, 0, 48, 48, "png"), null);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		server.generalPage("getShareAppNum", req -> Reply.resJson(new JSONObject().put("json", ops.apps)));
		server.generalPage("getRecShare", ops::getRecShare);
		server.generalPage("getShareByCondition", ops::getShareByCondition);
		server.generalPage("getCollectShareByCondition", ops::getCollectShareByCondition);
		server.generalPage("getCommentByCondition", ops::getCommentByCondition);
		server.generalPage("getShareZf", ops::getShareZf);
		server.generalPage("getShareLike", ops::getShareLike);
		server.netWrite("uploadFile", ops::uploadFile);
		server.netWrite("addUserShare", ops::addUserShare);
		server.netWrite("addShareComment", ops::addShareComment);
		server.netWrite("addShareLike", req -> ops.toggle(req, ops.likes));
		server.netWrite("addShareCollect", req -> ops.toggle(req, ops.collects));
		server.netWrite("addShareJubao", req -> ops.toggle(req, ops.reports));
		server.netWrite("deleteShare", ops::deleteShare);
	}

	/** A share's picture; its path goes back as filePath and comes again as addUserShare's imagePath. */
	Reply uploadFile(Request req) throws Exception {
		String path = save(req, req.reqJson().optString("target"));
		JSONObject res = new JSONObject().put("state", path != null);
		if (path != null) {
			res.put("filePath", path);
		}
		return Reply.resJson(res);
	}

	/** A new share; with zfId a forward, which keeps the forwarded share's "@nick:content" and files. */
	synchronized Reply addUserShare(Request req) throws Exception {
		JSONObject reqJson = req.reqJson();
		JSONObject condition = req.condition();
		String target = reqJson.optString("target");
		Date now = new Date();
		JSONObject share = new JSONObject();
		share.put("target", target);
		share.put("userName", condition.optString("userName"));
		share.put("content", condition.optString("shareContent"));
		share.put("place", condition.optString("place"));
		share.put("jd", reqJson.optString("jd"));
		share.put("wd", reqJson.optString("wd"));
		share.put("lookPer", condition.optString("lookPer"));
		share.put("appNum", condition.optString("appNum"));
		share.put("friendsStr", condition.optString("friendsStr"));
		share.put("date", condition.optString("shareDate", new SimpleDateFormat("yyyy-MM-dd").format(now)));
		share.put("time", condition.optString("shareTime", new SimpleDateFormat("HH:mm:ss").format(now)));
		JSONObject files = new JSONObject();
		if (!condition.optString("imagePath").isEmpty()) {
			files.put("imagePath", condition.getString("imagePath"));
		}
		String audioPath = save(req, target);
		if (audioPath != null) {
			files.put("audioPath", audioPath).put("audioTime", condition.optString("audioTime"));
		}
		share.put("filesStr", files.length() == 0 ? "" : files.toString());
		long zfId = condition.optLong("zfId");
		if (zfId > 0) {
			share.put("zfId", zfId);
			JSONObject forwarded = store.share(zfId);
			if (forwarded != null) {
				share.put("zfTips", "@" + nickName(forwarded) + ":" + forwarded.optString("content"));
				share.put("zfFileStr", forwarded.optString("filesStr"));
			}
		}
		long shareId = store.addShare(share);
		return Reply.resJson(new JSONObject().put("state", true).put("shareId", shareId).put("shareContent", share.getString("content")));
	}

	/** All shares the asker may see, with the asker's own header and the newest share id. */
	synchronized Reply getRecShare(Request req) throws Exception {
		String asker = req.reqJson().optString("target");
		List<JSONObject> shares = new ArrayList<JSONObject>();
		long shareMaxId = 0;
		for (JSONObject share : store.shares()) {
			if (visible(share, asker)) {
				shares.add(share);
				shareMaxId = Math.max(shareMaxId, share.getLong("innerId"));
			}
		}
		req.condition().put("shareMaxId", shareMaxId);
		return list(req, shares, store.user(asker), null);
	}

	/** The shares of condition.target (else the asker's), with that user's header. */
	synchronized Reply getShareByCondition(Request req) throws Exception {
		String asker = req.reqJson().optString("target");
		String target = req.condition().optString("target", asker);
		List<JSONObject> shares = new ArrayList<JSONObject>();
		for (JSONObject share : store.shares()) {
			if (target.equals(share.optString("target")) && visible(share, asker)) {
				shares.add(share);
			}
		}
		JSONObject user = store.user(target);
		PeopleOps.putRelations(store, req.condition(), asker, target);
		return list(req, shares, user, user == null ? null : user.optString("nickName") + "的分享");
	}

	/** The shares the asker collected. */
	synchronized Reply getCollectShareByCondition(Request req) throws Exception {
		String asker = req.reqJson().optString("target");
		List<JSONObject> shares = new ArrayList<JSONObject>();
		for (JSONObject share : store.shares()) {
			if (marks(collects, share).contains(asker) && visible(share, asker)) {
				shares.add(share);
			}
		}
		return list(req, shares, store.user(asker), "我的收藏");
	}

	/** The share's comments, newest first, with the share itself as condition. */
	synchronized Reply getCommentByCondition(Request req) throws Exception {
		JSONObject share = store.share(req.condition().optLong("serverId"));
		List<JSONObject> rows = new ArrayList<JSONObject>();
		if (share != null) {
			for (JSONObject comment : comments.descendingMap().values()) {
				if (comment.getLong("shareId") == share.getLong("innerId")) {
					JSONObject row = userRow(comment.getString("target"), req.reqJson().optString("target"));
					row.put("itemTips", comment.getString("content"));
					row.put("sendTime", comment.getString("sendTime"));
					row.put("filesStr", comment.getString("audioPath"));
					row.put("audioTime", comment.getString("audioTime"));
					rows.add(row);
				}
			}
		}
		return detail(req, share, rows);
	}

	/** The share's forwards, newest first, each opening its own share, with the share as condition. */
	synchronized Reply getShareZf(Request req) throws Exception {
		String asker = req.reqJson().optString("target");
		JSONObject share = store.share(req.condition().optLong("serverId"));
		List<JSONObject> rows = new ArrayList<JSONObject>();
		if (share != null) {
			for (JSONObject forward : forwards(share, asker)) {
				JSONObject row = userRow(forward.optString("target"), asker);
				row.put("innerId", forward.getLong("innerId"));
				row.put("itemTips", forward.optString("content"));
				row.put("sendTime", forward.optString("date") + " " + forward.optString("time"));
				rows.add(row);
			}
		}
		return detail(req, share, rows);
	}

	/** The users who liked the share. */
	synchronized Reply getShareLike(Request req) throws Exception {
		JSONObject reqJson = req.reqJson();
		JSONArray json = new JSONArray();
		JSONObject share = store.share(req.condition().optLong("serverId"));
		if (share != null) {
			for (String target : marks(likes, share)) {
				json.put(userRow(target, reqJson.optString("target")));
			}
		}
		return Reply.resJson(new JSONObject().put("appNum", reqJson.optString("appNum")).put("webSiteNum", reqJson.optString("webSiteNum"))
				.put("keyword", reqJson.optString("keyword")).put("condition", req.condition()).put("json", json));
	}

	/** A text comment, or a voice one with the clip in the request. */
	synchronized Reply addShareComment(Request req) throws Exception {
		JSONObject condition = req.condition();
		String target = req.reqJson().optString("target");
		if (store.share(condition.optLong("shareId")) == null) {
			return Reply.resJson(new JSONObject().put("state", false));
		}
		String audioPath = save(req, target);
		JSONObject comment = new JSONObject();
		comment.put("shareId", condition.getLong("shareId"));
		comment.put("target", target);
		comment.put("content", condition.optString("commentContent"));
		comment.put("friendsStr", condition.optString("friendsStr"));
		comment.put("audioPath", audioPath == null ? "" : audioPath);
		comment.put("audioTime", audioPath == null ? "" : condition.optString("audioTime"));
		comment.put("sendTime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
		comments.put(store.nextId(), comment);
		return Reply.resJson(new JSONObject().put("state", true));
	}

	/** Marks or unmarks the share for the asker; a collect also recounts the asker's collections. */
	synchronized Reply toggle(Request req, Map<Long, Set<String>> kind) throws Exception {
		String target = req.reqJson().optString("target");
		JSONObject share = store.share(req.condition().optLong("shareId"));
		if (share == null) {
			return Reply.resJson(new JSONObject().put("state", false));
		}
		Set<String> marked = marks(kind, share);
		if (!marked.remove(target)) {
			marked.add(target);
		}
		kind.put(share.getLong("innerId"), marked);
		if (kind == collects) {
			countCollects(target);
		}
		return Reply.resJson(new JSONObject().put("state", true));
	}

	/** Only the poster deletes a share; its comments and marks go with it. */
	synchronized Reply deleteShare(Request req) throws Exception {
		String target = req.reqJson().optString("target");
		JSONObject share = store.share(req.condition().optLong("shareId"));
		if (share == null || !target.equals(share.optString("target"))) {
			return Reply.resJson(new JSONObject().put("state", false));
		}
		long id = share.getLong("innerId");
		store.removeShare(id);
		comments.values().removeIf(comment -> comment.optLong("shareId") == id);
		likes.remove(id);
		reports.remove(id);
		Set<String> collectors = collects.remove(id);
		if (collectors != null) {
			for (String collector : collectors) {
				countCollects(collector);
			}
		}
		return Reply.resJson(new JSONObject().put("state", true));
	}

	/**
	 * A share list: rows matching the keyword, in the order of condition.orderBy, one page of
	 * condition.pageCount; the condition comes back with the header of user.
	 */
	private Reply list(Request req, List<JSONObject> shares, JSONObject user, String pageTitle) throws Exception {
		JSONObject reqJson = req.reqJson();
		JSONObject condition = req.condition();
		String asker = reqJson.optString("target");
		String keyword = reqJson.optString("keyword");
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject share : shares) {
			JSONObject row = row(share, asker);
			if (row.getString("content").contains(keyword) || row.getString("nickName").contains(keyword)) {
				rows.add(row);
			}
		}
		String orderBy = condition.optString("orderBy");
		if (SORTS[1].equals(orderBy)) {
			rows.sort(Comparator.comparingInt((JSONObject row) -> marks(likes, row).size()).reversed());
		} else if (SORTS[2].equals(orderBy)) {
			rows.sort(Comparator.comparingInt((JSONObject row) -> commentCount(row)).reversed());
		}
		int pageCount = condition.optInt("pageCount", 10);
		int from = (Math.max(condition.optInt("pageIndex", 1), 1) - 1) * pageCount;
		JSONArray json = new JSONArray();
		for (int i = from; i < Math.min(from + pageCount, rows.size()); i++) {
			json.put(rows.get(i));
		}
		condition.put("pageCount", pageCount);
		if (user != null) {
			condition.put("nickName", user.optString("nickName"));
			condition.put("sex", user.optString("sex"));
			condition.put("guanzhuCount", user.optInt("guanzhuCount"));
			condition.put("fansCount", user.optInt("fansCount"));
			condition.put("userImageUrl", user.optString("imagePath"));
			condition.put("userBackPath", user.optString("userBackPath"));
		}
		JSONObject res = new JSONObject();
		res.put("appNum", reqJson.optString("appNum"));
		res.put("webSiteNum", reqJson.optString("webSiteNum"));
		res.put("keyword", keyword);
		res.put("condition", condition);
		res.put("json", json);
		res.put("pageJson", new JSONObject().put("sortName1", SORTS[0]).put("sortName2", SORTS[1]).put("sortName3", SORTS[2]));
		res.put("tips", "共" + rows.size() + "条分享");
		if (pageTitle != null) {
			res.put("pageTitle", pageTitle);
		}
		return Reply.resJson(res);
	}

	/** A list of comment-like rows with the share, its poster and the asker's marks as condition. */
	private Reply detail(Request req, JSONObject share, List<JSONObject> rows) throws Exception {
		JSONObject res = new JSONObject().put("appNum", req.reqJson().optString("appNum"));
		int pageCount = req.condition().optInt("pageCount", 10);
		int from = (Math.max(req.condition().optInt("pageIndex", 1), 1) - 1) * pageCount;
		res.put("json", new JSONArray(rows.subList(Math.min(from, rows.size()), Math.min(from + pageCount, rows.size()))));
		if (share == null) {
			return Reply.resJson(res);
		}
		String asker = req.reqJson().optString("target");
		JSONObject condition = row(share, asker);
		JSONObject user = store.user(share.optString("target"));
		condition.put("sex", user == null ? "" : user.optString("sex"));
		condition.put("imagePath", user == null ? "" : user.optString("imagePath"));
		condition.put("userBackPath", user == null ? "" : user.optString("userBackPath"));
		condition.put("guanzhuCount", user == null ? 0 : user.optInt("guanzhuCount"));
		condition.put("fansCount", user == null ? 0 : user.optInt("fansCount"));
		condition.put("plCount", commentCount(share));
		condition.put("zfCount", forwards(share, asker).size());
		condition.put("zanCount", marks(likes, share).size());
		condition.put("isLike", marks(likes, share).contains(asker));
		condition.put("isCollect", marks(collects, share).contains(asker));
		condition.put("isJubao", marks(reports, share).contains(asker));
		return Reply.resJson(res.put("condition", condition));
	}

	/** A share as a list row (PositionAdapter). */
	private JSONObject row(JSONObject share, String asker) throws Exception {
		JSONObject row = new JSONObject();
		row.put("innerId", share.getLong("innerId"));
		row.put("skip", "userShareDetail");
		row.put("target", share.optString("target"));
		row.put("nickName", nickName(share));
		JSONObject user = store.user(share.optString("target"));
		row.put("userImageUrl", user == null ? "" : user.optString("imagePath"));
		for (String key : new String[] { "content", "place", "filesStr", "date", "time", "zfTips", "zfFileStr" }) {
			row.put(key, share.optString(key));
		}
		if (share.has("zfId")) {
			row.put("zfId", share.getLong("zfId"));
		}
		for (int i = 0; i < apps.length(); i++) {
			if (apps.getJSONObject(i).getString("appNum").equals(share.optString("appNum"))) {
				row.put("appNumImagePath", apps.getJSONObject(i).getString("imageUrl"));
				row.put("fromTips", "来自" + apps.getJSONObject(i).getString("shortName"));
			}
		}
		row.put("tailTips", "转发(" + forwards(share, asker).size() + ") 评论(" + commentCount(share) + ") 赞("
				+ marks(likes, share).size() + ")");
		return row;
	}

	/** A user as a row of CommentAdapter or FansGuanzhuAdapter, with whether the asker follows the user. */
	private JSONObject userRow(String target, String asker) throws Exception {
		JSONObject user = store.user(target);
		JSONObject row = new JSONObject().put("target", target).put("skip", "userInfoDetail");
		if (user != null) {
			row.put("descHeader", user.optString("nickName"));
			row.put("imageUrl", user.optString("imagePath"));
			row.put("sex", user.optString("sex"));
			row.put("itemTips", user.optString("showTitle"));
		}
		row.put("isMyGuanzhu", store.related(PeopleOps.FOLLOW, asker, target));
		if (target.equals(asker)) {
			row.put("hide", 1);
		}
		return row;
	}

	private String nickName(JSONObject share) throws Exception {
		JSONObject user = store.user(share.optString("target"));
		return user == null ? share.optString("userName") : user.optString("nickName");
	}

	private boolean visible(JSONObject share, String asker) {
		String poster = share.optString("target");
		String lookPer = share.optString("lookPer");
		return asker.equals(poster) || !PRIVATE.equals(lookPer) && (!FANS.equals(lookPer) || store.related(PeopleOps.FOLLOW, asker, poster))
				&& (!FRIENDS.equals(lookPer) || store.related(PeopleOps.FRIEND, asker, poster));
	}

	private List<JSONObject> forwards(JSONObject share, String asker) throws Exception {
		List<JSONObject> res = new ArrayList<JSONObject>();
		for (JSONObject other : store.shares()) {
			if (other.optLong("zfId") == share.getLong("innerId") && visible(other, asker)) {
				res.add(other);
			}
		}
		return res;
	}

	private int commentCount(JSONObject share) {
		int count = 0;
		for (JSONObject comment : comments.values()) {
			if (comment.optLong("shareId") == share.optLong("innerId")) {
				count++;
			}
		}
		return count;
	}

	private Set<String> marks(Map<Long, Set<String>> kind, JSONObject share) {
		Set<String> marked = kind.get(share.optLong("innerId"));
		return marked == null ? new HashSet<String>() : marked;
	}

	/** The user's shouCangCount follows the number of shares the user collected. */
	private void countCollects(String target) throws Exception {
		int count = 0;
		for (Set<String> collectors : collects.values()) {
			if (collectors.contains(target)) {
				count++;
			}
		}
		store.updateUser(target, new JSONObject().put("shouCangCount", count));
	}

	/** Stores the request's file (served back by getImage.action); null when there is none. */
	private String save(Request req, String target) {
		if (req.fileData == null) {
			return null;
		}
		String name = req.fileName == null ? "" : req.fileName;
		String path = "upload/share/" + target + "/" + store.nextId() + (name.contains(".") ? name.substring(name.lastIndexOf('.')) : "");
		store.putFile(path, req.fileData, null);
		return path;
	}
}
