// Start-up, polling and download operations of the replacement server: initClient,
// initClientData, netReq (long poll) and getImage (stored files, speech clips, TTS).
package stubserver;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.SortedMap;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.StubServer.Reply;
import stubserver.StubServer.Request;

class ClientOps {

	static void register(StubServer server) {
		Store store = server.store;
		server.action("common/initClient.action", req -> initClient(store, req));
		server.action("common/initClientData.action", req -> initClientData(store, req));
		server.action("common/netReq.action", req -> netReq(store, req));
		server.action("common/getImage.action", req -> getImage(store, req));
	}

	static Reply initClient(Store store, Request req) throws Exception {
		JSONObject reqJson = req.reqJson();
		JSONObject config = store.config();
		JSONObject res = new JSONObject();
		res.put("androidVersionCode", config.getInt("androidVersionCode"));
		res.put("updateTips", config.getString("updateTips"));
		res.put("indexImageBg", config.getString("indexImageBg"));
		String target = reqJson.optString("target");
		if (target.isEmpty()) {
			target = store.newTarget();
		} else {
			store.addTarget(target);
		}
		res.put("target", target);
		res.put("sinaKey", config.getString("sinaKey"));
		res.put("sinaBackUrl", config.getString("sinaBackUrl"));
		res.put("serverUrl", "http://" + req.host + "/server/");
		res.put("apikey", config.getString("apikey"));
		JSONObject role = store.role(reqJson.optString("roleNum"));
		if (role != null) {
			// The actions (and the hellos stored with them) go only to a client without this version.
			int version = role.getInt("actionVersionCode");
			if (!reqJson.has("actionVersionCode") || reqJson.getInt("actionVersionCode") != version) {
				res.put("roleActions", role.getJSONArray("actions"));
				res.put("actionVersionCode", version);
				res.put("hellos", role.getJSONArray("hellos"));
			}
			res.put("hello", role.getString("hello"));
		}
		if ("yes".equals(reqJson.optString("getClocks"))) {
			res.put("clocks", store.clocksAfter(reqJson.optInt("lastInnerId")));
		}
		return Reply.resJson(res);
	}

	static Reply initClientData(Store store, Request req) throws Exception {
		JSONObject reqJson = req.reqJson();
		JSONObject res = new JSONObject();
		if ("yes".equals(reqJson.optString("apikey"))) {
			res.put("androidVersionCode", store.config().getInt("androidVersionCode"));
			res.put("updateTips", store.config().getString("updateTips"));
		}
		if ("yes".equals(reqJson.optString("getClocks"))) {
			res.put("clocks", store.clocksAfter(reqJson.optInt("lastInnerId")));
		}
		return Reply.resJson(res);
	}

	static Reply netReq(Store store, Request req) throws Exception {
		String target = req.reqJson().optString("target");
		JSONObject condition = req.condition();
		long msgMaxId = condition.optLong("msgMaxId");
		store.awaitNews(target, msgMaxId, Long.getLong("stubserver.pollMillis", 1000));
		JSONObject note = store.takeNote(target);
		JSONObject res = note == null ? new JSONObject() : note;
		SortedMap<Long, JSONObject> msgs = store.msgsAfter(target, msgMaxId);
		res.put("msgCount", msgs.size());
		res.put("msgs", new JSONArray(msgs.values()));
		res.put("msgMaxId", msgs.isEmpty() ? msgMaxId : msgs.lastKey());
		res.put("target", target);
		res.put("newFensiCount", store.newFans(target));
		res.put("shareCount", store.shareCount(target, condition.optLong("shareMaxId")));
		return Reply.resJson(res);
	}

	static Reply getImage(Store store, Request req) {
		if ("sound".equals(req.param("type"))) {
			return new Reply(200, "audio/wav", tone(req.param("ttsContent")));
		}
		// Role sounds arrive as imagePath=<path>?apikey=<key>.
		String path = req.param("imagePath");
		int i = path.indexOf("?apikey=");
		Store.StoredFile file = store.file(i < 0 ? path : path.substring(0, i));
		return file == null ? Reply.notFound() : new Reply(200, file.type, file.data);
	}

	/** Speech synthesis is not rebuilt: a quiet 8 kHz 16-bit mono tone, longer for longer text. */
	static byte[] tone(String text) {
		int rate = 8000;
		int samples = rate * (300 + 80 * text.codePointCount(0, text.length())) / 1000;
		ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2);
		b.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16);
		b.putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
		b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
		for (int i = 0; i < samples; i++) {
			b.putShort((short) (1000 * Math.sin(2 * Math.PI * 440 * i / rate)));
		}
		return b.array();
	}
}
