/*
 * Draws a burndown chart plot with slightly rounded corners (2-pixel arcs) and a grey localized
 * hours-remaining caption on top of the standard XY plot. drawOutline strokes the rounded border
 * and then writes the caption, sized by the chart width in size. drawRangeTickBands fills the data
 * area pale green, clips to the rounded shape and lets drawRangeTickBands2 alternate white and the
 * configured band paint between ticks. drawDomainGridlines clips the same way, and each clipped
 * step restores the previous clip afterwards.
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

public class BurndownChartCategoryPlotNew extends XYPlot {

	private static final long serialVersionUID = -8534122611543614503L;

	/**
	 * Pixel size of the chart; only x is read, to choose 1.0 or 1.5 text scale.
	 */
	private final Point size;

	public BurndownChartCategoryPlotNew(
			final XYDataset dataset,
			final ValueAxis timeAxis,
			final NumberAxis valueAxis,
			final XYItemRenderer renderer,
			final Point size) {
		super(dataset, timeAxis, valueAxis, renderer);
		this.size = size;
	}

	/**
	 * Grey used for the caption instead of black.
	 */
	private Color labelColor = new Color(0x999999);

	public void drawOutline(
			final Graphics2D g2,
			final Rectangle2D area) {

		if (getOutlineStroke() != null && getOutlinePaint() != null) {
			g2.setStroke(getOutlineStroke());
			g2.setPaint(getOutlinePaint());
			final RoundRectangle2D.Double rect = new RoundRectangle2D.Double(area.getX(),
					area.getY(), area.getWidth(), area.getHeight(), 2.0, 2.0);
			g2.draw(rect);
		}

		// The caption is drawn even when the outline stroke or paint is null.
		drawHoursRemainingString(g2);
	}

	private void drawHoursRemainingString(final Graphics2D g2) {
		g2.setColor(labelColor);
		g2.setFont(new Font("Arial", Font.PLAIN, getFontSize(8, size)));
		final String s = TextProviderUtil
					.getTextProvider()
					.getText("lbl.burndown.hoursRemaining");
		// The baseline is the 12-point size doubled: 24 at scale 1.0 and 36 at 1.5, with x at 0,
		// so the caption sits near the top-left of the device.
		g2.drawString(s, 00, getFontSize(12, size) * 2);
	}
	
	private int getFontSize(final int base, final Point size){
		// The cast truncates toward zero; 8 × 1.5 and 12 × 1.5 both come out whole (12 and 18).
		return (int)(getRate(size) * base);
	}
	
	// Larger charts get 1.5x scaled text
	private float getRate(final Point size){
		// The small chart size (x = 270) keeps 1.0 and the big size (x = 810) gets 1.5.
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
		// This fill is not clipped, so the corners outside the rounded clip stay pale green.
		g2.fill(rect1);


		final RoundRectangle2D.Double rect = new RoundRectangle2D.Double(dataArea.getX(),
				dataArea.getY(), dataArea.getWidth(), dataArea.getHeight(), 2.0, 2.0);
		// Saved and restored at the end; without the restore, later drawing would stay cut to this
		// rounded shape.
		final Shape originalClip = g2.getClip();

		g2.setClip(rect);

		drawRangeTickBands2(g2, dataArea, ticks);

		g2.setClip(originalClip);
	}

	public void drawRangeTickBands2(
			final Graphics2D g2,
			final Rectangle2D dataArea,
			@SuppressWarnings("rawtypes") final List ticks ) {

		final Paint bandPaint = getRangeTickBandPaint();
		// With no band paint, nothing more is drawn and the area stays plain pale green.
		if (bandPaint != null) {
			boolean shade = false;
			final ValueAxis axis = getRangeAxis();
			// Bands start at the axis lower bound and the first one is white because shade starts
			// false; e.g. ticks 10 and 20 on a 0–25 axis give white 0–10, band paint 10–20, white
			// 20–25.
			double previous = axis.getLowerBound();
			for (final Iterator iterator = ticks.iterator(); iterator.hasNext();) {
				final ValueTick tick = (ValueTick) iterator.next();
				final double current = tick.getValue();
				if (shade) {
					// The renderer is handed this plot, so the plot's band paint is swapped before
					// each fill to select that band's colour.
					setRangeTickBandPaint(bandPaint);
					getRenderer().fillRangeGridBand(g2, this, axis, dataArea, previous, current);
				} else {
					setRangeTickBandPaint(new Color(0xff, 0xff, 0xff));
					getRenderer().fillRangeGridBand(g2, this, axis, dataArea, previous, current);
				}
				previous = current;
				shade = !shade;
			}
			// With no ticks this is the only band, white from the lower to the upper bound.
			final double end = axis.getUpperBound();
			if (shade) {
				setRangeTickBandPaint(bandPaint);
				getRenderer().fillRangeGridBand(g2, this, axis, dataArea, previous, end);
			} else {
				setRangeTickBandPaint(new Color(0xff, 0xff, 0xff));
				getRenderer().fillRangeGridBand(g2, this, axis, dataArea, previous, end);
			}
			// Restores the configured paint so the next call reads the original colour, not the
			// white left by the last band.
			setRangeTickBandPaint(bandPaint);
		}
	}

	@Override
	protected void drawDomainGridlines(
			final Graphics2D g2,
			final Rectangle2D dataArea,
			@SuppressWarnings("rawtypes") final List ticks) {

		// Gridlines are clipped to the same rounded rectangle as the bands.
		final RoundRectangle2D.Double rect = new RoundRectangle2D.Double(dataArea.getX(),
				dataArea.getY(), dataArea.getWidth(), dataArea.getHeight(), 2.0, 2.0);

		final Shape originalClip = g2.getClip();

		g2.setClip(rect);
		super.drawDomainGridlines(g2, dataArea, ticks);
		g2.setClip(originalClip);
	}

}
