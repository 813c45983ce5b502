// Stand-in for the maker's package manager (WPM) library: client of a package registry over HTTP(S).
package com.talrero.is.wpm.registry;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrero.is.wpm.api.IRegistryPackage;
import com.talrero.is.wpm.api.WpmException;
import com.talrero.is.wpm.repo.IRepository;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Paths: GET {base}/registries?type=T (JSON object name to URL), GET {base}/registries/{r}/packages/{p}
 * (JSON {name, version, versions, sourceURL}), GET {base}/registries/{r}/packages/{p}/{version}/archive (zip).
 * A server given as a URL is used as the base as it is; a host name is reached over https on the port.
 */
public class RemoteRegistry implements IRepository {
	private final String registry;
	private final String base;
	private String token;

	public RemoteRegistry(String registry, String server, int port) {
		this.registry = registry;
		this.base = server != null && server.matches("(?i)https?://.*") ? server.replaceAll("/+$", "") : "https://" + server + ":" + port;
	}

	public String getName() {
		return registry;
	}

	public void setAuthorizationToken(String token) {
		this.token = token;
	}

	public IRegistryPackage getPackage(String packageName) throws WpmException {
		JsonNode node = json(get("/registries/" + enc(registry) + "/packages/" + enc(packageName), null));
		List<String> versions = new ArrayList<>();
		node.path("versions").forEach(v -> versions.add(v.asText()));
		String version = node.path("version").asText(versions.isEmpty() ? null : versions.get(versions.size() - 1));
		String source = node.path("sourceURL").asText(null);
		return new RegistryPackage(node.path("name").asText(packageName), version, versions, () -> source);
	}

	public Map<String, String> getRegistries(String type) throws WpmException {
		Map<String, String> registries = new LinkedHashMap<>();
		json(get("/registries?type=" + enc(type), null)).fields().forEachRemaining(e -> registries.put(e.getKey(), e.getValue().asText()));
		return registries;
	}

	/** Downloads the archive of a package version (the newest when version is empty) into the folder. */
	public File download(String packageName, String version, File folder) throws WpmException {
		if (version == null || version.isEmpty()) {
			version = getPackage(packageName).getVersion();
		}
		folder.mkdirs();
		File zip = new File(folder, packageName + "-" + version + ".zip");
		get("/registries/" + enc(registry) + "/packages/" + enc(packageName) + "/" + enc(version) + "/archive", zip.toPath());
		return zip;
	}

	private String get(String path, Path target) throws WpmException {
		HttpRequest.Builder request;
		try {
			request = HttpRequest.newBuilder(URI.create(base + path)).GET();
		} catch (IllegalArgumentException e) {
			throw new WpmException(113, base);
		}
		if (token != null && !token.isEmpty()) {
			request.header("Authorization", "Bearer " + token);
		}
		try {
			HttpClient client = HttpClient.newHttpClient();
			if (target != null) {
				HttpResponse<Path> response = client.send(request.build(), HttpResponse.BodyHandlers.ofFile(target));
				check(response.statusCode(), path);
				return null;
			}
			HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
			check(response.statusCode(), path);
			return response.body();
		} catch (IOException e) {
			throw new WpmException(e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new WpmException(e);
		}
	}

	private static void check(int status, String path) throws WpmException {
		if (status != 200) {
			throw new WpmException(112, status, path);
		}
	}

	private static JsonNode json(String body) throws WpmException {
		try {
			return new ObjectMapper().readTree(body);
		} catch (IOException e) {
			throw new WpmException(e);
		}
	}

	private static String enc(String s) {
		return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
	}

	private static final class RegistryPackage implements IRegistryPackage {
		private final String name;
		private final String version;
		private final List<String> versions;
		private final PackageLocation location;

		RegistryPackage(String name, String version, List<String> versions, PackageLocation location) {
			this.name = name;
			this.version = version;
			this.versions = versions;
			this.location = location;
		}

		public PackageLocation getPackageLocation() {
			return location;
		}

		public String getName() {
			return name;
		}

		public String getVersion() {
			return version;
		}

		public List<String> getVersions() {
			return versions;
		}
	}
}
