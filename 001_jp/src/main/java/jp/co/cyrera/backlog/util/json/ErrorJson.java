/*
 * Collects error reasons, each a summary and description pair, and renders them as an object whose
 * "reasons" array keeps the order in which reasons were added. toString builds that JSON as a
 * string.
 */
package jp.co.cyrera.backlog.util.json;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.util.json.builder.JsonArray;

import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.array;
import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.json;
import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.property;

public class ErrorJson {

    private List<ErrorReasonJson> errorReasons;

    public ErrorJson() {
        this.errorReasons = new ArrayList<>();
    }

    /**
     * Returns the list's add result; duplicates and nulls are kept as given.
     */
    public boolean add(ErrorReasonJson errorReasonJson) {
        return errorReasons.add(errorReasonJson);
    }

    /**
     * With no reasons added, the output is an object holding an empty reasons array.
     */
    public Json toJson() {
        JsonArray<Json> errorReasons = array(this.errorReasons.size());
        for (ErrorReasonJson error : this.errorReasons) {
            errorReasons.add(error.toJson());
        }
        return json(property("reasons", errorReasons));
    }

    @Override
    public String toString() {
        return toJson().build();
    }

    /**
     * An immutable pair; null fields are handed to the builder unchanged.
     */
    public static class ErrorReasonJson {
        private String summary;
        private String description;

        public ErrorReasonJson(String summary, String description) {
            this.summary = summary;
            this.description = description;
        }

        public String getSummary() {
            return summary;
        }

        public String getDescription() {
            return description;
        }

        public Json toJson() {
            return json(
                    property("summary", summary),
                    property("description", description)
            );
        }
    }
}
