/*
 * The one coder contract; SoapCoderFactory.create returns an implementation of it.
 */
package com.wm.app.b2b.server.soap.coder;

import com.wm.data.IData;
import com.wm.lang.ns.NSRecord;
import com.wm.util.Name;
import com.wm.util.QName;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the output pipeline of an RPC service as a SOAP reply envelope.
 */
public interface ISoapCoder {

	void encode(OutputStream os, IData pipeline, NSRecord outputSig, QName root, Name nominatedURI) throws IOException;
}
