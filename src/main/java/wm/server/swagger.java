package wm.server;

import com.talrero.is.rest.SwaggerRESTDescriptorGenerator;
import com.talrero.is.rest.swagger.SwaggerFormat;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.HTTPServerUtil;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSRESTDescriptor;

/**
 * The wm.server.swagger services: the Swagger 2.0 document of a REST descriptor.
 */
public class swagger {

	private swagger() {
	}

	/**
	 * The document of the descriptor "radName" as the response: YAML when the request asks for
	 * swagger.yaml, else JSON.
	 */
	public static void getSwaggerDoc(IData pipeline) throws ServiceException {
		IDataMap p = new IDataMap(pipeline);
		String radName = p.getAsNonEmptyString("radName");
		if (radName == null || !(Namespace.current().getNode(radName) instanceof NSRESTDescriptor)) {
			throw new ServiceException("REST descriptor " + radName + " does not exist");
		}
		SwaggerFormat format = SwaggerFormat.JSON;
		InvokeState is = InvokeState.getCurrentState();
		if (is != null && is.getProtocolInfoIf() instanceof ProtocolState
				&& SwaggerFormat.YAML.getValue().equals(((ProtocolState) is.getProtocolInfoIf()).getUrlQuery())) {
			format = SwaggerFormat.YAML;
		}
		String doc = new SwaggerRESTDescriptorGenerator((NSRESTDescriptor) Namespace.current().getNode(radName))
				.getRESTDescriptor(format);
		HTTPServerUtil.setResponse2(IDataFactory.create(new Object[][] { { "responseString", doc },
				{ "contentType", format == SwaggerFormat.YAML ? "application/yaml" : "application/json" } }), false);
	}
}
