/*
 * Implements the WebDAV file operations behind a project's file store. Creating, moving and
 * removing the store itself are handed to the backend API service. Directory checks, uploads,
 * directory creation, deletes, moves, downloads and thumbnails are sent as WebDAV requests. Each
 * request method builds a WebdavResource through createWebdavResource or createBaseWebdavResource,
 * whose URL path comes from getWebdavPath. It then maps failing HTTP status codes to the checked
 * exceptions of the service interface and closes the resource in a finally block through
 * closeQuietly.
 */
package jp.co.cyrera.backlog.service.webdav.impl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.util.Arrays;

import javax.imageio.stream.ImageInputStream;

import jp.co.cyrera.backlog.BacklogRuntimeException;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.AbstractDAVSVNService;
import jp.co.cyrera.backlog.service.internal.BackendApiService;
import jp.co.cyrera.backlog.service.internal.PackageConstants;
import jp.co.cyrera.backlog.service.webdav.AlreadyExistsException;
import jp.co.cyrera.backlog.service.webdav.DirNotFoundException;
import jp.co.cyrera.backlog.service.webdav.FileNotFoundException;
import jp.co.cyrera.backlog.service.webdav.FileNotImageException;
import jp.co.cyrera.backlog.service.webdav.LockedException;
import jp.co.cyrera.backlog.service.webdav.WebdavHost;
import jp.co.cyrera.backlog.service.webdav.WebdavService;
import jp.co.cyrera.backlog.util.ImageMagickUtil;
import jp.co.cyrera.backlog.util.ImageUtil;
import jp.co.cyrera.commons.image.ImageUtils;

import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.HttpURL;
import org.apache.commons.io.IOUtils;
import org.apache.webdav.lib.WebdavResource;

/**
 * The backendApiService must be injected through its setter before the store-level methods run.
 * The host, host name, context, text provider and logger used throughout come from inherited
 * members.
 */
public class WebdavServiceImpl extends AbstractDAVSVNService implements
        WebdavService, PackageConstants {

    /**
     * Edge length in pixels that outputThumbnailImage uses when the requested size is below 1; it
     * is passed as both width and height.
     */
    public static final int DEFAULT_THUMBNAIL_SIZE = 100;

    /**
     * Set only by setBackendApiService; the three store-level methods dereference it, so calling
     * them before injection fails with a NullPointerException.
     */
    private BackendApiService backendApiService;

    public void setBackendApiService(BackendApiService backendApiService) {
        this.backendApiService = backendApiService;
    }

    @Override
    public void createWebdavStorePath(Project project, User user) {
        backendApiService.createDAV(project, user);
    }

    @Override
    public void moveWebdavStorePath(Project project, User user,
                                    String oldKey, String newKey) {
        // Only the backend is told about the key change; getWebdavPath builds paths from
        // project.getKey(), so later calls use whatever key the project then reports.
        backendApiService.moveDAV(project, user, oldKey, newKey);
    }

    @Override
    public void deleteWebdavStore(Project project, User user) {
        backendApiService.deleteDAV(project, user);
    }

    /**
     * Opens a resource on the path itself and returns true only when it exists and is a
     * collection, so a plain file gives false. A 404 raised while opening also yields false, any
     * other failure goes to loggingThrowBacklogRuntimeException, and the resource is closed in
     * every case.
     */
    @Override
    public boolean isDir(Project project, User user, String path) {
        WebdavResource res = null;
        try {
            res = createWebdavResource(project, user, path);
            return res.exists() && res.isCollection();
        } catch (HttpException e) {
            // A missing path is a normal answer for this query, not an error.
            if (e.getReasonCode() == HttpStatus.SC_NOT_FOUND) {
                return false;
            }
            loggingThrowBacklogRuntimeException(e, "err.file.webdavserver");
        } catch (Exception e) {
            loggingThrowBacklogRuntimeException(e, "err.file.webdavserver");
        } finally {
            closeQuietly(res);
        }
        // will be never reached
        return false;
    }

    /**
     * Uploads the local file with a PUT to dir + name; for example, dir "/docs/" and name "a.txt"
     * give "/docs/a.txt" under the project's dav root. A 409 or 412 is reported as
     * AlreadyExistsException and a 423 as LockedException.
     */
    @Override
    public void createFile(Project project, User user,
                           String dir, String name, File file) throws
            AlreadyExistsException, LockedException {
        WebdavResource res = null;
        try {
            res = createBaseWebdavResource(project, user);
            // With overwrite on, an existing file at the target is replaced rather than rejected.
            res.setOverwrite(true);
            if (!res.putMethod(getWebdavPath(project, dir + name), file)) {
                int statusCode = res.getStatusCode();
                switch (statusCode) {
                    case HttpStatus.SC_CONFLICT:
                    case HttpStatus.SC_PRECONDITION_FAILED:
                        throw new AlreadyExistsException(getTextProvider()
                                .getText("err.file.alreadyExistsFile",
                                        Arrays.asList(name)));

                    case HttpStatus.SC_LOCKED:
                        throw new LockedException(getTextProvider().getText("err.file.locked", Arrays.asList(name)));

                    // For 507 the error goes to loggingThrowBacklogRuntimeException under the
                    // storage message key.
                    case HttpStatus.SC_INSUFFICIENT_STORAGE:
                        loggingThrowBacklogRuntimeException(new Exception(statusCode + ""),
                                "err.noEnoughStorage");
                        throw new AlreadyExistsException(getTextProvider()
                                .getText("err.file.alreadyExistsFile",
                                        Arrays.asList(name)));

                    // Any other failing status is wrapped in a plain Exception whose message is
                    // the numeric code, so the log shows which status came back.
                    default:
                        loggingThrowBacklogRuntimeException(new Exception(statusCode + ""),
                                "err.file.webdavserver");
                }
            }
        } catch (HttpException e) {
            loggingThrowBacklogRuntimeException(e, "err.file.webdavserver");
        } catch (IOException e) {
            loggingThrowBacklogRuntimeException(e, "err.file.webdavserver");
        } catch (URISyntaxException e) {
            loggingThrowBacklogRuntimeException(e, "err.file.webdavserver");
        } finally {
            closeQuietly(res);
        }
    }

    /**
     * Creates a collection at dir + name + "/". A HEAD first checks for anything already there,
     * and MKCOL then creates it. A 409 or 412 also maps to AlreadyExistsException, and a 507 is
     * passed on under the disk-full key.
     */
    @Override
    public void createDir(Project project, User user,
                          String dir, String name) throws
            AlreadyExistsException {
        WebdavResource res = null;
        try {
            res = createBaseWebdavResource(project, user);
            // The trailing slash makes both HEAD and MKCOL address the collection URL.
            String path = getWebdavPath(project, dir + name + "/");
            // headMethod returns true on success, so any existing resource at this URL, file or
            // directory, blocks creation.
            if (res.headMethod(path)) {
                throw new AlreadyExistsException(getTextProvider()
                        .getText("err.file.alreadyExistsDir"));
            }

            if (!res.mkcolMethod(path)) {
                int statusCode = res.getStatusCode();
                switch (statusCode) {
                    case HttpStatus.SC_CONFLICT:
                    case HttpStatus.SC_PRECONDITION_FAILED:
                        throw new AlreadyExistsException(getTextProvider()
                                .getText("err.file.alreadyExistsDir",
                                        Arrays.asList(name)));

                    case HttpStatus.SC_INSUFFICIENT_STORAGE:
                        loggingThrowBacklogRuntimeException(new Exception(statusCode + ""),
                                "err.file.diskfull");
                        throw new AlreadyExistsException(getTextProvider()
                                .getText("err.file.alreadyExistsDir",
                                        Arrays.asList(name)));

                    default:
                        loggingThrowBacklogRuntimeException(new Exception(statusCode + ""),
                                "err.file.webdavserver");
                }
            }
        } catch (IOException e) {
            loggingThrowBacklogRuntimeException(e, "err.file.webdavserver");
        } catch (URISyntaxException e) {
            loggingThrowBacklogRuntimeException(e, "err.file.webdavserver");
        } finally {
            closeQuietly(res);
        }
    }

    /**
     * Deletes a collection in three steps: a HEAD through the base resource, then opening a
     * resource on the directory to confirm it is a collection, then a DELETE on it. A failed HEAD,
     * a non-collection or a 404 while opening all become DirNotFoundException. A 409 or 412 on
     * delete becomes DirNotFoundException with the name, and a 423 becomes LockedException.
     */
    @Override
    public void deleteDir(Project project, User user, String dir,
                          String name) throws
            DirNotFoundException, LockedException {
        WebdavResource baseRes = null;
        WebdavResource res = null;
        try {
            baseRes = createBaseWebdavResource(project, user);
            // Kept relative, because createWebdavResource adds the context and project prefix
            // itself; only the HEAD call expands it through getWebdavPath.
            String path = dir + name + "/";
            if (!baseRes.headMethod(getWebdavPath(project, path))) {
                throw new DirNotFoundException();
            }

            // Opening the resource can itself raise an HttpException with 404, which the catch
            // below turns into DirNotFoundException.
            res = createWebdavResource(project, user, path);
            if (!res.exists() || !res.isCollection()) {
                throw new DirNotFoundException();
            }

            // Called without an argument, deleteMethod deletes the URL this resource was opened
            // on, the directory itself.
            if (!res.deleteMethod()) {
                int statusCode = res.getStatusCode();
                switch (statusCode) {
                    case HttpStatus.SC_CONFLICT:
                    case HttpStatus.SC_PRECONDITION_FAILED:
                        throw new DirNotFoundException(getTextProvider()
                                .getText("err.file.delete.dirNotFound",
                                        Arrays.asList(name)));

                    case HttpStatus.SC_LOCKED:
                        throw new LockedException(getTextProvider().getText("err.file.locked", Arrays.asList(name)));

                    default:
                        loggingThrowBacklogRuntimeException(new Exception(statusCode + ""),
                                "err.file.webdavserver");
                }
            }
        } catch (HttpException e) {
            if (e.getReasonCode() == HttpStatus.SC_NOT_FOUND) {
                throw new DirNotFoundException();
            }
            loggingThrowBacklogRuntimeException(e, "err.file.webdavserver");
        } catch (IOException e) {
            loggingThrowBacklogRuntimeException(e, "err.file.webdavserver");
        } catch (URISyntaxException e) {
            loggingThrowBacklogRuntimeException(e, "err.file.webdavserver");
        } finally {
            // Two resources may be open here, and each is closed separately, so a failure while
            // closing one does not skip the other.
            closeQuietly(baseRes);
            closeQuietly(res);
        }
    }

    /**
     * Opens the resource at dir + name and requires it to exist and not be a collection, so a
     * directory path gives FileNotFoundException instead of being deleted. Here I/O and URI errors
     * are thrown directly as BacklogRuntimeException rather than passed to the logging helper.
     */
    @Override
    public void deleteFile(Project project, User user, String dir,
                           String name) throws
            FileNotFoundException, LockedException {
        WebdavResource res = null;
        try {
            String path = dir + name;
            res = createWebdavResource(project, user, path);
            if (!res.exists() || res.isCollection()) {
                throw new FileNotFoundException();
            }

            if (!res.deleteMethod()) {
                int statusCode = res.getStatusCode();
                switch (statusCode) {
                    case HttpStatus.SC_CONFLICT:
                    case HttpStatus.SC_PRECONDITION_FAILED:
                        throw new FileNotFoundException(getTextProvider()
                                .getText("err.file.delete.fileNotFound",
                                        Arrays.asList(name)));

                    case HttpStatus.SC_LOCKED:
                        throw new LockedException(getTextProvider().getText("err.file.locked", Arrays.asList(name)));

                    default:
                        loggingThrowBacklogRuntimeException(new Exception(statusCode + ""),
                                "err.file.webdavserver");
                }
            }
        } catch (HttpException e) {
            if (e.getReasonCode() == HttpStatus.SC_NOT_FOUND) {
                throw new FileNotFoundException();
            }
            loggingThrowBacklogRuntimeException(e, "err.file.webdavserver");
        } catch (IOException e) {
            throw new BacklogRuntimeException("err.file.webdavserver");
        } catch (URISyntaxException e) {
            throw new BacklogRuntimeException("err.file.webdavserver");
        } finally {
            closeQuietly(res);
        }
    }

    /**
     * Moves or renames a file with one MOVE from origDir + origName to dir + name, both expanded
     * by getWebdavPath; for example, "/a/" + "x.txt" to "/b/" + "y.txt". Nothing is checked first.
     * A 409 or 412 is reported as AlreadyExistsException naming the source file, and a 423 as
     * LockedException.
     */
    @Override
    public void moveFile(Project project, User user, String origDir,
                         String origName, String dir, String name) throws
            AlreadyExistsException, LockedException {
        WebdavResource res = null;
        try {
            res = createBaseWebdavResource(project, user);
            String source = getWebdavPath(project, origDir
                    + origName);
            String destination = getWebdavPath(project, dir + name);
            // moveMethod returns false on a failing status, which is then read back from the same
            // resource.
            if (!res.moveMethod(source, destination)) {
                int statusCode = res.getStatusCode();
                switch (statusCode) {
                    case HttpStatus.SC_CONFLICT:
                    case HttpStatus.SC_PRECONDITION_FAILED:
                        throw new AlreadyExistsException(getTextProvider()
                                .getText("err.file.alreadyExistsFile",
                                        Arrays.asList(origName)));

                    case HttpStatus.SC_LOCKED:
                        throw new LockedException(getTextProvider().getText("err.file.locked",
                                Arrays.asList(origName)));

                    default:
                        loggingThrowBacklogRuntimeException(new Exception(statusCode + ""),
                                "err.file.webdavserver");
                }
            }
        } catch (HttpException e) {
            loggingThrowBacklogRuntimeException(e, "err.file.webdavserver");
        } catch (IOException e) {
            loggingThrowBacklogRuntimeException(e, "err.file.webdavserver");
        } catch (URISyntaxException e) {
            loggingThrowBacklogRuntimeException(e, "err.file.webdavserver");
        } finally {
            closeQuietly(res);
        }
    }

    /**
     * Works like moveFile but appends a trailing slash to both source and destination so the MOVE
     * addresses collections; for example, origDir "/" and origName "img" expand to
     * ".../dav/KEY/img/".
     */
    @Override
    public void moveDir(Project project, User user, String origDir,
                        String origName, String dir, String name) throws
            AlreadyExistsException, LockedException {
        WebdavResource res = null;
        try {
            res = createBaseWebdavResource(project, user);
            String source = getWebdavPath(project, origDir
                    + origName + "/");
            String destination = getWebdavPath(project, dir + name
                    + "/");
            if (!res.moveMethod(source, destination)) {
                int statusCode = res.getStatusCode();
                switch (statusCode) {
                    case HttpStatus.SC_CONFLICT:
                    case HttpStatus.SC_PRECONDITION_FAILED:
                        throw new AlreadyExistsException(getTextProvider()
                                .getText("err.file.alreadyExistsDir",
                                        Arrays.asList(origName)));

                    case HttpStatus.SC_LOCKED:
                        throw new LockedException(getTextProvider().getText("err.file.locked",
                                Arrays.asList(origName)));

                    default:
                        loggingThrowBacklogRuntimeException(new Exception(statusCode + ""),
                                "err.file.webdavserver");
                }
            }
        } catch (HttpException e) {
            loggingThrowBacklogRuntimeException(e, "err.file.webdavserver");
        } catch (IOException e) {
            loggingThrowBacklogRuntimeException(e, "err.file.webdavserver");
        } catch (URISyntaxException e) {
            loggingThrowBacklogRuntimeException(e, "err.file.webdavserver");
        } finally {
            closeQuietly(res);
        }
    }

    /**
     * Streams the file at dir + name into os through a GET on the base resource. os belongs to the
     * caller and is left open. Every failure, including a missing file, goes to
     * loggingThrowBacklogRuntimeException with the generic server key.
     */
    @Override
    public void outputFile(Project project, User user, String dir,
                           String name, OutputStream os) throws
            FileNotFoundException {
        WebdavResource res = null;
        InputStream is = null;
        try {
            res = createBaseWebdavResource(project, user);
            is = res.getMethodData(getWebdavPath(project, dir + name));
            IOUtils.copy(is, os);
        } catch (Exception e) {
            loggingThrowBacklogRuntimeException(e, "err.file.webdavserver");
        } finally {
            // The downloaded stream is closed before the resource it came from.
            IOUtils.closeQuietly(is);
            closeQuietly(res);
        }
    }

    /**
     * Writes a square thumbnail of an image file into os. The name must pass
     * ImageUtil.isImageFileName before any request is made, and a size below 1 falls back to
     * DEFAULT_THUMBNAIL_SIZE, so size 0 gives a 100 by 100 bound.
     */
    @Override
    public void outputThumbnailImage(Project project, User user, String dir,
                                     String name, OutputStream os, int size) throws
            FileNotFoundException, FileNotImageException {
        if (!ImageUtil.isImageFileName(name)) {
            throw new FileNotImageException();
        }
        if (size < 1) {
            size = DEFAULT_THUMBNAIL_SIZE;
        }
        WebdavResource res = null;
        InputStream is = null;
        ImageInputStream iis = null;
        try {
            String path = getWebdavPath(project, dir + name);
            res = createBaseWebdavResource(project, user);
            is = res.getMethodData(path);
            // The download is wrapped as an ImageInputStream so its format name can be read and
            // handed to whichever resizer runs below.
            iis = ImageUtils.createImageInputStream(is);
            // ImageMagick is preferred when available; otherwise the Java ImageUtils resizer runs
            // with the same arguments.
            if (ImageMagickUtil.isAvailable()) {
                log.debug("ImageMagick を利用して WebDAV の画像ファイルをサムネイル出力します ["
                        + path + "]");
                ImageMagickUtil.resize(iis, os, size, size,
                        ImageUtils.getFormatName(iis), true, false, true);
            } else {
                ImageUtils.resize(iis, os, size, size,
                        ImageUtils.getFormatName(iis), true, false, true);
            }
        } catch (IOException e) {
            // Any I/O failure during download, decoding or resizing is reported to the caller as a
            // missing file.
            throw new FileNotFoundException();
        } catch (URISyntaxException e) {
            loggingThrowBacklogRuntimeException(e, "err.file.webdavserver");
        } finally {
            // The image stream wraps is, so it is closed first, with close errors ignored, then
            // the raw stream, then the resource.
            if (iis != null) {
                try {
                    iis.close();
                } catch (IOException e) {
                }
            }
            IOUtils.closeQuietly(is);
            closeQuietly(res);
        }
    }

    /**
     * Builds a resource on the dav root itself, without a project key; for example, "/ctx/dav/"
     * for context path "ctx", or "/dav/" for an empty one. A null user is rejected with
     * IllegalArgumentException. The user's own id and password are set as the URL credentials.
     */
    final WebdavResource createSpaceWebdavResouce(User user) throws
            IOException, URISyntaxException {
        if (user == null) {
            throw new IllegalArgumentException("user must be not null");
        }
        WebdavHost webdavHost = getSpaceWebdavHost();

        StringBuilder webdavPath = new StringBuilder();
        String backlogContextPath = getBacklogContext().getContextPath();
        if (!"".equalsIgnoreCase(backlogContextPath)) {
            webdavPath.append("/");
        }
        webdavPath.append(backlogContextPath);
        webdavPath.append("/dav/");

        HttpURL baseUrl = new HttpURL(webdavHost.getHost(),
                webdavHost.getPort(), webdavPath.toString());
        baseUrl.setUserinfo(user.getUserId(), user.getPassword());
        WebdavResource res = new WebdavResource(baseUrl, true,
                getSpaceHostName());
        // The resource's debug output is switched on only while this class's logger is at debug
        // level.
        if (log.isDebugEnabled()) {
            res.setDebug(1);
        }
        return res;
    }

    /**
     * Resource on the project root "/", used as the base when a method passes the target URL
     * explicitly to headMethod, putMethod, mkcolMethod, moveMethod or getMethodData.
     */
    final WebdavResource createBaseWebdavResource(Project project,
                                                  User user) throws
            IOException, URISyntaxException {
        return createWebdavResource(project, user, "/");
    }

    /**
     * Builds a resource whose URL path is getWebdavPath(project, path) on the configured space
     * host and port. path must not be null and should start with a slash. The caller must close
     * the returned resource, as every method here does through closeQuietly.
     */
    final WebdavResource createWebdavResource(Project project, User user,
                                              String path) throws
            IOException, URISyntaxException {
        if (path == null) {
            throw new IllegalArgumentException("path must be not null.");
        }
        WebdavHost webdavHost = getSpaceWebdavHost();

        HttpURL baseUrl = new HttpURL(webdavHost.getHost(),
                webdavHost.getPort(), getWebdavPath(project, path));
        baseUrl.setUserinfo(user.getUserId(), "WEBDAV_PASSWORD_PLACEHOLDER");
        WebdavResource res = new WebdavResource(baseUrl, true,
                getSpaceHostName());
        if (log.isDebugEnabled()) {
            res.setDebug(1);
        }
        return res;
    }

    /**
     * Joins the optional context path, "/dav/", the project key and path, with no separator
     * between key and path. For example, context "ctx", key "PRJ" and path "/docs/a.txt" give
     * "/ctx/dav/PRJ/docs/a.txt", and an empty context gives "/dav/PRJ/docs/a.txt".
     */
    final String getWebdavPath(Project project, String path) {
        StringBuilder webdavPath = new StringBuilder();
        String backlogContextPath = getBacklogContext().getContextPath();
        if (!"".equalsIgnoreCase(backlogContextPath)) {
            webdavPath.append("/");
        }
        webdavPath.append(backlogContextPath);
        webdavPath.append("/dav/");
        webdavPath.append(project.getKey());
        webdavPath.append(path);
        return webdavPath.toString();
    }

    /**
     * Accepts null and discards any IOException from close, so cleanup in a finally block cannot
     * replace the exception the method is already throwing.
     */
    private final void closeQuietly(WebdavResource res) {
        if (res != null) {
            try {
                res.close();
            } catch (IOException e) {
            }
        }
    }
}
