/*
 * Builds a ProjectActivity record from one wrapped resource. convert fills the project id, the
 * type id and the JSON content by calling three hooks that subclasses supply, in that order.
 * Subclasses share the resource and two helpers: one escapes text for JSON string bodies, and one
 * renders dates as year-month-day.
 */
package jp.co.cyrera.backlog.dto.activity.converter;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.cyrera.backlog.dto.activity.ActivityType;
import jp.co.cyrera.backlog.entity.ProjectActivity;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;

public abstract class AbstractActivityConverter<T> implements ActivityConverter, Serializable {
  private static final long serialVersionUID = 1460670768811882279L;
  
  
  private static final String FORMAT_DATE = "yyyy-MM-dd";
  
  
  /**
   * Set once at construction and read through getResouce by the subclass hooks.
   */
  T resource;
  
  
  AbstractActivityConverter(T resource) {
    this.resource = resource;
  }

  T getResouce() {
    return resource;
  }

  @Override
  public final ProjectActivity convert() {
    ProjectActivity activity = new ProjectActivity();
    activity.setProjectId(getProjectId());
    activity.setType(getType().getId());
    activity.setContentJson(createContentJson());

    return activity;
  }
  
  abstract ActivityType getType();
  
  abstract Integer getProjectId();

  abstract String createContentJson();
  
  protected static final String escape(String s) {
    return AjaxHelper.escapeJson(s);
  }
  
  /**
   * A null date gives an empty string, so the result can go straight into a quoted JSON field.
   * Creating a new formatter on each call means no SimpleDateFormat instance is shared, which
   * matters because that class is not thread-safe.
   */
  protected final String formatDate(final Date date) {
    if (date == null) {
      return "";
    }
    SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_DATE);
    return sdf.format(date);
  }
}
