/*
 * Produces a normal-format diff between two strings by encoding both as UTF-8 streams for
 * DiffProducer and decoding its output as UTF-8; null inputs count as empty text.
 */
package jp.co.cyrera.backlog.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import jp.co.cyrera.backlog.service.diff.DiffProducer;

import org.apache.commons.lang.StringUtils;

public class DiffUtil {

	/**
	 * 通常の diff 形式で差分を作成する
	 * @param newText
	 * @param oldText
	 * @throws IOException
	 */
	public static String diff( String newText, String oldText ) throws IOException{

		oldText = StringUtils.defaultString( oldText );
		newText = StringUtils.defaultString( newText );


		ByteArrayOutputStream out = new ByteArrayOutputStream();

		InputStream oldIS = new ByteArrayInputStream( oldText.getBytes( "UTF-8" ) );
		InputStream newIS = new ByteArrayInputStream( newText.getBytes( "UTF-8" ) );

		// DiffProducer takes the old stream first, the reverse of this method's parameter order.
		DiffProducer diffProducer = new DiffProducer(oldIS, newIS, "UTF-8");

		diffProducer.doNormalDiff( out );
		return out.toString( "UTF-8" );
	}

}
