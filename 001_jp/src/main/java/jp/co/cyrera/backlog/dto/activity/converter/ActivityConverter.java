/*
 * Contract for turning one resource into a ProjectActivity through convert.
 */
package jp.co.cyrera.backlog.dto.activity.converter;

import jp.co.cyrera.backlog.entity.ProjectActivity;

public interface ActivityConverter {
  
  ProjectActivity convert();
}
