/*
 * Starts an in-memory LDAP directory for ad.test with four users and a loopback DNS responder that
 * answers every query with one SRV record. That record points at localhost and the directory's
 * port, and the JNDI provider URL property points lookups at the responder. The tests import
 * directory users, link a local user to a directory account, and check the refusals. Each posts
 * the form steps in order through the session in app.cookies. Teardown clears the property, closes
 * the DNS socket, which ends the responder thread, and shuts the directory down.
 */
package jp.co.cyrera.backlog.webwork.user;

import static jp.co.cyrera.backlog.webwork.user.UserAdminJobsTest.addUser;
import static jp.co.cyrera.backlog.webwork.user.UserAdminJobsTest.login;
import static jp.co.cyrera.backlog.webwork.user.UserAdminJobsTest.ok;
import static jp.co.cyrera.backlog.webwork.user.UserAdminJobsTest.userRowId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.SimpleBindRequest;

import jp.co.cyrera.backlog.webwork.WebApp;
import jp.co.cyrera.backlog.webwork.WebApp.Response;

/**
 * Users imported from and linked to Active Directory. An in-memory directory stands in for the domain
 * {@code ad.test}; the code finds it as it finds a domain controller, by the DNS SRV record {@code _ldap._tcp.ad.test},
 * which a small DNS responder on this machine answers (JNDI's {@code java.naming.provider.url} points the lookup at it).
 */
public class ActiveDirectoryJobsTest {

	@ClassRule
	public static WebApp app = new WebApp(false, 5);

	static InMemoryDirectoryServer ldap;

	static DatagramSocket dns;

	/**
	 * The string ends with "searchName=", so callers append the name to search for. Left as it is,
	 * the name is empty.
	 */
	static final String SEARCH = "condition.adUserId=admin%40ad.test&condition.adPassword=adminpw&condition.searchDomain=ad.test&condition.searchName=";

	@BeforeClass
	public static void startTheDirectory() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=ad,dc=test");
		// A null schema turns off schema checking, so entries can carry attributes such as
		// sAMAccountName and objectCategory without defining them.
		config.setSchema(null);
		// a domain controller takes "user@domain" as the name to bind with
		config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
			@Override
			public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) {
				String name = request.getRequest().getBindDN();
				if (name.endsWith("@ad.test")) {
					request.setRequest(new SimpleBindRequest("cn=" + name.substring(0, name.indexOf('@')) + ",dc=ad,dc=test",
							request.getRequest().getPassword().getValue()));
				}
			}
		});
		ldap = new InMemoryDirectoryServer(config);
		ldap.add("dn: dc=ad,dc=test", "objectClass: domain", "dc: ad");
		// Each password is the short id plus "pw", as in kate/katepw. SEARCH's adminpw and the
		// later sign-in rely on this.
		for (String[] u : new String[][] { { "admin", "Directory Admin" }, { "kate", "Kate Bell" }, { "liam", "Liam Cole" }, { "maxd", "Max Doe" } }) {
			ldap.add("dn: cn=" + u[0] + ",dc=ad,dc=test", "objectClass: user", "objectCategory: person", "sAMAccountName: " + u[0], "name: " + u[1],
					"mail: " + u[0] + "@ad.test", "userPassword: " + u[0] + "pw");
		}
		ldap.startListening();
		dns = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		// Every query gets the same answer whatever name it asks for. The one 512-byte buffer is
		// reused, and srvAnswer reads the query from it.
		Thread responder = new Thread(() -> {
			byte[] buf = new byte[512];
			while (!dns.isClosed()) {
				try {
					DatagramPacket query = new DatagramPacket(buf, buf.length);
					dns.receive(query);
					byte[] answer = srvAnswer(buf, ldap.getListenPort());
					dns.send(new DatagramPacket(answer, answer.length, query.getSocketAddress()));
				} catch (IOException e) {
					// receive throws once the socket is closed at teardown, and that ends the
					// thread. So does any other I/O failure.
					return;
				}
			}
		});
		// As a daemon thread it cannot keep the JVM alive after the tests.
		responder.setDaemon(true);
		responder.start();
		System.setProperty("java.naming.provider.url", "dns://127.0.0.1:" + dns.getLocalPort());
	}

	/** the answer to a query: its question, and one SRV record naming localhost and the directory's port */
	static byte[] srvAnswer(byte[] query, int port) throws IOException {
		// The 12-byte DNS header is skipped, then each length-prefixed label of the name up to its
		// zero byte. For "_ldap._tcp.ad.test" this gives 12+6+5+3+5 = 31. Adding 5 skips the zero
		// byte plus the 2-byte type and 2-byte class, so end is 36, just past the question.
		int end = 12;
		while (query[end] != 0) {
			end += query[end] + 1;
		}
		end += 5;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The reply reuses the query's 2-byte ID, then the response flags, counts of one question
		// and one answer, and four zero bytes for the remaining two counts.
		out.write(query, 0, 2);
		out.writeShort(0x8180);
		out.writeShort(1);
		out.writeShort(1);
		out.writeInt(0);
		out.write(query, 12, end - 12);
		// 0xC00C is a DNS name pointer to offset 12, the copied question name, followed by type 33
		// (SRV), class 1 (IN) and a 60-second TTL.
		out.writeShort(0xC00C);
		out.writeShort(33);
		out.writeShort(1);
		out.writeInt(60);
		// The record data is 6 bytes of priority, weight and port plus 11 bytes for "localhost":
		// its length byte 9, nine letters and the terminating zero.
		out.writeShort(6 + 11);
		out.writeShort(0);
		out.writeShort(100);
		out.writeShort(port);
		out.write(new byte[] { 9, 'l', 'o', 'c', 'a', 'l', 'h', 'o', 's', 't', 0 });
		return bytes.toByteArray();
	}

	@AfterClass
	public static void stopTheDirectory() {
		System.clearProperty("java.naming.provider.url");
		dns.close();
		ldap.shutDown(true);
	}

	@Test
	public void anAdministratorImportsDirectoryUsersWhoThenSignInWithTheirDirectoryPassword() throws Exception {
		assertTrue(ok(app.get("/AddSearchDisplay.action")).body.contains("name=\"condition.adUserId\""));
		assertTrue(ok(app.get("/AddNoSearch.action")).body.contains("id=\"noSearch\""));
		Response found = ok(app.post("/AddSearch.action", SEARCH));
		assertTrue(found.body, found.body.contains("value=\"kate\"") && found.body.contains("Liam Cole"));
		Response selected = ok(app.post("/AddSelect.action", "userIds=kate&userIds=liam"));
		assertTrue(selected.body, selected.body.contains("name=\"userIds\" value=\"liam\"") && selected.body.contains("name=\"roleType\""));
		// The completion page confirms both selected users were added.
		assertTrue(ok(app.post("/SetAdAuthUsersAddComplete.action", "userIds=kate&userIds=liam&roleType=84")).body.contains("2 users"));
		// The imported user stores the directory login, user@domain, in auth_value, along with the
		// directory's display name.
		assertEquals("kate@ad.test Kate Bell", app.one("SELECT CONCAT(u.auth_value, ' ', u.name) FROM users u JOIN space s ON s.id = u.space_id WHERE s.space_key = ? AND u.user_id = 'kate'", app.key));
		assertTrue(app.mailTo("liam@ad.test").contains("Login ID:  liam"));
		// Kate signs in with her directory password, since no local password was set.
		login(app, "kate", "katepw");
	}

	@Test
	public void anAdministratorLinksAUserToADirectoryAccount() throws Exception {
		addUser(app, "max", 84);
		String max = userRowId(app, "max");
		ok(app.get("/SetSearchDisplay.action?user.id=" + max));
		// Searching for "Max" narrows the result to maxd, without kate.
		Response found = ok(app.post("/SetSearch.action", "user.id=" + max + "&" + SEARCH + "Max"));
		assertTrue(found.body, found.body.contains("value=\"maxd\"") && !found.body.contains("value=\"kate\""));
		// With updateNameAndMail=true, linking also copies the directory's name and mail and makes
		// maxd the login ID. The query below reads them back along with auth_type.
		assertTrue(ok(app.post("/SetComplete.action", "user.id=" + max + "&userId=maxd&updateNameAndMail=true")).body.contains("id=\"linked\""));
		assertEquals("maxd Max Doe maxd@ad.test 1", app.one("SELECT CONCAT(user_id, ' ', name, ' ', mail_address, ' ', auth_type) FROM users WHERE id = ?",
				Integer.valueOf(max)));
	}

	@Test
	public void aWrongDirectoryPasswordAnEmptySelectionOrABadNewLoginIdIsRefused() throws Exception {
		// A wrong directory password is refused on the adUserId field.
		Response refused = ok(app.post("/AddSearch.action", SEARCH.replace("adminpw", "wrong")));
		assertTrue(refused.body, refused.body.contains("data-field=\"condition.adUserId\""));
		// A local user "admin" now exists, so the directory user admin cannot bring that login ID
		// with it.
		addUser(app, "admin", 84);
		assertTrue(ok(app.get("/SetSearchDisplay.action?user.id=" + userRowId(app, "admin"))).body.contains("name=\"condition.adUserId\""));
		ok(app.post("/AddSearch.action", SEARCH));
		ok(app.post("/AddSelect.action", "userIds=admin"));
		// The replacement login ID "a!" is refused on its own userId_admin field.
		Response badId = ok(app.post("/SetAdAuthUsersAddComplete.action", "userIds=admin&roleType=84&userId_admin=a%21"));
		assertTrue(badId.body, badId.body.contains("data-field=\"userId_admin\""));
		addUser(app, "nora", 84);
		String nora = userRowId(app, "nora");
		ok(app.post("/SetSearch.action", "user.id=" + nora + "&" + SEARCH + "Directory"));
		// Linking nora under the taken login ID "admin" is refused, and her row keeps user_id
		// "nora".
		Response taken = ok(app.post("/SetComplete.action", "user.id=" + nora + "&userId=admin"));
		assertTrue(taken.body, taken.body.contains("data-field=\"userId\""));
		assertEquals("nora", app.one("SELECT user_id FROM users WHERE id = ?", Integer.valueOf(nora)));
		// An empty selection sends the administrator back to the search form.
		assertTrue(ok(app.post("/AddSelect.action", "")).body.contains("name=\"condition.adUserId\""));
	}
}
