/*
 * Alters two methods by name. getInitialCostsTo returns 0 for the old free licence type instead of
 * calling through. getFirstCreditTransferDate pushes the real result one month later, and all
 * other methods pass through untouched.
 */
package jp.co.cyrera.backlog.interceptors;

import java.util.Calendar;
import java.util.Date;

import jp.co.cyrera.backlog.entity.LicenceType;

import org.aopalliance.intercept.MethodInvocation;

public class CampaignInterceptor extends BaseInterceptor {

    public Object invoke(MethodInvocation invocation) throws Throwable {
        if ("getInitialCostsTo".equals(invocation.getMethod().getName())) {
            Object[] args = invocation.getArguments();
            // args[0] must be a LicenceType, and its id is compared with equals.
            LicenceType currentLicenceType = (LicenceType) args[0];
            if (LicenceType.OLD_FREE_LICENCE_TYPE_ID.equals(currentLicenceType.getId())) {
                return 0;
            } else {
                return invocation.proceed();
            }
        } else if ("getFirstCreditTransferDate".equals(invocation.getMethod().getName())) {
            Date date = (Date) invocation.proceed();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // Calendar clamps the day, e.g. Jan 31 becomes Feb 28, or Feb 29 in a leap year.
            calendar.add(Calendar.MONTH, 1);
            return calendar.getTime();
        } else {
            return invocation.proceed();
        }
    }


}
