/*
 * Holds a parsed Swagger 2.0 model and three choices for how numbers are typed, on top of the
 * inherited RestData, and is filled through the nested builder. The builder's setters only record
 * values. build then copies them onto the SwaggerData given to setData, or onto a new one, and
 * returns that same object.
 */
package com.talrero.is.rest.swagger;

import com.talrero.is.rest.RestData;
import com.wm.lang.ns.Namespace;

import io.swagger.models.Swagger;

/**
 * Rest data for building from a Swagger 2.0 document: the parsed model and the choices for how
 * its numbers are typed.
 */
public class SwaggerData extends RestData {

	private Swagger swagger;
	private boolean generateAsLong;
	private boolean generateAsDouble;
	/**
	 * Unlike the two primitive flags, which start as false, this stays null until set, so readers
	 * must handle the unset case.
	 */
	private Boolean convertToDefinedType;

	public Swagger getSwagger() {
		return swagger;
	}

	public boolean isGenerateAsLong() {
		return generateAsLong;
	}

	public boolean isGenerateAsDouble() {
		return generateAsDouble;
	}

	public Boolean getConvertToDefinedType() {
		return convertToDefinedType;
	}

	/**
	 * Fills the SwaggerData handed in through setData, or a new one when none was.
	 */
	public static class SwaggerDataBuilder extends RestDataBuilder {

		private SwaggerData data;
		private Swagger swagger;
		private boolean generateAsLong;
		private boolean generateAsDouble;
		private Boolean convertToDefinedType;

		public SwaggerDataBuilder(Namespace ns) {
			super(ns);
		}

		@Override
		public void setData(RestData data) {
			// Any RestData that is not a SwaggerData fails this cast with ClassCastException.
			this.data = (SwaggerData) data;
			super.setData(data);
		}

		@Override
		public SwaggerData build() {
			if (data == null) {
				// Goes through setData rather than the field, so the parent builder is handed the
				// same new object before super.build() runs.
				setData(new SwaggerData());
			}
			super.build();
			// These fields are copied on every build, so a second build overwrites the same object
			// with the builder's current values.
			data.swagger = swagger;
			data.generateAsLong = generateAsLong;
			data.generateAsDouble = generateAsDouble;
			data.convertToDefinedType = convertToDefinedType;
			return data;
		}

		public SwaggerDataBuilder setSwagger(Swagger swagger) {
			this.swagger = swagger;
			return this;
		}

		public SwaggerDataBuilder setGenerateAsLong(boolean generateAsLong) {
			this.generateAsLong = generateAsLong;
			return this;
		}

		public SwaggerDataBuilder setGenerateAsDouble(boolean generateAsDouble) {
			this.generateAsDouble = generateAsDouble;
			return this;
		}

		public SwaggerDataBuilder setConvertToDefinedType(Boolean convertToDefinedType) {
			this.convertToDefinedType = convertToDefinedType;
			return this;
		}
	}
}
