/*
 * Computes an order for an OpenAPI document's component schemas in which each schema follows the
 * schemas it refers to. getSortedSchemasKeys adds every schema as a node, then lets the schema
 * handler that SchemaFactory returns record its references as edges on the same graph.
 * sortEvenIfCyclic then runs a depth-first post-order walk over the nodes in insertion order.
 */
package com.talrero.is.rest;

import com.talrero.is.rest.openapi.schema.SchemaFactory;
import com.talrero.is.rest.swagger.SwaggerBuilderException;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.media.Schema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Orders schema names so that a schema comes after the schemas it depends on.
 */
public class SchemasGraphSorter {

	private SchemasGraphSorter() {
	}

	/**
	 * Schemas and the schemas each depends on. Only schemas added as nodes (addEmptyEdge) are in
	 * the sorted result; a dependency that is not a node only orders nothing.
	 */
	public static class SchemasGraph {

		/**
		 * Insertion ordered, so schemas with no dependencies come out in the order they were
		 * added, and one document always gives the same order.
		 */
		private final Map<String, Set<String>> dependencies = new LinkedHashMap<String, Set<String>>();

		public void addEmptyEdge(String schema) {
			// Adding an existing schema again keeps its dependencies; a duplicate edge collapses
			// in the set.
			dependencies.computeIfAbsent(schema, k -> new LinkedHashSet<String>());
		}

		public void addEdge(String schema, String dependency) {
			addEmptyEdge(schema);
			dependencies.get(schema).add(dependency);
		}

		/** Dependencies first; a cycle is broken where it is met, so every schema is returned. */
		public List<String> sortEvenIfCyclic() {
			List<String> sorted = new ArrayList<String>();
			Set<String> visited = new HashSet<String>();
			for (String schema : dependencies.keySet()) {
				visit(schema, visited, sorted);
			}
			return sorted;
		}

		private void visit(String schema, Set<String> visited, List<String> sorted) {
			// A schema is marked visited before its dependencies are walked, which breaks cycles.
			// With A->B and B->A, visiting A marks A and visits B; B's edge back to A returns at
			// once, so B is added, then A.
			if (!dependencies.containsKey(schema) || !visited.add(schema)) {
				return;
			}
			for (String dependency : dependencies.get(schema)) {
				visit(dependency, visited, sorted);
			}
			// Post-order: a schema is appended only after every dependency it reaches that is also
			// a node.
			sorted.add(schema);
		}

		/** The component schemas of a document, each after the schemas it refers to. */
		public static Collection<String> getSortedSchemasKeys(OpenAPI openAPI) throws SwaggerBuilderException {
			SchemasGraph graph = new SchemasGraph();
			Map<String, Schema> schemas = openAPI.getComponents().getSchemas();
			for (Map.Entry<String, Schema> entry : schemas.entrySet()) {
				graph.addEmptyEdge(entry.getKey());
				SchemaFactory.getInstance().getSchema(entry.getKey(), entry.getValue())
						.addDependentSchemas(graph, entry.getKey(), entry.getKey(), entry.getValue());
			}
			return graph.sortEvenIfCyclic();
		}
	}
}
