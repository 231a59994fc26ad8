/*
 * Turns info-type codes, either read from a received A3sBlob or passed in directly, into localized
 * strings, and shows each one in an alert dialog. addNewMessage reads a type byte and two flag
 * bytes. getInfoMessage then maps the type to a string resource, and showAlertDialog posts the
 * dialog through MainActivity.handler. Types without a matching case produce null and show
 * nothing, while the speed and height cases read their payload from the packet instead.
 */
package zaltaro;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.IOException;

import belsato.client.R;

public class InfoMsgManager {
	
	/**
	 * Type codes matched against the first byte of an info packet. Eleven of them map to a
	 * message: read-only forum, forum select, and the discussion, area and comment failures. The
	 * rest show nothing.
	 */
	public static final byte INFO_MSG_SAVE_DISCUSSION_FAIL = 0;
	public static final byte INFO_MSG_SAVE_DISCUSSION_AREA_FAIL = 1;
    public static final byte INFO_MSG_BOOSTER_ON = 2;
    public static final byte INFO_MSG_ENVIRONMENT_ON = 3;
    public static final byte INFO_MSG_ENVIRONMENT_OFF = 4;
    public static final byte INFO_MSG_TRAFFIC_ON = 5;
    public static final byte INFO_MSG_TRAFFIC_OFF = 6;
    public static final byte INFO_MSG_SPEED = 7;
    public static final byte INFO_MSG_HEIGHT = 8;
    public static final byte INFO_MSG_JUMP_ACTIVATED = 9;
    public static final byte INFO_MSG_FORUM_READ_ONLY = 10;
    public static final byte INFO_MSG_FORUM_NOT_READ_ONLY = 11;
    public static final byte INFO_MSG_FORUM_SELECT_FAIL = 12;
    public static final byte INFO_MSG_DELETE_DISCUSSION_FAIL = 13;
    public static final byte INFO_MSG_EDIT_DISCUSSION_FAIL = 14;
    public static final byte INFO_MSG_ADD_COMMENT_FAIL = 15;
    public static final byte INFO_MSG_EDIT_COMMENT_FAIL = 16;
    public static final byte INFO_MSG_DELETE_COMMENT_FAIL = 17;
    public static final byte INFO_MSG_ADD_DISCUSSION_FAIL = 18;
    public static final byte INFO_MSG_EDIT_AREA_FAIL = 19;
    public static final byte INFO_MSG_SLIDE_READ_ONLY = 20;
    public static final byte INFO_MSG_SLIDE_NOT_READ_ONLY = 21;
    public static final byte INFO_MSG_SLIDE_CREATE_FAIL = 22;
    public static final byte INFO_MSG_SLIDE_EDIT_CONTENT_FAIL = 23;
    public static final byte INFO_MSG_SLIDE_EDIT_INFOS_FAIL = 24;
    public static final byte INFO_MSG_SLIDE_DELETE_FAIL = 25;
    
    // Translate info message by error code
    private static String getInfoMessage(MainActivity mA, byte type, boolean isForumCmd, boolean isOE, A3sBlob packet)
    		throws IOException
    {
    	// A null result means no dialog is shown; it is returned for speed, height and every type
    	// without a case.
    	String infoMsg = null;
    	
    	switch(type)
    	{
    		// Forum commands
    	case INFO_MSG_FORUM_READ_ONLY:
    		infoMsg = mA.getString(R.string.L_INFO_MSG_FORUM_READ_ONLY);
    		break;
    	case INFO_MSG_FORUM_SELECT_FAIL:
    		infoMsg = mA.getString(R.string.L_INFO_MSG_FORUM_SELECT_FAIL);
    		break;
    	case INFO_MSG_SAVE_DISCUSSION_FAIL:
    		infoMsg = mA.getString(R.string.L_INFO_MSG_SAVE_DISCUSSION_FAIL);
    		break;
    	case INFO_MSG_SAVE_DISCUSSION_AREA_FAIL:
    		infoMsg = mA.getString(R.string.L_INFO_MSG_SAVE_DISCUSSION_AREA_FAIL);
    		break;
    	case INFO_MSG_ADD_DISCUSSION_FAIL:
    		infoMsg = mA.getString(R.string.L_INFO_MSG_ADD_DISCUSSION_FAIL);
    		break;
    	case INFO_MSG_EDIT_AREA_FAIL:
    		infoMsg = mA.getString(R.string.L_INFO_MSG_EDIT_AREA_FAIL);
    		break;
    	case INFO_MSG_EDIT_COMMENT_FAIL:
    		infoMsg = mA.getString(R.string.L_INFO_MSG_EDIT_COMMENT_FAIL);
    		break;
    	case INFO_MSG_ADD_COMMENT_FAIL:
    		infoMsg = mA.getString(R.string.L_INFO_MSG_ADD_COMMENT_FAIL);
    		break;
    	case INFO_MSG_DELETE_COMMENT_FAIL:
    		infoMsg = mA.getString(R.string.L_INFO_MSG_DELETE_COMMENT_FAIL);
    		break;
    	case INFO_MSG_DELETE_DISCUSSION_FAIL:
    		infoMsg = mA.getString(R.string.L_INFO_MSG_DELETE_DISCUSSION_FAIL);
    		break;
    	case INFO_MSG_EDIT_DISCUSSION_FAIL:
    		infoMsg = mA.getString(R.string.L_INFO_MSG_EDIT_DISCUSSION_FAIL);
    		break;
    	// Reads an int and then a byte so the packet's read position moves past this payload; the
    	// packet must be non-null for this case and the height case.
    	case INFO_MSG_SPEED:
    		// Skip speed payload, no message is shown
    		packet.ReadInt();
    		packet.ReadByte();
    		break;
    	case INFO_MSG_HEIGHT:
    		// Skip height payload, no message is shown
    		packet.ReadFloat();
    		break;
    	// Unlisted codes, such as INFO_MSG_BOOSTER_ON or the slide codes, read nothing further
    	// from the packet.
    	default:
    		break;
    	}
    	
    	return infoMsg;
    }
    
    /**
     * The listener's click does nothing, so pressing OK only dismisses the dialog, which
     * AlertDialog does for its buttons by itself.
     */
    private static DialogInterface.OnClickListener closeInfoMessage()
    {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface v, int arg1) {
            }
        };
    }
    
    private static synchronized void showAlertDialog(final MainActivity mA, final String msg)
    {
    	// The dialog is built inside a Runnable run on MainActivity.handler's thread rather than
    	// the caller's. synchronized covers only the post, not the later display.
    	MainActivity.handler.post(new Runnable() 
    	{
            @Override
            public void run() 
            {
            	 AlertDialog alert = new AlertDialog.Builder(mA).create();
            	 alert.setTitle("Info");
                 alert.setMessage(msg);
                 alert.setButton(mA.getString(R.string.L_OK), closeInfoMessage());
                 alert.show();
            }
        });
    }
    
    // Show info message read from packet
    public static void addNewMessage(MainActivity mA, A3sBlob packet)
    {
    	try
    	{
	    	// Read info type
	    	byte type = packet.ReadByte();
	    	// Order matters: the type, forum flag and OE flag are read one after another from the
	    	// same packet, before any payload. A flag byte counts as true only when it equals 1.
	    	boolean isForumCmd = packet.ReadByte() == 1;
	    	boolean isOE = packet.ReadByte() == 1;
	    	
	    	// Set string msg
	    	String infoMsg = getInfoMessage(mA, type, isForumCmd, isOE, packet);
	    	if(infoMsg != null)
	    	{
	    		// Show message through alert dialog
	    		showAlertDialog(mA, infoMsg);
	    	}
    	}
    	catch(IOException exc)
    	{
    		// A read error is only printed, and no dialog is shown.
    		exc.printStackTrace();
    	}
    }
    
    /**
     * Passes a null packet, so it suits only codes whose cases read no payload, not INFO_MSG_SPEED
     * or INFO_MSG_HEIGHT.
     */
    public static void addNewMessage(MainActivity mA, byte type, boolean isForumCmd, boolean isOE)
    {
    	try
    	{
	    	// Generate information message from info type
	    	String infoMsg = getInfoMessage(mA, type, isForumCmd, isOE, null);
	    	if(infoMsg != null)
	    	{
		    	// Show message through alert dialog
		    	showAlertDialog(mA, infoMsg);
	    	}
    	}
    	catch(IOException exc)
    	{
    		exc.printStackTrace();
    	}
    }
}
