SELECT issue.id FROM issue
WHERE issue.project_id = /*projectId*/1
  AND issue.id IN (SELECT iav.issue_id FROM issue_affectedversion iav WHERE iav.link_id = /*versionId*/1)
