/*
 * A service node for a specification: it is built from stored node values, and both invoke forms
 * throw a ServiceException, so it can only be looked up and searched. search matches the node
 * name, the signature fields or both, depending on the condition's string type. searchForPath
 * looks a path up in the signature after stripping a leading reference item. createSubPath returns
 * the sub-path of the last item of a parsed service path.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.resources.ServiceExceptionBundle;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSServiceType;
import com.wm.lang.ns.Namespace;
import com.wm.lang.ns.ServicePathInfo;
import com.wm.lang.ns.WmPathInfo;
import com.wm.lang.ns.WmPathItem;
import com.wm.lang.ns.search.SearchCondition;
import com.wm.lang.ns.search.SearchResult;
import com.wm.util.Values;

/**
 * Class of service representing a specification; it cannot be invoked.
 */
public class SpecService extends BaseService
{
  protected SpecService(
    Package pkg,
    NSName name,
    Values vals)
  {
    super(pkg, name, NSServiceType.create("spec", "default"));

    setNodeValues(vals);
    initAcl();
  }

  public static SpecService create(
    Package    pkg,
    NSName     name,
    Values     vals)
  {
    // Null values yield null instead of a node, so callers must check the result.
    if (vals == null)
      return null;

    return new SpecService(pkg, name, vals);
  }

  // from BaseService
  @Override
  public Values baseInvoke(Values in) throws Exception
  {
    // Every invocation fails with SPEC_CANNOT_BE_INVOKED, whatever the input.
    throw new ServiceException(
              ServiceExceptionBundle.class,
              ServiceExceptionBundle.SPEC_CANNOT_BE_INVOKED,
              ""
           );
  }

  // from BaseService
  @Override
  public IData baseInvoke(IData in) throws Exception
  {
    throw new ServiceException(
              ServiceExceptionBundle.class,
              ServiceExceptionBundle.SPEC_CANNOT_BE_INVOKED,
              ""
           );
  }

  public SearchResult search(SearchCondition searchCondition) {
	SearchResult result = buildSearchResult();
	
	//Get Search String and Search String Type
	String searchString = searchCondition.getSearchString();
	SearchCondition.SearchStringType searchStringType = searchCondition.getSearchStringType();
	
	// BOTH gathers name and field matches into one result; any other type returns an empty result.
	switch(searchStringType) {
	case NODE:
		 result.addResult(searchNodeName(searchString));
		 break;
	case FIELD:
		 result.addResult(searchFieldInSignature(searchString, false, null, null));
		 break;
	case BOTH:
		 result.addResult(searchNodeName(searchString));
		 result.addResult(searchFieldInSignature(searchString, false, null, null));  
		 break;
	default:
		 break;
	}
		
	return result; 
  }
  
  @Override
  public SearchResult searchForPath(SearchCondition searchCondition, Namespace ns){
	  SearchResult result = buildSearchResult();
	  
	String wmPath = searchCondition.getSearchString();

	WmPathItem[] pathItems = WmPathInfo.parsePath(wmPath);
	String parentRef = null;
	StringBuilder newWmPath = new StringBuilder();

	// a leading reference item names the referenced node
	if(pathItems.length>1 && pathItems[0].getType() == 4) {
		if(pathItems[0].getNSName()!=null && !pathItems[0].getNSName().isEmpty()) {
		 parentRef = pathItems[0].getNSName();
		}
		
		for (int i = 1; i < pathItems.length; i++) {
			newWmPath.append(pathItems[i].toString());
		}
	}
	else {
		// Otherwise the whole search string is used as given, with no parent reference.
		newWmPath.append(wmPath);
	}
	
	result.addResult(searchFieldInSignature(newWmPath.toString(), true, parentRef, getRefactorLocationInSignature(searchCondition.getOriginalPath())));

	  // Here an empty result becomes null, unlike search, which returns an empty result.
	  if(result.getItems().isEmpty()) {
			return null;
		  }
	  
	  return result; 
  }
  
  @Override
 public String createSubPath(String absolutePath){
	  String wmPathTypeSubFolderPath = null;
	  
	  try {
		  ServicePathInfo.ServicePathItem[] items = ServicePathInfo.current().parsePath(absolutePath);	
		  // If parsing yields no items, the index becomes -1, and that exception is caught below
		  // like a parse failure, returning null.
		  wmPathTypeSubFolderPath = items[items.length-1].getSubPath();
	  }
	  catch (Exception e) {
		  e.printStackTrace();
		  return null;
	  }

	  return wmPathTypeSubFolderPath;
} 
  
}
