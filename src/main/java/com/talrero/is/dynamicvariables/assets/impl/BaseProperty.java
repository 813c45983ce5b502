/*
 * Common base of typed asset properties: subclasses fix T and pass the fixed facts (key, names,
 * type, required, secret) to the constructor, while value, default, unit, lookup, possible values
 * and visibility conditions are set afterwards. The possible values list and the visibility map
 * are handed out directly, so callers can also change them through the getters. Nothing here
 * checks that the value fits the type or one of the possible values.
 */
package com.talrero.is.dynamicvariables.assets.impl;

import com.talrero.is.dynamicvariables.assets.IAssetProperty;
import com.talrero.is.dynamicvariables.assets.ILookupOption;
import com.talrero.is.dynamicvariables.assets.PropertyType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An asset property of one value type: its value and default, the values it may take (or the
 * lookup that lists them), its unit, whether it may hold variable references, and the values of
 * other properties it is shown for.
 */
public abstract class BaseProperty<T> implements IAssetProperty<T> {

	private final String key;
	private final String name;
	private final String displayName;
	private final PropertyType type;
	private final boolean required;
	private final boolean secret;
	/**
	 * The current value and the default are kept apart; neither is filled from the other here.
	 */
	private T value;
	private T defaultValue;
	/**
	 * True unless turned off, so a new property may hold variable references by default.
	 */
	private boolean allowVariableSubstitution = true;
	private String unitOfMeasurement;
	private String lookupReference;
	/**
	 * Values are kept in the order they were added; duplicates are not removed.
	 */
	private final List<ILookupOption> possibleValues = new ArrayList<>();
	/**
	 * Insertion order is kept, so conditions are reported in the order they were added.
	 */
	private final Map<String, List<String>> conditionalVisibility = new LinkedHashMap<>();

	/**
	 * Protected, so only subclasses that fix T can be built.
	 */
	protected BaseProperty(String key, String name, String displayName, PropertyType type, boolean required, boolean secret) {
		this.key = key;
		this.name = name;
		this.displayName = displayName;
		this.type = type;
		this.required = required;
		this.secret = secret;
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public PropertyType getType() {
		return type;
	}

	public T getValue() {
		return value;
	}

	public void setValue(T value) {
		this.value = value;
	}

	public T getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(T defaultValue) {
		this.defaultValue = defaultValue;
	}

	public boolean isRequired() {
		return required;
	}

	public boolean isSecret() {
		return secret;
	}

	public boolean isAllowVariableSubstitution() {
		return allowVariableSubstitution;
	}

	public void setAllowVariableSubstitution(boolean allowVariableSubstitution) {
		this.allowVariableSubstitution = allowVariableSubstitution;
	}

	public String getUnitOfMeasurement() {
		return unitOfMeasurement;
	}

	public void setUnitOfMeasurement(String unitOfMeasurement) {
		this.unitOfMeasurement = unitOfMeasurement;
	}

	/** The lookup (lookupValues reference) that lists the values this property may take. */
	public String getLookupReference() {
		return lookupReference;
	}

	public void setLookupReference(String lookupReference) {
		this.lookupReference = lookupReference;
	}

	public List<ILookupOption> getPossibleValues() {
		// The live list, so options added later show up in it.
		return possibleValues;
	}

	public void addPossibleValue(ILookupOption option) {
		possibleValues.add(option);
	}

	/** The property is shown only when the property of that key holds one of the values. */
	public void addConditionalVisibility(String propertyKey, List<String> values) {
		// A second call for the same key replaces that key's values instead of adding to them.
		conditionalVisibility.put(propertyKey, values);
	}

	public Map<String, List<String>> getConditionalVisibility() {
		// The live map, not a copy.
		return conditionalVisibility;
	}
}
