create table users (login_nm varchar(64) not null primary key, password varchar(128) not null);
create table employees (employee_no int not null primary key, pincode varchar(16), company_no int, employee_nm varchar(128), employee_nick_nm varchar(64));
create table employee_permissions (tenant_no int not null, company_no int not null, pos_cd varchar(16) not null, employee_no int not null, page_nm varchar(128) not null,
  primary key (tenant_no, company_no, pos_cd, employee_no, page_nm));
create table employee_contracts (employee_no int not null, contract_no int not null, start_dt timestamp, primary key (employee_no, contract_no));
create table sales_invs (sales_inv_no int not null primary key, sales_inv_ts timestamp, cancelled_flg smallint default 0, payment_level int);
create table ecash_transactions (transaction_id varchar(64) not null primary key, terminal_cd varchar(16), transaction_type int);
create table crs_settings (url varchar(256) not null, saloon_no int, user_id varchar(64), password varchar(128));
