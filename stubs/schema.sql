-- Stand-in schema of the shop's database: the four tables the app reads and writes, with the columns its SQL names.
CREATE TABLE toolSysLicencja (NazwaMod NVARCHAR(50), NrLicencji NVARCHAR(50));
CREATE TABLE ewKartoteki (JK NVARCHAR(10), Grupa NVARCHAR(50), Symbol NVARCHAR(50), KodKresk NVARCHAR(50), Opis NVARCHAR(200), JM NVARCHAR(10), Ilosc INT);
CREATE TABLE ewInwWykaz (ID INT IDENTITY PRIMARY KEY, JK NVARCHAR(10), NrInw NVARCHAR(50), DataInw DATETIME);
CREATE TABLE ewInwSpis (ID_ewInwWykaz INT, Lp INT, Grupa NVARCHAR(50), Symbol NVARCHAR(50), KodKresk NVARCHAR(50), Ilosc INT, Uzytkownik NVARCHAR(50), Aktualizacja DATETIME);
