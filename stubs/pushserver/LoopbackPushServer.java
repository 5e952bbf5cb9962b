/*
 * Stand-in for the push registration server (apns.php), which can't be had here: a small HTTP
 * server on 127.0.0.1 that answers PushManager's GETs - cmd=reg_client, reg_mapping, unreg_mapping
 * and unreg_token - and keeps what it is sent: each token's client id and its camera mappings
 * (DID to name). It sends no pushes. PushManager is pointed at it by the setting
 * config_push_server (res/values/strings_push.xml).
 */
package pushserver;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

public class LoopbackPushServer extends NanoHTTPD {
	/** token to client id (cuid) */
	private final Map<String, String> clients = new HashMap<>();
	/** token to its mappings, DID to camera name */
	private final Map<String, Map<String, String>> mappings = new HashMap<>();

	public LoopbackPushServer(int port) {
		super("127.0.0.1", port);
	}

	/** The mappings kept for token, DID to camera name. */
	public synchronized Map<String, String> getMappings(String token) {
		Map<String, String> map = mappings.get(token);
		return map == null ? new HashMap<String, String>() : new HashMap<>(map);
	}

	/** Whether token has been registered with reg_client and not dropped since. */
	public synchronized boolean isRegistered(String token) {
		return clients.containsKey(token);
	}

	@Override
	public synchronized Response serve(IHTTPSession session) {
		Map<String, String> q = session.getParms();
		String cmd = q.get("cmd");
		String token = q.get("token");
		if (cmd == null || token == null || token.isEmpty() || q.get("appid") == null) {
			return text(Response.Status.BAD_REQUEST, "missing cmd, token or appid");
		}
		switch (cmd) {
			case "reg_client":
				clients.put(token, q.get("cuid"));
				return text(Response.Status.OK, "reg_client is OK");
			case "reg_mapping": {
				String[] dids = split(q.get("did"));
				String[] names = split(q.get("alias"));
				if (dids.length == 0 || dids.length != names.length) {
					return text(Response.Status.BAD_REQUEST, "did and alias do not match");
				}
				Map<String, String> map = mappings.get(token);
				if (map == null) {
					map = new LinkedHashMap<>();
					mappings.put(token, map);
				}
				StringBuilder reply = new StringBuilder();
				for (int i = 0; i < dids.length; i++) {
					map.put(dids[i], names[i]);
					reply.append(i > 0 ? "<br />" : "").append(dids[i]).append(" mapping is OK");
				}
				return text(Response.Status.OK, reply.toString());
			}
			case "unreg_mapping": {
				String did = q.get("did");
				Map<String, String> map = mappings.get(token);
				if (did == null || map == null || map.remove(did) == null) {
					return text(Response.Status.OK, did + " is not mapped");
				}
				return text(Response.Status.OK, did + " unmapping is OK");
			}
			case "unreg_token":
				clients.remove(token);
				mappings.remove(token);
				return text(Response.Status.OK, "unreg_token is OK");
			default:
				return text(Response.Status.BAD_REQUEST, "unknown cmd " + cmd);
		}
	}

	private static String[] split(String list) {
		return list == null || list.isEmpty() ? new String[0] : list.split(",");
	}

	private static Response text(Response.Status status, String body) {
		return newFixedLengthResponse(status, "text/html", body);
	}
}
