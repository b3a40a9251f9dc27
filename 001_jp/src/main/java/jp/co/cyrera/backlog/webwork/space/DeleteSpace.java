/*
 * Runs the space-cancellation flow with an exit questionnaire. execute shows the form, confirm
 * validates the answers and delete acts on them. Each of the three steps checks canDeleteSpace on
 * its own, so none depends on an earlier step having passed. delete validates the questionnaire
 * again before acting. A space on a free licence or a trial is deleted at once; any other space
 * gets a deletion request through spaceService. validateEnquete checks the answer to Q1 and then
 * only the follow-up questions that belong to that answer.
 */
package jp.co.cyrera.backlog.webwork.space;

import jp.co.cyrera.backlog.dto.DeleteSpaceEnquete;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;

import org.apache.commons.lang.StringUtils;

public class DeleteSpace extends BaseAction {

	private static final long serialVersionUID = 2267642930523167782L;

	/**
	 * The allowed answer values. The Q1 answer at index 0 requires Q211 and Q212, index 1 requires
	 * Q221, and index 2 requires Q231 and Q233.
	 */
	private static final String[] Q1_RESOURCE_KEYS = new String[] {
			"moving",
			"unused",
			"other" };
	
	private static final String[] Q212_RESOURCE_KEYS = new String[] {
			"useful",
			"price",
			"function",
			"other" };
	
	private static final String[] Q221_RESOURCE_KEYS = new String[] {
			"unuseful",
			"mailchat",
			"unnecessary",
			"other" };
	
	private static final String[] Q231_RESOURCE_KEYS = new String[] {
			"closeproject",
			"backlog",
			"other" };

	private static final String[] Q233_RESOURCE_KEYS = new String[] {
			"yes",
			"no" };

	private DeleteSpaceEnquete enquete;

	public DeleteSpaceEnquete getEnquete() {
		return enquete;
	}
	
	@RequestParam
	public void setEnquete(DeleteSpaceEnquete enquete) {
		this.enquete = enquete;
	}

	public final String execute() throws Exception {
		if (!authorizationService.canDeleteSpace(getLoginUser(), getCurrentSpace())) {
			log.info("スペースオーナーでないユーザがスペースを解約しようとしました [user.id=" + getLoginUserId() + "]");
			return "error.notfound";
		}

		clearCurrentProject();
		return SUCCESS;
	}
	
	public final String confirm() throws Exception {
		if (!authorizationService.canDeleteSpace(getLoginUser(), getCurrentSpace())) {
			log.info("スペースオーナーでないユーザがスペースを解約しようとしました [user.id=" + getLoginUserId() + "]");
			return "error.notfound";
		}
		
		// A missing questionnaire object is treated as not found rather than sent back to the
		// form.
		if (enquete == null) {
			return "error.notfound";
		}
		if (!validateEnquete(enquete)) {
			return INPUT;
		}
		
		clearCurrentProject();
		return SUCCESS;
	}

	public final String delete() throws Exception {
		if (!authorizationService.canDeleteSpace(getLoginUser(), getCurrentSpace())) {
			log.info("スペースオーナーでないユーザがスペースを解約しようとしました [user.id=" + getLoginUserId() + "]");
			return "error.notfound";
		}
		
		if (enquete == null) {
			return "error.notfound";
		}
		if (!validateEnquete(enquete)) {
			return INPUT;
		}
		
		Space space = getCurrentSpace();
		// Free-licence and trial spaces are deleted now; other spaces only get a deletion request.
		if (space.getLicence().isFreeLicence()
				|| space.getLicence().hasTrial()) {
			// Only spaces whose licence is a Cyrera account are unregistered before deletion.
			if (space.getLicence().isCyreraAccount()) {
				// A failure to unregister from the Cyrera account is logged and swallowed, so the
				// deletion still goes ahead.
				try {
					cyreraAccountSupport.unregisterApplication(space);
				} catch (Exception e) {
					if (log.isWarnEnabled()) {
						log.warn("failed to disconnect from cyrera account.", e);
					}
				}
			}
			spaceService.deleteSpace(space, enquete);
		} else {
			spaceService.requestDeleteSpace(space, enquete);
		}

		clearCurrentProject();
		return SUCCESS;
	}

	public final String check() throws Exception {
		return SUCCESS;
	}

	/**
	 * Stops at the first failing question. It resets that answer to "" so the form shows it empty,
	 * adds one error message and returns false. For example, Q1 "unused" with a Q221 value that is
	 * not in Q221_RESOURCE_KEYS clears Q221 and fails.
	 */
	protected boolean validateEnquete(DeleteSpaceEnquete enquete) {
		// Q1
		String q1Value = enquete.getQ1().getValue();
		if (StringUtils.isBlank(q1Value) || !existsKey(q1Value, Q1_RESOURCE_KEYS)) {
			enquete.getQ1().setValue("");
			addActionError(getText("err.required.questionnaire"));
			return false;
		}

		// Q2 - 1
		if (Q1_RESOURCE_KEYS[0].equals(q1Value)) {
			String q211Value = enquete.getQ211().getValue();
			String q212Value = enquete.getQ212().getValue();
			// Q211 only has to be non-blank, while Q212 must also be one of Q212_RESOURCE_KEYS;
			// either failure clears Q212.
			if (StringUtils.isBlank(q211Value) || StringUtils.isBlank(q212Value) || !existsKey(q212Value, Q212_RESOURCE_KEYS)) {
				enquete.getQ212().setValue("");
				addActionError(getText("err.required.questionnaire"));
				return false;
			}
		}

		// Q2 - 2
		if (Q1_RESOURCE_KEYS[1].equals(q1Value)) {
			String q221Value = enquete.getQ221().getValue();
			if(StringUtils.isBlank(q221Value) || !existsKey(q221Value, Q221_RESOURCE_KEYS)) {
				enquete.getQ221().setValue("");
				addActionError(getText("err.required.questionnaire"));
				return false;
			}
		}

		// Q2 - 3
		if (Q1_RESOURCE_KEYS[2].equals(q1Value)) {
			String q231Value = enquete.getQ231().getValue();
			String q233Value = enquete.getQ233().getValue();
			if(StringUtils.isBlank(q231Value) || !existsKey(q231Value, Q231_RESOURCE_KEYS)) {
				enquete.getQ231().setValue("");
				addActionError(getText("err.required.questionnaire"));
				return false;
			}
			if(StringUtils.isBlank(q233Value) || !existsKey(q233Value, Q233_RESOURCE_KEYS)) {
				enquete.getQ233().setValue("");
				addActionError(getText("err.required.questionnaire"));
				return false;
			}
		}

		return true;
	}
	
	/**
	 * Linear, case-sensitive exact match against the key list; a null value never matches, because
	 * equals(null) is false.
	 */
	private boolean existsKey(String value, String[] resourceKeys) {
		boolean iskey = false;
		for (int i = 0; i < resourceKeys.length; i++) {
			if (resourceKeys[i].equals(value)) {
				iskey = true;
				break;
			}
		}
		return iskey;
	}

}
