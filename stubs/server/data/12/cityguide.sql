-- City 12 (大理): one table per POI type, its sub-types and their map, and the regions.
CREATE TABLE Region (id INTEGER PRIMARY KEY, name TEXT NOT NULL);
INSERT INTO Region VALUES (1, '大理古城'), (2, '下关'), (3, '洱海东岸');

CREATE TABLE Site (id INTEGER PRIMARY KEY, name TEXT, la REAL, lo REAL, grade REAL, commentcount INTEGER, lowercost REAL, highercost REAL, currency TEXT, flag TEXT NOT NULL, region INTEGER);
INSERT INTO Site VALUES
 (1201, '崇圣寺三塔^|^Three Pagodas', 25.7080, 100.1470, 4.7, 9, 121, 121, '元', '00000001', 1),
 (1202, '洱海公园', 25.6100, 100.2500, 4.1, 2, -1, 0, '元', '00000000', 2);
CREATE TABLE SiteType (id INTEGER PRIMARY KEY, name TEXT);
INSERT INTO SiteType VALUES (1, '古迹'), (2, '公园');
CREATE TABLE SiteTypeMap (site INTEGER, type INTEGER);
INSERT INTO SiteTypeMap VALUES (1201, 1), (1202, 2);

CREATE TABLE Restaurant (id INTEGER PRIMARY KEY, name TEXT, la REAL, lo REAL, grade REAL, commentcount INTEGER, lowercost REAL, highercost REAL, currency TEXT, flag TEXT NOT NULL, region INTEGER);
INSERT INTO Restaurant VALUES
 (1201, '三道茶馆', 25.6950, 100.1620, 4.3, 4, 30, 50, '元', '00100001', 1),
 (1202, '酸辣鱼小馆', 25.7010, 100.2100, 4.0, 3, 45, 80, '元', '00000000', 3);
CREATE TABLE RestaurantType (id INTEGER PRIMARY KEY, name TEXT);
INSERT INTO RestaurantType VALUES (1, '白族菜'), (2, '茶馆');
CREATE TABLE RestaurantTypeMap (restaurant INTEGER, type INTEGER);
INSERT INTO RestaurantTypeMap VALUES (1201, 2), (1202, 1);

CREATE TABLE Hotel (id INTEGER PRIMARY KEY, name TEXT, la REAL, lo REAL, grade REAL, commentcount INTEGER, lowercost REAL, highercost REAL, currency TEXT, flag TEXT NOT NULL, region INTEGER);
INSERT INTO Hotel VALUES
 (1201, '古城客栈', 25.6930, 100.1600, 4.4, 5, 150, 300, '元', '00000001', 1),
 (1202, '洱海边民宿', 25.7200, 100.2300, 4.2, 1, 260, 500, '元', '00100000', 3);
CREATE TABLE HotelType (id INTEGER PRIMARY KEY, name TEXT);
INSERT INTO HotelType VALUES (1, '客栈'), (2, '民宿');
CREATE TABLE HotelTypeMap (hotel INTEGER, type INTEGER);
INSERT INTO HotelTypeMap VALUES (1201, 1), (1202, 2);

CREATE TABLE Shopping (id INTEGER PRIMARY KEY, name TEXT, la REAL, lo REAL, grade REAL, commentcount INTEGER, lowercost REAL, highercost REAL, currency TEXT, flag TEXT NOT NULL, region INTEGER);
INSERT INTO Shopping VALUES
 (1201, '复兴路', 25.6940, 100.1610, 4.0, 2, 0, 0, '元', '00000000', 1),
 (1202, '扎染作坊', 25.7900, 100.1300, 4.5, 3, 0, 0, '元', '00100001', 2);
CREATE TABLE ShoppingType (id INTEGER PRIMARY KEY, name TEXT);
INSERT INTO ShoppingType VALUES (1, '步行街'), (2, '手工艺');
CREATE TABLE ShoppingTypeMap (shopping INTEGER, type INTEGER);
INSERT INTO ShoppingTypeMap VALUES (1201, 1), (1202, 2);

CREATE TABLE Fun (id INTEGER PRIMARY KEY, name TEXT, la REAL, lo REAL, grade REAL, commentcount INTEGER, lowercost REAL, highercost REAL, currency TEXT, flag TEXT NOT NULL, region INTEGER);
INSERT INTO Fun VALUES
 (1201, '洋人街', 25.6960, 100.1590, 3.9, 6, 0, 0, '元', '00000000', 1),
 (1202, '苍山索道', 25.6900, 100.1300, 4.6, 2, 150, 150, '元', '00000001', 2);
CREATE TABLE FunType (id INTEGER PRIMARY KEY, name TEXT);
INSERT INTO FunType VALUES (1, '夜生活'), (2, '户外');
CREATE TABLE FunTypeMap (fun INTEGER, type INTEGER);
INSERT INTO FunTypeMap VALUES (1201, 1), (1202, 2);
