/*
 * Defines the numeric codes for command categories, the command values within each category,
 * notification types, list flags and photo icon moves. It also wraps those codes into small binary
 * messages for a NativeA3sClient. Each send method builds a fresh local A3sBlob, writes the
 * category byte m, then the sub-command byte sm, then any payload. It then passes the blob's
 * buffer to SendCommandInform, which returns nothing to the caller, or to SendCommandExecute,
 * whose byte[] reply is returned. The send methods are synchronized on the Utils instance, so
 * calls through one instance never interleave, but separate instances do not block each other.
 */
package zaltaro;

import android.util.Log;

import java.io.IOException;

/**
 * Apart from the constants, the class has no fields, so the only state its instance methods share
 * is the monitor that synchronized locks; callers must use the same Utils object to get that
 * mutual exclusion.
 */
public class Utils {

	/* Command Category */
	public static final byte UCW_COMMAND_MAIN 				= 0;
	/**
	 * Together with UCW_COMMAND_MAIN these category codes run 0–3 and fit the byte m argument of
	 * the send methods.
	 */
	public static final byte UCW_COMMAND_FORUM 				= 1;
	public static final byte UCW_COMMAND_SLIDE 				= 2;
	public static final byte UCW_COMMAND_PHOTO				= 3;

	/* UCW_COMMAND_MAIN 值定义 ========================================================================*/
	public static final byte UCW_COMMAND_MOVE_IN 			= 0;
	/**
	 * Main sub-command values are declared as byte, so any new one must stay at or below 127 to be
	 * assigned without a cast.
	 */
	public static final byte UCW_COMMAND_MOVE_OUT 			= 1;
	public static final byte UCW_COMMAND_MOVE_UP 			= 2;
	public static final byte UCW_COMMAND_MOVE_DOWN 			= 3;
	public static final byte UCW_COMMAND_MOVE_LEFT 			= 4;
	public static final byte UCW_COMMAND_MOVE_RIGHT 		= 5;
	public static final byte UCW_COMMAND_LOOK_UP 			= 6;
	public static final byte UCW_COMMAND_LOOK_DOWN 			= 7;
	public static final byte UCW_COMMAND_LOOK_LEFT 			= 8;
	public static final byte UCW_COMMAND_LOOK_RIGHT 		= 9;
	public static final byte UCW_COMMAND_STOP_MOVEMENT 		= 10;
	public static final byte UCW_COMMAND_TAKE_CONTROL 		= 11;
	public static final byte UCW_COMMAND_CHANGE_CAMERA 		= 12;

	public static final byte UCW_COMMAND_START_TRAVEL 		= 13;
	public static final byte UCW_COMMAND_START_FLY 			= 14;
	public static final byte UCW_COMMAND_START_DRIVE 		= 15;
	public static final byte UCW_COMMAND_START_WALK 		= 16;
	public static final byte UCW_COMMAND_EXECUTE_SCRIPT 	= 17;
	public static final byte UCW_COMMAND_FREE_MODE 			= 18;
	public static final byte UCW_COMMAND_TOGGLE_TRAFFIC 	= 19;
	public static final byte UCW_COMMAND_TOGGLE_ENVIRONMENT = 20;
	public static final byte UCW_COMMAND_CHANGE_CONTEXT 	= 21;
	public static final byte UCW_COMMAND_MOUSE_LEFT_UP 		= 22;
	public static final byte UCW_COMMAND_MOUSE_LEFT_DOWN 	= 23;
	/**
	 * No constant in this block takes 24: the left-button codes are 22–23 and the right-button
	 * codes 25–26.
	 */
	public static final byte UCW_COMMAND_MOUSE_RIGHT_UP 	= 25;
	public static final byte UCW_COMMAND_MOUSE_RIGHT_DOWN 	= 26;
	public static final byte UCW_COMMAND_MOUSE_MOVE 		= 27;
	public static final byte UCW_COMMAND_KEY_UP 			= 28;
	public static final byte UCW_COMMAND_KEY_DOWN 			= 29;
	public static final byte UCW_COMMAND_START_DISCUSSION 	= 30;	// 开始标注
	public static final byte UCW_COMMAND_START_DISCUSSION_AREA 	= 31;	// 开始号形标注
	public static final byte UCW_COMMAND_SAVE_DISCUSSION 	= 32;	// 保存标注
	public static final byte UCW_COMMAND_SAVE_DISCUSSION_AREA 	= 33;		// 保存号形标注
	public static final byte UCW_COMMAND_CANCEL_DISCUSSION 	= 34;			// 取消保存标注
	public static final byte UCW_COMMAND_COMMENT_DISCUSSION = 35;		// 添加标注评论
	public static final byte UCW_COMMAND_ADD_SUBDISCUSSION 	= 36;		// 新增子标注评论
	public static final byte UCW_COMMAND_CHANGE_ANNOTATION 	= 37;		// 隐藏显示标注
	public static final byte UCW_COMMAND_CREATE_EDIT 		= 38;		// 添加标注图形
	public static final byte UCW_COMMAND_COPY_SHAPE 		= 39;		// 复制标注图形

	public static final byte UCW_COMMAND_DELETE_SHAPE 		= 40;
	public static final byte UCW_COMMAND_END_EDITION 		= 41;

	public static final byte UCW_COMMAND_ALPHA_CONTOUR 		= 42;
	public static final byte UCW_COMMAND_ALPHA_INNER 		= 43;

	public static final byte UCW_COMMAND_CONTOURSTYLE_CONTOURFILL 	= 44;
	public static final byte UCW_COMMAND_CONTOURSTYLE_CONTOURONLY 	= 45;
	public static final byte UCW_COMMAND_CONTOURSTYLE_FILLONLY 		= 46;

	/**
	 * The suffixes 2, 4 and 8 are part of the names only; the values sent are 47, 48 and 49.
	 */
	public static final byte UCW_COMMAND_CONTOURWIDTH_2 	= 47;
	public static final byte UCW_COMMAND_CONTOURWIDTH_4 	= 48;
	public static final byte UCW_COMMAND_CONTOURWIDTH_8 	= 49;

	public static final byte UCW_COMMAND_INNER_COLOR 		= 50;
	public static final byte UCW_COMMAND_CONTOUR_COLOR 		= 51;
	public static final byte UCW_COMMAND_SELECTION 			= 52;
	public static final byte UCW_COMMAND_POLYLINE 			= 53;
	public static final byte UCW_COMMAND_POLYGON 			= 54;
	public static final byte UCW_COMMAND_LINE 				= 55;
	public static final byte UCW_COMMAND_CLOSEDLINE 		= 56;
	public static final byte UCW_COMMAND_RECTANGLE 			= 57;

	public static final byte UCW_COMMAND_TRIANGLE 			= 58;
	public static final byte UCW_COMMAND_CROSS 				= 59;
	public static final byte UCW_COMMAND_STAR 				= 60;
	public static final byte UCW_COMMAND_DIAMOND 			= 61;
	public static final byte UCW_COMMAND_ARROW 				= 62;
	public static final byte UCW_COMMAND_ELLIPSE 			= 63;
	public static final byte UCW_COMMAND_TEXT 				= 64;

	public static final byte UCW_COMMAND_ROTATECLOCK 		= 65;
	public static final byte UCW_COMMAND_ROTATECOUNTERCLOCK = 66;
	public static final byte UCW_COMMAND_BIGGER 			= 67;
	public static final byte UCW_COMMAND_SMALLER 			= 68;
	public static final byte UCW_COMMAND_END_TRANSFORMATION = 69;
	public static final byte UCW_COMMAND_FINISH_SHAPE 		= 70;
	public static final byte UCW_COMMAND_SHAPE_TEXT 		= 71;

	public static final byte UCW_COMMAND_SELECT_DISCUSSION = 72;
	public static final byte UCW_COMMAND_GET_3D_COORDINATE = 73;	// 获取二维坐标的三维位置坐标
	public static final byte UCW_COMMAND_GET_DISCUSSION = 74;
	public static final byte UCW_COMMAND_GET_DISCUSSION_AREA = 75;
	public static final byte UCW_COMMAND_GET_SLIDE_INFO = 76;
	public static final byte UCW_COMMAND_GET_SLIDE_LIST = 77;
	public static final byte UCW_COMMAND_SLIDE_NAME = 78;
	public static final byte UCW_COMMAND_DELETE_SLIDE = 79;
	public static final byte UCW_COMMAND_CANCEL_SLIDE_EDITION = 80;
	public static final byte UCW_COMMAND_RE_EDIT = 81;
	public static final byte UCW_COMMAND_GET_SLIDE_SELECTION = 82;	// 获取选中的标注

	public static final byte UCW_COMMAND_EDIT_DISCUSSION = 83;
	public static final byte UCW_COMMAND_EDIT_DISCUSSION_COMMENT = 84;
	public static final byte UCW_COMMAND_DELETE_DISCUSSION = 85;		// 删除标注
	public static final byte UCW_COMMAND_DELETE_COMMENT = 86;
	public static final byte UCW_COMMAND_CHANGE_VISIBILITY = 87;

	/**
	 * A (byte) cast on a literal from 88 to 115 changes nothing, because each already fits in a
	 * byte; only literals of 128 or more would wrap, for example (byte) 128 becomes -128.
	 */
	public static final byte UCW_COMMAND_CHANGE_SCENARIO = (byte) 88;
	public static final byte UCW_COMMAND_GET_RUNNING_SCENARIOS = (byte) 89;		// 获取正在运行的事件

	public static final byte UCW_COMMAND_GET_PROJECT_INFO = (byte) 90;
	public static final byte UCW_COMMAND_PASSWORD = (byte) 91;		// 密码输入

	public static final byte UCW_COMMAND_UNSELECT = (byte) 92;
	public static final byte UCW_COMMAND_MOVEMODE_LOOK = (byte) 93;
	public static final byte UCW_COMMAND_MOVEMODE_SPIN = (byte) 94;

	public static final byte UCW_COMMAND_JUMP = (byte) 95;

	public static final byte UCW_COMMAND_SPEED_UP = (byte) 96;
	public static final byte UCW_COMMAND_SPEED_DOWN = (byte) 97;
	public static final byte UCW_COMMAND_STOP_COMMAND = (byte) 98;		// 主场景中取消正在执行的命令

	public static final byte UCW_COMMAND_MOUSE_WHEEL = 99;				// 鼠标滑轮

	public static final byte UCW_COMMAND_LOSE_CONTROL = 100;

	public static final byte UCW_COMMAND_EDIT_DISCUSSION_AREA 	= 101;
	public static final byte UCW_COMMAND_GET_DISCUSSION_LIST = 102;		// 获取标注列表
	public static final byte UCW_COMMAND_JUMPTO_DISCUSSION = 103;		// 跳轉到标注

	public static final byte UCW_COMMAND_STOPSPIN_DISCUSSION = 104;
	public static final byte UCW_COMMAND_EDIT_SUBDISCUSSION = 105;

	public static final byte UCW_COMMAND_SLIDE_COLOR = 106; 		// 设置场景的平均颜色
	public static final byte UCW_COMMAND_JUMP_TO_CURRENT_POSITION = 107;

	public static final byte UCW_COMMAND_DISCUSSION_POINT_DIAMETER = (byte) 108;

	public static final byte UCW_COMMAND_SET_PHOTO = (byte) 109;
	public static final byte UCW_COMMAND_SELECT_PHOTO = (byte) 110;
	public static final byte UCW_COMMAND_DELETE_PHOTO = (byte) 111;
	public static final byte UCW_COMMAND_GET_PHOTO_FROM_LIST = (byte) 112;
	public static final byte UCW_COMMAND_GET_PHOTO_LIST = (byte) 114;
	public static final byte UCW_COMMAND_EDIT_PHOTO = (byte) 115;			// 编辑点云文件
	/**
	 * The highest main value here is 123, which leaves room up to 127 before a cast, and a
	 * negative result, would be needed.
	 */
	public static final byte UCW_COMMAND_JUMP_TO_PHOTO = 116;
	public static final byte UCW_COMMAND_PHOTO_ICON_MOVE_NORTH = 117;
	public static final byte UCW_COMMAND_PHOTO_ICON_MOVE_WEST = 118;
	public static final byte UCW_COMMAND_PHOTO_ICON_MOVE_EAST = 119;
	public static final byte UCW_COMMAND_PHOTO_ICON_MOVE_SOUTH = 120;
	public static final byte UCW_COMMAND_PHOTO_ICON_MOVE_UPPER = 121;
	public static final byte UCW_COMMAND_PHOTO_ICON_MOVE_LOWER = 122;
	public static final byte UCW_COMMAND_PHOTO_ICON_MOVE_RESET = 123;


	/* UCW_COMMAND_FORUM 值定义 ====================================================================================*/
	public static final int FORUM_CREATION_DISCUSSION_START  = 1;
	/**
	 * The values are declared out of numeric order: the start steps are 1 (discussion) and 2
	 * (area), and the completed steps are 3 and 4.
	 */
	public static final int FORUM_CREATION_DISCUSSION = 3;
	public static final int FORUM_CREATION_AREA_START = 2;
	public static final int FORUM_CREATION_AREA = 4;


	/* UCW_COMMAND_MAIN 的通知类型 ==================================================================================*/
	public static final byte UCW_NOTIFY_NAVIGATION_FREE = 5;
	/**
	 * Notification types reuse the same small numbers as command values, for example 5 is both
	 * UCW_COMMAND_MOVE_RIGHT and UCW_NOTIFY_NAVIGATION_FREE, so a value only has meaning together
	 * with the category and message it arrives in.
	 */
	public static final byte UCW_NOTIFY_NAVIGATION_TRAVEL = 6;
	public static final byte UCW_NOTIFY_NAVIGATION_FLY = 7;
	public static final byte UCW_NOTIFY_NAVIGATION_DRIVE = 8;
	public static final byte UCW_NOTIFY_NAVIGATION_WALK = 9;
	public static final byte UCW_NOTIFY_NAVIGATION_SCRIPT = 10;
	public static final byte UCW_NOTIFY_FORUM_DISCUSSION_OPEN = 11;
	public static final byte UCW_NOTIFY_FORUM_DISCUSSION_AREA_OPEN = 12;
	public static final byte UCW_NOTIFY_FORUM_DISCUSSION_CREATE = 13;
	public static final byte UCW_NOTIFY_FORUM_READ_ONLY = 14;
	public static final byte UCW_NOTIFY_SLIDE_LIST_CHANGED = 15;
	public static final byte UCW_NOTIFY_SLIDE_SHAPE_CHANGED = 16;
	public static final byte UCW_NOTIFY_SLIDE_UNAVAILABLE = 17;
	public static final byte UCW_NOTIFY_SLIDE_SELECTION_CHANGED = 18;
	public static final byte UCW_NOTIFY_ENVIRONMENT_STARTED = 19;
	public static final byte UCW_NOTIFY_ENVIRONMENT_STOPPED = 20;
	public static final byte UCW_NOTIFY_TRAFFIC_STARTED = 21;
	public static final byte UCW_NOTIFY_TRAFFIC_STOPPED = 22;
	public static final byte UCW_NOTIFY_VISIBILITY_CHANGED = 23;
	public static final byte UCW_NOTIFY_SCENARIO_CHANGED = 24;

	public static final byte UCW_NOTIFY_SELECT_DISCUSSION = 25;  //选中标注
	public static final byte UCW_NOTIFY_GET_DISCUSSION = 26;
	public static final byte UCW_NOTIFY_GET_DISCUSSION_AREA = 27;

	public static final byte UCW_NOTIFY_ADD_SUBDISCUSSION = 28;
	public static final byte UCW_NOTIFY_SLIDE_READ_ONLY = 29;
	public static final byte UCW_NOTIFY_DISCUSSION_LIST_CHANGED = 30;

	public static final byte UCW_NOTIFY_NO_SELECT_DISCUSSION = 31;	// 没有选中标注

	public static final byte UCW_NOTIFY_ADD_INFO_MSG = 32;		// 添加信息數據
	public static final byte UCW_NOTIFY_CLEAR_INFO_MSG = 33;	// 清除所有信息數據

	public static final byte UCW_NOTIFY_SELECT_PHOTO = 34;		// 點雲选择
	public static final byte UCW_NOTIFY_GET_PHOTO = 35;
	public static final byte UCW_NOTIFY_PHOTO_LIST_CHANGED = 36;	// 点云列表改变
	public static final byte UCW_NOTIFY_PHOTO_READ_ONLY = 37;   	// 点云是只读的


	/* UCW_COMMAND_FORUM 的通知类型 ==================================================================================*/

	public static final byte UCW_NOTIFY_CONTROL_NONE           	= 0;    // 无
	/**
	 * Control-state notifications take the values 0 to 4, starting again from zero independently
	 * of the main notification types.
	 */
	public static final byte UCW_NOTIFY_CONTROL_SINGLE_NOCONTROL  	= 1;
	public static final byte UCW_NOTIFY_CONTROL_SINGLE_WAITCONTROL 	= 2;
	public static final byte UCW_NOTIFY_CONTROL_SINGLE_CANCONTROL 	= 3;
	public static final byte UCW_NOTIFY_CONTROL_ALL            	= 4;
	public static final byte UCW_NOTIFY_CONTROL_SINGLE_HASCONTROL  	= 3;

	/**
	 * These flags are consecutive integers, not separate bits: 0x03 equals FLAG_SCROLL_LIST |
	 * FLAG_INPUT. Combining them with | would produce another flag's value, so they can only be
	 * compared with ==.
	 */
	public static final int FLAG_SCROLL_LIST            =  0x01;
	public static final int FLAG_INPUT                  =  0x02;
	public static final int FLAG_FAVORITE               =  0x03;
	public static final int FLAG_HISTORY                =  0x04;
	public static final int FLAG_FULLLIST               =  0x05;

	//  点云定义
	public static final int PHOTO_ICON_MOVE_RESET     =  0;
	/**
	 * These int codes number the same directions differently from the
	 * UCW_COMMAND_PHOTO_ICON_MOVE_* bytes 117–123. North is 1 here and 117 there, but reset is 0
	 * here and 123 there, so converting between them needs an explicit mapping rather than a fixed
	 * offset.
	 */
	public static final int PHOTO_ICON_MOVE_NORTH     =  1;
	public static final int PHOTO_ICON_MOVE_WEST      =  2;
	public static final int PHOTO_ICON_MOVE_EAST      =  3;
	public static final int PHOTO_ICON_MOVE_SOUTH     =  4;
	public static final int PHOTO_ICON_MOVE_UPPER  	  =  5;
	public static final int PHOTO_ICON_MOVE_LOWER     =  6;

	/**
	 * An instance is needed because every helper below is a non-static method.
	 */
	public Utils() {
	}

	/**
	 * Decodes the first index bytes of bytetext, so index acts as a length counted from offset 0.
	 * For example, index 5 on a 10-byte array decodes bytes 0–4 and ignores the rest.
	 */
	public String from_utf8(byte[] bytetext, int index) {
		String text = null;
		// The String constructor uses the platform default charset, which is UTF-8 on Android. It
		// throws IndexOutOfBoundsException when index is negative or larger than the array length,
		// and NullPointerException for a null array.
		text = new String(bytetext, 0, index);
		return text;
	}

	/**
	 * This sends the shortest message, just the two header values, through SendCommandInform with
	 * a final argument of 0, as every inform method except tryInformXY does.
	 */
	synchronized public void inform(NativeA3sClient Client, byte m, byte sm)throws IOException{
		A3sBlob blob = new A3sBlob();
		// Casting a byte to char sign-extends it, so a negative byte such as -1 reaches WriteChar
		// as 65535. All the constants above are non-negative, so they pass through unchanged.
		blob.WriteChar((char) m);
		blob.WriteChar((char) sm);
		// The length argument is the full buffer length as the blob reports it, taken after all
		// writes are done.
		Client.SendCommandInform(blob.buffer, blob.buffer.length, 0);
	}

	/**
	 * Like inform, but with a single int payload appended after the two header values.
	 */
	synchronized public void informInteger(NativeA3sClient Client, byte m, byte sm, int i)throws IOException{
		A3sBlob blob = new A3sBlob();
		blob.WriteChar((char) m);
		blob.WriteChar((char) sm);
		blob.WriteInt(i);
		Client.SendCommandInform(blob.buffer, blob.buffer.length, 0);
	}

	/**
	 * Appends s using the blob's StringPack after the header; how the string is encoded is decided
	 * by A3sBlob.
	 */
	synchronized public void informString(NativeA3sClient Client, byte m, byte sm, String s)throws IOException{
		A3sBlob blob = new A3sBlob();
		blob.WriteChar((char) m);
		blob.WriteChar((char) sm);
		blob.StringPack(s);
		Client.SendCommandInform(blob.buffer, blob.buffer.length, 0);
	}

	/**
	 * Appends one float after the header, for example a value sent with one of the main
	 * sub-commands.
	 */
	synchronized public void informFloat(NativeA3sClient Client, byte m, byte sm, float f)throws IOException{
		A3sBlob blob = new A3sBlob();
		blob.WriteChar((char) m);
		blob.WriteChar((char) sm);
		blob.WriteFloat(f);
		Client.SendCommandInform(blob.buffer, blob.buffer.length, 0);
	}

	/**
	 * Unlike inform, this writes the header with WriteByte instead of a char cast, then adds two
	 * shorts. That limits each coordinate to the range -32768 to 32767, so larger screen values
	 * must be reduced by the caller before the narrowing cast.
	 */
	synchronized public void informXY(NativeA3sClient Client, byte m, byte sm, short x, short y)throws IOException{

		A3sBlob blob = new A3sBlob();
		blob.WriteByte(m);
		blob.WriteByte(sm);
		blob.WriteShort(x);
		blob.WriteShort(y);
		Client.SendCommandInform(blob.buffer, blob.buffer.length, 0);

	}

	/**
	 * This builds the same message as informXY and differs only in passing 1 instead of 0 as the
	 * last argument of SendCommandInform.
	 */
	synchronized public void tryInformXY(NativeA3sClient Client, byte m, byte sm, short x, short y)throws IOException{

		A3sBlob blob = new A3sBlob();
		blob.WriteByte(m);
		blob.WriteByte(sm);
		blob.WriteShort(x);
		blob.WriteShort(y);
		Client.SendCommandInform(blob.buffer, blob.buffer.length, 1);

	}


	/**
	 * The single payload byte goes through the same (char) cast as the header, so a negative b is
	 * sign-extended in the same way.
	 */
	synchronized public void informByte(NativeA3sClient Client, byte m, byte sm, byte b)throws IOException{

		A3sBlob blob = new A3sBlob();
		blob.WriteChar((char) m);
		blob.WriteChar((char) sm);
		blob.WriteChar((char) b);
		Client.SendCommandInform(blob.buffer, blob.buffer.length, 0);

	}

	/**
	 * The whole byte array is handed to WriteBinary after the header; any length prefix or framing
	 * is decided by A3sBlob.
	 */
	synchronized public void informBytes(NativeA3sClient Client, byte m, byte sm, byte[] bytes)throws IOException{

		A3sBlob blob = new A3sBlob();
		blob.WriteChar((char) m);
		blob.WriteChar((char) sm);
		blob.WriteBinary(bytes);
		Client.SendCommandInform(blob.buffer, blob.buffer.length, 0);

	}

	/**
	 * Colour components arrive as signed bytes, so a component of 200 is passed as -56. The (char)
	 * cast then turns it into 0xFFC8 before WriteChar receives it. The order of writes is fixed as
	 * red, green, blue.
	 */
	synchronized public void informColor(NativeA3sClient Client, byte m, byte sm, byte r, byte g, byte b)throws IOException{

		A3sBlob blob = new A3sBlob();
		blob.WriteChar((char) m);
		blob.WriteChar((char) sm);
		blob.WriteChar((char) r);
		blob.WriteChar((char) g);
		blob.WriteChar((char) b);
		Client.SendCommandInform(blob.buffer, blob.buffer.length, 0);

	}

	/**
	 * This waits on SendCommandExecute and returns its byte[] reply unchanged. Unlike the inform
	 * methods, it passes only the buffer and 0, with no explicit length, and any IOException
	 * propagates to the caller.
	 */
	synchronized public byte[] execute(NativeA3sClient Client, byte m, byte sm)throws IOException {
		A3sBlob blob = new A3sBlob();
		// These two log lines mark progress before the native call, so a hang or crash inside
		// SendCommandExecute can be located after the second log entry.
		Log.i("Utils", "Blob Created");
		blob.WriteByte(m);
		blob.WriteByte(sm);
		Log.i("Utils", "Blob type and command written");
		return Client.SendCommandExecute(blob.buffer,  0);
	}

	/**
	 * Sends the same m, sm, x, y layout as informXY but through SendCommandExecute, so the caller
	 * gets back the reply bytes.
	 */
	synchronized public byte[] executeXY(NativeA3sClient Client, byte m, byte sm, short x, short y)throws IOException {

		A3sBlob blob = new A3sBlob();
		blob.WriteByte(m);
		blob.WriteByte(sm);
		blob.WriteShort(x);
		blob.WriteShort(y);
		return Client.SendCommandExecute(blob.buffer, 0);

	}

}
