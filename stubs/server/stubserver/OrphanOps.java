// Feedback and calling-card operations of the replacement server: saveCustomAdvice keeps each
// advice; findCallingCardList, findCallingCardDetail and updateCallingCard work on the cards seeded
// under "callingCards" in data.json. These screens read the reply's keys at the top level.
package stubserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.StubServer.Reply;
import stubserver.StubServer.Request;

class OrphanOps {

	private final List<JSONObject> advices = new ArrayList<JSONObject>();
	private final TreeMap<Integer, JSONObject> cards = new TreeMap<Integer, JSONObject>();

	static void register(StubServer server) {
		OrphanOps ops = new OrphanOps();
		JSONArray seed = server.store.seed("callingCards");
		for (int i = 0; i < seed.length(); i++) {
			JSONObject card = seed.optJSONObject(i);
			ops.cards.put(card.optInt("innerId"), card);
		}
		Store store = server.store;
		server.action("common/saveCustomAdvice.action", req -> ops.saveCustomAdvice(store, req));
		server.action("swbl/mpxx/findCallingCardList.action", ops::findCallingCardList);
		server.action("swbl/mpxx/findCallingCardDetail.action", ops::findCallingCardDetail);
		server.action("swbl/mpxx/updateCallingCard.action", ops::updateCallingCard);
	}

	synchronized Reply saveCustomAdvice(Store store, Request req) throws Exception {
		long innerId = store.nextId();
		advices.add(new JSONObject().put("innerId", innerId).put("type", req.param("type"))
				.put("content", req.param("content")).put("link", req.param("link")));
		return Reply.json(new JSONObject().put("success", true).put("innerId", innerId));
	}

	/** One page of the cards (pageIndex from 1) in callingCardJArr; rectUserList holds every card for the carousel. */
	synchronized Reply findCallingCardList(Request req) throws Exception {
		int pageIndex = Integer.parseInt(req.param("pageIndex"));
		int pageCount = Integer.parseInt(req.param("pageCount"));
		JSONArray all = new JSONArray(cards.values());
		JSONArray page = new JSONArray();
		for (int i = (pageIndex - 1) * pageCount; i >= 0 && i < all.length() && page.length() < pageCount; i++) {
			page.put(all.get(i));
		}
		return Reply.json(new JSONObject().put("rectUserList", all).put("callingCardJArr", page));
	}

	/** The card travels as JSON text under callingCardJObj; an unknown innerId gets an empty object. */
	synchronized Reply findCallingCardDetail(Request req) throws Exception {
		JSONObject card = cards.get(Integer.parseInt(req.param("innerId")));
		return Reply.json(card == null ? new JSONObject() : new JSONObject().put("callingCardJObj", card.toString()));
	}

	synchronized Reply updateCallingCard(Request req) throws Exception {
		JSONObject update = new JSONObject(req.param("callingCard"));
		JSONObject card = cards.get(update.optInt("innerId"));
		if (card != null) {
			for (Iterator<String> keys = update.keys(); keys.hasNext();) {
				String key = keys.next();
				card.put(key, update.get(key));
			}
		}
		return Reply.json(new JSONObject().put("success", card != null));
	}
}
