// The assistant's question operation of the replacement server: common/patternServer.action.
// Understanding questions is not rebuilt: the reply repeats what was asked, the typed text or,
// for a recording, its length in seconds. A question that asks to be answered later (its text
// holds "稍后") gets responseStatus "1", and its answer is queued for the asker's netReq poll
// as a pushAnswer.
package stubserver;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

import stubserver.StubServer.Reply;
import stubserver.StubServer.Request;

class AssistantOps {

	private final Store store;
	/** clientMsgNum of the deferred questions, so the client's resubmission queues no second answer. */
	private final Set<String> deferred = new HashSet<String>();

	private AssistantOps(Store store) {
		this.store = store;
	}

	static void register(StubServer server) {
		AssistantOps ops = new AssistantOps(server.store);
		server.action("common/patternServer.action", ops::patternServer);
	}

	Reply patternServer(Request req) throws Exception {
		JSONObject reqJson = req.reqJson();
		String ask = reqJson.optString("ask");
		String answer = "你问的是：" + ask;
		if ("speech".equals(reqJson.optString("searchWay")) && req.fileData != null) {
			String seconds = String.format(Locale.ROOT, "%.1f", seconds(req.fileData));
			ask = "一段" + seconds + "秒的语音";
			answer = "收到你" + seconds + "秒的语音";
		}
		String msgNum = String.valueOf(store.nextId());
		JSONObject res = new JSONObject();
		res.put("ask", ask);
		res.put("actionKey", "normal");
		res.put("popStyle", "dialog");
		if (ask.contains("稍后")) {
			res.put("responseStatus", "1");
			res.put("answer", "问题已收到，稍后回答你");
			if (firstDeferral(reqJson.optString("clientMsgNum"))) {
				JSONObject skip = new JSONObject().put("ask", ask).put("answer", answer).put("actionKey", "normal")
						.put("popStyle", "dialog").put("msgNum", msgNum);
				store.addMsg(reqJson.optString("target"), new JSONObject().put("pushType", "pushAnswer")
						.put("ask", ask).put("answer", answer).put("skipStr", skip.toString()));
			}
		} else {
			res.put("responseStatus", "0");
			res.put("answer", answer);
			res.put("MsgNum", msgNum);
		}
		return Reply.resJson(res);
	}

	/** True the first time a question is deferred. */
	private synchronized boolean firstDeferral(String clientMsgNum) {
		return deferred.add(clientMsgNum);
	}

	/**
	 * Length of a .spx recording: records of a 4-byte little-endian length and that many bytes of
	 * narrowband Speex frames (quality 8: 300 bits for each 160-sample frame, 10 ms of the recorder's
	 * 16000 Hz, a record padded to whole bytes), so a record of n bytes holds n * 8 / 300 frames.
	 * Nothing is decoded. A last record cut short (the encoder can be stopped in the middle of one)
	 * is left out.
	 */
	static double seconds(byte[] spx) {
		ByteBuffer b = ByteBuffer.wrap(spx).order(ByteOrder.LITTLE_ENDIAN);
		int frames = 0;
		while (b.remaining() >= 4) {
			int len = b.getInt();
			if (len > b.remaining()) {
				break;
			}
			frames += len * 8 / 300;
			b.position(b.position() + len);
		}
		return frames * 0.01;
	}
}
