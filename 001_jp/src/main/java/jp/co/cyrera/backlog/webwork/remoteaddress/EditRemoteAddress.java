/*
 * Edits the IPv4 addresses or networks allowed for a space, held as parallel rows of address text
 * and memo. execute loads stored entries into ipList and memoList as "address" or "address/mask"
 * strings and pads the form. register runs after validate has flagged each row, turns the
 * non-blank rows into RemoteAddress entities and saves them. errorStatus carries a warning key in
 * the request, so a repeated submit can pass a soft warning that stopped the first one.
 */
package jp.co.cyrera.backlog.webwork.remoteaddress;

import com.opensymphony.webwork.ServletActionContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.cyrera.backlog.entity.RemoteAddress;
import jp.co.cyrera.backlog.service.RemoteAddressService;
import jp.co.cyrera.backlog.servlet.filters.InvalidRemoteAddressException;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.routines.InetAddressValidator;

public class EditRemoteAddress extends BaseAction {

  private static final long serialVersionUID = -6571896477949600297L;

  /**
   * Minimum number of form rows execute shows; blank rows fill any shortfall.
   */
  private static final int MIN_LINES = 5;
  
  /**
   * Longest memo, in characters, that validate accepts for a row that has an address.
   */
  private static final int MEMO_LIMIT_SIZE = 100;
  
  /**
   * These message keys double as errorStatus values that record which soft warning the user has
   * already seen.
   */
  private static final String MSG_ACCESSCONTROL_ERROR_NOTINCLUDEADDRESS = "msg.accesscontrol.error.notincludeaddress";
  private static final String MSG_ACCESSCONTROL_ERROR_NOIPADDRESS = "msg.accesscontrol.error.noipaddress";

  private RemoteAddressService remoteAddressService;
  public void setRemoteAddressService(
      RemoteAddressService remoteAddressService) {
    this.remoteAddressService = remoteAddressService;
  }
  
  private List<String> ipList = new ArrayList<String>();
  public List<String> getIpList() {
    return ipList;
  }
  @RequestParam
  public void setIpList(List<String> ipList) {
    this.ipList = ipList;
  }
  
  private List<String> memoList = new ArrayList<String>();
  public List<String> getMemoList() {
    return memoList;
  }
  @RequestParam
  public void setMemoList(List<String> memoList) {
    this.memoList = memoList;
  }
  
  private List<Boolean> failed = new ArrayList<Boolean>();
  public List<Boolean> getFailed() {
    return failed;
  }
  @RequestParam
  public void setFailed(List<Boolean> failed) {
    this.failed = failed;
  }
  
  private String errorStatus;
  public String getErrorStatus() {
    return errorStatus;
  }
  @RequestParam
  public void setErrorStatus(String errorStatus) {
    this.errorStatus = errorStatus;
  }
  
  /**
   * Address limit from the space licence; execute uses it to size failed, and validate uses it to
   * reject oversized submissions.
   */
  public int getLimit(){
    return getCurrentSpace().getLicence().getRemoteAddressLimit();
  }

  public String execute() throws Exception {
    Integer spaceId = getCurrentSpaceId();
    if (spaceId == null) {
      return "error.notfound";
    }

    if (!authorizationService.canCreateRemoteAddress(getLoginUser(), spaceId)) {
      log.info("権限のないユーザがリモートアドレスの一覧にアクセスしました [spaceId="
          + spaceId + ", user.id=" + getLoginUserId() + "]");
      return "error.notfound";
    }
    
    if (!getCurrentSpace().getLicence().isRemoteAddress()) {
      return "no.licence";
    }

    errorStatus = null;
    
    ipList = new ArrayList<String>();
    memoList = new ArrayList<String>();
    
    List<RemoteAddress> remoteAddresses = remoteAddressService.getRemoteAddress(spaceId);
    for(RemoteAddress remoteAddress : remoteAddresses){
      ipList.add(remoteAddress.getIpAddress() + (remoteAddress.getMask()!=null ? "/"+remoteAddress.getMask():""));
      memoList.add(remoteAddress.getMemo());
    }
    
    int limit = getLimit();
    // Every element starts null, and the size is the larger of the stored count and the licence
    // limit; for example, 3 stored entries and a limit of 10 give 10 elements.
    failed = Arrays.asList(new Boolean[ipList.size()>limit?ipList.size():limit]);
    // Pads to MIN_LINES rows: 2 stored entries get 3 blank rows, while 5 or more get none.
    for(int i=0;i<MIN_LINES-remoteAddresses.size();i++){
      ipList.add(null);
      memoList.add(null);
    }
    
    return "success";
  }

  public String register() throws Exception {
    Integer spaceId = getCurrentSpaceId();
    if (spaceId == null) {
      return "error.notfound";
    }

    if (!authorizationService.canCreateRemoteAddress(getLoginUser(), spaceId)
        || !getCurrentSpace().getLicence().isRemoteAddress()) {
      log.info("権限のないユーザがリモートアドレスを追加しようとしました [spaceId="
          + spaceId + ", user.id=" + getLoginUserId() + "]");
      return "error.notfound";
    }
    
    // The first empty submit stops with a warning and stores it in errorStatus. If the next
    // request carries that same errorStatus and still has no address, neither branch runs and an
    // empty list is saved.
    if (isIpAddressesEmpty() && (!MSG_ACCESSCONTROL_ERROR_NOIPADDRESS.equals(errorStatus))) {
      addActionError(getText(MSG_ACCESSCONTROL_ERROR_NOIPADDRESS));
      errorStatus = MSG_ACCESSCONTROL_ERROR_NOIPADDRESS;
      return "error";
    } else if (!isIpAddressesEmpty()) {
      List<RemoteAddress> remoteAddressList = createRemoteAddressList(spaceId, ipList, memoList);
      try {
        // The list is checked against the requester's own address. The warning appears once; when
        // the request already carries its key, the exception is swallowed and saving goes ahead.
        remoteAddressService.validate(remoteAddressList, ServletActionContext.getRequest().getRemoteAddr());
      } catch (InvalidRemoteAddressException e) {
        if (!MSG_ACCESSCONTROL_ERROR_NOTINCLUDEADDRESS.equals(errorStatus)) {
          addActionError(getText(MSG_ACCESSCONTROL_ERROR_NOTINCLUDEADDRESS));
          errorStatus = MSG_ACCESSCONTROL_ERROR_NOTINCLUDEADDRESS;
          return "error";
        }
      }
    }
  
    remoteAddressService.createRemoteAddress(spaceId, createRemoteAddressList(spaceId, ipList, memoList));
            
    setFlashMessage(getText("msg.editRemoteAddress.saved"));
    errorStatus = null;
    return "success";
  }
  
  /**
   * True when no row has non-empty text, e.g. five null or "" entries.
   */
  private boolean isIpAddressesEmpty() {
    return null == CollectionUtils.find(ipList, new Predicate() {
      public boolean evaluate(Object arg0) {
        return StringUtils.isNotEmpty( (String) arg0);
      }
    });
  }
  
  /**
   * Blank rows are skipped. Each memo stays with the address of its own form row.
   */
  private List<RemoteAddress> createRemoteAddressList(Integer spaceId, List<String> ipList, List<String> memoList){
    List<RemoteAddress> remoteAddressList = new ArrayList<RemoteAddress>();
    List<String> keptMemoList = new ArrayList<String>();
    for(int j=0;j<ipList.size();j++){
      String ip = ipList.get(j);
      if(StringUtils.isNotEmpty(ip)){
        // If memoList is shorter than ipList, the extra rows get null memos.
        keptMemoList.add(memoList.size()>j ? memoList.get(j) : null);
        RemoteAddress remoteAddress = new RemoteAddress();
        
        remoteAddress.setSpaceId(spaceId);
        remoteAddress.setIpAddress(ip.split("/")[0]);
        remoteAddress.setMask(ip.split("/").length==2 ? ip.split("/")[1]:null);
        remoteAddressList.add(remoteAddress);
      }
    }
    
    for(int i=0;i<remoteAddressList.size() && keptMemoList.size()>i;i++){
      remoteAddressList.get(i).setMemo(keptMemoList.get(i));
    }
    
    return remoteAddressList;
  }
  
  private boolean isMask(String ip){
    if(2 == ip.split("/").length){
      String mask = ip.split("/")[1];
      if(InetAddressValidator.getInstance().isValidInet4Address(mask)){
        return true;
      } else if(mask.matches("[0-9]{1,2}") && Integer.parseInt(mask)>=0 && Integer.parseInt(mask)<=32){
        return true;
      }
    } 
    return false;
  }
  
  @Override
  public void validate() {
    boolean ipError = false;
    boolean memoError = false;
    // Each row gets exactly one flag. The address check comes first, a memo without an address
    // counts as an address error, and memo length is checked only when an address is present.
    for (int i = 0; i < ipList.size(); i++) {
      String ip = ipList.get(i);
      String memo = memoList.get(i);
      if (StringUtils.isNotEmpty(ip)
          && (!InetAddressValidator.getInstance().isValidInet4Address(ip.split("/")[0])
              || (1 < ip.split("/").length && !isMask(ip)))){
        failed.add(true);
        ipError = true;
      } else if(StringUtils.isEmpty(ip) && StringUtils.isNotEmpty(memo)){
        failed.add(true);
        ipError = true;
      } else if(StringUtils.isNotEmpty(ip) && StringUtils.isNotEmpty(memo)
          && memo.length() > MEMO_LIMIT_SIZE){
        failed.add(true);
        memoError = true;
      }else{
        failed.add(false);
      }
    }
    if(ipError){
      addActionError(getText("err.expression.ip"));
    }
    if(memoError){
      addActionError(getText("err.expression.memo", String.valueOf(MEMO_LIMIT_SIZE)));
    }
    // Counts every submitted row against the limit, including blank rows.
    if(getLimit() < ipList.size()){
      addActionError(getText("msg.remoteaddress.form.notice.ip.max",String.valueOf(getLimit())));
    }
    super.validate();
  }

}
