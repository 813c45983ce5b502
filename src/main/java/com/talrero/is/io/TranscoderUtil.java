package com.talrero.is.io;

import java.text.Normalizer;

/** Internal utility functions for building Transcoder object */
public class TranscoderUtil {
  /**
   * Utility method to convert the normalization form specified as a string to
   * the appropriate enum instance.
   * 
   * @param normalizationForm one of Normalizer.Form enums
   * @return the corresponding enum for the input string, null if the input
   * string is empty or null
   * @throws IllegalArgumentException if the argument is invalid
   */
  static Normalizer.Form toNormalizationForm(String normalizationForm) {
    // Name must match the enum constant exactly, e.g. "NFC"; a value such as "nfc" throws
    // IllegalArgumentException.
    return (normalizationForm == null || normalizationForm.isEmpty())
        ? null : Normalizer.Form.valueOf(normalizationForm);
  }
}
