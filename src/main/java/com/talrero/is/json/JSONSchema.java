package com.talrero.is.json;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.wm.util.coder.IDataJSONCoder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * JSONSchema contains features for loading and retrieving a JSON schema
 */
public class JSONSchema {
	private String schemaURL;
	private String schemaAsString;
	private String schemaPath;

	/**
	 * Creates JSONSchema object supplying path or url to the schema
	 *
	 * @param schemaPath
	 * @param schemaURL
	 */
	public JSONSchema(String schemaPath, String schemaURL) {
		this.schemaPath = schemaPath;
		this.schemaURL = schemaURL;
	}

	/**
	 * @return schema text loaded from the path, or from the URL when no path is set
	 *
	 * @throws IOException if unable to load contents of file or URL
	 */
	public String getSchema() throws IOException {
			if (StringUtils.isEmpty(schemaAsString)) {

				// A non-blank path wins over the URL; the path is trimmed and the trimmed value
				// kept.
				if (!StringUtils.isBlank(schemaPath)) {
					String path = schemaPath = schemaPath.trim();
					File file = new File(schemaPath);

					// When no such file exists, the path is resolved as a context class loader
					// resource, else opened as given and fails with FileNotFoundException.
					if (!file.exists()) {
						URL resource = Thread.currentThread().getContextClassLoader().getResource(schemaPath);
						if (resource != null) {
							path = resource.getPath();
						}
					}

					Reader reader = new InputStreamReader(new FileInputStream(new File(path)), "utf-8");
					BufferedReader br = new BufferedReader(reader);

					StringBuilder sb = new StringBuilder();
					String line = null;

					try {
						while ((line = br.readLine()) != null) {
							// File content gets a platform line separator after every line, while
							// URL content is joined with "\n" and no trailing newline.
							sb.append(line);
							sb.append(System.lineSeparator());
						}
						schemaAsString = sb.toString();
					} finally {
						br.close();
					}

				} else {
					if (schemaURL != null) {
						schemaURL = schemaURL.trim();
					}

					// A null URL with a blank path ends in MalformedURLException; this reader is
					// never closed.
					URLConnection conn = new URL(schemaURL).openConnection();
					BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(),
							StandardCharsets.UTF_8));

					schemaAsString = reader
							.lines()
							.collect(Collectors.joining("\n"));
				}
			}
		return schemaAsString;
	}

	/**
	 * @return ObjectMapper
	 */
	public static ObjectMapper createObjectMapper() {
		return IDataJSONCoder.createObjectMapper();
	}
}
