-- Stand-in schema of the game server's tables that the stubs and CheckIpAndHwid read.
-- The script makes its own votes table.
CREATE TABLE IF NOT EXISTS characters (
	obj_Id INT NOT NULL PRIMARY KEY,
	char_name VARCHAR(35) NOT NULL,
	account_name VARCHAR(45),
	online TINYINT NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS accounts (
	login VARCHAR(45) NOT NULL PRIMARY KEY,
	lastIP VARCHAR(45),
	lastHWID VARCHAR(64)
);
CREATE TABLE IF NOT EXISTS items_delayed (
	payment_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	owner_id INT NOT NULL,
	item_id INT NOT NULL,
	count INT NOT NULL,
	description VARCHAR(255)
);
