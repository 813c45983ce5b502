/*
 * Finds the invoke tags in a .dsp page's text with one regular expression. Each matched
 * folder:service name becomes a reference located at the page's path. When a service is renamed,
 * the matching tags are rewritten in the file itself. isDSP checks only the file extension. The
 * other two methods read the whole file on every call and share nothing but the pattern.
 */
package com.wm.app.b2b.server.ns;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSReference;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The services a dynamic server page (.dsp) invokes (its %invoke name%
 * tags), and renaming them in the page.
 */
public class DSPRef {
	/**
	 * Group 1 is a name with exactly one colon, made of word characters and dots; for example, "%
	 * invoke a.b:svc" captures "a.b:svc".
	 */
	private static final Pattern INVOKE = Pattern.compile("%\\s*invoke\\s+([\\w.]+:[\\w.]+)");

	static boolean isDSP(String file) {
		return file != null && file.toLowerCase().endsWith(".dsp");
	}

	static NSReference[] getReferencedServices(File dsp) {
		List<NSReference> refs = new ArrayList<NSReference>();
		try {
			Matcher m = INVOKE.matcher(new String(Files.readAllBytes(dsp.toPath()), StandardCharsets.UTF_8));
			while (m.find())
				refs.add(new NSReference(NSName.create(m.group(1)), dsp.getPath()));
		} catch (IOException e) {
			// The file is read before any matching, so a page that cannot be read reports no
			// references instead of throwing.
			return NSReference.REFERENCE_NONE;
		}
		return refs.toArray(new NSReference[0]);
	}

	static void changeSvcReferences(String file, String[] paths, NSName oldName, NSName newName) throws IOException {
		File f = new File(file);
		String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		Matcher m = INVOKE.matcher(text);
		StringBuffer b = new StringBuffer();
		boolean changed = false;
		while (m.find()) {
			if (m.group(1).equals(oldName.getFullName())) {
				// The replacement keeps the tag text before the name (such as "%  invoke ") and
				// swaps only the name. quoteReplacement stops a $ or \ in the new name from being
				// read as a group reference.
				m.appendReplacement(b, Matcher.quoteReplacement(
						m.group().substring(0, m.start(1) - m.start()) + newName.getFullName()));
				changed = true;
			}
		}
		// This copies the text after the last match, so all text outside the matched names is kept
		// as it was.
		m.appendTail(b);
		// The file is rewritten only when at least one tag matched, so a page with no such tag is
		// not written.
		if (changed)
			Files.write(f.toPath(), b.toString().getBytes(StandardCharsets.UTF_8));
	}
}
