package com.ralsadex.multiscreen.privateProtocol;

/**
 * Constants for the private protocol. Groups reuse the same numbers: 1 is IPMSG_BR_ENTRY, TR_KEY_1
 * and IPMSG_RSA_512 at once, so a value only means something within the command or field that
 * carries it. TR_KEY_0 is 0x0A, not 0, so digits 1 to 9 equal their key code but 0 does not. The
 * encryption flags are single distinct bits and can be combined with OR, e.g. IPMSG_RSA_1024 |
 * IPMSG_BLOWFISH_128 = 0x00020002; IPMSG_SIGN_MD5 at 0x10000000 clears all of them. The error
 * codes 1 to 8 are a plain sequence, not bits.
 */
public class IpMessageConst {

	/** DATA sheet PROTOCOL VERSION */
	public static final int VERSION = 0x0001;
	
	/** PORT NUMBER */
	public static final int PORT = 6537;
	
	/** COMMAND PORT NUMBER */
	public static final int Port_Command = 6553;
	
	/** HTTP SERVER PORT NUMBER */
	public static final int HTTPSERVER_PORT = 7983;
	
	/** BROADCAST(ENTRY) */
	public static final int IPMSG_BR_ENTRY = 0x00000001;
	
	/** BROADCAST(EXIT) */
	public static final int IPMSG_BR_EXIT = 0x00000002;
	
	/** BROADCAST(ABSENCE) */
	public static final int IPMSG_BR_ABSENCE = 0x00000004;
	
	/** ANSENTRY */
	public static final int IPMSG_ANSENTRY = 0x00000003;
	
	/** DATA sheet KEY */
	public static final int KEY = 0x00000095;
	
	/** IS ONLINE */
	public static final int ISONLINE = 0x00000096;
		
	/** STATE ON LINE  */
	public static final String ONLINE = "YES";
	
	/** CLIENTTYPE PHONE  */
	public static final String PHONE = "PHONE";
	
	/** CLIENTTYPE TV */
	public static final String TV = "TV";
	
	/** MOUSE */
	public static final int MOUSE = 0x00000097;		
	
	/** AIWI GAME COMMAND */
	public static final int AIWI_GAME = 0x0000009C;
	
	/**VOICE INPUT COMMAND */
	public static final int VOICE_INPUT = 0x0000009D;
	
	/**LOAD COMMAND */
	public static final int LOAD = 0x0000009E;
	
	/**GET_CLIENTTYPE */
	public static final int GET_CLIENTTYPE = 0x0000009F;
	
	/* Remote Controller Key Code */
	public static final int INPUTSTR = 0x0000009B;
		
	/** KEY NUMBER 0 */
	public static final int TR_KEY_0        = 0x0000000A;
	
	/** KEY NUMBER 1 */
	public static final int TR_KEY_1        = 0x00000001;
	
	/** KEY NUMBER 2 */
	public static final int TR_KEY_2        = 0x00000002;
	
	/** KEY NUMBER 3 */
	public static final int TR_KEY_3        = 0x00000003;
	
	/** KEY NUMBER 4 */
	public static final int TR_KEY_4        = 0x00000004;
	
	/** KEY NUMBER 5 */
	public static final int TR_KEY_5        = 0x00000005;	
	
	/** KEY NUMBER 6 */
	public static final int TR_KEY_6        = 0x00000006;
	
	/** KEY NUMBER 7 */
	public static final int TR_KEY_7        = 0x00000007;
	
	/** KEY NUMBER 8 */
	public static final int TR_KEY_8        = 0x00000008;
	
	/** KEY NUMBER 9 */
	public static final int TR_KEY_9        = 0x00000009;
	
	/** KEY UP */
	public static final int TR_KEY_UP       = 0x0000000B;
	
	/** KEY DOWN */
	public static final int TR_KEY_DOWN     = 0x0000000C;
	
	/** KEY LEFT */
	public static final int TR_KEY_LEFT     = 0x0000000D;
	
	/** KEY RIGHT */
	public static final int TR_KEY_RIGHT    = 0x0000000E;
	
	/** KEY OK */
	public static final int TR_KEY_OK       = 0x0000000F;
	
	/** KEY BACK */
	public static final int TR_KEY_BACK     = 0x00000010;
	
	/** KEY 3D */
	public static final int TR_KEY_3D       = 0x00000011;
	
	/** KEY MAINMENU */
	public static final int TR_KEY_MAINMENU  = 0x00000013;
	
	/** KEY SUBMENU */
	public static final int TR_KEY_SUBMENU   = 0x00000012;
	
	/** KEY POWER */
	public static final int TR_KEY_POWER    = 0x00000014;
	
	/** KEY VOL UP */
	public static final int TR_KEY_VOL_UP   = 0x00000015;
	
	/** KEY VOL DOWN */
	public static final int TR_KEY_VOL_DOWN = 0x00000016;
	
	/** KEY MUTE */
	public static final int TR_KEY_MUTE     = 0x00000017;
	
	/** KEY EPG */
	public static final int TR_KEY_EPG      = 0x00000018;
	
	/** KEY DISPLAY */
	public static final int TR_KEY_DISPLAY  = 0x00000019;
	
	/** KEY PLAYBACK */
	public static final int TR_KEY_PLAYBACK = 0x0000001A;
	
	/** KEY CH UP */
	public static final int TR_KEY_CH_UP    = 0x0000001B;
	
	/** KEY CH DOWN */
	public static final int TR_KEY_CH_DOWN  = 0x0000001C;
	
	/** KEY SOURCE */
	public static final int TR_KEY_SOURCE   = 0x0000001D;
	
	/** KEY SCALE */
	public static final int TR_KEY_SCALE    = 0x0000001E;
	
	/** KEY PICTURE */
	public static final int TR_KEY_PICTURE  = 0x0000001F;
	
	/** KEY FAVORITE */
	public static final int TR_KEY_FAVORITE = 0x00000020;
	
	/** KEY SEARCH */
	public static final int TR_KEY_SEARCH   = 0x00000021;
	
	/** KEY RED */
	public static final int TR_KEY_RED      = 0x00000022;
	
	/** KEY GREEN */
	public static final int TR_KEY_GREEN    = 0x00000023;
	
	/** KEY YELLOW */
	public static final int TR_KEY_YELLOW   = 0x00000024;
	
	/** KEY BLUE */
	public static final int TR_KEY_BLUE     = 0x00000025;
	
	/** KEY BACKSPACE */
	public static final int TR_KEY_BACKSPACE = 0x00000026;
	
	/** KEY MOUSELEFT */
	public static final int TR_KEY_MOUSELEFT = 0x00000027;
	
	/** KEY MOUSERIGHT */
	public static final int TR_KEY_MOUSERIGHT = 0x00000028;

	/** KEY INFOWINDOW */
	public static final int TR_KEY_INFOWINDOW = 0x00000029;
	/*
	 * Media App Key Code
	 */
	public static final int MEDIA_setVolume = 0x00000082;


	/**
	 * Media codes run without gaps from MEDIA_stop at 0x81 to 0x94, and KEY follows at 0x95. A new
	 * code placed inside 0x81 to 0x9F must first be checked against every constant in that span.
	 */
	public static final int MEDIA_setMute = 0x00000083;
	public static final int MEDIA_seek = 0x00000084;
	public static final int MEDIA_preparePlay = 0x00000085;
	public static final int MEDIA_play = 0x00000086;
	public static final int MEDIA_pause = 0x00000087;
	public static final int MEDIA_getVolume = 0x00000088;
	public static final int MEDIA_getSupportedMediaType = 0x00000089;
	public static final int MEDIA_getPlayStatus = 0x0000008A;
	public static final int MEDIA_getPlayState = 0x0000008B;
	public static final int MEDIA_getMute = 0x0000008C;
	public static final int MEDIA_getMediaDuration = 0x0000008D;
	public static final int MEDIA_getCurPlayPosition = 0x0000008E;
	public static final int MEDIA_getCurrentTransportActions = 0x0000008F;
	public static final int MEDIA_setPlayStatus = 0x00000090;
	public static final int MEDIA_setPlayState = 0x00000091;
	public static final int MEDIA_setMediaDuration = 0x00000092;
	public static final int MEDIA_setCurPlayPosition = 0x00000093;
	public static final int MEDIA_setCurrentTransportActions = 0x00000094;
	

	/**
	 * Lowest value of the media run, even though it is declared after the rest.
	 */
	public static final int MEDIA_stop = 0x00000081;

	/**
	 * These are text values, not numeric codes. Their exact spelling and case are the value
	 * itself.
	 */
	public static final String MEDIA_TYPE_AUDIO = "Audio";
	public static final String MEDIA_TYPE_VIDEO = "Video";
	public static final String MEDIA_TYPE_IMAGE = "Image";

	public static final String MEDIA_STATE_STOPPED = "STOPPED";
	public static final String MEDIA_STATE_PLAYING = "PLAYING";
	public static final String MEDIA_STATE_TRANSITIONING = "TRANSITIONING";
	public static final String MEDIA_STATE_PAUSED_PLAYBACK = "PAUSED_PLAYBACK";
	public static final String MEDIA_STATE_PLAYER_EXIT = "PLAYER_EXIT";

	public static final String MEDIA_STATUS_OK = "OK";
	public static final String MEDIA_STATUS_ERROR_OCCURRED = "ERROR_OCCURRED";
	
	/**
	 * Second command range. Every value from 0xB0 to 0xBD is taken, so the next free one is 0xBE.
	 */
	public static final int MEDIA_PLAY_PREVIOUS = 0x000000B0;
	public static final int MEDIA_PLAY_NEXT = 0x000000B1;
	
	public static final int MEDIA_PLAY_NO_PREVIOUS_FILE = 0x000000B2;
	public static final int MEDIA_PLAY_NO_NEXT_FILE = 0x000000B3;
	public static final int MEDIA_PICTURE_ROTATE = 0x000000B4;
	public static final int MEDIA_SET_PICTURE_SLIDE_SHOW = 0x000000B5;
	
	public static final int MEDIA_SET_MUSIC_PLAY_MODE = 0x000000B6;
	
	/**
	 * The getter has the lower value here (GET 0xB7, SET 0xB8), so the order of names gives no
	 * rule for the numbers.
	 */
	public static final int SET_SYSTEM_VOLUME = 0x000000B8;
	public static final int GET_SYSTEM_VOLUME = 0x000000B7;
	
	/**
	 * The pairing is reversed again here: GET_PLAYING_NAME is 0xBA and SEND_PLYAING_NAME is 0xB9.
	 */
	public static final int GET_PLAYING_NAME = 0x000000BA;
	public static final int SEND_PLYAING_NAME = 0x000000B9;
	public static final int PICTURE_PLAYER_EXIT = 0x000000BB;
	public static final int PLAY_SEEKTO = 0x000000BC;
	
	/**
	 * Highest command code in this class.
	 */
	public static final int SEND_PHONE_NAME = 0x000000BD;
	
	//Commond Sheet Key 
	public static final String CLIENTTYPE = "clienttype";
	
	/* Error Codes */
	/** IP_ERROR */
	public static final int IPMSG_IP_ERROR = 1;

	/** SOCKET_ERROR */
	public static final int IPMSG_SOCKET_ERROR = 2;

	/** PORT_ERROR */
	public static final int IPMSG_PORT_ERROR = 3;

	/** GET_LOCAL_IP_ERROR */
	public static final int IPMSG_GET_LOCAL_IP_ERROR = 4;

	/** GET_UDP_DATA_ERROR */
	public static final int IPMSG_GET_UDP_DATA_ERROR = 5;
	
	/** IS_NULL_ERROR */
	public static final int IPMSG_DATA_IS_NULL_ERROR = 6;
	
	/** SEND_UDP_DATA_ERROR */
	public static final int IPMSG_SEND_UDP_DATA_ERROR = 7;
		
	/** DECODE_ERROR */
	public static final int IPMSG_DECODE_ERROR = 8;
	
	
	
	// sending and receiving encryption flags
	/** RSA_1024 */
	public static final int IPMSG_RSA_1024 = 0x00000002;
	/** RSA_2048 */
	public static final int IPMSG_RSA_2048 = 0x00000004;
	/** RC2_40 */
	public static final int IPMSG_RC2_40 = 0x00001000;
	/** RC2_128 */
	public static final int IPMSG_RC2_128 = 0x00004000;
	/** RC2_256 */
	public static final int IPMSG_RC2_256 = 0x00008000;
	/** BLOWFISH_128 */
	public static final int IPMSG_BLOWFISH_128 = 0x00020000;
	/** BLOWFISH_256 */
	public static final int IPMSG_BLOWFISH_256 = 0x00040000;	
	/** RSA_512 */
	public static final int IPMSG_RSA_512 = 0x00000001;	

	// digital signatures
	/** SIGN_MD5 */
	public static final int IPMSG_SIGN_MD5 = 0x10000000;
}
