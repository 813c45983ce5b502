package com.talrero.is.scaffolding.manifest;

/**
 * Extends both {@link OperationAdmin} and {@link OperationEdge} to provide the
 * full set of cloud Admin operations.
 *
 */
public interface OperationAdminEdge extends OperationAdmin, OperationEdge {

}
