-- Sample sites for the DVR stand-ins in stubs/dvrs.conf, loaded after src/main/resources/schema.sql.
REPLACE INTO esurv.dvrsite (atmid, dvrip, username, password, dvrname, live) VALUES
  ('ATM001', '127.0.0.2', 'admin', '<password>', 'hikvision', 'Y'),
  ('ATM002', '127.0.0.3', 'admin', 'wrong-pass', 'hikvision', 'Y'),
  ('ATM003', 'dvr-atm003.invalid', 'admin', '<password>', 'hikvision', 'Y'),
  ('ATM004', '127.0.0.4', 'admin', '<password>', 'hikvision', 'N'),
  ('ATM005', '127.0.0.5', 'admin', '<password>', 'other', 'Y'),
  ('ATM006', '127.0.0.6', 'admin', '<password>', 'hikvision', 'Y');
REPLACE INTO health_web.axisdvr_health (ip) VALUES
  ('127.0.0.2'), ('127.0.0.3'), ('dvr-atm003.invalid'), ('127.0.0.4'), ('127.0.0.5'), ('127.0.0.6');
