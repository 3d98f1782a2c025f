// People operations of the replacement server: following (addGuanzhu, cancelGuanzhu), quiet
// following (addqqGuanzhu), the black list (addLaHei), friend requests (addUserFriend), the user
// lists (getGuanzhuByCondition, getFansByCondition, getRecTalk) and private letters: addUserMsg
// queues a letter for the peer's common/netReq.action poll, getMsgByCondition lists the
// conversations with their unread counts and getPearMsg marks one read. Relations are kept in the
// Store, where a user's share list (ShareOps) reads them for the page's buttons.
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.StubServer.Reply;
import stubserver.StubServer.Request;

class PeopleOps {

	static final String FOLLOW = "guanzhu";
	static final String QUIET = "qqGuanzhu";
	static final String BLACK = "laHei";
	static final String FRIEND = "friend";
	/** A friend request not answered yet. */
	static final String ASKED = "friendAsked";

	private final Store store;
	/** Letters by the id they were queued under, each with its read mark. */
	private final TreeMap<Long, JSONObject> letters = new TreeMap<Long, JSONObject>();

	private PeopleOps(Store store) {
		this.store = store;
	}

	static void register(StubServer server) {
		PeopleOps ops = new PeopleOps(server.store);
		server.netWrite("addGuanzhu", ops::addGuanzhu);
		server.netWrite("cancelGuanzhu", ops::cancelGuanzhu);
		server.netWrite("addqqGuanzhu", req -> ops.toggle(req, QUIET));
		server.netWrite("addLaHei", req -> ops.toggle(req, BLACK));
		server.netWrite("addUserFriend", ops::addUserFriend);
		server.netWrite("addUserMsg", ops::addUserMsg);
		server.generalPage("getGuanzhuByCondition", ops::getGuanzhu);
		server.generalPage("getFansByCondition", ops::getFans);
		server.generalPage("getRecTalk", ops::getRecTalk);
		server.generalPage("getMsgByCondition", ops::getMsgByCondition);
		server.generalPage("getPearMsg", ops::getPearMsg);
	}

	/** What the asker holds towards target, as the flags of target's page. */
	static void putRelations(Store store, JSONObject condition, String asker, String target) throws Exception {
		condition.put("isGuanzhu", store.related(FOLLOW, asker, target));
		condition.put("isQQguanzhu", store.related(QUIET, asker, target));
		condition.put("isLaHei", store.related(BLACK, asker, target));
		condition.put("isFriend", store.related(FRIEND, asker, target));
		condition.put("isLetter", letterAllowed(store, asker, target));
	}

	/** Friends write each other letters unless one has the other on the black list. */
	private static boolean letterAllowed(Store store, String from, String to) {
		return store.related(FRIEND, from, to) && !store.related(BLACK, from, to) && !store.related(BLACK, to, from);
	}

	synchronized Reply addGuanzhu(Request req) throws Exception {
		String asker = req.reqJson().optString("target");
		String peer = req.condition().optString("peerTarget");
		if (!known(asker, peer)) {
			return state(false);
		}
		follow(asker, peer);
		return state(true);
	}

	/** Unfollowing ends a friendship too. */
	synchronized Reply cancelGuanzhu(Request req) throws Exception {
		String asker = req.reqJson().optString("target");
		String peer = req.condition().optString("peerTarget");
		boolean followed = store.related(FOLLOW, asker, peer);
		store.relate(FOLLOW, asker, peer, false);
		store.relate(FRIEND, asker, peer, false);
		store.relate(FRIEND, peer, asker, false);
		count(asker);
		count(peer);
		return state(followed);
	}

	/** Quiet following and the black list are switched on and off by the same request. */
	synchronized Reply toggle(Request req, String kind) throws Exception {
		String asker = req.reqJson().optString("target");
		String peer = req.condition().optString("peerTarget");
		if (!known(asker, peer)) {
			return state(false);
		}
		store.relate(kind, asker, peer, !store.related(kind, asker, peer));
		return state(true);
	}

	/**
	 * Answers the peer's own request by making the two friends, who then follow each other;
	 * otherwise the request, with its remark, goes to the peer as a letter.
	 */
	synchronized Reply addUserFriend(Request req) throws Exception {
		String asker = req.reqJson().optString("target");
		String peer = req.condition().optString("peerTarget");
		if (!known(asker, peer)) {
			return Reply.resJson(new JSONObject().put("state", false).put("errorMsg", "没有这个用户"));
		}
		if (store.related(ASKED, peer, asker)) {
			store.relate(ASKED, peer, asker, false);
			store.relate(FRIEND, asker, peer, true);
			store.relate(FRIEND, peer, asker, true);
			follow(asker, peer);
			follow(peer, asker);
		} else if (!store.related(FRIEND, asker, peer)) {
			store.relate(ASKED, asker, peer, true);
			String remark = req.condition().optString("reqRemark");
			JSONObject letter = new JSONObject();
			letter.put("nickName", store.user(asker).optString("nickName"));
			letter.put("peerNickName", store.user(peer).optString("nickName"));
			letter.put("msgTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			letter.put("type", 1);
			letter.put("msgContent", "请求加你为好友" + (remark.isEmpty() ? "" : "：" + remark));
			deliver(asker, peer, letter);
		}
		return Reply.resJson(new JSONObject().put("state", true).put("isFriend", store.related(FRIEND, asker, peer))
				.put("isLetter", letterAllowed(store, asker, peer)));
	}

	/** A letter of text (type 1), or of a picture (2) or a voice clip (3) sent along as a file. */
	synchronized Reply addUserMsg(Request req) throws Exception {
		JSONObject condition = req.condition();
		String sender = req.reqJson().optString("target");
		String peer = condition.optString("peerTarget");
		int type = condition.optInt("type", 1);
		if (store.user(peer) == null || (type != 1 && req.fileData == null)) {
			return state(false);
		}
		JSONObject letter = new JSONObject();
		letter.put("nickName", condition.optString("userName"));
		letter.put("peerNickName", condition.optString("peerNickName"));
		letter.put("msgTime", condition.optString("msgTime"));
		letter.put("type", type);
		letter.put("msgContent", condition.optString("msgContent"));
		letter.put("audioTime", condition.optString("audioTime"));
		if (type != 1) {
			String name = req.fileName == null ? "" : req.fileName;
			String path = "upload/letter/" + sender + "/" + store.nextId() + (name.contains(".") ? name.substring(name.lastIndexOf('.')) : "");
			store.putFile(path, req.fileData, null);
			letter.put("filePath", path);
		}
		return state(deliver(sender, peer, letter));
	}

	/** The users target (else the asker) follows, newest first; the asker's own list has its quiet follows too. */
	synchronized Reply getGuanzhu(Request req) throws Exception {
		String asker = req.reqJson().optString("target");
		String target = req.condition().optString("target");
		if (target.isEmpty()) {
			target = asker;
		}
		List<String> users = new ArrayList<String>();
		for (String[] relation : store.relations(FOLLOW)) {
			if (relation[0].equals(target)) {
				users.add(relation[1]);
			}
		}
		if (target.equals(asker)) {
			for (String[] relation : store.relations(QUIET)) {
				if (relation[0].equals(target) && !users.contains(relation[1])) {
					users.add(relation[1]);
				}
			}
		}
		return users(req, target.equals(asker) ? "我的关注" : nickName(target) + "的关注", users);
	}

	/** Who follows target (else the asker), newest first; looking at one's own fans clears the new-fans count. */
	synchronized Reply getFans(Request req) throws Exception {
		String asker = req.reqJson().optString("target");
		String target = req.condition().optString("target");
		if (target.isEmpty()) {
			target = asker;
		}
		if (target.equals(asker)) {
			store.clearNewFans(asker);
		}
		List<String> users = new ArrayList<String>();
		for (String[] relation : store.relations(FOLLOW)) {
			if (relation[1].equals(target)) {
				users.add(relation[0]);
			}
		}
		return users(req, target.equals(asker) ? "我的粉丝" : nickName(target) + "的粉丝", users);
	}

	/** Users to talk to: everyone the asker does not follow yet. */
	synchronized Reply getRecTalk(Request req) throws Exception {
		String asker = req.reqJson().optString("target");
		List<String> users = new ArrayList<String>();
		for (JSONObject user : store.users()) {
			String target = user.getString("target");
			if (!target.equals(asker) && !store.related(FOLLOW, asker, target)) {
				users.add(target);
			}
		}
		return users(req, "推荐用户", users);
	}

	/** The asker's conversations, newest first, each with its last letter and the count of unread ones. */
	synchronized Reply getMsgByCondition(Request req) throws Exception {
		String asker = req.reqJson().optString("target");
		Map<String, JSONObject> rows = new LinkedHashMap<String, JSONObject>();
		for (JSONObject letter : letters.descendingMap().values()) {
			boolean received = asker.equals(letter.getString("peerTarget"));
			if (!received && !asker.equals(letter.getString("target"))) {
				continue;
			}
			String peer = received ? letter.getString("target") : letter.getString("peerTarget");
			JSONObject row = rows.get(peer);
			if (row == null) {
				int type = letter.getInt("type");
				row = userRow(peer, asker);
				row.put("skip", "userChat");
				row.put("itemTips", type == 2 ? "[图片]" : type == 3 ? "[语音]" : letter.optString("msgContent"));
				row.put("lastTime", letter.optString("msgTime"));
				row.put("msgItemMaxId", letter.getLong("id"));
				row.put("msgItemCount", 0);
				rows.put(peer, row);
			}
			if (received && !letter.getBoolean("read")) {
				row.put("msgItemCount", row.getInt("msgItemCount") + 1);
			}
		}
		return list(req, "私信", new ArrayList<JSONObject>(rows.values()));
	}

	/**
	 * Marks all the letters the peer sent the asker read: the client sends it on closing the chat,
	 * with the msgItemMaxId it had when the chat opened, older than the letters read there since.
	 */
	synchronized Reply getPearMsg(Request req) throws Exception {
		String asker = req.reqJson().optString("target");
		String peer = req.condition().optString("peerTarget");
		for (JSONObject letter : letters.values()) {
			if (peer.equals(letter.getString("target")) && asker.equals(letter.getString("peerTarget"))) {
				letter.put("read", true);
			}
		}
		return state(true);
	}

	/** Keeps the letter and queues it for the peer's poll, unless the peer has the sender on its black list. */
	private boolean deliver(String sender, String peer, JSONObject letter) throws Exception {
		if (store.related(BLACK, peer, sender)) {
			return false;
		}
		letter.put("target", sender);
		letter.put("peerTarget", peer);
		letter.put("state", 1);
		long id = store.addMsg(peer, new JSONObject(letter.toString()));
		letters.put(id, letter.put("id", id).put("read", false));
		return true;
	}

	/** from follows to; a new follow is a new fan of to. */
	private void follow(String from, String to) throws Exception {
		if (!store.related(FOLLOW, from, to)) {
			store.relate(FOLLOW, from, to, true);
			store.addNewFan(to);
			count(from);
			count(to);
		}
	}

	/** The follow and fans counts of the user's record follow the relations. */
	private void count(String target) throws Exception {
		int guanzhu = 0;
		int fans = 0;
		for (String[] relation : store.relations(FOLLOW)) {
			guanzhu += relation[0].equals(target) ? 1 : 0;
			fans += relation[1].equals(target) ? 1 : 0;
		}
		store.updateUser(target, new JSONObject().put("guanzhuCount", guanzhu).put("fansCount", fans));
	}

	private boolean known(String asker, String peer) throws Exception {
		return !asker.equals(peer) && store.user(asker) != null && store.user(peer) != null;
	}

	private String nickName(String target) throws Exception {
		JSONObject user = store.user(target);
		return user == null ? "" : user.optString("nickName");
	}

	/** A user as a row (FansGuanzhuAdapter) opening the user's page, with whether the asker follows the user. */
	private JSONObject userRow(String target, String asker) throws Exception {
		JSONObject user = store.user(target);
		JSONObject row = new JSONObject().put("target", target).put("skip", "userInfoDetail");
		row.put("nickName", user == null ? "" : user.optString("nickName"));
		row.put("descHeader", row.getString("nickName"));
		row.put("imageUrl", user == null ? "" : user.optString("imagePath"));
		row.put("sex", user == null ? "" : user.optString("sex"));
		row.put("itemTips", user == null ? "" : user.optString("showTitle"));
		row.put("isMyGuanzhu", store.related(FOLLOW, asker, target));
		if (target.equals(asker)) {
			row.put("hide", 1);
		}
		return row;
	}

	/** A list of users, the newest relation first. */
	private Reply users(Request req, String title, List<String> targets) throws Exception {
		String asker = req.reqJson().optString("target");
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (int i = targets.size() - 1; i >= 0; i--) {
			rows.add(userRow(targets.get(i), asker));
		}
		return list(req, title, rows);
	}

	/** One page of rows as a list page reply. */
	private static Reply list(Request req, String title, List<JSONObject> rows) throws Exception {
		JSONObject reqJson = req.reqJson();
		JSONObject condition = req.condition();
		int pageCount = condition.optInt("pageCount") > 0 ? condition.optInt("pageCount") : 10;
		int from = (Math.max(condition.optInt("pageIndex", 1), 1) - 1) * pageCount;
		JSONArray page = new JSONArray();
		for (int i = from; i < rows.size() && i < from + pageCount; i++) {
			page.put(rows.get(i));
		}
		JSONObject res = new JSONObject();
		res.put("appNum", reqJson.optString("appNum"));
		res.put("webSiteNum", reqJson.optString("webSiteNum"));
		res.put("keyword", reqJson.optString("keyword"));
		res.put("condition", condition.put("pageCount", pageCount));
		res.put("json", page);
		res.put("pageTitle", title);
		return Reply.resJson(res);
	}

	private static Reply state(boolean state) throws Exception {
		return Reply.resJson(new JSONObject().put("state", state));
	}
}
