/*
 * Stand-in for the git server's back end (the maker's git server; no registry serves it): the HTTP API the
 * web app calls to make, move and remove a project's git folder and its repositories
 * (POST [/<context>]/api/git/{create,delete,move}/<PRJ>[/<repo>.git], the space named by the Host header, the
 * new name by the Destination header), and the record of each push: a post-receive hook in every bare
 * repository it makes reports the pushed refs, and the new commits and their changed paths are stored in the
 * tables revision and revision_change, with a "git pushed" project activity, as the server did. Repositories
 * are the local bare repositories of backlog.git.rpc.GitRPCClient,
 * <backlog.git.root>/<spaceKey>/<projectKey>/<repoName>.git. It listens on a free localhost port, written to
 * <backlog.git.root>/.server-port for the hooks.
 */
package backlog.git.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Comparator;
import java.util.stream.Stream;

import javax.sql.DataSource;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.treewalk.EmptyTreeIterator;
import org.eclipse.jgit.treewalk.TreeWalk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class GitServer {

	private DataSource dataSource;

	private HttpServer server;

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	/** The folder of the bare repositories (the same as GitRPCClient's). */
	public static File root() {
		return new File(System.getProperty("backlog.git.root", new File(System.getProperty("user.home"), "backlog/git").getPath()));
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
		root().mkdirs();
		Files.write(new File(root(), ".server-port").toPath(), String.valueOf(getPort()).getBytes(StandardCharsets.US_ASCII));
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
		}
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private void handle(HttpExchange ex) throws IOException {
		int status;
		String body = "";
		try {
			String path = ex.getRequestURI().getPath();
			String[] p;
			if (path.startsWith("/hook/")) {
				p = path.substring("/hook/".length()).split("/");
				recordPush(p[0], p[1], p[2], new String(read(ex.getRequestBody()), StandardCharsets.UTF_8));
				status = 200;
			} else if (path.contains("/api/git/")) {
				p = path.substring(path.indexOf("/api/git/") + "/api/git/".length()).split("/");
				String host = ex.getRequestHeaders().getFirst("Host");
				File project = new File(new File(root(), spaceKey(host.replaceFirst("[.:].*", ""))), p[1]);
				String destination = ex.getRequestHeaders().getFirst("Destination");
				if (p.length == 2) {
					status = project(p[0], project, destination);
				} else {
					File repo = new File(project, p[2]);
					long size = repo.isDirectory() ? size(repo) : 0;
					status = repository(p[0], repo, destination);
					body = p[0].equals("delete") ? String.valueOf(size) : "";
				}
			} else {
				status = 404;
			}
		} catch (Exception e) {
			status = 500;
			body = String.valueOf(e);
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static int project(String action, File dir, String destination) throws IOException {
		switch (action) {
		case "create":
			dir.mkdirs();
			return 201;
		case "delete":
			delete(dir);
			return 200;
		case "move":
			return dir.renameTo(new File(dir.getParentFile(), destination)) ? 200 : 404;
		default:
			return 404;
		}
	}

	private static int repository(String action, File dir, String destination) throws Exception {
		switch (action) {
		case "create":
			if (dir.exists()) {
				return 409;
			}
			Git.init().setBare(true).setDirectory(dir).call().close();
			File hook = new File(dir, "hooks/post-receive");
			hook.getParentFile().mkdirs();
			String name = dir.getName().replaceFirst("\\.git$", "");
			Files.write(hook.toPath(), ("#!/bin/sh\n# reports the push to the git server stand-in, which records it\n"
					+ "curl -sf --data-binary @- \"http://127.0.0.1:$(cat '" + root().getPath() + "/.server-port')/hook/"
					+ dir.getParentFile().getParentFile().getName() + "/" + dir.getParentFile().getName() + "/" + name + "\"\n")
					.getBytes(StandardCharsets.UTF_8));
			hook.setExecutable(true);
			return 201;
		case "delete":
			delete(dir);
			return 200;
		case "move":
			return dir.renameTo(new File(dir.getParentFile(), destination + ".git")) ? 200 : 404;
		default:
			return 404;
		}
	}

	/** The space key as stored, for the host name's first label. */
	private String spaceKey(String label) throws SQLException {
		try (Connection c = dataSource.getConnection();
				PreparedStatement ps = c.prepareStatement("SELECT space_key FROM space WHERE LOWER(space_key) = LOWER(?)")) {
			ps.setString(1, label);
			ResultSet rs = ps.executeQuery();
			String key = rs.next() ? rs.getString(1) : label;
			c.commit();
			return key;
		}
	}

	/**
	 * Stores the commits of each pushed branch that the repository's rows lack, each with the paths it changed
	 * against its first parent, and one "git pushed" project activity per pushed branch or tag, as the server did.
	 * The lines are those of a post-receive hook: old id, new id, ref name.
	 */
	private void recordPush(String spaceKey, String projectKey, String repoName, String lines) throws Exception {
		File dir = new File(new File(new File(root(), spaceKey), projectKey), repoName + ".git");
		try (Connection c = dataSource.getConnection();
				Repository repo = new FileRepositoryBuilder().setGitDir(dir).build()) {
			Object[] ids = row(c, "SELECT r.id, p.id, s.id, s.owner_id FROM repository r JOIN project p ON p.id = r.project_id"
					+ " JOIN space s ON s.id = p.space_id WHERE s.space_key = ? AND p.project_key = ? AND r.name = ? AND r.type = 1",
					spaceKey, projectKey, repoName);
			if (ids == null) {
				return;
			}
			Timestamp now = new Timestamp(System.currentTimeMillis());
			for (String line : lines.split("\n")) {
				String[] f = line.trim().split(" ");
				if (f.length != 3 || !f[2].startsWith(Constants.R_HEADS) && !f[2].startsWith(Constants.R_TAGS)) {
					continue;
				}
				boolean created = ObjectId.zeroId().name().equals(f[0]);
				boolean deleted = ObjectId.zeroId().name().equals(f[1]);
				StringBuilder revisions = new StringBuilder();
				int count = 0;
				Object pusher = ids[3];
				if (!deleted) {
					try (RevWalk rw = new RevWalk(repo)) {
						rw.markStart(rw.parseCommit(ObjectId.fromString(f[1])));
						if (!created) {
							rw.markUninteresting(rw.parseCommit(ObjectId.fromString(f[0])));
						}
						for (RevCommit commit : rw) {
							Object author = one(c, "SELECT id FROM users WHERE space_id = ? AND mail_address = ?", ids[2],
									commit.getAuthorIdent().getEmailAddress());
							if (count == 0 && author != null) {
								pusher = author;
							}
							if (f[2].startsWith(Constants.R_HEADS) && one(c, "SELECT id FROM revision WHERE repository_id = ? AND revision = ?",
									ids[0], commit.name()) == null) {
								record(c, repo, rw, commit, ids[0], author, pusher, now);
							}
							revisions.append(count++ == 0 ? "" : ",").append("{\"rev\":\"").append(commit.name())
									.append("\",\"comment\":\"").append(json(commit.getFullMessage())).append("\"}");
						}
					}
				}
				insert(c, "INSERT INTO project_activity (project_id, type, content_json, created_user_id, created, updated_user_id, updated)"
						+ " VALUES (?,?,?,?,?,?,?)", ids[1], 12, "{\"ref\":\"" + json(f[2]) + "\",\"revision_type\":\"commit\",\"revisions\":["
						+ revisions + "],\"change_type\":\"" + (created ? "create" : deleted ? "delete" : "update")
						+ "\",\"revision_count\":" + count + ",\"repository\":{\"name\":\"" + json(repoName) + "\",\"id\":" + ids[0] + "}}",
						pusher, now, pusher, now);
			}
			c.commit();
		}
	}

	/** A revision row and its revision_change rows. */
	private static void record(Connection c, Repository repo, RevWalk rw, RevCommit commit, Object repositoryId, Object authorId,
			Object userId, Timestamp now) throws Exception {
		long revisionId = insert(c, "INSERT INTO revision (repository_id, revision, message, author, author_mail_address,"
				+ " author_user_id, committed_on, created_user_id, created, updated_user_id, updated) VALUES (?,?,?,?,?,?,?,?,?,?,?)",
				repositoryId, commit.name(), commit.getFullMessage(), commit.getAuthorIdent().getName(),
				commit.getAuthorIdent().getEmailAddress(), authorId, new Timestamp(commit.getCommitTime() * 1000L), userId, now, userId, now);
		try (TreeWalk tw = new TreeWalk(repo)) {
			tw.setRecursive(true);
			RevCommit parent = commit.getParentCount() == 0 ? null : rw.parseCommit(commit.getParent(0));
			if (parent == null) {
				tw.addTree(new EmptyTreeIterator());
			} else {
				tw.addTree(parent.getTree());
			}
			tw.addTree(commit.getTree());
			for (DiffEntry e : DiffEntry.scan(tw)) {
				boolean deleted = e.getChangeType() == DiffEntry.ChangeType.DELETE;
				FileMode mode = deleted ? e.getOldMode() : e.getNewMode();
				insert(c, "INSERT INTO revision_change (revision_id, path, change_type, path_type, base_path, base_revision,"
						+ " created_user_id, created, updated_user_id, updated) VALUES (?,?,?,?,?,?,?,?,?,?)",
						(int) revisionId, deleted ? e.getOldPath() : e.getNewPath(), e.getChangeType().name().substring(0, 1),
						mode == FileMode.SYMLINK ? "L" : "F", deleted ? null : e.getOldPath(), parent == null ? null : parent.name(),
						userId, now, userId, now);
			}
		}
	}

	private static String json(String s) {
		StringBuilder b = new StringBuilder();
		for (char ch : s.toCharArray()) {
			if (ch == '"' || ch == '\\') {
				b.append('\\').append(ch);
			} else if (ch < 0x20) {
				b.append(String.format("\\u%04x", (int) ch));
			} else {
				b.append(ch);
			}
		}
		return b.toString();
	}

	private static Object[] row(Connection c, String sql, Object... params) throws SQLException {
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			ResultSet rs = ps.executeQuery();
			if (!rs.next()) {
				return null;
			}
			Object[] row = new Object[rs.getMetaData().getColumnCount()];
			for (int i = 0; i < row.length; i++) {
				row[i] = rs.getObject(i + 1);
			}
			return row;
		}
	}

	private static Object one(Connection c, String sql, Object... params) throws SQLException {
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getObject(1) : null;
		}
	}

	private static long insert(Connection c, String sql, Object... params) throws SQLException {
		try (PreparedStatement ps = c.prepareStatement(sql, new String[] { "id" })) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			ps.executeUpdate();
			ResultSet keys = ps.getGeneratedKeys();
			return keys.next() ? keys.getLong(1) : 0;
		}
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	private static long size(File dir) throws IOException {
		try (Stream<java.nio.file.Path> s = Files.walk(dir.toPath())) {
			return s.mapToLong(f -> f.toFile().length()).sum();
		}
	}

	private static void delete(File dir) throws IOException {
		if (dir.exists()) {
			try (Stream<java.nio.file.Path> s = Files.walk(dir.toPath())) {
				s.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
			}
		}
	}
}
