/*
 * Turns the paths of a Swagger document into Integration Server services, one service per path and
 * HTTP method, inside a services folder under the asset folder. A fresh build first checks
 * operation ids and paths, then creates the folders and one service for each operation. A refresh
 * backs up the previous services, deletes those whose operations are gone, and then updates or
 * creates the rest. Each service's signature comes from the operation's parameters and responses.
 * Every created or updated service is recorded in restData under its "path_METHOD" identifier,
 * which rollback, refresh and backup all use to find the services again.
 */
package com.talrero.is.rest.swagger;

import com.talrero.is.rest.OperationHolder;
import com.talrero.is.rest.RestData;
import com.talrero.sc.StringUtils;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.schema.ContentType;
import com.wm.lang.schema.datatypev2.Constraint;
import com.wm.lang.schema.datatypev2.Datatype;
import com.wm.lang.schema.datatypev2.WmString;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;

import io.swagger.models.HttpMethod;
import io.swagger.models.Model;
import io.swagger.models.Operation;
import io.swagger.models.Path;
import io.swagger.models.Response;
import io.swagger.models.Swagger;
import io.swagger.models.parameters.AbstractSerializableParameter;
import io.swagger.models.parameters.BodyParameter;
import io.swagger.models.parameters.FormParameter;
import io.swagger.models.parameters.HeaderParameter;
import io.swagger.models.parameters.Parameter;
import io.swagger.models.parameters.PathParameter;
import io.swagger.models.parameters.QueryParameter;
import io.swagger.models.parameters.RefParameter;
import io.swagger.models.properties.ArrayProperty;
import io.swagger.models.properties.Property;
import io.swagger.models.properties.RefProperty;
import io.swagger.models.properties.UntypedProperty;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Generic builder for the services layer; subclasses change naming, locking and service bodies
 * through the protected hooks (getOperationId, isLockRequired, setServiceImpl, processOperation,
 * updateOperation).
 */
public class ServiceBuilder extends SwaggerGenericBuilder
{
    /**
     * Name of the services folder under the asset folder; it is also the label for the backup copy
     * of that folder.
     */
    public static final String SERVICES = "services";

    /**
     * Instance field initializers run after the superclass constructor returns, so this reads
     * whatever assetFolder the superclass set during construction.
     */
    private String servicesFolder = assetFolder + ".services";
    protected static ResourceBundle bundle = BundleUtil.getBundle("com.wm.resources.RESTMsgBundle");
    protected int SERVICE_COUNT = 100;

    /**
     * Needs restData to be a SwaggerData, because every build step casts it to reach the parsed
     * Swagger model.
     */
    public ServiceBuilder(RestData restData, GenericBuilder nestedBuilder)
    {
        super(restData, nestedBuilder);
    }

    /**
     * Runs both validations before creating any folder or node, so a document with a duplicate
     * operation id or a bad path fails with nothing written to the namespace.
     */
    @Override
    protected void buildSelf() throws SwaggerBuilderException
    {
        Swagger swagger = ((SwaggerData) restData).getSwagger();

        Map<String, Path> paths = swagger.getPaths();

        if (!validateOperationId())
            throw new SwaggerBuilderException("Duplicate Operation Id in swagger is not allowed.");

        validatePaths();

        createFolder(assetFolder);
        createFolder(getServicesFolder());

        for (Map.Entry<String, Path> pathEntry : paths.entrySet())
        {
            Path pathObj = pathEntry.getValue();

            // All methods of one path share the resource name, which is used only when a fallback
            // service name has to be built.
            String resourceName = computeResourceName(pathEntry.getKey());

            // Get
            if (pathObj.getGet() != null)
            {
                generateService(pathEntry.getKey(), resourceName,
                                HttpMethod.GET.name(), new OperationHolder(pathObj.getGet()));
            }

            // Put

            if (pathObj.getPut() != null)
            {
                generateService(pathEntry.getKey(), resourceName,
                                HttpMethod.PUT.name(),new OperationHolder(pathObj.getPut()));
            }

            // Post

            if (pathObj.getPost() != null)
            {
                generateService(pathEntry.getKey(), resourceName,
                                HttpMethod.POST.name(), new OperationHolder(pathObj.getPost()));
            }

            // Delete

            if (pathObj.getDelete() != null)
            {
                generateService(pathEntry.getKey(), resourceName,
                                HttpMethod.DELETE.name(), new OperationHolder(pathObj.getDelete()));
            }

            // Patch

            if (pathObj.getPatch() != null)
            {
                generateService(pathEntry.getKey(), resourceName,
                                HttpMethod.PATCH.name(), new OperationHolder(pathObj.getPatch()));
            }

            // Head

            if (pathObj.getHead() != null)
            {
                generateService(pathEntry.getKey(), resourceName,
                                HttpMethod.HEAD.name(), new OperationHolder(pathObj.getHead()));
            }

            // Options

            if (pathObj.getOptions() != null)
            {
                generateService(pathEntry.getKey(), resourceName,
                                HttpMethod.OPTIONS.name(), new OperationHolder(pathObj.getOptions()));
            }
        }
    }

    /**
     * Undoes a failed build. It deletes every service recorded in restData and then the services
     * folder itself, with log entries before and after.
     */
    @Override
    protected void rollbackSelf() throws SwaggerBuilderException
    {
        JournalLogger.logInfo(8, 166, getServicesFolderName());
        Map<String, NSName> services = restData.getServices();
        // Uses an explicit iterator so each entry can be removed while iterating. After the loop
        // the services map is empty, so a second rollback deletes nothing twice.
        Iterator<String> it = services.keySet().iterator();

        while (it.hasNext())
        {
            String name = it.next();
            NSName nsName = services.get(name);
            deleteNode(restData.getPkg().getName(), nsName);
            it.remove();
        }

        // This check looks for the folder under restData.getFolder() joined with
        // getServicesFolder(), a different path from the one createFolder received in buildSelf.
        if (restData.getNamespace().nodeExists(NSName.create(restData.getFolder() + "."+ getServicesFolder())))
        {
            deleteNode(restData.getPkg().getName(), NSName.create(restData.getFolder() + "."+ getServicesFolder()));
        }

        JournalLogger.logInfo(9, 166,getServicesFolderName());
    }


    /**
     * Order matters. The folders and backup come first so the old services can be restored, then
     * stale services are deleted, and only then are services updated or created.
     */
    @Override
    protected void refreshSelf() throws SwaggerBuilderException
    {
        createFolder(assetFolder);
        createFolder(getServicesFolder());
        createFolder(assetFolder + ".$backup." + getServicesFolderName());

        try
        {
            // A failure here sets failure level 2, which makes rollbackRefreshSelf only discard
            // the partial backup instead of restoring from it.
            backup(restData.getPrevServices(), getServicesFolderName());
        }
        catch(SwaggerBuilderException e)
        {
            restData.setFailureLevel(2);
            throw e;
        }
        List<String> tempOperationIdentifiers = generateOperationIdentifiers();
        removeUnusedServices(tempOperationIdentifiers);
        updateOrGenerateServices();

    }

    /**
     * Builds the operation identifier ("path_METHOD") for each of the operations in the swagger.
     */

    protected List<String> generateOperationIdentifiers()
    {
        List<String> operationIdentifiers = new ArrayList<String>();
        Swagger swagger = ((SwaggerData) restData).getSwagger();
        Map<String,Path> paths = swagger.getPaths();
        Iterator<String> pathIterator = paths.keySet().iterator();

        while(pathIterator.hasNext())
        {
            String pathKey = pathIterator.next();
            Path path = paths.get(pathKey);
            Map<HttpMethod,Operation> opMap = path.getOperationMap();
            Iterator<HttpMethod> opIterator = opMap.keySet().iterator();
            while(opIterator.hasNext())
            {
                HttpMethod method = opIterator.next();
                String opIdentifier = pathKey + "_" + method.name();
                operationIdentifiers.add(opIdentifier);
            }

        }
        return operationIdentifiers;
     }

    /**
     * Returns false on the first operation id that appears twice anywhere in the document, across
     * all paths and methods. Operations with a null or empty id are skipped, so any number of them
     * may coexist.
     */
    protected boolean validateOperationId()
    {
        List<String> operationIds = new ArrayList<String>();
        Swagger swagger = ((SwaggerData) restData).getSwagger();
        Map<String,Path> paths = swagger.getPaths();
        for(Map.Entry<String,Path> pathEntry : paths.entrySet())
        {
            Path path = pathEntry.getValue();
            Map<HttpMethod,Operation> opMap = path.getOperationMap();
            for (Map.Entry<HttpMethod,Operation> operationEntry : opMap.entrySet())
            {
                String operationId = operationEntry.getValue().getOperationId();
                if (!StringUtils.isEmpty(operationId))
                {
                    if (operationIds.contains(operationId))
                        return false;
                    else
                        operationIds.add(operationId);
                }
            }
        }
        return true;
    }

    /**
     * Throws on the first path key that is empty or does not start with "/". The bundle message
     * gets the offending path in single quotes, so "pets" is rejected and "/pets" is accepted.
     */
    protected void validatePaths() throws SwaggerBuilderException
    {
        Swagger swagger = ((SwaggerData) restData).getSwagger();
        Map<String,Path> paths = swagger.getPaths();
        for(Map.Entry<String,Path> pathEntry : paths.entrySet())
        {
            String path = pathEntry.getKey();
            if (StringUtils.isEmpty(path) || !path.startsWith("/"))
                throw new SwaggerBuilderException(BundleUtil.getString(bundle,"166.44","\'"+path+"\'"));
        }
    }

    /**
     * Best-effort cleanup: any exception from removing the backup is logged and not rethrown, so
     * callers never fail because of it.
     */
    @Override
    void deleteBackup()
    {
        try
        {
            removeBackup(getServicesFolderName());
        }
        catch (Exception e)
        {
            JournalLogger.logError(0, 166, e.getMessage());
        }
    }

    /**
     * Validates the paths again because refresh does not go through buildSelf. The per-operation
     * choice between update and create depends on the previous services map.
     */
    protected void updateOrGenerateServices() throws SwaggerBuilderException
    {
        Swagger swagger = ((SwaggerData) restData).getSwagger();
        Map<String,Path> paths = swagger.getPaths();
        validatePaths();

        Iterator<String> pathIterator = paths.keySet().iterator();

        while(pathIterator.hasNext())
        {
            String pathKey = pathIterator.next();
            Path path = paths.get(pathKey);
            Map<HttpMethod,Operation> opMap = path.getOperationMap();
            Iterator<HttpMethod> opIterator = opMap.keySet().iterator();
            while(opIterator.hasNext())
            {
                HttpMethod method = opIterator.next();
                String opIdentifier = pathKey + "_" + method.name();
                // The key is the same "path_METHOD" identifier, so an operation that kept its path
                // and method finds its old service even if its operationId changed.
                NSName serviceNSName = (NSName) restData.getPrevServices().get(opIdentifier);
                String resourceName = computeResourceName(pathKey);

                // Updates in place only when three things hold: a previous mapping exists, the
                // node still exists, and its full name starts with the services folder name.
                // Otherwise a new service is generated, for example when the old node was deleted
                // by hand.
                if (serviceNSName != null && restData.getNamespace().nodeExists(serviceNSName) && serviceNSName.getFullName().startsWith(getServicesFolder()))
                {
                    updateService(opIdentifier,pathKey,method.name(),new OperationHolder(opMap.get(method)));
                }
                else {
                    generateService(pathKey, resourceName, method.name(), new OperationHolder(opMap.get(method)));
                }
            }

        }
    }

    /**
     * Deletes previous services whose "path_METHOD" identifier is not in the new list. Entries
     * whose node no longer exists are skipped. The previous services map itself is not modified
     * here.
     */
    protected void removeUnusedServices(List<String> operationIdentifiers) throws SwaggerBuilderException
    {
        // remove the services for the operationIds which are in prev services but not in temp services

        for(String key : restData.getPrevServices().keySet())
        {
            if(!operationIdentifiers.contains(key))
            {
                NSName serviceNSName = (NSName) restData.getPrevServices().get(key);
                NSNode node = Namespace.current().getNode(serviceNSName);
                if( node != null)
                {
                    deleteNode(restData.getPkg().getName(), serviceNSName);
                }
            }
        }
    }

    /**
     * Rewrites an existing service in place: new signature, new implementation and new origin URI,
     * then the server's putNode service saves it. The mapping in restData is refreshed only after
     * a successful save.
     */
    protected void updateService(String opIdentifier, String path, String method, OperationHolder operation) throws SwaggerBuilderException
    {
        NSService svc = Namespace.getService((NSName) restData.getPrevServices().get(opIdentifier));
        NSServiceFactory serviceBuilderFactory = NSServiceFactory.getInstance();
        String factoryType = serviceBuilderFactory.getNodeFactoryType();
        // When the factory produces flow services, the existing node must also be a flow service.
        // Otherwise the refresh stops instead of overwriting a node of another kind.
        if ("flow".equals(factoryType))
        {
            if (svc==null || !"flow".equals(svc.getServiceType().getType()))
            {
                throw new SwaggerBuilderException("Node "+ restData.getPrevServices().get(opIdentifier) +" already exists with an incorrect type");
            }
        }

        svc.setSignature(getSignature(operation,svc.getNSName()));
        setServiceImpl(svc, path, method, operation);
        svc.setOriginURI(restData.getSourceUri());
        IData svcData = svc.getAsData();

        // putNode gets UNLOCK_REQUIRED as the negation of isLockRequired, so with the default of
        // true the value passed is "false".
        IDataUtil.put(svcData.getCursor(), "UNLOCK_REQUIRED", Boolean.toString(!isLockRequired()));

        try
        {
            Service.doInvoke(NSName.create("wm.server.ns:putNode"), svcData);
        }
        catch (Exception e)
        {
            JournalLogger.logError(10, 166, svc.getNodeTypeObj().toString(), svc.getNSName().getFullName());
            // Uses the underlying message when there is one, so the caller sees the server's text.
            // If there is none, the exception itself is wrapped.
            if (e.getMessage()!=null) {
                throw new SwaggerBuilderException(e.getMessage());
            }
            throw new SwaggerBuilderException(e);
        }

        restData.setService(opIdentifier,svc.getNSName());
        updateOperation(opIdentifier,svc.getNSName().getFullName(),operation);
    }

    /**
     * Empty hook called after each successful update, receiving the identifier and the service's
     * full name. Subclasses can use it to update their own records.
     */
    protected void updateOperation(String opIdentifier, String svcName, OperationHolder operation) throws SwaggerBuilderException {}

    /**
     * A null holder is ignored without error. Otherwise this names, builds and saves a new service
     * in the services folder and records it in restData under "path_METHOD".
     */
    protected void generateService(String path, String resourceName, String method, OperationHolder operationHolder)
                                                                throws SwaggerBuilderException
    {
        if (operationHolder != null)
        {
            String operationId = getOperationId(operationHolder);
            String opIdentifier = path + "_" + method;
            String serviceName = generateServiceName(operationId, resourceName, method);

            // Names of 256 characters or more are rejected with a bundle message; 255 characters
            // is still accepted.
            if (!Strings.isEmpty(serviceName) && serviceName.length() >= 256)
            {
                throw new SwaggerBuilderException(BundleUtil.getString(bundle, "166.54", serviceName));
            }

            NSServiceFactory serviceBuilderFactory = NSServiceFactory.getInstance();
            // The factory builds the node object in memory. Nothing exists in the namespace until
            // makeNode succeeds below.
            NSService svc = (NSService) serviceBuilderFactory.createFromNodeDef(restData.getPkg(),
                        NSName.create(getServicesFolder(), serviceName), null);

            svc.setSignature(getSignature(operationHolder,svc.getNSName()));

            setServiceImpl(svc, path, method, operationHolder);
            svc.setOriginURI(restData.getSourceUri());

            IData svcData = svc.getAsData();

            // makeNode gets LOCK_REQUIRED directly from isLockRequired, unlike updateService,
            // which passes the negated value under a different key.
            IDataUtil.put(svcData.getCursor(), "LOCK_REQUIRED", Boolean.toString(isLockRequired()));

            try {
                    Service.doInvoke(NSName.create("wm.server.ns:makeNode"), svcData);
                } catch (Exception e) {
                    JournalLogger.logError(10, 166, svc.getNodeTypeObj().toString(), svc.getNSName().getFullName());
                    if (e.getMessage() != null) {
                        throw new SwaggerBuilderException(e.getMessage());
                    }
                    throw new SwaggerBuilderException(e);
                }

            JournalLogger.logDebug(5, 166, svc.getNSName());

            // Recorded only after makeNode succeeds, so rollbackSelf deletes only services that
            // were actually created.
            restData.setService(opIdentifier,svc.getNSName());
            processOperation(opIdentifier,serviceName,operationHolder);
        }
    }

    /**
     * Empty hook called after each new service is created, receiving the identifier and the short
     * service name (not the full name).
     */
    protected void processOperation(String opIdentifier,String serviceName, OperationHolder operationHolder) throws SwaggerBuilderException {

    }

    /**
     * Hook so subclasses can take the id from somewhere else. By default it returns the Swagger
     * operationId, which may be null.
     */
    protected String getOperationId(OperationHolder operationHolder)
    {
        return operationHolder.getSwaggerOperation().getOperationId();
    }

    /**
     * Default locking policy for generated services; it decides the LOCK_REQUIRED and
     * UNLOCK_REQUIRED flags sent to the server.
     */
    protected boolean isLockRequired()
    {
        return true;
    }

    /**
     * Base implementation only copies the operation description into the service comment.
     * Subclasses that build a real service body override this.
     */
    protected void setServiceImpl(NSService svc, String path, String method, OperationHolder getOp) throws SwaggerBuilderException
    {
        svc.setComment(getOp.getSwaggerOperation().getDescription());
    }

    /**
     * Prefers the operationId, with illegal node characters replaced by "_". It falls back to
     * "METHOD_resource_svcN" when that name is still invalid or already taken in the services
     * folder. Example: id "listPets" already used, method GET, resource "/pets" gives
     * "GET_pets_svc1", or "GET_pets_svc2" if svc1 exists too.
     */
    private String generateServiceName(String operationId, String resourceName, String method)
    {
        int serviceNo = 1;
        String serviceName = operationId;

        if (!StringUtils.isEmpty(serviceName) && !isValidName(serviceName))
        {
            serviceName = replaceIllegalNodeChar(serviceName,"_");
        }

        if (!StringUtils.isEmpty(NSName.validateName(serviceName)) ||
            restData.getNamespace().nodeExists(NSName.create(getServicesFolder(), serviceName)))
        {
            String strippedResName = resourceName;

            // Only one leading slash is stripped. Any other illegal characters in the resource are
            // handled by the replacement below.
            if (resourceName.startsWith("/"))
            {
                strippedResName = resourceName.substring(1);
            }
            String partialSvcName = method +"_"+strippedResName+"_svc";

            partialSvcName = replaceIllegalNodeChar(partialSvcName,"_");

            // The counter starts at 1 and increases until a free name is found. It only checks the
            // namespace, not names chosen earlier in this run that were never saved.
            serviceName = partialSvcName+serviceNo++;
            while (restData.getNamespace().nodeExists(NSName.create(getServicesFolder(), serviceName)))
            {
                serviceName = partialSvcName+serviceNo++;
            }


        }
        return serviceName;
    }

    /**
     * The input record gets one field per recognised parameter, optional unless the parameter is
     * marked required. The output gets "_generatedResponse" for status 200 and one optional record
     * named after each other status code. Having no responses at all is an error.
     */
    protected NSSignature getSignature(OperationHolder operationHolder, NSName svcNsName) throws SwaggerBuilderException
    {
        Operation getOp = operationHolder.getSwaggerOperation ();
        List<Parameter> opParams = getOp.getParameters ();

        NSRecord input = new NSRecord(restData.getNamespace(), null, 0);
        NSRecord output = new NSRecord(restData.getNamespace(), null, 0);

        for ( Parameter opParam : opParams )
        {
            NSField field = createServiceField(opParam);

            // Null means the parameter location was not recognised, so that parameter is left out
            // of the input signature.
            if (field != null)
            {
                // Swagger's required flag is inverted into optional, so an unmarked parameter
                // becomes an optional field.
                field.setOptional (!opParam.getRequired ());
                input.addField (field);
            }
        }
        {

            Map<String, Response> responses = getOp.getResponses();

            if (responses != null && !responses.isEmpty ())
            {
                for ( Map.Entry<String,Response> responseEntry : responses.entrySet () )
                {
                    String httpStatus = responseEntry.getKey();
                    // Every response key is checked, including those that produce no output field,
                    // so one bad key such as "2XX" fails the whole signature.
                    if(!isValidHttpStatus(httpStatus))
                        throw new SwaggerBuilderException(BundleUtil.getString(bundle,"166.43","\'"+httpStatus+"\'"));
                    if ( "200".equals ( httpStatus ) )
                    {
                        Response response = responseEntry.getValue ();
                        Property property = response.getSchema ();

                        if ( property != null )
                        {
                            // An untyped schema is expanded from the response model's properties
                            // into a "_generatedResponse" record, one field per property.
                            if ( property instanceof UntypedProperty )
                            {
                                Model model = response.getResponseSchema () ;

                                Map<String,Property> modelProps = model.getProperties() ;
                                NSRecord responseField = new NSRecord(restData.getNamespace (), "_generatedResponse",
                                                                      0);
                                output.addField ( responseField );
                                for( Map.Entry<String,Property> entry : modelProps.entrySet() )
                                {
                                    NSField field = createField(entry.getKey (), entry.getValue ());
                                    responseField.addField ( field );
                                }
                            }
                            else
                            {
                         //json object or json array

                                NSField responseField = null;

                                if (property instanceof RefProperty)
                                {
                                    String ref = ((RefProperty) property).getSimpleRef ();
                                    Model actualModel = ((SwaggerData) restData).getSwagger ().getDefinitions ()
                                                                                        .get (ref);

                                    // When isRefAtRoot accepts the referenced definition, the
                                    // field is built from that model directly. Otherwise it falls
                                    // back to createField on the reference property.
                                    if (isRefAtRoot (actualModel))
                                    {
                                        responseField = getFieldFromModel (property.getName (), actualModel);
                                    }
                                }

                                if (responseField == null)
                                {
                                    responseField = createField(property.getName(), property);
                                }

                                // Renamed and made optional whatever its source name was, so the
                                // 200 body always appears as an optional "_generatedResponse"
                                // field.
                                responseField.setName ( "_generatedResponse" );
                                responseField.setOptional ( true );
                                output.addField ( responseField );
                            }
                        }

                        if ( response.getHeaders ()!=null && !response.getHeaders ().isEmpty ())
                        {
                            NSRecord headers = new NSRecord(restData.getNamespace (), "headers",
                                                            0);
                            processHeaders ( response.getHeaders (), headers );
                            output.addField ( headers );
                        }
                    }
                    else
                    {
                        Response response = responseEntry.getValue ();
                        Property property = response.getSchema ();
                        NSRecord responseRec = null;
                        if (property != null)
                        {
                            // Non-200 responses are grouped under a record named after the status
                            // code, such as "404" or "default".
                            responseRec = new NSRecord(restData.getNamespace (), httpStatus,
                                                                  0);

                            if (property instanceof UntypedProperty)
                            {
                                Model model = response.getResponseSchema();

                                Map<String, Property> modelProps = model.getProperties();
                                NSRecord responseField = new NSRecord(restData.getNamespace(), "_generatedResponse",
                                                                      0);
                                output.addField ( responseField );

                                for (Map.Entry<String, Property> entry : modelProps.entrySet ())
                                {
                                    NSField field = createField(entry.getKey(), entry.getValue());
                                    responseField.addField ( field );
                                }
                                responseRec.addField(responseField);
                            }
                            else
                            {
                                NSField responseField = null;

                                if (property instanceof RefProperty)
                                {
                                    String ref = ((RefProperty) property).getSimpleRef ();
                                    Model actualModel = ((SwaggerData) restData).getSwagger ().getDefinitions ()
                                                                                .get (ref);

                                    if (isRefAtRoot (actualModel))
                                    {
                                        responseField = getFieldFromModel (property.getName (), actualModel);
                                    }
                                }

                                if (responseField == null)
                                {
                                    responseField = createField(property.getName(), property);
                                }
                                // A record reference is named after its target node; any other
                                // field gets the fixed name "Untitled".
                                if (responseField instanceof NSRecordRef)
                                {
                                    responseField.setName (((NSRecordRef)responseField).getTargetName ()
                                                                   .getNodeName ().toString ());
                                }
                                else
                                {
                                    responseField.setName ("Untitled");
                                }
                                responseRec.addField(responseField);
                            }
                        }

                        if (response.getHeaders ()!=null && !response.getHeaders ().isEmpty ())
                        {
                            // A response that has headers but no schema still gets a status
                            // record, holding only the "headers" record.
                            if (responseRec==null)
                                responseRec = new NSRecord(restData.getNamespace (), httpStatus,
                                                           0);

                            NSRecord headers = new NSRecord(restData.getNamespace (), "headers",
                                                            0);
                            processHeaders ( response.getHeaders (), headers );

                            responseRec.addField(headers);
                        }

                        // Statuses with neither a schema nor headers add nothing to the output.
                        if (responseRec!=null)
                        {
                            responseRec.setOptional(true);
                            output.addField(responseRec);
                        }

                    }
                }

                return new NSSignature(input, output);
            }

            // Reached only when the operation has no responses or an empty map.
            throw  new SwaggerBuilderException ( BundleUtil.getString ( bundle, "166.18" ) );

        }
    }

    /**
     * Examples: "200" and "404" are accepted; "20" and "2XX" are rejected, because length 3 alone
     * is not enough; "default" and "x-rate" are accepted through the second check.
     */
    protected boolean isValidHttpStatus(String httpStatus) {

        // accepts three digit codes, "default" and "x-" extensions

        if( StringUtils.isEmpty(httpStatus) )
            return false;

        if( (httpStatus.length() == 3 ) && httpStatus.matches("[0-9]+"))
        {
            return true;
        }
        else if( !("default".equals(httpStatus)) && !(httpStatus.startsWith("x-")) )
        {
            return false;
        }
        return true;
    }

    /**
     * Adds one field per header to the given record, in map order. A null or empty map leaves the
     * record unchanged.
     */
    protected void processHeaders ( Map<String, Property> headers, NSRecord record )
    throws SwaggerBuilderException
    {
        if ( headers!=null && !headers.isEmpty () )
            for ( Map.Entry<String,Property> header : headers.entrySet () )
            {
                record.addField ( createField ( header.getKey (), header.getValue () ) );
            }
    }

    /**
     * Dispatches on the parameter's "in" value. A reference parameter is resolved by simple name
     * against the document's global parameters and handled recursively. Any other case returns
     * null, and the caller skips it.
     */
    protected NSField createServiceField(Parameter opParam) throws SwaggerBuilderException
    {
        NSField field = null;
        String in = opParam.getIn();

        if("query".equals(in))
        {
            field = processQuery(opParam);
        }  else if("body".equals(in))
        {
            field = processBody(opParam);
        }else if("path".equals(in))
        {
            field = processPath(opParam);
        }else if("formData".equals(in))
        {
            field = processFormData(opParam);
        } else if("header".equals(in))
        {
            field = processHeaderData(opParam);
        } else if(opParam instanceof RefParameter) {

            Parameter refParameter = ((SwaggerData) restData).getSwagger ().getParameter ( ( ( RefParameter ) opParam ).getSimpleRef () );
            field = createServiceField ( refParameter ) ;

        }

        if (field!=null)
        {
            // The parameter description becomes the field comment, including for fields built from
            // a resolved reference.
            field.setComment(opParam.getDescription());
        }
        return field;
    }

    /**
     * The body schema is turned into a field through the model-based builder. Its record naming
     * goes through getRecordNameByModel, which this class fixes to "_generatedInput".
     */
    protected NSField processBody(Parameter opParam) throws SwaggerBuilderException
    {
        NSField field = null;
        Model model = ((BodyParameter) opParam).getSchema();
        field = getFieldFromModel(opParam.getName(), model);

        return field;
    }

    /**
     * The field comes from the parameter's type, format and items, with string constraints from
     * its length, pattern and enum settings.
     */
    private NSField processPath(Parameter opParam)
    {
        PathParameter pathParameter = (PathParameter) opParam;
        NSField field = getField(pathParameter.getType(), pathParameter.getFormat(), pathParameter.getName(),
                                 pathParameter.getItems());

        setContentType(field, pathParameter.getMinLength(), pathParameter.getMaxLength(), pathParameter.getPattern(), pathParameter.getEnum());
        return field;
    }

    private NSField processFormData(Parameter opParam)
    {
        FormParameter formParameter = (FormParameter) opParam;
        NSField field = getField(formParameter.getType(), formParameter.getFormat(), formParameter.getName(),
                                 formParameter.getItems());
        setContentType(field, formParameter.getMinLength(), formParameter.getMaxLength(), formParameter.getPattern(), formParameter.getEnum());
        return field;
    }

    /**
     * Converts the optional length bounds to -1 when absent, so setContentType always receives
     * non-null numbers for them and adds both length constraints.
     */
    private NSField getField(String ptype, String format, String name, Property items, AbstractSerializableParameter formParameter)
    {
        NSField field = getField(ptype, format, name, items);
        setPasswordFieldType(format, field);

        if ("string".equals(ptype) && formParameter != null)
        {
            int maxLength = -1;
            int minLength = -1;
            String pattern = null;
            List<String> enumVal = null;

            if (formParameter.getMaxLength() != null)
                maxLength = formParameter.getMaxLength();

            if (formParameter.getMinLength() != null)
                minLength = formParameter.getMinLength();

            if ((formParameter.getPattern() != null) && !formParameter.getPattern().isEmpty())
                pattern = formParameter.getPattern();

            if ((formParameter.getEnum() != null) && !formParameter.getEnum().isEmpty())
                enumVal = formParameter.getEnum();

            setContentType(field, minLength, maxLength, pattern, enumVal);
        }

        return field;
    }

    /**
     * Builds a string datatype holding one constraint for each value given: non-null lengths, a
     * non-empty pattern and non-empty enum values. It attaches the datatype only when at least one
     * constraint exists. Example: maxLength 10 alone gives a single constraint; all four absent
     * leave the field's content type untouched.
     */
    private void setContentType(NSField field, Integer minLength, Integer maxLength, String pattern,List<String> enumVal)
    {
        ContentType type = null;
        try
        {
            Datatype datatype = Datatype.create("string");
            ArrayList<Constraint> list = new ArrayList<Constraint>();
            if (minLength != null)
                list.add(Constraint.create(1, new String[]{"" + minLength}, true));

            if (maxLength != null)
                list.add(Constraint.create(2, new String[]{"" + maxLength}, true));

            if (!Strings.isEmpty(pattern))
                list.add(Constraint.create(3, new String[]{pattern}, true));

            if ( enumVal != null && !enumVal.isEmpty() )
            {
                list.add(Constraint.create(4, enumVal.toArray(new String[]{}), true));
            }

            if (!list.isEmpty ())
            {
                ( ( WmString ) datatype ).setConstraints ( list.toArray ( new Constraint[]{} ) );
                // Reached only when the list is non-empty, so fields without constraints keep
                // whatever type setType gave them.
                field.setContentType ( (ContentType) datatype );
            }

        }
        catch (NSException e)
        {
            JournalLogger.logError(0, 166, e.getMessage());
        }
    }

    /**
     * An array header without an items definition is rejected before any field is built. Items are
     * never passed on, so array headers are typed from the header's own type and format.
     */
    private NSField processHeaderData(Parameter opParam) throws SwaggerBuilderException
    {
        HeaderParameter headerParameter = (HeaderParameter) opParam;

        if(headerParameter.getType().equals("array") && headerParameter.getItems() == null)
        {
            throw new SwaggerBuilderException(BundleUtil.getString(bundle, "166.18"));
        }
        NSField field = getField(headerParameter.getType(), headerParameter.getFormat(), headerParameter.getName(), null);
        setContentType(field, headerParameter.getMinLength(), headerParameter.getMaxLength(), headerParameter.getPattern(), headerParameter.getEnum());
        return field;
    }

    /**
     * Unwraps nested arrays until it reaches a non-array property. Example: an array of a
     * reference to "Pet" gives "Pet"; a plain property gives its own name.
     */
    protected String getResponseFieldName(Property property)
    {
        if (property instanceof RefProperty)
            return ((RefProperty) property).getSimpleRef();
        else if (property instanceof ArrayProperty )
        {
            Property arrayProp = ((ArrayProperty) property).getItems ();
            return getResponseFieldName ( arrayProp );
        }
        return property.getName();
    }

    /**
     * Same shape as the path and form cases: a typed field from type, format and items, plus
     * string constraints from the query settings.
     */
    private NSField processQuery(Parameter opParam)
    {
        QueryParameter queryParameter = (QueryParameter) opParam;
        NSField field = getField(queryParameter.getType(), queryParameter.getFormat(), queryParameter.getName(),
                                 queryParameter.getItems());
        setContentType(field, queryParameter.getMinLength(), queryParameter.getMaxLength(), queryParameter.getPattern(), queryParameter.getEnum());
        return field;
    }

    /**
     * Arrays get dimension 1 and take their element type from the items property when one is
     * given. Without items, and for every non-array type, the field is typed from the parameter's
     * own type and format with dimension 0. Example: type "array" with string items gives a
     * one-dimensional string field.
     */
    private NSField getField(String paramType, String paramFormat, String paramName, Property property)
    {
        int dim = 0;
        NSField field;
        if("array".equals(paramType))
        {
            dim = 1;
            field = new NSField(restData.getNamespace(), paramName, 1, dim);
            if(property != null)
           {
                setType(property.getType(), property.getFormat(), field);
                setPasswordFieldType(property.getFormat(), field);
           }else
            {
                setType(paramType, paramFormat, field);
                setPasswordFieldType(paramFormat, field);
            }
        }else
        {
            field = new NSField(restData.getNamespace(), paramName, 1, dim);
            setType(paramType, paramFormat, field);
            setPasswordFieldType(paramFormat, field);
        }
        return field;
    }

    /**
     * The failure level set by refreshSelf picks the path. Level 2 (backup failed) only discards
     * the partial backup. Any other level removes the services written during this refresh and
     * copies the previous ones back, if a backup folder exists.
     */
    @Override
    protected void rollbackRefreshSelf() throws SwaggerBuilderException
    {
        JournalLogger.logInfo(8, 166, "Services");

        if(restData.getFailureLevel() == 2)
        { // if failed while copying assets to backup folder
            removeBackup(getServicesFolderName());
        }
        else
        {
            removeAssets(restData.getServices(),getServicesFolder());

            if(restData.getNamespace().nodeExists(NSName.create(backupFolder + "." + getServicesFolderName())))
            {
                copyBackFromBackup(restData.getPrevServices(), getServicesFolderName());
            }
        }

        JournalLogger.logInfo(9, 166, "Services");
    }

    protected String getServicesFolder() {
        return servicesFolder;
    }

    /**
     * Every model-based record built by this builder gets the fixed name "_generatedInput",
     * whatever the model, doctype or property passed in.
     */
    @Override
    protected String getRecordNameByModel(Model model, NSName doctype, Property prop)
    {
        return "_generatedInput";
    }

    /**
     * Defaults to SERVICES. It is used both as the label for backup and removal calls and inside
     * the backup folder path.
     */
    protected String getServicesFolderName()
    {
        return SERVICES;
    }
}
