/*
 * Reads Ajax request bodies and writes whole responses through WebWork's ServletActionContext, so
 * calls must run on the thread serving that request. Every response method goes through prepare,
 * which sets the status, an optional content type and Cache-Control: no-cache; write then adds and
 * flushes a body when one is given, while the SerializableJson variants hand the writer to the
 * JSON object.
 */
package jp.co.cyrera.backlog.webwork.helper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.cyrera.backlog.util.json.builder.JsonBuilder;
import jp.co.cyrera.backlog.util.json.builder.SerializableJson;

import org.json.JSONException;
import org.json.JSONObject;

import com.opensymphony.webwork.ServletActionContext;

/**
 * Ajax リクエストへの応答を書き出すヘルパー。
 * 応答本文を書いたアクションは NONE を返す。
 */
public class AjaxHelper {

	private static final String CONTENT_TYPE_JSON = "application/json; charset=UTF-8";

	private static final String CONTENT_TYPE_JAVASCRIPT = "text/javascript; charset=UTF-8";

	/**
	 * X-Requested-With: XMLHttpRequest が付いていれば Ajax リクエスト
	 */
	public static boolean isAjaxRequest(HttpServletRequest request) {
		// A missing header is null, and equalsIgnoreCase(null) gives false.
		return "XMLHttpRequest".equalsIgnoreCase(request.getHeader("X-Requested-With"));
	}

	/**
	 * リクエストボディを JSON オブジェクトとして読む
	 */
	public static JSONObject getRequestJson() throws IOException, JSONException {
		HttpServletRequest request = ServletActionContext.getRequest();
		// UTF-8 is set only when the client named no charset; this must happen before getReader,
		// after which the encoding can no longer change.
		if (request.getCharacterEncoding() == null) {
			request.setCharacterEncoding("UTF-8");
		}
		StringBuilder body = new StringBuilder();
		BufferedReader reader = request.getReader();
		char[] buf = new char[4096];
		int n;
		while ((n = reader.read(buf)) != -1) {
			body.append(buf, 0, n);
		}
		// An empty body parses as "{}"; any other text that is not a JSON object throws
		// JSONException.
		return new JSONObject(body.length() == 0 ? "{}" : body.toString());
	}

	public static void responseJson(SerializableJson json) throws IOException {
		HttpServletResponse response = prepare(HttpServletResponse.SC_OK, CONTENT_TYPE_JSON);
		PrintWriter writer = response.getWriter();
		json.read(writer);
		writer.flush();
	}

	public static void responseJson(String json) throws IOException {
		write(HttpServletResponse.SC_OK, CONTENT_TYPE_JSON, json);
	}

	public static void responseJsonP(String json, String callback) throws IOException {
		// Callback "cb" with json {"a":1} gives the body cb({"a":1});.
		write(HttpServletResponse.SC_OK, CONTENT_TYPE_JAVASCRIPT, callback + "(" + json + ");");
	}

	public static void responseBadRequest() throws IOException {
		// Status and headers only, with no content type or body.
		write(HttpServletResponse.SC_BAD_REQUEST, null, null);
	}

	public static void responseBadRequest(String message) throws IOException {
		write(HttpServletResponse.SC_BAD_REQUEST, CONTENT_TYPE_JSON, message);
	}

	public static void responseBadRequest(SerializableJson json) throws IOException {
		HttpServletResponse response = prepare(HttpServletResponse.SC_BAD_REQUEST, CONTENT_TYPE_JSON);
		PrintWriter writer = response.getWriter();
		json.read(writer);
		writer.flush();
	}

	public static void responseBodRequestJson(String json) throws IOException {
		write(HttpServletResponse.SC_BAD_REQUEST, CONTENT_TYPE_JSON, json);
	}

	public static void responseConflictJson(String json) throws IOException {
		write(HttpServletResponse.SC_CONFLICT, CONTENT_TYPE_JSON, json);
	}

	public static void responseForbidden() throws IOException {
		write(HttpServletResponse.SC_FORBIDDEN, null, null);
	}

	public static void responseNotFound() throws IOException {
		write(HttpServletResponse.SC_NOT_FOUND, null, null);
	}

	public static void responseNoContent() throws IOException {
		write(HttpServletResponse.SC_NO_CONTENT, null, null);
	}

	/**
	 * JSON の文字列リテラルの中身としてエスケープする。null は空文字。
	 */
	public static String escapeJson(String str) {
		// null gives "", whereas escapeControl returns null.
		if (str == null) {
			return "";
		}
		return JsonBuilder.escape(str, false);
	}

	/**
	 * JSON テキスト中の生の制御文字をエスケープする
	 */
	public static String escapeControl(String str) {
		if (str == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c == '\n') {
				sb.append("\\n");
			} else if (c == '\r') {
				sb.append("\\r");
			} else if (c == '\t') {
				sb.append("\\t");
			} else if (c < 0x20 || c == 0x7f) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private static HttpServletResponse prepare(int status, String contentType) {
		HttpServletResponse response = ServletActionContext.getResponse();
		// Status and headers are set before any body is written.
		response.setStatus(status);
		if (contentType != null) {
			response.setContentType(contentType);
		}
		response.setHeader("Cache-Control", "no-cache");
		return response;
	}

	private static void write(int status, String contentType, String body) throws IOException {
		HttpServletResponse response = prepare(status, contentType);
		// Without a body the writer is never fetched.
		if (body != null) {
			PrintWriter writer = response.getWriter();
			writer.write(body);
			writer.flush();
		}
	}
}
