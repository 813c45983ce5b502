package com.talrero.is.scaffolding.resources;

/**
 * Message bundle containing English messages that are returned during manifest processing.
 *
 */
public class ManifestProcessingMsgBundle_en extends ManifestProcessingMsgBundle {
}
