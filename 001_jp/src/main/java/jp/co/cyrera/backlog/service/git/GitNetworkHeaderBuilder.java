/*
 * Builds date headers for a commit network view. Commits arrive in position order with their
 * times, and each time is truncated to a calendar field. Consecutive commits in the same period
 * share one header that spans their start and end positions. A change of period starts a new
 * header, labelled with the given format.
 */
package jp.co.cyrera.backlog.service.git;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jp.co.cyrera.backlog.dto.git.GitNetwork.GitNetworkHeader;
import jp.co.cyrera.backlog.util.ClockWrapper;
import jp.co.cyrera.backlog.util.DateFormatUtil;

import org.apache.commons.lang.time.DateUtils;

public class GitNetworkHeaderBuilder {
    private int field;
    private DateFormatUtil util;
    private String format;
    private List<GitNetworkHeader> headers;

    public GitNetworkHeaderBuilder(int field, DateFormatUtil util, String format) {
        this.field = field;
        this.util = util;
        this.format = format;
        this.headers = new ArrayList<>();
    }

    public void add(int commitTime, int pos) {
        // now() only provides a Date instance, whose time is replaced at once. commitTime is in
        // seconds and is widened to long before the multiply, because int milliseconds overflow
        // past about 2,147,483 seconds.
        Date updated = ClockWrapper.now();
        updated.setTime((long) commitTime * 1000L);

        // Truncation zeroes everything below the field. With DAY_OF_MONTH, for example, all
        // commits from one day map to the same Date.
        Date date = DateUtils.truncate(updated, field);

        GitNetworkHeader last = last();
        if (last == null) {
            createNewHeader(date, pos);
            return;
        }

        // Only the latest header is compared, so a period that returns after a different one gets
        // a header of its own.
        if (last.getDate().equals(date)) {
            last.setEndPos(pos);
        } else {
            createNewHeader(date, pos);
        }
    }

    public List<GitNetworkHeader> get() {
        // Returns a read-only view over the live list, so headers added later still show through
        // it.
        return Collections.unmodifiableList(this.headers);
    }

    void createNewHeader(Date date, int pos) {
        GitNetworkHeader header = new GitNetworkHeader();
        header.setStartPos(pos);
        header.setEndPos(pos);
        header.setDate(date);
        header.setLabel(util.format(format, date));

        headers.add(header);
    }

    GitNetworkHeader last() {
        if (headers.size() == 0) {
            return null;
        } else {
            return headers.get(headers.size() - 1);
        }
    }
}
