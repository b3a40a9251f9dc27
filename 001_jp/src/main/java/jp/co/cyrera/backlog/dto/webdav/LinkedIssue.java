/*
 * A serializable type with no fields or methods of its own.
 */
package jp.co.cyrera.backlog.dto.webdav;

import java.io.Serializable;

public class LinkedIssue implements Serializable {
	
	private static final long serialVersionUID = 1222612917663214947L;
	
}
