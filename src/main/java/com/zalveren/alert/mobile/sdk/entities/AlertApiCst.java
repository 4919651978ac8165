/*
 * Groups the SDK's shared int constants: object codes, attribute codes, flag bits, masks, states,
 * action values and error codes. Fields of an interface are implicitly public static final, so
 * each of these is a compile-time constant that is inlined into the classes that use it, and
 * changing a value here takes effect only once those classes are recompiled. Callers combine flags
 * with bitwise OR and read them back with AND against the masks. Several names share one value, so
 * a switch cannot list two such names as case labels.
 */
package com.zalveren.alert.mobile.sdk.entities;

/**
 * Alert MobileAPI Constants
 */
public interface AlertApiCst {

    //Priority flag setting
    int TAG_FLAG_SETMASK = 0x00010000; //to be combine with a 16bit value
    /**
     * Like TAG_FLAG_SETMASK, this bit lies above the low 16 bits, so OR-ing it with a 16-bit value
     * leaves that value intact, and TAG_FLAG_USERMASKID gets it back: 0x00010000 | 0x0005 =
     * 0x00010005, and 0x00010005 & 0x0000FFFF = 5.
     */
    int TAG_FLAG_ADDACTION = 0x00020000;
    //Priority flag getting
    int TAG_FLAG_USERMASKID = 0x0000FFFF;

    //Alarm states
    int ALARM_ACTIVE = 1;
    /**
     * With ALARM_ACTIVE these are the distinct powers of two 1, 2, 4 and 8, so states can be OR-ed
     * into one value and tested with AND: 1 | 8 = 9, 9 & ALARM_NOACK = 8, and 9 & ALARM_NOTACK =
     * 0.
     */
    int ALARM_NOTACK = 2;
    int ALARM_NOSET = 4;
    int ALARM_NOACK = 8;

    //Call group types
    int CALLGROUP_FLAG_INDEX = 0x00010000;
    /**
     * Each call group flag is its own bit between 0x00010000 and 0x00080000, so flags can be OR-ed
     * together without touching the low 16 bits that ID_MASK keeps.
     */
    int CALLGROUP_FLAG_RELIEF = 0x00020000;
    int CALLGROUP_FLAG_ONLYONE = 0x00040000;
    int CALLGROUP_FLAG_USER = 0x00080000;

    //Event Log type
    int EVENTLOG_FLAG_REVERSE = 0x00010000;

    //Team type
    int TEAM_FLAG_RELIEF = 0x00010000;
    int TEAM_FLAG_ONLYONE = 0x00020000;

    //Use filter on get object functions
    int OBJECT_TAG = 0x00000000;
    /**
     * Every object code below has zero in its low 16 bits, so a value from 0 to 0xFFFF can be
     * OR-ed into it without overlap.
     */
    int OBJECT_USER = 0x20000000;
    int OBJECT_TEAM = 0x60000000;
    int OBJECT_CALLGROUP = 0x30000000;
    int OBJECT_USERSTATUS = 0x20800000;
    /**
     * Codes of 0x80000000 and above are negative as Java ints. Use >>> instead of >> to read their
     * top digit: OBJECT_HISTO >> 28 is -8, while OBJECT_HISTO >>> 28 is 8.
     */
    int OBJECT_HOLIDAY = 0xE0800000;
    int OBJECT_PROGCALL = 0xC0000000;
    int OBJECT_SCHEDULE = 0xE0000000;
    int OBJECT_EVENTSCHEDULE = 0xB0000000;
    int OBJECT_SERVER = 0xA0000000;
    int OBJECT_ALARMGROUP = 0x40000000;
    int OBJECT_ALARM = 0x10000000;
    int OBJECT_EVENTLOG = 0x70000000;
    int OBJECT_DRIVER = 0x50000000;
    int OBJECT_SYSTEM = 0xF0000000;
    int OBJECT_HISTO = 0x80000000;
    int OBJECT_LOGBOOK = 0x90000000;
    int OBJECT_LANGMAP = 0xD0000000;
    int OBJECT_DATASERVER = 0xA0800000;
    /**
     * Has the same value as OBJECT_SYSTEM and keeps only the top hex digit: 0x28010000 &
     * 0xF0000000 = 0x20000000 = OBJECT_USER. Because OBJECT_USERSTATUS, OBJECT_HOLIDAY and
     * OBJECT_DATASERVER differ from OBJECT_USER, OBJECT_SCHEDULE and OBJECT_SERVER only in
     * 0x00800000, this mask alone cannot tell those pairs apart.
     */
    int OBJECT_TYPE = 0xF0000000;

    //Useful Masks
    int ID_MASK = 0x0000FFFF;
    /**
     * Keeps the two low bits: 0x22 & 0x3 = 2, which is TAG_TYP_ALARM.
     */
    int TAG_TYP_MASK = 0x00000003;

    //Tag
    int TAG_ID = OBJECT_TAG;
    int TAG_STATE = 0x00010000;
    int TAG_TYPE = 0x00030000;
    // Tag Type flag values
    int TAG_TYP_VARIABLE = 0x00000000; //set the tag as a variable tag
    int TAG_TYP_EVENT = 0x00000001; //set the tag as an event tag
    int TAG_TYP_ALARM = 0x00000002; //set the tag as an Alarm-tag
    /**
     * Numerically equals TAG_TYP_EVENT | TAG_TYP_ALARM, since 1 | 2 = 3.
     */
    int TAG_TYP_ACKEVENT = 0x00000003;  //set the tag as both an Event-tag and an Alarm-tag
    /**
     * The type flags from here on lie outside TAG_TYP_MASK, so OR-ing them onto a base type such
     * as TAG_TYP_ALARM does not change what the mask returns.
     */
    int TAG_TYP_PULSED = 0x00000010; //set the alarm tag in pulsed mode
    int TAG_TYP_TOCALL = 0x00000020; //set/check the alarm tag as a tocall-tag
    int TAG_TYP_NOTLOCKABLE = 0x00000040; //set/check the alarm tag as not lockable
    int TAG_TYP_MEDNOTIFY = 0x00000080; //set/check the alarm tag as not to be forced notification
    int TAG_TYP_NOADVISE = 0x00000100; //set/check the alarm tag as a no advise tag
    int TAG_TYP_REQUEST = 0x00000200; //set/check the alarm tag as a request tag
    /**
     * Every tag attribute code has top hex digit 0, so & OBJECT_TYPE gives 0, which is OBJECT_TAG.
     */
    int TAG_ALARMGROUPID = 0x00080000;
    int TAG_DELAY = 0x000E0000;
    int TAG_PRIO = 0x00070000;
    int TAG_REF = 0x00050000;
    int TAG_AUTOACK = 0x002E0000;
    int TAG_ALARMGROUP = 0x08080000;
    int TAG_CALLGROUP = 0x08090000;
    int TAG_CALLRST = 0x00250000;
    int TAG_CALLACK = 0x00260000;
    int TAG_MASKUSER = 0x00140000;
    int TAG_MASKUSERID = 0x00130000;
    int TAG_MASKTAG = 0x00170000;
    int TAG_MASKTAGID = 0x00160000;
    int TAG_POLLING = 0x00330000;
    int TAG_SETLINK = 0x00290000;
    int TAG_CALLGROUPID = 0x00090000;
    int TAG_CALLGROUPRESET = 0x08280000;
    int TAG_MESSAGE = 0x080A0000;
    int TAG_MESSAGERST = 0x081C0000;
    int TAG_MESSAGEFORMAT = 0x080B0000;
    int TAG_MESSAGEFORMATRST = 0x081D0000;
    int TAG_AUDIOFILE = 0x080C0000;
    int TAG_AUDIOFILERST = 0x081E0000;
    int TAG_TEXTFILE = 0x080D0000;
    int TAG_TEXTFILERST = 0x081F0000;
    int TAG_CALLGROUPACK = 0x081B0000;
    int TAG_CALLGROUPIDACK = 0x001A0000;
    int TAG_CALLGROUPIDRESET = 0x00280000;
    int TAG_MESSAGEACK = 0x08200000;
    int TAG_MESSAGEFORMATACK = 0x08210000;
    int TAG_AUDIOFILEACK = 0x08220000;
    int TAG_TEXTFILEACK = 0x08230000;
    int TAG_ALARMMASK = 0x00120000;
    int TAG_EVENTCONDITION = 0x080F0000;
    int TAG_VALUE = 0x08020000;
    int TAG_NAME = 0x08040000;
    int TAG_ACKITEM = 0x08100000;
    int TAG_ACKVALUE = 0x08150000;
    int TAG_ACKCONDITION = 0x08110000;
    int TAG_ACTIONLIST = 0x042A0000;
    int TAG_ACTIONLISTRESET = 0x042B0000;
    int TAG_ACTIONLISTACK = 0x042C0000;
    int TAG_CODE = 0x08060000;
    int TAG_CODERST = 0x08180000;
    int TAG_CODEACK = 0x08190000;
    int TAG_SERVERNAME = 0x08240000;
    int TAG_SERVERID = 0x00240000;
    int TAG_PLANNING = 0x062D0000;
    int TAG_LASTMODIF = 0x04270000;
    int TAG_SYNTHMESSAGE = 0x08300000;
    int TAG_SYNTHMESSAGERST = 0x08310000;
    int TAG_SYNTHMESSAGEACK = 0x08320000;
    int TAG_FLAGS = 0x00800000;

    //User
    int USER_ID = OBJECT_USER;
    /**
     * Every user attribute code starts with hex digit 2, like OBJECT_USER: USER_NAME & OBJECT_TYPE
     * = 0x20000000.
     */
    int USER_NAME = 0x28010000;
    int USER_LEVEL = 0x20030000;
    int USER_LEVELNAME = 0x28030000;
    int USER_NUMBERTYPE = 0x20040000;
    int USER_NUMBER = 0x28050000;
    int USER_IDCODE = 0x200D0000;
    int USER_SUBSTITUTE = 0x200B0000;
    int USER_RELIEFNUMBER = 0x20070000;
    int USER_ACTIVENUMBER = 0x20060000;
    int USER_LANGID = 0x20100000;
    int USER_CALLSTATUS = 0x200C0000;
    int USER_CALLRST = 0x20120000;
    int USER_CALLACK = 0x20130000;
    int USER_LASTMODIF = 0x24110000;
    int USER_VIRTUAL = 0x20150000;
    int USER_SERVERID = 0x200F0000;
    int USER_CLOCKIN = 0x20160000;
    int USER_LASTCALLEDNUMBER = 0x20140000;
    int USER_LOGIN = 0x28020000;
    int USER_PASSWORD = 0x280E0000;
    int USER_REPORT = 0x280A0000;
    int USER_PLANNING = 0x28090000;
    int USER_MESSAGE = 0x28080000;
    int USER_SERVERNAME = 0x280F0000;

    /**
     * These are four separate bits (1, 2, 4, 8), so they can be OR-ed together and tested one by
     * one with AND.
     */
    int USTFLG_ALARMCALL = 0x01;
    int USTFLG_MESSAGECALL = 0x02;
    int USTFLG_REDUCEPRIO = 0x04;
    int USTFLG_RELIEFONLY = 0x08;

    //User status
    int USERSTATUS_ID = OBJECT_USERSTATUS;
    /**
     * The status codes carry 0x00800000 like OBJECT_USERSTATUS, but masking them with OBJECT_TYPE
     * alone gives OBJECT_USER.
     */
    int USERSTATUS_FLAGS = 0x20820000;
    int USERSTATUS_PRIO = 0x20830000;
    int USERSTATUS_NAME = 0x28810000;
    /**
     * This is the sign bit, Integer.MIN_VALUE, so a value that has it set is negative.
     */
    int USERSTATUS_FLAG_INDEX = 0x80000000;

    //Team
    int TEAM_ID = OBJECT_TEAM;
    /**
     * Every team attribute code starts with hex digit 6, like OBJECT_TEAM.
     */
    int TEAM_NAME = 0x68010000;
    int TEAM_COLOR = 0x60040000;
    int TEAM_CALLCYCLE = 0x60070000;
    int TEAM_FIRSTUSERNAME = 0x60080000;
    int TEAM_USERID = 0x60020000;
    int TEAM_GROUPID = 0x60060000;
    int TEAM_USERSTATUS = 0x60030000;
    int TEAM_LASTMODIF = 0x64090000;

    //System const
    int SYSTEM_STATUS = OBJECT_SYSTEM;
    int SYSTEM_ALERTSTATUS = 0xF0020000;
    int SYSTEM_REDUNDANCYSTATUS = 0xF0030000;
    int SYSTEM_COMSTATUS = 0xF0040000;
    int SYSTEM_MODEMSTATUS = 0xF0050000;
    int SYSTEM_VALIDPORT = 0xF0060000;
    int SYSTEM_CAPIPORTSTATUS = 0xF00C0000;
    int SYSTEM_PORTFAIL = 0xF0070000;
    int SYSTEM_ACTIVEPORTFAIL = 0xF0090000;
    int SYSTEM_INACTIVEPORTFAIL = 0xF00A0000;
    int SYSTEM_REMOTEPORTFAIL = 0xF0080000;
    int SYSTEM_TIME = 0xF00B0000;
    int SYSTEM_LINKSTATUS = 0xF8010000;
    /**
     * The port values 1, 2 and 3 sit in the same two bits, and CAPI equals COM | MODEM. An AND
     * test against COM is therefore non-zero for CAPI too, so compare the masked value for
     * equality instead.
     */
    int SYSTEM_PORT_FLAG_COM = 0x00010000;
    int SYSTEM_PORT_FLAG_MODEM = 0x00020000;
    int SYSTEM_PORT_FLAG_CAPI = 0x00030000;

    //Alarm
    int ALARM_TAGID = OBJECT_ALARM;
    /**
     * Every alarm attribute code starts with hex digit 1, like OBJECT_ALARM.
     */
    int ALARM_MESSAGE = 0x18080000;
    int ALARM_RECORD = 0x180A0000;
    int ALARM_INSTRUCTFILE = 0x18090000;
    int ALARM_GETEVENT = 0x180D0000;
    int ALARM_NOTIFICATIONSTATUS = 0x180B0000;
    int ALARM_NOTIFIEDGROUP = 0x180C0000;
    int ALARM_ACKUSER = 0x18070000;
    int ALARM_ACKUSERID = 0x10070000;
    int ALARM_ACKTIME = 0x18060000;
    int ALARM_ALARMTIME = 0x18040000;
    int ALARM_RESETTIME = 0x18050000;
    int ALARM_ALARMVALUE = 0x18030000;
    int ALARM_CURRENTVALUE = 0x18020000;
    int ALARM_STATE = 0x10010000;

    //CAll Group
    int CALLGROUP_ID = OBJECT_CALLGROUP;
    /**
     * Every call group attribute code starts with hex digit 3, like OBJECT_CALLGROUP.
     */
    int CALLGROUP_NAME = 0x38010000;
    int CALLGROUP_STATUS = 0x30030000;
    int CALLGROUP_PLANNING = 0x36050000;
    int CALLGROUP_HOLIDAY = 0x34090000;
    int CALLGROUP_PLNGLASTMODIF = 0x340F0000;
    int CALLGROUP_CALLSTATUS = 0x300A0000;
    int CALLGROUP_RELIEFSTATUS = 0x30100000;
    int CALLGROUP_DEROGATION = 0x30070000;
    int CALLGROUP_CALLCYCLE = 0x300D0000;
    int CALLGROUP_USERID = 0x30020000;
    int CALLGROUP_DEROGTEAMID = 0x30060000;
    int CALLGROUP_ACTIVETEAMID = 0x30040000;
    int CALLGROUP_RELIEFGROUPID = 0x300C0000;
    int CALLGROUP_SERVERID = 0x300B0000;
    int CALLGROUP_LASTMODIF = 0x340E0000;
    int CALLGROUP_PLANNINGEX = 0x36080000;
    int CALLGROUP_SERVERNAME = 0x380B0000;

    //EventLog
    int EVENTLOG_ID = OBJECT_EVENTLOG;
    /**
     * Every event log attribute code starts with hex digit 7, like OBJECT_EVENTLOG.
     */
    int EVENTLOG_EVENTLIST = 0x76020000;
    int EVENTLOG_NAME = 0x78010000;
    int EVENTLOG_EVENT = 0x74030000;

    //Driver Flag
    int DRIVER_FLAG_ALARM = 0x00020000;
    int DRIVER_FLAG_PROMESS = 0x00010000;
    /**
     * 0x00FE0000 covers the bits from 0x00020000 to 0x00800000. That includes ALARM, API, SERIAL,
     * OTHER, SMS and TCPIP, but not PROMESS, so flags & DRIVER_FLAG_SCRIPTS is non-zero whenever
     * any of those six is set.
     */
    int DRIVER_FLAG_SCRIPTS = 0x00FE0000;
    int DRIVER_FLAG_SERIAL = 0x00080000;
    int DRIVER_FLAG_SMS = 0x00200000;
    int DRIVER_FLAG_API = 0x00040000;
    int DRIVER_FLAG_TCPIP = 0x00400000;
    int DRIVER_FLAG_OTHER = 0x00100000;

    //Alarm groups flags
    int ALARM_FLAG_ALL = 0x00000000;
    /**
     * Because this value is 0, an AND test against it always yields 0, so check for it with
     * equality.
     */
    int ALARM_FLAG_ALARMGROUP = 0x00020000;
    int ALARM_FLAG_USER = 0x00010000;
    int ALARM_FLAG_CALLGROUP = 0x00040000;
    int ALARM_FLAG_DDE = 0x00100000;
    int ALARM_FLAG_OPC = 0x00080000;
    int ALARM_FLAG_OTHER = 0x00200000;

    //Call actions
    int ALERT_ACTION_CALLGROUP = 0;
    /**
     * These are consecutive values from 0 to 7, not bit flags, so compare them with equality
     * rather than combining them.
     */
    int ALERT_ACTION_CALLUSER = 1;
    int ALERT_ACTION_EXECUTESCRIPT = 2;
    int ALERT_ACTION_EXECUTECOMMAND = 3;
    int ALERT_ACTION_STOPCOMMAND = 4;
    int ALERT_ACTION_PLAYSOUND = 5;
    int ALERT_ACTION_PLAYMESSAGE = 6;
    int ALERT_ACTION_SHELLEXECUTE = 7;

    // Driver State
    int MPS_PROTO_SERIAL = 0;
    int MPS_PROTO_OTHER = 1;
    int MPS_PROTO_SMS = 2;
    int MPS_PROTO_TCPIP = 3;
    int MPS_PROTO_ALARM = 4;
    int MPS_PROTO_API = 5;
    /**
     * Equals MPS_PROTO_API and is the inclusive top of the range 0 to 5. A loop or array that
     * covers every protocol needs MPS_PROTO_MAX + 1 entries, which is six.
     */
    int MPS_PROTO_MAX = 5;
    /**
     * Each state is one bit of the low byte, and with ST_LOG (0x02) they fill all eight bits.
     */
    int ST_INI = 0x00000001;
    int ST_ALA = 0x00000004;
    int ST_ACK = 0x00000008;
    int ST_APP = 0x00000010;
    int ST_CNX = 0x00000020;
    int ST_ERR = 0x00000040;
    int ST_INF = 0x00000080;
    /**
     * FLAG_CALLDISABLED is the sign bit, so a value that has it set is negative. FLAG_DEFAULTCALL
     * is 0, so it can only be tested with equality.
     */
    int FLAG_NOCALLDEFAULT = 0x40000000;
    int FLAG_SELECTNUMBER = 0x00800000;
    int FLAG_ACTIVATESOUND = 0x20000000;
    int FLAG_DEFAULTCALL = 0x00000000;
    int FLAG_CALLDISABLED = 0x80000000;
    int USER_FLAG_FULLNAME = 0x00000000;
    int USER_FLAG_FIRSTNAME = 0x00010000;
    int USER_FLAG_LASTNAME = 0x00020000;
    int USER_FLAG_LOCALLOG = 0x00040000;
    int USER_FLAG_CLEARMESSAGE = 0x00080000;
    int USER_FLAG_CALLMESSAGE = 0x00100000;
    /**
     * USER_FLAG_FIRSTNAME, USER_FLAG_DIGITNUMBER and USER_FLAG_ACTIVENUMBER all equal 0x00010000,
     * so no value can tell them apart.
     */
    int USER_FLAG_DIGITNUMBER = 0x00010000;
    int USER_FLAG_ACTIVENUMBER = 0x00010000;
    /**
     * USER_FLAG_CLOCKIN is 0 and USER_FLAG_CLOCKOUT is the sign bit, so "clocked in" means only
     * that the 0x80000000 bit is clear.
     */
    int USER_FLAG_CLOCKIN = 0x00000000;
    int USER_FLAG_CLOCKOUT = 0x80000000;
    int USER_FLAG_RELIEFTIME = 0x40000000;
    int FLAG_REPEAT = 0x10000000;
    int ST_LOG = 0x00000002;
    /**
     * The OR of all eight ST_ bits: 0x01 | 0x02 | 0x04 | 0x08 | 0x10 | 0x20 | 0x40 | 0x80 = 0xFF.
     */
    int ST_ALL = 0x000000FF;
    int MAXCALLGROUP = 20;
    int MAXTEAMNAME = 20;
    int MAXUSERNAME = 40;
    /**
     * No error code here has a value from 20 to 23. The codes from ALERT_ERR_INVALIDOBJECT on run
     * from 0x8001 to 0x800A (32769 to 32778), though they are not listed in that order.
     */
    int ALERT_ERR_NOERROR = 0;
    int ALERT_ERR_NOAPP = 1;
    int ALERT_ERR_INVALIDCOMMAND = 2;
    int ALERT_ERR_SYNTAXERROR = 3;
    int ALERT_ERR_LOWMEMORY = 4;
    int ALERT_ERR_INVALIDGROUP = 5;
    int ALERT_ERR_INVALIDALARM = 6;
    int ALERT_ERR_ACKNOWLEDGED = 7;
    int ALERT_ERR_INVALIDUSER = 8;
    int ALERT_ERR_NOCONSOLE = 9;
    int ALERT_ERR_APILOWMEMORY = 10;
    int ALERT_ERR_INVALIDACKIDENT = 11;
    int ALERT_ERR_SYNTVOX = 12;
    int ALERT_ERR_LIMITED = 13;
    int ALERT_ERR_INVALIDEVENTCODE = 14;
    int ALERT_ERR_INVALIDPLANNING = 15;
    int ALERT_ERR_DDELINK = 16;
    int ALERT_ERR_DDEREQUEST = 17;
    int ALERT_ERR_DDEPOKE = 18;
    int ALERT_ERR_DDEEXECUTE = 19;
    int ALERT_ERR_DENIEDCOMMAND = 24;
    int ALERT_ERR_INVALIDFILE = 25;
    int ALERT_ERR_TIMEOUT = 26;
    int ALERT_ERR_INVALIDHOLIDAY = 27;
    int ALERT_ERR_REENTRANCY = 28;
    int ALERT_ERR_MAXUSER = 29;
    int ALERT_ERR_INVALIDUSERID = 30;
    int ALERT_ERR_NOUSERLOGGED = 31;
    int ALERT_ERR_WRONGVERSION = 32;
    int ALERT_ERR_BUSY = 33;
    int ALERT_ERR_KEYNOTFOUND = 34;
    int ALERT_ERR_INVALIDKEY = 35;
    int ALERT_ERR_INVALIDCODE = 36;
    int ALERT_ERR_BUFTOSMALL = 37;
    int ALERT_ERR_INVALIDINDEX = 38;
    int ALERT_ERR_SHAREDMEM = 258;
    int ALERT_ERR_INVALIDOBJECT = 32769;
    int ALERT_ERR_INVALIDATTRIB = 32770;
    int ALERT_ERR_EMPTY = 32774;
    int ALERT_ERR_INVALIDFLAG = 32773;
    int ALERT_ERR_INVALIDVALUE = 32772;
    int ALERT_ERR_INVALIDSIZE = 32771;
    int ALERT_ERR_INVALIDDRIVER = 32776;
    int ALERT_ERR_INVALIDPASSWORD = 32775;
    int ALERT_ERR_INVALIDSERVER = 32777;
    int ALERT_ERR_INVALIDVERSION = 32778;
    /**
     * ALERT_NOACKONLOGIN, ALERT_DEVICEMANAGEMENT and ALERT_SAVENOW share 0x08000000.
     */
    int ALERT_NOACKONLOGIN = 0x08000000;
    int ALERT_GETBYNAME = 0x10000000;
    int ALERT_DEVICEMANAGEMENT = 0x08000000;
    int ALERT_SAVENOW = 0x08000000;
    int ALERT_LICENSEKEY_STRING = 0;
    int ALERT_LICENSEKEY_MULTI = 1;
    int ALERT_LICENSEKEY_NUM = 2;
    int ALERT_LICENSEKEY_BOOL = 4;
    int ALERT_LICENSEDDATASERVER = 0x10000000;
    /**
     * Equals OBJECT_USER and ALERT_DATASERVERTYPE. ALERT_GETBYNAME equals OBJECT_ALARM and
     * FLAG_REPEAT.
     */
    int ALERT_GETBYINDEX = 0x20000000;/// As USER_ID
    int ALERT_GETBYSESSION = 0x04000000;
    int ALERT_ALERTMOBILESESSION = 0x04000000;
    int ALERT_DATASERVERSESSION = 0x40000000;
    int ALERT_DATASERVERTYPE = 0x20000000;// As USER_ID
    /**
     * ALERT_PRIVATETIMEOUT and ALERT_XMLFILE both equal 0x80000000, the sign bit, as does
     * OBJECT_HISTO.
     */
    int ALERT_PRIVATETIMEOUT = 0x80000000;
    int ALERT_REMOVEUNUSEDITEMS = 0x40000000;
    int ALERT_MD5PASSWORD = 0x02000000;
    int ALERT_XMLFILE = 0x80000000;
    int ALERT_USERLANGUAGE = 0x00400000;
    int ALERT_DISPLAYLANGUAGE = 0x00800000;
}
