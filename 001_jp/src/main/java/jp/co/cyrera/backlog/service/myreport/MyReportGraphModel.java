package jp.co.cyrera.backlog.service.myreport;

import com.opensymphony.xwork.TextProvider;

import java.awt.Color;
import java.awt.Point;
import java.util.Map;

import jp.co.cyrera.backlog.multilang.LocaleContext;
import jp.co.cyrera.backlog.util.TextProviderUtil;

import org.jfree.data.category.DefaultCategoryDataset;

/**
 * Myreport graph model
 */
public class MyReportGraphModel {

    /**
     * The language which uses Default style graph
     */
    private static final String LANGUAGE_DEFAULT = "en";

    /**
     * The language which uses less font size graph
     */
    private static final String LANGUAGE_VI = "vi";

    /**
     * The graph size.
     */
    public static final Point GRAPH_SIZE = new Point(260, 155);

    /**
     * The graph data
     */
    private final Map<Integer, Integer> graphData;


    /**
     * The color of graph.
     */
    private final Color color;

    /**
     * The locale context.
     */
    private final LocaleContext locale;

    /**
     * The constructor.
     *
     * @param graphData the graph data
     * @param color     the color of graph
     * @param locale    the locale context
     */
    public MyReportGraphModel(Map<Integer, Integer> graphData, Color color, LocaleContext locale) {
        this.graphData = graphData;
        this.color = color;
        this.locale = locale;
    }

    /**
     * Gets the data.
     *
     * @return the graph data.
     */
    public Map<Integer, Integer> getGraphData() {
        return this.graphData;
    }

    /**
     * Gets the color of graph.
     *
     * @return the color of graph.
     */
    public Color getColor() {
        return this.color;
    }

    /**
     * Columns run oldest to newest: key 3 is three weeks ago and key 1 is last week.
     */
    public DefaultCategoryDataset getDataset() {
        // create dataset
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        // add value
        TextProvider textProvider = TextProviderUtil.getTextProvider(locale.getLocale());
        dataset.addValue(this.graphData.get(3), "count", textProvider.getText("lbl.myreport.3weeksAgo"));
        dataset.addValue(this.graphData.get(2), "count", textProvider.getText("lbl.myreport.2weeksAgo"));
        dataset.addValue(this.graphData.get(1), "count", textProvider.getText("lbl.myreport.1weekAgo"));
        return dataset;
    }

    public double getUpperBound() {
        int max = getMaxValue();
        // Adds 15% headroom above the largest value. For example, max 20 gives 23.0, and max 0
        // gives 0.5 so the axis range is not empty.
        double upperBound = max + (max * 0.15);
        if (max == 0) {
            upperBound = 0.5;
        }
        return upperBound;
    }

    public double getLowerBound() {
        int max = getMaxValue();
        // Integer division applies here. For example, max 20 gives 20/8 = 2, so -0.9 * 3 = -2.7.
        // Below 8 the formula is -0.1 * (max + 1), so max 5 gives -0.6, and max 0 gives -0.1.
        double lowerBound = (-0.9) * (max / 8 + 1);
        if (max == 0) {
            lowerBound = -0.1;
        } else if (max < 8) {
            lowerBound = (-0.1) * (max + 1);
        }
        return lowerBound;
    }

    /**
     * Keys 1, 2 and 3 must all be present, since a missing key unboxes null and throws. Starting
     * at 0 means an all-negative map yields 0.
     */
    private int getMaxValue() {
        int max = 0;
        for (int i = 1; i <= 3; i++) {
            if (max < this.graphData.get(i)) {
                max = this.graphData.get(i);
            }
        }
        return max;
    }

    public int getTickLabelFontSize() {
        // English and Vietnamese use 10pt tick labels, and every other language uses 12pt.
        if (locale.getLangKey().equals(LANGUAGE_DEFAULT) || locale.getLangKey().equals(LANGUAGE_VI)) {
            return 10;
        }
        return 12;
    }
}
