package com.wm.app.b2b.server.util.batchservice.resources;

/**
 * Class: BatchServiceExceptionBundle_en 
 */
public class BatchServiceExceptionBundle_en extends BatchServiceExceptionBundle {
}
