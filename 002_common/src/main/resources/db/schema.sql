-- 原生 SQL（kd.bos.db.DB）所查的表：收票的发票主表及升级服务用到的表。只含 SQL 用到的列。
create table t_rim_invoice (
    fid bigint primary key,
    fserial_no varchar(64),
    forg_id bigint,
    finvoice_type bigint,
    finvoice_date timestamp,
    fcreatetime timestamp,
    fdelete varchar(1),
    fexpense_status varchar(4),
    finvoice_status varchar(4),
    fcheck_status varchar(4),
    foriginal_state varchar(4),
    fauthenticate_flag varchar(4),
    finvoice_amount decimal(23, 10),
    ftotal_tax_amount decimal(23, 10),
    ftotal_amount decimal(23, 10)
);
create table t_rim_invoice_a (fid bigint primary key);
create table t_rim_down_init (
    fid bigint primary key,
    fnumber varchar(64),
    fname varchar(255),
    ftax_no varchar(64),
    ftax_name varchar(255),
    forg bigint
);
create table t_rim_down_init_userorg (
    fentryid bigint primary key,
    fid bigint,
    fseq int,
    ftaxpayer_org bigint,
    ftaxpayer_tax_no varchar(64),
    ftaxpayer_name varchar(255)
);
create table t_rim_verify (fid bigint primary key, fblack_list varchar(4000), fsensitive_word varchar(4000));
create table t_bdm_blacklist_config (
    fid bigint primary key,
    fname varchar(255),
    fcreatetime timestamp,
    fmodifytime timestamp,
    fenable varchar(1),
    fmasterid bigint,
    fstatus varchar(1),
    fcreatorid bigint
);
create table t_bdm_sensitive_wordlist (
    fid bigint primary key,
    fname varchar(255),
    fcreatetime timestamp,
    fmodifytime timestamp,
    fenable varchar(1),
    fmasterid bigint,
    fstatus varchar(1),
    fcreatorid bigint
);
create table t_bas_filepathmapping (ffileid varchar(255) primary key, fpath varchar(1024));
