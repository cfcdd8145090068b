insert into users values ('cashier', 'cashier-pw'), ('satellite-user', 'PLANET_PASSWORD');
insert into employees values (5, '1234', 1, 'Erika Muster', 'Eri'), (6, '5678', 1, 'Max Muster', '');
insert into employee_permissions values (1, 1, 'P1', 5, 'revenue');
insert into crs_settings values ('http://localhost:8090/crs', 7, 'pos', 'crs-secret');
