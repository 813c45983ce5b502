/*
 * Copies selected pipeline fields into a call document and sends it to the cloud's execution
 * proxy. The request is authorised with an OAuth token request built from the stored cloud URL and
 * access token, and the proxy's answer becomes "output". Without stored cloud properties the
 * service fails before it reads any input.
 */
package wm.server.integrationlive;

import com.talrero.is.scaffolding.ServiceExceptionFactory;
import com.talrero.is.scaffolding.cloud.CloudProperties;
import com.talrero.is.scaffolding.cloud.CloudStateManager;
import com.talrero.is.scaffolding.cloud.RequestHandler;
import com.talrero.is.scaffolding.resources.ManifestProcessingMsgBundle;
import com.talrero.is.scaffolding.util.CloudUtils;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;

import java.io.IOException;

/**
 * The wm.server.integrationlive.services services: executeService runs a service on an edge
 * runtime through the cloud's execution proxy, with this runtime's cloud registration. Inputs:
 * tenantId, agentID, agentGroup, instanceID, serviceName, timeToLive and input (the service's
 * input); output: output, the result the edge gave.
 */
public class services {

    private services() {
    }

    public static void executeService(IData pipeline) throws ServiceException {
        CloudProperties cloud = CloudStateManager.getCloudProperties();
        if (cloud == null) {
            throw ServiceExceptionFactory.create(ManifestProcessingMsgBundle.CLOUD_PARAMETERS_REQUIRED);
        }
        IDataMap p = new IDataMap(pipeline);
        // Only these seven keys are forwarded. They are taken as they stand, with no check that
        // any of them is present.
        IDataMap call = IDataMap.of(CloudUtils.TENANT_ID_KEY, p.get(CloudUtils.TENANT_ID_KEY), "agentID", p.get("agentID"),
                "agentGroup", p.get("agentGroup"), "instanceID", p.get("instanceID"), "serviceName", p.get("serviceName"),
                CloudUtils.TIME_TO_LIVE_KEY, p.get(CloudUtils.TIME_TO_LIVE_KEY), "input", p.get("input"));
        try {
            p.put("output", RequestHandler.oauthTokenRequest(cloud.getCloudUrl(), cloud.getAccessToken())
                    .executeServiceViaCloudProxy(call.getIData()));
        } catch (IOException e) {
            // Only an IOException is mapped to the connectivity message naming the cloud URL; any
            // other failure from the handler is not wrapped here.
            throw ServiceExceptionFactory.create(ManifestProcessingMsgBundle.SSL_CONNECTIVITY_ERROR, cloud.getCloudUrl(), e.getMessage());
        }
    }
}
