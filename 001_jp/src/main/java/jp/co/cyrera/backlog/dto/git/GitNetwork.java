/*
 * Collects plot points and date and month headers for a revision graph and writes them out as one
 * JSON object. Plots are numbered in the order they are added. Each plot and header produces its
 * own JSON through JSONString, which org.json's JSONArray uses when it renders the lists. The lane
 * count is a plain value set by the caller.
 */
package jp.co.cyrera.backlog.dto.git;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONString;

/**
 * リビジョンの繋がりを視覚的に表現するプロットを生成します。
 */
public class GitNetwork implements Serializable, JSONString{
    private static final long serialVersionUID = 5170223641235053120L;


    private List<GitPlot> plots = new ArrayList<GitPlot>();
    private List<GitNetworkHeader> dateHeaders;
    private List<GitNetworkHeader> monthHeaders;
    private int lanes;


    public void addPlot(GitPlot plot) {
        plots.add(plot);
        // The position is set after the add, so it is the 1-based index: the first plot gets pos 1
        // and the third gets pos 3.
        plot.setPos(plots.size());
    }


    public void setLanes(int lanes) {
        this.lanes = lanes;
    }

    public int getLanes() {
        return lanes;
    }


    public void setDateHeaders(List<GitNetworkHeader>dateHeaders){
        this.dateHeaders = dateHeaders;
    }


    public void setMonthHeaders(List<GitNetworkHeader>monthHeaders){
        this.monthHeaders = monthHeaders;
    }

    public static class GitPlot implements Serializable, JSONString  {
        private static final long serialVersionUID = 4642323323407476026L;
        private String revision;
        private List<String> parents;
        private List<String> tags;
        private List<String> branches;
        private int lane;
        private int pos;


        public void setRevision(String revision) {
            this.revision = revision;
        }


        public void setParents(List<String> parents) {
            this.parents = parents;
        }


        public void setTags(List<String> tags) {
            this.tags = tags;
        }

        public void setBranches(List<String> branches) {
            this.branches = branches;
        }

        public void setLane(int lane) {
            this.lane = lane;
        }


        public void setPos(int pos) {
            this.pos = pos;
        }

        public int getPos() {
            return pos;
        }


        @Override
        public String toJSONString() {
            StringBuilder buf = new StringBuilder();
                      buf.append("{");
                      // Produces an object such as
                      // {"revision":"...","lane":2,"pos":5,"parents":[...],"branches":[],"tags":[]},
                      // with the three lists rendered through JSONArray.
                      buf.append("\"revision\"").append(":").append("\"" + revision + "\"");
            buf.append(",").append("\"lane\"").append(":").append(lane);
            buf.append(",").append("\"pos\"").append(":").append(pos);
            buf.append(",").append("\"parents\"").append(":").append(jsonArray(parents));
            buf.append(",").append("\"branches\"").append(":").append(jsonArray(branches));
            buf.append(",").append("\"tags\"").append(":").append(jsonArray(tags));
                      buf.append("}");
            return buf.toString();
        }
    }



    public static class GitNetworkHeader implements Serializable,JSONString{
        private static final long serialVersionUID = 2603199400841366460L;

        private Date date;
        private String label;
        private int startPos;
        private int endPos;

        public void setEndPos(int endPos){
            this.endPos=endPos;
        }
        public void setStartPos(int startPos){
            this.startPos=startPos;
        }

        public void setLabel(String label){
            this.label=label;
        }

        public void setDate(Date date){
            this.date = date;
        }
        public Date getDate(){
            return date;
        }


        /**
         * The placeholders are filled with label, startPos and endPos in that order, and label is
         * inserted between quotes exactly as given.
         */
        private static final String JSON_FORMAT = "{\"label\":\"%s\",\"startPos\":%d, \"endPos\":%d}";

        @Override
        public String toJSONString(){
            return String.format(JSON_FORMAT, label,startPos,endPos);
        }

    }


    /**
     * Shared by GitPlot to render each of its string lists as a JSON array.
     */
    static String jsonArray(List<String>list) {
        return new JSONArray(list).toString();
    }



    private static final String JSON_FORMAT = "{\"lanes\":%d,\"plots\":%s, \"dateHeaders\":%s, \"monthHeaders\":%s}";

    @Override
    public String toJSONString() {
        // JSONArray renders each plot and header by calling its toJSONString, so the nested
        // objects keep the field names chosen above.
        String p = new JSONArray(this.plots).toString();
        String d = new JSONArray(this.dateHeaders).toString();
        String m = new JSONArray(this.monthHeaders).toString();
        // The result looks like {"lanes":3,"plots":[...], "dateHeaders":[...],
        // "monthHeaders":[...]}, with a space after each of the last two commas, as in
        // JSON_FORMAT.
        return String.format(JSON_FORMAT, lanes, p, d, m);
    }
}
