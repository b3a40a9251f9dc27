/*
 * Draws a burndown chart plot with rounded corners and a localized hours-remaining caption on top
 * of the standard XY plot. drawOutline strokes a rounded rectangle with 20-pixel arcs and then
 * writes the caption, whose size depends on the chart width held in size. drawRangeTickBands
 * paints the whole data area pale green, clips to the same rounded shape and lets
 * drawRangeTickBands2 alternate white and the configured band paint between ticks.
 * drawDomainGridlines uses that clip too, and each clipped step restores the previous clip so
 * later drawing is not confined.
 */
package jp.co.cyrera.backlog.service.burndown;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.Iterator;
import java.util.List;

import jp.co.cyrera.backlog.util.TextProviderUtil;

import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.axis.ValueTick;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.xy.XYDataset;

public class BurndownChartCategoryPlot extends XYPlot {

	private static final long serialVersionUID = -8534122611543614503L;

	/**
	 * Pixel size of the chart; only x is read, and only to pick the text scale.
	 */
	private final Point size;

	public BurndownChartCategoryPlot(
			final XYDataset dataset,
			final ValueAxis timeAxis,
			final NumberAxis valueAxis,
			final XYItemRenderer renderer,
			final Point size) {
		super(dataset, timeAxis, valueAxis, renderer);
		this.size = size;
	}

	

	public void drawOutline(
			final Graphics2D g2,
			final Rectangle2D area) {

		if (getOutlineStroke() != null && getOutlinePaint() != null) {
			g2.setStroke(getOutlineStroke());
			g2.setPaint(getOutlinePaint());
			final RoundRectangle2D.Double rect = new RoundRectangle2D.Double(area.getX(),
					area.getY(), area.getWidth(), area.getHeight(), 20.0, 20.0);
			g2.draw(rect);
		}

		// The caption is drawn even when the outline stroke or paint is null.
		drawHoursRemainingString(g2);
	}

	private void drawHoursRemainingString(final Graphics2D g2) {
		g2.setColor(Color.BLACK);
		g2.setFont(new Font("Arial", Font.PLAIN, getFontSize(8, size)));
		final String s = TextProviderUtil
					.getTextProvider()
					.getText("lbl.burndown.hoursRemaining");
		// The baseline is 19 at scale 1.0 and (int)28.5 = 28 at scale 1.5, with x at 0, so the
		// caption sits near the top-left of the graphics device rather than inside the data area.
		g2.drawString(s, 00, getFontSize(19, size));
	}
	
	private int getFontSize(final int base, final Point size){
		// The cast truncates: 8 × 1.5 = 12 exactly, but 19 × 1.5 = 28.5 becomes 28.
		return (int)(getRate(size) * base);
	}
	
	// Larger charts get 1.5x scaled text
	private float getRate(final Point size){
		// With the BurndownService sizes, the small chart (x = 270) keeps 1.0 and the big chart (x
		// = 810) gets 1.5.
		return size.x < 500 ? 1.0f : 1.5f;
	}

	/**
	 * Calculates the positions of the tick bands, then fills them with the
	 * specified <code>paint</code> (if non-<code>null</code>).
	 * 
	 * @param g2
	 *            the graphics device.
	 * @param dataArea
	 *            the area inside the axes.
	 * @param ticks
	 *            the ticks.
	 */
	public void drawRangeTickBands(
			final Graphics2D g2,
			final Rectangle2D dataArea,
			@SuppressWarnings("rawtypes") final List ticks ) {

		g2.setColor(new Color(0xeb, 0xf0, 0xdf));
		final Rectangle2D.Double rect1 = new Rectangle2D.Double(dataArea.getX(), dataArea
				.getY(), dataArea.getWidth(), dataArea.getHeight());
		// This fill is not clipped, so the corners outside the rounded clip below stay pale green.
		g2.fill(rect1);


		final RoundRectangle2D.Double rect = new RoundRectangle2D.Double(dataArea.getX(),
				dataArea.getY(), dataArea.getWidth(), dataArea.getHeight(), 20.0, 20.0);
		// The clip is saved here and restored at the end; without the restore, everything the plot
		// draws afterwards would be cut to this rounded shape.
		final Shape originalClip = g2.getClip();

		g2.setClip(rect);

		drawRangeTickBands2(g2, dataArea, ticks);

		g2.setClip(originalClip);
	}

	public void drawRangeTickBands2(
			final Graphics2D g2,
			final Rectangle2D dataArea,
			@SuppressWarnings("rawtypes") final List ticks ) {

		// With no band paint, nothing more is drawn and the area stays plain pale green.
		final Paint bandPaint = getRangeTickBandPaint();
		if (bandPaint != null) {
			boolean shade = false;
			final ValueAxis axis = getRangeAxis();
			// The first band runs from the axis lower bound to the first tick and is white because
			// shade starts false; e.g. ticks 10 and 20 on a 0–25 axis give white 0–10, band paint
			// 10–20, white 20–25.
			double previous = axis.getLowerBound();
			for (final Iterator iterator = ticks.iterator(); iterator.hasNext();) {
				final ValueTick tick = (ValueTick) iterator.next();
				final double current = tick.getValue();
				if (shade) {
					// The renderer is handed this plot, and the plot's band paint is swapped
					// before each fill so the chosen colour is the one set for that band.
					setRangeTickBandPaint(bandPaint);
					getRenderer().fillRangeGridBand(g2, this, axis, dataArea, previous, current);
				} else {
					setRangeTickBandPaint(new Color(0xff, 0xff, 0xff));
					getRenderer().fillRangeGridBand(g2, this, axis, dataArea, previous, current);
				}
				previous = current;
				shade = !shade;
			}
			// With an empty tick list this is the only band: white from the lower to the upper
			// bound.
			final double end = axis.getUpperBound();
			if (shade) {
				setRangeTickBandPaint(bandPaint);
				getRenderer().fillRangeGridBand(g2, this, axis, dataArea, previous, end);
			} else {
				setRangeTickBandPaint(new Color(0xff, 0xff, 0xff));
				getRenderer().fillRangeGridBand(g2, this, axis, dataArea, previous, end);
			}
			// Puts back the configured paint so the next call reads the original colour again, not
			// the white left by the last band.
			setRangeTickBandPaint(bandPaint);
		}
	}

	@Override
	protected void drawDomainGridlines(
			final Graphics2D g2,
			final Rectangle2D dataArea,
			@SuppressWarnings("rawtypes") final List ticks) {

		// Clipping to the same rounded rectangle keeps gridlines out of the corners.
		final RoundRectangle2D.Double rect = new RoundRectangle2D.Double(dataArea.getX(),
				dataArea.getY(), dataArea.getWidth(), dataArea.getHeight(), 20.0, 20.0);

		final Shape originalClip = g2.getClip();

		g2.setClip(rect);
		super.drawDomainGridlines(g2, dataArea, ticks);
		g2.setClip(originalClip);
	}

}
