/*
 * Groups the operations declared under an OpenAPI document's paths into named lists of
 * ResourceOperation entries for the parent RestResourceBuilder, and maps each resource name to an
 * interface name. getOperations chooses the grouping from the RAD version held in OpenAPIData:
 * "2.0" groups operations by tag, and any other value groups them by the name computeResourceName
 * derives from each path. Both groupings look up the service for every defined operation in
 * OpenAPIData under the key path + "_" + method. So that data must already hold a service for each
 * operation the document declares.
 */
package com.talrero.is.rest.openapi;

import com.talrero.is.rest.swagger.GenericBuilder;
import com.talrero.is.rest.swagger.RestResourceBuilder;
import com.wm.lang.ns.rest.ResourceOperation;
import com.wm.net.HTTPMethod;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.Paths;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class OpenAPIResourceBuilder extends RestResourceBuilder {

	/**
	 * Holds the same object handed to the superclass, kept under its OpenAPIData type so that the
	 * OpenAPI-specific getters such as getOpenAPI, getRadVersion and getService can be reached.
	 */
	private OpenAPIData openAPIData;

	public OpenAPIResourceBuilder(OpenAPIData openAPIData, GenericBuilder nestedBuilder) {

		super(openAPIData, nestedBuilder);
		this.openAPIData = openAPIData;
	}

	protected Map<String, List<ResourceOperation>> getOperations() {

		// Both groupings walk the same Paths map, so the key order of the result follows the
		// iteration order of that map.
		OpenAPI openAPI = openAPIData.getOpenAPI();
		String radVersion = openAPIData.getRadVersion();
		Paths paths = openAPI.getPaths();

		Map<String, List<ResourceOperation>> resourceOperationMap = null;

		// The literal is the receiver of equals, so a null RAD version is not an error and simply
		// selects the tree grouping.
		if ("2.0".equals(radVersion)) {
			resourceOperationMap = getOperationsByTags(paths);
		} else {
			resourceOperationMap = getOperationsByTree(paths);
		}

		return resourceOperationMap;
	}

	/**
	 * One path's operations can end up under different tags, one per operation. Within a tag,
	 * entries appear in path order and then in the method order below, which differs from the
	 * order getOperationsByTree uses.
	 */
	private Map<String, List<ResourceOperation>> getOperationsByTags(Paths paths) {
		Map<String, List<ResourceOperation>> resourceOperationMap = new LinkedHashMap<>();
		for (Map.Entry<String, PathItem> pathEntry : paths.entrySet()) {
			String key = pathEntry.getKey();
			PathItem pathObj = pathEntry.getValue();

			addResourceOprForTag(key, HTTPMethod.GET.name(), pathObj.getGet(), resourceOperationMap);
			addResourceOprForTag(key, HTTPMethod.PUT.name(), pathObj.getPut(), resourceOperationMap);
			addResourceOprForTag(key, HTTPMethod.POST.name(), pathObj.getPost(), resourceOperationMap);
			addResourceOprForTag(key, HTTPMethod.DELETE.name(), pathObj.getDelete(), resourceOperationMap);
			addResourceOprForTag(key, HTTPMethod.PATCH.name(), pathObj.getPatch(), resourceOperationMap);
			addResourceOprForTag(key, HTTPMethod.HEAD.name(), pathObj.getHead(), resourceOperationMap);
			addResourceOprForTag(key, HTTPMethod.OPTIONS.name(), pathObj.getOptions(), resourceOperationMap);
			addResourceOprForTag(key, HTTPMethod.TRACE.name(), pathObj.getTrace(), resourceOperationMap);
		}

		return resourceOperationMap;
	}

	/**
	 * Paths whose computed resource names are equal share one list, so their operations are
	 * appended to it in path order.
	 */
	private Map<String, List<ResourceOperation>> getOperationsByTree(Paths paths) {

		Map<String, List<ResourceOperation>> resourceOperationMap = new LinkedHashMap<>();
		for (Map.Entry<String, PathItem> pathEntry : paths.entrySet()) {
			String key = pathEntry.getKey();
			PathItem pathObj = pathEntry.getValue();
			String resourceName = computeResourceName(key);

			List<ResourceOperation> resourceOperationList;
			// The list is created before any method is checked, so a path that defines no
			// operations still puts its resource name in the map, with an empty list.
			if (resourceOperationMap.containsKey(resourceName)) {
				resourceOperationList = resourceOperationMap.get(resourceName);
			} else {
				resourceOperationList = new LinkedList<>();
				resourceOperationMap.put(resourceName, resourceOperationList);
			}

			addResourceOprForTree(key, HTTPMethod.GET.name(), pathObj.getGet(), resourceOperationList);
			addResourceOprForTree(key, HTTPMethod.POST.name(), pathObj.getPost(), resourceOperationList);
			addResourceOprForTree(key, HTTPMethod.PUT.name(), pathObj.getPut(), resourceOperationList);
			addResourceOprForTree(key, HTTPMethod.DELETE.name(), pathObj.getDelete(), resourceOperationList);
			addResourceOprForTree(key, HTTPMethod.HEAD.name(), pathObj.getHead(), resourceOperationList);
			addResourceOprForTree(key, HTTPMethod.PATCH.name(), pathObj.getPatch(), resourceOperationList);
			addResourceOprForTree(key, HTTPMethod.OPTIONS.name(), pathObj.getOptions(), resourceOperationList);
			addResourceOprForTree(key, HTTPMethod.TRACE.name(), pathObj.getTrace(), resourceOperationList);

		}

		return resourceOperationMap;
	}

	private void addResourceOprForTag(String path, String method, Operation opr,
			Map<String, List<ResourceOperation>> resourceOperationMap) {
		// A null Operation means the path does not define that method. It is skipped, so a tag key
		// is only ever created by an operation that exists.
		if (opr != null) {
			// The tag key comes from getTagName applied to the operation's tag list, so operations
			// with matching tags share one list.
			String tag = getTagName(opr.getTags());
			// The service key joins the path and the method name, e.g. "/pets" and "GET" give
			// "/pets_GET". getFullName is called on the result at once, so a service must be
			// registered under this key.
			String opIdentifier = path + "_" + method;
			ResourceOperation resourceOperation = new ResourceOperation(path,
					openAPIData.getService(opIdentifier).getFullName(), method);

			List<ResourceOperation> resourceOperationList;
			if (resourceOperationMap.containsKey(tag)) {
				resourceOperationList = resourceOperationMap.get(tag);
			} else {
				resourceOperationList = new LinkedList<>();
				resourceOperationMap.put(tag, resourceOperationList);
			}
			resourceOperationList.add(resourceOperation);
		}
	}

	private void addResourceOprForTree(String path, String method, Operation opr,
			List<ResourceOperation> resourceOperationList) {
		// As in the tag grouping, a method the path does not define adds nothing. The list is
		// owned by the caller's map, so this appends in place.
		if (opr != null) {
			String opIdentifier = path + "_" + method;
			ResourceOperation resourceOperation = new ResourceOperation(path,
					openAPIData.getService(opIdentifier).getFullName(), method);
			resourceOperationList.add(resourceOperation);
		}
	}

	@Override
	protected Map<String, String> mapResourceToInterface() {
		// Only the first path seen for each resource name chooses the interface, through
		// getInterface on that path. Later paths with the same name are ignored. The HashMap keeps
		// no order.
		Map<String, String> resourceInterfaceMap = new HashMap<>();
		List<String> tempResName = new ArrayList<>();

		Paths paths = openAPIData.getOpenAPI().getPaths();
		for (Map.Entry<String, PathItem> pathEntry : paths.entrySet()) {
			String resourceName = computeResourceName(pathEntry.getKey());
			if (!resourceInterfaceMap.containsKey(resourceName)) {
				String interfaceName = getInterface(pathEntry.getKey());
				tempResName.add(interfaceName);
				resourceInterfaceMap.put(resourceName, interfaceName);
			}

		}

		return resourceInterfaceMap;
	}
}
