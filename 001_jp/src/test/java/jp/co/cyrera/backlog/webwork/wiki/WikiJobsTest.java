package jp.co.cyrera.backlog.webwork.wiki;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;

import jp.co.cyrera.backlog.webwork.WebApp;

public class WikiJobsTest {

	@ClassRule
	public static WebApp app = new WebApp(false, 5);

	static void p(String n, WebApp.Response r) {
		System.out.println(n + " " + r.status + " " + r.location + " " + r.contentType + "\n" + (r.body.length() > 1500 ? r.body.substring(0, 1500) : r.body));
	}

	@Test
	public void probe() throws Exception {
		app.post("/EditProjectAdd.action", "project.key=WIKI&project.name=Wiki+Project");
		app.post("/EditWikiAdd.action", "projectKey=WIKI&page.name=Guide&page.content=" + WebApp.enc("* Head\nline one\n#tag1") + "&mailNotify=true");
		String id = app.one("SELECT id FROM page WHERE name = 'Guide' AND project_id = (SELECT id FROM project WHERE project_key = 'WIKI' AND space_id = (SELECT id FROM space WHERE space_key = ?))", app.key);
		WebApp.Response edit = app.get("/EditWikiDisplayUpdateInput.action?projectKey=WIKI&page.id=" + id + "&page.name=Guide");
		p("P6", edit);
		String updated = edit.body.replaceAll("(?s).*name=\"page.updated\" value=\"([^\"]*)\".*", "$1");
		p("P7", app.post("/EditWikiUpdate.action", "projectKey=WIKI&page.id=" + id + "&page.name=Guide&page.updated=" + WebApp.enc(updated) + "&page.content=" + WebApp.enc("* Head\nline two") + "&mailNotify=true"));
		p("P7b", app.post("/EditWikiUpdate.action", "projectKey=WIKI&page.id=" + id + "&page.name=Guide&page.updated=" + WebApp.enc(updated) + "&page.content=" + WebApp.enc("* Head\nline three")));
		p("P8", app.get("/ShowHistory.action?projectKey=WIKI&name=Guide"));
		p("P9", app.get("/ShowVersion.action?projectKey=WIKI&name=Guide&version=1"));
		p("P10", app.get("/wiki/WIKI/diff/1...2/Guide"));
		p("P11", app.post("/EditWikiRevert.action", "projectKey=WIKI&page.id=" + id + "&version=1"));
		p("P12", app.get("/DisplayCopyInput.action?projectKey=WIKI&page.id=" + id + "&page.name=Copy"));
		p("P13", app.get("/FindWiki.action?projectKey=WIKI&query=line"));
		p("P14", app.get("/ExportWiki.action?projectKey=WIKI&pageId=" + id + "&choiceExport=text"));
		p("P15", app.get("/ExportWiki.action?projectKey=WIKI&pageId=" + id + "&choiceExport=pdf"));
		String pid = app.one("SELECT project_id FROM page WHERE id = ?", Integer.valueOf(id));
		String token = app.get("/wiki/WIKI/Guide").body.replaceAll("(?s).*name=\"csrf-token\" content=\"([^\"]*)\".*", "$1");
		Map<String, String> h = new LinkedHashMap<>();
		h.put("X-Requested-With", "XMLHttpRequest");
		h.put("X-CSRF-Token", token);
		p("P16", app.send("GET", app.host(), "/GetPages.action?projectId=" + pid, null, null, h, app.cookies));
		p("P17", app.get("/ListAttachments.action?pageId=" + id));
		p("P18", app.upload("/EditWikiAttachmentAsyncAdd.action", Map.of("pageId", id), "Filedata", "a.txt", "hello".getBytes(), h));
		p("P19", app.get("/ListAttachments.action?pageId=" + id));
		String aid = app.one("SELECT id FROM page_attachment WHERE page_id = ?", Integer.valueOf(id));
		p("P20", app.get("/downloadWikiAttachment/" + aid + "/a.txt"));
		p("P21", app.get("/ViewWikiAttachment.action?attachmentId=" + aid));
		p("P22", app.send("POST", app.host(), "/EditWikiAttachmentAsyncDelete.action", "application/x-www-form-urlencoded", ("pageId=" + id + "&attachment.id=" + aid).getBytes(), h, app.cookies));
		p("P23", app.post("/EditWikiDelete.action", "projectKey=WIKI&page.id=" + id));
		p("P24", app.get("/wiki/WIKI/Guide"));
	}
}
