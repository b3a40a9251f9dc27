/*
 * Parses component-configuration (dicon) XML streams with the JDK DOM parser and passes the
 * document to XMLUtils. setContextValue uses the write direction and getContextValue the read
 * direction. Parse, read and parser-configuration failures are each wrapped in a
 * PeaPatchFileException with a localized message. The inner resolver serves DTDs under a fixed URL
 * prefix from classpath resources when they are present.
 */
package jp.co.cyrera.peapatch.job;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jp.co.cyrera.peapatch.exception.PeaPatchFileException;
import jp.co.cyrera.peapatch.util.I18NUtils;
import jp.co.cyrera.peapatch.util.XMLUtils;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * dicon fileをパースするjob
 *
 */
public abstract class AbstractDiconJob extends AbstractCommonJob {


    public AbstractDiconJob(String success) {
        super(success);
    }

    /**
     *
     * dicon fileをパースする
     *
     * @param diconInputStream InputStream
     * @param context Map
     * @return Document
     */
    protected Document setContextValue(InputStream diconInputStream, Map<Object, Object> context) {
        try {
            // The resolver is set before parse so that a DOCTYPE reference under the prefix is
            // read from local resources rather than by the parser's default lookup.
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            builder.setEntityResolver(new DiconEntityResolver());
            Document doc = builder.parse(diconInputStream);
            return XMLUtils.setContextValue(doc, context);
        } catch (SAXException e) {
            throw new PeaPatchFileException(I18NUtils.i18n("unable_to_parse"), e);
        } catch (IOException e) {
            throw new PeaPatchFileException(I18NUtils.i18n("unable_to_read"), e);
        } catch (ParserConfigurationException e) {
            throw new PeaPatchFileException(I18NUtils.i18n("configuration_is_incorrect"), e);
        }
    }

    /**
     * Same parsing and error mapping as setContextValue, but it delegates to
     * XMLUtils.getContextValue and returns that call's document.
     */
    protected Document getContextValue(InputStream diconInputStream, Map<Object, Object> context) {
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            builder.setEntityResolver(new DiconEntityResolver());
            Document doc = builder.parse(diconInputStream);
            return XMLUtils.getContextValue(doc, context);
        } catch (SAXException e) {
            throw new PeaPatchFileException(I18NUtils.i18n("unable_to_parse"), e);
        } catch (IOException e) {
            throw new PeaPatchFileException(I18NUtils.i18n("unable_to_read"), e);
        } catch (ParserConfigurationException e) {
            throw new PeaPatchFileException(I18NUtils.i18n("configuration_is_incorrect"), e);
        }
    }

    /**
     *
     * DiconのDTDをローカル環境から読み込むEntityResolver
     *
     */
    protected class DiconEntityResolver implements EntityResolver {

        /**
         * Prefix of DTD system IDs that are remapped to classpath resources.
         */
        private static final String URL = "http://www.seasar.org/dtd/";

        @Override
        public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
            // The prefix is replaced by the resource folder org/seasar/, so the prefix followed by
            // x.dtd becomes org/seasar/x.dtd. Any other system ID returns null, which leaves
            // resolution to the parser.
            if (systemId != null && systemId.startsWith(URL)) {
                ClassLoader classLoader = getClass().getClassLoader();
                InputStream dtdStream = classLoader.getResourceAsStream("org/seasar/" + systemId.substring(URL.length()));
                // A missing resource also returns null rather than failing.
                if (dtdStream == null) {
                    return null;
                }
                InputSource source = new InputSource(dtdStream);
                // Keeping the original IDs on the source lets relative references inside the DTD
                // resolve against the same base.
                source.setPublicId(publicId);
                source.setSystemId(systemId);

                return source;
            }
            return null;
        }
    }
}
