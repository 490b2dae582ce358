-- Test data of one instrument (dp prefix XSHOO): its raw and product tables, their description,
-- a few files, their QC datasets and the provenance of the master calibrations.
CREATE TABLE xshoo_raw (dp_id VARCHAR(64) PRIMARY KEY, mjd_obs DOUBLE, tpl_start VARCHAR(32),
    dpr_catg VARCHAR(16), dpr_type VARCHAR(16), ins_mode VARCHAR(8), exptime DOUBLE);
CREATE TABLE xshoo_prod (dp_id VARCHAR(64) PRIMARY KEY, mjd_obs DOUBLE, tpl_start VARCHAR(32),
    pro_catg VARCHAR(16), ins_mode VARCHAR(8), virtual BIT DEFAULT 0 NOT NULL, certified BIT DEFAULT 0 NOT NULL);

INSERT INTO meta_tables VALUES ('XSHOO', 'xshoo_raw', 'RAW'), ('XSHOO', 'xshoo_prod', 'PRODUCT');
INSERT INTO meta_columns VALUES
    ('xshoo_raw', 'dp_id', 'varchar', 64, 'DP.ID'), ('xshoo_raw', 'mjd_obs', 'double', 8, 'MJD-OBS'),
    ('xshoo_raw', 'tpl_start', 'varchar', 32, 'TPL.START'), ('xshoo_raw', 'dpr_catg', 'varchar', 16, 'DPR.CATG'),
    ('xshoo_raw', 'dpr_type', 'varchar', 16, 'DPR.TYPE'), ('xshoo_raw', 'ins_mode', 'varchar', 8, 'INS.MODE'),
    ('xshoo_raw', 'exptime', 'double', 8, 'EXPTIME'),
    ('xshoo_prod', 'dp_id', 'varchar', 64, 'DP.ID'), ('xshoo_prod', 'mjd_obs', 'double', 8, 'MJD-OBS'),
    ('xshoo_prod', 'tpl_start', 'varchar', 32, 'TPL.START'), ('xshoo_prod', 'pro_catg', 'varchar', 16, 'PRO.CATG'),
    ('xshoo_prod', 'ins_mode', 'varchar', 8, 'INS.MODE'), ('xshoo_prod', 'certified', 'bit', 1, '_CERTIFIED');

-- three biases and a flat, two science files of one dataset (SLIT), one in IFU, one after the rules
INSERT INTO xshoo_raw VALUES
    ('XSHOO.2012-03-01T10:00:00.000', 55987.41667, '2012-03-01T10:00:00', 'CALIB', 'BIAS', 'SLIT', 0),
    ('XSHOO.2012-03-01T10:01:00.000', 55987.41736, '2012-03-01T10:00:00', 'CALIB', 'BIAS', 'SLIT', 0),
    ('XSHOO.2012-03-01T10:02:00.000', 55987.41806, '2012-03-01T10:00:00', 'CALIB', 'BIAS', 'SLIT', 0),
    ('XSHOO.2012-03-02T12:00:00.000', 55988.5, '2012-03-02T12:00:00', 'CALIB', 'FLAT', 'SLIT', 5),
    ('XSHOO.2012-03-04T05:06:07.890', 55990.21259, '2012-03-04T05:06:00', 'SCIENCE', 'OBJECT', 'SLIT', 600),
    ('XSHOO.2012-03-04T05:16:07.890', 55990.21953, '2012-03-04T05:06:00', 'SCIENCE', 'OBJECT', 'SLIT', 600),
    ('XSHOO.2012-03-05T01:00:00.000', 55991.04167, '2012-03-05T01:00:00', 'SCIENCE', 'OBJECT', 'IFU', 600),
    ('XSHOO.2012-06-20T01:00:00.000', 56098.04167, '2012-06-20T01:00:00', 'SCIENCE', 'OBJECT', 'SLIT', 600);

-- certified master calibrations, an older one, and a nearer one that is not certified
INSERT INTO xshoo_prod (dp_id, mjd_obs, tpl_start, pro_catg, ins_mode, certified) VALUES
    ('XSHOO.2012-03-01T12:00:00.000', 55987.5, '2012-03-01T10:00:00', 'MASTER_BIAS', 'SLIT', 1),
    ('XSHOO.2012-02-01T12:00:00.000', 55958.5, '2012-02-01T10:00:00', 'MASTER_BIAS', 'SLIT', 1),
    ('XSHOO.2012-03-03T12:00:00.000', 55989.5, '2012-03-03T10:00:00', 'MASTER_BIAS', 'SLIT', 0),
    ('XSHOO.2012-03-02T13:00:00.000', 55988.54167, '2012-03-02T12:00:00', 'MASTER_FLAT', 'SLIT', 1);

INSERT INTO qc_files (dp_id, group_id, origfile) VALUES
    ('XSHOO.2012-03-04T05:06:07.890', 'DS1', 'XSHOO_SCI_0001.fits'),
    ('XSHOO.2012-03-04T05:16:07.890', 'DS1', 'XSHOO_SCI_0002.fits'),
    ('XSHOO.2012-03-01T12:00:00.000', 'MB1', 'XSHOO_MBIAS_0001.fits'),
    ('XSHOO.2012-03-02T13:00:00.000', 'MF1', 'XSHOO_MFLAT_0001.fits');
INSERT INTO qc_provenance VALUES
    ('XSHOO.2012-03-01T12:00:00.000', 'XSHOO.2012-03-01T10:00:00.000'),
    ('XSHOO.2012-03-01T12:00:00.000', 'XSHOO.2012-03-01T10:01:00.000'),
    ('XSHOO.2012-03-01T12:00:00.000', 'XSHOO.2012-03-01T10:02:00.000'),
    ('XSHOO.2012-03-02T13:00:00.000', 'XSHOO.2012-03-02T12:00:00.000');
INSERT INTO ngas_files VALUES
    ('XSHOO.2012-03-01T12:00:00.000', '/ngas/2012-03-01/1/XSHOO.2012-03-01T12:00:00.000.fits', 1000, 1, '2012-03-02 00:00:00'),
    ('XSHOO.2012-03-01T12:00:00.000', '/ngas/2012-03-05/2/XSHOO.2012-03-01T12:00:00.000.fits', 1200, 2, '2012-03-06 00:00:00'),
    ('XSHOO.2012-03-04T05:16:07.890', '/ngas/2012-03-04/1/XSHOO.2012-03-04T05:16:07.890.fits', 5000, 1, '2012-03-05 00:00:00');
