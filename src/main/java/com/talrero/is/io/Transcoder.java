package com.talrero.is.io;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.text.Normalizer;
import java.util.Arrays;

/**
 * A transcoding utility class that converts byte arrays from a source
 * charset to a target charset.
 */
public class Transcoder {

  /**
   * Fixed at construction; each transcode call builds fresh decoders and encoders, so an instance
   * can be shared between threads.
   */
  private final Charset sourceEncoding;

  private final Charset targetEncoding;

  /**
   * Constructs a new transcoder between the given charsets.
   * 
   * @param sourceCharset
   *          the encoding to convert from
   * @param targetCharset
   *          the encoding to convert to
   */
  public Transcoder(Charset sourceCharset, Charset targetCharset) {
    this.sourceEncoding = sourceCharset;
    this.targetEncoding = targetCharset;
  }

  /**
   * Transcodes <code>data</code> byte array from Source to Target Charset. The
   * specified <code>replaceArray</code> will be used to replace unmappable
   * characters encountered during transcoding; malformed input is reported.
   * 
   * @param data
   *          source byte array
   * @param replaceArray
   *          replacement bytes to use for any unmappable characters
   * @param normalizationForm
   *          one of Normalizer.Form enums
   * @return every char in the source that doesn't map to a character in the
   * target will be replaced with REPLACEMENT, else char is transcoded
   * @throws NullPointerException
   *           if <code>data</code> or <code>byte[]</code> is null.
   * @throws CharacterCodingException
   *           if there's a Character Conversion exception occurs.
   */
  public byte[] transcode(byte[] data, byte[] replaceArray, Normalizer.Form normalizationForm) //
      throws NullPointerException, CharacterCodingException {
    if (data == null) {
      throw new NullPointerException("Transcoding source data cannot be null.");
    }
    CharsetDecoder decoder = sourceEncoding.newDecoder();
    decoder.onMalformedInput(CodingErrorAction.REPORT);
    decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
    // Unmappable input on decoding is replaced with replaceArray read as text in the target
    // charset, so it must be valid in that charset.
    decoder.replaceWith(new String(replaceArray, targetEncoding));
    //
    CharsetEncoder encoder = targetEncoding.newEncoder();
    encoder.onMalformedInput(CodingErrorAction.REPORT);
    encoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
    // replaceWith throws IllegalArgumentException if these bytes are not a legal replacement for
    // the target charset.
    encoder.replaceWith(replaceArray);
    //
    return transcode(data, decoder, encoder, normalizationForm);
  }

  /**
   * Transcodes <code>data</code> byte array from Source to Target Charset.
   * 
   * @param data
   *          source byte array
   * @param reportErrors
   *          if set, unmappable characters are reported back to caller;
   *          otherwise they are dropped. Malformed input is always reported.
   * @param normalizationForm
   *          one of Normalizer.Form enums
   * @return transformed byte array. If transcoding data, the input
   * <code>data</code> array in sourceEncoding is NOT changed.
   * @throws NullPointerException
   *           if <code>data</code> is null.
   * @throws CharacterCodingException
   *           if there's a Character Conversion exception occurs.
   */
  public byte[] transcode(byte[] data, boolean reportErrors, Normalizer.Form normalizationForm)//
      throws NullPointerException, CharacterCodingException {
    if (data == null) {
      throw new NullPointerException("Transcoding source data cannot be null.");
    }
    CharsetDecoder decoder = sourceEncoding.newDecoder();
    decoder.onMalformedInput(CodingErrorAction.REPORT);
    // With reportErrors false, unmappable characters are dropped rather than replaced, so the
    // output can be shorter than the input.
    decoder.onUnmappableCharacter(reportErrors ? //
        CodingErrorAction.REPORT : CodingErrorAction.IGNORE);
    CharsetEncoder encoder = targetEncoding.newEncoder();
    encoder.onMalformedInput(CodingErrorAction.REPORT);
    encoder.onUnmappableCharacter(reportErrors ? //
        CodingErrorAction.REPORT : CodingErrorAction.IGNORE);
    return transcode(data, decoder, encoder, normalizationForm);
  }

  /*
   * transcoding: source -> target pre-condition: data is not null
   */
  private byte[] transcode(byte[] data, CharsetDecoder decoder, //
      CharsetEncoder encoder, Normalizer.Form normalizationForm) throws CharacterCodingException {
    ByteBuffer buf = ByteBuffer.wrap(data);
    // A malformed source sequence throws here, whatever reportErrors says.
    CharBuffer decoded = decoder.decode(buf);
    //
    if (normalizationForm != null) {
      // Normalization runs on decoded characters before encoding, so composed and decomposed forms
      // from the source come out as one form.
      String normalized = Normalizer.normalize(decoded, normalizationForm);
      decoded = CharBuffer.wrap(normalized);
    }
    //
    ByteBuffer result = encoder.encode(decoded);
    // The backing array can be longer than the encoded content, so trailing zeros are cut off.
    byte[] ary = result.array();
    return trim(ary);
  }

  /*
   * Trim the data to remove trailing zeros
   */
  private static byte[] trim(byte[] bytes) {
    // Also removes genuine trailing zero bytes from the output, e.g. encoded NUL characters; an
    // all-zero array becomes empty.
    int i = bytes.length - 1;
    while (i >= 0 && bytes[i] == 0) {
      --i;
    }
    return Arrays.copyOf(bytes, i + 1);
  }

}
