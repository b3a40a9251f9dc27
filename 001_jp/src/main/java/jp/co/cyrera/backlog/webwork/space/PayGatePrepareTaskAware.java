/*
 * Limits what the prepare tasks in PayGatePrepareTaskFactory may read from the calling action: the
 * space, login user, currency context, requested licence, three services and start date. BaseTask
 * reads the space and its licence in its constructor, so getCurrentSpace must return a space with
 * a licence when a task is created.
 */
package jp.co.cyrera.backlog.webwork.space;

import java.util.Date;

import jp.co.cyrera.backlog.entity.Licence;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.multilang.CurrencyContext;
import jp.co.cyrera.backlog.service.BillingService;
import jp.co.cyrera.backlog.service.LicenceCalculateService;
import jp.co.cyrera.backlog.service.LicenceTypeService;

interface PayGatePrepareTaskAware {
    

    public Space getCurrentSpace();

    public User getLoginUser();

    CurrencyContext getCurrencyContext();

    Licence getLicence();
    
    LicenceCalculateService getLicenceCalculateService();
    
    LicenceTypeService getLicenceTypeService();
    
    BillingService getBillingService();
    
    Date getStartDate();
}
