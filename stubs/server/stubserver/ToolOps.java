// Tool operations of the replacement server: the recommended music list (generalPage getRecMusic)
// with the song files it points at, and a video file for toolMovie answers.
package stubserver;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.StubServer.Reply;
import stubserver.StubServer.Request;

public class ToolOps {

	/** Server path of the video a toolMovie answer's condition.vedioUrl names (under baseUrl). */
	public static final String VIDEO = "res/sample.mp4";

	/** The recommended songs: name, singer, album. Song n is stored at res/music/n.wav. */
	private static final String[][] SONGS = {
			{ "清晨", "小云", "四季" },
			{ "海风", "小云", "四季" },
			{ "夜曲", "阿木", "远方" } };

	static void register(StubServer server) {
		for (int i = 0; i < SONGS.length; i++) {
			server.store.putFile(songPath(i), ClientOps.tone(SONGS[i][0]), "audio/wav");
		}
		server.store.putFile(VIDEO, video(), "video/mp4");
		server.generalPage("getRecMusic", ToolOps::recMusic);
	}

	private static String songPath(int i) {
		return "res/music/" + (i + 1) + ".wav";
	}

	/** One page of the songs; the condition is echoed with its pageCount for the next page. */
	static Reply recMusic(Request req) throws Exception {
		JSONObject reqJson = req.reqJson();
		JSONObject condition = req.condition();
		int pageIndex = Math.max(condition.optInt("pageIndex", 1), 1);
		int pageCount = condition.optInt("pageCount", 10);
		JSONArray rows = new JSONArray();
		for (int i = (pageIndex - 1) * pageCount; i < Math.min(pageIndex * pageCount, SONGS.length); i++) {
			rows.put(new JSONObject().put("musicName", SONGS[i][0]).put("musicSinger", SONGS[i][1])
					.put("musicAlbum", SONGS[i][2]).put("musicUrl", songPath(i)).put("skip", "toolMusic"));
		}
		JSONObject res = new JSONObject();
		res.put("appNum", reqJson.optString("appNum"));
		res.put("webSiteNum", reqJson.optString("webSiteNum"));
		res.put("keyword", reqJson.optString("keyword"));
		res.put("condition", condition.put("pageCount", pageCount));
		res.put("json", rows);
		return Reply.resJson(res);
	}

	/** A placeholder video: an MP4 file-type box with no tracks. */
	static byte[] video() {
		return "\0\0\0\u0018ftypisom\0\0\0\0isommp41".getBytes(StandardCharsets.ISO_8859_1);
	}
}
