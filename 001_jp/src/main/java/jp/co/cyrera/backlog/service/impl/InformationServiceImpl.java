/*
 * Looks up information entries by key and language through the DAO. Each lookup passes the current
 * time, truncated to the minute, as the reference time.
 */
package jp.co.cyrera.backlog.service.impl;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import jp.co.cyrera.backlog.dao.InformationDao;
import jp.co.cyrera.backlog.entity.Information;
import jp.co.cyrera.backlog.service.InformationService;

public class InformationServiceImpl implements InformationService {

    private InformationDao informationDao;

    public void setInformationDao(InformationDao informationDao) {
        this.informationDao = informationDao;
    }

    @Override
    public List<Information> getInformationByInfoKeyAndLang(String infoKey, String lang) {
        return informationDao.getInformationByInfoKeyAndLang(infoKey, lang, getNow());

    }

    @Override
    public Information getLatestInformation(String infoKey, String lang, Date updatedAfter) {
        return informationDao.getLatestInformation(infoKey, lang, getNow(), updatedAfter);
    }

    private final Timestamp getNow() {
        // The pattern hard-codes seconds and fraction as zero, so 10:15:42.123 becomes 10:15:00.0.
        // Timestamp.valueOf then parses that text, which uses the default time zone.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:00.000000000");
        return Timestamp.valueOf(dateFormat.format(new Date()));
    }

}
