/*
 * Gives the English locale its own bundle class, which reuses the parent's messages unchanged.
 */
package com.talrero.is.json.resources;

public class JSONValidatorBundle_en extends JSONValidatorBundle
{}
