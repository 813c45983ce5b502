/*
 * Publishes service descriptors to an API Portal or an API Gateway as pipeline services. Each
 * entry point checks its inputs, builds a connection and a publish event, and hands the event to
 * output. output runs the event and turns its per-descriptor results and final state into pipeline
 * fields. The Gateway path builds one APIBean per descriptor and checks the cloud operation rules
 * before anything is sent, so one bad descriptor stops the whole publish.
 */
package wm.ap;

import com.talrero.is.metadata.api.APIConnection;
import com.talrero.is.metadata.api.beans.APIBean;
import com.talrero.is.metadata.api.beans.APIPublishResult;
import com.talrero.is.metadata.api.publish.PublishEvent;
import com.talrero.is.metadata.apigateway.publish.APIGatewayPublishEvent;
import com.talrero.is.metadata.apiportal.publish.APIPortalPublishEvent;
import com.talrero.is.metadata.resources.APMessageBundle;
import com.talrero.is.metadata.util.APLog;
import com.talrero.is.log.Message;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.util.ValidationsUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The wm.ap.api services of WmAssetPublisher: REST and web service descriptors published to an
 * API Portal or an API Gateway.
 */
public final class api {

    private api() {
    }

    /**
     * Builds a ServiceException whose text is the APLog message for msg, with args filled in.
     */
    private static ServiceException error(Message msg, Object... args) {
        return new ServiceException(APLog.getMessage(msg, args));
    }

    /**
     * Publishes the REST descriptors named in "descriptors" to the API Portal at host (userName,
     * password, tenant); type is the source the portal records. results: descriptorName and
     * result ("true" or "false") of each; state: the state of the publish event.
     */
    public static void publishToAPIPortal(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        String[] names = p.getAsStringArray("descriptors");
        // A null or empty list fails at once, with the same message the Gateway path uses.
        if (names == null || names.length == 0) {
            throw error(APMessageBundle.API_GATEWAY_DESCRIPTOR_REQUIRED);
        }
        // The portal connection includes a tenant, while the Gateway connection below does not.
        APIConnection conn = new APIConnection(p.getAsString("userName"), p.getAsString("password"),
                p.getAsString("tenant"), p.getAsString("host"));
        // type and the names go to the event without further checks, and output runs the event.
        output(p, new APIPortalPublishEvent(conn, p.getAsString("type"), names));
    }

    /**
     * Publishes "descriptors" (descriptorName, and optionally type, apiName, apiVersion) to the
     * API Gateway at host (userName, password). With cloudApi=true each descriptor also names its
     * operation, create or update, and an update the apiID it replaces. results: descriptorName
     * and result ("Success" or "Failure") of each, with apiName, operation and responseCode for
     * cloud APIs; state: the state of the publish event.
     */
    public static void publishToAPIGateway(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        IData[] descriptors = p.getAsIDataArray("descriptors");
        if (descriptors == null || descriptors.length == 0) {
            throw error(APMessageBundle.API_GATEWAY_DESCRIPTOR_REQUIRED);
        }
        // Only the text true in any case turns cloud mode on. A missing value or any other text
        // leaves it off.
        boolean cloud = Boolean.parseBoolean(p.getAsString("cloudApi"));
        List<APIBean> beans = new ArrayList<>();
        for (IData d : descriptors) {
            IDataMap m = new IDataMap(d);
            APIBean bean = new APIBean();
            bean.setDescriptorName(m.getAsString("descriptorName"));
            bean.setType(m.getAsString("type"));
            bean.setApiName(m.getAsString("apiName"));
            bean.setApiVersion(m.getAsString("apiVersion"));
            // Each descriptor is checked as it is read. An error in the third descriptor therefore
            // fails after two beans were built, but before anything is published.
            if (ValidationsUtil.isNullOREmpty(bean.getDescriptorName())) {
                throw error(APMessageBundle.API_GATEWAY_DESC_NAME_REQUIRED);
            }
            // A version alone is refused because it needs an apiName. An apiName without a version
            // passes.
            if (!ValidationsUtil.isNullOREmpty(bean.getApiVersion()) && ValidationsUtil.isNullOREmpty(bean.getApiName())) {
                throw error(APMessageBundle.API_GATEWAY_SEARCH_APINAME_REQUIRED);
            }
            // In cloud mode, operation must be exactly create or update, and case matters. create
            // must come without an apiID and update must come with one, so update with an empty
            // apiID fails with API_GATEWAY_APIID_REQUIRED.
            if (cloud) {
                String op = m.getAsString("operation");
                String apiID = m.getAsString("apiID");
                if (ValidationsUtil.isNullOREmpty(op)) {
                    throw error(APMessageBundle.API_GATEWAY_OPERATION_REQUIRED);
                }
                if (!"create".equals(op) && !"update".equals(op)) {
                    throw error(APMessageBundle.API_GATEWAY_OPERATION_INVALID_VALUE);
                }
                if ("create".equals(op) && !ValidationsUtil.isNullOREmpty(apiID)) {
                    throw error(APMessageBundle.API_GATEWAY_INVALID_OPERATION_WITH_APIID);
                }
                if ("update".equals(op) && ValidationsUtil.isNullOREmpty(apiID)) {
                    throw error(APMessageBundle.API_GATEWAY_APIID_REQUIRED);
                }
                // The cloud fields are set only after every check passes. Outside cloud mode, any
                // operation and apiID inputs are ignored.
                bean.setCloudApi(true);
                bean.setOperation(op);
                bean.setApiID(apiID);
            }
            beans.add(bean);
        }
        APIConnection conn = new APIConnection(p.getAsString("userName"), p.getAsString("password"), p.getAsString("host"));
        output(p, new APIGatewayPublishEvent(conn, beans));
    }

    private static void output(IDataMap p, PublishEvent event) {
        // execute runs first, and the results and state are read from the event only afterwards.
        event.execute();
        List<IData> out = new ArrayList<>();
        for (APIPublishResult r : event.getResults()) {
            IDataMap m = new IDataMap("descriptorName", r.getDescriptorName(), "result", r.getResult());
            // Results that carry an operation also get apiName, operation and responseCode, with
            // the code as text.
            if (r.getOperation() != null) {
                m.put("apiName", r.getApiName());
                m.put("operation", r.getOperation());
                m.put("responseCode", String.valueOf(r.getResponseCode()));
            }
            out.add(m.getIData());
        }
        // results is always put, and it is an empty array when the event has no results.
        p.put("results", out.toArray(new IData[0]));
        p.put("state", event.getState().toString());
    }
}
