/*
 * Checks user icons end to end. The owner uploads a generated PNG through the profile form, and
 * the stored icon path, the small and large icon actions and the profile page's image link must
 * all serve PNG images. For a user with no uploaded icon, or a viewer not allowed to see one, the
 * actions redirect to default images instead. A second test makes sure an empty upload is refused
 * and leaves the chosen icon in place.
 */
package jp.co.cyrera.backlog.webwork.user;

import static jp.co.cyrera.backlog.webwork.user.UserAdminJobsTest.addUser;
import static jp.co.cyrera.backlog.webwork.user.UserAdminJobsTest.find;
import static jp.co.cyrera.backlog.webwork.user.UserAdminJobsTest.login;
import static jp.co.cyrera.backlog.webwork.user.UserAdminJobsTest.ok;
import static jp.co.cyrera.backlog.webwork.user.UserAdminJobsTest.userRowId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.ClassRule;
import org.junit.Test;

import jp.co.cyrera.backlog.webwork.WebApp;
import jp.co.cyrera.backlog.webwork.WebApp.Response;

/** An uploaded user icon comes back as an image, small and large; no icon and no right to see it give the code's default images. */
public class UserIconJobsTest {

	@ClassRule
	public static WebApp app = new WebApp(false, 5);

	@Test
	public void anUploadedIconComesBackAsAnImageAndOthersGetTheDefaults() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// ImageIO writes a blank 120 by 120 image as PNG bytes for the multipart field img.
		ImageIO.write(new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB), "png", png);
		Map<String, String> fields = new LinkedHashMap<>();
		fields.put("userOriginalData.name", "Owner");
		fields.put("userOriginalData.mailAddress", app.owner + "@" + app.key + ".example");
		fields.put("originalIcon", "true");
		ok(app.upload("/EditProfileUpdate.action", fields, "img", "me.png", png.toByteArray(), new LinkedHashMap<>()));
		String owner = userRowId(app, "owner");
		// The stored value points at UserIcon.action with the owner's row id, followed by a t
		// parameter.
		assertTrue(app.one("SELECT icon FROM users WHERE id = ?", Integer.valueOf(owner)).startsWith("UserIcon.action?iconId=" + owner + "&t="));

		for (String path : new String[] { "/UserIcon.action?iconId=", "/UserLargeIconImage.action?iconId=" }) {
			Response icon = ok(app.get(path + owner));
			assertEquals(path, "image/png", icon.contentType);
			assertTrue(path, ImageIO.read(new ByteArrayInputStream(icon.bytes)).getWidth() > 0);
		}
		Response otherSize = ok(app.get("/UserLargeIconImage.action?size=20&iconId=" + owner));
		assertEquals("a size that is not stored gets the large icon", 100, ImageIO.read(new ByteArrayInputStream(otherSize.bytes)).getWidth());

		// The img src starts with /backlog, and the capture group leaves that prefix off so
		// app.get can fetch the large icon path as it fetches the other paths.
		assertEquals("image/png", ok(app.get(find(ok(app.get("/user/" + app.owner)).body, "<img src=\"/backlog(/UserLargeIcon[^\"]+)\""))).contentType);

		Map<String, String> leo = login(app, "leo", addUser(app, "leo", 84));
		Response noIcon = app.get("/UserIcon.action?iconId=" + userRowId(app, "leo"));
		assertEquals(302, noIcon.status);
		// leo was added with the default icon path, so his small icon redirects to null-20.gif
		// instead of serving an image.
		assertTrue(noIcon.location, noIcon.location.endsWith("/backlog/images/null-20.gif"));
		Response unreadable = app.request("GET", app.host(), "/UserIcon.action?iconId=" + owner, null, leo);
		// In leo's session the owner's icon is not served: the small request redirects to
		// no_user_32.png and the large one to no_user_100.png.
		assertTrue(unreadable.location, unreadable.location.endsWith("/backlog/images/no_user_32.png"));
		Response unreadableLarge = app.request("GET", app.host(), "/UserLargeIconImage.action?iconId=" + owner, null, leo);
		assertTrue(unreadableLarge.location, unreadableLarge.location.endsWith("/backlog/images/no_user_100.png"));
		assertEquals("image/png", ok(app.get("/images/no_user_32.png")).contentType);
	}

	@Test
	public void anEmptyUploadKeepsTheChosenIcon() throws Exception {
		Map<String, String> fields = new LinkedHashMap<>();
		fields.put("userOriginalData.name", "Mia");
		fields.put("userOriginalData.mailAddress", "mia@example.com");
		fields.put("originalIcon", "true");
		Map<String, String> mia = login(app, "mia", addUser(app, "mia", 84));
		// The upload goes out with the shared app.cookies, so they are swapped for mia's session
		// here; finally restores them so later requests in the class go out as before, even when
		// the upload or its check fails.
		Map<String, String> saved = new LinkedHashMap<>(app.cookies);
		try {
			app.cookies.clear();
			app.cookies.putAll(mia);
			// An empty file name with no bytes is refused with an error on a 200 page.
			Response refused = ok(app.upload("/EditProfileUpdate.action", fields, "img", "", new byte[0], new LinkedHashMap<>()));
			assertTrue(refused.body, refused.body.contains("class=\"error\""));
		} finally {
			app.cookies.clear();
			app.cookies.putAll(saved);
		}
		// The icon stays the default path that addUser posted.
		assertEquals("/images/no_user_32.png", app.one("SELECT icon FROM users WHERE id = ?", Integer.valueOf(userRowId(app, "mia"))));
	}
}
