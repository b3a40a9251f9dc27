/*
 * Decides which attributes are shown for which issues by precomputing every (issue id, attribute
 * id) pair that each issue's type allows, so matches is a single set lookup.
 */
package jp.co.cyrera.backlog.dto.attribute;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.util.EntityUtil;

import org.apache.commons.collections.keyvalue.MultiKey;

public class IssueTypeViewFilter implements ViewFilter {

  private Set<MultiKey> mappings;

  public IssueTypeViewFilter(List<Issue> issues, List<IssueTypeAttributes> issueTypeAttributes) {

    if (issues == null || issueTypeAttributes == null) {
      throw new IllegalArgumentException("課題データや課題タイプとの関連のどちらか、もしくは双方が指定されていません");
    }

    this.mappings = new HashSet<MultiKey>(issues.size());

    // Indexed by id, and for IssueTypeAttributes getId returns the issue type id.
    Map<Integer, IssueTypeAttributes> maps = EntityUtil
      .toIdMap(issueTypeAttributes);

    for (Issue issue : issues) {
      Integer issueTypeId = issue.getIssueTypeId();
      IssueTypeAttributes attributes = maps.get(issueTypeId);
      // An issue whose type has no entry adds no pairs, so matches is false for all of its
      // attributes.
      if (attributes != null) {
        for (Integer attributeId : attributes.getAttributes()) {
          mappings.add(new MultiKey(issue.getId(), attributeId));
        }
      }
    }
  }

  @Override
  public boolean matches(Integer issueId, Integer attributeId) {
    MultiKey key = new MultiKey(issueId, attributeId);
    return mappings.contains(key);
  }
}
