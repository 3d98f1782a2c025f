// In-memory state of the replacement server: config, roles, clocks, known targets, users, relations
// between users, stored files, and per-target queues of what common/netReq.action hands out.
package stubserver;

import java.net.URLConnection;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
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
	private final Map<String, JSONObject> users = new HashMap<String, JSONObject>();
	private final Map<String, JSONObject> settings = new HashMap<String, JSONObject>();
	/** Relations between targets (follow, black list...) as "kind from to" lines, oldest first. */
	private final Set<String> relations = new LinkedHashSet<String>();
	private final JSONObject data;
	private long lastId;

	public Store(JSONObject data) throws JSONException {
		this.data = data;
		config = data.getJSONObject("config");
		JSONArray roleArr = data.getJSONArray("roles");
		for (int i = 0; i < roleArr.length(); i++) {
			roles.put(roleArr.getJSONObject(i).getString("roleNum"), roleArr.getJSONObject(i));
		}
		clocks = data.getJSONArray("clocks");
	}

	/** A top-level array of data.json that an operation class seeds its own state from; empty if absent. */
	public synchronized JSONArray seed(String key) {
		JSONArray arr = data.optJSONArray(key);
		return arr == null ? new JSONArray() : arr;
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

	/** All roles, by roleNum. */
	public synchronized Collection<JSONObject> roles() {
		return new TreeMap<String, JSONObject>(roles).values();
	}

	/** Settings (saveSetting's setObj) kept per target; getLogInfo hands them back. */
	public synchronized void putSetting(String target, JSONObject setObj) {
		settings.put(target, setObj);
	}

	public synchronized JSONObject setting(String target) {
		return settings.get(target);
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

	/**
	 * Messages after the client's cursor, each handed out once: the client starts its next poll
	 * before it saves the cursor of the last reply.
	 */
	public synchronized SortedMap<Long, JSONObject> msgsAfter(String target, long msgMaxId) {
		TreeMap<Long, JSONObject> queue = msgs(target);
		queue.headMap(msgMaxId, true).clear();
		TreeMap<Long, JSONObject> res = new TreeMap<Long, JSONObject>(queue);
		queue.clear();
		return res;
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

	/** Shares by others than target newer than shareMaxId, leaving out those kept to their poster. */
	public synchronized int shareCount(String target, long shareMaxId) {
		int count = 0;
		for (JSONObject share : shares.tailMap(shareMaxId, false).values()) {
			if (!target.equals(share.optString("target")) && !"仅个人可见".equals(share.optString("lookPer"))) {
				count++;
			}
		}
		return count;
	}

	/** A copy of the share stored under id, or null. */
	public synchronized JSONObject share(long id) throws JSONException {
		JSONObject share = shares.get(id);
		return share == null ? null : new JSONObject(share.toString());
	}

	/** Copies of all shares, newest first. */
	public synchronized List<JSONObject> shares() throws JSONException {
		List<JSONObject> res = new ArrayList<JSONObject>();
		for (JSONObject share : shares.descendingMap().values()) {
			res.add(new JSONObject(share.toString()));
		}
		return res;
	}

	/** Removes the share stored under id; false when there is none. */
	public synchronized boolean removeShare(long id) {
		return shares.remove(id) != null;
	}

	/** Shares posted by target. */
	public synchronized int sharesBy(String target) {
		int count = 0;
		for (JSONObject share : shares.values()) {
			if (target.equals(share.optString("target"))) {
				count++;
			}
		}
		return count;
	}

	/** Adds a user record keyed by its "target"; false when its userName is taken. */
	public synchronized boolean addUser(JSONObject user) throws JSONException {
		if (userByName(user.getString("userName")) != null) {
			return false;
		}
		users.put(user.getString("target"), new JSONObject(user.toString()));
		return true;
	}

	/** A copy of target's user record, or null. */
	public synchronized JSONObject user(String target) throws JSONException {
		JSONObject user = users.get(target);
		return user == null ? null : new JSONObject(user.toString());
	}

	/** A copy of the record of the user who logs on as userName, or null. */
	public synchronized JSONObject userByName(String userName) throws JSONException {
		for (JSONObject user : users.values()) {
			if (userName.equals(user.getString("userName"))) {
				return new JSONObject(user.toString());
			}
		}
		return null;
	}

	/** Copies of all user records. */
	public synchronized List<JSONObject> users() throws JSONException {
		List<JSONObject> res = new ArrayList<JSONObject>();
		for (JSONObject user : users.values()) {
			res.add(new JSONObject(user.toString()));
		}
		return res;
	}

	/** Puts the fields of changes into target's user record; returns a copy of it, or null for no such user. */
	public synchronized JSONObject updateUser(String target, JSONObject changes) throws JSONException {
		JSONObject user = users.get(target);
		if (user == null) {
			return null;
		}
		for (Iterator<String> keys = changes.keys(); keys.hasNext();) {
			String key = keys.next();
			user.put(key, changes.get(key));
		}
		return new JSONObject(user.toString());
	}

	/** Makes (on) or ends a relation of a kind from one target to another. */
	public synchronized void relate(String kind, String from, String to, boolean on) {
		if (on) {
			relations.add(kind + "\n" + from + "\n" + to);
		} else {
			relations.remove(kind + "\n" + from + "\n" + to);
		}
	}

	public synchronized boolean related(String kind, String from, String to) {
		return relations.contains(kind + "\n" + from + "\n" + to);
	}

	/** The relations of a kind, oldest first, each as {from, to}. */
	public synchronized List<String[]> relations(String kind) {
		List<String[]> res = new ArrayList<String[]>();
		for (String relation : relations) {
			String[] parts = relation.split("\n");
			if (parts[0].equals(kind)) {
				res.add(new String[] { parts[1], parts[2] });
			}
		}
		return res;
	}

	private TreeMap<Long, JSONObject> msgs(String target) {
		return msgs.computeIfAbsent(target, k -> new TreeMap<Long, JSONObject>());
	}

	private ArrayDeque<JSONObject> notes(String target) {
		return notes.computeIfAbsent(target, k -> new ArrayDeque<JSONObject>());
	}
}
