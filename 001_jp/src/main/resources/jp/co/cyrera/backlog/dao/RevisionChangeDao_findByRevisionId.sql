SELECT revision_change.* FROM revision_change WHERE revision_change.revision_id = /*revisionId*/1 ORDER BY revision_change.id
