/*
 * Takes the trial space of a shared WebApp through activation up to payment over HTTP. After each
 * path, the licence row must still hold the trial type and an expiry date. Before any test runs,
 * the payment service settings are copied from the classpath into the configured conf directory
 * with the service URL pointed at this app, so the service calls stay local. licence reads one
 * licence column of the space, and find returns the first group of a regex or fails the test with
 * the searched text.
 */
package jp.co.cyrera.backlog.webwork.space;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import jp.co.cyrera.backlog.webwork.WebApp;
import jp.co.cyrera.backlog.webwork.WebApp.Response;

/**
 * Subscribing a trial space to a paid plan on the overseas site, up to the payment: PayPal Express Checkout through
 * the PayPal stand-in (which answers unpaid), the card form, the gateway's callbacks and PayPal's IPN. The trial
 * stays a trial throughout.
 */
public class PaymentJobsTest {

	@ClassRule
	public static WebApp app = new WebApp(false, 5);

	/** PayPal's IPN post-back goes to this run's app, where the PayPal stand-in answers it */
	@BeforeClass
	public static void paypalSite() throws Exception {
		Properties settings = new Properties();
		// The shipped settings are loaded from the test classpath so that only the service URL
		// differs in the written copy.
		settings.load(PaymentJobsTest.class.getResourceAsStream("/paypal.properties"));
		settings.setProperty("PaypalURL", "http://127.0.0.1:" + app.port + "/backlog/paypal");
		// The copy is written under the directory named by the backlog.confDir system property,
		// replacing any file there.
		try (OutputStream out = new FileOutputStream(new File(System.getProperty("backlog.confDir"), "paypal.properties"))) {
			settings.store(out, null);
		}
	}

	private static String licence(String column) throws Exception {
		// The column name is put into the SQL text as given, so callers pass fixed column names
		// only.
		return app.one("SELECT l." + column + " FROM licence l JOIN space s ON s.id = l.space_id WHERE s.space_key = ?", app.key);
	}

	private static String find(String text, String regex) {
		Matcher m = Pattern.compile(regex).matcher(text);
		assertTrue(text, m.find());
		return m.group(1);
	}

	@Test
	public void activationGoesToPaypalWhichAnswersUnpaid() throws Exception {
		String trialType = licence("licence_type_id");
		Response form = app.get("/ActivateLicence.action");
		assertEquals(form.toString(), 200, form.status);
		// The first plan offered on the activation form is used.
		String plan = find(form.body, "<option value=\"(\\d+)\"");
		Response confirm = app.post("/ActivateLicenceConfirm.action", "licence.licenceTypeId=" + plan + "&licence.payment=5&remarks=hi");
		assertEquals(confirm.toString(), 200, confirm.status);
		// With payment 5 the confirm page posts on to the redirect action of the payment service.
		assertTrue(confirm.body, confirm.body.contains("id=\"billing\"") && confirm.body.contains("action=\"/backlog/PaypalRedirect.action\""));

		// changeType 2 is passed with the same plan, payment and remarks that were confirmed.
		Response redirect = app.post("/PaypalRedirect.action", "changeType=2&licence.licenceTypeId=" + plan + "&licence.payment=5&remarks=hi");
		assertEquals(redirect.toString(), 200, redirect.status);
		// The redirect page hands over a session token that refers to the stored pending change.
		String session = find(redirect.body, "name=\"paypalSessionToken\" value=\"([^\"]+)\"");
		Response prepare = app.post("/PaypalPrepare.action", "paypalSessionToken=" + WebApp.enc(session));
		assertTrue(prepare.body, prepare.body.contains("Payment unavailable"));
		// the stored change is used once
		Response again = app.post("/PaypalPrepare.action", "paypalSessionToken=" + WebApp.enc(session));
		// A second prepare with the same token is a bad request, because the first use consumed
		// the stored change.
		assertEquals(again.toString(), 400, again.status);
		assertEquals(trialType, licence("licence_type_id"));
		assertTrue(licence("trial_expiry_date") != null);
	}

	@Test
	public void paypalReturnsWithoutAStoredChangeAndAnUnverifiedIpnChangeNothing() throws Exception {
		// A success return with a token that has no stored change is answered 404, while a cancel
		// still shows its page with a link to the dashboard.
		assertEquals(404, app.get("/PaypalSuccess.action?token=EC-unknown&PayerID=P1").status);
		Response cancel = app.get("/PaypalCancel.action?token=EC-unknown");
		assertTrue(cancel.body, cancel.body.contains("id=\"paypalCancel\"") && cancel.body.contains("/dashboard"));

		String spaceId = app.one("SELECT id FROM space WHERE space_key = ?", app.key);
		Response ipn = app.request("POST", app.host(), "/HandleIPN.action",
				"txn_type=recurring_payment&recurring_payment_id=I-TEST&payer_email=" + WebApp.enc("payer@example.com") + "&ipn_track_id=t1",
				new LinkedHashMap<>());
		// The notification cannot be verified, so the request fails with 500. It is still logged
		// for the space and mailed to support, and the licence stays a trial.
		assertEquals(ipn.toString(), 500, ipn.status);
		assertEquals("1", app.one("SELECT COUNT(*) FROM paypal_ipn_log WHERE space_id = ? AND ipn_track_id = 't1'", Integer.valueOf(spaceId)));
		assertTrue(app.mailTo("support@localhost").contains("recurring_payment"));
		assertTrue(licence("trial_expiry_date") != null);
		// Removes the log row so that the per-track count above holds on another run.
		app.update("DELETE FROM paypal_ipn_log WHERE space_id = ?", Integer.valueOf(spaceId));
	}

	@Test
	public void cardPaymentRunsToTheGatewayWhoseCallbackWithAWrongHashIsRefused() throws Exception {
		String plan = find(app.get("/ActivateLicence.action").body, "<option value=\"(\\d+)\"");
		// Payment 7 leads to the card input form, whereas payment 5 led to the redirect to the
		// payment service.
		String order = "licence.licenceTypeId=" + plan + "&licence.payment=7&remarks=card";
		Response input = app.post("/ActivateLicenceConfirm.action", order);
		assertTrue(input.body, input.body.contains("id=\"creditCardInput\"") && input.body.contains("name=\"changeType\" value=\"2\""));
		Response confirm = app.post("/CreditCardConfirm.action", order + "&changeType=2&cardName=Ann");
		assertEquals(confirm.toString(), 200, confirm.status);
		assertTrue(confirm.body, confirm.body.contains("id=\"goods\""));

		// The gateway callback carries a success reply code but a hash that does not match, so it
		// must be refused.
		String callback = order + "&changeType=2&payGateParams.replyCode=0000&payGateParams.transactionId=T1&payGateParams.hashResult=forged";
		Response refused = app.post("/PayGateSuccess.action", callback);
		assertTrue(refused.body, refused.body.contains("id=\"payGateRefused\"") && refused.body.contains("The credit card payment could not be made."));
		Response failure = app.post("/PayGateFailure.action", callback);
		assertTrue(failure.body, failure.body.contains("The credit card payment could not be made."));
		// The log callback only has to be accepted.
		assertEquals(200, app.post("/PayGateLog.action", "logMessage=declined").status);
		assertTrue(licence("trial_expiry_date") != null);
		// No subscription may be stored for the refused transaction.
		assertEquals("0", app.one("SELECT COUNT(*) FROM paygate_subscription WHERE transaction_id = 'T1'"));
	}
}
