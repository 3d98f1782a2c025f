// In-memory state of the replacement server: config, roles, clocks, known targets, stored files,
// and per-target queues of what common/netReq.action hands out.
package stubserver;

import java.net.URLConnection;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Store {

	public static class StoredFile {
		public final byte[] data;
		public final String type;

		StoredFile(byte[] data, String type) {
			this.data = data;
			this.type = type;
		}
	}

	private final JSONObject config;
	private final Map<String, JSONObject> roles = new HashMap<String, JSONObject>();
	private final JSONArray clocks;
	private final Set<String> targets = new HashSet<String>();
	private final Map<String, StoredFile> files = new HashMap<String, StoredFile>();
	private final Map<String, TreeMap<Long, JSONObject>> msgs = new HashMap<String, TreeMap<Long, JSONObject>>();
	private final Map<String, ArrayDeque<JSONObject>> notes = new HashMap<String, ArrayDeque<JSONObject>>();
	private final Map<String, Integer> newFans = new HashMap<String, Integer>();
	private final TreeMap<Long, JSONObject> shares = new TreeMap<Long, JSONObject>();
	private long lastId;

	public Store(JSONObject data) throws JSONException {
		config = data.getJSONObject("config");
		JSONArray roleArr = data.getJSONArray("roles");
		for (int i = 0; i < roleArr.length(); i++) {
			roles.put(roleArr.getJSONObject(i).getString("roleNum"), roleArr.getJSONObject(i));
		}
		clocks = data.getJSONArray("clocks");
	}

	/** Ids for targets, letters and shares all come from this one increasing counter. */
	public synchronized long nextId() {
		return ++lastId;
	}

	public synchronized JSONObject config() {
		return config;
	}

	public synchronized JSONObject role(String roleNum) {
		return roles.get(roleNum);
	}

	public synchronized JSONArray clocksAfter(int lastInnerId) throws JSONException {
		JSONArray res = new JSONArray();
		for (int i = 0; i < clocks.length(); i++) {
			if (clocks.getJSONObject(i).getInt("innerId") > lastInnerId) {
				res.put(clocks.getJSONObject(i));
			}
		}
		return res;
	}

	public synchronized int addClock(JSONObject clock) throws JSONException {
		int innerId = clocks.length() == 0 ? 1 : clocks.getJSONObject(clocks.length() - 1).getInt("innerId") + 1;
		clocks.put(clock.put("innerId", innerId));
		return innerId;
	}

	public synchronized String newTarget() {
		String target = "d" + nextId();
		targets.add(target);
		return target;
	}

	public synchronized void addTarget(String target) {
		targets.add(target);
	}

	/** A null type is guessed from the path's file name. */
	public synchronized void putFile(String path, byte[] data, String type) {
		if (type == null) {
			type = URLConnection.guessContentTypeFromName(path);
		}
		files.put(path, new StoredFile(data, type == null ? "application/octet-stream" : type));
	}

	public synchronized StoredFile file(String path) {
		return files.get(path);
	}

	/** Queues a letter or push item (pushAnswer, pushMsgTips) for target; returns its msgMaxId. */
	public synchronized long addMsg(String target, JSONObject msg) {
		long id = nextId();
		msgs(target).put(id, msg);
		notifyAll();
		return id;
	}

	/** Queues a notifyHeader for target; payload (may be null) goes under the header's own key. */
	public synchronized void addNote(String target, String header, JSONObject payload) throws JSONException {
		notes(target).add(new JSONObject().put("notifyHeader", header).put(header, payload));
		notifyAll();
	}

	/** Messages after the client's cursor; those up to it were received and are dropped. */
	public synchronized SortedMap<Long, JSONObject> msgsAfter(String target, long msgMaxId) {
		TreeMap<Long, JSONObject> queue = msgs(target);
		queue.headMap(msgMaxId, true).clear();
		return new TreeMap<Long, JSONObject>(queue);
	}

	public synchronized JSONObject takeNote(String target) {
		return notes(target).poll();
	}

	/** Waits up to millis until target has a message after msgMaxId or a notification. */
	public synchronized void awaitNews(String target, long msgMaxId, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		for (long left = millis; left > 0; left = end - System.currentTimeMillis()) {
			if (!msgs(target).tailMap(msgMaxId, false).isEmpty()
					|| !notes(target).isEmpty()) {
				return;
			}
			wait(left);
		}
	}

	public synchronized void addNewFan(String target) {
		newFans.put(target, newFans(target) + 1);
	}

	public synchronized void clearNewFans(String target) {
		newFans.remove(target);
	}

	public synchronized int newFans(String target) {
		Integer count = newFans.get(target);
		return count == null ? 0 : count;
	}

	/** Stores a share under a new innerId, which is returned. */
	public synchronized long addShare(JSONObject share) throws JSONException {
		long id = nextId();
		shares.put(id, share.put("innerId", id));
		return id;
	}

	/** Shares by others than target newer than shareMaxId. */
	public synchronized int shareCount(String target, long shareMaxId) {
		int count = 0;
		for (JSONObject share : shares.tailMap(shareMaxId, false).values()) {
			if (!target.equals(share.optString("target"))) {
				count++;
			}
		}
		return count;
	}

	private TreeMap<Long, JSONObject> msgs(String target) {
		return msgs.computeIfAbsent(target, k -> new TreeMap<Long, JSONObject>());
	}

	private ArrayDeque<JSONObject> notes(String target) {
		return notes.computeIfAbsent(target, k -> new ArrayDeque<JSONObject>());
	}
}
