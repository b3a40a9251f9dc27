/*
 * Finishes a space order from a request carrying the space key and auth key. execute loads the
 * order by key and answers error.notfound when the order is missing or the auth key differs.
 * Otherwise it creates the space, keeps its URL and licence for the view and clears the session.
 */
package jp.co.cyrera.backlog.webwork.space;

import com.opensymphony.xwork.ActionContext;

import jp.co.cyrera.backlog.entity.Licence;
import jp.co.cyrera.backlog.entity.SpaceOrder;
import jp.co.cyrera.backlog.entity.SpaceOrderItem;
import jp.co.cyrera.backlog.service.SpaceOrderService;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;

public class AuthSpaceOrder extends BaseAction
{
  private static final long serialVersionUID = 1678860089673166154L;
  private SpaceOrderService spaceOrderService;
  private String authKey;
  private String key;
  private String spaceUrl;
  private Licence licence;

  public void setSpaceOrderService(SpaceOrderService spaceOrderService)
  {
    this.spaceOrderService = spaceOrderService;
  }

  public String getAuthKey()
  {
    return this.authKey;
  }

  @RequestParam
  public void setAuthKey(String authKey)
  {
    this.authKey = authKey;
  }

  public String getKey()
  {
    return this.key;
  }

  @RequestParam
  public void setKey(String key)
  {
    this.key = key;
  }

  public String getSpaceUrl()
  {
    return this.spaceUrl;
  }

  public Licence getLicence()
  {
    return this.licence;
  }

  private boolean trialForm = false;

  public boolean isTrialForm() {
    return this.trialForm;
  }

  public String execute()
  {
    SpaceOrder so = this.spaceOrderService.getSpaceOrder(this.key);
    // equals is called on the stored auth key, so an absent authKey parameter simply fails the
    // match.
    if ((so == null) || (!so.getAuthKey().equals(this.authKey))) {
      addActionError(getText("err.spaceOrder.invalid.authKey"));
      return "error.notfound";
    }

    SpaceOrderItem soi = so.getSpaceOrderItem();

    this.spaceService.createSpace(so);

    this.spaceUrl = this.spaceService.getSpaceUrl(soi.getSpace());
    // The licence is read from the space looked up by key after creation, so trialForm reflects
    // the created licence.
    this.licence = this.spaceService.getSpaceByKey(this.key).getLicence();
    this.trialForm = this.licence.isTrial();

    // Only the success path clears the session; the error path leaves it as it was.
    ActionContext.getContext().getSession().clear();

    return "success";
  }
}
