-- Atom database, version 1 (Derby). Params.createDatabase() runs this script on an empty
-- database; DatabaseVersion.checkVersion() then adds the tables and columns of versions 2 to 4.
-- IDs are given out by IDGenerator; 0 in an ...ID column means none. Flags are 'T' or 'F'.

CREATE TABLE tblDatabaseVersion (ID SMALLINT NOT NULL, Version INTEGER, PRIMARY KEY (ID));

INSERT INTO tblDatabaseVersion (ID, Version) VALUES (1, 1);

CREATE TABLE tblContact (ID INTEGER NOT NULL, ContactTypeID INTEGER,
  Salutation VARCHAR(50), Forenames VARCHAR(100), Surname VARCHAR(100), JobTitle VARCHAR(100),
  CompanyOrganisationName VARCHAR(200), Department VARCHAR(100), BusinessAddressID INTEGER,
  BusinessPhoneNumber VARCHAR(50), BusinessPhoneNumber2 VARCHAR(50), BusinessFaxNumber VARCHAR(50),
  BusinessEmailAddress VARCHAR(200), BusinessEmailAddress2 VARCHAR(200), BusinessWebsiteURL VARCHAR(250),
  HomeAddressID INTEGER, HomePhoneNumber VARCHAR(50), MobileNumber VARCHAR(50),
  HomeEmailAddress VARCHAR(200), CompanyBusinessActivityID INTEGER, ContactKeywords VARCHAR(4000),
  ContactNotes CLOB, PRIMARY KEY (ID));

CREATE TABLE tblAddress (ID INTEGER NOT NULL, Line1 VARCHAR(100), Line2 VARCHAR(100),
  Line3 VARCHAR(100), Town VARCHAR(100), County VARCHAR(100), Postcode VARCHAR(20),
  Country VARCHAR(100), PRIMARY KEY (ID));

CREATE TABLE tblContactType (ID INTEGER NOT NULL, Name VARCHAR(100), PRIMARY KEY (ID));

CREATE TABLE tblCompanyBusinessActivity (ID INTEGER NOT NULL, Name VARCHAR(250), PRIMARY KEY (ID));

-- ContactType: 1 email, 2 letter, 6 SMS (Params.contactTypes); MadeOrReceived: 1 made, 2 received.
-- The ID counts per contact.
CREATE TABLE tblContactHistory (ContactID INTEGER NOT NULL, ID INTEGER NOT NULL,
  ContactDateTime TIMESTAMP, ContactType SMALLINT, MadeOrReceived SMALLINT, UserID VARCHAR(10),
  ContactNotes CLOB, EmailID INTEGER, LetterID INTEGER, Filename VARCHAR(500),
  PRIMARY KEY (ContactID, ID));

-- The code cuts the address lists and the subject to 200 characters.
CREATE TABLE tblEmail (ID INTEGER NOT NULL, FromList VARCHAR(200), ToList VARCHAR(200),
  CCList VARCHAR(200), BCCList VARCHAR(200), Subject VARCHAR(200), SentReceivedDate TIMESTAMP,
  MessageContentType VARCHAR(100), Attachments VARCHAR(1), Importance SMALLINT, MessageText CLOB,
  PRIMARY KEY (ID));

CREATE TABLE tblEmailAttachment (EmailID INTEGER NOT NULL, AttachmentID INTEGER NOT NULL,
  Filename VARCHAR(500), PRIMARY KEY (EmailID, AttachmentID));

CREATE TABLE tblLetter (ID INTEGER NOT NULL, LetterText CLOB, PRIMARY KEY (ID));

CREATE TABLE tblStandardLetter (ID INTEGER NOT NULL, Name VARCHAR(100), LetterText CLOB,
  PRIMARY KEY (ID));

CREATE TABLE tblTask (ID INTEGER NOT NULL, ContactID INTEGER, TaskType SMALLINT, TaskDate DATE,
  TaskTime TIMESTAMP, TaskDuration INTEGER, UserID VARCHAR(10), Reminder VARCHAR(1),
  ReminderValue INTEGER, ReminderDateTime TIMESTAMP, ReminderDismissed VARCHAR(1),
  Closed VARCHAR(1), Notes CLOB, PRIMARY KEY (ID));

-- Users, user types and what each type may use. The user SYSTEM is not a row: it has every right.
CREATE TABLE tblUser (UserID VARCHAR(10) NOT NULL, UserName VARCHAR(50), Password VARCHAR(100),
  UserTypeID INTEGER, PRIMARY KEY (UserID));

CREATE TABLE tblUserType (ID INTEGER NOT NULL, Name VARCHAR(50), PRIMARY KEY (ID));

CREATE TABLE tblMenuAccess (UserTypeID INTEGER, MenuName VARCHAR(50), MenuItemName VARCHAR(100));

-- Accelerator is a KeyStroke string such as "ctrl shift pressed K".
CREATE TABLE tblMenuAccelerator (MenuName VARCHAR(50), MenuItemName VARCHAR(100),
  Accelerator VARCHAR(50));

CREATE TABLE tblLoggedOnUser (UserID VARCHAR(10), LogonDateTime TIMESTAMP);
