/*
 * Sends mails through an anonymous AbstractSendMailService to a GreenMail SMTP server that is
 * started for each test on a free port. setUp replaces the singleton S2 container with a proxy
 * that hands out a SendMailPro aimed at that server. tearDown clears the container and stops the
 * server. The tests check what GreenMail received together with the flags collected in results.
 */
package jp.co.cyrera.backlog.service.impl;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.apache.velocity.VelocityContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.seasar.framework.container.S2Container;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.ozacc.mail.Mail;
import com.ozacc.mail.SendMailPro;
import com.ozacc.mail.VelocityMailBuilder;

/**
 * Mails built from a Velocity template and sent by sendMailsFast to a local SMTP server.
 */
public class AbstractSendMailServiceTest {

	private GreenMail smtp;
	private final AbstractSendMailService service = new AbstractSendMailService() {
	};
	private final List<Boolean> results = new ArrayList<Boolean>();

	@Before
	public void setUp() throws Exception {
		int port;
		// Binding port 0 lets the OS choose a free port; the socket closes again before GreenMail
		// binds that port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		SendMailPro sendMailPro = new SendMailPro();
		sendMailPro.setHost("127.0.0.1");
		sendMailPro.setPort(port);
		// Every method of this proxy returns the same sender, whatever is asked of the container.
		SingletonS2ContainerFactory.setContainer((S2Container) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { S2Container.class }, (proxy, method, args) -> sendMailPro));
	}

	@After
	public void tearDown() {
		SingletonS2ContainerFactory.setContainer(null);
		smtp.stop();
	}

	private Mail build(String to) {
		VelocityContext context = new VelocityContext();
		context.put("to", to);
		// The template fills the subject and body from name and the recipient from to, as the
		// assertions below show.
		context.put("name", "山田");
		return new VelocityMailBuilder().buildMail("/mail/test/notice.xml", context);
	}

	@Test
	public void sendsTheBuiltMail() throws Exception {
		// results::add collects one success flag per mail sent.
		service.sendMailsFast(Arrays.asList(build("yamada@example.com")), results::add);

		assertEquals("[true]", results.toString());
		MimeMessage[] received = smtp.getReceivedMessages();
		assertEquals(1, received.length);
		assertEquals("お知らせ: 山田", received[0].getSubject());
		assertEquals("yamada@example.com", received[0].getAllRecipients()[0].toString());
		assertEquals("Backlog <noreply@example.com>", received[0].getFrom()[0].toString());
		assertEquals("こんにちは 山田 さん", received[0].getContent().toString().trim());
	}

	@Test
	public void stopsAtTheFirstFailedMail() {
		// The mail with no recipient fails first. The list then ends after a single false and
		// nothing is received, so the second mail is never sent.
		Mail noRecipient = new Mail();
		service.sendMailsFast(Arrays.asList(noRecipient, build("yamada@example.com")), results::add);

		assertEquals("[false]", results.toString());
		assertEquals(0, smtp.getReceivedMessages().length);
	}
}
