/*
 * Serves the current space's mobile URL as a PNG QR code, with HTTP caching tied to the space's
 * creation time. execute checks If-Modified-Since, sets Last-Modified and Cache-Control, then
 * renders the code and keeps the PNG bytes in img for the result to stream. The cs request
 * parameter sets the cell size.
 */
package jp.co.cyrera.backlog.webwork.space;

import com.d_project.qrcode.QRCode;
import com.opensymphony.webwork.ServletActionContext;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;

import org.apache.commons.io.output.ByteArrayOutputStream;

public class Qrcode extends BaseAction {

  private static final long serialVersionUID = 1029653091114737266L;
  private static final long DEFAULT_MAX_AGE = 604800;

  private long maxAge = DEFAULT_MAX_AGE; // 1 week

  public void setMaxAge(long maxAge) {
    this.maxAge = maxAge;
  }

  private static final int MAX_CELL_SIZE = 20;

  private int cs = 3; // cell size

  public int getCs() {
    return cs;
  }

  @RequestParam
  public void setCs(int cs) {
    // Clamps to 1..20: 0 becomes 1, 50 becomes 20, and 7 stays 7.
    this.cs = Math.max(1, Math.min(cs, MAX_CELL_SIZE));
  }

  private InputStream img;

  public InputStream getImg() {
    return img;
  }

  @Override
  public String execute() throws Exception {
    Space space = this.getCurrentSpace();
    HttpServletRequest request = ServletActionContext.getRequest();
    HttpServletResponse response = ServletActionContext.getResponse();

    /*
     * Caching
     */
    long modifiedSince = request.getDateHeader("If-Modified-Since");
    // getDateHeader returns -1 when the header is absent, hence the > 0 test. The space's creation
    // time is the only modification time, so a client sending a date at or after it gets 304 with
    // no body and NONE.
    long lastModified = space.getCreated().getTime();
    if (modifiedSince > 0 && modifiedSince >= lastModified) {
      response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
      return NONE;
    }
    response.addDateHeader("Last-Modified", lastModified);
    // With the default, this header reads "max-age=604800".
    response.setHeader("Cache-Control", "max-age=" + Long.toString(maxAge));

    BufferedImage image = createQRCodeImage(space);
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    ImageIO.write(image, "png", bos);
    // The whole PNG is written to memory first, so getImg hands out a stream over finished bytes.
    img = new ByteArrayInputStream(bos.toByteArray());

    return SUCCESS;
  }

  protected BufferedImage createQRCodeImage(Space space) throws IOException {    
    QRCode qr = new QRCode();
    /*
     *  typeNumber        格子のバージョン 5
     *  errorCorrectLevel 誤り訂正レベル 0 (L)
     */
    qr.setTypeNumber(5);
    qr.setErrorCorrectLevel(0); // Level L
    qr.addData(getUrl(space));
    qr.make();

    // cs sets how many pixels each QR cell takes, so a larger cs gives a larger image.
    return qr.createImage(cs, 4);
  }

  protected String getUrl(Space space) {
    return getMobileUrl(space);
  }
}
