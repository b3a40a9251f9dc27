UPDATE issue SET affected_version_id = (SELECT MIN(iav.link_id) FROM issue_affectedversion iav WHERE iav.issue_id = issue.id),
  fixed_version_id = (SELECT MIN(ifv.link_id) FROM issue_fixedversion ifv WHERE ifv.issue_id = issue.id)
WHERE id IN /*ids*/(1)
