package jp.co.cyrera.backlog.webwork;

import com.opensymphony.xwork.ValidationAware;

import java.util.List;
import java.util.Map;

import jp.co.cyrera.backlog.dto.attribute.AttributeQuery;
import jp.co.cyrera.backlog.entity.Project;

/**
 * Contract for search actions that filter or sort by custom attributes. Sorting is set by name and
 * attribute id and read back as one string.
 */
public interface AttributeSearchAware extends ValidationAware {

  Project getProject();
  Integer getProjectIdFromCondition();

  void setAttributeQueries(List<AttributeQuery> attributeQueries);

  boolean isAttributeSort();
  void setAttributeSort(String attributeName, Integer attributeId);
  String getAttributeSort();
  void resetAttributeSort();

  List<AttributeQuery> getAttributeQueries();
  void setAttributeFieldErrors(Map fieldErrors);
  Map getAttributeFieldErrors();

  void setUnknownAttributeQueries(List<AttributeQuery> unknownAttributeQueries);
  List<AttributeQuery> getUnknownAttributeQueries();
  boolean hasAttributeQueryErrors();

}
