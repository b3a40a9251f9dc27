/*
 * Sets up the Apache XML-RPC server for the XmlRpcService and XmlRpcAdminService handlers. Every
 * call passes an authentication handler that records the method name, runs Basic authentication
 * and sets the caller's locale. The handler objects come from the container on each request. A
 * custom type factory swaps in the project's int and double parsers and writes floats through
 * FakeFloatSerializer. Integer[] parameters get a converter that turns the incoming Object[] into
 * integers.
 */
package jp.co.cyrera.backlog.servlet;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;

import jp.co.cyrera.backlog.context.BacklogContext;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.XmlRpcAdminService;
import jp.co.cyrera.backlog.service.XmlRpcService;
import jp.co.cyrera.backlog.service.xmlrpc.DoubleParser;
import jp.co.cyrera.backlog.service.xmlrpc.FakeFloatSerializer;
import jp.co.cyrera.backlog.service.xmlrpc.I4Parser;
import jp.co.cyrera.backlog.service.xmlrpc.XmlRpcUtil;
import jp.co.cyrera.backlog.support.UserSession;
import jp.co.cyrera.backlog.util.LocaleUtil;
import jp.co.cyrera.backlog.webwork.interceptor.BasicAuthInterceptor;

import org.apache.ws.commons.util.NamespaceContextImpl;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.common.TypeConverter;
import org.apache.xmlrpc.common.TypeConverterFactoryImpl;
import org.apache.xmlrpc.common.TypeFactoryImpl;
import org.apache.xmlrpc.common.XmlRpcController;
import org.apache.xmlrpc.common.XmlRpcStreamConfig;
import org.apache.xmlrpc.parser.TypeParser;
import org.apache.xmlrpc.serializer.DoubleSerializer;
import org.apache.xmlrpc.serializer.I4Serializer;
import org.apache.xmlrpc.serializer.TypeSerializer;
import org.apache.xmlrpc.server.PropertyHandlerMapping;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.server.XmlRpcServerConfigImpl;
import org.apache.xmlrpc.webserver.XmlRpcServletServer;
import org.seasar.framework.container.S2Container;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;
import org.xml.sax.SAXException;

/**
 * XML-RPC API: XmlRpcService as "backlog" (backlog.getProjects, ...), XmlRpcAdminService as "backlog.admin"
 * (backlog.admin.getUsers, ...). Every call is authenticated by Basic auth, which puts the caller in the
 * UserSession the services read.
 */
public class XmlRpcServlet extends org.apache.xmlrpc.webserver.XmlRpcServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * One shared, stateless-looking instance used for every request's Authorization header.
	 */
	private static final BasicAuth AUTH = new BasicAuth();

	@Override
	protected XmlRpcServletServer newXmlRpcServer(ServletConfig pConfig) throws XmlRpcException {
		XmlRpcServletServer server = super.newXmlRpcServer(pConfig);
		// null values are sent as <nil/>
		((XmlRpcServerConfigImpl) server.getConfig()).setEnabledForExtensions(true);
		// Replaces the default type factory so the parsers and serializer below are used for every
		// call.
		server.setTypeFactory(new BacklogTypeFactory(server));
		return server;
	}

	@Override
	protected XmlRpcHandlerMapping newXmlRpcHandlerMapping() throws XmlRpcException {
		PropertyHandlerMapping mapping = new PropertyHandlerMapping();
		// the handlers are the container's components, with their aspects
		mapping.setRequestProcessorFactoryFactory(type -> request -> SingletonS2ContainerFactory.getContainer().getComponent(type));
		mapping.setAuthenticationHandler(request -> {
			S2Container container = SingletonS2ContainerFactory.getContainer();
			HttpServletRequest httpRequest = container.getRequest();
			// read by SetLogHeaderFilter
			httpRequest.setAttribute("BACKLOG_XML_RPC_METHOD_NAME", request.getMethodName());
			// A false return makes the library reject the call before any handler runs.
			if (!AUTH.allow(httpRequest.getHeader("Authorization"))) {
				return false;
			}
			// the services' messages and dates follow the caller (as BaseAction.getLocale does for actions)
			BacklogContext context = (BacklogContext) container.getComponent(BacklogContext.class);
			User user = ((UserSession) container.getComponent(UserSession.class)).getUser();
			// Runs only after authentication, when UserSession holds the logged-in user.
			context.setLocaleContext(LocaleUtil.createLocaleContext(context.getSpace(), user));
			return true;
		});
		// an array argument arrives as Object[]; getChildIssues(Integer[]) takes it as ids
		mapping.setTypeConverterFactory(new TypeConverterFactoryImpl() {
			@Override
			public TypeConverter getTypeConverter(Class pClass) {
				return pClass != Integer[].class ? super.getTypeConverter(pClass) : new TypeConverter() {
					public boolean isConvertable(Object pObject) {
						// A null argument is accepted and passed on as null.
						return pObject == null || pObject instanceof Object[];
					}

					public Object convert(Object pObject) {
						return pObject == null ? null : XmlRpcUtil.objectArray2integerArray((Object[]) pObject);
					}

					public Object backConvert(Object pObject) {
						// Values are sent back unchanged.
						return pObject;
					}
				};
			}
		});
		// The prefix plus the method name forms the call name, for example "backlog.getProjects".
		mapping.addHandler("backlog", XmlRpcService.class);
		mapping.addHandler("backlog.admin", XmlRpcAdminService.class);
		return mapping;
	}

	/**
	 * The web tier's Basic authentication: logs the user in to the request's space and sets the UserSession.
	 */
	private static class BasicAuth extends BasicAuthInterceptor {
		@Override
		public boolean allow(String auth) {
			// Delegates unchanged to BasicAuthInterceptor.allow, which the authentication handler
			// above calls.
			return super.allow(auth);
		}
	}

	/**
	 * The project's int/double parsers (blank values are null); floats are written as double.
	 */
	private static class BacklogTypeFactory extends TypeFactoryImpl {

		BacklogTypeFactory(XmlRpcController pController) {
			super(pController);
		}

		@Override
		public TypeParser getParser(XmlRpcStreamConfig pConfig, NamespaceContextImpl pContext, String pURI, String pLocalName) {
			// Only tags in no namespace are replaced; "i4" and "int" both go to I4Parser.
			if ("".equals(pURI) && (I4Serializer.I4_TAG.equals(pLocalName) || I4Serializer.INT_TAG.equals(pLocalName))) {
				return new I4Parser();
			}
			if ("".equals(pURI) && DoubleSerializer.DOUBLE_TAG.equals(pLocalName)) {
				return new DoubleParser();
			}
			return super.getParser(pConfig, pContext, pURI, pLocalName);
		}

		@Override
		public TypeSerializer getSerializer(XmlRpcStreamConfig pConfig, Object pObject) throws SAXException {
			// Every Float is written through FakeFloatSerializer, and other values go to the
			// default serializers.
			return pObject instanceof Float ? new FakeFloatSerializer() : super.getSerializer(pConfig, pObject);
		}
	}
}
