/*
 * Renders the QR code with Qrcode.createQRCodeImage, with getUrl overridden to return a fixed URL,
 * and writes the image as PNG. The PNG is read back and decoded with ZXing, and the result must
 * equal the same URL.
 */
package jp.co.cyrera.backlog.webwork.space;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import jp.co.cyrera.backlog.entity.Space;

import org.junit.Test;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * The mobile-site QR code: a version 5 symbol, 3 pixels a module and a 4 pixel margin, readable back.
 */
public class QrcodeTest {

	@Test
	public void drawsAReadableQrCodePng() throws Exception {
		Qrcode action = new Qrcode() {
			@Override
			protected String getUrl(Space space) {
				return "http://localhost:8080/m/";
			}
		};
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A null space is passed because the override ignores its argument.
		ImageIO.write(action.createQRCodeImage(null), "png", png);

		BufferedImage image = ImageIO.read(new ByteArrayInputStream(png.toByteArray()));
		// A version 5 symbol is 17 + 4 × 5 = 37 modules wide; at 3 pixels a module plus a 4-pixel
		// margin each side that gives 111 + 8 = 119 pixels.
		assertEquals(37 * 3 + 2 * 4, image.getWidth());
		int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
		// The ARGB pixels become luminance values, and HybridBinarizer turns them into the
		// black-and-white bitmap the reader decodes.
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)));
		assertEquals("http://localhost:8080/m/", new QRCodeReader().decode(bitmap).getText());
	}
}
