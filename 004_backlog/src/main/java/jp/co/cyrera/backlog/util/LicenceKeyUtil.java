package jp.co.cyrera.backlog.util;

import java.io.StringReader;
import java.io.StringWriter;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DataBindingException;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import jp.co.cyrera.backlog.dto.LicenceKeyDto;

import org.apache.commons.codec.binary.Hex;

public class LicenceKeyUtil {

	public static final String CRYPT_SPEC = "Blowfish";
	private static final String SECRET_KEY = "SECRET_KEY_PLACEHOLDER";
	
	@SuppressWarnings("unused")
	private LicenceKeyUtil() {};
	
	public static final LicenceKeyDto cryptanalyze(String key) throws LicenceKeyUtilException {
		try {
			byte[] encrypted = Hex.decodeHex(key.toCharArray());
			Cipher cipher = LicenceKeyUtil.getCipher(Cipher.DECRYPT_MODE);
			byte[] decrypted = cipher.doFinal(encrypted);
			return LicenceKeyUtil.fromXml(new String(decrypted, "UTF-8"));
		} catch (Exception e) {
			throw new LicenceKeyUtilException(e);
		}
	}
	
	public static final String createLicenceKey(LicenceKeyDto licence) throws LicenceKeyUtilException {
		try {
			Cipher cipher = LicenceKeyUtil.getCipher(Cipher.ENCRYPT_MODE);
			byte[] encrypted = cipher.doFinal(LicenceKeyUtil.toXml(licence).getBytes("UTF-8"));
			return new String(Hex.encodeHex(encrypted));
		} catch (Exception e) {
			throw new LicenceKeyUtilException(e);
		}
	}

	static final LicenceKeyDto fromXml(String xml) {
		try {
			XMLInputFactory factory = XMLInputFactory.newInstance();
			// licence XML never needs a DTD or external entities
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			XMLStreamReader reader = factory.createXMLStreamReader(new StringReader(xml));
			return JAXBContext.newInstance(LicenceKeyDto.class).createUnmarshaller()
					.unmarshal(reader, LicenceKeyDto.class).getValue();
		} catch (JAXBException e) {
			throw new DataBindingException(e);
		} catch (XMLStreamException e) {
			throw new DataBindingException(e);
		}
	}
	
	static final String toXml(LicenceKeyDto dto) {
		StringWriter xmlWriter = new StringWriter();
		try {
			JAXBContext context = JAXBContext.newInstance(LicenceKeyDto.class);
			Marshaller marshaller = context.createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			marshaller.setProperty(Marshaller.JAXB_FRAGMENT, true);
			marshaller.setProperty("com.sun.xml.bind.indentString", "  ");
			marshaller.marshal(dto, xmlWriter);
		} catch (JAXBException e) {
			e.printStackTrace();
		}
		return xmlWriter.toString();
	}

	private static final Cipher getCipher(int mode) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
		SecretKeySpec sKey = new SecretKeySpec(SECRET_KEY.getBytes(), CRYPT_SPEC);
		Cipher cipher = Cipher.getInstance(CRYPT_SPEC);
		cipher.init(mode, sKey);
		return cipher;
	};
	
}
