-- Tables and users that Axis_dvr and its health report read and write.
CREATE DATABASE IF NOT EXISTS esurv;
CREATE TABLE IF NOT EXISTS esurv.dvrsite (
  atmid VARCHAR(50) NOT NULL PRIMARY KEY,
  dvrip VARCHAR(100) NOT NULL,
  username VARCHAR(50),
  password VARCHAR(50),
  dvrname VARCHAR(50),
  live CHAR(1) NOT NULL DEFAULT 'Y'
);

CREATE DATABASE IF NOT EXISTS health_web;
CREATE TABLE IF NOT EXISTS health_web.axisdvr_health (
  ip VARCHAR(100) NOT NULL PRIMARY KEY,
  cdate DATETIME,
  status INT,
  last_communication DATETIME,
  cam1 VARCHAR(20),
  cam2 VARCHAR(20),
  cam3 VARCHAR(20),
  hdd VARCHAR(50),
  latency VARCHAR(20),
  capacity VARCHAR(50),
  freespace VARCHAR(50),
  recording_from VARCHAR(50),
  login_status INT
);

CREATE USER IF NOT EXISTS 'esurv'@'localhost' IDENTIFIED BY '<password>';
GRANT SELECT ON esurv.* TO 'esurv'@'localhost';
CREATE USER IF NOT EXISTS 'health_user'@'localhost' IDENTIFIED BY '<password>';
GRANT SELECT, UPDATE ON health_web.* TO 'health_user'@'localhost';
