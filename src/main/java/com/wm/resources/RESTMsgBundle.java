/*
 * Supplies the facility 166 texts as one static table through ListResourceBundle. Callers look a
 * text up by its exact key, such as "166.105", and fill its placeholders from their own argument
 * array. Texts without placeholders, such as "166.104", need no arguments, and those with a single
 * one take the first argument as {0}.
 */
package com.wm.resources;

import java.util.ListResourceBundle;

/**
 * Message texts of the REST facility 166: the journal entries of the REST descriptor, OpenAPI and
 * Swagger builders, and the errors of document validation, request mapping and consumer input.
 * Placeholders follow java.text.MessageFormat numbering.
 */
public class RESTMsgBundle extends ListResourceBundle
{
  /**
   * Keys are not consecutive (there is no "166.2", for example), so a number must be checked here
   * before use. When formatted with MessageFormat, a literal apostrophe is written twice: in
   * "166.55", "parameter''s" prints parameter's, whereas a single apostrophe would open a quoted
   * section. Placeholder numbers follow the argument order, not the reading order. "166.109" and
   * "166.125" print {2} before {1}, so the caller passes the value, then the maximum, then the
   * name.
   */
  private static final Object[][] contents = {
    {"166.0", "{0}"},
    {"166.1", "Could not create the {0} node {1}"},
    {"166.4", "Created document type {0}"},
    {"166.5", "Created service {0}"},
    {"166.6", "Created REST resource {0}"},
    {"166.7", "Created REST descriptor {0}"},
    {"166.8", "Rolling back the generated {0}"},
    {"166.9", "Rolled back the generated {0}"},
    {"166.10", "Could not save the {0} node {1}"},
    {"166.13", "Could not add the URL alias {0}: {1}"},
    {"166.18", "The Swagger document is not valid or could not be processed."},
    {"166.21", "Added the URL alias {0}"},
    {"166.22", "An array whose items are missing, composed or untyped is generated as an object list."},
    {"166.27", "Could not generate the OpenAPI document: {0}"},
    {"166.34", "The document defines the same path more than once."},
    {"166.38", "The URL alias {0} already exists for another path."},
    {"166.42", "REST response body: {0}"},
    {"166.43", "The response code {0} is not a valid HTTP status code."},
    {"166.44", "The path {0} must begin with a slash (/)."},
    {"166.48", "The definition {0} does not exist in the document."},
    {"166.54", "The service name {0} is 256 characters or longer."},
    {"166.55", "The value {0} of parameter {1} does not match the parameter''s type."},
    {"166.102", "Operations list the same tag more than once: {0}"},
    {"166.103", "Path parameters must be required: {0}"},
    {"166.104", "The document could not be read."},
    {"166.105", "Missing required input: {0}"},
    {"166.107", "The minLength {0} of {1} is negative."},
    {"166.108", "The maxLength {0} of {1} is negative."},
    {"166.109", "The minimum {0} of {2} is greater than its maximum {1}."},
    {"166.110", "The multipleOf {0} of {1} is negative."},
    {"166.111", "The response code {0} is not valid; use a status code, a range such as 2XX, or default."},
    {"166.112", "A server of the document has no URL."},
    {"166.113", "A basic HTTP security scheme cannot have a bearer format."},
    {"166.114", "The global security requirements name undefined schemes: {0}"},
    {"166.115", "The global security requirements name schemes more than once: {0}"},
    {"166.116", "Operations' security requirements name undefined schemes: {0}"},
    {"166.117", "Operations' security requirements name schemes more than once: {0}"},
    {"166.118", "Server URLs cannot contain a query string: {0}"},
    {"166.119", "The email address {0} is not valid."},
    {"166.120", "The URL {0} is not valid."},
    {"166.121", "The value {0} is not valid for {1}."},
    {"166.122", "The content could not be mapped: {0}"},
    {"166.123", "The media type {0} of the {1} header is not supported by the operation."},
    {"166.124", "The schema type {0} is not supported."},
    {"166.125", "The minLength {0} of {2} is greater than its maxLength {1}."},
    {"166.127", "Path parameters are not in the path template: {0}"},
    {"166.128", "The path {0} cannot contain a query string."},
    {"166.130", "Path template parameters are not defined: {0}"},
    {"166.131", "The path {0} matches the same requests as another path of the document."},
    {"166.133", "Parameters of style deepObject must have an object schema: {0}"},
    {"166.134", "The reference {0} cannot be resolved."},
    {"166.136", "The default of a server variable is not one of its enum values."},
    {"166.138", "REST request body: {0}"},
    {"166.139", "The content type {0} is not allowed for the part {1}."},
    {"166.140", "The reference {0} does not point to a {1}."},
    {"166.141", "The XML properties are missing for the {0}"},
    {"166.142", "OpenAPI version {0} is not supported; the document must be OpenAPI 3.0."},
  };

  /**
   * ListResourceBundle calls this lazily to build its lookup table, the first time any key is
   * requested.
   */
  @Override
  protected Object[][] getContents() {
    // Returns the static table unchanged; no entries are added or filtered at run time.
    return contents;
  }
}
