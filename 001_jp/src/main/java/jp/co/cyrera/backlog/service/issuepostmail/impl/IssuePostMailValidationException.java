/*
 * A checked exception that carries a message key and an ordered argument list, for turning into
 * localized text later; the constructors differ only in how the arguments and cause are supplied.
 */
package jp.co.cyrera.backlog.service.issuepostmail.impl;

import java.util.ArrayList;
import java.util.List;

class IssuePostMailValidationException extends Exception {

	private static final long serialVersionUID = -3602983890166762735L;
	
	private String messageKey;
	/**
	 * A mutable, package-visible list that getArgs returns directly, so later addArg calls change
	 * what callers see.
	 */
	List<Object> args = new ArrayList<Object>();
	
	public IssuePostMailValidationException(String messageKey) {
		this.messageKey = messageKey;
	}
	
	/**
	 * Copies the array's elements in order.
	 */
	public IssuePostMailValidationException(String messageKey, Object[] args) {
		this.messageKey = messageKey;
		for(int i = 0; i < args.length; i++) {
			Object arg = args[i];
			addArg(arg);
		}
	}
	
	/**
	 * Keeps the cause but starts with no arguments.
	 */
	public IssuePostMailValidationException(String messageKey, Throwable cause) {
		super(cause);
		this.messageKey = messageKey;
	}
	
	public IssuePostMailValidationException(String messageKey, List<Object> args) {
		this.messageKey = messageKey;
		// A null list leaves the arguments empty.
		if(args != null) {
			for(Object arg : args) {
				addArg(arg);
			}
		}
	}
	
	public String getMessageKey() {
		return messageKey;
	}
	
	public void addArg(Object object) {
		args.add(object);
	}
	
	public List<Object> getArgs() {
		return args;
	}

}
