/*
 * Declares a flat table of named int constants and nothing else: there are no methods, no instance
 * fields and no setup logic. Each field is a compile-time constant, so code that reads one gets
 * the number copied into it when that code is compiled, not looked up at run time. The names are
 * listed by name, not by value, and the values are neither contiguous nor all distinct. The table
 * therefore maps names to numbers and supports no arithmetic or value-to-name lookup, apart from
 * the short runs noted below.
 */
package com.taltabex.common;

/**
 * Every member is static, so the class is used through its name. No constructor is declared, so
 * Java supplies a public no-argument one, and an instance made with it holds no state of its own.
 * Because each field is a static final int with a constant initializer, a changed value reaches
 * other classes only after they are recompiled too.
 */
public class nStringID {
	/**
	 * The values are plain ints rather than an enum, so a method taking one of these also accepts
	 * any other int, and nothing here checks that a number came from this table. The table starts
	 * at 767, one below 768, which sSTEP_RECORDING_BUTTON and ssSNAP_TO_GRID_REPETITION both hold.
	 */
	public static final int sSEL_NUM_REPETITIONS = 767;
	/**
	 * sSEMITONE_UP, sSEMITONE_DOWN and sSEMITONES are 65166, 65167 and 65168, so the values climb
	 * as the names run back up the list. Position in the file says nothing about which number a
	 * name holds.
	 */
	public static final int sSEMITONES = 65168;
	public static final int sSEMITONE_DOWN = 65167;
	public static final int sSEMITONE_UP = 65166;
	public static final int sSEND = 408;
	public static final int sSENDTO = 255;
	/**
	 * Neighbours by name can be far apart by value: sSEND_TO_BACK is 32 while the next name,
	 * sSEND_TO_SUPPORT, is 58044. The number for a new constant cannot be inferred from the names
	 * around it.
	 */
	public static final int sSEND_TO_BACK = 32;
	public static final int sSEND_TO_SUPPORT = 58044;
	public static final int sSENSITIVE = 617;
	public static final int sSET = 57744;
	public static final int sSETROOTNOTE = 1866;
	public static final int sSETTINGS = 40541;
	public static final int sSET_CHANNEL_OUTPUT = 355;
	public static final int sSET_COUNTIN = 562;
	public static final int sSET_MANUALLY = 57969;
	public static final int sSET_NOTE = 269;
	public static final int sSET_RMS_TARGET_RANGE = 398;
	public static final int sSET_SCALE_MODE = 2233;
	public static final int sSET_SUBSCRIPTION_AUTORENEW = 65389;
	public static final int sSET_UNISON_NOTE = 1018;
	public static final int sSF2_FILTER = 900;
	/**
	 * sSFREQMISMATCH and sSFREQ_MISMATCH differ only by an underscore but hold 40382 and 40090.
	 * sSFREQ_MISMATCH_TITOLO sits one below the latter at 40089. Picking the wrong spelling still
	 * compiles and silently yields a different number.
	 */
	public static final int sSFREQMISMATCH = 40382;
	public static final int sSFREQ_ALREADY_EQUAL = 40475;
	public static final int sSFREQ_MISMATCH = 40090;
	public static final int sSFREQ_MISMATCH_TITOLO = 40089;
	public static final int sSHADED_BACKGROUND = 56;
	public static final int sSHAPE = 58211;
	public static final int sSHARE = 50564;
	public static final int sSHARED = 1033;
	public static final int sSHARE_AS_AUDIO = 872;
	public static final int sSHARE_AS_FORMAT = 65262;
	public static final int sSHARE_AS_FORMAT_DESC = 65263;
	public static final int sSHARE_EXPORT = 873;
	public static final int sSHARE_EXTERNAL_SERVICES = 65316;
	public static final int sSHARE_EXTERNAL_SERVICES_DESC = 65317;
	/**
	 * sSHARE_ITEM_1 through sSHARE_ITEM_4 are 966 to 969, so within this run the value is 965 plus
	 * the suffix; for example, sSHARE_ITEM_3 is 965 + 3 = 968. Code that derives one from an index
	 * depends on these four staying consecutive, and an index of 5 would fall outside the run.
	 */
	public static final int sSHARE_ITEM_1 = 966;
	public static final int sSHARE_ITEM_2 = 967;
	public static final int sSHARE_ITEM_3 = 968;
	public static final int sSHARE_ITEM_4 = 969;
	public static final int sSHARE_LIMIT = 874;
	public static final int sSHARE_LINK = 65258;
	public static final int sSHARE_LINK_DESC = 65259;
	public static final int sSHARE_MULTITRACK = 65260;
	public static final int sSHARE_MULTITRACK_DESC = 65261;
	public static final int sSHARE_ONLINE = 870;
	public static final int sSHARE_ON_SONGTREE = 871;
	public static final int sSHARE_RESULT_ANON = 65271;
	public static final int sSHARE_SCREEN_EXPORT_DESCRIPTION = 2137;
	public static final int sSHARE_SCREEN_SHARE_DESCRIPTION = 2136;
	public static final int sSHARE_SONG = 57921;
	public static final int sSHARE_TO_SONGTREE = 973;
	public static final int sSHIFT = 2236;
	public static final int sSHOW = 385;
	public static final int sSHOWSPECTRUMFOR = 45;
	public static final int sSHOW_ALL = 65165;
	public static final int sSHOW_ALWAYSON_EFX = 840;
	/**
	 * sSHOW_AUDIO_TRACKS through sSHOW_VUMETERS span 58 to 67, but no sSHOW_ name holds 64
	 * (sSHOW_AUX_CHANNELS is 63 and sSHOW_AUX_SENDS is 65). A loop over that numeric range would
	 * therefore meet a gap.
	 */
	public static final int sSHOW_AUDIO_TRACKS = 58;
	public static final int sSHOW_AUTOMATION = 65458;
	public static final int sSHOW_AUTOMATION_NEWTRACK = 65466;
	public static final int sSHOW_AUX_CHANNELS = 63;
	public static final int sSHOW_AUX_SENDS = 65;
	public static final int sSHOW_BPM_CHANGES = 49048;
	public static final int sSHOW_COMPACT_EDITOR = 541;
	public static final int sSHOW_DESCRIPTION = 457;
	public static final int sSHOW_EQ_HANDLES = 480;
	public static final int sSHOW_EQ_RESPONSE = 479;
	public static final int sSHOW_FULL_EQ_CONTROLS = 98;
	public static final int sSHOW_GRID = 57726;
	public static final int sSHOW_GROUPS = 60;
	public static final int sSHOW_HORIZONTAL_DB_LINES = 478;
	public static final int sSHOW_HORIZONTAL_LINES = 693;
	public static final int sSHOW_INCOMING_MIDI = 2264;
	public static final int sSHOW_INSTRUMENTS = 61;
	public static final int sSHOW_KEYBOARD_MAP = 65131;
	public static final int sSHOW_MASTER_CHANNELS = 62;
	public static final int sSHOW_MASTER_FIRST = 2266;
	public static final int sSHOW_MASTER_VUMETER = 66;
	public static final int sSHOW_MIDI_TRACKS = 59;
	public static final int sSHOW_MORE = 2207;
	public static final int sSHOW_REWIRE = 77;
	public static final int sSHOW_RMS_TARGET_RANGE = 399;
	public static final int sSHOW_SEQUENCER = 794;
	/**
	 * sSHOW_SEQUENCER_TRACK takes its value from sSHOW_SEQUENCER, so both are 794 and stay equal
	 * if that one is renumbered. The initializer is itself a constant expression, so the alias is
	 * still a compile-time constant. Because both names are the same number, one switch cannot use
	 * both as case labels: the compiler rejects them as duplicate labels.
	 */
	public static final int sSHOW_SEQUENCER_TRACK = nStringID.sSHOW_SEQUENCER;
	public static final int sSHOW_SPECTRUM = 481;
	public static final int sSHOW_STACKED_STRIPES = 58010;
	public static final int sSHOW_STEP_SEQUENCER = 58065;
	public static final int sSHOW_TIMELINE_STRIPE = 70;
	public static final int sSHOW_TIMELINE_STRIPE_SELECTION = 71;
	public static final int sSHOW_TRANSIENT = 728;
	public static final int sSHOW_VERTICAL_FREQUENCY_LINES = 477;
	public static final int sSHOW_VERTICAL_LINES = 692;
	public static final int sSHOW_VUMETERS = 67;
	public static final int sSIDECHAIN = 417;
	public static final int sSIDECHAIN_HELP = 926;
	public static final int sSIGNAL_PATH = 253;
	public static final int sSIGN_IN = 65285;
	public static final int sSILENCE = 40328;
	public static final int sSILENCE_SELECTION = 65276;
	public static final int sSILENCING_SELECTION = 310;
	public static final int sSIMPLE = 58000;
	public static final int sSINGLE_PROCESSING = 40087; 
	public static final int sSING_IN_WITH = 65286;
	public static final int sSIXTEENTH = 40068;
	public static final int sSIZE = 73;
	public static final int sSKIN_CANT_OVERWRITE = 164;
	public static final int sSKIN_CONFIRM_DELETE = 153;
	public static final int sSKIN_EXISTS = 152;
	public static final int sSKIN_SAVE_CHANGES = 2291;
	public static final int sSKIP = 65310;
	public static final int sSKIP_TUTORIAL = 58186;
	public static final int sSLICE = 987;
	public static final int sSLICEBY = 978;
	public static final int sSLICE_FEAT = 1873;
	public static final int sSLICE_SETTINGS = 1874;
	public static final int sSLOPE = 65378;
	public static final int sSLOW = 461;
	public static final int sSMALLER = 432;
	public static final int sSMALL_SIZE = 1787;
	public static final int sSMOOTH_INTERPOLATION = 554;
	public static final int sSMOOTH_SPECTRUM = 582;
	public static final int sSNAP = 40057;
	/**
	 * sSNAP0_SLOPE0, sSNAP0_SLOPE1 and sSNAP0_SLOPE2 are 40071 to 40073, so each is 40071 plus its
	 * last digit; for example, sSNAP0_SLOPE2 gives 40071 + 2 = 40073.
	 */
	public static final int sSNAP0_SLOPE0 = 40071;
	public static final int sSNAP0_SLOPE1 = 40072;
	public static final int sSNAP0_SLOPE2 = 40073;
	public static final int sSNAPTOGRID = 40337;
	public static final int sSNAP_PIANOROLL = 49019;
	/**
	 * sSNAP_TO_GRID_REPETITION is 49067, while ssSNAP_TO_GRID_REPETITION at the end of the table
	 * is 768. The two look alike but are different numbers, so swapping one name for the other
	 * changes the value used.
	 */
	public static final int sSNAP_TO_GRID_REPETITION = 49067;
	public static final int sSNAP_TO_MARKER = 49023;
	public static final int sSNDCARDMIXERPATH = 40352;
	public static final int sSNDCARDMIXERPATH_INCORRECT = 40353;
	public static final int sSOFT_CLIPPING_LEVEL = 322;
	public static final int sSOFT_FADE = 1822;
	public static final int sSOFT_LIMITER = 217;
	public static final int sSOLO = 360;
	public static final int sSOLO_TOOLTIP_NAMEBAR = 40532;
	public static final int sSOME_NTRACK8_NEWFEATURES = 58098;
	public static final int sSONG = 58133;
	public static final int sSONGFILES = 2245;
	public static final int sSONGFOLDER_CANNOT_BE_SAVED_IN_A_SUBFOLDER = 65433;
	public static final int sSONG_BROWSER = 2247;
	public static final int sSONG_HAS_UNSAVED_CHANGES = 57757;
	public static final int sSONG_KEY = 65353;
	public static final int sSONG_PROJECT = 57992;
	public static final int sSONG_PROPERTIES = 257;
	public static final int sSONG_SPEED_NOT_1 = 535;
	public static final int sSONG_START_MARKER = 396;
	public static final int sSONG_STOP_MARKER = 394;
	public static final int sSONG_WONT_CLOSE = 57780;
	public static final int sSONOGRAM = 558;
	public static final int sSONOGRAM_AVAILABLE_PRO = 57792;
	public static final int sSONOGRAM_COLORS = 704;
	public static final int sSONOGRAM_FREQ_SCALE = 648;
	public static final int sSONOGRAM_LABEL = 680;
	public static final int sSONOGRAM_SETTINGS = 574;
	public static final int sSONOGRAM_TITLE = 664;
	public static final int sSONOMA_AUDIOCOPYANDPASTE_COMP_ERR = 589;
	public static final int sSOUND = 57983;
	public static final int sSOUNDCARDINUSE = 40363;
	public static final int sSOUNDCARD_PLAYBACKMIXER = 17;
	public static final int sSOUNDCARD_RECORDINGMIXER = 16;
	public static final int sSOUNDFONT_MISSING = 58139;
	public static final int sSOURCE = 932;
	public static final int sSPEAKERS = 254;
	public static final int sSPECTRUM = 569;
	public static final int sSPECTRUM_DISPLAY = 578;
	public static final int sSPECTRUM_SETTINGS = 573;
	public static final int sSPECTRUM_SMOOTH_RENDERING = 57835;
	public static final int sSPECTRUM_SPLINE = 58180;
	public static final int sSPECTRUM_TILT = 58176;
	public static final int sSPEED = 40462;
	public static final int sSPEED1 = 58016;
	public static final int sSPLICE = 1797;
	/**
	 * The name is used exactly as spelled. Values 725 to 731 are spread across the file under
	 * other prefixes: sSPLICE_TRANSIENT 725, this one 726, sTRANSIENT_DETECTOR 727,
	 * sSHOW_TRANSIENT 728, sWRITE_TRANSIENTS_ON_FILE 730 and sTRANSIENT_MARKER_DELETE 731.
	 */
	public static final int sSPLICE_QUANTIZE_TRANSIEN = 726;
	public static final int sSPLICE_TO_GRID = 251;
	public static final int sSPLICE_TRANSIENT = 725;
	public static final int sSPLIT = 567;
	public static final int sSPLITTING_MULTICHANNEL = 50;
	public static final int sSPLIT_NOTES = 2298;
	public static final int sSPLIT_STEREO_TRACK = 2149;
	public static final int sSPLIT_TRUNCATED_NOTES = 2280;
	public static final int sSPREAD = 1014;
	/**
	 * Every sSS_ value here lies in 796 or 800 to 829, except sSS_TRACKS at 58125. A range test on
	 * that interval would leave sSS_TRACKS out, and no sSS_ name holds 797 to 799.
	 */
	public static final int sSS_ADD = 814;
	public static final int sSS_ADD_NOTE_INTO_LIST = 800;
	public static final int sSS_ADD_PATTERN_INTO_PLAYLIST = 809;
	public static final int sSS_ADVANCED = 819;
	public static final int sSS_ASSOCIATE_TO_MIDI_CONTROL = 825;
	public static final int sSS_BASS = 828;
	public static final int sSS_CLONE = 815;
	public static final int sSS_CLONE_PATTERN = 807;
	public static final int sSS_CONTROL_CHANGE = 823;
	public static final int sSS_CREATE_NEW_PATTERN = 806;
	public static final int sSS_DEL = 818;
	public static final int sSS_DELETE_PATTERN = 808;
	public static final int sSS_DRUMS = 827;
	public static final int sSS_DRUMS_AND_BASS = 829;
	public static final int sSS_EXPORT_PATTERN_AS_MIDI = 820;
	public static final int sSS_EXPORT_PLAYLIST = 812;
	public static final int sSS_EXPORT_PLAYLIST_AS_MIDI = 821;
	public static final int sSS_FREE_SONG_MODE = 805;
	public static final int sSS_IMPORT_PLAYLIST = 811;
	public static final int sSS_MIDI_LEARN = 824;
	public static final int sSS_NOTE_NAME_SET = 826;
	public static final int sSS_NOTE_ON = 822;
	public static final int sSS_PATTERN_LIST = 813;
	public static final int sSS_PATTERN_PLAYLIST = 817;
	public static final int sSS_PLAYLIST_FILTER = 796;
	public static final int sSS_REMOVE = 816;
	public static final int sSS_REMOVE_NOTE_FROM_LIST = 801;
	public static final int sSS_REMOVE_PATTERN_FROM_PLAYLIST = 810;
	public static final int sSS_SELECT_MUSIC_SCALE = 804;
	public static final int sSS_TRACKS = 58125;
	public static final int sSS_TRANSPOSE_LIST_DOWN = 803;
	public static final int sSS_TRANSPOSE_LIST_UP = 802;
	public static final int sSTABLE_SOUNDS = 618;
	public static final int sSTACK_EFX_HORIZONTALLY = 97;
	public static final int sSTACK_EFX_VERTICALLY = 96;
	public static final int sSTANDARD = 615;
	public static final int sSTART = 40587;
	public static final int sSTARTING_AUDIO_ENGINE = 2282;
	public static final int sSTARTPLAYBACK = 40549;
	public static final int sSTARTRECORDING = 40548;
	/**
	 * sSTART_FREE_WEEK is 65535, the largest unsigned 16-bit value and equal to
	 * Character.MAX_VALUE. It fits an int or a char, but narrowing it to a short gives −1.
	 */
	public static final int sSTART_FREE_WEEK = 65535;
	public static final int sSTART_NOTE = 2132;
	public static final int sSTART_PLAYBACK = 103;
	public static final int sSTART_PUNCHIN = 40535;
	public static final int sSTATUS = 40423;
	public static final int sSTEM_SEPARATION = 2166;
	public static final int sSTEM_SEPARATION_WARNING = 2182;
	public static final int sSTEP = 65436;
	public static final int sSTEPS = 2251;	
	/**
	 * The five sSTEPSEQUENCER_ names fill 789 to 793 in an order unrelated to their names; for
	 * example, sSTEPSEQUENCER_STEP_LENGHT is the lowest at 789. Callers must use that spelling as
	 * declared. sSHOW_SEQUENCER follows directly at 794.
	 */
	public static final int sSTEPSEQUENCER_BPM = 790;
	public static final int sSTEPSEQUENCER_NUM_STEPS = 791;
	public static final int sSTEPSEQUENCER_PATTERN = 792;
	public static final int sSTEPSEQUENCER_STEP_LENGHT = 789;
	public static final int sSTEPSEQUENCER_TRACK = 793;
	public static final int sSTEP_RECORDING_BUTTON = 768;
	public static final int sSTEP_SEQUENCER = 894;
	public static final int sSTEREO = 116;
	public static final int sSTEREO_IMAGE = 65136;
	public static final int sSTOP = 65334;
	public static final int sSTOP_BEFORE_SAVE = 65434;
	public static final int sSTORAGE = 65382;
	public static final int sSTORAGE_ERROR_CANT_FIND = 57909;
	public static final int sSTORAGE_ERROR_CANT_MAKE_DIR = 57911;
	public static final int sSTORAGE_ERROR_CANT_WRITE = 57910;
	public static final int sSTORAGE_SETUP_ALERT_TITLE = 57908;
	public static final int sSTREAMING_ERROR = 57766;
	public static final int sSTRETCH = 2152;
	public static final int sSTRETCH_EXPLANATION = 2156;
	/**
	 * Most sSTRING names repeat their own value, such as sSTRING123 = 123 and sSTRING40040 through
	 * sSTRING40049 = 40040 through 40049. sSTRING16, however, holds 49035. The digits in a name
	 * are therefore not a reliable way to recover its number; likewise sSPEED1 is 58016.
	 */
	public static final int sSTRING123 = 123;
	public static final int sSTRING16 = 49035;
	public static final int sSTRING189 = 189;
	public static final int sSTRING200 = 200;
	public static final int sSTRING226 = 226;
	public static final int sSTRING228 = 228;
	public static final int sSTRING292 = 292;
	public static final int sSTRING319 = 319;
	public static final int sSTRING40040 = 40040;
	/**
	 * sSTRING40041 and sVOLUME both hold 40041. Any map built from value to name would keep only
	 * one of them, and one switch cannot list both as case labels.
	 */
	public static final int sSTRING40041 = 40041;
	public static final int sSTRING40042 = 40042;
	public static final int sSTRING40043 = 40043;
	public static final int sSTRING40044 = 40044;
	public static final int sSTRING40045 = 40045;
	public static final int sSTRING40046 = 40046;
	public static final int sSTRING40047 = 40047;
	public static final int sSTRING40048 = 40048;
	public static final int sSTRING40049 = 40049;
	public static final int sSTRING412 = 412;
	public static final int sSTRING425 = 425;
	public static final int sSTRING448 = 448;
	public static final int sSTRING467 = 467;
	public static final int sSTRING49046 = 49046;
	/**
	 * sSTRING50 shares 50 with sSPLITTING_MULTICHANNEL, and sSTRING319 shares 319 with
	 * sWAVEFILE_MODIFICATION_FUTURE. The same one-switch, one-label rule holds for each pair.
	 */
	public static final int sSTRING50 = 50;
	public static final int sSTRING51 = 51;
	public static final int sSTRING510 = 510;
	public static final int sSTRING55 = 55;
	public static final int sSTRING555 = 555;
	public static final int sSTRING557 = 557;
	/**
	 * sSTRING57687 equals sSURROUNDPANNER_ENLARGE_THUMBNAIL, and sSTRING467 equals sTURN_ON.
	 * Comparing against either name of a pair matches the same number.
	 */
	public static final int sSTRING57687 = 57687;
	public static final int sSTRING75 = 75;
	public static final int sSTRING897 = 897;
	public static final int sSTRIPES_PER_ROW = 83;
	public static final int sSTRONG_SOUNDS = 619;
	public static final int sSUBSCRIBE = 65187;
	public static final int sSUBSCRIPTION = 2087;
	public static final int sSUBSCRIPTION_AUTORENEWS_ON = 65385;
	public static final int sSUBSCRIPTION_EXPIRED_ON = 65384;
	public static final int sSUBSCRIPTION_EXPIRES_ON = 65386;
	public static final int sSUBSCRIPTION_INFO = 2088;
	public static final int sSUBSCRIPTION_RECEIPT = 65322;
	public static final int sSUBSCRIPTION_WAS_PAUSED_ON = 65393;
	public static final int sSUBSCRIPTION_WILL_NOT_RENEW = 65388;
	public static final int sSUBSTITUTE = 356;
	/**
	 * Most sSUB_ values lie between 65189 and 65256. sSUB_MANAGE_GOOGLE_PLAY (65394) and
	 * sSUB_SUBSCRIBE (65438) fall outside that block. sSUBSCRIBE, without the underscore, is
	 * 65187, a different number from sSUB_SUBSCRIBE.
	 */
	public static final int sSUB_24BIT_EXPORT = 65254;
	public static final int sSUB_400_PLAYABLE_INSTRUMENTS = 65236;
	public static final int sSUB_ACTIVE = 65203;
	public static final int sSUB_BUY_NOW = 65232;
	public static final int sSUB_BUY_ONCE = 65204;
	public static final int sSUB_CANCEL_ANYTIME = 65256;
	public static final int sSUB_CAN_DOWNGRADE = 65253;
	public static final int sSUB_CHECK_INTERNET_OR_APPLE_ACCOUNT = 65245;
	public static final int sSUB_CHECK_YOUR_INTERNET_CONNECTION = 65248;
	public static final int sSUB_CHOOSE_YOUR_EDITION = 65201;
	public static final int sSUB_CONNECTION_ERROR = 65250;
	public static final int sSUB_DISCLAIMER = 65205;
	public static final int sSUB_DOWNGRADE_ALERT_DOWNGRADE = 65216;
	public static final int sSUB_DOWNGRADE_ALERT_KEEP = 65215;
	public static final int sSUB_DOWNGRADE_ALERT_MSG = 65214;
	public static final int sSUB_DOWNGRADE_ALERT_TITLE = 65213;
	public static final int sSUB_DURATION = 65231;
	public static final int sSUB_ERROR_VALIDATING_SUBSCRIPTION = 65249;
	public static final int sSUB_FEATURES_DISABLED = 65198;
	public static final int sSUB_FEATURE_AUDIO_ENGINE = 65208;
	public static final int sSUB_FEATURE_EFX = 65211;
	public static final int sSUB_FEATURE_PREMIUM_LOOPS = 65209;
	public static final int sSUB_FEATURE_STD_LOOPS = 65212;
	public static final int sSUB_FEATURE_UNLIMITED_EXPORT = 65207;
	public static final int sSUB_FEATURE_UNLIMITED_TRACKS = 65210;
	public static final int sSUB_FROM = 65199;
	public static final int sSUB_HAVE_EXTENDED = 65195;
	public static final int sSUB_HAVE_FREE = 65197;
	public static final int sSUB_HAVE_STANDARD = 65196;
	public static final int sSUB_HAVE_SUITE = 65194;
	public static final int sSUB_MANAGE_APP_STORE = 65206;
	public static final int sSUB_MANAGE_GOOGLE_PLAY = 65394;
	public static final int sSUB_MANAGE_SUBSCRIPTIONS = 65234;
	public static final int sSUB_MONTH = 65200;
	public static final int sSUB_MONTHLY = 65240;
	public static final int sSUB_MONTHLY_PRICE = 65235;
	public static final int sSUB_NO_PURCHASES_TO_RESTORE = 65243;
	public static final int sSUB_PAY_AS_YOU_GO = 65251;
	public static final int sSUB_PURCHASE_FAILED = 65244;
	public static final int sSUB_RESTORE_SUBSCRIPTION = 65233;
	public static final int sSUB_SUBSCRIBE = 65438;
	public static final int sSUB_SUBSCRIPTIONS_RESTORE = 65241;
	public static final int sSUB_SUITE_FEAT_BEATS = 65220;
	public static final int sSUB_SUITE_FEAT_INSTRUMENTS = 65218;
	public static final int sSUB_SUITE_FEAT_LOOPS = 65219;
	public static final int sSUB_SUITE_INTRO = 65217;
	public static final int sSUB_THANKS_SUPPORT_DEV = 65252;
	public static final int sSUB_THERE_WAS_A_PROBLEM_WHILE_TRYING_TO_SYNCHRONIZE = 65247;
	public static final int sSUB_UPGRADE = 65193;
	public static final int sSUB_USE_CURRENT_EDITION = 65190;
	public static final int sSUB_USE_FREE_EDITION = 65189;
	public static final int sSUCCESS = 65292;
	public static final int sSUCCESSFULL_INSTALLATION = 65375;
	public static final int sSUITE_EDITION = 2147;
	public static final int sSUITE_PLUS_DESCRIPTION = 2177;
	public static final int sSUITE_PLUS_FEAT = 2095;
	public static final int sSUITE_PLUS_FEAT_APPSTORE = 2148;
	public static final int sSUPPORT = 58036;
	public static final int sSUPPORTED_BY_ADS = 935;
	public static final int sSUPPORT_FOR_CONTROL_SURFACES = 65237;
	public static final int sSUPPORT_FOR_USB_DEVICES = 65357;
	public static final int sSUPPORT_US = 655;
	public static final int sSURE_CHANGE_HOME = 2131;
	public static final int sSURROUND = 44;
	/**
	 * The sSURROUNDPANNER_ names fill 57680 to 57687 with no gaps, from sSURROUNDPANNER_LFE at
	 * 57680 to sSURROUNDPANNER_ENLARGE_THUMBNAIL at 57687, which is also sSTRING57687.
	 */
	public static final int sSURROUNDPANNER_CONFIG_NAME = 57681;
	public static final int sSURROUNDPANNER_ENLARGE_THUMBNAIL = 57687;
	public static final int sSURROUNDPANNER_LFE = 57680;
	public static final int sSURROUNDPANNER_LFE_MUTE_SOLO = 57682;
	public static final int sSURROUNDPANNER_LOCK_STEREO = 57683;
	public static final int sSURROUNDPANNER_RESPONSE_SPEED = 57685;
	public static final int sSURROUNDPANNER_SHOWVOLUME = 57684;
	public static final int sSURROUNDPANNER_SPEAKERSTATE = 57686;
	public static final int sSURROUND_MIXING = 65238;
	public static final int sSUSTAIN = 996;
	public static final int sSWIPE_VIEWS_TUNER = 651;
	public static final int sSWITCH_NATIVE_INTERFACE = 540;
	public static final int sSWITCH_TO_ADSUPPORTED = 938;
	public static final int sSYNCH_WITH_VIDEO = 40085;

	/**
	 * From here on, one statement declares several names; each name in it carries the same
	 * modifiers, so every one is still a public static final int. Splitting or merging these
	 * statements changes nothing at run time.
	 */
	public static final int sSYNC_RECSTART=40403,sSYSTEM_FILE_PICKER=57201;
	/**
	 * sTAKE_MODE_MERGE_LANELS, sTAKE_MODE_MERGE_HIDE, sTAKE_MODE_SINGLE and sTAKE_MODE_CYCLE are
	 * 361, 362, 363 and 365, so no sTAKE_MODE_ name holds 364. sTAKES_ADDNEW, sTAKES and
	 * sTAKES_CLONE are 105, 106 and 109.
	 */
	public static final int sTAKES=106,sTAKES_ADDNEW=105,sTAKES_CLONE=109,sTAKE_MODE_CYCLE=365,
			sTAKE_MODE_MERGE_HIDE=362,sTAKE_MODE_MERGE_LANELS=361,sTAKE_MODE_SINGLE=363,
			sTAP=65423,sTAP_TO_ADD_YOUR_TRACK=2292,sTEMPERAMENT=571,sTEMPO=40086,
			sTEMPOABSOLUTEMEASURES=49047,sTEMPO_CHANGE=49004,sTEMPO_CHANGE_BEATS=57996,
			sTEMPO_CHANGE_NOTEVALUE=57997,sTEMPO_CHANGE_PRESETS=57998,sTEMPO_FIELD=413,
			sTEMPO_PRESETS=57999,sTERMS_OF_USE=65327,sTHEN=65528,sTHICK=496,
			sTHIN=497,sTHIRD_PARTY_FAILED=65315,sTHIRD_PARTY_PLUGINS_PERMISSION=1922,
			sTHRESHOLD=58159,sTIME=339,sTIMESLIDER=40552,sTIMESTATUS=40553,
			sTIME_FORMAT=57788,sTIME_INDICATOR=40555,sTIME_LIMITED=2197,sTIME_UNIT=58028,
			sTITLE_BAR=72,sTO=65396,sTOGGLEOFFSET=40313,sTOGGLE_ARPEGGIATOR=1875,
			sTOGGLE_AUTOSCROLL=49018,sTOGGLE_COUNTIN=2097,sTOGGLE_DOUBLE_KEYBOARD=1864,
			sTOGGLE_DRUM_MODE=1870,sTOGGLE_EFFECTS_LIST=1876,sTOGGLE_KEYBOARD_PADS=1881,
			sTOGGLE_MULTICHANNEL_OUTPUTS=2108,sTOGGLE_TIMELINE_ZOOM_ON_MOUSE_POINTER=2185,
			sTOOLBAR_CUSTOMIZE=58114,sTOOLBAR_CUST_ADD=58116,sTOOLBAR_CUST_NEWGROUP=58117,
			sTOOLBAR_CUST_SORT=58115,sTOTAL_RECORDING_LENGTH=282;
	/**
	 * sTRANSPOSEMODE_NORMAL, sTRANSPOSEMODE_LOCK and sTRANSPOSEMODE_SPEEDFROMPITCH are 142 to 144,
	 * but sTRANSPOSEMODE_LOCK_SPEED is 2126, so these modes do not form one range. The sTRIANGLE_
	 * names do fill 57669 to 57673 without gaps, in the order PLAYBACK, STOPPED, DRAG, SCRUB,
	 * ZOOM.
	 */
	public static final int sTOUCH_ADD_FX=57725,sTOUCH_SENSITIVITY=58217,sTOUCH_TO_ADD_ONE=762,
			sTO_EXIT_FULLSCREEN=544,sTRACK=406,sTRACKDOWN=40436,sTRACKEFX=40308,
			sTRACKS=463,sTRACKUP=40437,sTRACK_COLOR=49017,sTRACK_COMMENTS=836,
			sTRACK_LENGTH=40404,sTRACK_MIXER=434,sTRANSFER_SUCCESSFUL=40579,sTRANSIENTS=993,
			sTRANSIENT_DETECTOR=727,sTRANSIENT_MARKER_DELETE=731,sTRANSPORT_TOOLBAR=314,
			sTRANSPOSE=58017,sTRANSPOSEMODE_LOCK=143,sTRANSPOSEMODE_LOCK_SPEED=2126,
			sTRANSPOSEMODE_NORMAL=142,sTRANSPOSEMODE_SPEEDFROMPITCH=144,sTRANSPOSE_MODE=149,
			sTRANSPOSE_MODE_SHORT=65332,sTRIAL_EXPIRED_WHAT_TO_DO=515,sTRIAL_WILL_NOW_EXPIRE_ON=386,
			sTRIANGLE_DRAG=57671,sTRIANGLE_PLAYBACK=57669,sTRIANGLE_SCRUB=57672,
			sTRIANGLE_STOPPED=57670,sTRIANGLE_ZOOM=57673,sTRIM=325,sTRUE_PEAK_METER_MODE=2093,
			sTRY=523,sTRYAGAIN_CONTACT=58060,sTRY_DIFFERENT_LOCATION=770,
			sTRY_DIFFERENT_SETTINGS=740,sTRY_FREE=974,sTRY_THIS_LOOP_WITH=65420;
	/**
	 * sTUNER_FEAT_0 through sTUNER_FEAT_4 are 50540 plus the digit; for example, sTUNER_FEAT_3
	 * gives 50543. The other sTUNER_ names range from 482 to 57691 with no shared block, including
	 * sTUNER_DISCOUNT 50552 and sTUNER_FULL_ACCESS 50553 just above the feature run.
	 */
	public static final int sTUNED_QUANTUM=702,sTUNER=482,sTUNER_BASIC=650,sTUNER_CALIBRATION=652,
			sTUNER_CALIBRATION_RESET=653,sTUNER_CALIBRATION_SET=654,sTUNER_DISCOUNT=50552,
			sTUNER_FAST=644,sTUNER_FEAT_0=50540,sTUNER_FEAT_1=50541,sTUNER_FEAT_2=50542,
			sTUNER_FEAT_3=50543,sTUNER_FEAT_4=50544,sTUNER_FULL_ACCESS=50553,sTUNER_HIDE=649,
			sTUNER_LABEL=679,sTUNER_LANGUAGE=714,sTUNER_PEAK_DECAY=602,sTUNER_PEAK_RESET=626,
			sTUNER_PRECISION=57691,sTUNER_PRESET=703,sTUNER_PURCHASE_MESSAGE=657,
			sTUNER_RESTORE=659,sTUNER_RESTORE_INAPP=658,sTUNER_SENSIBILITY=577,
			sTUNER_SETTINGS=572,sTUNER_SLOW=647,sTUNER_TITLE=660,sTUNE_DEVICES=2165,
			sTUNE_LIKE_A_PRO=50538,sTUNING=2154,sTUNING_METHOD=576;
	/**
	 * The sTUTORIAL_ values do not form one block. Most in this statement lie between 65469 and
	 * 65523, but sTUTORIAL_ACCOUNT_CREATION_EXPLAINER is 1882, sTUTORIAL_OPEN_PIANOROLL 1913,
	 * sTUTORIAL_MAKE_KEYBOARD_FULLSCREEN 2135, sTUTORIAL_CLOSE_EQ 2295, sTUTORIAL_ERROR 49071 and
	 * sTUTORIAL_COMPLETED 58190.
	 */
	public static final int sTUNING_PRECISION=610,sTURN_OFF=466,sTURN_ON=467,sTURN_PC=58083,
			sTUTORIAL=58193,sTUTORIAL_ACCOUNT_CREATION_EXPLAINER=1882,
			sTUTORIAL_ADD_DRUM=65483,sTUTORIAL_ADD_EFFECT=65476,sTUTORIAL_ADD_HH=65489,
			sTUTORIAL_ADD_INSTRUMENT=65490,sTUTORIAL_ADD_KEYS=65514,sTUTORIAL_ADD_KICK=65486,
			sTUTORIAL_ADD_LOOP=65471,sTUTORIAL_ADD_RIMSHOT=65488,sTUTORIAL_ADD_SNARE=65487,
			sTUTORIAL_ADJUST_AUTOTUNE=65511,sTUTORIAL_BASS_LITE=65491,sTUTORIAL_CHOOSE_BASS=65485,
			sTUTORIAL_CHOOSE_BASS_AMP=65500,sTUTORIAL_CHOOSE_PRESET=65506,
			sTUTORIAL_CHOOSE_REVERB=65513,sTUTORIAL_CHOOSE_SYNTH=65515,
			sTUTORIAL_CHOOSE_VOCALTUNE=65510,sTUTORIAL_CLOSE_EQ=2295,sTUTORIAL_CLOSE_KEYBOARD=65521,
			sTUTORIAL_COMPLETED=58190,sTUTORIAL_DRAG_PRESET_ORB=65481,sTUTORIAL_EQ=65505,
			sTUTORIAL_ERROR=49071,sTUTORIAL_GO_AHEAD=65478,sTUTORIAL_IMPORT_ANOTHER_AUDIO=65508,
			sTUTORIAL_IMPORT_AUDIO=65503,sTUTORIAL_IMPORT_LEAD_VOCAL=65509,
			sTUTORIAL_IMPORT_VOCAL=65504,sTUTORIAL_LEAD_VOCAL_ADD_EFX=65474,
			sTUTORIAL_LEAD_VOCAL_SECOND_EFFECT=65512,sTUTORIAL_LOOP_MODE=65472,
			sTUTORIAL_MAKE_KEYBOARD_FULLSCREEN=2135,sTUTORIAL_MENU=65522,
			sTUTORIAL_NEW_SONG=65523,sTUTORIAL_OPEN_KEYBOARD=65517,sTUTORIAL_OPEN_PIANOROLL=1913;
	/**
	 * Twenty sUNDO_ names fill 169 to 188 without gaps, from sUNDO_VOLUME_EDIT at 169 to
	 * sUNDO_REMOVE_ENVELOPE_NODE at 188. sUNDO, sUNDO_ERROR, sUNDO_ERROR_RESTORING and
	 * sUNDO_WHOLEFILE sit apart at 40091, 40092, 40080 and 40079. The tutorial names continuing
	 * here add 58177, 2278, 49070 and 49072 to the spread.
	 */
	public static final int sTUTORIAL_OPEN_SAMPLER=65499,sTUTORIAL_OPEN_TRACK_MIXER=65475,
			sTUTORIAL_PIANOROLL_ADD_AB=65495,sTUTORIAL_PIANOROLL_ADD_C=65498,
			sTUTORIAL_PIANOROLL_ADD_EB=65494,sTUTORIAL_PIANOROLL_ADD_F=58177,
			sTUTORIAL_PIANOROLL_ADD_F_AB=65496,sTUTORIAL_PIANOROLL_ADD_G=65497,
			sTUTORIAL_PIANOROLL_ADD_START_C=65493,sTUTORIAL_PLAY_NOTES=65519,
			sTUTORIAL_PRESET_BAR=65501,sTUTORIAL_PREVIEW_LOOP=65470,sTUTORIAL_QUIT=49070,
			sTUTORIAL_RECORD_WHEN_READY=65520,sTUTORIAL_RETURN_TO_TIMELINE=65482,
			sTUTORIAL_SCROLL_DOWN=65477,sTUTORIAL_SELECT_PRESET=65507,sTUTORIAL_SHOW_TIMELINE=2278,
			sTUTORIAL_START=65469,sTUTORIAL_START_AGAIN=49072,sTUTORIAL_TRY_CHORUS=65480,
			sTUTORIAL_USE_NTRACK_PLUGINS=65479,sTUTORIAL_USE_SS=65484,sTYPE=65180,
			sUI_SIZE=2271,sUI_ZOOM=2274,sUKULELE=50557,sUNABLE_TO_OPEN=844,sUNABLE_TO_PURCHASE=57984,
			sUNABLE_TO_PURCHASE_TUNER_PRO=705,sUNARM_TRACK=293,sUNDO=40091,
			sUNDOCKWINDOWS=40325,sUNDOCK_PLUGIN_EDITOR=1879,sUNDO_ADDBLANKAUDIO=174,
			sUNDO_ADDMIDITRACK=179,sUNDO_ADD_BLANKMIDITRACK=175,sUNDO_CUT_MIDI=183,
			sUNDO_DELETE_MIDI_EVENT=181,sUNDO_DELETE_SELECTION=186,sUNDO_EFX_PARAMETER=176,
			sUNDO_ERROR=40092,sUNDO_ERROR_RESTORING=40080,sUNDO_EXCHANGE_TRACKS=171,
			sUNDO_FADER_MOVEMENT=177,sUNDO_INSERT_MIDI_EVENT=180,sUNDO_LOCK_PART=173,
			sUNDO_PASTE_MIDI=182,sUNDO_QUANTIZE=172,sUNDO_REC_MIDI=178,sUNDO_REMOVE_CHANNEL=187,
			sUNDO_REMOVE_ENVELOPE_NODE=188,sUNDO_SAVE_SELECTION=185,sUNDO_STRETCH_SFREQ=170,
			sUNDO_TEMPO_CHANGE=184,sUNDO_VOLUME_EDIT=169,sUNDO_WHOLEFILE=40079,
			sUNFREEZE=21,sUNGHOST_PART=49053,sUNGROUP_PARTS=390,sUNKNOWN_EMAIL=65325,
			sUNLEARN=911,sUNLIMITED_MP3EXPORT=934,sUNLINKED_CHANNELS=57700,
			sUNLOCK_FEATURES=58088,sUNLOCK_NEWFEATURES=58096,sUNLOCK_THIS_FEATURE=2167,
			sUNREGISTERED_NOISEMIX_SIGN=474,sUNSUPPORTED_FILE_TYPE=57776,
			sUNSUPPORTED_FORMAT=2085,sUNSUPPORTED_SAMPLE_FORMAT=250,sUP=65347,
			sUPDATE=65184,sUPDATEONLYSGW=49040,sUPDATE_ALREADY_STARTED=65371,
			sUPDATE_NOW=65440,sUPDATE_NTRACK_WILL_BE_CLOSED=65377,sUPGRADE=58071,
			sUPGRADE_NOW=58095,sUPLOADING_DROPBOX=65305,sUPLOAD_ON_SONGTREE=58067;
	/**
	 * sVSTSUBMENU_MONO, sVSTSUBMENU_STEREO, sVSTSUBMENU_MTOS and sVSTSUBMENU_MS run from 57675 to
	 * 57678 in that order. The sVT_ names are 877 to 880 plus sVT_COLLAPSING_TO_MONO at 888.
	 * sWANT_LOAD_CLONED_SONG1 and sWANT_LOAD_CLONED_SONG2 are the consecutive pair 232 and 233.
	 */
	public static final int sUSB_DEVICE_DISCONNECTED=57765,sUSB_ERROR_MESSAGE=57985,
			sUSB_HI_POWER_ALERT=57762,sUSB_LOW_CHARGE_ALERT=57763,sUSED_WAVES=49008,
			sUSERNAME=58087,sUSERSTOP=40433,sUSER_GUIDE=57937,sUSER_PRESETS=2062,
			sUSE_AD_SUPPORTED_EDITION=2107,sUSE_CURRENT_SETTINGS=65366,sUSE_EVALUATION_VERSION=58084,
			sUSE_FREE_VERSION=547,sUSE_GPU_DRAWING=65416,sUSE_LOOPS=891,sUSE_RECOMMENDED_AUDIO_SETTINGS=65400,
			sUSE_REC_ROUTING=2142,sUSE_UNSAFE_AREA=2270,sVALIDATING=65320,sVALLOTTI=831,
			sVALUE=795,sVARIOUS=65421,sVELOCITY_RANGE=1918,sVERSION=58219,
			sVERTICAL_FONT=447,sVERTICAL_GRADIENT=584,sVERTICAL_ORIENTATION=446,
			sVERY_FAST=458,sVERY_HIGH_FREQUENCIES=620,sVERY_SLOW=462,sVIDEO_SYNC=40571,
			sVIDEO_TUTORIALS=2200,sVIEWALLSONG=40314,sVIEWBIGMIXER=40335,sVIEW_ALL_TRACK=40064,
			sVIEW_MASTER_MIXER=80,sVIEW_STARTUP_SCREEN=208,sVIEW_WAVESFOLDERS=49010,
			sVIOLIN=50559,sVOCALTUNE_PLUGIN=933,sVOICES=100,sVOICE_ENHANCEMENT=57729,
			sVOLUME=40041,sVSTCHANGESHAREDFOLDER=24,sVSTSUBMENU_MONO=57675,
			sVSTSUBMENU_MS=57678,sVSTSUBMENU_MTOS=57677,sVSTSUBMENU_STEREO=57676,
			sVST_SEARCHING=40521,sVT_COLLAPSING_TO_MONO=888,sVT_CORRECTION_AMOUNT=878,
			sVT_CORRECTION_LEVEL=880,sVT_CORRECTION_SPEED=877,sVT_INPUT_LEVEL=879,
			sWAITING_FOR_PRODUCT_INFO=65145,sWANT_LOAD_CLONED_SONG1=232,
			sWANT_LOAD_CLONED_SONG2=233,sWANT_REVERT_AUDIO=843,sWARNING=40396,
			sWARNING_NOISY_INPUT=57753,sWARNING_NO_UNDO=65368,sWARN_MULTIPLE_OUTPUTS=86,
			sWAVEFILE=40585,sWAVEFILEINMIDITRACKS=40378,sWAVEFILES=2246,
			sWAVEFILE_MODIFICATION_FUTURE=319,sWAVEFILE_OK_WANT_RECOVER=194,
			sWAVEFORM_TRANSPARENCY=2265,sWAVE_MAPPER_PLAYBACK=213,sWAVE_MAPPER_RECORD=212,
			sWEEK=376,sWELCOME_TO=65526,sWERKMEISTER=596,sWHICH_OFFSET=1030;
	/**
	 * sWZ_CLICK_RECORD_TITLE and sWZ_START_RECORD are both 890, and ssSNAP_TO_GRID_REPETITION
	 * equals sSTEP_RECORDING_BUTTON at 768, so neither pair can share one switch. The zoom names
	 * alternate axes: sZOOMINX 40053, sZOOMOUTX 40054, sZOOMINY 40055 and sZOOMOUTY 40056.
	 */
	public static final int sWHITE=712,sWHOLE_SONG=65303,sWINDOWSXP_OR_LATER=248,
			sWINDOWS_DEFAULT_SAMPLEFREQ_MISMATCH=65155,sWINDOW_SIZE=485,sWINDOW_TYPE=488,
			sWITH_BACKGROUND_SOUND=733,sWITH_LOUD_BACKGROUND_SOUNDS=734,sWORKING=40578,
			sWORKSPACE_MODE=863,sWORKSPACE_MODE_MESSAGE=864,sWRITE_TRANSIENTS_ON_FILE=730,
			sWRONG_FILE_FORMAT=230,sWRONG_LAME_VERSION=245,sWZ_ADD_ARMED_AUDIO=65153,
			sWZ_ADD_BLANK_AUDIO=65154,sWZ_CLICK_RECORD_TITLE=890,sWZ_CONTENT_TEXT_ARM=65143,
			sWZ_CONTENT_TITLE_ARM=65142,sWZ_NOT_NOW=889,sWZ_START_RECORD=890,
			sWZ_WATCH_A_TUTORIAL=65144,sWZ_WIN_TITLE_ARM=65141,sX_AXIS=489,sYEAR=65529,
			sYES=632,sYOUREUSING_ADSUPPORTED=2106,sYOUR_VERSION=58075,sYOU_ARE_LOGGED=65291,
			sYOU_CAN_ALWAYS_CHAGE_LATENCY_LATER_IN_THE_SETTINGS=2189,
			sYOU_CAN_ALWAYS_CHAGE_THIS_LATER=50535,sY_AXIS=490,sZOOMINX=40053,
			sZOOMINY=40055,sZOOMOUTX=40054,sZOOMOUTY=40056,sZOOM_ALL=308,
			sZOOM_LASTZOOM=49022,sZOOM_SELECTION=40063,ssSNAP_TO_GRID_REPETITION=768;
}
