package com.talrero.is.metadata.assets.ns;

import com.talrero.is.metadata.types.AssetCategoryType;
import com.talrero.is.metadata.types.AssetType;
import com.talrero.is.metadata.util.URIFactory;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.Package;
import com.wm.data.IData;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.util.Values;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An ASF asset which wraps the generic NSRecord (typically used within documents and refdocs).
 * <p>
 * The parent record of a record is tracked via the 'uses' relationship.
 */
public class NSRecordAsset extends TypeDefAsset {

	private static final String HINT_FIELD_KEY_NOTIFICATION_DOC = "NotificationDocument";
	public static final String NSFIELD_TYPE = "/.field/";
	
	public static final AssetCategoryType CATEGORY = AssetCategoryType.DOCTYPE;
	
	private final NSRecord _record;
	private final Collection<NSNodeAsset> _fields;
	private final NSRecordAsset _uses;  // If applicable; what we "use" or we depend on; a subset of all deps.
	private final boolean _isInternal;   // If set; record is an internal (anonymous) entry
	private final boolean _isPublishable;   // If set; this is publishable.
	private final boolean _isNotificationDoc;  // If set, then the record is a publishable that is listed as a notification document.
	
	public static NSRecordAsset create(NSRecord rec, Package pkg)
	{
		return create(null, rec, pkg);
	}
	
	public static NSRecordAsset create(NSRecordAsset parentAsset, NSRecord rec, Package pkg)
	{
		final NSName nsName = (rec == null ? null : rec.getNSName());
		// The display name here is the node name without the folder path.
		return create(parentAsset, rec, pkg, (nsName == null ? null : nsName.getFullName()), (nsName == null ? null : nsName.getNodeName().toString()), false);
	}
	
	public static NSRecordAsset create(NSRecord rec, Package pkg, String name, String displayName, boolean isInternal)
	{
		return create(null, rec, pkg, name, displayName, isInternal);
	}
	
	public static NSRecordAsset create(NSRecordAsset parentAsset, NSRecord rec, Package pkg, String name, String displayName, boolean isInternal)
	{
		Values hints = (rec == null ? null : rec.getHints());
		// A record whose hints carry "eFormMetadata" becomes an EFormAsset, which takes the file
		// name from that metadata in place of the display name.
		if(hints != null && hints.get("eFormMetadata") != null) {

			IDataMap data = new IDataMap((IData) hints.get("eFormMetadata"));
			String fileName = data.getAsString("name");
			return new EFormAsset(parentAsset, rec, pkg, name, fileName, isInternal);
		}
		return new NSRecordAsset(parentAsset, rec, pkg, name, displayName, isInternal);
	}
	
	/**
	 * Helper method that returns the fully qualified record name.  This can be null if the
	 * NSRecord is not complete (e.g. an internal node).
	 */
	public static String getRecordName(NSRecord rec)
	{
		return (rec == null || rec.getNSName() == null ? null : rec.getNSName().getFullName());
	}
	
	public static String getRecordDisplayName(NSRecord rec)
	{
		return (rec == null ? null : rec.getName());
	}
	
	/**
	 * Create a logical URI for the namespace element with the given name.
	 * @param nsName the full namespace name
	 * @return the URI
	 */
	public static URI createURI(String nsName)
	{
		return URIFactory.createURI(SOURCE_TYPE_IS, 
				LOCATION_TYPE_NS, 
				CATEGORY, 
				nsName, URIFactory.UriType.Logical);
	}
	
	public NSRecordAsset(NSRecord rec, Package pkg)
	{
		this(null, rec, pkg);
	}
	
	public NSRecordAsset(NSRecordAsset parentAsset, NSRecord rec, Package pkg)
	{
		this(parentAsset, rec, pkg, NSRecordAsset.getRecordName(rec), NSRecordAsset.getRecordDisplayName(rec), false);
	}
	
	public NSRecordAsset(NSRecord rec, Package pkg, String name, String displayName, boolean isInternal)
	{
		this(null, rec, pkg, name, displayName, isInternal);
	}
	
	public NSRecordAsset(NSRecordAsset parentAsset, NSRecord rec, Package pkg, String name, String displayName, boolean isInternal)
	{
		// The record must not be null here, since its NSName is read before anything else.
		this(parentAsset, rec, rec.getNSName(), pkg, name, displayName, isInternal);
	}
	
	/**
	 * Same as the other base constructor but allows the caller to specify the NSName that
	 * should be mapped to the asset.  This may be useful for services requiring virtual
	 * records mapped to their signature (meaning they do not have an NSName).
	 * Implementors should take care to ensure that the resolution of the NSName is sane.
	 * 
	 * @param parentAsset optional associated parent asset
	 * @param rec the wrapped record element
	 * @param nsName the NSName to use
	 * @param pkg the underlying package
	 * @param name the name used in the XML bean aspect (e..g Service/Data/record/name)
	 * @param displayName the display name for the asset
	 * @param isInternal if set (true) the record is an internal (anonymous) record
	 * @see #NSRecordAsset(NSRecordAsset, NSRecord, Package, String, String, boolean)
	 */
	public NSRecordAsset(NSRecordAsset parentAsset, NSRecord rec, NSName nsName, Package pkg, String name, String displayName, boolean isInternal)
	{
		super(rec, nsName, pkg, name, displayName);
		_record = rec;
		final Values hints = rec.getHints();
		
		final NSField[] fields = rec.getFields();
		this._fields = new ArrayList<NSNodeAsset>();
		
		// If a parent asset is not given, see if there is a parent entry and set up the record asset as needed.
		if(parentAsset == null) {
		    final NSRecord parent = rec.getParentRecord();
		    this._uses = (parent == null ? null : NSRecordAsset.create(parent, pkg));
		    
		} else {
		    _uses = parentAsset;
		}
		
		// The field prefix uses the given name, then the full NSName, then the bare record name;
		// if all are null the prefix starts with "null".
		String baseName = name;
		if(baseName == null) {
			final NSName recName = rec.getNSName();
			if(recName != null) baseName = recName.getFullName();
			if(baseName == null) baseName = rec.getName();
		}
		// Example: record "a.b:doc" with field "x" gives field identifier "a.b:doc/.field/x".
		final String baseFieldIdent = baseName + NSFIELD_TYPE;
		
		for(final NSField field : fields) {
			
			final String fieldName = field.getName();
			final String fieldIdent = baseFieldIdent + fieldName;
			
			NSNodeAsset asset = null;
			// NSRecordRef is checked before NSRecord, so a reference is handled as a reference
			// even where it is also a record.
			if(field instanceof NSRecordRef) {
				asset = new NSRecordRefAsset((NSRecordRef)field, pkg, fieldIdent, fieldName);
			} else if(field instanceof NSRecord) {
				// An anonymous field-record is internal and is named under the
				// containing record's field path, so that its asset name is unique.
				final boolean fieldIsInternal=true;
				// Recursion builds the whole nested field tree eagerly in the constructor.
				asset = new NSRecordAsset(this, (NSRecord)field, pkg, fieldIdent, fieldName, fieldIsInternal);
			} else {
				asset = new NSFieldAsset(this, field, pkg, fieldIdent, fieldName);
			}
			_fields.add(asset);
		}
		
		// Set up the publish stuff
		_isInternal = isInternal;
		// Internal records are never publishable, even with an event description.
		_isPublishable = (! isInternal && rec.getEventDescription() != null);
		// A notification document must be publishable and carry the "NotificationDocument" hint.
		_isNotificationDoc = (_isPublishable && hints != null && hints.get(HINT_FIELD_KEY_NOTIFICATION_DOC) != null);
	}
	
	public boolean isInternal() { return _isInternal; }
	public boolean isPublishable () { return _isPublishable; }
	public boolean isNotificationDoc() { return _isNotificationDoc; }
	
	@Override
	public boolean isPublished() { return !_isInternal; }
	
	@Override
	public AssetCategoryType getCategory()
	{
		return CATEGORY;
	}
	
	public Collection<NSNodeAsset> getFields()
	{
		// Returns a copy, so callers cannot change the field list.
		return new ArrayList<NSNodeAsset>(_fields);
	}
	
	/**
	 * For a document or record entry used for parent/child relationships this may be non-null.
	 * This will NOT contain any of the PARENT or children records for this.  It
	 * simply denotes the dependency for this record (if any).
	 * @return null or the record definition upon which this record <b>uses</b>.
	 */
	public NSRecordAsset getUses()
	{
		return _uses;
	}
	
	@Override
	public AssetType getType() {
		if(isInternal()) return AssetType.ANONYMOUS_DOCUMENT_ASSET;
		else if(isPublishable()) {
			if(isNotificationDoc()) return AssetType.RUNTIME_NOTIFICATION_DOCUMENT_TYPE_ASSET;
			else return AssetType.PUBLISHABLE_DOCUMENT_TYPE_ASSET;
		} else
			return AssetType.NON_PUBLISHABLE_DOCUMENT_TYPE_ASSET;
	}

	@Override
	public boolean isModifiable() {
		return _record.isModifiable();
	}

	public NSRecord getRecord() {
		return _record;
	}
	
	/**
	 * Walks nested anonymous records recursively; references are collected but not followed into
	 * their target records.
	 */
	public List<NSRecordRefAsset> getSubreferences()
	{
		List<NSRecordRefAsset> subreferences = new ArrayList<NSRecordRefAsset>();
		for(NSNodeAsset field: getFields()) {
			if(field instanceof NSRecordRefAsset) {
				NSRecordRefAsset asset = (NSRecordRefAsset)field;
				subreferences.add(asset);
			} else if(field instanceof NSRecordAsset) {
				NSRecordAsset rec = (NSRecordAsset)field;
				subreferences.addAll(rec.getSubreferences());
			}
		}
		return subreferences;
	}
	
	/**
	 * Return a flat list of field descriptions associated with this doc type.  Descriptions of
	 * fields within nested records are prefixed with the nested record's display name and a '/'.
	 * @return the field descriptions
	 */
	public List<String> getFieldDescriptions()
	{
		List<String> fieldDescriptions = new ArrayList<String>();
		
		for(NSNodeAsset fldAsset: getFields())
		{
			if(fldAsset instanceof NSFieldAsset){
				NSFieldAsset field = (NSFieldAsset)fldAsset;
				fieldDescriptions.add(field.getFieldDescription());
			} else if(fldAsset instanceof NSRecordAsset) {
				NSRecordAsset rec = (NSRecordAsset)fldAsset;
				String descStr = NSFieldAsset.getFieldDescription(rec.getDisplayName(), rec.getRecord());
				
				fieldDescriptions.add(descStr);
				// Nested descriptions are prefixed at every level, e.g. "outer/inner/field".
				for(String recDesc: rec.getFieldDescriptions()){
					descStr = rec.getDisplayName() + "/" + recDesc;
					fieldDescriptions.add(descStr);
				}
			}
		}
		
		return fieldDescriptions;
		
	}

	@Override
	public String getSchemaDomain() {
	    return _record.getSchemaDomain();
	}


}
