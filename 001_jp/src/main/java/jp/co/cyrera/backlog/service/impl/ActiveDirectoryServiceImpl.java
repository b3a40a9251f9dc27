/*
 * Authenticates users against an Active Directory domain and looks up user entries over JNDI. Both
 * public operations split an 'id@domain' user id, find the domain's LDAP server through a DNS SRV
 * lookup, bind as that user, and run a subtree search under a dc path. login reports whether the
 * bound user's own entry is found. search queries searchDomain with a filter built from an
 * optional name fragment and an exclusion list, then maps each hit into a User.
 */
package jp.co.cyrera.backlog.service.impl;

import java.util.List;
import java.util.Properties;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NamingSecurityException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import jp.co.cyrera.backlog.BacklogRuntimeException;
import jp.co.cyrera.backlog.dto.ActiveDirectorySearchResult;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.ActiveDirectoryService;

import org.apache.commons.lang.StringUtils;

public class ActiveDirectoryServiceImpl extends BaseService implements ActiveDirectoryService {

	private boolean ldapsUsing = false;
	public void setLdapsUsing(boolean ldapsUsing) {
		this.ldapsUsing = ldapsUsing;
	}

	private int ldapsPort = 636;
	public void setLdapsPort(int ldapsPort) {
		this.ldapsPort = ldapsPort;
	}

	@Override
	public boolean login(String userId, String password) {
		String[] userdata = userId.split("@");
		if (userdata.length != 2) {
			throw new IllegalArgumentException("userId(" + userId + ") must be 'id@domain' format");
		}

		String username = userdata[0];
		String domain = userdata[1];

		DirContext ctx = null;
		NamingEnumeration<SearchResult> nameEnum = null;
		try {
			// An empty or null password returns false before any DNS or directory call.
			if (StringUtils.isEmpty(password)) {
				return false;
			}
			try {
				ctx = getActiveDirectoryContext(domain, username, password);
			} catch (NamingSecurityException e) {
				// Rejected credentials give false; any other NamingException reaches the outer
				// catch and is rethrown as err.ad.connect.
				log.debug("login to AD failed. (" + userId + ")", e);
				return false;
			}

			SearchControls ctrls = new SearchControls();
			ctrls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			nameEnum = ctx.search(domainToDc(domain), "(&(objectCategory=person)(objectClass=user)(sAMAccountName=" + escape(username) + "))", ctrls);

			// Success requires at least one person entry under the domain's dc path whose
			// sAMAccountName equals the escaped user name.
			return nameEnum.hasMore();

		} catch (NamingException e) {
			log.warn("connection to AD failed. (" + userId + ")", e);
			throw new BacklogRuntimeException("err.ad.connect", e);

		} finally {
			close(nameEnum);
			close(ctx);
		}
	}

	@Override
	public ActiveDirectorySearchResult search(
		String userId, String password, String searchDomain, String searchUserName, List<User> exceptUsers) {

		String[] userdata = userId.split("@");
		if (userdata.length != 2) {
			throw new IllegalArgumentException("userId(" + userId + ") must be 'id@domain' format");
		}

		String username = userdata[0];
		String domain = userdata[1];

		DirContext ctx = null;
		NamingEnumeration<SearchResult> nameEnum = null;
		try {
			try {
				// Unlike login, a credential failure here is an error (err.ad.login) rather than
				// false, and there is no empty-password shortcut.
				ctx = getActiveDirectoryContext(domain, username, password);
			} catch (NamingSecurityException e) {
				log.debug("login to AD failed. (" + userId + ")", e);
				throw new BacklogRuntimeException("err.ad.login", e);
			} catch (NamingException e) {
				log.warn("connection to AD failed. (" + userId + ")", e);
				throw new BacklogRuntimeException("err.ad.connect", e);
			}

			String dc = domainToDc(searchDomain);
			StringBuilder sb = new StringBuilder("(&(objectCategory=person)(objectClass=user)");

			if (StringUtils.isNotBlank(searchUserName)) {
				sb.append("(name=*").append(escape(searchUserName)).append("*)");
			}

			int domainLength = searchDomain.length() + 1;
			if (exceptUsers != null && exceptUsers.size() > 0) {
				for (User user : exceptUsers) {
					String id = user.getAuthValue().substring(0, user.getAuthValue().length() - domainLength);
					sb.append("(!(sAMAccountName=").append(escape(id)).append("))");
				}
			}

			sb.append(")");

			String filter = sb.toString();
			log.debug("AD Search - name:" + dc + ", fileter:" + filter);

			SearchControls ctrls = new SearchControls();
			ctrls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			try {
				nameEnum = ctx.search(dc, filter, ctrls);
			} catch (NamingException e) {
				log.warn("search from AD failed. (" + dc + "," + filter + ")", e);
				throw new BacklogRuntimeException("err.ad.search", e);
			}

			ActiveDirectorySearchResult result = new ActiveDirectorySearchResult();

			try {
				while (nameEnum.hasMore()) {
					Attributes atts = nameEnum.next().getAttributes();

					User user = new User();
					user.setUserId(toString(atts.get("sAMAccountName")));
					user.setName(toString(atts.get("name")));
					user.setMailAddress(toString(atts.get("mail")));
					result.addUser(user);
				}
			} catch (NamingException e) {
				log.warn("hasMore from AD failed. (" + dc + "," + filter + ")", e);
				// An iteration failure with nothing collected is an error; once some users have
				// been read, those are returned with the limit flag set instead.
				if (result.getUsers().isEmpty()) {
					// Return failed if size is 0.
					throw new BacklogRuntimeException("err.ad.search", e);
				}

				result.setLimitError();
				return result;
			}

			return result;

		} finally {
			close(nameEnum);
			close(ctx);
		}
	}

	/**
	 * Queries DNS for the domain's _ldap._tcp SRV records and keeps the one with the lowest
	 * priority; on a tie, the first listed wins. A missing SRV attribute, or no record at all,
	 * ends in err.ad.connect.
	 */
	String getLdapServerUrl(String domain) throws NamingException {
		Properties prop = new Properties();
		prop.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");

		InitialDirContext idctx = new InitialDirContext(prop);

		int minPriority = Integer.MAX_VALUE;
		String[] serverData = null;

		NamingEnumeration<?> enums = null;
		try {
			Attributes attrs = idctx.getAttributes("_ldap._tcp." + domain, new String[] {"SRV"});
			Attribute srv = attrs.get("SRV");
			if (srv == null) {
				throw new BacklogRuntimeException("err.ad.connect");
			}

			enums = srv.getAll();
			while (enums.hasMore()) {
				// Each SRV value reads 'priority weight port target', so '0 100 389
				// dc1.example.com.' gives priority 0, port 389 and host 'dc1.example.com.'.
				String[] data = enums.next().toString().split(" ");
				int priority = Integer.parseInt(data[0]);
				if (priority < minPriority) {
					serverData = data;
					minPriority = priority;
				}
			}
		} finally {
			close(enums);
			close(idctx);
		}

		if (serverData == null) {
			throw new BacklogRuntimeException("err.ad.connect");
		}

		String url = ldapsUsing ?
						ldapsUrl(serverData) :
						ldapUrl(serverData);
		log.debug("Active Directory url : " + url);

		return url;
	}

	private String ldapUrl(String[] serverData) {
		return "ldap://"
				+ (serverData[3].endsWith(".") ?
					serverData[3].substring(0, serverData[3].length() - 1) :
					serverData[3])
				+ ":" + serverData[2] + "/";
	}

	private String ldapsUrl(String[] serverData) {
		return "ldaps://"
				+ (serverData[3].endsWith(".") ?
					serverData[3].substring(0, serverData[3].length() - 1)	:
					serverData[3])
				+ ":" + ldapsPort + "/";
	}

	/**
	 * Binds as 'username@domain' with the given password; a rejected bind surfaces as
	 * NamingSecurityException, which both callers handle separately. Referrals returned by the
	 * server are followed.
	 */
	DirContext getActiveDirectoryContext(String domain, String username, String password) throws NamingException {

		String url = getLdapServerUrl(domain);

		Properties ldapProp = new Properties();
		ldapProp.setProperty("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");
		ldapProp.put("java.naming.provider.url", url);
		ldapProp.put("java.naming.security.principal", username + "@" + domain);
		ldapProp.put("java.naming.security.credentials", password);
		ldapProp.put("java.naming.referral", "follow");

		if (ldapsUsing) {
			ldapProp.put("java.naming.security.authentication", "simple");
			ldapProp.put("java.naming.security.protocol", "ssl");
		}

		return new InitialDirContext(ldapProp);
	}

	/**
	 * Turns each dot-separated label into a dc component, with the trailing comma removed:
	 * 'example.co.jp' becomes 'dc=example,dc=co,dc=jp'.
	 */
	String domainToDc(String domain) {
		StringBuilder sb = new StringBuilder();
		String[] dclist = domain.split("\\.");
		for (String dc : dclist) {
			sb.append("dc=").append(dc).append(",");
		}
		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
		}

		return sb.toString();
	}

	/**
	 * A missing attribute yields null and a read failure yields an empty string; for a
	 * multi-valued attribute, only the single value returned by get() is used.
	 */
	private String toString(Attribute attr) {
		try {
			return attr == null ? null : attr.get().toString();
		} catch (NamingException e) {
			log.warn("to string failed.(" + attr + ")", e);
			return "";
		}
	}

	/**
	 * Close failures are swallowed so that cleanup in finally blocks cannot replace the method's
	 * own result or exception.
	 */
	private void close(DirContext ctx) {
		if (ctx == null) {
			return;
		}
		try {
			ctx.close();
		} catch (Exception e) {
			// 無視
		}
	}

	private void close(NamingEnumeration<?> nenum) {
		if (nenum == null) {
			return;
		}
		try {
			nenum.close();
		} catch (Exception e) {
			// 無視
		}
	}

	/**
	 * Backslashes are doubled first so that the backslashes added for '*', '(' and ')' are not
	 * doubled again: 'a*(b)' becomes 'a\*\(b\)'. Blank input becomes an empty string.
	 */
	String escape(String value) {
		if (StringUtils.isBlank(value)) {
			return "";
		}

		String newStr = value;
		newStr = StringUtils.replace(newStr, "\\", "\\\\");
		newStr = StringUtils.replace(newStr, "*", "\\*");
		newStr = StringUtils.replace(newStr, "(", "\\(");
		newStr = StringUtils.replace(newStr, ")", "\\)");

		return newStr;
	}
}
