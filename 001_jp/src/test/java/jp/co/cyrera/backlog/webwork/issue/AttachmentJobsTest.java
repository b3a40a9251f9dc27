/*
 * Walks one upload session through the attachment actions. It takes a token from the new-token
 * action and makes three uploads, of which one is deleted. An issue added with that session turns
 * the remaining two into its attachments. It then checks the inline image and PDF views, single
 * and zip download, and delete. IssueData builds the project data once before the test, and its
 * find and ajax helpers parse answers and send Ajax posts.
 */
package jp.co.cyrera.backlog.webwork.issue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import jp.co.cyrera.backlog.webwork.WebApp;
import jp.co.cyrera.backlog.webwork.WebApp.Response;

/** Attachments of an issue: upload session and temporary files, inline image and PDF, download, zip of all, delete. */
public class AttachmentJobsTest {

	/**
	 * The app is itself the class rule, with no root setup around it.
	 */
	@ClassRule
	public static WebApp app = new WebApp(false, 5);

	static IssueData d;

	@BeforeClass
	public static void data() throws Exception {
		d = new IssueData(app);
	}

	/**
	 * Posts one file into the session as an Ajax upload and returns its uploadFileId from the JSON
	 * answer.
	 */
	static String upload(String token, String name, byte[] content) throws Exception {
		Map<String, String> f = new LinkedHashMap<>();
		f.put("uploadSessionToken", token);
		Response r = app.upload("/EditAttachmentAsyncAdd.action", f, "Filedata", name, content, Map.of("X-Requested-With", "XMLHttpRequest"));
		return IssueData.find(r.body, "\"uploadFileId\":\"([^\"]+)\"");
	}

	@Test
	public void uploadViewDownloadZipAndDeleteAttachments() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 4 by 4 PNG written by ImageIO, so the bytes are a real image the views can compare
		// against.
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
		byte[] pdf = "%PDF-1.4\n%%EOF\n".getBytes();
		String token = IssueData.find(d.ajax("/EditAttachmentAsyncNewToken.action", "").body, "\"uploadSessionToken\":\"([^\"]+)\"");
		String tmp = upload(token, "dot.png", png.toByteArray());
		// Before the issue exists, the temporary file is viewed by tmpId and token and must come
		// back byte for byte.
		Response preview = app.get("/ViewAttachmentOutputImage.action?tmpId=" + tmp + "&uploadSessionToken=" + token);
		assertEquals("image/png", preview.contentType);
		assertArrayEquals(png.toByteArray(), preview.bytes);
		String gone = upload(token, "drop.txt", "x".getBytes());
		// drop.txt leaves the session with 204, so only dot.png and spec.pdf reach the issue.
		assertEquals(204, app.post("/EditAttachmentAsyncDelete.action", "uploadSessionToken=" + token + "&uploadFileId=" + gone).status);
		upload(token, "spec.pdf", pdf);
		// Adding the issue with the token attaches what the session still holds.
		Response added = d.ajax("/AddIssueAddAjax.action", "issue.projectId=" + d.projectId + "&issue.issueTypeId=" + d.type
				+ "&issue.summary=Logo&issue.priority=3&uploadSessionToken=" + token);
		String key = IssueData.find(added.body, "\"issueKey\":\"([^\"]+)\"");
		String id = d.id(key);
		// Three uploads minus the one deleted gives the two rows checked here and the count of 2
		// in the limit answer.
		assertEquals("2", app.one("SELECT count(*) FROM attachment WHERE issue_id = ?", Integer.valueOf(id)));
		assertTrue(app.get("/GetAttachmentLimitAjax.action?issueId=" + id).body.contains("\"attachmentsCount\":2,"));
		String image = app.one("SELECT id FROM attachment WHERE issue_id = ? AND name = 'dot.png'", Integer.valueOf(id));
		String doc = app.one("SELECT id FROM attachment WHERE issue_id = ? AND name = 'spec.pdf'", Integer.valueOf(id));
		Response inline = app.get("/ViewAttachmentOutputImage.action?attachmentId=" + image);
		assertArrayEquals(png.toByteArray(), inline.bytes);
		// The attachment page embeds the image through the inline output action.
		assertTrue(app.get("/ViewAttachment.action?attachmentId=" + image).body.contains("ViewAttachmentOutputImage.action?attachmentId=" + image));
		Response pdfOut = app.get("/ViewAttachmentOutputPdf.action?attachmentId=" + doc);
		assertEquals("application/pdf", pdfOut.contentType);
		assertArrayEquals(pdf, pdfOut.bytes);
		Response dl = app.get("/DownloadAttachment.action?attachmentId=" + doc);
		assertArrayEquals(pdf, dl.bytes);
		// The PDF view refuses the PNG with 404.
		assertEquals(404, app.get("/ViewAttachmentOutputPdf.action?attachmentId=" + image).status);
		Response zip = app.get("/DownloadAllAttachment.action?key=" + key);
		StringBuilder names = new StringBuilder();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.bytes))) {
			// Collects every entry name of the zip, space-separated.
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				names.append(e.getName()).append(' ');
			}
		}
		assertTrue(names.toString(), names.toString().contains("dot.png") && names.toString().contains("spec.pdf"));
		// The headers must give the download the name of the issue key followed by .zip, in
		// quotes.
		assertTrue(zip.headers.toString(), zip.headers.toString().contains("\"" + key + ".zip\""));
		Response del = app.post("/EditAttachmentDelete.action", "attachment.id=" + doc + "&issueId=" + id);
		assertTrue(del.body, del.body.contains("id=\"attachmentDeleted\""));
		// One attachment left after the PDF is deleted.
		assertEquals("1", app.one("SELECT count(*) FROM attachment WHERE issue_id = ?", Integer.valueOf(id)));
		// the add ended its upload session
		assertEquals(404, app.post("/EditAttachmentAsyncDeleteAll.action", "uploadSessionToken=" + token).status);
	}
}
