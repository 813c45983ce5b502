/*
 * Tests Reporter with a template written to a temporary directory and filled from pipeline
 * records.
 */
package com.wm.util.template;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.wm.data.IDataFactory;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Templates filled with the values of a pipeline. */
class ReporterTest {

	/**
	 * JUnit gives each test a fresh directory, and the Reporter loads its template from there.
	 */
	@TempDir
	Path dir;

	@Test
	void ifvarWithVequalsComparesTheValuesOfTheTwoFields() throws Exception {
		// vequals(b) compares the value of a with the value of field b, not with the literal text
		// b.
		Files.writeString(dir.resolve("same.html"), "%ifvar a vequals(b)%same%else%different%endif%");
		Reporter r = new Reporter("same.html", dir.toFile(), "UTF-8");
		assertEquals("same", new String(r.reportIData(IDataFactory.create(new Object[][] {{"a", "x"}, {"b", "x"}})), StandardCharsets.UTF_8));
		assertEquals("different", new String(r.reportIData(IDataFactory.create(new Object[][] {{"a", "x"}, {"b", "y"}})), StandardCharsets.UTF_8));
	}
}
