-- Schema of the product's SQL tables (H2), with the columns that the SQL uses.

CREATE TABLE IF NOT EXISTS t_fa_asset_finentry (fentryid BIGINT, ffincardid BIGINT);
CREATE TABLE IF NOT EXISTS t_fa_inventory_record (fid BIGINT PRIMARY KEY, frealcardid BIGINT, finventorystate VARCHAR(1), finventoryway VARCHAR(1), finventoryquantity DECIMAL(23,10), finventorytime TIMESTAMP, fdifference DECIMAL(23,10), fbookquantity DECIMAL(23,10), freason VARCHAR(255), finventoryuser BIGINT, fscanuserid BIGINT, fscantime TIMESTAMP, finventorytaskid BIGINT, fheadusepersonid BIGINT, finventschemeentryid BIGINT);
CREATE TABLE IF NOT EXISTS t_fa_invent_taskrule_chk (fdetailid BIGINT, fbasedataid BIGINT);
CREATE TABLE IF NOT EXISTS t_fa_showeg (fid BIGINT PRIMARY KEY, fshoweg VARCHAR(1), fuserid BIGINT);
CREATE TABLE IF NOT EXISTS t_fa_asset_apply (fid BIGINT PRIMARY KEY, fbillstatus VARCHAR(1), fapplyusername BIGINT);
CREATE TABLE IF NOT EXISTS t_fa_apply_asseet_detail (fid BIGINT, fnumber DECIMAL(23,10));
CREATE TABLE IF NOT EXISTS t_fa_assettransfer (fid BIGINT PRIMARY KEY, fsenderid BIGINT, fbizstatus VARCHAR(10), fbillstatus VARCHAR(1));
CREATE TABLE IF NOT EXISTS t_fa_assettransfer_entry (fid BIGINT, frealcardid BIGINT, famount DECIMAL(23,10));
CREATE TABLE IF NOT EXISTS t_fa_assetdrawback (fid BIGINT PRIMARY KEY, fapplierid BIGINT, fbizstatus VARCHAR(10), fbillstatus VARCHAR(1));
CREATE TABLE IF NOT EXISTS t_fa_assetdrawback_entry (fid BIGINT, frealcardid BIGINT, famount DECIMAL(23,10));
CREATE TABLE IF NOT EXISTS t_fa_apply_repair (fid BIGINT PRIMARY KEY, fbillstatus VARCHAR(1));
CREATE TABLE IF NOT EXISTS t_fa_apply_repair_entry (fid BIGINT, frealcardid BIGINT, fassetqty DECIMAL(23,10));
CREATE TABLE IF NOT EXISTS t_fa_card_real (fid BIGINT PRIMARY KEY, fheadusepersonid BIGINT);
CREATE TABLE IF NOT EXISTS t_fa_invent_taskrule (fdetailid BIGINT PRIMARY KEY, finventschemeid BIGINT, fentrystatus VARCHAR(1));
CREATE TABLE IF NOT EXISTS t_fa_inventory_entrust (fid BIGINT PRIMARY KEY, finventoryrecordid BIGINT, fconsigneeid BIGINT, finventschemeentryid BIGINT);
CREATE TABLE IF NOT EXISTS t_fa_inventscheme (fid BIGINT PRIMARY KEY, fbillstate VARCHAR(1));
CREATE TABLE IF NOT EXISTS t_bd_accountbooks (fid BIGINT PRIMARY KEY, forgid BIGINT, faccounttableid BIGINT);
CREATE TABLE IF NOT EXISTS t_bd_assetbookentry (fid BIGINT, fbasedataid BIGINT);
