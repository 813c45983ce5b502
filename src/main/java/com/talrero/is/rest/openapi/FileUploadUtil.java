/*
 * Recognises fields that carry an uploaded file and moves file data between request streams and
 * pipeline documents. A field counts as a file when its OpenAPI type and format map to BINARY or
 * BASE64. It also counts when it is a record whose chain of single children ends in such a field.
 * mapContentStreamToField and getFileContent walk the same chain through the first child of each
 * record, building nested documents on the way in and extracting bytes on the way out. The byte
 * conversion itself is done by ContentMapper.formatData.
 */
package com.talrero.is.rest.openapi;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.openapi.OpenAPIProperties;
import com.wm.lang.ns.openapi.models.ParameterType;
import com.wm.util.Base64;
import com.wm.util.Values;

import java.util.Optional;

public class FileUploadUtil {
	
	private FileUploadUtil(){
	}
	
	/**
	 * An empty field, or one that is not a record and whose schema properties are not a BINARY or
	 * BASE64 OpenAPIProperties, is not a file upload.
	 */
	public static boolean isFileUpload(Optional<NSField> field) {
		boolean isFileUpload = false;
		Optional<OpenAPIProperties> jsonProperties = field.map( NSField::getJsonSchemaProperties)
				.filter( OpenAPIProperties.class::isInstance).map( OpenAPIProperties.class::cast );
		Optional<ParameterType> fileType = jsonProperties.map( prop -> ParameterType.getParameterType(prop.getType(), prop.getFormat()))
				.filter( type -> ( type == ParameterType.BINARY || type == ParameterType.BASE64 ));
		if(fileType.isPresent()) {
			return true;
		}
		Optional<NSRecord> fileRecord = field.filter(fld -> ( fld.getType() == NSField.FIELD_RECORD || fld.getType() == NSField.FIELD_RECORDREF ))
			.map( NSRecord.class::cast);
		if (fileRecord.isPresent()) {

			return isFileField(fileRecord);
		}
		return isFileUpload;
	}


	/**
	 * Only a record with exactly one field qualifies. Recursion follows nested records down to a
	 * leaf, so a record with any other field count at any level yields false.
	 */
	private static boolean isFileField(Optional<NSRecord> refRecord) {
		Optional<NSField> fileField = refRecord.filter( rec ->  rec.getFieldCount() == 1).map( rec -> rec.getField(0));
		Optional<NSRecord> fileRecord = fileField.filter( field -> ( field.getType() == NSField.FIELD_RECORD || field.getType() == NSField.FIELD_RECORDREF))
				.map( NSRecord.class::cast);
		if ( fileRecord.isPresent()) {
			return isFileField(fileRecord);
		} else {
			Optional<OpenAPIProperties> jsonProperties = fileField.map( NSField::getJsonSchemaProperties)
					.filter( OpenAPIProperties.class::isInstance).map( OpenAPIProperties.class::cast );
			Optional<ParameterType> fileType = jsonProperties.map( prop -> ParameterType.getParameterType(prop.getType(), prop.getFormat()))
					.filter( type -> ( type == ParameterType.BINARY || type == ParameterType.BASE64 ));
			if(fileType.isPresent()) {
				return true;
			}

		}
		return false;
	}

	/**
	 * Builds one nested document per record level, each keyed by that record's name and holding
	 * the next level built from its first child. At the leaf, the whole content is wrapped as
	 * Values and passed to formatData, which reads the stream under CONTENT_STREAM_KEY. An empty
	 * field gives an empty document.
	 */
	public static IData mapContentStreamToField(Optional<NSField> rootField, IData content) {
		Optional<NSRecord> refRecord = rootField.filter(fld -> (fld.getType() == NSField.FIELD_RECORD || fld.getType() == NSField.FIELD_RECORDREF))
				.map(NSRecord.class::cast);
		IData value = IDataFactory.create();
		if ( refRecord.isPresent()) {
			Optional<NSField> childField = refRecord.map(field -> field.getField(0));
			rootField.ifPresent( fld -> IDataUtil.put(value.getCursor(),rootField.get().getName(), mapContentStreamToField(childField, content)));
		} else {
			if (rootField.isPresent())
				IDataUtil.put(value.getCursor(),rootField.get().getName(), ContentMapper.formatData(rootField.get(), Values.use(content)));
		}
		return value;
	}

	/**
	 * Descends through the document by record names to the leaf value. A byte array there is
	 * returned, Base64-encoded first when the leaf's type is BASE64. A non-byte-array leaf, empty
	 * content or an empty field gives an empty result.
	 */
	public static Optional<byte[]> getFileContent(Optional<NSField> rootField, Optional<IData> content) {
		Optional<NSRecord> refRecord = rootField.filter( fld -> ( fld.getType() == NSField.FIELD_RECORD || fld.getType() == NSField.FIELD_RECORDREF))
				.map( NSRecord.class::cast);
		if ( refRecord.isPresent()) {
			Optional<NSField> childField= refRecord.map(field -> field.getField(0));
			Optional<IData> childContent = content.map(cont -> IDataUtil.getIData(cont.getCursor(), refRecord.get().getName()));
			return getFileContent(childField, childContent);
		} else {
			if( rootField.isPresent()) {
				Optional<OpenAPIProperties> jsonProperties = rootField.map( NSField::getJsonSchemaProperties)
						.filter( OpenAPIProperties.class::isInstance).map( OpenAPIProperties.class::cast );
				Optional<ParameterType> base64Type = jsonProperties.map( prop -> ParameterType.getParameterType(prop.getType(), prop.getFormat()))
						.filter( type -> type == ParameterType.BASE64 );
				if ( base64Type.isPresent()) {
					return content.map(cont -> IDataUtil.get(cont.getCursor(), rootField.get().getName())).filter(byte[].class::isInstance).map(byte[].class::cast).map(Base64::encode);
				} else {
					return content.map(cont -> IDataUtil.get(cont.getCursor(), rootField.get().getName())).filter(byte[].class::isInstance).map(byte[].class::cast);
				}
			}
		}
		return Optional.empty();

	}

}
