-- City 11 (昆明): one table per POI type, its sub-types and their map, and the regions.
CREATE TABLE Region (id INTEGER PRIMARY KEY, name TEXT NOT NULL);
INSERT INTO Region VALUES (1, '五华区'), (2, '盘龙区'), (3, '西山区');

CREATE TABLE Site (id INTEGER PRIMARY KEY, name TEXT, la REAL, lo REAL, grade REAL, commentcount INTEGER, lowercost REAL, highercost REAL, currency TEXT, flag TEXT NOT NULL, region INTEGER);
INSERT INTO Site VALUES
 (1101, '翠湖公园^|^Green Lake Park', 25.0480, 102.7040, 4.5, 12, -1, 0, '元', '00000001', 1),
 (1102, '圆通寺^|^Yuantong Temple', 25.0550, 102.7150, 4.0, 3, 6, 6, '元', '00100000', 2),
 (1103, '西山龙门', 24.9580, 102.6270, 4.8, 5, 40, 80, '元', '00000000', 3);
CREATE TABLE SiteType (id INTEGER PRIMARY KEY, name TEXT);
INSERT INTO SiteType VALUES (1, '公园'), (2, '寺庙'), (3, '自然风光');
CREATE TABLE SiteTypeMap (site INTEGER, type INTEGER);
INSERT INTO SiteTypeMap VALUES (1101, 1), (1101, 3), (1102, 2), (1103, 3);

CREATE TABLE Restaurant (id INTEGER PRIMARY KEY, name TEXT, la REAL, lo REAL, grade REAL, commentcount INTEGER, lowercost REAL, highercost REAL, currency TEXT, flag TEXT NOT NULL, region INTEGER);
INSERT INTO Restaurant VALUES
 (1101, '过桥米线老店', 25.0420, 102.7100, 4.2, 8, 25, 40, '元', '00100001', 1),
 (1102, '汽锅鸡馆', 25.0380, 102.7200, 4.0, 2, 60, 100, '元', '00000000', 2),
 (1103, '野生菌火锅', 24.9900, 102.6800, 3.8, 1, 80, 150, '元', '00000000', 3);
CREATE TABLE RestaurantType (id INTEGER PRIMARY KEY, name TEXT);
INSERT INTO RestaurantType VALUES (1, '云南菜'), (2, '小吃'), (3, '火锅');
CREATE TABLE RestaurantTypeMap (restaurant INTEGER, type INTEGER);
INSERT INTO RestaurantTypeMap VALUES (1101, 2), (1102, 1), (1103, 1), (1103, 3);

CREATE TABLE Hotel (id INTEGER PRIMARY KEY, name TEXT, la REAL, lo REAL, grade REAL, commentcount INTEGER, lowercost REAL, highercost REAL, currency TEXT, flag TEXT NOT NULL, region INTEGER);
INSERT INTO Hotel VALUES
 (1101, '翠湖宾馆', 25.0470, 102.7060, 4.6, 6, 480, 900, '元', '00000001', 1),
 (1102, '滇池湖畔酒店', 24.9700, 102.6600, 4.1, 2, 350, 600, '元', '00100000', 3),
 (1103, '青年旅舍^|^Youth Hostel', 25.0400, 102.7180, 3.9, 4, 50, 120, '元', '00000000', 2);
CREATE TABLE HotelType (id INTEGER PRIMARY KEY, name TEXT);
INSERT INTO HotelType VALUES (1, '星级酒店'), (2, '度假酒店'), (3, '青年旅舍');
CREATE TABLE HotelTypeMap (hotel INTEGER, type INTEGER);
INSERT INTO HotelTypeMap VALUES (1101, 1), (1102, 2), (1103, 3);

CREATE TABLE Shopping (id INTEGER PRIMARY KEY, name TEXT, la REAL, lo REAL, grade REAL, commentcount INTEGER, lowercost REAL, highercost REAL, currency TEXT, flag TEXT NOT NULL, region INTEGER);
INSERT INTO Shopping VALUES
 (1101, '南屏步行街', 25.0390, 102.7080, 4.0, 3, 0, 0, '元', '00100000', 1),
 (1102, '花鸟市场', 25.0410, 102.7050, 4.3, 5, 0, 0, '元', '00000001', 1),
 (1103, '斗南花卉市场', 24.9000, 102.7900, 4.4, 2, 0, 0, '元', '00000000', 2);
CREATE TABLE ShoppingType (id INTEGER PRIMARY KEY, name TEXT);
INSERT INTO ShoppingType VALUES (1, '步行街'), (2, '市场'), (3, '鲜花');
CREATE TABLE ShoppingTypeMap (shopping INTEGER, type INTEGER);
INSERT INTO ShoppingTypeMap VALUES (1101, 1), (1102, 2), (1103, 2), (1103, 3);

CREATE TABLE Fun (id INTEGER PRIMARY KEY, name TEXT, la REAL, lo REAL, grade REAL, commentcount INTEGER, lowercost REAL, highercost REAL, currency TEXT, flag TEXT NOT NULL, region INTEGER);
INSERT INTO Fun VALUES
 (1101, '云南民族村', 24.9760, 102.6640, 4.2, 7, 90, 90, '元', '00000001', 3),
 (1102, '海埂大坝', 24.9650, 102.6580, 4.0, 1, -1, 0, '元', '00000000', 3),
 (1103, '昆都酒吧街', 25.0430, 102.6990, 3.7, 2, 50, 200, '元', '00100000', 1);
CREATE TABLE FunType (id INTEGER PRIMARY KEY, name TEXT);
INSERT INTO FunType VALUES (1, '主题公园'), (2, '户外'), (3, '酒吧');
CREATE TABLE FunTypeMap (fun INTEGER, type INTEGER);
INSERT INTO FunTypeMap VALUES (1101, 1), (1102, 2), (1103, 3);
