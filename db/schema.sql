-- The Titan databases: the tables and columns that the reports' SQL names, the exchange_rate
-- function and the report user. Loading it drops and recreates the three databases.
-- Names are stored as the legacy system stores them: UTF-8 bytes in latin1 columns, which the
-- reports' CONVERT(CAST(CONVERT(... USING latin1) AS BINARY) USING utf8) reads back.

DROP DATABASE IF EXISTS titan1;
DROP DATABASE IF EXISTS jupiter1;
DROP DATABASE IF EXISTS `cygnus-x1`;
CREATE DATABASE titan1 DEFAULT CHARACTER SET latin1;
CREATE DATABASE jupiter1 DEFAULT CHARACTER SET latin1;
CREATE DATABASE `cygnus-x1` DEFAULT CHARACTER SET latin1;

USE titan1;

-- Bookings
CREATE TABLE b (
  reserv_num INT PRIMARY KEY,
  version VARCHAR(10) NOT NULL DEFAULT '1',
  affiliate_id INT,
  car_id INT,
  pick_up_loc INT,
  drop_off_loc INT,
  lang INT,
  commission INT,
  title VARCHAR(20),
  firstname VARCHAR(100),
  lastname VARCHAR(100),
  zip VARCHAR(20),
  email VARCHAR(100),
  flight_no VARCHAR(20),
  info VARCHAR(100),
  first_date DATETIME,
  book_date DATETIME,
  pick_up_time DATETIME,
  drop_off_time DATETIME,
  lastcancelled DATETIME,
  cur CHAR(3),
  car_price DECIMAL(10,2),
  car_profit DECIMAL(10,2),
  extra_profit DECIMAL(10,2),
  discount DECIMAL(10,2),
  money_taken DECIMAL(10,2),
  money_moved_now DECIMAL(10,2),
  mfc TINYINT,
  state2 INT,
  quote TINYINT NOT NULL DEFAULT 0
);

-- Earlier versions of bookings
CREATE TABLE b_version_history (
  reserv_num INT,
  version VARCHAR(10),
  money_taken DECIMAL(10,2),
  book_date DATETIME
);

CREATE TABLE b_additional (
  reserv_num INT PRIMARY KEY,
  pay_local TINYINT,
  cor_id INT
);

CREATE TABLE b_additional_info (
  reserv_num INT PRIMARY KEY,
  der_com DECIMAL(10,2),
  ad_plat VARCHAR(50),
  ad_camp VARCHAR(50),
  internal_class VARCHAR(20)
);

CREATE TABLE b_key_target_info (
  reserv_num INT,
  data VARCHAR(50)
);

-- Users: affiliates and account managers
CREATE TABLE u (
  id INT PRIMARY KEY,
  userid VARCHAR(50),
  company VARCHAR(100),
  account_manager INT,
  firstname VARCHAR(50),
  lastname VARCHAR(50)
);

-- Depots, cars and places
CREATE TABLE d (
  id INT PRIMARY KEY,
  company VARCHAR(100),
  location_id INT
);

CREATE TABLE a (
  id INT PRIMARY KEY
);

CREATE TABLE v_depot (
  id INT PRIMARY KEY,
  country VARCHAR(50),
  city VARCHAR(50),
  location VARCHAR(100)
);

CREATE TABLE v_location_trans (
  location_id INT,
  lang VARCHAR(10),
  location VARCHAR(100),
  country VARCHAR(50)
);

CREATE TABLE location (
  id INT PRIMARY KEY,
  city_id INT
);

CREATE TABLE city (
  id INT PRIMARY KEY,
  country_id INT
);

CREATE TABLE country_trans (
  id INT PRIMARY KEY,
  country VARCHAR(50)
);

CREATE TABLE countries (
  name VARCHAR(50),
  code VARCHAR(10)
);

CREATE TABLE languages (
  id INT PRIMARY KEY,
  lang VARCHAR(10)
);

CREATE TABLE cor (
  id INT PRIMARY KEY,
  name VARCHAR(50)
);

CREATE TABLE commission (
  id INT PRIMARY KEY,
  comm DECIMAL(10,2)
);

CREATE TABLE commission_funded_discount (
  reserv_num INT,
  percent DECIMAL(5,2)
);

CREATE TABLE rebook (
  id INT,
  end_date DATETIME
);

-- Rates from one currency into another, read by exchange_rate
CREATE TABLE currency_rate (
  from_cur CHAR(3),
  to_cur CHAR(3),
  rate DECIMAL(10,4),
  PRIMARY KEY (from_cur, to_cur)
);

DELIMITER //
-- The rate from the booking's currency into the asked currency; NULL when no rate is held.
CREATE FUNCTION exchange_rate(p_reserv_num INT, p_version VARCHAR(10), p_currency CHAR(3))
RETURNS DECIMAL(10,4) READS SQL DATA
BEGIN
  DECLARE booking_cur CHAR(3);
  SELECT cur INTO booking_cur FROM b WHERE reserv_num = p_reserv_num;
  IF booking_cur = p_currency THEN
    RETURN 1;
  END IF;
  RETURN (SELECT rate FROM currency_rate WHERE from_cur = booking_cur AND to_cur = p_currency);
END//
DELIMITER ;

USE jupiter1;

CREATE TABLE AFFILIATE (
  companyName VARCHAR(100),
  assignedCode VARCHAR(50),
  contactPerson VARCHAR(100),
  serverName VARCHAR(100)
);

USE `cygnus-x1`;

CREATE TABLE firstpaymentdate (
  reserv_num INT PRIMARY KEY,
  payment_date DATETIME
);

CREATE USER IF NOT EXISTS 'report_user'@'localhost' IDENTIFIED BY '<DB_PASSWORD>';
CREATE USER IF NOT EXISTS 'report_user'@'127.0.0.1' IDENTIFIED BY '<DB_PASSWORD>';
GRANT ALL PRIVILEGES ON titan1.* TO 'report_user'@'localhost', 'report_user'@'127.0.0.1';
GRANT ALL PRIVILEGES ON jupiter1.* TO 'report_user'@'localhost', 'report_user'@'127.0.0.1';
GRANT ALL PRIVILEGES ON `cygnus-x1`.* TO 'report_user'@'localhost', 'report_user'@'127.0.0.1';
