-- The fixed tables of the CalSelector database. The instrument tables (IST) are created by
-- whoever loads an instrument's data, and are described in meta_tables and meta_columns.

-- OCA rule sets, one per dp prefix and validity interval (bookkeeping..oca_rules)
CREATE TABLE oca_rules (
    dp_prefix VARCHAR(10) NOT NULL,
    rules CLOB NOT NULL,
    rule_start DATETIME NOT NULL,
    rule_stop DATETIME NOT NULL,
    filename VARCHAR(255),
    description VARCHAR(255),
    version VARCHAR(64),
    ingestion_time DATETIME,
    mode VARCHAR(16)
);

-- Archived files, one row per version of a file (ngas..ngas_files)
CREATE TABLE ngas_files (
    file_id VARCHAR(64) NOT NULL,
    file_name VARCHAR(255) NOT NULL,
    file_size BIGINT NOT NULL,
    file_version INT NOT NULL,
    ingestion_date DATETIME NOT NULL
);

-- The instrument tables: instrume holds the dp prefix, category is RAW or PRODUCT
CREATE TABLE meta_tables (
    instrume VARCHAR(10) NOT NULL,
    name VARCHAR(64) NOT NULL,
    category VARCHAR(10) NOT NULL
);

-- The columns of the instrument tables and the keywords they hold
CREATE TABLE meta_columns (
    tname VARCHAR(64) NOT NULL,
    name VARCHAR(64) NOT NULL,
    type VARCHAR(32),
    length INT,
    keyword VARCHAR(80) NOT NULL
);

-- QC files: the dataset (group) of each file, its original name and its certified flag
CREATE TABLE qc_files (
    dp_id VARCHAR(64) NOT NULL PRIMARY KEY,
    group_id VARCHAR(64),
    origfile VARCHAR(255),
    certified BIT DEFAULT 0 NOT NULL
);

-- Provenance of products: the input files of each product
CREATE TABLE qc_provenance (
    product_dp_id VARCHAR(64) NOT NULL,
    input_dp_id VARCHAR(64) NOT NULL
);
