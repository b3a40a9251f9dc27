// Stand-in for the d-project QR code generator (com.d_project.qrcode, served by no registry),
// handing on to ZXing: encodes the added text and draws the symbol.
package com.d_project.qrcode;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.EnumMap;
import java.util.Map;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

public class QRCode {

	private int typeNumber;
	private int errorCorrectLevel;
	private final StringBuilder data = new StringBuilder();
	private ByteMatrix modules;

	/** Symbol version 1..40; 0 picks the smallest that holds the data. */
	public void setTypeNumber(int typeNumber) {
		this.typeNumber = typeNumber;
	}

	/** 0 = L, 1 = M, 2 = Q, 3 = H. */
	public void setErrorCorrectLevel(int errorCorrectLevel) {
		this.errorCorrectLevel = errorCorrectLevel;
	}

	public void addData(String text) {
		data.append(text);
	}

	public void make() {
		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		if (typeNumber > 0)
			hints.put(EncodeHintType.QR_VERSION, typeNumber);
		try {
			modules = Encoder.encode(data.toString(), ErrorCorrectionLevel.values()[errorCorrectLevel], hints).getMatrix();
		} catch (WriterException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/** The symbol drawn black on white, cellSize pixels a module, with margin pixels around it. */
	public BufferedImage createImage(int cellSize, int margin) {
		int size = modules.getWidth() * cellSize + margin * 2;
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, size, size);
		g.setColor(Color.BLACK);
		for (int y = 0; y < modules.getHeight(); y++) {
			for (int x = 0; x < modules.getWidth(); x++) {
				if (modules.get(x, y) == 1)
					g.fillRect(margin + x * cellSize, margin + y * cellSize, cellSize, cellSize);
			}
		}
		g.dispose();
		return image;
	}
}
