/*
 * Writes any value's toString text under the double tag, so a Float such as 1.5f goes out as a
 * double element holding 1.5.
 */
package jp.co.cyrera.backlog.service.xmlrpc;

import org.apache.xmlrpc.serializer.TypeSerializerImpl;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Floatの値を"double"タグで出力する。
 */
public class FakeFloatSerializer extends TypeSerializerImpl {

	public static final String FLOAT_TAG = "double";

	@Override
	public void write(ContentHandler pHandler, Object pObject) throws SAXException {
		write(pHandler, FLOAT_TAG, pObject.toString());
	}

}
