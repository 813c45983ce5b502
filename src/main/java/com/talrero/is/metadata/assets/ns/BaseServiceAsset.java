/*
 * Adds to a service asset the BaseService it was built from, when there is one, so that the
 * description can come from that service's comment.
 */
package com.talrero.is.metadata.assets.ns;

import com.wm.app.b2b.server.BaseService;
import com.wm.lang.ns.NSName;

/**
 * Metadata model for base services
 */
public class BaseServiceAsset extends NSServiceAsset
{
  private final BaseService _service;

  /**
   * Constructs a BaseServiceAsset Asset.
   */
  public BaseServiceAsset(BaseService bs, com.wm.app.b2b.server.Package pkg)
  {
    super(bs, pkg);
    _service = bs;
  }

  /**
   * Constructs a BaseServiceAsset Asset.
   */
  public BaseServiceAsset(NSName svcName, com.wm.app.b2b.server.Package pkg)
  {
    super(svcName, pkg);
    _service = null;
  }
  
  @Override
  public String getDescription()
  {
    // An asset built from a name alone has no service, so its description is null.
    return _service == null ? null : _service.getComment();
  }

  @Override
  public String getDigest()
  {
    // The digest is the parent's digest, or an empty string when the parent returns null.
    StringBuilder sb = new StringBuilder();
    String digest = super.getDigest();
    if (digest != null)
    {
      sb.append(digest);
    }

    return sb.toString();
  }
}
