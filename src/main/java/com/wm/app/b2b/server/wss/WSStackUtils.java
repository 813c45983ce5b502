package com.wm.app.b2b.server.wss;

import com.wm.app.b2b.server.Server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The web service security policies of the server: the WS-Policy files in
 * config/wss/policies, by the id their policy element carries (wsu:Id), else by file name.
 */
public class WSStackUtils {

	private static final Pattern ID = Pattern.compile("<(?:\\w+:)?Policy\\b[^>]*\\b(?:\\w+:)?Id\\s*=\\s*[\"']([^\"']+)[\"']");

	/** Policy id to policy file name. */
	public static Map<String, String> listPolicies() {
		Map<String, String> policies = new TreeMap<>();
		File dir = Server.getConfDir() == null ? null : new File(Server.getConfDir(), "wss" + File.separator + "policies");
		File[] files = dir == null ? null : dir.listFiles((d, n) -> n.endsWith(".policy") || n.endsWith(".xml"));
		if (files == null) {
			return policies;
		}
		for (File f : files) {
			String name = f.getName();
			String id = name.substring(0, name.lastIndexOf('.'));
			try {
				Matcher m = ID.matcher(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
				if (m.find()) {
					id = m.group(1);
				}
			} catch (java.io.IOException e) {
				continue;
			}
			policies.put(id, name);
		}
		return policies;
	}
}
