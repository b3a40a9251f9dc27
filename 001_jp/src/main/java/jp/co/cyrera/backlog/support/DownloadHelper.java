/*
 * Sends content to the servlet response as a file attachment. Each download overload calls
 * setContentTypeAndHeader first, then sets the length where it is known and copies the bytes, so
 * headers are in place before the body. Streams the helper opens or receives are closed in
 * finally, and streaming SXSSF workbooks are disposed after writing to release their temporary
 * files. Exceptions are caught inside each overload and never reach the caller.
 */
package jp.co.cyrera.backlog.support;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.cyrera.backlog.util.IOUtil;
import jp.co.cyrera.backlog.util.ServletUtil;

import org.apache.commons.io.IOUtils;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class DownloadHelper {

    protected HttpServletRequest request;

    protected HttpServletResponse response;

    public DownloadHelper(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
    }

    public void download(byte[] data, String fileName) {
        try {
            setContentTypeAndHeader(fileName);
            response.setContentLength(data.length);
            IOUtils.write(data, response.getOutputStream());
        } catch (Exception e) {
            // ignore
        }
    }

    public void download(File file) {
        download(file, file.getName());
    }

    public void download(File file, String fileName) {
        InputStream in = null;
        try {
            setContentTypeAndHeader(fileName);
            // The length comes from the file size before the file is opened, so a file that cannot
            // be opened leaves the headers set with no body written.
            response.setContentLength((int) file.length());

            in = new FileInputStream(file);
            IOUtils.copy(in, response.getOutputStream());

        } catch (Exception e) {
            // ignore
        } finally {
            if (in != null) {
                IOUtil.close(in);
            }
        }
    }

    /**
     * The caller gives up the stream: it is closed here whether or not the copy succeeds, and size
     * is sent as Content-Length without being checked against the stream.
     */
    public void download(InputStream is, Integer size, String fileName) {
        try {
            setContentTypeAndHeader(fileName);
            response.setContentLength(size);
            IOUtils.copy(is, response.getOutputStream());

        } catch (Exception e) {
            // ignore
        } finally {
            if (is != null) {
                IOUtil.close(is);
            }
        }
    }

    public void download(Workbook workbook, String fileName) {
        try {
            setContentTypeAndHeader(fileName);
            workbook.write(response.getOutputStream());

        } catch (Exception e) {
            // ignore
        } finally {
            if (workbook != null && workbook instanceof SXSSFWorkbook) {
                ((SXSSFWorkbook) workbook).dispose();
            }
        }
    }

    public void setContentTypeAndHeader(String fileName) throws UnsupportedEncodingException {
        // The Android package type is used only for a .apk name requested by an agent containing
        // "Android"; every other case, including .apk from other agents, is sent as generic
        // binary.
        if (fileName.endsWith(".apk") && request.getHeader("user-agent") != null && request.getHeader("user-agent").contains("Android")) {
            response.setContentType("application/vnd.android.package-archive");
        } else {
            response.setContentType("application/octet-stream");
        }
        // Sends the name in two forms, a request-dependent encoded filename and an extended
        // filename* percent-encoded in UTF-8, so clients that read filename* can use the UTF-8
        // form.
        response.addHeader("Content-disposition",
                "attachment; filename=\"" + ServletUtil.encodeForContentDisposition(this.request, fileName) + "\"; filename*=UTF-8''"
                        + ServletUtil.urlEncodeByUTF8ForContentDisposition(this.request, fileName));
    }

    /**
     * The default is Windows-31J for the domestic edition and UTF-8 overseas, and each default
     * changes only in the opposite case: domestic with lang "en" on a Mac gives UTF-8, and
     * overseas with "ja" on Windows gives Windows-31J. A null lang counts as non-Japanese.
     */
    public String getZipEncoding(String lang, boolean overseas) {
        String defaultEncoding = overseas ? "UTF-8" : "Windows-31J";
        if (overseas) {
            if ("ja".equals(lang) && ServletUtil.isWindows(this.request)) {
                // 海外版でも日本語の Windows 利用時は Windows-31J
                return "Windows-31J";
            }
        } else {
            if (!"ja".equals(lang) && ServletUtil.isMac(this.request)) {
                // 国内版でも日本語以外の Mac 利用時は UTF-8
                return "UTF-8";
            }
        }
        return defaultEncoding;
    }

}
