// Roles and settings operations of the replacement server: the role catalogue (getRoles), a role's
// actions (getRoleAction), the role images and action archives made from the stored role data,
// saveSetting, and the update file a/a.apk.
package stubserver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.StubServer.Reply;
import stubserver.StubServer.Request;

class SettingOps {

	static void register(StubServer server) {
		Store store = server.store;
		server.generalPage("getRoles", req -> getRoles(store));
		server.generalPage("getRoleAction", req -> getRoleAction(store, req));
		server.netWrite("saveSetting", req -> saveSetting(store, req));
		server.action("a/a.apk", req -> updateFile(store));
		try {
			for (JSONObject role : store.roles()) {
				String roleNum = role.getString("roleNum");
				store.putFile(role.getString("imageUrl"), image(roleNum, 0, 96, 160, "png"), null);
				JSONArray actions = role.getJSONArray("actions");
				for (int i = 0; i < actions.length(); i++) {
					String key = actions.getJSONObject(i).getString("actionKey");
					server.action("res/roles/" + roleNum + "/" + roleNum + "_" + key + ".zip", req -> actionZip(store, roleNum, key));
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static Reply getRoles(Store store) throws Exception {
		JSONArray rows = new JSONArray();
		for (JSONObject role : store.roles()) {
			JSONObject row = new JSONObject();
			for (String name : new String[] { "roleNum", "descHeader", "imageUrl", "state", "actionVersionCode" }) {
				row.put(name, role.get(name));
			}
			rows.put(row);
		}
		return Reply.resJson(new JSONObject().put("json", rows));
	}

	static Reply getRoleAction(Store store, Request req) throws Exception {
		JSONObject role = store.role(req.condition().optString("roleNum"));
		JSONObject res = new JSONObject();
		if (role != null) {
			res.put("json", role.getJSONArray("actions"));
			res.put("actionVersionCode", role.getInt("actionVersionCode"));
		}
		return Reply.resJson(res);
	}

	/** The action's frames 0..jpgCount as <roleNum>_<key>/<roleNum>_<key>_0000N.jpg, as the client unpacks and plays them. */
	static Reply actionZip(Store store, String roleNum, String key) throws Exception {
		JSONObject role = store.role(roleNum);
		JSONArray actions = role.getJSONArray("actions");
		for (int i = 0; i < actions.length(); i++) {
			JSONObject action = actions.getJSONObject(i);
			if (key.equals(action.getString("actionKey"))) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				ZipOutputStream zip = new ZipOutputStream(bos);
				String folder = roleNum + "_" + key;
				for (int n = 0; n <= action.getInt("jpgCount"); n++) {
					zip.putNextEntry(new ZipEntry(folder + "/" + folder + "_" + String.format(Locale.ROOT, "%05d", n) + ".jpg"));
					zip.write(image(folder, n, 96, 160, "jpg"));
					zip.closeEntry();
				}
				zip.close();
				return new Reply(200, "application/zip", bos.toByteArray());
			}
		}
		return Reply.notFound();
	}

	static Reply saveSetting(Store store, Request req) throws Exception {
		store.putSetting(req.reqJson().optString("target"), req.condition());
		return Reply.resJson(new JSONObject().put("state", true));
	}

	/**
	 * The server can't sign a package as the installed app is signed: the update file is an unsigned
	 * archive naming the offered version, which the client's own signature check judges.
	 */
	static Reply updateFile(Store store) throws Exception {
		JSONObject config = store.config();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bos);
		zip.putNextEntry(new ZipEntry("update.txt"));
		zip.write(("androidVersionCode=" + config.getInt("androidVersionCode") + "\nupdateTips=" + config.getString("updateTips") + "\n")
				.getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
		zip.close();
		return new Reply(200, "application/vnd.android.package-archive", bos.toByteArray());
	}

	/** A plain one-colour picture; the colour follows the name and darkens frame by frame. */
	static byte[] image(String name, int frame, int width, int height, String format) throws Exception {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Color color = Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.5f, 1f - 0.15f * (frame % 4));
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				img.setRGB(x, y, color.getRGB());
			}
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(img, format, bos);
		return bos.toByteArray();
	}
}
