package com.talrero.is.metadata.assets.ns;

import com.talrero.is.metadata.types.AssetType;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.FlowSvcImpl;
import com.wm.data.IData;

import java.net.URLEncoder;

public class BlazeRuleServiceAsset extends FlowServiceAsset
{
  private final String _repository;
  private final String _projectFolder;
  private final String _project;
  private final String _deploymentDescriptor;
  private final String _compiledProject;

  public BlazeRuleServiceAsset(FlowSvcImpl svc, com.wm.app.b2b.server.Package pkg)
  {
    super(svc, pkg);
    IData          data = svc.getAsData();
    IDataMap       dm   = new IDataMap(data);
    _project            = dm.getAsString("blazeProject");
    _projectFolder      = dm.getAsString("blazeProjectFolder");
    _repository         = dm.getAsString("blazeRepository");
    _deploymentDescriptor = dm.getAsString("blazeDeploymentDescriptor");
    _compiledProject      = dm.getAsString("blazeCompiledProject");
  }

  public String getRepository()
  {
    return _repository;
  }

  public String getProjectFolder()
  {
    return _projectFolder;
  }

  public String getProject()
  {
    return _project;
  }

  public String getDeploymentDescriptor()
  {
    return _deploymentDescriptor;
  }
  public String getCompiledProject()
  {
    return _compiledProject;
  }

  @Override
  protected String onJAXRClassification()
  {
    return "ESBRuleServiceAsset";
  }

  @Override
  public AssetType getType()
  {
    return AssetType.RULE_SERVICE;
  }

  public static String encode(String value)
  {
    try
    {
      // Uses UTF-8 form encoding, so a space becomes + and a slash becomes %2F; on any exception,
      // including a null value, the input is returned unchanged.
      return URLEncoder.encode(value, "UTF-8");
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return value;
  }

  public String getOriginURI()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("blaze://");
    sb.append(encode(_repository));
    sb.append('/');
    sb.append(encode(_project));
    sb.append('/');
    sb.append(encode(_projectFolder));
    return sb.toString();
  }
}
