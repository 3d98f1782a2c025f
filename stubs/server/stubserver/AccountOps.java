// Account operations of the replacement server: register (userRegister), log on (getLogInfo), a
// user's details (getUserdetailByTarget), personal info (saveUser), avatar and background uploads
// (uploadUserImg, uploadUserBack), log off (userQuit), and the account's plain web pages.
// The Weibo account operations are not here: the Weibo stand-in never signs in, so the client
// cannot reach them.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

import stubserver.StubServer.Reply;
import stubserver.StubServer.Request;

class AccountOps {

	private final Store store;
	/** Targets logged on and not logged off since. */
	private final Set<String> logons = new HashSet<String>();

	private AccountOps(Store store) {
		this.store = store;
	}

	static void register(StubServer server) {
		AccountOps ops = new AccountOps(server.store);
		server.netWrite("userRegister", ops::userRegister);
		server.generalPage("getLogInfo", ops::getLogInfo);
		server.generalPage("getUserdetailByTarget", ops::getUserdetail);
		server.netWrite("saveUser", ops::saveUser);
		server.netWrite("uploadUserImg", ops::uploadUserImg);
		server.netWrite("uploadUserBack", ops::uploadUserBack);
		server.netWrite("userQuit", ops::userQuit);
		page(server.store, "getPass", "找回密码", "密码无法在线找回。请用注册时的用户名和密码登录，或者重新注册一个账号。");
		page(server.store, "regTips", "用户注册协议", "用户名至少6个字符，密码至少4个字符，请妥善保管。你发表的分享和私信由你自己负责，请勿发布违法或侵犯他人权益的内容。");
		page(server.store, "score", "积分说明", "积分在游戏中赢得或输掉，你的积分显示在我的信息页上。");
		page(server.store, "class", "等级说明", "等级表示你的级别，新注册的用户从1级开始。");
		page(server.store, "mobileHelp", "使用帮助", "按住说话键向角色提问，或者换成键盘输入文字，角色会说出回答。应用里可以查找信息、看图片和新闻；分享里可以发布照片、语音和位置；私信里可以和好友聊天；工具里有闹钟提醒、音乐、电话、短信和联系人；游戏里可以赢取积分。");
	}

	private static void page(Store store, String name, String title, String text) {
		String html = "<html><head><meta charset=\"UTF-8\"><title>" + title + "</title></head><body><h3>" + title
				+ "</h3><p>" + text + "</p></body></html>";
		store.putFile("home/user/" + name + ".jsp", html.getBytes(StandardCharsets.UTF_8), "text/html; charset=UTF-8");
	}

	/** A new user keyed by a new target, or by the anonymous target the client sends along. */
	Reply userRegister(Request req) throws Exception {
		JSONObject condition = req.condition();
		String target = condition.optString("target");
		if (target.isEmpty() || store.user(target) != null) {
			target = store.newTarget();
		}
		JSONObject user = new JSONObject();
		user.put("target", target);
		for (String name : new String[] { "userName", "password", "nickName", "sex" }) {
			user.put(name, condition.optString(name));
		}
		user.put("showTitle", "");
		user.put("imagePath", "");
		user.put("userBackPath", "");
		user.put("userScore", 0);
		user.put("userClass", 1);
		user.put("guanzhuCount", 0);
		user.put("fansCount", 0);
		user.put("shouCangCount", 0);
		JSONObject res = new JSONObject();
		if (!store.addUser(user)) {
			return Reply.resJson(res.put("state", false).put("errorMsg", "用户名已被注册"));
		}
		saveUpload(req, target, "imagePath");
		return Reply.resJson(res.put("state", true));
	}

	/** The whole user record with the settings; no target (and an errorMsg) when the name or password is wrong. */
	Reply getLogInfo(Request req) throws Exception {
		JSONObject condition = req.condition();
		JSONObject user = store.userByName(condition.optString("userName"));
		if (user == null || !user.getString("password").equals(condition.optString("password"))) {
			return Reply.resJson(new JSONObject().put("errorMsg", "用户名或密码错误"));
		}
		String target = user.getString("target");
		synchronized (logons) {
			logons.add(target);
		}
		JSONObject setObj = store.setting(target);
		user.put("setObj", setObj == null ? new JSONObject() : setObj);
		return Reply.resJson(user);
	}

	/** The asking target's profile and counts, without its log-on name and password. */
	Reply getUserdetail(Request req) throws Exception {
		String target = req.reqJson().optString("target");
		JSONObject user = store.user(target);
		if (user == null) {
			return Reply.resJson(new JSONObject());
		}
		user.remove("userName");
		user.remove("password");
		user.put("shareCount", store.sharesBy(target));
		return Reply.resJson(user);
	}

	Reply saveUser(Request req) throws Exception {
		JSONObject condition = req.condition();
		JSONObject changes = new JSONObject();
		for (String name : new String[] { "nickName", "sex", "showTitle" }) {
			changes.put(name, condition.optString(name));
		}
		JSONObject user = store.updateUser(req.reqJson().optString("target"), changes);
		return Reply.resJson(new JSONObject().put("state", user != null));
	}

	/** The avatar's server path comes back at the top level of the reply. */
	Reply uploadUserImg(Request req) throws Exception {
		String path = saveUpload(req, req.reqJson().optString("target"), "imagePath");
		JSONObject res = new JSONObject();
		if (path != null) {
			res.put("imagePath", path);
		}
		return Reply.json(res);
	}

	Reply uploadUserBack(Request req) throws Exception {
		String path = saveUpload(req, req.reqJson().optString("target"), "userBackPath");
		JSONObject res = new JSONObject();
		if (path != null) {
			res.put("filePath", path);
		}
		return Reply.resJson(res);
	}

	Reply userQuit(Request req) throws Exception {
		boolean loggedOn;
		synchronized (logons) {
			loggedOn = logons.remove(req.reqJson().optString("target"));
		}
		return Reply.resJson(new JSONObject().put("state", loggedOn));
	}

	/**
	 * Stores the request's file (served back by getImage.action) and puts its path into the user's
	 * field; null when there is no file or no such user.
	 */
	private String saveUpload(Request req, String target, String field) throws Exception {
		if (req.fileData == null || store.user(target) == null) {
			return null;
		}
		String name = req.fileName == null ? "" : req.fileName;
		String path = "upload/user/" + target + "/" + store.nextId() + (name.contains(".") ? name.substring(name.lastIndexOf('.')) : "");
		store.putFile(path, req.fileData, null);
		store.updateUser(target, new JSONObject().put(field, path));
		return path;
	}
}
