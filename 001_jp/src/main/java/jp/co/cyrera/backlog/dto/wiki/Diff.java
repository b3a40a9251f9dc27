/*
 * Holds a comparison between two wiki page history entries. The rows of each side are kept in
 * separate left and right lists that are filled by appending.
 */
package jp.co.cyrera.backlog.dto.wiki;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyrera.backlog.entity.PageHistory;

public class Diff implements Serializable {
	
	private static final long serialVersionUID = -5977981572921010361L;
	
	private PageHistory fromPageHistory;
	private PageHistory toPageHistory;
	
	public PageHistory getFromPageHistory() {
		return fromPageHistory;
	}
	
	public void setFromPageHistory(PageHistory fromPageHistory) {
		this.fromPageHistory = fromPageHistory;
	}
	
	public PageHistory getToPageHistory() {
		return toPageHistory;
	}
	
	public void setToPageHistory(PageHistory toPageHistory) {
		this.toPageHistory = toPageHistory;
	}
	
	/**
	 * Starts as an empty list so addLeftRow works without a prior set. setLeftRows swaps in the
	 * given list, and later adds go into that list.
	 */
	private List<DiffRow> leftRows = new ArrayList<DiffRow>();
	
	public List<DiffRow> getLeftRows() {
		return leftRows;
	}
	
	public void setLeftRows(List<DiffRow> leftRows) {
		this.leftRows = leftRows;
	}
	
	public void addLeftRow(DiffRow row) {
		this.leftRows.add(row);
	}
	
	/**
	 * Same rules as the left rows, for the right side.
	 */
	private List<DiffRow> rightRows = new ArrayList<DiffRow>();
	
	public List<DiffRow> getRightRows() {
		return rightRows;
	}
	
	public void setRightRows(List<DiffRow> rightRows) {
		this.rightRows = rightRows;
	}
	
	public void addRightRow(DiffRow row) {
		this.rightRows.add(row);
	}
	
	
}
