/*
 * Gives every processor default behaviour, so a subclass overrides only what its asset type
 * supports. The listing, lookup and describe-properties methods return empty lists. Create,
 * describe, update and remove throw a checked DynamicVariablesConfigException, while enable and
 * disable throw an unchecked UnsupportedOperationException. The methods that take asset metadata
 * delegate to their simpler forms. The class also supplies helpers for the file-based subclasses:
 * file and folder creation, variable replacement, password handles built from getType(), and
 * loading of template resources in either XML coding.
 */
package com.talrero.is.dynamicvariables.processors;

import com.talrero.is.dynamicvariables.DynamicVariable;
import com.talrero.is.dynamicvariables.DynamicVariablesConfigException;
import com.talrero.is.dynamicvariables.DynamicVariablesEncryptor;
import com.talrero.is.dynamicvariables.DynamicVariablesException;
import com.talrero.is.dynamicvariables.DynamicVariablesHelper;
import com.talrero.is.dynamicvariables.DynamicVariablesManagerHolder;
import com.talrero.is.dynamicvariables.IDynamicVariablesManager;
import com.talrero.is.dynamicvariables.IDynamicVariablesProcessor;
import com.talrero.is.dynamicvariables.ProcessorInfo;
import com.talrero.is.dynamicvariables.assets.IAsset;
import com.talrero.is.dynamicvariables.assets.ILookupOption;

import com.wm.data.IData;
import com.wm.util.coder.IDataXMLCoder;
import com.wm.util.coder.XMLCoder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Base of the processors: a processor that administers no assets answers that its type has none
 * (empty lists) and refuses asset changes.
 */
public abstract class AbstractDynamicVariablesProcessor implements IDynamicVariablesProcessor {

	/**
	 * Set by setProcessorInfo after construction, and null until then.
	 */
	private ProcessorInfo processorInfo;

	/**
	 * Taken once per instance from the shared encryptor. It is used to build password handles, and
	 * subclasses use it to decrypt values and to store passwords.
	 */
	protected final DynamicVariablesEncryptor dynamicVariablesEncryptor = DynamicVariablesEncryptor.instance();

	/**
	 * Read from the holder when the processor is constructed, so it keeps whichever manager was
	 * registered at that time. containsDynamicVariable instead reads the holder again on each
	 * call.
	 */
	protected IDynamicVariablesManager dynamicVariablesManager = DynamicVariablesManagerHolder.getDynamicVariablesManager();

	public ProcessorInfo getProcessorInfo() {
		return processorInfo;
	}

	public void setProcessorInfo(ProcessorInfo processorInfo) {
		this.processorInfo = processorInfo;
	}

	public Map<String, String> getTemplatePropertyMappings() {
		return Collections.emptyMap();
	}

	public Properties getTemplateProperties() {
		return new Properties();
	}

	public List<? extends IAsset> listAssets() throws DynamicVariablesConfigException {
		return Collections.emptyList();
	}

	public List<? extends IAsset> listAssets(Map<String, String> assetMetadata) throws DynamicVariablesConfigException {
		// Ignores the metadata, so a subclass that overrides only the no-argument form serves both
		// forms.
		return listAssets();
	}

	public IAsset describeAsset(String assetId) throws DynamicVariablesConfigException {
		throw unsupported("describe");
	}

	public boolean enableAsset(String assetId) throws UnsupportedOperationException {
		// Unlike create, update and remove, this throws an unchecked exception. For type jdbc its
		// message reads "jdbc: enable".
		throw new UnsupportedOperationException(getType() + ": enable");
	}

	public boolean disableAsset(String assetId) throws UnsupportedOperationException {
		throw new UnsupportedOperationException(getType() + ": disable");
	}

	public boolean updateAsset(String assetId, Map<String, String> assetProperties) throws DynamicVariablesConfigException {
		throw unsupported("update");
	}

	public String getAssetStateProperty(String assetId) throws DynamicVariablesConfigException {
		return null;
	}

	public List<ILookupOption> lookupValues(String lookupReference, String searchValue, Map<String, String> assetProperties)
			throws DynamicVariablesConfigException {
		return Collections.emptyList();
	}

	public String createAsset(Map<String, String> assetMetadata, Map<String, String> properties) throws DynamicVariablesConfigException {
		throw unsupported("create");
	}

	public void removeAsset(String assetId) throws DynamicVariablesConfigException {
		throw unsupported("remove");
	}

	public void removeAsset(String assetId, Map<String, String> assetMetadata) throws DynamicVariablesConfigException {
		removeAsset(assetId);
	}

	public List<IAsset> describeAssetProperties(Map<String, String> assetMetadata) throws DynamicVariablesConfigException {
		return Collections.emptyList();
	}

	public List<Map<String, String>> getConnectionType(String connectorId) throws DynamicVariablesConfigException {
		return Collections.emptyList();
	}

	public String translateAttributeFromRestToInternal(String attribute) {
		return attribute;
	}

	private DynamicVariablesConfigException unsupported(String operation) {
		// Returns the exception instead of throwing it, so callers write throw unsupported(...).
		// For type jdbc and operation update the message reads "Assets of type jdbc do not support
		// update."
		return new DynamicVariablesConfigException("Assets of type " + getType() + " do not support " + operation + ".");
	}

	protected void assetIdRequired(String assetId) throws DynamicVariablesConfigException {
		// Rejects null, empty and whitespace-only ids. trim is used only for the test; the id
		// itself is not changed.
		if (assetId == null || assetId.trim().isEmpty()) {
			throw new DynamicVariablesConfigException("Asset Id is required.");
		}
	}

	/**
	 * Makes the file again, empty, when it is missing or has no content.
	 */
	protected void checkAndRecreateFile(File file) throws DynamicVariablesException {
		// A zero-length file gets the same call as a missing one. createNewFile leaves an existing
		// file as it is, so either way the result is an existing empty file.
		if (!file.exists() || file.length() == 0) {
			createEmptyConfig(file);
		}
	}

	protected void createEmptyConfig(File file) throws DynamicVariablesException {
		try {
			// getAbsoluteFile gives a bare file name a parent folder to create. The result of
			// mkdirs is ignored, so a folder that could not be made shows up as an IOException
			// from createNewFile.
			file.getAbsoluteFile().getParentFile().mkdirs();
			file.createNewFile();
		} catch (IOException e) {
			throw new DynamicVariablesException(e);
		}
	}

	/**
	 * The value with its variable references replaced.
	 */
	protected DynamicVariable processVariable(String value) {
		// Keeps the raw value together with its replaced form, so callers can use either one.
		return new DynamicVariable(value, DynamicVariablesHelper.replaceDynamicVariable(value));
	}

	/** Whether the value holds a variable reference. */
	protected boolean containsDynamicVariable(String value) {
		IDynamicVariablesManager manager = DynamicVariablesManagerHolder.getDynamicVariablesManager();
		// When no manager is registered yet, the answer is false rather than a
		// NullPointerException.
		return manager != null && manager.containsDynamicVariable(value);
	}

	/**
	 * Makes the folder of that name in the parent unless it is there.
	 */
	protected void checkAndCreateFolder(File parent, String name) throws DynamicVariablesException {
		File folder = new File(parent, name);
		// An existing folder is accepted as it is. mkdirs also fails when a plain file of that
		// name is present, and that case ends in the exception.
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new DynamicVariablesException("The folder " + folder.getAbsolutePath() + " could not be created.");
		}
	}

	/**
	 * Makes the file, empty, when it is missing; an existing file is kept as it is.
	 */
	protected void checkIfFileExists(File file) throws DynamicVariablesException {
		if (!file.exists()) {
			createEmptyConfig(file);
		}
	}

	/** The part of a new password handle that names the asset type, e.g. ".jdbc.". */
	protected String getPasswordHandleInfix() {
		return "." + getType() + ".";
	}

	/** The part of a new pass phrase handle that names the asset type. */
	protected String getPassPhraseHandleInfix() {
		return getPasswordHandleInfix();
	}

	/** A new password handle of this asset type for the asset named by the parts. */
	protected String getNewPasswordHandle(String[] parts) {
		// Joins the parts with dots. For type jdbc and parts {"pool", "main"}, the encryptor
		// receives ".jdbc." and "pool.main".
		return dynamicVariablesEncryptor.createNewHandle(getPasswordHandleInfix(), String.join(".", parts));
	}

	/** The resource folder of the templates of new configurations. */
	protected static final String TEMPLATES = "com/wm/app/b2b/server/dynamicvariables/templates/";

	/** The template of a new configuration of this asset type. */
	protected IData getXMLDataTemplate() throws DynamicVariablesException {
		// Types without a single template keep this default. A caller that needs a template must
		// override this method or use the named form.
		throw new DynamicVariablesException("No template for " + getType());
	}

	/** The template of that name, an XML-coded resource. */
	protected IData getXMLDataTemplate(String templateFileName) throws DynamicVariablesException {
		// Finds the resource through this class's class loader under TEMPLATES, so the template
		// must be on that classpath. The try block closes the stream.
		try (InputStream in = AbstractDynamicVariablesProcessor.class.getClassLoader().getResourceAsStream(TEMPLATES + templateFileName)) {
			if (in == null) {
				throw new DynamicVariablesException("No template " + templateFileName);
			}
			return decodeXML(in);
		} catch (IOException e) {
			throw new DynamicVariablesException(e);
		}
	}

	/** Decodes XML-coded data in either coding (IDataXMLCoder or Values). */
	protected static IData decodeXML(InputStream in) throws IOException {
		// Reads all bytes first, so the head can be inspected and the full content then decoded
		// from a fresh stream.
		byte[] bytes = in.readAllBytes();
		// Searches only the first 512 bytes (fewer for a shorter input) for the marker. The
		// IDataXMLCoder root must appear near the start; any other content is decoded with
		// XMLCoder.
		String head = new String(bytes, 0, Math.min(bytes.length, 512), StandardCharsets.UTF_8);
		if (head.contains("<IDataXMLCoder")) {
			return new IDataXMLCoder().decode(new ByteArrayInputStream(bytes));
		}
		return new XMLCoder().decode(new ByteArrayInputStream(bytes));
	}
}
