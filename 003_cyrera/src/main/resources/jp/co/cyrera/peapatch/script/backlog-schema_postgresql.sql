-- Database schema of the application for PostgreSQL. Tables, their foreign keys, then the master data from the first "BEGIN" line.
-- Read by the installer (CreateTableJob: statements end with a semicolon at the end of a line) and by .ci/create-database.
-- Flags are BOOLEAN where the queries compare them with TRUE/FALSE, numbers where they compare them with 1 or 0
-- (users.disabled, project.disabled, user_setting.use_private_address).

CREATE TABLE account_transfer_procedure (
  status INTEGER,
  due_date DATE,
  received_due_date DATE,
  space_id INTEGER,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3)
);

CREATE TABLE api_key (
  id SERIAL,
  api_key VARCHAR(255),
  memo TEXT,
  user_id INTEGER,
  scope INTEGER,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE attachment (
  id SERIAL,
  name VARCHAR(255),
  size INTEGER,
  issue_id INTEGER,
  content BYTEA,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE attribute (
  id SERIAL,
  project_id INTEGER,
  attribute_type_id INTEGER,
  property_json TEXT,
  use_issue_type BOOLEAN,
  label VARCHAR(255),
  description TEXT,
  required BOOLEAN,
  display_order INTEGER,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE attribute_issue_type (
  issue_type_id INTEGER NOT NULL,
  attribute_id INTEGER NOT NULL,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (attribute_id, issue_type_id)
);

CREATE TABLE autologin_user (
  id VARCHAR(255) NOT NULL,
  space_id INTEGER,
  user_id INTEGER,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE billing (
  id SERIAL,
  space_id INTEGER,
  type INTEGER,
  status INTEGER,
  payment INTEGER,
  amount INTEGER,
  discount INTEGER,
  started_on DATE,
  expired_on DATE,
  due_date DATE,
  paid_on DATE,
  paid_name VARCHAR(255),
  memo TEXT,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE comment (
  id SERIAL,
  project_id INTEGER,
  issue_id INTEGER,
  content TEXT,
  changelog TEXT,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE component (
  id SERIAL,
  project_id INTEGER,
  name VARCHAR(255),
  display_order INTEGER,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE cyrera_account (
  id SERIAL,
  space_id INTEGER,
  user_id INTEGER,
  cyrera_id VARCHAR(255),
  unique_id VARCHAR(255),
  name VARCHAR(255),
  mail_address VARCHAR(255),
  synchronize BOOLEAN,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE default_issue_type (
  id SERIAL,
  lang VARCHAR(255),
  name VARCHAR(255),
  display_order INTEGER,
  color VARCHAR(255),
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE disk_usage (
  project_id INTEGER NOT NULL,
  type INTEGER NOT NULL,
  amount BIGINT,
  updated TIMESTAMP(3),
  PRIMARY KEY (project_id, type)
);

CREATE TABLE git (
  id SERIAL,
  type INTEGER,
  commit_issue_update BOOLEAN,
  project_id INTEGER,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE holiday (
  date DATE NOT NULL,
  name VARCHAR(255),
  PRIMARY KEY (date)
);

CREATE TABLE icon (
  id SERIAL,
  name VARCHAR(255),
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE information (
  id SERIAL,
  title VARCHAR(255),
  content TEXT,
  lang VARCHAR(255),
  target_user_created_after TIMESTAMP(3),
  target_user_created_before TIMESTAMP(3),
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE invoice (
  id SERIAL,
  billing_id INTEGER,
  status INTEGER,
  type INTEGER,
  due_date DATE,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE issue (
  id SERIAL,
  project_id INTEGER,
  key_id INTEGER,
  issue_type_id INTEGER,
  component_id INTEGER,
  affected_version_id INTEGER,
  fixed_version_id INTEGER,
  summary TEXT,
  description TEXT,
  status_id INTEGER,
  priority INTEGER,
  assigner_id INTEGER,
  resolution_id INTEGER,
  parent_issue_id INTEGER,
  start_date DATE,
  limit_date DATE,
  estimated_hours DOUBLE PRECISION,
  actual_hours DOUBLE PRECISION,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE issue_affectedversion (
  issue_id INTEGER NOT NULL,
  link_id INTEGER NOT NULL,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (issue_id, link_id)
);

CREATE TABLE issue_attribute (
  id SERIAL,
  issue_id INTEGER,
  attribute_id INTEGER,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE issue_attribute_value (
  id SERIAL,
  issue_attribute_id INTEGER,
  attribute_id INTEGER,
  identity_value INTEGER,
  text TEXT,
  number DOUBLE PRECISION,
  date DATE,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE issue_component (
  issue_id INTEGER NOT NULL,
  link_id INTEGER NOT NULL,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (issue_id, link_id)
);

CREATE TABLE issue_component_summary (
  id SERIAL,
  project_id INTEGER,
  status_id INTEGER,
  component_id INTEGER,
  count INTEGER,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE issue_filter_condition (
  id SERIAL,
  user_id INTEGER,
  project_id INTEGER,
  name VARCHAR(255),
  condition_xml TEXT,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE issue_fixed_version_summary (
  id SERIAL,
  project_id INTEGER,
  status_id INTEGER,
  version_id INTEGER,
  count INTEGER,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE issue_fixedversion (
  issue_id INTEGER NOT NULL,
  link_id INTEGER NOT NULL,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (issue_id, link_id)
);

CREATE TABLE issue_multi_update_log (
  id SERIAL,
  tx_id BIGINT,
  issue_id INTEGER,
  comment_id INTEGER,
  result BOOLEAN,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE issue_multi_update_transaction (
  id BIGSERIAL,
  space_id INTEGER,
  request_json TEXT,
  mail_sent BOOLEAN,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE issue_post_mail_log (
  id SERIAL,
  project_id INTEGER,
  issue_post_mail_rule_id INTEGER,
  issue_id INTEGER,
  mail_address VARCHAR(255),
  subject TEXT,
  body TEXT,
  errors TEXT,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE issue_post_mail_rule (
  id SERIAL,
  project_id INTEGER,
  rule_name VARCHAR(255),
  mail_address VARCHAR(255),
  auto_setting_xml TEXT,
  filtering_xml TEXT,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE issue_post_mail_source (
  id SERIAL,
  issue_post_mail_log_id INTEGER,
  charset VARCHAR(255),
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  mail_source BYTEA,
  PRIMARY KEY (id)
);

CREATE TABLE issue_revision (
  issue_id INTEGER NOT NULL,
  link_id INTEGER NOT NULL,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (issue_id, link_id)
);

CREATE TABLE issue_shared_file_link (
  issue_id INTEGER NOT NULL,
  shared_file_id INTEGER NOT NULL,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (issue_id, shared_file_id)
);

CREATE TABLE issue_type (
  id SERIAL,
  project_id INTEGER,
  name VARCHAR(255),
  color VARCHAR(255),
  display_order INTEGER,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE job_blob_parameter (
  id BIGSERIAL,
  job_queue_id BIGINT,
  name VARCHAR(255),
  data BYTEA,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE job_fail_cause (
  id BIGSERIAL,
  job_queue_id BIGINT,
  cause TEXT,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE job_page_updated (
  id BIGSERIAL,
  page_id INTEGER,
  type INTEGER,
  created TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE job_parameter (
  id BIGSERIAL,
  job_queue_id BIGINT,
  name VARCHAR(255),
  value TEXT,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE job_queue (
  id BIGSERIAL,
  job_name VARCHAR(255),
  status INTEGER,
  started TIMESTAMP(3),
  finished TIMESTAMP(3),
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE job_shared_file_updated (
  id BIGSERIAL,
  shared_file_id INTEGER,
  type INTEGER,
  created TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE licence (
  space_id INTEGER NOT NULL,
  licence_type_id INTEGER,
  project_limit INTEGER,
  user_limit INTEGER,
  component_limit INTEGER,
  version_limit INTEGER,
  issue_limit INTEGER,
  comment_limit INTEGER,
  attachment_limit INTEGER,
  attachment_limit_per_file INTEGER,
  attachment_num_limit INTEGER,
  remote_address BOOLEAN,
  remote_address_limit INTEGER,
  wiki_attachment BOOLEAN,
  wiki_attachment_limit_per_file INTEGER,
  wiki_attachment_num_limit INTEGER,
  file_sharing BOOLEAN,
  subversion BOOLEAN,
  subversion_external BOOLEAN,
  git BOOLEAN,
  pull_request_attachment_limit_per_file INTEGER,
  pull_request_attachment_num_limit INTEGER,
  storage_limit BIGINT,
  gantt BOOLEAN,
  burndown BOOLEAN,
  parent_child_issue BOOLEAN,
  post_issue_by_mail BOOLEAN,
  new_ui BOOLEAN,
  project_group BOOLEAN,
  cyrera_account BOOLEAN,
  attribute BOOLEAN,
  attribute_limit INTEGER,
  started_on DATE,
  limit_date DATE,
  active BOOLEAN,
  payment INTEGER,
  subscribed_on DATE,
  trial_expiry_date DATE,
  initial_costs INTEGER,
  price INTEGER,
  licence_key VARCHAR(255),
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (space_id)
);

CREATE TABLE licence_activation_log (
  id SERIAL,
  type INTEGER,
  space_id INTEGER,
  space_key VARCHAR(255),
  from_licence_type_id INTEGER,
  to_licence_type_id INTEGER,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE licence_change_request (
  id SERIAL,
  space_id INTEGER,
  from_licence_type_id INTEGER,
  to_licence_type_id INTEGER,
  close BOOLEAN,
  changed_on TIMESTAMP(3),
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE licence_changelog (
  id SERIAL,
  changed_on TIMESTAMP(3),
  space_id INTEGER,
  licence_type_id INTEGER,
  project_limit INTEGER,
  user_limit INTEGER,
  component_limit INTEGER,
  version_limit INTEGER,
  issue_limit INTEGER,
  comment_limit INTEGER,
  attachment_limit INTEGER,
  attachment_limit_per_file INTEGER,
  attachment_num_limit INTEGER,
  remote_address BOOLEAN,
  remote_address_limit INTEGER,
  wiki_attachment BOOLEAN,
  wiki_attachment_limit_per_file INTEGER,
  wiki_attachment_num_limit INTEGER,
  file_sharing BOOLEAN,
  subversion BOOLEAN,
  subversion_external BOOLEAN,
  git BOOLEAN,
  pull_request_attachment_limit_per_file INTEGER,
  pull_request_attachment_num_limit INTEGER,
  storage_limit BIGINT,
  gantt BOOLEAN,
  burndown BOOLEAN,
  parent_child_issue BOOLEAN,
  post_issue_by_mail BOOLEAN,
  cyrera_account BOOLEAN,
  attribute BOOLEAN,
  attribute_limit INTEGER,
  started_on DATE,
  limit_date DATE,
  active BOOLEAN,
  payment INTEGER,
  subscribed_on DATE,
  trial_expiry_date DATE,
  initial_costs INTEGER,
  price INTEGER,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE licence_type (
  id SERIAL,
  name VARCHAR(255),
  project_limit INTEGER,
  user_limit INTEGER,
  component_limit INTEGER,
  version_limit INTEGER,
  issue_limit INTEGER,
  comment_limit INTEGER,
  attachment_limit INTEGER,
  attachment_limit_per_file INTEGER,
  attachment_num_limit INTEGER,
  remote_address BOOLEAN,
  remote_address_limit INTEGER,
  wiki_attachment BOOLEAN,
  wiki_attachment_limit_per_file INTEGER,
  wiki_attachment_num_limit INTEGER,
  file_sharing BOOLEAN,
  subversion BOOLEAN,
  subversion_external BOOLEAN,
  git BOOLEAN,
  pull_request_attachment_limit_per_file INTEGER,
  pull_request_attachment_num_limit INTEGER,
  storage_limit BIGINT,
  gantt BOOLEAN,
  burndown BOOLEAN,
  parent_child_issue BOOLEAN,
  post_issue_by_mail BOOLEAN,
  new_ui BOOLEAN,
  project_group BOOLEAN,
  cyrera_account BOOLEAN,
  attribute BOOLEAN,
  attribute_limit INTEGER,
  initial_costs INTEGER,
  price INTEGER,
  selectable BOOLEAN,
  service_type_id INTEGER,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE login_history (
  id BIGSERIAL,
  space_id INTEGER,
  user_id INTEGER,
  user_user_id VARCHAR(255),
  user_lang VARCHAR(255),
  user_timezone VARCHAR(255),
  user_last_login_time TIMESTAMP(3),
  locale VARCHAR(255),
  local_name VARCHAR(255),
  local_addr VARCHAR(255),
  local_port INTEGER,
  remote_addr VARCHAR(255),
  remote_host VARCHAR(255),
  remote_port INTEGER,
  user_agent VARCHAR(255),
  accept_language VARCHAR(255),
  accept_encoding VARCHAR(255),
  accept_charset VARCHAR(255),
  client_timezone_offset BIGINT,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE mail (
  user_id INTEGER NOT NULL,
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
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (user_id)
);

CREATE TABLE max_issue_identity (
  project_id INTEGER NOT NULL,
  max_key_id INTEGER,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (project_id)
);

CREATE TABLE max_pull_request_number (
  repository_id INTEGER NOT NULL,
  max_number INTEGER,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (repository_id)
);

CREATE TABLE my_report_message (
  id SERIAL,
  lang VARCHAR(255),
  message TEXT,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE notify_resource (
  id BIGSERIAL,
  project_activity_notify_id BIGINT,
  resource VARCHAR(255),
  already_read BOOLEAN,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE oauth2_access_token (
  id SERIAL,
  user_id INTEGER,
  oauth2_client_id VARCHAR(255),
  access_token VARCHAR(255),
  refresh_token VARCHAR(255),
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE oauth2_authorization_code (
  id VARCHAR(255) NOT NULL,
  user_id INTEGER,
  oauth2_client_id VARCHAR(255),
  code VARCHAR(255),
  state VARCHAR(255),
  redirect_uri TEXT,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE oauth2_client (
  client_id VARCHAR(255) NOT NULL,
  client_type INTEGER,
  client_secret VARCHAR(255),
  grant_type VARCHAR(255),
  redirect_uri TEXT,
  default_lang VARCHAR(255),
  icon_url TEXT,
  disabled BOOLEAN,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (client_id)
);

CREATE TABLE oauth2_client_description (
  id SERIAL,
  client_id VARCHAR(255),
  lang VARCHAR(255),
  name VARCHAR(255),
  site_uri TEXT,
  description TEXT,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE page (
  id SERIAL,
  space_id INTEGER,
  project_id INTEGER,
  name VARCHAR(255),
  content TEXT,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE page_attachment (
  id SERIAL,
  page_id INTEGER,
  name VARCHAR(255),
  size INTEGER,
  content BYTEA,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE page_history (
  id BIGSERIAL,
  page_id INTEGER,
  name VARCHAR(255),
  content TEXT,
  version INTEGER,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE page_shared_file_link (
  page_id INTEGER NOT NULL,
  shared_file_id INTEGER NOT NULL,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (page_id, shared_file_id)
);

CREATE TABLE page_tag (
  id SERIAL,
  project_id INTEGER,
  name VARCHAR(255),
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE page_tag_link (
  page_id INTEGER NOT NULL,
  page_tag_id INTEGER NOT NULL,
  display_order INTEGER,
  PRIMARY KEY (page_id, page_tag_id)
);

CREATE TABLE party (
  id SERIAL,
  space_id INTEGER,
  name VARCHAR(255),
  display_order INTEGER,
  keyword VARCHAR(255),
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE party_user (
  party_id INTEGER NOT NULL,
  user_id INTEGER NOT NULL,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (party_id, user_id)
);

CREATE TABLE paygate_initial (
  id SERIAL,
  space_id INTEGER,
  goods_name VARCHAR(255),
  card_number VARCHAR(255),
  expiry_date DATE,
  profile_id VARCHAR(255),
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE paygate_subscription (
  id SERIAL,
  pay_gate_initial_id INTEGER,
  transaction_id VARCHAR(255),
  status INTEGER,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE paygate_subscription_billing (
  paygate_subscription_id INTEGER NOT NULL,
  billing_id INTEGER NOT NULL,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (paygate_subscription_id, billing_id)
);

CREATE TABLE payment_change_request (
  id SERIAL,
  space_id INTEGER,
  from_payment INTEGER,
  to_payment INTEGER,
  content TEXT,
  immediate BOOLEAN,
  changed_on TIMESTAMP(3),
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE paypal_ipn_log (
  id SERIAL,
  space_id INTEGER,
  txn_type VARCHAR(255),
  payer_email VARCHAR(255),
  ipn_track_id VARCHAR(255),
  recurring_payment_id VARCHAR(255),
  custom TEXT,
  content TEXT,
  remote_addr VARCHAR(255),
  error BOOLEAN,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE paypal_subscription (
  id SERIAL,
  space_id INTEGER,
  profile_id VARCHAR(255),
  profile_status VARCHAR(255),
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE paypal_subscription_billing (
  paypal_subscription_id INTEGER NOT NULL,
  billing_id INTEGER NOT NULL,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (paypal_subscription_id, billing_id)
);

CREATE TABLE priority (
  id INTEGER NOT NULL,
  name VARCHAR(255),
  PRIMARY KEY (id)
);

CREATE TABLE project (
  id SERIAL,
  space_id INTEGER,
  project_key VARCHAR(255),
  disabled INTEGER,
  name VARCHAR(255),
  icon VARCHAR(255),
  display_order INTEGER,
  archived BOOLEAN,
  use_gantt BOOLEAN,
  use_burndown BOOLEAN,
  use_resolved_for_chart BOOLEAN,
  use_parent_child_issue BOOLEAN,
  text_formatting_rule VARCHAR(255),
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE project_activity (
  id BIGSERIAL,
  project_id INTEGER,
  type INTEGER,
  content_json TEXT,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE project_activity_notify (
  id BIGSERIAL,
  project_activity_id BIGINT,
  user_id INTEGER,
  reason INTEGER,
  already_read BOOLEAN,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE project_mail (
  project_id INTEGER NOT NULL,
  user_id INTEGER NOT NULL,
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
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (project_id, user_id)
);

CREATE TABLE project_party (
  project_id INTEGER NOT NULL,
  party_id INTEGER NOT NULL,
  project_leader BOOLEAN,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (project_id, party_id)
);

CREATE TABLE project_setting (
  project_id INTEGER NOT NULL,
  project_leader_can_edit_project_leader BOOLEAN,
  use_wiki_tree_view BOOLEAN,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (project_id)
);

CREATE TABLE project_short_url (
  id SERIAL,
  project_id INTEGER,
  short_url_key VARCHAR(255),
  url TEXT,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE project_theme (
  id SERIAL,
  project_id INTEGER,
  theme_type INTEGER,
  theme_type_name VARCHAR(255),
  header_image BOOLEAN,
  header_image_repeat BOOLEAN,
  header_image_align INTEGER,
  header_background_color VARCHAR(255),
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE project_user (
  project_id INTEGER NOT NULL,
  user_id INTEGER NOT NULL,
  project_leader BOOLEAN,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (project_id, user_id)
);

CREATE TABLE pull_request (
  id SERIAL,
  project_id INTEGER,
  repository_id INTEGER,
  number INTEGER,
  summary TEXT,
  description TEXT,
  base VARCHAR(255),
  branch VARCHAR(255),
  status_id INTEGER,
  assigner_id INTEGER,
  issue_id INTEGER,
  merge_commit VARCHAR(255),
  base_commit VARCHAR(255),
  branch_commit VARCHAR(255),
  closed_at TIMESTAMP(3),
  merged_at TIMESTAMP(3),
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE pull_request_attachment (
  id SERIAL,
  pull_request_id INTEGER,
  name VARCHAR(255),
  size INTEGER,
  path VARCHAR(255),
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE pull_request_comment (
  id SERIAL,
  pull_request_id INTEGER,
  content TEXT,
  changelog TEXT,
  old_blob_id VARCHAR(255),
  new_blob_id VARCHAR(255),
  file_path VARCHAR(255),
  position INTEGER,
  commit_comment BOOLEAN,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE reminder (
  id VARCHAR(255) NOT NULL,
  user_id INTEGER,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE remote_address (
  id SERIAL,
  space_id INTEGER,
  ip_address VARCHAR(255),
  mask VARCHAR(255),
  memo TEXT,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE repository (
  id SERIAL,
  project_id INTEGER,
  type INTEGER,
  name VARCHAR(255),
  description TEXT,
  hook_url TEXT,
  display_order INTEGER,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE reserved_space_key (
  space_key VARCHAR(255) NOT NULL,
  is_regexp BOOLEAN,
  PRIMARY KEY (space_key)
);

CREATE TABLE resolution (
  id INTEGER NOT NULL,
  name VARCHAR(255),
  PRIMARY KEY (id)
);

CREATE TABLE revision (
  id SERIAL,
  repository_id INTEGER,
  revision VARCHAR(255),
  message TEXT,
  author VARCHAR(255),
  author_mail_address VARCHAR(255),
  author_user_id INTEGER,
  committed_on TIMESTAMP(3),
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE revision_change (
  id SERIAL,
  revision_id INTEGER,
  path VARCHAR(255),
  change_type VARCHAR(255),
  path_type VARCHAR(255),
  base_path VARCHAR(255),
  base_revision VARCHAR(255),
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE service_type (
  id SERIAL,
  name VARCHAR(255),
  target VARCHAR(255),
  prefix_path VARCHAR(255),
  currency_code VARCHAR(255),
  currency_unit VARCHAR(255),
  currency_unit_amount INTEGER,
  currency_unit_head BOOLEAN,
  currency_format VARCHAR(255),
  default_licence_type_id INTEGER,
  PRIMARY KEY (id)
);

CREATE TABLE shared_file (
  id SERIAL,
  project_id INTEGER,
  type INTEGER,
  dir VARCHAR(255),
  name VARCHAR(255),
  size BIGINT,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE space (
  id SERIAL,
  space_key VARCHAR(255),
  name VARCHAR(255),
  owner_id INTEGER,
  img BOOLEAN,
  base_url TEXT,
  lang VARCHAR(255),
  timezone VARCHAR(255),
  service_type_id INTEGER,
  report_send_time TIME,
  need_indexing BOOLEAN,
  text_formatting_rule VARCHAR(255),
  use_cyrera_account BOOLEAN,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE space_contact (
  id SERIAL,
  space_id INTEGER,
  name VARCHAR(255),
  kana VARCHAR(255),
  person VARCHAR(255),
  post VARCHAR(255),
  position VARCHAR(255),
  gender INTEGER,
  mail_address VARCHAR(255),
  tel VARCHAR(255),
  zipcode VARCHAR(255),
  pref_name VARCHAR(255),
  address TEXT,
  url TEXT,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE space_contact_changelog (
  id SERIAL,
  space_id INTEGER,
  name VARCHAR(255),
  kana VARCHAR(255),
  person VARCHAR(255),
  post VARCHAR(255),
  position VARCHAR(255),
  gender INTEGER,
  mail_address VARCHAR(255),
  tel VARCHAR(255),
  zipcode VARCHAR(255),
  pref_name VARCHAR(255),
  address TEXT,
  url TEXT,
  changed_on TIMESTAMP(3),
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE space_field (
  space_id INTEGER NOT NULL,
  field_key VARCHAR(255) NOT NULL,
  value TEXT,
  title VARCHAR(255),
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (space_id, field_key)
);

CREATE TABLE space_information (
  id SERIAL,
  space_id INTEGER,
  content TEXT,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE space_order (
  space_key VARCHAR(255) NOT NULL,
  auth_key VARCHAR(255),
  order_xml TEXT,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (space_key)
);

CREATE TABLE stamp (
  id SERIAL,
  project_id INTEGER,
  url TEXT,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE star (
  id SERIAL,
  project_id INTEGER,
  url TEXT,
  title VARCHAR(255),
  comment TEXT,
  presenter_id INTEGER,
  award_id INTEGER,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE star_notify (
  id SERIAL,
  star_id INTEGER,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE status (
  id SERIAL,
  label VARCHAR(255),
  display_order INTEGER,
  PRIMARY KEY (id)
);

CREATE TABLE subversion (
  id SERIAL,
  project_id INTEGER,
  type INTEGER,
  url TEXT,
  svn_user VARCHAR(255),
  svn_password VARCHAR(255),
  commit_issue_update BOOLEAN,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE temporary_attachment (
  id SERIAL,
  space_id INTEGER,
  name VARCHAR(255),
  size INTEGER,
  content BYTEA,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE user_icon (
  id SERIAL,
  user_id INTEGER,
  directory VARCHAR(255),
  file_name VARCHAR(255),
  width INTEGER,
  height INTEGER,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE user_original_data (
  id SERIAL,
  user_id INTEGER,
  name VARCHAR(255),
  mail_address VARCHAR(255),
  icon VARCHAR(255),
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE user_profile (
  user_id INTEGER NOT NULL,
  sex BOOLEAN,
  location VARCHAR(255),
  biography VARCHAR(255),
  urls VARCHAR(255),
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (user_id)
);

CREATE TABLE user_recent_issue (
  id SERIAL,
  user_id INTEGER,
  project_id INTEGER,
  issue_id INTEGER,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE user_recent_page (
  id SERIAL,
  user_id INTEGER,
  project_id INTEGER,
  page_id INTEGER,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE user_recent_project (
  id SERIAL,
  user_id INTEGER,
  project_id INTEGER,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE user_setting (
  user_id INTEGER NOT NULL,
  show_created_issue BOOLEAN,
  use_private_address SMALLINT,
  private_address_key VARCHAR(255),
  last_updated_num INTEGER,
  last_updated_disabled_types VARCHAR(255),
  use_collapse_comment BOOLEAN,
  use_shortcut_key BOOLEAN,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (user_id)
);

CREATE TABLE user_ssh_key (
  id SERIAL,
  space_id INTEGER,
  user_id INTEGER,
  content TEXT,
  memo TEXT,
  fingerprint VARCHAR(255),
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE user_watch (
  id SERIAL,
  user_id INTEGER,
  project_id INTEGER,
  type INTEGER,
  issue_id INTEGER,
  note TEXT,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE users (
  id SERIAL,
  space_id INTEGER,
  user_id VARCHAR(255),
  name VARCHAR(255),
  mail_address VARCHAR(255),
  password VARCHAR(255),
  role_type INTEGER,
  lang VARCHAR(255),
  timezone VARCHAR(255),
  icon VARCHAR(255),
  auth_type INTEGER,
  auth_value VARCHAR(255),
  disabled INTEGER,
  last_login_time TIMESTAMP(3),
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE version (
  id SERIAL,
  project_id INTEGER,
  name VARCHAR(255),
  description TEXT,
  start_date DATE,
  reference_date DATE,
  archived BOOLEAN,
  display_order INTEGER,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE webhook (
  id SERIAL,
  project_id INTEGER,
  name VARCHAR(255),
  description TEXT,
  hook_url TEXT,
  all_event BOOLEAN,
  events TEXT,
  display_order INTEGER,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

CREATE TABLE webhook_execution_history (
  id SERIAL,
  job_queue_id BIGINT,
  project_id INTEGER,
  webhook_id INTEGER,
  name VARCHAR(255),
  hook_url TEXT,
  event INTEGER,
  content TEXT,
  status_code INTEGER,
  created_user_id INTEGER,
  created TIMESTAMP(3),
  updated_user_id INTEGER,
  updated TIMESTAMP(3),
  PRIMARY KEY (id)
);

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
ALTER SEQUENCE default_issue_type_id_seq RESTART WITH 17;
ALTER SEQUENCE licence_type_id_seq RESTART WITH 101;
ALTER SEQUENCE my_report_message_id_seq RESTART WITH 5;
ALTER SEQUENCE service_type_id_seq RESTART WITH 7;
ALTER SEQUENCE status_id_seq RESTART WITH 5;
