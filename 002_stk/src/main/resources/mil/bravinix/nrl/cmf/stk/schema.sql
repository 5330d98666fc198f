-- Tables that FetchDB fills, one column per INSERT placeholder in the order FetchDB binds them.
CREATE TABLE fr (id varchar, value1 numeric, value2 numeric);
CREATE TABLE gd (name varchar, gd_date date);
CREATE TABLE om (kind varchar, line varchar);
CREATE TABLE sd (
    id varchar, f2 varchar, f3 varchar, f4 varchar, f5 varchar, f6 varchar, f7 varchar,
    f8 varchar, f9 varchar, f10 varchar, f11 varchar, f12 numeric, f13 integer, f14 integer,
    f15 numeric, f16 numeric, f17 numeric, f18 varchar, f19 date);
CREATE TABLE tce (
    id varchar, sec varchar, id_year varchar, id_launch varchar, id_piece varchar,
    epoch_year integer, epoch_day integer, epoch_time numeric,
    mean_mot_1st_der numeric, mean_mot_2nd_der integer, iexp integer,
    bstar_drag integer, ibexp integer, ephemeris_type varchar, element_set_number varchar,
    inclination numeric, ra_of_asc_node numeric, eccentricity integer,
    arg_of_perigree numeric, mean_anomaly numeric, mean_motion numeric, rev_at_epoch integer);
CREATE TABLE wr (id varchar, remarks varchar);
