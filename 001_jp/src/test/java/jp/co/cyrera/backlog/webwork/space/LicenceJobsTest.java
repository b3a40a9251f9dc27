/*
 * Exercises the licence, plan, contact and price-list pages of a shared WebApp's trial space over
 * HTTP and checks page content, stored rows and recorded mails. All tests share one space. The
 * paid-space test therefore saves the licence type and trial expiry and restores them in a finally
 * block, which keeps the trial state that the trial-only checks rely on. The price list is
 * requested on a host built from WebApp.SITE and not on the space's own host.
 */
package jp.co.cyrera.backlog.webwork.space;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;

import jp.co.cyrera.backlog.webwork.WebApp;
import jp.co.cyrera.backlog.webwork.WebApp.Response;

/**
 * Licence, plan, contact and price list of a trial space; the paid-only pages refuse a trial.
 */
public class LicenceJobsTest {

	@ClassRule
	public static WebApp app = new WebApp(false, 5);

	@Test
	public void theContactIsChangedAndMailed() throws Exception {
		assertTrue(app.get("/EditContact.action").body.contains("name=\"spaceContact.person\""));
		String contact = "spaceContact.name=" + WebApp.enc("Acme Ltd") + "&spaceContact.person=Ann&spaceContact.mailAddress="
				+ WebApp.enc("ann@" + app.key + ".example") + "&spaceContact.tel=12345";
		// The confirm step only echoes the values; the same parameters are posted again to
		// complete the change.
		Response confirm = app.post("/EditContactConfirm.action", contact);
		assertTrue(confirm.body, confirm.body.contains("name=\"spaceContact.name\" value=\"Acme Ltd\""));
		Response done = app.post("/EditContactComplete.action", contact);
		assertTrue(done.body, done.body.contains("The contact information has been changed."));
		// The stored contact is found through the space key, which joins space_contact to this
		// app's space.
		assertEquals("Ann", app.one("SELECT c.person FROM space_contact c JOIN space s ON s.id = c.space_id WHERE s.space_key = ?", app.key));
		assertTrue(app.mailTo(app.owner + "@" + app.key + ".example").contains("Organization: Acme Ltd"));
		// the contact of the China site is not this site's
		assertEquals(404, app.get("/EditContactChina.action").status);
	}

	@Test
	public void paidOnlyPagesRefuseATrial() throws Exception {
		// Each page must answer 200 with an explanatory message, not an error status, while the
		// licence is a trial.
		for (String page : new String[] { "/EditLicence.action", "/EditPlan.action", "/PaymentHistory.action", "/OutputQuotation.action",
				"/OutputInvoice.action", "/OutputReceipt.action", "/ChangePayment.action", "/EditPaymentInvoice.action" }) {
			Response r = app.get(page);
			assertEquals(page, 200, r.status);
			assertTrue(page + r.body, r.body.contains("not available with the current licence"));
		}
	}

	@Test
	public void thePriceListIsJsonOrJsonp() throws Exception {
		// The request carries a null body and an empty header map, so it is a plain GET.
		Response json = app.request("GET", WebApp.SITE + ".localhost", "/LicenceSimulatorListAsync.action", null, new java.util.LinkedHashMap<>());
		assertEquals(json.toString(), 200, json.status);
		JSONObject list = new JSONObject(json.body);
		assertTrue(list.getJSONArray("licence").length() > 0);
		assertTrue(list.getJSONArray("licence").getJSONObject(0).has("price"));
		assertTrue(list.getJSONArray("payment").length() > 0);
		Response jsonp = app.request("GET", WebApp.SITE + ".localhost", "/LicenceSimulatorListAsync.action?callback=show", null, new java.util.LinkedHashMap<>());
		// A callback that is a plain name wraps the JSON in a call to that name.
		assertTrue(jsonp.body, jsonp.body.startsWith("show("));
		// a callback that is no JavaScript name gets plain JSON
		Response unsafe = app.request("GET", WebApp.SITE + ".localhost", "/LicenceSimulatorListAsync.action?callback=alert(1)", null, new java.util.LinkedHashMap<>());
		assertTrue(unsafe.body, unsafe.body.startsWith("{"));
	}

	@Test
	public void aLicenceKeyThatDoesNotDecodeIsRefused() throws Exception {
		Response form = app.get("/EditLicenceKey.action");
		assertEquals(form.toString(), 200, form.status);
		assertTrue(form.body, form.body.contains("name=\"licenceKey\""));
		// The stored key is read first so that the final check proves neither step replaced it.
		String before = app.one("SELECT l.licence_key FROM licence l JOIN space s ON s.id = l.space_id WHERE s.space_key = ?", app.key);
		for (String step : new String[] { "/EditLicenceKeyConfirm.action", "/EditLicenceKeyComplete.action" }) {
			// The key is sent with surrounding spaces; the form echoes it trimmed, which shows
			// that whitespace is stripped before the key is checked.
			Response refused = app.post(step, "licenceKey=" + WebApp.enc("  AAAA-BBBB-CCCC  "));
			assertTrue(refused.body, refused.body.contains("data-field=\"licenceKey\"") && refused.body.contains(">AAAA-BBBB-CCCC</textarea>"));
		}
		assertEquals(before, app.one("SELECT l.licence_key FROM licence l JOIN space s ON s.id = l.space_id WHERE s.space_key = ?", app.key));
	}

	@Test
	public void aPaidSpaceOpensItsPagesAndMailsPlanAndPaymentChanges() throws Exception {
		// The id, licence type and trial expiry are read first so that the finally block can
		// restore the trial.
		Integer spaceId = Integer.valueOf(app.one("SELECT id FROM space WHERE space_key = ?", app.key));
		String type = app.one("SELECT licence_type_id FROM licence WHERE space_id = ?", spaceId);
		String expiry = app.one("SELECT trial_expiry_date FROM licence WHERE space_id = ?", spaceId);
		// the stand-ins refuse every payment: the licence is set paid here, with a paid month
		app.update("UPDATE licence SET trial_expiry_date = NULL, payment = 5 WHERE space_id = ?", spaceId);
		long now = System.currentTimeMillis(), day = 86400000L;
		// Five days back gives the start, due and paid dates, and the period runs to 25 days
		// ahead, so the inserted paid month covers today.
		java.sql.Date start = new java.sql.Date(now - 5 * day);
		app.update("INSERT INTO billing (space_id, type, status, payment, amount, started_on, expired_on, due_date, paid_on)"
				+ " VALUES (?, 1, 3, 5, 100, ?, ?, ?, ?)", spaceId, start, new java.sql.Date(now + 25 * day), start, start);
		try {
			// MAX(id) selects the billing row just inserted, whose invoice page is opened below.
			String billing = app.one("SELECT MAX(id) FROM billing WHERE space_id = ?", spaceId);
			for (String page : new String[] { "/EditLicence.action", "/EditPlan.action", "/ChangePayment.action", "/PaymentHistory.action",
					"/EditPaymentInvoice.action?billing.id=" + billing }) {
				assertEquals(page, 200, app.get(page).status);
			}
			// The confirm page passes the chosen type on as changeType 3.
			Response confirm = app.post("/EditPlanConfirm.action", "licence.licenceTypeId=3&licence.payment=5");
			assertTrue(confirm.body, confirm.body.contains("name=\"changeType\" value=\"3\""));
			// The mail count is taken before the two changes so that only the mails they send are
			// counted.
			int mails = app.mails().length;
			assertEquals(200, app.post("/EditPlanComplete.action", "licence.licenceTypeId=3&remarks=down").status);
			// A payment change takes effect at once, as the stored payment 6 shows.
			assertEquals(200, app.post("/ChangePaymentComplete.action", "toPayment=6&content=yearly").status);
			assertEquals("6", app.one("SELECT payment FROM licence WHERE space_id = ?", spaceId));
			// the owner and support, for each change
			assertEquals(mails + 4, app.mails().length);
		} finally {
			// Restores the saved type and expiry and clears payment, which the update above set.
			app.update("UPDATE licence SET licence_type_id = ?, trial_expiry_date = ?, payment = NULL WHERE space_id = ?", Integer.valueOf(type),
					expiry, spaceId);
		}
	}
}
