/*
 * Blocks upgrade-related actions that do not fit the space's current licence. Three
 * comma-separated path lists, given through setFree, setFee and setTrial, are turned into
 * "/"-prefixed path prefixes. For each BaseAction request, check strips the context path from the
 * request URI and tests it against the lists in the order free, fee, trial. When the licence does
 * not suit that path, a named result is returned instead of invoking the action. An empty string
 * from check lets the action run.
 */
package jp.co.cyrera.backlog.webwork.interceptor;

import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.xwork.ActionInvocation;

import javax.servlet.http.HttpServletRequest;

import jp.co.cyrera.backlog.entity.Licence;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.webwork.BaseAction;

import org.apache.commons.lang.StringUtils;

public class CheckUpgradeLicenceInterceptor extends BaseInterceptor
{
	public static final String RESULT_IS_TRIAL = "isTrial";
	public static final String RESULT_IS_FREE = "isFree";
	public static final String RESULT_IS_NOT_FREE = "isNotFree";
	public static final String RESULT_ALREADY_ACTIVATED = "alreadyActivated";

	/**
	 * Path prefixes built by parseParam; the first list, in the order free, fee, trial, with an
	 * entry that starts the request path decides which rule applies.
	 */
	private String[] free;
	private String[] fee;
	private String[] trial;

	public void setFree(final String free)
	{
		this.free = parseParam(free);
	}

	public void setFee(final String fee)
	{
		this.fee = parseParam(fee);
	}

	public void setTrial(final String trial)
	{
		this.trial = parseParam(trial);
	}

	public String intercept(ActionInvocation invocation)
		throws Exception
	{
		if (invocation.getAction() instanceof BaseAction)
		{
			final BaseAction action = (BaseAction) invocation.getAction();
			final Space space = action.getCurrentSpace();

			if (space == null)
			{
				log.error("スペースが取得できませんでした");
				// Without a space there is no licence to check, so the request goes to the
				// not-found result.
				return "error.notfound";
			}

			String result = check(space.getLicence());
			if (StringUtils.isNotEmpty(result))
			{
				return result;
			}
		}

		return invocation.invoke();
	}

	private String check(final Licence licence)
	{
		final HttpServletRequest request = ServletActionContext.getRequest();
		final String path = getPathExcludeContextPath(request);

		// Free-only paths refuse any licence that is not free, and report a trial apart from a
		// paid licence.
		if (isActionOnlyFree(path) && !licence.isFreeLicence())
		{
			if (licence.isTrial()) return RESULT_IS_TRIAL;
			else return RESULT_IS_NOT_FREE;
		}
		else if (isActionOnlyFee(path))
		{
			// Paid-only paths refuse free and trial licences; a paid licence falls through to the
			// empty result.
			if (licence.isFreeLicence()) return RESULT_IS_FREE;
			if (licence.isTrial()) return RESULT_IS_TRIAL;
		}
		else if (isActionOnlyTrial(path))
		{
			if (licence.isFreeLicence()) return RESULT_IS_FREE;
			// Trial-only paths refuse free licences and licences that are already activated;
			// anything else may proceed.
			if (isAlreadyActivated(licence)) return RESULT_ALREADY_ACTIVATED;
		}

		return "";
	}

	private boolean isActionOnlyFree(String path)
	{
		return pathContains(path, free);
	}

	private boolean isActionOnlyFee(String path)
	{
		return pathContains(path, fee);
	}

	private boolean isActionOnlyTrial(String path)
	{
		return pathContains(path, trial);
	}

	private boolean pathContains(final String path, final String[] match)
	{
		for (int i = 0; i < match.length; i++)
		{
			// Matching is by prefix, so an entry "/Upgrade" also matches
			// "/UpgradeComplete.action".
			if (path.startsWith(match[i]))
			{
				return true;
			}
		}
		return false;
	}

	private String getPathExcludeContextPath(HttpServletRequest request)
	{
		final String contextPath = request.getContextPath();
		String path = request.getRequestURI();
		if (!"".equals(contextPath))
		{
			// Example: with context path "/ctx", the URI "/ctx/Foo.action" becomes "/Foo.action",
			// which is the form parseParam's prefixes expect.
			path = path.replaceFirst(contextPath, "");
		}
		return path;
	}

	private String[] parseParam(String param)
	{
		// Example: "A,B" becomes {"/A", "/B"}, and "A" becomes {"/A"}; a blank or null value gives
		// an empty array, so that list never matches.
		if (StringUtils.isNotBlank(param))
		{
			if (param.indexOf(',') == -1)
			{
				return new String[] { "/" + param };
			}
			else
			{
				String[] ret = param.split(",");
				for (int i = 0; i < ret.length; i++)
				{
					ret[i] = "/" + ret[i];
				}
				return ret;
			}
		}
		return new String[0];
	}

	private boolean isAlreadyActivated(final Licence licence)
	{
		// A licence counts as activated only when it is neither a trial nor an expired trial.
		return !licence.isTrial() && !licence.isTrialExpired();
	}
}
