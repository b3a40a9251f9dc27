SELECT reminder.* FROM reminder WHERE reminder.id = /*ID*/'a'
