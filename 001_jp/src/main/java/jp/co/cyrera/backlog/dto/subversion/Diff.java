/*
 * Carries the result of comparing one repository path at one revision with another path at another
 * revision. The compared lines are held as a list of rows, and the whole is a plain bean filled
 * through its setters.
 */
package jp.co.cyrera.backlog.dto.subversion;

import java.io.Serializable;
import java.util.List;

import jp.co.cyrera.backlog.dto.diff.DiffRow;

public class Diff implements Serializable {
	
	private static final long serialVersionUID = -4098425747475273960L;

	private String fromPath;
	private String toPath;
	private long fromRevision;
	private long toRevision;
	
	/**
	 * Starts null, unlike the wiki diff's lists, so readers must handle a diff whose rows were
	 * never set.
	 */
	private List<DiffRow> rows;
	
	public String getFromPath() {
		return fromPath;
	}
	
	public void setFromPath(String fromPath) {
		this.fromPath = fromPath;
	}
	
	public String getToPath() {
		return toPath;
	}
	
	public void setToPath(String toPath) {
		this.toPath = toPath;
	}
	
	public long getFromRevision() {
		return fromRevision;
	}
	
	public void setFromRevision(long fromRevision) {
		this.fromRevision = fromRevision;
	}
	
	public long getToRevision() {
		return toRevision;
	}
	
	public void setToRevision(long toRevision) {
		this.toRevision = toRevision;
	}
	
	public List<DiffRow> getRows() {
		return rows;
	}
	
	public void setRows(List<DiffRow> rows) {
		this.rows = rows;
	}
	
}
