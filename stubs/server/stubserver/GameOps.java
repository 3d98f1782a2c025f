// Game operations of the replacement server: the game list (getRecGame, rows from data.json "games",
// whose pictures are plain placeholders), the dice game's rooms (getRoomUser, gameSaiXjStart,
// gameSaiZjStart, gameSaiXjEnd, gameSaiZjEnd; each move is pushed to the other player through
// netReq) and the score ranking (getTopScoreUser). Scores are the users' userScore.
package stubserver;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.StubServer.Reply;
import stubserver.StubServer.Request;

class GameOps {

	/** Two players of one scoreArea: the banker (zj) and the player (xj) with the player's wager. */
	private static class Room {
		final int scoreArea;
		final String zj;
		final String xj;
		String xjdx;
		int xjScore;

		Room(int scoreArea, String zj, String xj) {
			this.scoreArea = scoreArea;
			this.zj = zj;
			this.xj = xj;
		}
	}

	private final Store store;
	private final Random random = new Random();
	/** Bankers waiting for a player, in the order they came, with their scoreArea. */
	private final Map<String, Integer> waiting = new LinkedHashMap<String, Integer>();
	/** The room of each player in one. */
	private final Map<String, Room> rooms = new HashMap<String, Room>();

	private GameOps(Store store) {
		this.store = store;
	}

	static void register(StubServer server) {
		GameOps ops = new GameOps(server.store);
		server.generalPage("getRecGame", ops::getRecGame);
		server.generalPage("getTopScoreUser", ops::getTopScoreUser);
		server.generalPage("getRoomUser", ops::getRoomUser);
		server.generalPage("gameSaiXjStart", ops::xjStart);
		server.generalPage("gameSaiZjStart", ops::zjStart);
		server.generalPage("gameSaiXjEnd", ops::end);
		server.generalPage("gameSaiZjEnd", ops::end);
		try {
			JSONArray games = server.store.seed("games");
			for (int i = 0; i < games.length(); i++) {
				for (String name : new String[] { "imageUrl", "backImagePath" }) {
					String path = games.getJSONObject(i).optString(name);
					if (!path.isEmpty()) {
						server.store.putFile(path, SettingOps.image(path, 0, 240, 320, "png"), null);
					}
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	Reply getRecGame(Request req) throws Exception {
		return list(req, "游戏", store.seed("games"));
	}

	/** All users, highest score first. */
	Reply getTopScoreUser(Request req) throws Exception {
		List<JSONObject> users = store.users();
		users.sort((a, b) -> b.optInt("userScore") - a.optInt("userScore"));
		JSONArray rows = new JSONArray();
		for (JSONObject user : users) {
			JSONObject row = new JSONObject();
			row.put("target", user.getString("target"));
			row.put("descHeader", user.optString("nickName"));
			row.put("itemTips", "积分：" + user.optInt("userScore") + "  等级：" + user.optInt("userClass"));
			row.put("sex", user.optString("sex"));
			if (!user.optString("imagePath").isEmpty()) {
				row.put("imageUrl", user.getString("imagePath"));
			}
			// A ranking row offers no follow button.
			row.put("hide", 1);
			rows.put(row);
		}
		return list(req, "积分排行", rows);
	}

	/** One page of rows as a list page reply. */
	private static Reply list(Request req, String title, JSONArray rows) throws Exception {
		JSONObject condition = req.condition();
		int pageCount = condition.optInt("pageCount") > 0 ? condition.optInt("pageCount") : 10;
		int from = (Math.max(condition.optInt("pageIndex", 1), 1) - 1) * pageCount;
		JSONArray page = new JSONArray();
		for (int i = from; i < rows.length() && i < from + pageCount; i++) {
			page.put(rows.get(i));
		}
		JSONObject res = new JSONObject();
		res.put("appNum", req.reqJson().optString("appNum"));
		res.put("condition", new JSONObject(condition.toString()).put("pageCount", pageCount));
		res.put("json", page);
		res.put("pageTitle", title);
		return Reply.resJson(res);
	}

	/**
	 * Joins the first banker waiting in the scoreArea as the player, telling the banker; with none
	 * waiting, the asker waits as banker. The asker first leaves any room it is in.
	 */
	synchronized Reply getRoomUser(Request req) throws Exception {
		String target = req.reqJson().optString("target");
		int scoreArea = req.condition().optInt("scoreArea");
		leave(target);
		String zj = null;
		for (Map.Entry<String, Integer> entry : waiting.entrySet()) {
			if (entry.getValue() == scoreArea) {
				zj = entry.getKey();
				break;
			}
		}
		JSONObject condition = new JSONObject();
		if (zj == null) {
			waiting.put(target, scoreArea);
			condition.put("myState", 1);
		} else {
			waiting.remove(zj);
			Room room = new Room(scoreArea, zj, target);
			rooms.put(zj, room);
			rooms.put(target, room);
			JSONObject player = store.user(target);
			store.addNote(zj, "gameSaiRoomIn", peer(player).put("xjTarget", target).put("maxScore", player.optInt("userScore")));
			condition = peer(store.user(zj)).put("myState", 0).put("zjTarget", zj).put("maxScore", player.optInt("userScore"));
		}
		return Reply.resJson(new JSONObject().put("condition", condition));
	}

	/** The player's wager, passed on to the banker. */
	synchronized Reply xjStart(Request req) throws Exception {
		Room room = rooms.get(req.reqJson().optString("target"));
		if (room == null || !room.xj.equals(req.reqJson().optString("target"))) {
			return new Reply(200, "text/plain; charset=UTF-8", new byte[0]);
		}
		JSONObject condition = req.condition();
		room.xjdx = condition.optString("xjdx");
		room.xjScore = Integer.parseInt(condition.optString("xjScore"));
		store.addNote(room.zj, "gameSaiXjStart", new JSONObject().put("xjdx", room.xjdx).put("xjScore", room.xjScore));
		return Reply.resJson(new JSONObject().put("state", true));
	}

	/**
	 * The banker rolls three dice: 11 and up is 大, below is 小. The player wins the wager from the
	 * banker on the right guess and loses it to the banker otherwise; both scores are stored.
	 */
	synchronized Reply zjStart(Request req) throws Exception {
		Room room = rooms.get(req.reqJson().optString("target"));
		if (room == null || !room.zj.equals(req.reqJson().optString("target")) || room.xjdx == null) {
			return new Reply(200, "text/plain; charset=UTF-8", new byte[0]);
		}
		int sum = 3 + random.nextInt(6) + random.nextInt(6) + random.nextInt(6);
		int xjScore = "大".equals(room.xjdx) == (sum >= 11) ? room.xjScore : -room.xjScore;
		room.xjdx = null;
		int maxScore = addScore(room.xj, xjScore);
		addScore(room.zj, -xjScore);
		store.addNote(room.xj, "gameSaiZjStart", new JSONObject().put("xjScore", xjScore).put("zjScore", -xjScore)
				.put("myState", 0).put("maxScore", maxScore));
		return Reply.resJson(new JSONObject().put("zjScore", -xjScore).put("xjScore", xjScore).put("myState", 1).put("maxScore", maxScore));
	}

	synchronized Reply end(Request req) throws Exception {
		leave(req.reqJson().optString("target"));
		return Reply.resJson(new JSONObject().put("state", true));
	}

	/** Ends the target's wait or room; the other player is told and waits as banker. */
	private void leave(String target) throws Exception {
		waiting.remove(target);
		Room room = rooms.remove(target);
		if (room != null) {
			boolean isZj = room.zj.equals(target);
			String peer = isZj ? room.xj : room.zj;
			rooms.remove(peer);
			store.addNote(peer, isZj ? "gameSaiZjEnd" : "gameSaiXjEnd", new JSONObject());
			waiting.put(peer, room.scoreArea);
		}
	}

	private int addScore(String target, int delta) throws Exception {
		int score = store.user(target).optInt("userScore") + delta;
		store.updateUser(target, new JSONObject().put("userScore", score));
		return score;
	}

	private static JSONObject peer(JSONObject user) throws Exception {
		JSONObject peer = new JSONObject();
		peer.put("pearName", user.optString("nickName"));
		peer.put("pearScore", user.optInt("userScore"));
		peer.put("pearClass", user.optInt("userClass"));
		peer.put("peerImagePath", user.optString("imagePath"));
		return peer;
	}
}
