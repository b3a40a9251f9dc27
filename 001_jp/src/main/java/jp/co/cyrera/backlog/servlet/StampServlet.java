/*
 * Streams stamp image files from StampLocalFileStorage's stamp home directory. It looks the
 * storage up in the container on each request, resolves the request's path info under that
 * directory, and answers 404 for anything that is not a regular file inside it. Otherwise it sends
 * the file with a content type read from the image data.
 */
package jp.co.cyrera.backlog.servlet;

import java.io.File;
import java.io.IOException;

import javax.imageio.stream.ImageInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.cyrera.backlog.service.impl.StampLocalFileStorage;
import jp.co.cyrera.commons.image.ImageUtils;

import org.apache.commons.io.FileUtils;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

/**
 * Serves the stamp images that StampLocalFileStorage keeps in its stampHome at its stampUrl,
 * /stamp/&lt;url&gt;.
 */
public class StampServlet extends HttpServlet {

  private static final long serialVersionUID = 1L;

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    StampLocalFileStorage storage = (StampLocalFileStorage) SingletonS2ContainerFactory.getContainer()
        .getComponent("stampLocalFileStorage");
    // String.valueOf keeps a missing path info from throwing here.
    File file = new File(storage.getStampHome(), String.valueOf(req.getPathInfo()));
    // For a stamp home of /data/stamp, the path "/../x" resolves to /data/x and gets a 404. The
    // added separator also keeps a sibling such as /data/stamp2 from passing.
    if (!file.isFile() || !file.getCanonicalPath()
        .startsWith(new File(storage.getStampHome(), ".").getCanonicalPath() + File.separator)) {
      resp.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }
    try (ImageInputStream iis = ImageUtils.createImageInputStream(file)) {
      // The stream only sniffs the image type and is closed before the file is copied.
      resp.setContentType(ImageUtils.getContentType(iis));
    }
    FileUtils.copyFile(file, resp.getOutputStream());
  }
}
