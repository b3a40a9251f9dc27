/*
 * Builds each search core's data-config.xml from a template file next to it, filling the first
 * dataSource element's url, user and password from the context. execute does this for the cores
 * issue, wiki, shared_file and pull_request, and writes nothing in DEV mode. Each template is
 * parsed with external entities turned off, edited in memory and written over the target file.
 * Parse, read, setup and write errors become PeaPatchFileException with a message for that stage.
 */
package jp.co.cyrera.peapatch.job.setting;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import jp.co.cyrera.peapatch.IDisplay;
import jp.co.cyrera.peapatch.IInput;
import jp.co.cyrera.peapatch.PeapatchContext;
import jp.co.cyrera.peapatch.exception.PeaPatchFileException;
import jp.co.cyrera.peapatch.job.AbstractCommonJob;
import jp.co.cyrera.peapatch.util.Environment;
import jp.co.cyrera.peapatch.util.I18NUtils;
import jp.co.cyrera.peapatch.util.Mode;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class CreateSolrDataConfigXmlJob extends AbstractCommonJob {
	public CreateSolrDataConfigXmlJob(String success) {
		super(success);
	}

	@Override
	public String execute(IInput input, IDisplay display, PeapatchContext context) {
		// 開発環境に配備する場合は配備を行わない
		if(Environment.mode == Mode.DEV){
			return success;
		}
		// Cores are done one at a time: if one throws, the earlier cores stay rewritten and the
		// later ones are left untouched.
		copyAndReplaceDataBaseInfo("issue", context);
		copyAndReplaceDataBaseInfo("wiki", context);
		copyAndReplaceDataBaseInfo("shared_file", context);
		copyAndReplaceDataBaseInfo("pull_request", context);
		return success;
	}

	/**
	 * {solrHome}/{solrCore}/conf/{solrCore}-data-config.xml.{solr_data_config_xml_suffix}を
	 * {solrHome}/{solrCore}/conf/{solrCore}-data-config.xmlに
	 * {@link PeapatchContext#get("databaseURL")}、{@link PeapatchContext#get("databaseUser")}、{@link PeapatchContext#get("databasePassword")}
	 * の値を元に置換して書き込む。<br/>
	 */
	protected void copyAndReplaceDataBaseInfo(String solrCore, PeapatchContext context) {
		String suffix = context.get("solr_data_config_xml_suffix").toString();
		String solrHome = getSolrHome(context);
		String path = solrHome + "/" + solrCore + "/conf/" + solrCore + "-data-config.xml";
		File dataConfig = new File(path);
		// Example: core "wiki" with suffix "tmpl" reads wiki-data-config.xml.tmpl and writes
		// wiki-data-config.xml in the same conf directory. The template itself is never modified,
		// so a rerun starts from the same content.
		File dataConfigTemplate = new File(path + "." + suffix);
		try {
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			// 外部エンティティを解決しない
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			Document doc = builder.parse(dataConfigTemplate);
			Element root = doc.getDocumentElement();
			Element dataSource = (Element) root.getElementsByTagName("dataSource").item(0);
			// tacitly assuming no other tag with same name in doc
			dataSource.setAttribute("url", context.get("databaseURL").toString().replaceAll("&amp;", "&"));
			dataSource.setAttribute("user", context.get("databaseUser").toString());
			dataSource.setAttribute("password", context.get("databasePassword").toString());
			DOMSource source = new DOMSource(doc);
			TransformerFactory factory = TransformerFactory.newInstance();
			Transformer transformer = factory.newTransformer();
			// A default transformer with no output properties replaces any existing
			// data-config.xml.
			transformer.transform(source, new StreamResult(dataConfig));
		} catch (SAXException e) {
			throw new PeaPatchFileException(I18NUtils.i18n("unable_to_parse_solr_data_config"), e);
		} catch (IOException e) {
			throw new PeaPatchFileException(I18NUtils.i18n("unable_to_load_solr_data_config"), e);
		} catch (ParserConfigurationException e) {
			throw new PeaPatchFileException(I18NUtils.i18n("unable_to_load_solr_data_config"), e);
		} catch (TransformerException e) {
			throw new PeaPatchFileException(I18NUtils.i18n("unable_to_write_solr_data_config"), e);
		}
	}

	/**
	 * All core paths are built from this root; it is protected, so a subclass can move it.
	 */
	protected String getSolrHome(PeapatchContext context) {
		return context.get("backlog_professional_path").toString() + "/data/solr";
	}
}
