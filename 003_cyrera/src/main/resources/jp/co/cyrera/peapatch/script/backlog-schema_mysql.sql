-- Database schema of the application for MySQL/MariaDB. Tables, their foreign keys, then the master data from the first "BEGIN" line.
-- Read by the installer (CreateTableJob: statements end with a semicolon at the end of a line) and by .ci/create-database.

CREATE TABLE account_transfer_procedure (
  status INT,
  due_date DATE,
  received_due_date DATE,
  space_id INT,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE api_key (
  id INT NOT NULL AUTO_INCREMENT,
  api_key VARCHAR(255),
  memo MEDIUMTEXT,
  user_id INT,
  scope INT,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE attachment (
  id INT NOT NULL AUTO_INCREMENT,
  name VARCHAR(255),
  size INT,
  issue_id INT,
  content LONGBLOB,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE attribute (
  id INT NOT NULL AUTO_INCREMENT,
  project_id INT,
  attribute_type_id INT,
  property_json MEDIUMTEXT,
  use_issue_type BOOLEAN,
  label VARCHAR(255),
  description MEDIUMTEXT,
  required BOOLEAN,
  display_order INT,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE attribute_issue_type (
  issue_type_id INT NOT NULL,
  attribute_id INT NOT NULL,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (attribute_id, issue_type_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE autologin_user (
  id VARCHAR(255) NOT NULL,
  space_id INT,
  user_id INT,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE billing (
  id INT NOT NULL AUTO_INCREMENT,
  space_id INT,
  type INT,
  status INT,
  payment INT,
  amount INT,
  discount INT,
  started_on DATE,
  expired_on DATE,
  due_date DATE,
  paid_on DATE,
  paid_name VARCHAR(255),
  memo MEDIUMTEXT,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE comment (
  id INT NOT NULL AUTO_INCREMENT,
  project_id INT,
  issue_id INT,
  content MEDIUMTEXT,
  changelog MEDIUMTEXT,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE component (
  id INT NOT NULL AUTO_INCREMENT,
  project_id INT,
  name VARCHAR(255),
  display_order INT,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE cyrera_account (
  id INT NOT NULL AUTO_INCREMENT,
  space_id INT,
  user_id INT,
  cyrera_id VARCHAR(255),
  unique_id VARCHAR(255),
  name VARCHAR(255),
  mail_address VARCHAR(255),
  synchronize BOOLEAN,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE default_issue_type (
  id INT NOT NULL AUTO_INCREMENT,
  lang VARCHAR(255),
  name VARCHAR(255),
  display_order INT,
  color VARCHAR(255),
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE disk_usage (
  project_id INT NOT NULL,
  type INT NOT NULL,
  amount BIGINT,
  updated DATETIME(3),
  PRIMARY KEY (project_id, type)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE git (
  id INT NOT NULL AUTO_INCREMENT,
  type INT,
  commit_issue_update BOOLEAN,
  project_id INT,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE holiday (
  date DATE NOT NULL,
  name VARCHAR(255),
  PRIMARY KEY (date)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE icon (
  id INT NOT NULL AUTO_INCREMENT,
  name VARCHAR(255),
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE information (
  id INT NOT NULL AUTO_INCREMENT,
  title VARCHAR(255),
  content MEDIUMTEXT,
  lang VARCHAR(255),
  target_user_created_after DATETIME(3),
  target_user_created_before DATETIME(3),
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE invoice (
  id INT NOT NULL AUTO_INCREMENT,
  billing_id INT,
  status INT,
  type INT,
  due_date DATE,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE issue (
  id INT NOT NULL AUTO_INCREMENT,
  project_id INT,
  key_id INT,
  issue_type_id INT,
  component_id INT,
  affected_version_id INT,
  fixed_version_id INT,
  summary MEDIUMTEXT,
  description MEDIUMTEXT,
  status_id INT,
  priority INT,
  assigner_id INT,
  resolution_id INT,
  parent_issue_id INT,
  start_date DATE,
  limit_date DATE,
  estimated_hours DOUBLE,
  actual_hours DOUBLE,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE issue_affectedversion (
  issue_id INT NOT NULL,
  link_id INT NOT NULL,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (issue_id, link_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE issue_attribute (
  id INT NOT NULL AUTO_INCREMENT,
  issue_id INT,
  attribute_id INT,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE issue_attribute_value (
  id INT NOT NULL AUTO_INCREMENT,
  issue_attribute_id INT,
  attribute_id INT,
  identity_value INT,
  text MEDIUMTEXT,
  number DOUBLE,
  date DATE,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE issue_component (
  issue_id INT NOT NULL,
  link_id INT NOT NULL,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (issue_id, link_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE issue_component_summary (
  id INT NOT NULL AUTO_INCREMENT,
  project_id INT,
  status_id INT,
  component_id INT,
  count INT,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE issue_filter_condition (
  id INT NOT NULL AUTO_INCREMENT,
  user_id INT,
  project_id INT,
  name VARCHAR(255),
  condition_xml MEDIUMTEXT,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE issue_fixed_version_summary (
  id INT NOT NULL AUTO_INCREMENT,
  project_id INT,
  status_id INT,
  version_id INT,
  count INT,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE issue_fixedversion (
  issue_id INT NOT NULL,
  link_id INT NOT NULL,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (issue_id, link_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE issue_multi_update_log (
  id INT NOT NULL AUTO_INCREMENT,
  tx_id BIGINT,
  issue_id INT,
  comment_id INT,
  result BOOLEAN,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE issue_multi_update_transaction (
  id BIGINT NOT NULL AUTO_INCREMENT,
  space_id INT,
  request_json MEDIUMTEXT,
  mail_sent BOOLEAN,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE issue_post_mail_log (
  id INT NOT NULL AUTO_INCREMENT,
  project_id INT,
  issue_post_mail_rule_id INT,
  issue_id INT,
  mail_address VARCHAR(255),
  subject MEDIUMTEXT,
  body MEDIUMTEXT,
  errors MEDIUMTEXT,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE issue_post_mail_rule (
  id INT NOT NULL AUTO_INCREMENT,
  project_id INT,
  rule_name VARCHAR(255),
  mail_address VARCHAR(255),
  auto_setting_xml MEDIUMTEXT,
  filtering_xml MEDIUMTEXT,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE issue_post_mail_source (
  id INT NOT NULL AUTO_INCREMENT,
  issue_post_mail_log_id INT,
  charset VARCHAR(255),
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  mail_source LONGBLOB,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE issue_revision (
  issue_id INT NOT NULL,
  link_id INT NOT NULL,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (issue_id, link_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE issue_shared_file_link (
  issue_id INT NOT NULL,
  shared_file_id INT NOT NULL,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (issue_id, shared_file_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE issue_type (
  id INT NOT NULL AUTO_INCREMENT,
  project_id INT,
  name VARCHAR(255),
  color VARCHAR(255),
  display_order INT,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE job_blob_parameter (
  id BIGINT NOT NULL AUTO_INCREMENT,
  job_queue_id BIGINT,
  name VARCHAR(255),
  data LONGBLOB,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE job_fail_cause (
  id BIGINT NOT NULL AUTO_INCREMENT,
  job_queue_id BIGINT,
  cause MEDIUMTEXT,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE job_page_updated (
  id BIGINT NOT NULL AUTO_INCREMENT,
  page_id INT,
  type INT,
  created DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE job_parameter (
  id BIGINT NOT NULL AUTO_INCREMENT,
  job_queue_id BIGINT,
  name VARCHAR(255),
  value MEDIUMTEXT,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE job_queue (
  id BIGINT NOT NULL AUTO_INCREMENT,
  job_name VARCHAR(255),
  status INT,
  started DATETIME(3),
  finished DATETIME(3),
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE job_shared_file_updated (
  id BIGINT NOT NULL AUTO_INCREMENT,
  shared_file_id INT,
  type INT,
  created DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE licence (
  space_id INT NOT NULL,
  licence_type_id INT,
  project_limit INT,
  user_limit INT,
  component_limit INT,
  version_limit INT,
  issue_limit INT,
  comment_limit INT,
  attachment_limit INT,
  attachment_limit_per_file INT,
  attachment_num_limit INT,
  remote_address BOOLEAN,
  remote_address_limit INT,
  wiki_attachment BOOLEAN,
  wiki_attachment_limit_per_file INT,
  wiki_attachment_num_limit INT,
  file_sharing BOOLEAN,
  subversion BOOLEAN,
  subversion_external BOOLEAN,
  git BOOLEAN,
  pull_request_attachment_limit_per_file INT,
  pull_request_attachment_num_limit INT,
  storage_limit BIGINT,
  gantt BOOLEAN,
  burndown BOOLEAN,
  parent_child_issue BOOLEAN,
  post_issue_by_mail BOOLEAN,
  new_ui BOOLEAN,
  project_group BOOLEAN,
  cyrera_account BOOLEAN,
  attribute BOOLEAN,
  attribute_limit INT,
  started_on DATE,
  limit_date DATE,
  active BOOLEAN,
  payment INT,
  subscribed_on DATE,
  trial_expiry_date DATE,
  initial_costs INT,
  price INT,
  licence_key VARCHAR(255),
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (space_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE licence_activation_log (
  id INT NOT NULL AUTO_INCREMENT,
  type INT,
  space_id INT,
  space_key VARCHAR(255),
  from_licence_type_id INT,
  to_licence_type_id INT,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE licence_change_request (
  id INT NOT NULL AUTO_INCREMENT,
  space_id INT,
  from_licence_type_id INT,
  to_licence_type_id INT,
  close BOOLEAN,
  changed_on DATETIME(3),
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE licence_changelog (
  id INT NOT NULL AUTO_INCREMENT,
  changed_on DATETIME(3),
  space_id INT,
  licence_type_id INT,
  project_limit INT,
  user_limit INT,
  component_limit INT,
  version_limit INT,
  issue_limit INT,
  comment_limit INT,
  attachment_limit INT,
  attachment_limit_per_file INT,
  attachment_num_limit INT,
  remote_address BOOLEAN,
  remote_address_limit INT,
  wiki_attachment BOOLEAN,
  wiki_attachment_limit_per_file INT,
  wiki_attachment_num_limit INT,
  file_sharing BOOLEAN,
  subversion BOOLEAN,
  subversion_external BOOLEAN,
  git BOOLEAN,
  pull_request_attachment_limit_per_file INT,
  pull_request_attachment_num_limit INT,
  storage_limit BIGINT,
  gantt BOOLEAN,
  burndown BOOLEAN,
  parent_child_issue BOOLEAN,
  post_issue_by_mail BOOLEAN,
  cyrera_account BOOLEAN,
  attribute BOOLEAN,
  attribute_limit INT,
  started_on DATE,
  limit_date DATE,
  active BOOLEAN,
  payment INT,
  subscribed_on DATE,
  trial_expiry_date DATE,
  initial_costs INT,
  price INT,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE licence_type (
  id INT NOT NULL AUTO_INCREMENT,
  name VARCHAR(255),
  project_limit INT,
  user_limit INT,
  component_limit INT,
  version_limit INT,
  issue_limit INT,
  comment_limit INT,
  attachment_limit INT,
  attachment_limit_per_file INT,
  attachment_num_limit INT,
  remote_address BOOLEAN,
  remote_address_limit INT,
  wiki_attachment BOOLEAN,
  wiki_attachment_limit_per_file INT,
  wiki_attachment_num_limit INT,
  file_sharing BOOLEAN,
  subversion BOOLEAN,
  subversion_external BOOLEAN,
  git BOOLEAN,
  pull_request_attachment_limit_per_file INT,
  pull_request_attachment_num_limit INT,
  storage_limit BIGINT,
  gantt BOOLEAN,
  burndown BOOLEAN,
  parent_child_issue BOOLEAN,
  post_issue_by_mail BOOLEAN,
  new_ui BOOLEAN,
  project_group BOOLEAN,
  cyrera_account BOOLEAN,
  attribute BOOLEAN,
  attribute_limit INT,
  initial_costs INT,
  price INT,
  selectable BOOLEAN,
  service_type_id INT,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE login_history (
  id BIGINT NOT NULL AUTO_INCREMENT,
  space_id INT,
  user_id INT,
  user_user_id VARCHAR(255),
  user_lang VARCHAR(255),
  user_timezone VARCHAR(255),
  user_last_login_time DATETIME(3),
  locale VARCHAR(255),
  local_name VARCHAR(255),
  local_addr VARCHAR(255),
  local_port INT,
  remote_addr VARCHAR(255),
  remote_host VARCHAR(255),
  remote_port INT,
  user_agent VARCHAR(255),
  accept_language VARCHAR(255),
  accept_encoding VARCHAR(255),
  accept_charset VARCHAR(255),
  client_timezone_offset BIGINT,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE mail (
  user_id INT NOT NULL,
  mail BOOLEAN,
  issue BOOLEAN,
  comment BOOLEAN,
  all_issue BOOLEAN,
  assigned_issue BOOLEAN,
  created_issue BOOLEAN,
  wiki BOOLEAN,
  notified BOOLEAN,
  summary BOOLEAN,
  subversion BOOLEAN,
  git BOOLEAN,
  my_report BOOLEAN,
  html_mail BOOLEAN,
  exclude_mail_type_in_subject BOOLEAN,
  announcement BOOLEAN,
  force_utf8 BOOLEAN,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (user_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE max_issue_identity (
  project_id INT NOT NULL,
  max_key_id INT,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (project_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE max_pull_request_number (
  repository_id INT NOT NULL,
  max_number INT,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (repository_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE my_report_message (
  id INT NOT NULL AUTO_INCREMENT,
  lang VARCHAR(255),
  message MEDIUMTEXT,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE notify_resource (
  id BIGINT NOT NULL AUTO_INCREMENT,
  project_activity_notify_id BIGINT,
  resource VARCHAR(255),
  already_read BOOLEAN,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE oauth2_access_token (
  id INT NOT NULL AUTO_INCREMENT,
  user_id INT,
  oauth2_client_id VARCHAR(255),
  access_token VARCHAR(255),
  refresh_token VARCHAR(255),
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE oauth2_authorization_code (
  id VARCHAR(255) NOT NULL,
  user_id INT,
  oauth2_client_id VARCHAR(255),
  code VARCHAR(255),
  state VARCHAR(255),
  redirect_uri MEDIUMTEXT,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE oauth2_client (
  client_id VARCHAR(255) NOT NULL,
  client_type INT,
  client_secret VARCHAR(255),
  grant_type VARCHAR(255),
  redirect_uri MEDIUMTEXT,
  default_lang VARCHAR(255),
  icon_url MEDIUMTEXT,
  disabled BOOLEAN,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (client_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE oauth2_client_description (
  id INT NOT NULL AUTO_INCREMENT,
  client_id VARCHAR(255),
  lang VARCHAR(255),
  name VARCHAR(255),
  site_uri MEDIUMTEXT,
  description MEDIUMTEXT,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE page (
  id INT NOT NULL AUTO_INCREMENT,
  space_id INT,
  project_id INT,
  name VARCHAR(255),
  content MEDIUMTEXT,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE page_attachment (
  id INT NOT NULL AUTO_INCREMENT,
  page_id INT,
  name VARCHAR(255),
  size INT,
  content LONGBLOB,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE page_history (
  id BIGINT NOT NULL AUTO_INCREMENT,
  page_id INT,
  name VARCHAR(255),
  content MEDIUMTEXT,
  version INT,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE page_shared_file_link (
  page_id INT NOT NULL,
  shared_file_id INT NOT NULL,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (page_id, shared_file_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE page_tag (
  id INT NOT NULL AUTO_INCREMENT,
  project_id INT,
  name VARCHAR(255),
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE page_tag_link (
  page_id INT NOT NULL,
  page_tag_id INT NOT NULL,
  display_order INT,
  PRIMARY KEY (page_id, page_tag_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE party (
  id INT NOT NULL AUTO_INCREMENT,
  space_id INT,
  name VARCHAR(255),
  display_order INT,
  keyword VARCHAR(255),
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE party_user (
  party_id INT NOT NULL,
  user_id INT NOT NULL,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (party_id, user_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE paygate_initial (
  id INT NOT NULL AUTO_INCREMENT,
  space_id INT,
  goods_name VARCHAR(255),
  card_number VARCHAR(255),
  expiry_date DATE,
  profile_id VARCHAR(255),
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE paygate_subscription (
  id INT NOT NULL AUTO_INCREMENT,
  pay_gate_initial_id INT,
  transaction_id VARCHAR(255),
  status INT,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE paygate_subscription_billing (
  paygate_subscription_id INT NOT NULL,
  billing_id INT NOT NULL,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (paygate_subscription_id, billing_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE payment_change_request (
  id INT NOT NULL AUTO_INCREMENT,
  space_id INT,
  from_payment INT,
  to_payment INT,
  content MEDIUMTEXT,
  immediate BOOLEAN,
  changed_on DATETIME(3),
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE paypal_ipn_log (
  id INT NOT NULL AUTO_INCREMENT,
  space_id INT,
  txn_type VARCHAR(255),
  payer_email VARCHAR(255),
  ipn_track_id VARCHAR(255),
  recurring_payment_id VARCHAR(255),
  custom MEDIUMTEXT,
  content MEDIUMTEXT,
  remote_addr VARCHAR(255),
  error BOOLEAN,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE paypal_subscription (
  id INT NOT NULL AUTO_INCREMENT,
  space_id INT,
  profile_id VARCHAR(255),
  profile_status VARCHAR(255),
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE paypal_subscription_billing (
  paypal_subscription_id INT NOT NULL,
  billing_id INT NOT NULL,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (paypal_subscription_id, billing_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE priority (
  id INT NOT NULL,
  name VARCHAR(255),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE project (
  id INT NOT NULL AUTO_INCREMENT,
  space_id INT,
  project_key VARCHAR(255),
  disabled INT,
  name VARCHAR(255),
  icon VARCHAR(255),
  display_order INT,
  archived BOOLEAN,
  use_gantt BOOLEAN,
  use_burndown BOOLEAN,
  use_resolved_for_chart BOOLEAN,
  use_parent_child_issue BOOLEAN,
  text_formatting_rule VARCHAR(255),
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE project_activity (
  id BIGINT NOT NULL AUTO_INCREMENT,
  project_id INT,
  type INT,
  content_json MEDIUMTEXT,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE project_activity_notify (
  id BIGINT NOT NULL AUTO_INCREMENT,
  project_activity_id BIGINT,
  user_id INT,
  reason INT,
  already_read BOOLEAN,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE project_mail (
  project_id INT NOT NULL,
  user_id INT NOT NULL,
  issue BOOLEAN,
  comment BOOLEAN,
  all_issue BOOLEAN,
  assigned_issue BOOLEAN,
  created_issue BOOLEAN,
  wiki BOOLEAN,
  notified BOOLEAN,
  summary BOOLEAN,
  subversion BOOLEAN,
  git BOOLEAN,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (project_id, user_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE project_party (
  project_id INT NOT NULL,
  party_id INT NOT NULL,
  project_leader BOOLEAN,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (project_id, party_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE project_setting (
  project_id INT NOT NULL,
  project_leader_can_edit_project_leader BOOLEAN,
  use_wiki_tree_view BOOLEAN,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (project_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE project_short_url (
  id INT NOT NULL AUTO_INCREMENT,
  project_id INT,
  short_url_key VARCHAR(255),
  url MEDIUMTEXT,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE project_theme (
  id INT NOT NULL AUTO_INCREMENT,
  project_id INT,
  theme_type INT,
  theme_type_name VARCHAR(255),
  header_image BOOLEAN,
  header_image_repeat BOOLEAN,
  header_image_align INT,
  header_background_color VARCHAR(255),
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE project_user (
  project_id INT NOT NULL,
  user_id INT NOT NULL,
  project_leader BOOLEAN,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (project_id, user_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE pull_request (
  id INT NOT NULL AUTO_INCREMENT,
  project_id INT,
  repository_id INT,
  number INT,
  summary MEDIUMTEXT,
  description MEDIUMTEXT,
  base VARCHAR(255),
  branch VARCHAR(255),
  status_id INT,
  assigner_id INT,
  issue_id INT,
  merge_commit VARCHAR(255),
  base_commit VARCHAR(255),
  branch_commit VARCHAR(255),
  closed_at DATETIME(3),
  merged_at DATETIME(3),
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE pull_request_attachment (
  id INT NOT NULL AUTO_INCREMENT,
  pull_request_id INT,
  name VARCHAR(255),
  size INT,
  path VARCHAR(255),
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE pull_request_comment (
  id INT NOT NULL AUTO_INCREMENT,
  pull_request_id INT,
  content MEDIUMTEXT,
  changelog MEDIUMTEXT,
  old_blob_id VARCHAR(255),
  new_blob_id VARCHAR(255),
  file_path VARCHAR(255),
  position INT,
  commit_comment BOOLEAN,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE reminder (
  id VARCHAR(255) NOT NULL,
  user_id INT,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE remote_address (
  id INT NOT NULL AUTO_INCREMENT,
  space_id INT,
  ip_address VARCHAR(255),
  mask VARCHAR(255),
  memo MEDIUMTEXT,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE repository (
  id INT NOT NULL AUTO_INCREMENT,
  project_id INT,
  type INT,
  name VARCHAR(255),
  description MEDIUMTEXT,
  hook_url MEDIUMTEXT,
  display_order INT,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE reserved_space_key (
  space_key VARCHAR(255) NOT NULL,
  is_regexp BOOLEAN,
  PRIMARY KEY (space_key)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE resolution (
  id INT NOT NULL,
  name VARCHAR(255),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE revision (
  id INT NOT NULL AUTO_INCREMENT,
  repository_id INT,
  revision VARCHAR(255),
  message MEDIUMTEXT,
  author VARCHAR(255),
  author_mail_address VARCHAR(255),
  author_user_id INT,
  committed_on DATETIME(3),
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE revision_change (
  id INT NOT NULL AUTO_INCREMENT,
  revision_id INT,
  path VARCHAR(255),
  change_type VARCHAR(255),
  path_type VARCHAR(255),
  base_path VARCHAR(255),
  base_revision VARCHAR(255),
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE service_type (
  id INT NOT NULL AUTO_INCREMENT,
  name VARCHAR(255),
  target VARCHAR(255),
  prefix_path VARCHAR(255),
  currency_code VARCHAR(255),
  currency_unit VARCHAR(255),
  currency_unit_amount INT,
  currency_unit_head BOOLEAN,
  currency_format VARCHAR(255),
  default_licence_type_id INT,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE shared_file (
  id INT NOT NULL AUTO_INCREMENT,
  project_id INT,
  type INT,
  dir VARCHAR(255),
  name VARCHAR(255),
  size BIGINT,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE space (
  id INT NOT NULL AUTO_INCREMENT,
  space_key VARCHAR(255),
  name VARCHAR(255),
  owner_id INT,
  img BOOLEAN,
  base_url MEDIUMTEXT,
  lang VARCHAR(255),
  timezone VARCHAR(255),
  service_type_id INT,
  report_send_time TIME,
  need_indexing BOOLEAN,
  text_formatting_rule VARCHAR(255),
  use_cyrera_account BOOLEAN,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE space_contact (
  id INT NOT NULL AUTO_INCREMENT,
  space_id INT,
  name VARCHAR(255),
  kana VARCHAR(255),
  person VARCHAR(255),
  post VARCHAR(255),
  position VARCHAR(255),
  gender INT,
  mail_address VARCHAR(255),
  tel VARCHAR(255),
  zipcode VARCHAR(255),
  pref_name VARCHAR(255),
  address MEDIUMTEXT,
  url MEDIUMTEXT,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE space_contact_changelog (
  id INT NOT NULL AUTO_INCREMENT,
  space_id INT,
  name VARCHAR(255),
  kana VARCHAR(255),
  person VARCHAR(255),
  post VARCHAR(255),
  position VARCHAR(255),
  gender INT,
  mail_address VARCHAR(255),
  tel VARCHAR(255),
  zipcode VARCHAR(255),
  pref_name VARCHAR(255),
  address MEDIUMTEXT,
  url MEDIUMTEXT,
  changed_on DATETIME(3),
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE space_field (
  space_id INT NOT NULL,
  field_key VARCHAR(255) NOT NULL,
  value MEDIUMTEXT,
  title VARCHAR(255),
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (space_id, field_key)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE space_information (
  id INT NOT NULL AUTO_INCREMENT,
  space_id INT,
  content MEDIUMTEXT,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE space_order (
  space_key VARCHAR(255) NOT NULL,
  auth_key VARCHAR(255),
  order_xml MEDIUMTEXT,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (space_key)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE stamp (
  id INT NOT NULL AUTO_INCREMENT,
  project_id INT,
  url MEDIUMTEXT,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE star (
  id INT NOT NULL AUTO_INCREMENT,
  project_id INT,
  url MEDIUMTEXT,
  title VARCHAR(255),
  comment MEDIUMTEXT,
  presenter_id INT,
  award_id INT,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE star_notify (
  id INT NOT NULL AUTO_INCREMENT,
  star_id INT,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE status (
  id INT NOT NULL AUTO_INCREMENT,
  label VARCHAR(255),
  display_order INT,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE subversion (
  id INT NOT NULL AUTO_INCREMENT,
  project_id INT,
  type INT,
  url MEDIUMTEXT,
  svn_user VARCHAR(255),
  svn_password VARCHAR(255),
  commit_issue_update BOOLEAN,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE temporary_attachment (
  id INT NOT NULL AUTO_INCREMENT,
  space_id INT,
  name VARCHAR(255),
  size INT,
  content LONGBLOB,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE user_icon (
  id INT NOT NULL AUTO_INCREMENT,
  user_id INT,
  directory VARCHAR(255),
  file_name VARCHAR(255),
  width INT,
  height INT,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE user_original_data (
  id INT NOT NULL AUTO_INCREMENT,
  user_id INT,
  name VARCHAR(255),
  mail_address VARCHAR(255),
  icon VARCHAR(255),
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE user_profile (
  user_id INT NOT NULL,
  sex BOOLEAN,
  location VARCHAR(255),
  biography VARCHAR(255),
  urls VARCHAR(255),
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (user_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE user_recent_issue (
  id INT NOT NULL AUTO_INCREMENT,
  user_id INT,
  project_id INT,
  issue_id INT,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE user_recent_page (
  id INT NOT NULL AUTO_INCREMENT,
  user_id INT,
  project_id INT,
  page_id INT,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE user_recent_project (
  id INT NOT NULL AUTO_INCREMENT,
  user_id INT,
  project_id INT,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE user_setting (
  user_id INT NOT NULL,
  show_created_issue BOOLEAN,
  use_private_address BOOLEAN,
  private_address_key VARCHAR(255),
  last_updated_num INT,
  last_updated_disabled_types VARCHAR(255),
  use_collapse_comment BOOLEAN,
  use_shortcut_key BOOLEAN,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (user_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE user_ssh_key (
  id INT NOT NULL AUTO_INCREMENT,
  space_id INT,
  user_id INT,
  content MEDIUMTEXT,
  memo MEDIUMTEXT,
  fingerprint VARCHAR(255),
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE user_watch (
  id INT NOT NULL AUTO_INCREMENT,
  user_id INT,
  project_id INT,
  type INT,
  issue_id INT,
  note MEDIUMTEXT,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE users (
  id INT NOT NULL AUTO_INCREMENT,
  space_id INT,
  user_id VARCHAR(255),
  name VARCHAR(255),
  mail_address VARCHAR(255),
  password VARCHAR(255),
  role_type INT,
  lang VARCHAR(255),
  timezone VARCHAR(255),
  icon VARCHAR(255),
  auth_type INT,
  auth_value VARCHAR(255),
  disabled INT,
  last_login_time DATETIME(3),
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE version (
  id INT NOT NULL AUTO_INCREMENT,
  project_id INT,
  name VARCHAR(255),
  description MEDIUMTEXT,
  start_date DATE,
  reference_date DATE,
  archived BOOLEAN,
  display_order INT,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE webhook (
  id INT NOT NULL AUTO_INCREMENT,
  project_id INT,
  name VARCHAR(255),
  description MEDIUMTEXT,
  hook_url MEDIUMTEXT,
  all_event BOOLEAN,
  events MEDIUMTEXT,
  display_order INT,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE webhook_execution_history (
  id INT NOT NULL AUTO_INCREMENT,
  job_queue_id BIGINT,
  project_id INT,
  webhook_id INT,
  name VARCHAR(255),
  hook_url MEDIUMTEXT,
  event INT,
  content MEDIUMTEXT,
  status_code INT,
  created_user_id INT,
  created DATETIME(3),
  updated_user_id INT,
  updated DATETIME(3),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Foreign keys: the child rows that the application leaves to the database when it deletes their parent.
ALTER TABLE attachment ADD FOREIGN KEY (issue_id) REFERENCES issue (id) ON DELETE CASCADE;
ALTER TABLE attribute_issue_type ADD FOREIGN KEY (attribute_id) REFERENCES attribute (id) ON DELETE CASCADE;
ALTER TABLE attribute_issue_type ADD FOREIGN KEY (issue_type_id) REFERENCES issue_type (id) ON DELETE CASCADE;
ALTER TABLE comment ADD FOREIGN KEY (issue_id) REFERENCES issue (id) ON DELETE CASCADE;
ALTER TABLE issue_affectedversion ADD FOREIGN KEY (issue_id) REFERENCES issue (id) ON DELETE CASCADE;
ALTER TABLE issue_attribute ADD FOREIGN KEY (issue_id) REFERENCES issue (id) ON DELETE CASCADE;
ALTER TABLE issue_attribute ADD FOREIGN KEY (attribute_id) REFERENCES attribute (id) ON DELETE CASCADE;
ALTER TABLE issue_attribute_value ADD FOREIGN KEY (issue_attribute_id) REFERENCES issue_attribute (id) ON DELETE CASCADE;
ALTER TABLE issue_component ADD FOREIGN KEY (issue_id) REFERENCES issue (id) ON DELETE CASCADE;
ALTER TABLE issue_component ADD FOREIGN KEY (link_id) REFERENCES component (id) ON DELETE CASCADE;
ALTER TABLE issue_fixedversion ADD FOREIGN KEY (issue_id) REFERENCES issue (id) ON DELETE CASCADE;
ALTER TABLE issue_multi_update_log ADD FOREIGN KEY (tx_id) REFERENCES issue_multi_update_transaction (id) ON DELETE CASCADE;
ALTER TABLE issue_revision ADD FOREIGN KEY (issue_id) REFERENCES issue (id) ON DELETE CASCADE;
ALTER TABLE issue_shared_file_link ADD FOREIGN KEY (issue_id) REFERENCES issue (id) ON DELETE CASCADE;
ALTER TABLE issue_shared_file_link ADD FOREIGN KEY (shared_file_id) REFERENCES shared_file (id) ON DELETE CASCADE;
ALTER TABLE job_blob_parameter ADD FOREIGN KEY (job_queue_id) REFERENCES job_queue (id) ON DELETE CASCADE;
ALTER TABLE job_fail_cause ADD FOREIGN KEY (job_queue_id) REFERENCES job_queue (id) ON DELETE CASCADE;
ALTER TABLE job_parameter ADD FOREIGN KEY (job_queue_id) REFERENCES job_queue (id) ON DELETE CASCADE;
ALTER TABLE notify_resource ADD FOREIGN KEY (project_activity_notify_id) REFERENCES project_activity_notify (id) ON DELETE CASCADE;
ALTER TABLE page_attachment ADD FOREIGN KEY (page_id) REFERENCES page (id) ON DELETE CASCADE;
ALTER TABLE page_history ADD FOREIGN KEY (page_id) REFERENCES page (id) ON DELETE CASCADE;
ALTER TABLE page_shared_file_link ADD FOREIGN KEY (page_id) REFERENCES page (id) ON DELETE CASCADE;
ALTER TABLE page_shared_file_link ADD FOREIGN KEY (shared_file_id) REFERENCES shared_file (id) ON DELETE CASCADE;
ALTER TABLE page_tag_link ADD FOREIGN KEY (page_id) REFERENCES page (id) ON DELETE CASCADE;
ALTER TABLE party_user ADD FOREIGN KEY (party_id) REFERENCES party (id) ON DELETE CASCADE;
ALTER TABLE project_activity_notify ADD FOREIGN KEY (project_activity_id) REFERENCES project_activity (id) ON DELETE CASCADE;
ALTER TABLE project_party ADD FOREIGN KEY (party_id) REFERENCES party (id) ON DELETE CASCADE;
ALTER TABLE star_notify ADD FOREIGN KEY (star_id) REFERENCES star (id) ON DELETE CASCADE;
ALTER TABLE user_recent_issue ADD FOREIGN KEY (issue_id) REFERENCES issue (id) ON DELETE CASCADE;
ALTER TABLE user_recent_page ADD FOREIGN KEY (page_id) REFERENCES page (id) ON DELETE CASCADE;
ALTER TABLE user_watch ADD FOREIGN KEY (issue_id) REFERENCES issue (id) ON DELETE CASCADE;

BEGIN;
INSERT INTO status (id, label, display_order) VALUES (1, '未対応', 1);
INSERT INTO status (id, label, display_order) VALUES (2, '処理中', 2);
INSERT INTO status (id, label, display_order) VALUES (3, '処理済み', 3);
INSERT INTO status (id, label, display_order) VALUES (4, '完了', 4);
INSERT INTO priority (id, name) VALUES (1, '最高');
INSERT INTO priority (id, name) VALUES (2, '高');
INSERT INTO priority (id, name) VALUES (3, '中');
INSERT INTO priority (id, name) VALUES (4, '低');
INSERT INTO priority (id, name) VALUES (5, '最低');
INSERT INTO resolution (id, name) VALUES (0, '対応済み');
INSERT INTO resolution (id, name) VALUES (1, '対応しない');
INSERT INTO resolution (id, name) VALUES (2, '無効');
INSERT INTO resolution (id, name) VALUES (3, '重複');
INSERT INTO resolution (id, name) VALUES (4, '再現しない');
INSERT INTO service_type (id, name, target, prefix_path, currency_code, currency_unit, currency_unit_amount, currency_unit_head, currency_format, default_licence_type_id) VALUES (1, 'Japanese', 'ja', '', 'JPY', '円', 1, FALSE, '#,##0', 10);
INSERT INTO service_type (id, name, target, prefix_path, currency_code, currency_unit, currency_unit_amount, currency_unit_head, currency_format, default_licence_type_id) VALUES (2, 'English', 'en', '', 'USD', '$', 100, TRUE, '#,##0.00', 12);
INSERT INTO service_type (id, name, target, prefix_path, currency_code, currency_unit, currency_unit_amount, currency_unit_head, currency_format, default_licence_type_id) VALUES (3, 'Chinese (Simplified)', 'zh_cn', '', 'CNY', '元', 1, FALSE, '#,##0', 13);
INSERT INTO service_type (id, name, target, prefix_path, currency_code, currency_unit, currency_unit_amount, currency_unit_head, currency_format, default_licence_type_id) VALUES (4, 'Chinese (Traditional)', 'zh_tw', '', 'TWD', 'NT$', 1, TRUE, '#,##0', 14);
INSERT INTO service_type (id, name, target, prefix_path, currency_code, currency_unit, currency_unit_amount, currency_unit_head, currency_format, default_licence_type_id) VALUES (5, 'Korean', 'ko', '', 'KRW', '원', 1, FALSE, '#,##0', 15);
INSERT INTO service_type (id, name, target, prefix_path, currency_code, currency_unit, currency_unit_amount, currency_unit_head, currency_format, default_licence_type_id) VALUES (6, 'Vietnamese', 'vi', '', 'VND', '₫', 1, FALSE, '#,##0', 16);
INSERT INTO licence_type (id, name, project_limit, user_limit, component_limit, version_limit, issue_limit, comment_limit, attachment_limit, attachment_limit_per_file, attachment_num_limit, remote_address, remote_address_limit, wiki_attachment, wiki_attachment_limit_per_file, wiki_attachment_num_limit, file_sharing, subversion, subversion_external, git, pull_request_attachment_limit_per_file, pull_request_attachment_num_limit, storage_limit, gantt, burndown, parent_child_issue, post_issue_by_mail, new_ui, project_group, cyrera_account, attribute, attribute_limit, initial_costs, price, selectable, service_type_id) VALUES (1, 'フリー(旧)', 1, 10, 100, 100, 1000000, 1000000, 100, 1048576, 5, FALSE, 0, TRUE, 1048576, 5, FALSE, FALSE, FALSE, FALSE, 1048576, 5, 104857600, FALSE, FALSE, FALSE, FALSE, TRUE, FALSE, TRUE, FALSE, 0, 0, 0, FALSE, 1);
INSERT INTO licence_type (id, name, project_limit, user_limit, component_limit, version_limit, issue_limit, comment_limit, attachment_limit, attachment_limit_per_file, attachment_num_limit, remote_address, remote_address_limit, wiki_attachment, wiki_attachment_limit_per_file, wiki_attachment_num_limit, file_sharing, subversion, subversion_external, git, pull_request_attachment_limit_per_file, pull_request_attachment_num_limit, storage_limit, gantt, burndown, parent_child_issue, post_issue_by_mail, new_ui, project_group, cyrera_account, attribute, attribute_limit, initial_costs, price, selectable, service_type_id) VALUES (2, 'スターター', 5, 30, 1000000, 1000000, 1000000, 1000000, 1024, 104857600, 10, FALSE, 0, TRUE, 104857600, 10, TRUE, TRUE, FALSE, TRUE, 104857600, 10, 1073741824, TRUE, FALSE, FALSE, FALSE, TRUE, FALSE, TRUE, FALSE, 0, 0, 2400, TRUE, 1);
INSERT INTO licence_type (id, name, project_limit, user_limit, component_limit, version_limit, issue_limit, comment_limit, attachment_limit, attachment_limit_per_file, attachment_num_limit, remote_address, remote_address_limit, wiki_attachment, wiki_attachment_limit_per_file, wiki_attachment_num_limit, file_sharing, subversion, subversion_external, git, pull_request_attachment_limit_per_file, pull_request_attachment_num_limit, storage_limit, gantt, burndown, parent_child_issue, post_issue_by_mail, new_ui, project_group, cyrera_account, attribute, attribute_limit, initial_costs, price, selectable, service_type_id) VALUES (3, 'スタンダード', 100, 1000000, 1000000, 1000000, 1000000, 1000000, 30720, 104857600, 10, FALSE, 0, TRUE, 104857600, 10, TRUE, TRUE, FALSE, TRUE, 104857600, 10, 32212254720, TRUE, FALSE, FALSE, FALSE, TRUE, FALSE, TRUE, FALSE, 0, 0, 11800, TRUE, 1);
INSERT INTO licence_type (id, name, project_limit, user_limit, component_limit, version_limit, issue_limit, comment_limit, attachment_limit, attachment_limit_per_file, attachment_num_limit, remote_address, remote_address_limit, wiki_attachment, wiki_attachment_limit_per_file, wiki_attachment_num_limit, file_sharing, subversion, subversion_external, git, pull_request_attachment_limit_per_file, pull_request_attachment_num_limit, storage_limit, gantt, burndown, parent_child_issue, post_issue_by_mail, new_ui, project_group, cyrera_account, attribute, attribute_limit, initial_costs, price, selectable, service_type_id) VALUES (4, 'プレミアム', 1000000, 1000000, 1000000, 1000000, 1000000, 1000000, 102400, 104857600, 10, TRUE, 20, TRUE, 104857600, 10, TRUE, TRUE, TRUE, TRUE, 104857600, 10, 107374182400, TRUE, TRUE, TRUE, TRUE, TRUE, TRUE, TRUE, TRUE, 100, 0, 19800, TRUE, 1);
INSERT INTO licence_type (id, name, project_limit, user_limit, component_limit, version_limit, issue_limit, comment_limit, attachment_limit, attachment_limit_per_file, attachment_num_limit, remote_address, remote_address_limit, wiki_attachment, wiki_attachment_limit_per_file, wiki_attachment_num_limit, file_sharing, subversion, subversion_external, git, pull_request_attachment_limit_per_file, pull_request_attachment_num_limit, storage_limit, gantt, burndown, parent_child_issue, post_issue_by_mail, new_ui, project_group, cyrera_account, attribute, attribute_limit, initial_costs, price, selectable, service_type_id) VALUES (5, 'プラチナ', 1000000, 1000000, 1000000, 1000000, 1000000, 1000000, 307200, 104857600, 10, TRUE, 20, TRUE, 104857600, 10, TRUE, TRUE, TRUE, TRUE, 104857600, 10, 322122547200, TRUE, TRUE, TRUE, TRUE, TRUE, TRUE, TRUE, TRUE, 100, 0, 49800, TRUE, 1);
INSERT INTO licence_type (id, name, project_limit, user_limit, component_limit, version_limit, issue_limit, comment_limit, attachment_limit, attachment_limit_per_file, attachment_num_limit, remote_address, remote_address_limit, wiki_attachment, wiki_attachment_limit_per_file, wiki_attachment_num_limit, file_sharing, subversion, subversion_external, git, pull_request_attachment_limit_per_file, pull_request_attachment_num_limit, storage_limit, gantt, burndown, parent_child_issue, post_issue_by_mail, new_ui, project_group, cyrera_account, attribute, attribute_limit, initial_costs, price, selectable, service_type_id) VALUES (10, 'フリー', 1, 10, 100, 100, 1000000, 1000000, 100, 1048576, 5, FALSE, 0, TRUE, 1048576, 5, FALSE, FALSE, FALSE, FALSE, 1048576, 5, 104857600, FALSE, FALSE, FALSE, FALSE, TRUE, FALSE, TRUE, FALSE, 0, 0, 0, TRUE, 1);
INSERT INTO licence_type (id, name, project_limit, user_limit, component_limit, version_limit, issue_limit, comment_limit, attachment_limit, attachment_limit_per_file, attachment_num_limit, remote_address, remote_address_limit, wiki_attachment, wiki_attachment_limit_per_file, wiki_attachment_num_limit, file_sharing, subversion, subversion_external, git, pull_request_attachment_limit_per_file, pull_request_attachment_num_limit, storage_limit, gantt, burndown, parent_child_issue, post_issue_by_mail, new_ui, project_group, cyrera_account, attribute, attribute_limit, initial_costs, price, selectable, service_type_id) VALUES (11, 'フリー', 1, 10, 100, 100, 1000000, 1000000, 100, 1048576, 5, FALSE, 0, TRUE, 1048576, 5, FALSE, FALSE, FALSE, FALSE, 1048576, 5, 104857600, FALSE, FALSE, FALSE, FALSE, TRUE, FALSE, TRUE, FALSE, 0, 0, 0, FALSE, 1);
INSERT INTO licence_type (id, name, project_limit, user_limit, component_limit, version_limit, issue_limit, comment_limit, attachment_limit, attachment_limit_per_file, attachment_num_limit, remote_address, remote_address_limit, wiki_attachment, wiki_attachment_limit_per_file, wiki_attachment_num_limit, file_sharing, subversion, subversion_external, git, pull_request_attachment_limit_per_file, pull_request_attachment_num_limit, storage_limit, gantt, burndown, parent_child_issue, post_issue_by_mail, new_ui, project_group, cyrera_account, attribute, attribute_limit, initial_costs, price, selectable, service_type_id) VALUES (12, 'Free', 1, 10, 100, 100, 1000000, 1000000, 100, 1048576, 5, FALSE, 0, TRUE, 1048576, 5, FALSE, FALSE, FALSE, FALSE, 1048576, 5, 104857600, FALSE, FALSE, FALSE, FALSE, TRUE, FALSE, TRUE, FALSE, 0, 0, 0, TRUE, 2);
INSERT INTO licence_type (id, name, project_limit, user_limit, component_limit, version_limit, issue_limit, comment_limit, attachment_limit, attachment_limit_per_file, attachment_num_limit, remote_address, remote_address_limit, wiki_attachment, wiki_attachment_limit_per_file, wiki_attachment_num_limit, file_sharing, subversion, subversion_external, git, pull_request_attachment_limit_per_file, pull_request_attachment_num_limit, storage_limit, gantt, burndown, parent_child_issue, post_issue_by_mail, new_ui, project_group, cyrera_account, attribute, attribute_limit, initial_costs, price, selectable, service_type_id) VALUES (13, 'Free', 1, 10, 100, 100, 1000000, 1000000, 100, 1048576, 5, FALSE, 0, TRUE, 1048576, 5, FALSE, FALSE, FALSE, FALSE, 1048576, 5, 104857600, FALSE, FALSE, FALSE, FALSE, TRUE, FALSE, TRUE, FALSE, 0, 0, 0, TRUE, 3);
INSERT INTO licence_type (id, name, project_limit, user_limit, component_limit, version_limit, issue_limit, comment_limit, attachment_limit, attachment_limit_per_file, attachment_num_limit, remote_address, remote_address_limit, wiki_attachment, wiki_attachment_limit_per_file, wiki_attachment_num_limit, file_sharing, subversion, subversion_external, git, pull_request_attachment_limit_per_file, pull_request_attachment_num_limit, storage_limit, gantt, burndown, parent_child_issue, post_issue_by_mail, new_ui, project_group, cyrera_account, attribute, attribute_limit, initial_costs, price, selectable, service_type_id) VALUES (14, 'Free', 1, 10, 100, 100, 1000000, 1000000, 100, 1048576, 5, FALSE, 0, TRUE, 1048576, 5, FALSE, FALSE, FALSE, FALSE, 1048576, 5, 104857600, FALSE, FALSE, FALSE, FALSE, TRUE, FALSE, TRUE, FALSE, 0, 0, 0, TRUE, 4);
INSERT INTO licence_type (id, name, project_limit, user_limit, component_limit, version_limit, issue_limit, comment_limit, attachment_limit, attachment_limit_per_file, attachment_num_limit, remote_address, remote_address_limit, wiki_attachment, wiki_attachment_limit_per_file, wiki_attachment_num_limit, file_sharing, subversion, subversion_external, git, pull_request_attachment_limit_per_file, pull_request_attachment_num_limit, storage_limit, gantt, burndown, parent_child_issue, post_issue_by_mail, new_ui, project_group, cyrera_account, attribute, attribute_limit, initial_costs, price, selectable, service_type_id) VALUES (15, 'Free', 1, 10, 100, 100, 1000000, 1000000, 100, 1048576, 5, FALSE, 0, TRUE, 1048576, 5, FALSE, FALSE, FALSE, FALSE, 1048576, 5, 104857600, FALSE, FALSE, FALSE, FALSE, TRUE, FALSE, TRUE, FALSE, 0, 0, 0, TRUE, 5);
INSERT INTO licence_type (id, name, project_limit, user_limit, component_limit, version_limit, issue_limit, comment_limit, attachment_limit, attachment_limit_per_file, attachment_num_limit, remote_address, remote_address_limit, wiki_attachment, wiki_attachment_limit_per_file, wiki_attachment_num_limit, file_sharing, subversion, subversion_external, git, pull_request_attachment_limit_per_file, pull_request_attachment_num_limit, storage_limit, gantt, burndown, parent_child_issue, post_issue_by_mail, new_ui, project_group, cyrera_account, attribute, attribute_limit, initial_costs, price, selectable, service_type_id) VALUES (16, 'Free', 1, 10, 100, 100, 1000000, 1000000, 100, 1048576, 5, FALSE, 0, TRUE, 1048576, 5, FALSE, FALSE, FALSE, FALSE, 1048576, 5, 104857600, FALSE, FALSE, FALSE, FALSE, TRUE, FALSE, TRUE, FALSE, 0, 0, 0, TRUE, 6);
INSERT INTO licence_type (id, name, project_limit, user_limit, component_limit, version_limit, issue_limit, comment_limit, attachment_limit, attachment_limit_per_file, attachment_num_limit, remote_address, remote_address_limit, wiki_attachment, wiki_attachment_limit_per_file, wiki_attachment_num_limit, file_sharing, subversion, subversion_external, git, pull_request_attachment_limit_per_file, pull_request_attachment_num_limit, storage_limit, gantt, burndown, parent_child_issue, post_issue_by_mail, new_ui, project_group, cyrera_account, attribute, attribute_limit, initial_costs, price, selectable, service_type_id) VALUES (100, 'パッケージ', 1000000, 1000000, 1000000, 1000000, 1000000, 1000000, 1000000, 104857600, 10, TRUE, 20, TRUE, 104857600, 10, TRUE, TRUE, TRUE, TRUE, 104857600, 10, 1048576000000, TRUE, TRUE, TRUE, TRUE, TRUE, TRUE, TRUE, TRUE, 100, 0, 0, FALSE, NULL);
INSERT INTO default_issue_type (id, lang, name, display_order, color) VALUES (1, 'ja', 'バグ', 1, '#990000');
INSERT INTO default_issue_type (id, lang, name, display_order, color) VALUES (2, 'ja', 'タスク', 2, '#7ea800');
INSERT INTO default_issue_type (id, lang, name, display_order, color) VALUES (3, 'ja', '要望', 3, '#ff9200');
INSERT INTO default_issue_type (id, lang, name, display_order, color) VALUES (4, 'ja', 'その他', 4, '#2779ca');
INSERT INTO default_issue_type (id, lang, name, display_order, color) VALUES (5, 'en', 'Bug', 1, '#990000');
INSERT INTO default_issue_type (id, lang, name, display_order, color) VALUES (6, 'en', 'Task', 2, '#7ea800');
INSERT INTO default_issue_type (id, lang, name, display_order, color) VALUES (7, 'en', 'Request', 3, '#ff9200');
INSERT INTO default_issue_type (id, lang, name, display_order, color) VALUES (8, 'en', 'Other', 4, '#2779ca');
INSERT INTO default_issue_type (id, lang, name, display_order, color) VALUES (9, 'zh_cn', '缺陷', 1, '#990000');
INSERT INTO default_issue_type (id, lang, name, display_order, color) VALUES (10, 'zh_cn', '任务', 2, '#7ea800');
INSERT INTO default_issue_type (id, lang, name, display_order, color) VALUES (11, 'zh_cn', '需求', 3, '#ff9200');
INSERT INTO default_issue_type (id, lang, name, display_order, color) VALUES (12, 'zh_cn', '其他', 4, '#2779ca');
INSERT INTO default_issue_type (id, lang, name, display_order, color) VALUES (13, 'zh_tw', '錯誤', 1, '#990000');
INSERT INTO default_issue_type (id, lang, name, display_order, color) VALUES (14, 'zh_tw', '任務', 2, '#7ea800');
INSERT INTO default_issue_type (id, lang, name, display_order, color) VALUES (15, 'zh_tw', '需求', 3, '#ff9200');
INSERT INTO default_issue_type (id, lang, name, display_order, color) VALUES (16, 'zh_tw', '其他', 4, '#2779ca');
INSERT INTO my_report_message (id, lang, message) VALUES (1, 'ja', '今週もお疲れさまでした。');
INSERT INTO my_report_message (id, lang, message) VALUES (2, 'ja', 'チームの協力が成果につながっています。');
INSERT INTO my_report_message (id, lang, message) VALUES (3, 'en', 'Thanks for your work this week.');
INSERT INTO my_report_message (id, lang, message) VALUES (4, 'en', 'Great teamwork brings great results.');
COMMIT;
