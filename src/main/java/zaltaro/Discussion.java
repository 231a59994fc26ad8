/*
 * Drives the forum discussion screens: it keeps the current mode in discussionMode and
 * discussionViewerStatus, swaps overlay frames in and out of forumFrame, encodes forum commands
 * into A3sBlob packets sent through MainActivity.client, and rebuilds linked lists of
 * ForumDiscussion and ForumComment from reply blobs. A typical round trip runs an init*Mode method
 * that changes the mode and opens an editor, then the editor's set*Info plus a save* or cancel*
 * call, then a close*Mode method that puts up the wait frame and requests fresh data.
 * discussionDisplay or discussionDisplayArea waits for that wait frame, parses the reply and calls
 * initViewingMode to show a viewer again. The password frame's listener checks the typed password
 * against the target chosen by discussionViewerStatus and then continues into the matching
 * init*Mode. View changes are posted to MainActivity.handler, while the state fields are guarded
 * by this object's monitor.
 */
package zaltaro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;

import belsato.client.R;

import zaltaro.gui.DetectableKeyboardLinearLayout;
import zaltaro.gui.DiscCommentEditorLayer;
import zaltaro.gui.DiscussionAreaViewerLayer;
import zaltaro.gui.DiscussionEditorLayer;
import zaltaro.gui.DiscussionPasswordLayer;
import zaltaro.gui.DiscussionViewerLayer;
import zaltaro.gui.DiscussionWaitLayer;

/**
 * Most methods synchronize on the instance, and discussionDisplay and discussionDisplayArea call
 * wait on that same monitor, so frame creation and destruction from other callers can run while
 * those two poll.
 */
public class Discussion {

	public static final String TAG = "Discussion.java";
	public static final int READ_ONLY = 1001;
	public static final int CURRENT_POINT_ID = 1002;
	public static final int AREA_DIAMETER = 1003;
	public static final int DISCUSSION_MODE = 1004;
	public static final int WAITING_MODE = 1005;
	/**
	 * Set to 1 by the constructor and reported unchanged by discussionIsInitialized; nothing here
	 * sets it back to 0.
	 */
	private int initialized = 0;

	private byte readOnly = 0;
	/**
	 * Holds DISC_STATUS_* values; forumEditorClosed writes FORUM_STATUS_FREE here, which has the
	 * same value 0 as DISC_STATUS_NONE.
	 */
	private int discussionViewerStatus = 0;
	/**
	 * Positive values mean the point is an area holding several discussions; selectDiscussion
	 * treats zero or less as a single discussion and reads its comments. initCreatingMode resets
	 * it to 10 when creating an area.
	 */
	private int areaDiameter = 10;
	/**
	 * Holds one FORUM_STATUS_* value at a time; FORUM_STATUS_FREE means no forum screen is active,
	 * which is what discussionIsBusy tests.
	 */
	private byte discussionMode = 0;
	private MainActivity discussionActivity;
	/**
	 * Head of a singly linked list chained through getNextDiscussion; addDiscussion appends at the
	 * tail, and freeDiscussion unlinks one node by id.
	 */
	private ForumDiscussion participateDiscussions = null;
	/**
	 * Usually a node of participateDiscussions, but discussionDisplay builds a standalone one;
	 * tryDownloadDiscussion reads its id and then sets it to null, so it must be non-null when a
	 * download starts.
	 */
	private ForumDiscussion currentDiscussion = null;
	/**
	 * Point id written into almost every command packet; set by selectDiscussion and
	 * tryOpenDiscussion.
	 */
	private int currentPointId = 0;
	/**
	 * Colour packed with red in bits 0-7, green in 8-15, blue in 16-23 and alpha 0xFF in the top
	 * byte, as built by selectDiscussion.
	 */
	private int currentPointColor = 0;
	/**
	 * Comment picked by findCurrentComment from itemIndex; it is the target of comment edits and
	 * deletes and supplies the id sent with a new comment.
	 */
	private ForumComment currentComment = null;
	/**
	 * Container every overlay frame is added to and removed from, so createLayout must run before
	 * any create*Frame method.
	 */
	private FrameLayout forumFrame;
	private DiscussionViewerLayer discussionViewerLayer;
	private DiscussionAreaViewerLayer discAreaViewerLayer;
	private DiscussionEditorLayer discussionEditorLayer;
	private DiscCommentEditorLayer commentEditorLayer;
	private FrameLayout discussionViewerFrame;
	private FrameLayout discAreaViewerFrame;
	private FrameLayout discussionEditorFrame;
	private FrameLayout discCommentEditorFrame;
	private DetectableKeyboardLinearLayout detectKeyboardLinear;
	/**
	 * Set to 1 when an error alert is shown; while it is nonzero closeViewingMode neither climbs
	 * back to the area view nor calls forumEditorClosed, and closeViewerListener resets it
	 * afterwards.
	 */
	private byte errorMode = 0;
	/**
	 * createForumWaitFrame sets it to 1; the display methods wait until it is 1 and set it back to
	 * 0 once they have read a successful reply.
	 */
	private byte waitingMode = 0;

	private DiscussionWaitLayer discussionWaitLayer;
	private FrameLayout discussionWaitFrame;
	private DiscussionPasswordLayer discussionPasswordLayer;
	private FrameLayout discussionPasswordFrame;
	private boolean isRoot = false;
	/**
	 * True from the moment a dialog is posted until the delete confirm or cancel listener clears
	 * it.
	 */
	private boolean isForumDialog = false;

	/**
	 * One dialog reused for every confirm and error message; each show method overwrites its
	 * title, caption and buttons before showing it.
	 */
	private AlertDialog alert;
	private TextView alertCaptionText;

    public static final byte 	DISCUSSION_TYPE_NONE 			= 0;
    public static final byte 	DISCUSSION_TYPE_SINGLE 			= 1;
    public static final byte 	DISCUSSION_TYPE_AREA 			= 2;
    public static final byte 	DISCUSSION_TYPE_INVALID 		= 3;
    
    /**
     * Values of discussionMode; the close*Mode methods map each editing, commenting or deleting
     * value back to the viewing value it came from.
     */
    public static final byte 	FORUM_STATUS_FREE						= 0;
    public static final byte 	FORUM_STATUS_CREATING_DISCUSSION 		= 1;
    public static final byte 	FORUM_STATUS_CREATING_AREA 				= 2;
    public static final byte 	FORUM_STATUS_VIEWING_DISCUSSION 		= 3;
    public static final byte 	FORUM_STATUS_VIEWING_AREA 				= 4;
    public static final byte 	FORUM_STATUS_EDITING_DISCUSSION 		= 5;
    public static final byte 	FORUM_STATUS_EDITING_AREA		 		= 6;
    public static final byte 	FORUM_STATUS_EDITING_SUBDISCUSSION		= 7;
    public static final byte 	FORUM_STATUS_EDITING_DISCUSSION_COMMENT	= 8;
    public static final byte 	FORUM_STATUS_EDITING_AREA_COMMENT		= 9;
    public static final byte 	FORUM_STATUS_ADDING_DISCUSSION			= 10;
    public static final byte	FORUM_STATUS_COMMENTING_DISCUSSION		= 11;
    public static final byte	FORUM_STATUS_COMMENTING_AREA			= 12;
    public static final byte	FORUM_STATUS_DELETING_DISCUSSION		= 13;
    public static final byte	FORUM_STATUS_DELETING_SUBDISCUSSION		= 14;
    public static final byte	FORUM_STATUS_DELETING_DISCUSSION_COMMENT = 15;
    public static final byte	FORUM_STATUS_DELETING_AREA_COMMENT		= 16;
    public static final byte	FORUM_STATUS_VIEWING_SUBDISCUSSION		= 17;
    public static final byte	FORUM_STATUS_EDITING_A_SUBDISCUSSION	= 18;
    public static final byte	FORUM_STATUS_DELETING_A_SUBDISCUSSION	= 19;
    
    /**
     * Values of discussionViewerStatus; the numbers are compared only for equality, so their order
     * carries no meaning.
     */
    public static final int		DISC_STATUS_NONE = 0;
    public static final int		DISC_STATUS_ADD_COMMENT = 1;
    public static final int		DISC_STATUS_REPLY = 2;
    public static final int		DISC_STATUS_EDIT_COMMENT = 3;
    public static final int		DISC_STATUS_EDIT_DISCUSSION = 4;
    public static final int		DISC_STATUS_EDIT_DIAMETER = 5;
    public static final int		DISC_STATUS_DELETE_COMMENT = 6;
    public static final int		DISC_STATUS_DELETE_DISCUSSION = 7;
    public static final int		DISC_STATUS_ADD_DISCUSSION = 9;
    public static final int		DISC_STATUS_VIEW_AREA = 8;
    public static final int		DISC_STATUS_VIEW_AREA_SUB = 10;
    
    public static final int		COMMAND_FAILED = 0;
    public static final int		COMMAND_SUCCEEDED = 1;
        
    public static final int		DIALOG_SIZE_EXTAND_WIDTH = 0;
    public static final int		DIALOG_SIZE_EXTAND_HEIGHT = 1;
    public static final int		DIALOG_SIZE_EXTAND_WIDTH_HEIGHT = 2;
    public static final int 	DIALOG_SIZE_NORMAL = 3;
	
	public static final int INDENT_MAX = 9;
	/**
	 * Cleared by callers through setDiameterEditable and set back to true after every area save,
	 * cancel or diameter update.
	 */
	private boolean diameterEditable = true;
	/**
	 * Running node count shared by the recursive findCurrentComment calls; each init*CommentMode
	 * resets it to 0 before a search.
	 */
	private int counter = 0;
	
	/**
	 * Editor scratch values filled by the set*Info methods and read by the save* methods;
	 * resetSaveInfo clears them after each save or area cancel.
	 */
	private 	String	subject;
	private 	String	message;
	private 	String	password;
	/**
	 * Password of the current point as sent by the server; the diameter-edit password check and
	 * saveAreaEditor compare against it.
	 */
	private 	String	pointPassword;
	/**
	 * Position of the selected comment; a negative value means none is selected, which makes the
	 * edit and delete comment modes show an error alert.
	 */
	private 	int		itemIndex;
	private		int		diameterAreaEditorValue;
	/**
	 * Packed colour chosen in the editor, taken from iconColors; the save methods send it and
	 * compare it with currentPointColor to detect a change.
	 */
	private		int		editedPointColor = 0;
	private 	int		nbIconColors = 0;
	/**
	 * Palette filled by parseIconColors, in the same packed layout as currentPointColor.
	 */
	private		int[]	iconColors = null;
	
	
	public 	byte					getDiscussionMode			() 	{ return discussionMode; }
	public 	int						getViewerStatus				() 	{ return discussionViewerStatus; }
	public 	boolean					isRootOfArea				() 	{ return isRoot; }
	public 	boolean					isDialogOfForum				()	{ return isForumDialog; }
	public	byte					getReadOnly					()	{ return readOnly; }
	public 	int						getCurrentPointID			() 	{ return currentPointId; }
	public 	int						getAreaDiameter				() 	{ return areaDiameter; }
	public 	String					getPointPassword			() 	{ return pointPassword; }
	public	int[]					getIconColors				()	{ return iconColors; }
	public 	int						getCurrentColor				()	{ return currentPointColor; }
	public 	ForumDiscussion			getParticipateDiscussion	() 	{ return participateDiscussions; }
	public 	ForumDiscussion			getCurrentDiscussion		() 	{ return currentDiscussion; }
	public 	ForumComment			getCurrentComment			() 	{ return currentComment; }
	public	boolean					getDiameterEditable			()	{ return diameterEditable; }
	public	DiscussionAreaViewerLayer	getAreaViewerLayer			()	{ return discAreaViewerLayer; }
	public	FrameLayout				getAreaViewerFrame			()	{ return discAreaViewerFrame; }
	public	FrameLayout				getDiscPassFrame			()	{ return discussionPasswordFrame; }

	
	public synchronized void changeReadOnly			(byte rdOnly)	{ readOnly = rdOnly; }
	public synchronized void setDiscussionMode		(byte content)	{ discussionMode = content; }
	public synchronized void setViewerStatus		(int content)	{ discussionViewerStatus = content; }
	public	synchronized void setRootCheck			(boolean flag)	{ isRoot = flag; }
	public	synchronized void setCurrentComment		(ForumComment content)	{ currentComment = content; }
	public	synchronized void setCurrentCommentPosition(int index)	{ itemIndex = index; }
	/**
	 * Picks a palette entry by index and silently keeps the previous colour when the index is out
	 * of range; with 4 colours, index 4 or -1 changes nothing.
	 */
	public	synchronized void setEditedPointColor	(int newColor)			{
		if (newColor >= 0 && newColor < nbIconColors) editedPointColor = iconColors[newColor];
	}
	/**
	 * Strings become empty rather than null, so the equals calls in the save methods have a
	 * non-null receiver after a reset; editedPointColor is not touched.
	 */
	public	synchronized void resetSaveInfo		()					{ subject = ""; message = ""; password = ""; diameterAreaEditorValue = 0; }
	public	synchronized void setSaveCommentInfo(String mes, String pas){ message = mes; password = pas; }
	public	synchronized void setEditDiscInfo	(String sub, String pas){ subject = sub; password = pas; }
	public	synchronized void setEditAreaInfo	(String pas, int dia)	{ password = pas; diameterAreaEditorValue = dia; }
	public	synchronized void setCreateDiscInfo	(String sub, String mes, String pas)
																		{ subject = sub; message = mes; password = pas; }
	public synchronized void setCreateAreaInfo	(String sub, String mes, String pas, int dia)
																		{ subject = sub; message = mes; password = pas; diameterAreaEditorValue = dia; }
	public synchronized void setDiameter(int dia) { areaDiameter = dia; }
	public	synchronized void setDiameterEditable(boolean flag)		{ diameterEditable = flag; }
	public	synchronized void setErrorMode(byte value)				{ errorMode = value; }
	

	
	public Discussion(MainActivity activity, byte readOnlyValue)
	{
		discussionActivity		= activity;
		readOnly				= readOnlyValue;
		errorMode				= 0;
		initialized				= 1;
		// The caption TextView is created once and becomes the dialog's content view, so the show
		// methods only need to change its text.
		alertCaptionText = new TextView(discussionActivity);
		alertCaptionText.setText("");
		LinearLayout.LayoutParams alertTextLayout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		alertTextLayout.gravity = Gravity.TOP;
		alertCaptionText.setLayoutParams(alertTextLayout);
		alertCaptionText.setTextAppearance(discussionActivity, android.R.style.TextAppearance_Large);
		alertCaptionText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		// The dialog is built here once; showConfirmDialog and showAlertDialog reconfigure this
		// same instance on the UI thread each time.
		alert = new AlertDialog.Builder(discussionActivity).setView(alertCaptionText).create();
	}
	
	
	/**
	 * forumFrame is added first and the keyboard-detecting layout second, both filling the parent;
	 * the detector starts invisible and receives topMenuHeight.
	 */
	public void createLayout(Context ctx, ViewGroup parent, int topMenuHeight) {
		forumFrame = new FrameLayout(ctx);
		parent.addView(forumFrame, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT));
		detectKeyboardLinear = new DetectableKeyboardLinearLayout(ctx, topMenuHeight);
		detectKeyboardLinear.setVisibility(View.INVISIBLE);
		parent.addView(detectKeyboardLinear, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT));
	}
	

	
	/**
	 * Chooses title, caption and cancel listener from discussionMode, so the mode must already be
	 * one of the deleting values when this is called.
	 */
	synchronized public void showConfirmDialog()
	{
		MainActivity.handler.post(						// We have to be in the UI thread
		new Runnable(){									// through a runnable.
			public void run(){
				if (discussionMode == FORUM_STATUS_DELETING_DISCUSSION || discussionMode == FORUM_STATUS_DELETING_SUBDISCUSSION)
				{
					alert.setTitle(R.string.L_DISCUSSION_DELETE_DISCUSSION);
					alertCaptionText.setText(discussionActivity.getString(R.string.L_DISCUSSION_CONFIRM_DELETE_DISCUSSION));
					alert.setOnCancelListener(closeDiscussionDeleteListener());
				}
				else if (discussionMode == FORUM_STATUS_DELETING_DISCUSSION_COMMENT || discussionMode == FORUM_STATUS_DELETING_AREA_COMMENT)
				{
					alert.setTitle(R.string.L_DISCUSSION_DELETE_COMMENT);
					alertCaptionText.setText(discussionActivity.getString(R.string.L_DISCUSSION_CONFIRM_DELETE_COMMENT));
					alert.setOnCancelListener(closeCommentDeleteListener());
				}
				// OK runs deleteContentListener; the Cancel button calls dialog.cancel() rather
				// than dismiss so the OnCancelListener chosen above runs and restores the viewer.
				alert.setButton(discussionActivity.getString(R.string.L_OK), deleteContentListener());
				alert.setButton2(discussionActivity.getString(R.string.L_CANCEL), new DialogInterface.OnClickListener() {
				       public void onClick(DialogInterface dialog, int which) {
				           dialog.cancel();
				       }
				   });
		        alert.show();
			}
		});
        // Set on the calling thread right away, before the posted runnable has shown anything.
        isForumDialog = true;
	}
	
	/**
	 * Shows caption under the error title with a single OK button whose callback is clickCallback,
	 * for example closeViewerListener.
	 */
	synchronized public void showAlertDialog(final String caption, final DialogInterface.OnClickListener clickCallback)
	{
		MainActivity.handler.post(new Runnable() {
			public void run() {
				alert.setTitle(R.string.L_ERROR_MESSAGE);
				alertCaptionText.setText(caption);
				// Clears any cancel listener left from a delete confirmation, so backing out of an
				// error does not run a delete-cancel path.
				alert.setOnCancelListener(null);
				alert.setButton(discussionActivity.getString(R.string.L_OK), clickCallback);
				alert.show();
			}
		});
		isForumDialog = true;
	}
	
	/**
	 * Dismisses only when the dialog is showing; an unshown dialog is left as it is.
	 */
	synchronized public void dismissAllDialog() {
		if (alert.isShowing())
			alert.dismiss();
		//TODO: would be nice to force-dismiss the input methods here.
	}
	
	/**
	 * On submit the typed text is handed to the permission object and then checked against the
	 * password that discussionViewerStatus selects: the comment's for comment edits and deletes,
	 * the discussion's for discussion edits and deletes, and pointPassword for diameter edits. A
	 * check result of 1 hides the keyboard, removes the password frame and continues into the
	 * matching mode; any other result clears the input so the user can retry.
	 */
	private View.OnClickListener passwordListener()
	{
		return new View.OnClickListener() {
			public void onClick(View v) {
				// compare passwords
				String pass = discussionPasswordLayer.getInputText();
				// The update comes before the switch, so every check below sees the text just
				// typed.
				discussionActivity.getPermission().permissionsUpdatePassword(pass);
				switch (discussionViewerStatus)
				{
				case DISC_STATUS_EDIT_COMMENT:
					if(discussionActivity.getPermission().permissionsCheckPassword(currentComment.getPassword())==1){
						//hide keyboard.
						InputMethodManager imm = (InputMethodManager) discussionActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0); 						
						//close!
						destroyDiscPassFrame();
						initEditingCommentMode();
					}else
						discussionPasswordLayer.setInputText("");
					break;
				case DISC_STATUS_EDIT_DISCUSSION:
					if(discussionActivity.getPermission().permissionsCheckPassword(currentDiscussion.getPassword())==1){
						InputMethodManager imm = (InputMethodManager) discussionActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						destroyDiscPassFrame();
						initEditingDiscussionMode();
					}else
						discussionPasswordLayer.setInputText("");
					break;
				case DISC_STATUS_EDIT_DIAMETER:
					if(discussionActivity.getPermission().permissionsCheckPassword(pointPassword)==1){
						InputMethodManager imm = (InputMethodManager) discussionActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						destroyDiscPassFrame();
						// Switches the area viewer into editing and shows it again, since
						// createDiscPassFrame hid it.
						discAreaViewerLayer.switchEdit(); //then switch GUI rendering.
						discAreaViewerFrame.setVisibility(View.VISIBLE);
					}else
						discussionPasswordLayer.setInputText("");
					break;
				case DISC_STATUS_DELETE_COMMENT:
					if(discussionActivity.getPermission().permissionsCheckPassword(currentComment.getPassword())==1){
						destroyDiscPassFrame();
						initDeletingCommentMode();
						InputMethodManager imm = (InputMethodManager) discussionActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0); 
					}else
						discussionPasswordLayer.setInputText("");
					break;
				case DISC_STATUS_DELETE_DISCUSSION:
					if(discussionActivity.getPermission().permissionsCheckPassword(currentDiscussion.getPassword())==1){
						destroyDiscPassFrame();
						initDeletingDiscussionMode();
						InputMethodManager imm = (InputMethodManager) discussionActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					}else
						discussionPasswordLayer.setInputText("");
					break;
				// Statuses with no password path, such as DISC_STATUS_REPLY, only put a message
				// into the input field.
				default:
					discussionPasswordLayer.setInputText("INTERNAL ERROR. Please close this dialog and try again.");
				}
			}
		};
	}
	
	/**
	 * Removes the password frame and brings back whichever viewer createDiscPassFrame hid: the
	 * area viewer during a diameter edit, otherwise the discussion viewer.
	 */
	private View.OnClickListener passCancelListener()
	{
		return new View.OnClickListener() {
			public void onClick(View v) {
				destroyDiscPassFrame();
				if (discAreaViewerFrame != null && discussionViewerStatus == DISC_STATUS_EDIT_DIAMETER)
					discAreaViewerFrame.setVisibility(View.VISIBLE);
				else
					discussionViewerFrame.setVisibility(View.VISIBLE);
				InputMethodManager imm = (InputMethodManager) discussionActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0); 
			}
		};
	}

	/**
	 * Confirm handler for both delete kinds; the IOException from sending is caught and logged
	 * here because DialogInterface.OnClickListener.onClick cannot throw checked exceptions.
	 */
	private DialogInterface.OnClickListener deleteContentListener()
	{
		return new DialogInterface.OnClickListener() {
	        public void onClick(final DialogInterface dialog, final int id) {
	        	isForumDialog = false;
	        	if (discussionMode == FORUM_STATUS_DELETING_DISCUSSION
	        			|| discussionMode == FORUM_STATUS_DELETING_SUBDISCUSSION)
	        	{
	        		try {
						deleteDiscussion();
					} catch (IOException e) {
						e.printStackTrace();
						Log.e(TAG, "couldn't delete a discussion");
					}
	        	}
	        	else if (discussionMode == FORUM_STATUS_DELETING_DISCUSSION_COMMENT
	        			|| discussionMode == FORUM_STATUS_DELETING_AREA_COMMENT)
	        	{
	        		try {
						deleteComment();
					} catch (IOException e) {
						e.printStackTrace();
						Log.e(TAG, "couldn't delete a comment");
					}
	        	}
		    }
		};
	}
		
	/**
	 * OK handler for error alerts. closeViewingMode runs while errorMode is still 1, so it frees
	 * data without climbing to the area view or calling forumEditorClosed; the listener then
	 * clears errorMode and calls forumEditorClosed itself.
	 */
	private DialogInterface.OnClickListener closeViewerListener()
	{
		return new DialogInterface.OnClickListener() {
	        public void onClick(final DialogInterface dialog, final int id) {
	        	dismissAllDialog();
	        	closeViewingMode();
	        	errorMode = 0;
	        	forumEditorClosed();
		    }
		};
	}
	
	/**
	 * Runs when the delete confirmation is cancelled, returning through
	 * closeDeletingDiscussionMode to a refreshed view.
	 */
	private DialogInterface.OnCancelListener closeDiscussionDeleteListener()
	{
		return new DialogInterface.OnCancelListener() {
	        public void onCancel(DialogInterface dialog) {
	        	dismissAllDialog();
	        	closeDeletingDiscussionMode();
	        	isForumDialog = false;
		    }
		};
	}
	
	/**
	 * Comment counterpart of closeDiscussionDeleteListener, returning through
	 * closeDeletingCommentMode.
	 */
	private DialogInterface.OnCancelListener closeCommentDeleteListener()
	{
		return new DialogInterface.OnCancelListener() {
	        public void onCancel(DialogInterface dialog) {
	        	dismissAllDialog();
	        	closeDeletingCommentMode();
	        	isForumDialog = false;
		    }
		};
	}
	

	/**
	 * The layer and frame are built on the calling thread and only the addView is posted to the UI
	 * thread; the field is assigned at once, so a second call is refused with a log entry even
	 * before the runnable has run.
	 */
	synchronized public void createDiscussionViewerFrame()
	{
		if (discussionViewerFrame == null) {
			discussionViewerLayer	= new DiscussionViewerLayer();
			discussionViewerFrame	= discussionViewerLayer.createLayout(discussionActivity, discussionActivity);
			// Copied to a final local because the runnable needs a fixed reference and the field
			// may be nulled before the runnable runs.
			final FrameLayout frame = discussionViewerFrame;
			MainActivity.handler.post(new Runnable() {
				public void run() {
					forumFrame.addView(frame);
					Log.i(TAG, "[createDiscussionViewer]fin.");
				}
			});
			MainActivity.updateGUI();
			MainActivity.updateHELP();
		} else {
			Log.e(TAG, "discussionViewerFrame is created already.");
		}
	}

	/**
	 * The field is nulled immediately while removal happens later on the UI thread; the local copy
	 * keeps the right view for that removal, and the null field lets the display methods' wait
	 * loops move on.
	 */
	synchronized public void destroyDiscussionViewerFrame()
	{
		if (discussionViewerFrame != null)
		{
			final FrameLayout frame = discussionViewerFrame;
			MainActivity.handler.post(new Runnable() {
				public void run() {
					forumFrame.removeView(frame);
					Log.i(TAG, "[destroyDiscussionViewer]fin.");
				}
			});
			discussionViewerFrame = null;
			discussionViewerLayer	= null;
			MainActivity.updateGUI();
			MainActivity.updateHELP();
		} else {
			Log.e(TAG, "discussionViewerFrame is destroyed already.");
		}
	}

	/**
	 * Same create pattern as the discussion viewer, for the area viewer layer that lists an area's
	 * discussions.
	 */
	synchronized public void createDiscAreaViewerFrame()
	{
		if (discAreaViewerFrame == null)
		{
			discAreaViewerLayer		= new DiscussionAreaViewerLayer();
			discAreaViewerFrame		= discAreaViewerLayer.createLayout(discussionActivity, discussionActivity);
			final FrameLayout frame = discAreaViewerFrame;
			MainActivity.handler.post(new Runnable() {
				public void run() {
					forumFrame.addView(frame);
					Log.i(TAG, "[createDiscAreaViewer]fin.");
				}
			});
			MainActivity.updateGUI();
			MainActivity.updateHELP();
		} else {
			Log.e(TAG, "createDiscAreaFrame is created already.");
		}
	}

	synchronized public void destroyDiscAreaViewerFrame()
	{
		if (discAreaViewerFrame != null)
		{
			final FrameLayout frame = discAreaViewerFrame;
			MainActivity.handler.post(new Runnable() {
				public void run() {
					forumFrame.removeView(frame);
					Log.i(TAG, "[destroyDiscAreaViewer]fin.");
				}
			});
			discAreaViewerFrame = null;
			discAreaViewerLayer		= null;
			MainActivity.updateGUI();
			MainActivity.updateHELP();
		} else {
			Log.e(TAG, "createDiscAreaFrame is destroyed already.");
		}
	}

	/**
	 * The keyboard is requested inside the same runnable that attaches the frame, so the editor is
	 * already in the hierarchy when it asks.
	 */
	synchronized public void createDiscussionEditorFrame()
	{
		if (discussionEditorFrame == null)
		{
			discussionEditorLayer	= new DiscussionEditorLayer();
			discussionEditorFrame	= discussionEditorLayer.createLayout(discussionActivity, discussionActivity);
			final FrameLayout frame = discussionEditorFrame;
			final DiscussionEditorLayer layer = discussionEditorLayer;
			MainActivity.handler.post(new Runnable() {
				public void run() {
					forumFrame.addView(frame);
					layer.showKeyboard();
					Log.i(TAG, "[createDiscussionEditor]fin.");
				}
			});
			MainActivity.updateGUI();
			MainActivity.updateHELP();
		} else {
			Log.e(TAG, "discussionEditorFrame is created already.");
		}
	}

	synchronized public void destroyDiscussionEditorFrame()
	{
		if (discussionEditorFrame != null)
		{
			final FrameLayout frame = discussionEditorFrame;
			MainActivity.handler.post(new Runnable() {
				public void run() {
					forumFrame.removeView(frame);
					Log.i(TAG, "[destroyDiscussionEditor]fin.");
				}
			});
			discussionEditorFrame = null;
			discussionEditorLayer	= null;
			MainActivity.updateGUI();
			MainActivity.updateHELP();
		} else {
			Log.e(TAG, "discussionEditorFrame is destroyed already.");
		}
	}

	/**
	 * Comment editor counterpart of createDiscussionEditorFrame, with the same
	 * attach-then-show-keyboard order.
	 */
	synchronized public void createCommentEditorFrame()
	{
		if (discCommentEditorFrame == null)
		{
			commentEditorLayer		= new DiscCommentEditorLayer();
			discCommentEditorFrame	= commentEditorLayer.createLayout(discussionActivity, discussionActivity);
			final FrameLayout frame = discCommentEditorFrame;
			final DiscCommentEditorLayer layer = commentEditorLayer;
			MainActivity.handler.post(new Runnable() {
				public void run() {
					forumFrame.addView(frame);
					layer.showKeyboard();
					Log.i(TAG, "[createCommentEditor]fin.");
				}
			});
			MainActivity.updateGUI();
			MainActivity.updateHELP();
		} else {
			Log.e(TAG, "commentEditorFrame is created already.");
		}
	}

	synchronized public void destroyCommentEditorFrame()
	{
		if (discCommentEditorFrame != null)
		{
			final FrameLayout frame = discCommentEditorFrame;
			MainActivity.handler.post(new Runnable() {
				public void run() {
					forumFrame.removeView(frame);
					Log.i(TAG, "[destroyCommentEditor]fin.");
				}
			});
			discCommentEditorFrame = null;
			commentEditorLayer		= null;
			MainActivity.updateGUI();
			MainActivity.updateHELP();
		} else {
			Log.e(TAG, "commentEditorFrame is destroyed already.");
		}
	}
	
	/**
	 * Unlike the other create methods, this adds the frame on the calling thread instead of
	 * posting it, and sets waitingMode to 1 before returning, which is the flag the display
	 * methods wait for.
	 */
	synchronized public void createForumWaitFrame()
	{
		if (discussionWaitFrame == null)
		{
			discussionWaitLayer		= new DiscussionWaitLayer();
			discussionWaitFrame		= discussionWaitLayer.createLayout(discussionActivity, discussionActivity);
			forumFrame.addView(discussionWaitFrame);
			waitingMode = 1;
			Log.i(TAG, "[createForumWait]fin.");
			MainActivity.updateGUI();
			MainActivity.updateHELP();
		} else {
			Log.e(TAG, "discussionWaitFrame is created already.");
		}
	}

	/**
	 * Removal is posted as elsewhere; waitingMode is left alone here, and only the display methods
	 * set it back to 0.
	 */
	synchronized public void destroyForumWaitFrame()
	{
		if (discussionWaitFrame != null) {
			final FrameLayout frame = discussionWaitFrame;
			MainActivity.handler.post(new Runnable() {
				synchronized public void run() {
					forumFrame.removeView(frame);
					Log.i(TAG, "[destroyForumWait]fin.");
				}
			});
			discussionWaitFrame = null;
			discussionWaitLayer = null;
			MainActivity.updateGUI();
			MainActivity.updateHELP();
		} else {
			Log.e(TAG, "discussionWaitFrame is destroyed already.");
		}
	}
	
	/**
	 * The password layer is wired to passwordListener and passCancelListener; the runnable hides
	 * whichever viewers exist before adding the password frame and opening the keyboard.
	 */
	synchronized public void createDiscPassFrame()
	{
		if (discussionPasswordFrame == null) {
			discussionPasswordLayer = new DiscussionPasswordLayer(
					discussionActivity, discussionActivity.getString(R.string.L_PARTICIPATE_PROTECTION_CHECK),
					passwordListener(), passCancelListener());
			discussionPasswordFrame = discussionPasswordLayer.createLayout(discussionActivity);
			final FrameLayout frame = discussionPasswordFrame;
			final DiscussionPasswordLayer layer = discussionPasswordLayer;
			MainActivity.handler.post(new Runnable() {
				public void run() {
					if (discussionViewerFrame != null)
						discussionViewerFrame.setVisibility(View.GONE);
					if (discAreaViewerFrame != null)
						discAreaViewerFrame.setVisibility(View.GONE);
					forumFrame.addView(frame);
					layer.showKeyboard();
					Log.i(TAG, "[createDiscussionPassword]fin.");
				}
			});
			MainActivity.updateGUI();
			MainActivity.updateHELP();
		} else {
			Log.e(TAG, "discussionPasswordFrame is created already.");
		}
	}

	/**
	 * Only removes the password frame; restoring a viewer's visibility is left to the listeners
	 * that call this.
	 */
	synchronized public void destroyDiscPassFrame() {
		if (discussionPasswordFrame != null) {
			final FrameLayout frame = discussionPasswordFrame;
			MainActivity.handler.post(new Runnable() {
				public void run() {
					forumFrame.removeView(frame);
					Log.i(TAG, "[destroyDiscussionPassword]fin.");
				}
			});
			discussionPasswordFrame = null;
			discussionPasswordLayer = null;
			MainActivity.updateGUI();
			MainActivity.updateHELP();
		} else {
			Log.e(TAG, "discussionPasswordFrame is destroyed already.");
		}
	}

	/**
	 * Forwards keyboard visibility and height to every open layer; both frame and layer are
	 * checked because the destroy methods null them together.
	 */
	synchronized public void keyboardShownListener(boolean isShowing, int keyboardHeight)
	{
		if (discAreaViewerFrame != null && discAreaViewerLayer != null)
			discAreaViewerLayer.onKeyboardShown(isShowing, keyboardHeight);
		if (discussionEditorFrame != null && discussionEditorLayer != null)
			discussionEditorLayer.onKeyboardShown(isShowing, keyboardHeight);
		if (discCommentEditorFrame != null && commentEditorLayer != null)
			commentEditorLayer.onKeyboardShown(isShowing, keyboardHeight);
		if (discussionPasswordFrame != null && discussionPasswordLayer != null)
			discussionPasswordLayer.onKeyboardShown(isShowing, keyboardHeight);
	}
	
	public int discussionIsInitialized() { return initialized; }

	/**
	 * Position given to createDiscussion, written as four floats by saveDiscussionCreator and
	 * saveAreaCreator when a new point is created.
	 */
	private float discussionPositionX;
	private float discussionPositionY;
	private float discussionPositionZ;
	private float discussionPositionW;
	
	/**
	 * Any mode other than the two creation starts leaves discussionMode unchanged, and
	 * initCreatingMode then opens nothing unless the mode already was a creating one.
	 */
	public void createDiscussion(int mode, float coordX, float coordY, float coordZ, float coordW) {
		discussionPositionX = coordX;
		discussionPositionY = coordY;
		discussionPositionZ = coordZ;
		discussionPositionW = coordW;
		if (mode == Utils.FORUM_CREATION_DISCUSSION_START)
			discussionMode = FORUM_STATUS_CREATING_DISCUSSION;
		else if (mode == Utils.FORUM_CREATION_AREA_START)
			discussionMode = FORUM_STATUS_CREATING_AREA;
		initCreatingMode();
	}
	
	/**
	 * Coordinates are narrowed to short, so values above 32767 wrap around; 40000 is sent as
	 * -25536. A failed send is only logged.
	 */
	public synchronized void trySelectDiscussion(int touchX, int touchY) {
		try {
			MainActivity.utils.informXY(MainActivity.client, Utils.UCW_COMMAND_FORUM, Utils.UCW_COMMAND_SELECT_DISCUSSION, (short)touchX, (short)touchY);
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, "Discussion select is failed");
		}
	}
	
	/**
	 * Appends to the end of currentDiscussion's top-level comment list only, walking from its head
	 * each time; currentDiscussion must be non-null.
	 */
	synchronized public ForumComment addComment(final int id, final int pid,
			final String password, final String content) {
		ForumComment newComment = new ForumComment();
		newComment.setID(id);
		newComment.setPID(pid);
		newComment.setPassword(password);
		newComment.setContent(content);
		if (currentDiscussion.getComments() != null) {
			ForumComment iterator = currentDiscussion.getComments();
			while (iterator.getNextComment() != null) {
				iterator = iterator.getNextComment();
			}
			iterator.setNextComment(newComment);
			return newComment;
		} else {
			currentDiscussion.setComments(newComment);
			return newComment;
		}
	}
	
	/**
	 * Reads all the comments and their children comments(!) from the blob. Recursive!
	 * @param blob the A3sBlob to read from
	 * @param comments the comment list the read comments are appended to, may be null
	 * @throws IOException
	 */
	public ForumComment blobReadComments(A3sBlob blob, ForumComment comments) throws IOException {
		// Each entry is an int id, a content string and a password string, followed at once by
		// that comment's own child list in the same format, so the stream is depth-first. For
		// example, count 2 with A having 0 children and B having 1 child C yields A then B, with C
		// as B's child. New entries are appended to comments, and the head of the resulting list
		// is returned.
		int nbComments 	= blob.ReadInt();
		ForumComment returned = comments;
		for (int i = 0; i < nbComments; i++) {
			int id = blob.ReadInt();
			String content = blob.StringUnpack();
			String password = blob.StringUnpack();
			ForumComment newComment = new ForumComment();
			newComment.setID(id);
			newComment.setContent(content);
			newComment.setPassword(password);
			ForumComment iterator;
			if (returned != null)
			{
				iterator = returned;
				while (iterator.getNextComment() != null) {
					iterator = iterator.getNextComment();
				}
				iterator.setNextComment(newComment);
				iterator = iterator.getNextComment();
			}
			else 
			{
				returned = newComment;
				iterator = returned;
			}
			// The recursion consumes the child block before the next sibling's id is read, so
			// parent and children stay in stream order.
			iterator.setComments(blobReadComments(blob, iterator.getComments()));
		}
		return returned;
	}
	
	/**
	 * OUT: the return value of this function (-1 = nothing to display, 1 = handled)
	 * OUT: int currentPointID: The current point ID.
	 * OUT: int areaDiameter: The current area diameter.
	 * OUT: String pointPassword: The current point's password.
	 * OUT: int r, g, b: current discussion point's color.
	 * OUT: ForumDiscussion participateDiscussions: The list of root discussions.
	 * Note: Creates a new discussion UI.
	 */
	synchronized public int selectDiscussion(A3sBlob blob, boolean canExecute) throws IOException {
		int returnValue = 0;
		currentPointId = blob.ReadInt();
		areaDiameter = blob.ReadInt();
		pointPassword = blob.StringUnpack();
		// Masks undo sign extension of the byte: a byte of -1 shifted by 8 gives 0xFFFFFF00, and
		// masking with 0xFF00 keeps 0xFF00. Bytes 0x12, 0x34, 0x56 pack to 0xFF563412.
		int r = blob.ReadByte() & 0xFF;
		int g = blob.ReadByte() << 8 & 0xFF00;
		int b = blob.ReadByte() << 16 & 0xFF0000;
		int a = 0xFF000000; // always fully opaque
		currentPointColor = r | g | b | a;
		int nbDiscussions 	= blob.ReadInt();
		// Both are cleared before the loop so addDiscussion builds a fresh list and the first
		// discussion read becomes currentDiscussion.
		participateDiscussions = null;
		currentDiscussion = null;
		for (int i=0; i < nbDiscussions; i++) {
			int id = blob.ReadInt();
			String subject	= blob.StringUnpack();
			String password	= blob.StringUnpack();
			if (currentDiscussion == null)
				currentDiscussion = addDiscussion(id, subject, password);
			else
				addDiscussion(id, subject, password);
		}
		// single discussion --> read comments.
		if (currentDiscussion != null && areaDiameter <= 0 && nbDiscussions > 0)
			currentDiscussion.setComments(blobReadComments(blob, currentDiscussion.getComments()));
		
		// nothing to display.
		if (nbDiscussions == 0 || currentDiscussion == null || !canExecute) {
			returnValue = -1;
			// freeDiscussions clears the text of every node and freeDiscussion unlinks the current
			// one; both references are then nulled so no stale list remains.
			freeDiscussions(participateDiscussions);
			freeDiscussion(currentDiscussion);
			participateDiscussions = null;
			currentDiscussion = null;
		}
		
		if (returnValue == 0) {
			if (currentDiscussion != null) {
				if (areaDiameter > 0)
					discussionMode = FORUM_STATUS_VIEWING_AREA;
				else
					discussionMode = FORUM_STATUS_VIEWING_DISCUSSION;
				initViewingMode();
				returnValue = 1;
			} else { //currentDiscussion == null, even though this shouldn't happen.
				returnValue = 1;
				errorMode = 1;
				showAlertDialog(discussionActivity.getString(R.string.L_DISCUSSION_ERROR_DISCUSSION), closeViewerListener());
			}
		}
		return returnValue;
	}
	
	/**
	 * Creates a placeholder node holding only the id, chooses the sub-discussion or discussion
	 * view from area, shows the wait frame and requests the full discussion; returns 0 when the
	 * send succeeds and -1 otherwise.
	 */
	public int tryOpenDiscussion(long id, long pointId, byte area) throws IOException {
		currentPointId = (int)pointId;
		currentDiscussion = addDiscussion((int)id, "", "");
		if (area == 1)
			discussionMode = FORUM_STATUS_VIEWING_SUBDISCUSSION;
		else
			discussionMode = FORUM_STATUS_VIEWING_DISCUSSION;
		createForumWaitFrame();
		discussionActivity.changeViewingDiscussion(1);
		return (tryDownloadDiscussion() == 0) ? 0 : -1;
	}
	
	public boolean discussionIsBusy() {
		// no modes have been initialized yet, discussion is idle.
		if (discussionMode == FORUM_STATUS_FREE) return false;
		else return true;
	}
	
	/**
	 * Reads a count and then three colour bytes per entry, packed as in selectDiscussion; the
	 * first entry becomes the default edited colour. A count of 0 leaves editedPointColor as it
	 * was, and a negative count makes the array allocation throw NegativeArraySizeException.
	 */
	synchronized public void parseIconColors(A3sBlob blob) throws IOException {
		nbIconColors = blob.ReadInt();
		iconColors = new int[nbIconColors];
		for (int i = 0; i < nbIconColors; i++) {
			int r = blob.ReadByte() & 0xFF;
			int g = blob.ReadByte() << 8 & 0xFF00;
			int b = blob.ReadByte() << 16 & 0xFF0000;
			int a = 0xFF000000; // always fully opaque
			iconColors[i] = r|g|b|a;
		}
		if (nbIconColors > 0) editedPointColor = iconColors[0];
	}
	
	
	/**
	 * Sends the forum and get-discussion command bytes, the point id and currentDiscussion's id,
	 * then nulls currentDiscussion; discussionDisplay is the method here that builds a new one
	 * from a reply. Returns -1 when SendCommandInform reports a nonzero result.
	 */
	synchronized public int tryDownloadDiscussion() throws IOException {
		A3sBlob blobIn = new A3sBlob();
		blobIn.WriteByte(Utils.UCW_COMMAND_FORUM);
		blobIn.WriteByte(Utils.UCW_COMMAND_GET_DISCUSSION);
		blobIn.WriteInt(currentPointId);
		blobIn.WriteInt(currentDiscussion.getID());// The root discussion
		currentDiscussion = null; // clear root discussion variable.
		int returnValue = 0;
		if (MainActivity.client.SendCommandInform(blobIn.buffer, blobIn.buffer.length, 0) != 0) {
			Log.e(TAG, "Impossible to retrieve the current discussion.");
			returnValue = -1;
		}
		blobIn.destroy();
		return returnValue;
	}
	
	/**
	 * Makes curDis current first, because the no-argument form reads the id from
	 * currentDiscussion.
	 */
	synchronized public int tryDownloadDiscussion(ForumDiscussion curDis) throws IOException {
		// sets the given discussion as current before downloading it.
		currentDiscussion = curDis;
		return tryDownloadDiscussion();
	}
	
	/**
	 * Requests the current point's discussion area from the server.
	 */
	synchronized public int tryDownloadDiscussionArea() throws IOException {
		A3sBlob blobIn = new A3sBlob();
		blobIn.WriteByte(Utils.UCW_COMMAND_FORUM);
		blobIn.WriteByte(Utils.UCW_COMMAND_GET_DISCUSSION_AREA);
		blobIn.WriteInt(currentPointId);				// Point ID
		int returnValue = 0;
		if (MainActivity.client.SendCommandInform(blobIn.buffer, blobIn.buffer.length, 0) != 0) {
			Log.e(TAG, "Impossible to retrieve the current discussion area.");
			returnValue = -1;
		}
		blobIn.destroy();
		return returnValue;
	}
    
	/**
	 * Waits until a wait frame exists (waitingMode is 1) and neither a discussion viewer nor an
	 * editor is open; wait(10) releases the monitor so the create and destroy methods can run
	 * meanwhile, and an interrupt is turned into an IOException. A zero response byte is followed
	 * by id, subject, three colour bytes, password and a comment tree; colour comes before
	 * password here, unlike selectDiscussion. Any other response shows an error alert when a mode
	 * is active. Returns 0 on every path.
	 */
	synchronized public int discussionDisplay(A3sBlob blob, boolean canExecute) throws IOException {
		// wait lets go of the lock while the screen gets ready for the reply.
		while (waitingMode == 0 || discussionViewerFrame != null || discussionEditorFrame != null)
			try { wait(10); } catch (InterruptedException e) { throw new IOException(e); }
		byte response					= blob.ReadByte();
		if (response == 0) {
			int id = blob.ReadInt();
			String subject			= blob.StringUnpack();
			int r = blob.ReadByte() & 0xFF;
			int g = blob.ReadByte() << 8 & 0xFF00;
			int b = blob.ReadByte() << 16 & 0xFF0000;
			int a = 0xFF000000; // always fully opaque
			currentPointColor = r | g | b | a;
			String password			= blob.StringUnpack();
			currentDiscussion = null;
			// Cleared so the next reply waits for a new wait frame instead of passing straight
			// through.
			waitingMode = 0;
			
			if (discussionMode != FORUM_STATUS_FREE && canExecute) {
				currentDiscussion = new ForumDiscussion();
				currentDiscussion.setID(id);
				currentDiscussion.setTitle(subject);
				currentDiscussion.setPassword(password);
				currentDiscussion.setComments(blobReadComments(blob, currentDiscussion.getComments()));
				// initViewingMode opens the viewer and removes the wait frame.
				initViewingMode();
			} else {
				// Successfully executed, yet we're not displaying
				// anything, so we don't have to do +nihl with it.
				ForumComment dummy = new ForumComment();
				blobReadComments(blob, dummy);
				freeComments(dummy);
			}
		} else {
			if (discussionMode != FORUM_STATUS_FREE && canExecute) {
				// failed: show an error dialog.
				errorMode = 1;
				showAlertDialog(discussionActivity.getString(R.string.L_DISCUSSION_ERROR_DISCUSSION), closeViewerListener());
			}
		}
		return 0;
	}

	/**
	 * Uses the same wait condition as discussionDisplay, then drops the previous discussion list
	 * before reading. A zero response brings diameter, colour, point password, a count and id,
	 * subject and password per discussion. Values are read into arrays first, so the blob is
	 * consumed whether or not anything is displayed. Returns 0 on every path.
	 */
	synchronized public int discussionDisplayArea(A3sBlob blob, boolean canExecute) throws IOException {
		while (waitingMode == 0 || discussionViewerFrame != null || discussionEditorFrame != null) {
			Log.i(TAG, "[discussionDisplayArea]waiting...");
			try { wait(10); } catch (InterruptedException e) { throw new IOException(e); }
		}
		
		freeDiscussions(participateDiscussions);
		participateDiscussions	= null;
		currentDiscussion		= null;
		byte response			= blob.ReadByte();
		if (response == 0) {
			areaDiameter						= blob.ReadInt();
			int r = blob.ReadByte() & 0xFF;
			int g = blob.ReadByte() << 8 & 0xFF00;
			int b = blob.ReadByte() << 16 & 0xFF0000;
			int a = 0xFF000000; // always fully opaque
			currentPointColor = r | g | b | a;
			pointPassword						= blob.StringUnpack();
			int 		nbDiscussions	= blob.ReadInt();
			int[]		id				= new int[nbDiscussions];
			String[]	subject			= new String[nbDiscussions];
			String[]	password		= new String[nbDiscussions];
			for (int i=0; i < nbDiscussions; i++) {
				id[i]				= blob.ReadInt();
				subject[i]			= blob.StringUnpack();
				password[i]			= blob.StringUnpack();
			}
			waitingMode = 0;
			if (discussionMode != FORUM_STATUS_FREE && canExecute) {
				freeDiscussions(participateDiscussions);
				participateDiscussions	= null;
				currentDiscussion		= null;

				// The list is rebuilt without choosing a current discussion; currentDiscussion
				// stays null until one is selected.
				for (int i = 0; i < nbDiscussions; i++) {
					addDiscussion(id[i], subject[i], password[i]);
				}
				// With discussionMode at FORUM_STATUS_VIEWING_AREA this opens the area viewer and
				// removes the wait frame; other modes open nothing here.
				initViewingMode();
				return 0;
			} else {
				subject = null; password = null;
			}

		} else {
			if (discussionMode != FORUM_STATUS_FREE && canExecute) {
				// failed: show an error dialog.
				errorMode = 1;
				showAlertDialog(discussionActivity.getString(R.string.L_DISCUSSION_ERROR_DISCUSSION), closeViewerListener());
			}
		}
		return 0;
	}

	/**
	 * Appends a node with no comments and no successor at the tail of participateDiscussions, or
	 * makes it the head when the list is empty, and returns it.
	 */
	synchronized public ForumDiscussion addDiscussion(final int id, final String title, final String password) {
		ForumDiscussion newDiscussion = new ForumDiscussion();
		newDiscussion.setID(id);
		newDiscussion.setTitle(title);
		newDiscussion.setPassword(password);
		newDiscussion.setComments(null);
		newDiscussion.setNextDiscussion(null);
		if (participateDiscussions!=null) {
			ForumDiscussion iterator = participateDiscussions;
			while (iterator.getNextDiscussion() != null) {
				iterator = iterator.getNextDiscussion();
			}
			iterator.setNextDiscussion(newDiscussion);
			return newDiscussion;
		} else {
			participateDiscussions = newDiscussion;
			return newDiscussion;
		}
	}


    /**
     * Recurses into the next sibling and the children and clears each comment's content; nodes
     * stay linked. comment must be non-null, and recursion depth grows with list length plus
     * nesting.
     */
    public void freeComments(ForumComment comment) {
    	if (comment.getNextComment() != null) {
			freeComments(comment.getNextComment());
		}
    	if (comment.getComments() != null) {
			freeComments(comment.getComments());
		}
    	comment.setContent(null);
    }

    /**
     * Null-safe; clears title and password of every node from this one onward and the comments
     * under them, but leaves the links in place, so callers null their own references afterwards.
     */
    public void freeDiscussions(ForumDiscussion discussion) {
		if (discussion != null)
		{
	    	if (discussion.getNextDiscussion() != null) {
				freeDiscussions(discussion.getNextDiscussion());
			}
			if (discussion.getComments() != null) {
				freeComments(discussion.getComments());
			}
			discussion.setTitle(null);
			discussion.setPassword(null);
		}
    }
    
    /**
     * Finds the node with the same id and links its predecessor past it; currentDiscussion becomes
     * the predecessor, or the new head when the head itself was removed. With list 5, 7, 9,
     * removing 7 links 5 to 9 and makes 5 current; removing 5 makes 7 the head and current.
     */
    public void freeDiscussion(ForumDiscussion discussion) {
    	ForumDiscussion iterator = participateDiscussions;
    	ForumDiscussion parent = participateDiscussions;
    	while (iterator != null) {
    		if (iterator.getID() == discussion.getID()) {
    			if (iterator.getNextDiscussion() != null) {
    				parent.setNextDiscussion(iterator.getNextDiscussion());
    			} else {
    				parent.setNextDiscussion(null);
    			}
    			if (iterator.getID() != participateDiscussions.getID()) {
    				currentDiscussion = parent;
    			} else {
    				if (participateDiscussions.getNextDiscussion() != null) {
    					participateDiscussions = participateDiscussions.getNextDiscussion();
    					currentDiscussion = participateDiscussions;
    				} else {
    					participateDiscussions = null;
    					currentDiscussion = null;
    				}
    			}
    			discussion.setTitle(null);
    			discussion.setPassword(null);
    			break;
    		} else {
    			parent = iterator;
    			iterator = iterator.getNextDiscussion();
    		}
    	}
    }

    /**
     * Returns both mode and viewer status to 0, tells the activity that creating and viewing have
     * ended, and refreshes the GUI and help.
     */
    public void forumEditorClosed() {
    	discussionMode = FORUM_STATUS_FREE;
    	discussionViewerStatus = FORUM_STATUS_FREE;
    	discussionActivity.changeCreatingDiscussion(DISC_STATUS_NONE);
		discussionActivity.changeViewingDiscussion(DISC_STATUS_NONE);
		MainActivity.updateGUI();
		MainActivity.updateHELP();
    }
    
	/**
	 * Does nothing unless subject and message are both non-empty. Creating always sends a save
	 * packet with position, colour bytes, subject, message, password and diameter; editing sends
	 * only when title, first comment, password or diameter differ. Only creation closes its mode
	 * here, but the save info is reset and the diameter made editable whenever the texts were
	 * present, even if nothing was sent.
	 */
	synchronized public void saveAreaCreator() throws IOException {
		if (subject != null && message != null && !subject.equals("") && !message.equals("")) {
			byte hasChanged = 0;
			if (discussionMode == FORUM_STATUS_EDITING_AREA) {
				if (!subject.equals(currentDiscussion.getTitle()) || !message.equals(currentDiscussion.getComments().getContent()) 
						|| !password.equals(currentDiscussion.getPassword()) || diameterAreaEditorValue != areaDiameter) hasChanged = 1;
			}
			else if (discussionMode == FORUM_STATUS_CREATING_AREA) hasChanged = 1;
			if (hasChanged > 0) {
				A3sBlob blobIn = new A3sBlob();
				int diameter = diameterAreaEditorValue;
				if (discussionMode == FORUM_STATUS_CREATING_AREA) {
					blobIn.WriteByte(Utils.UCW_COMMAND_FORUM);
					blobIn.WriteByte(Utils.UCW_COMMAND_SAVE_DISCUSSION_AREA);
					blobIn.WriteFloat(discussionPositionX);
					blobIn.WriteFloat(discussionPositionY);
					blobIn.WriteFloat(discussionPositionZ);
					blobIn.WriteFloat(discussionPositionW);
					// The three colour bytes are written from bits 16-23, then 8-15, then 0-7 of
					// the packed value.
					blobIn.WriteByte((byte)((editedPointColor >> 16) & 255));
					blobIn.WriteByte((byte)((editedPointColor >> 8) & 255));
					blobIn.WriteByte((byte)(editedPointColor & 255));
					blobIn.StringPack(subject);
					blobIn.StringPack(message);
					blobIn.StringPack(password);
					blobIn.WriteInt(diameter);
				} else if (discussionMode == FORUM_STATUS_EDITING_AREA) {
					blobIn.WriteByte(Utils.UCW_COMMAND_FORUM);
					blobIn.WriteByte(Utils.UCW_COMMAND_EDIT_DISCUSSION_AREA);
					blobIn.WriteInt(currentPointId);
					blobIn.StringPack(password);
					blobIn.WriteInt(diameter);
					blobIn.WriteByte((byte)((editedPointColor >> 16) & 255)/*AR*/);
					blobIn.WriteByte((byte)((editedPointColor >> 8) & 255));
					blobIn.WriteByte((byte)(editedPointColor & 255));
				}
				MainActivity.client.SendCommandInform(blobIn.buffer, blobIn.buffer.length, 0);
				if (discussionMode == FORUM_STATUS_CREATING_AREA) closeCreatingMode();
				blobIn.destroy();
			}
			resetSaveInfo();
			diameterEditable = true;
		}
	}
	
	synchronized public void cancelAreaCreator() {
		if (discussionMode == FORUM_STATUS_CREATING_AREA) closeCreatingMode();
	}
	
	/**
	 * Sends the editor's diameter for the current point but leaves areaDiameter unchanged, which
	 * is why cancelAreaEditor can still compare against the old value.
	 */
	synchronized public void updateAreaDiameter() throws IOException {
		A3sBlob blobIn = new A3sBlob();
		int diameter = diameterAreaEditorValue;
		blobIn.WriteByte(Utils.UCW_COMMAND_FORUM);
		blobIn.WriteByte(Utils.UCW_COMMAND_DISCUSSION_POINT_DIAMETER);
		blobIn.WriteInt(currentPointId);
		blobIn.WriteInt(diameter);
		MainActivity.client.SendCommandInform(blobIn.buffer, blobIn.buffer.length, 0);
		blobIn.destroy();
		diameterEditable = true; // can be modified now again
	}

	
	/**
	 * Sends an edit when password, diameter or colour differ, then copies the sent values into
	 * pointPassword, areaDiameter and currentPointColor so later comparisons use them. password
	 * must be non-null, as setEditAreaInfo leaves it.
	 */
	synchronized public void saveAreaEditor	() throws IOException {
		if(!password.equals(pointPassword) || diameterAreaEditorValue != areaDiameter || editedPointColor != currentPointColor)
		{
			A3sBlob blobIn = new A3sBlob();
			int diameter = diameterAreaEditorValue;
			blobIn.WriteByte(Utils.UCW_COMMAND_FORUM);
			blobIn.WriteByte(Utils.UCW_COMMAND_EDIT_DISCUSSION_AREA);
			blobIn.WriteInt(currentPointId);
			blobIn.StringPack(password);
			blobIn.WriteInt(diameter);
			blobIn.WriteByte((byte)((editedPointColor >> 16) & 255)/*AR*/);
			blobIn.WriteByte((byte)((editedPointColor >> 8) & 255));
			blobIn.WriteByte((byte)(editedPointColor & 255));
			MainActivity.client.SendCommandInform(blobIn.buffer, blobIn.buffer.length, 0);
			pointPassword	= password;
			areaDiameter	= diameter;
			currentPointColor = editedPointColor;
			blobIn.destroy();
		}
		closeEditingAreaMode();
		resetSaveInfo();
		diameterEditable = true;
	}

	/**
	 * Puts the server's diameter back when the editor value differs from areaDiameter; with
	 * areaDiameter 10 and editor value 25 it sends 10.
	 */
	synchronized public void cancelAreaEditor() throws IOException {
		if (diameterAreaEditorValue != areaDiameter) {
			A3sBlob blobIn = new A3sBlob();
			blobIn.WriteByte(Utils.UCW_COMMAND_FORUM);
			blobIn.WriteByte(Utils.UCW_COMMAND_DISCUSSION_POINT_DIAMETER);
			blobIn.WriteInt(currentPointId);
			blobIn.WriteInt(areaDiameter);
			MainActivity.client.SendCommandInform(blobIn.buffer, blobIn.buffer.length, 0);
			blobIn.destroy();
		}
		closeEditingAreaMode();
		resetSaveInfo();
		diameterEditable = true; // can be modified now again
	}

	/**
	 * Only creating and adding modes send anything. Adding writes the point id; creating writes
	 * position and colour; both then write subject, message, password and a diameter int. The blob
	 * is allocated and destroyed even when nothing is sent.
	 */
	synchronized public void saveDiscussionCreator() throws IOException {
		if (subject != null && message != null && !subject.equals("") && !message.equals("")) {
			int hasChanged = 0;
			if ((discussionMode == FORUM_STATUS_CREATING_DISCUSSION)
					|| (discussionMode == FORUM_STATUS_ADDING_DISCUSSION)) {
				hasChanged++;
			}
			A3sBlob blobIn = new A3sBlob();
			if (hasChanged > 0) {
				if (discussionMode == FORUM_STATUS_ADDING_DISCUSSION) {
					blobIn.WriteByte(Utils.UCW_COMMAND_FORUM);
					blobIn.WriteByte(Utils.UCW_COMMAND_ADD_SUBDISCUSSION);		// Command identifier
					blobIn.WriteInt(currentPointId);					// Point ID
				} else {		// new discussion creation
					if (discussionMode == FORUM_STATUS_CREATING_DISCUSSION) {
						blobIn.WriteByte(Utils.UCW_COMMAND_FORUM);
						blobIn.WriteByte(Utils.UCW_COMMAND_SAVE_DISCUSSION);
						blobIn.WriteFloat(discussionPositionX);		// Head clip coordinates (x,y,z,w)
						blobIn.WriteFloat(discussionPositionY);
						blobIn.WriteFloat(discussionPositionZ);
						blobIn.WriteFloat(discussionPositionW);
						blobIn.WriteByte((byte)((editedPointColor >> 16) & 255)/*AR*/);
						blobIn.WriteByte((byte)((editedPointColor >> 8) & 255));
						blobIn.WriteByte((byte)(editedPointColor & 255));
					}
				}
				blobIn.StringPack(subject);
				blobIn.StringPack(message);
				blobIn.StringPack(password);
				if (discussionMode == FORUM_STATUS_EDITING_SUBDISCUSSION)
					blobIn.WriteInt(areaDiameter);
				else
					blobIn.WriteInt(0);
				
				MainActivity.client.SendCommandInform(blobIn.buffer, blobIn.buffer.length, 0);
			}
			// Adding returns to the area view through closeAddingDiscussionMode, while creation
			// ends the forum session through closeCreatingMode.
			if (discussionMode == FORUM_STATUS_CREATING_DISCUSSION) {
				closeCreatingMode();
			} else if (discussionMode == FORUM_STATUS_ADDING_DISCUSSION) {
				closeAddingDiscussionMode();
			}
			blobIn.destroy();
			resetSaveInfo();
		}
	}
	
	/**
	 * Creation of a discussion or an area ends through closeCreatingMode, adding through
	 * closeAddingDiscussionMode; other modes are left as they are.
	 */
	synchronized public void cancelDiscussionCreator() {
		if (discussionMode == FORUM_STATUS_ADDING_DISCUSSION) {
			closeAddingDiscussionMode();
		} else if (discussionMode == FORUM_STATUS_CREATING_DISCUSSION
				|| discussionMode == FORUM_STATUS_CREATING_AREA) {
			closeCreatingMode();
		}
	}
	
	/**
	 * Requires a non-empty subject and sends only when title, password or colour changed; the
	 * colour is committed and the mode closed either way, which re-downloads the discussion behind
	 * the wait frame.
	 */
	synchronized public void saveDiscussionEditor() throws IOException {
		if (subject != null && !subject.equals("")) {
			if (!subject.equals(currentDiscussion.getTitle())
					|| !password.equals(currentDiscussion.getPassword()) || currentPointColor != editedPointColor) {
				A3sBlob blobIn = new A3sBlob();
				blobIn.WriteByte(Utils.UCW_COMMAND_FORUM);
				blobIn.WriteByte(Utils.UCW_COMMAND_EDIT_DISCUSSION);
				blobIn.WriteInt(currentPointId);
				blobIn.WriteInt(currentDiscussion.getID());
				blobIn.StringPack(subject);
				blobIn.StringPack(password);
				blobIn.WriteByte((byte)((editedPointColor >> 16) & 255)/*AR*/);
				blobIn.WriteByte((byte)((editedPointColor >> 8) & 255));
				blobIn.WriteByte((byte)(editedPointColor & 255));
				MainActivity.client.SendCommandInform(blobIn.buffer, blobIn.buffer.length, 0);
			}
			resetSaveInfo();
			currentPointColor = editedPointColor;
			closeEditingDiscussionMode();
		}
	}
	
	/**
	 * Same as saveDiscussionEditor without colour, since sub-discussions send only subject and
	 * password.
	 */
	synchronized public void saveSubDiscussionEditor() throws IOException {
		if (subject != null && !subject.equals("")) {
			if (!subject.equals(currentDiscussion.getTitle())
					|| !password.equals(currentDiscussion.getPassword())) {
				A3sBlob blobIn = new A3sBlob();
				blobIn.WriteByte(Utils.UCW_COMMAND_FORUM);
				blobIn.WriteByte(Utils.UCW_COMMAND_EDIT_SUBDISCUSSION);
				blobIn.WriteInt(currentPointId);
				blobIn.WriteInt(currentDiscussion.getID());
				blobIn.StringPack(subject);
				blobIn.StringPack(password);
				MainActivity.client.SendCommandInform(blobIn.buffer, blobIn.buffer.length, 0);
			}
			resetSaveInfo();
			closeEditingDiscussionMode();
		}
	}

	/**
	 * Requires a non-empty message. New comments are always sent; edits are sent only when message
	 * or password changed. The mode is closed and the save info reset afterwards.
	 */
	synchronized public void saveCommentEditor() throws IOException {
		if (message != null && !message.equals("")) {
			int hasChanged = 0;
			if (discussionMode == FORUM_STATUS_COMMENTING_DISCUSSION
					|| discussionMode == FORUM_STATUS_COMMENTING_AREA) {
				hasChanged++;	// bypass checks on editing: this is a new comment.
			} else if (discussionMode == FORUM_STATUS_EDITING_DISCUSSION_COMMENT
					|| discussionMode == FORUM_STATUS_EDITING_AREA_COMMENT) {
				if (!message.equals(currentComment.getContent()) || !password.equals(currentComment.getPassword()))
					hasChanged++;
			}
			A3sBlob blobIn = new A3sBlob();
			if (hasChanged > 0) {
				// While commenting, currentComment is whatever initCommentingMode selected, so a
				// selected comment's id goes out and 0 is sent when nothing was selected.
				int commentId = 0;
				if (currentComment != null) 
					commentId = currentComment.getID(); // else: new comment
				if (discussionMode == FORUM_STATUS_COMMENTING_DISCUSSION
						|| discussionMode == FORUM_STATUS_COMMENTING_AREA) {
					blobIn.WriteByte(Utils.UCW_COMMAND_FORUM);
					blobIn.WriteByte(Utils.UCW_COMMAND_COMMENT_DISCUSSION);		// Command identifier
				} else if (discussionMode == FORUM_STATUS_EDITING_DISCUSSION_COMMENT
						|| discussionMode == FORUM_STATUS_EDITING_AREA_COMMENT) {
					blobIn.WriteByte(Utils.UCW_COMMAND_FORUM);
					blobIn.WriteByte(Utils.UCW_COMMAND_EDIT_DISCUSSION_COMMENT);
				}
				blobIn.WriteInt(currentPointId);
				blobIn.WriteInt(currentDiscussion.getID());
				blobIn.WriteInt(commentId);
				blobIn.StringPack(message);
				blobIn.StringPack(password);
				MainActivity.client.SendCommandInform(blobIn.buffer, blobIn.buffer.length, 0);
			}
			if (discussionMode == FORUM_STATUS_COMMENTING_DISCUSSION
					|| discussionMode == FORUM_STATUS_COMMENTING_AREA) {
				closeCommentingMode(); // = "close add comment mode"
			} else if (discussionMode == FORUM_STATUS_EDITING_DISCUSSION_COMMENT
					|| discussionMode == FORUM_STATUS_EDITING_AREA_COMMENT) {
				closeEditingCommentMode();
			}
			blobIn.destroy();
			resetSaveInfo();
		}
	}
	
	synchronized public void cancelCommentEditor() {
		if (discussionMode == FORUM_STATUS_COMMENTING_DISCUSSION
				|| discussionMode == FORUM_STATUS_COMMENTING_AREA) {
			closeCommentingMode();
		} else if (discussionMode == FORUM_STATUS_EDITING_DISCUSSION_COMMENT
				|| discussionMode == FORUM_STATUS_EDITING_AREA_COMMENT) {
			closeEditingCommentMode();
		}
	}
	
	/**
	 * Sends the delete and dismisses the dialog. A plain discussion is set back to viewing and
	 * closed, so closeViewingMode does not take its sub-discussion branch. A sub-discussion is
	 * unlinked locally and the area is requested again if any discussions remain, otherwise the
	 * view closes.
	 */
	synchronized public void deleteDiscussion() throws IOException {
		A3sBlob blobIn = new A3sBlob();
		blobIn.WriteByte(Utils.UCW_COMMAND_FORUM);
		blobIn.WriteByte(Utils.UCW_COMMAND_DELETE_DISCUSSION);
		blobIn.WriteInt(currentPointId);
		blobIn.WriteInt(currentDiscussion.getID());
		MainActivity.client.SendCommandInform(blobIn.buffer, blobIn.buffer.length, 0);
		dismissAllDialog();
		if (discussionMode == FORUM_STATUS_DELETING_DISCUSSION) {
			discussionMode = FORUM_STATUS_VIEWING_DISCUSSION;
			closeViewingMode();
		} else if (discussionMode == FORUM_STATUS_DELETING_SUBDISCUSSION
				|| discussionMode == FORUM_STATUS_DELETING_A_SUBDISCUSSION) {
			discussionMode = FORUM_STATUS_VIEWING_AREA;
			destroyDiscAreaViewerFrame();
			destroyDiscussionViewerFrame();
			createForumWaitFrame();

			// Unlinking runs before the emptiness test because it may remove the last node and
			// null participateDiscussions.
			freeDiscussion(currentDiscussion);
			if (participateDiscussions != null) {
				currentDiscussion = participateDiscussions;
				tryDownloadDiscussionArea();
			} else
				closeViewingMode();
		}
		blobIn.destroy();
	}

	/**
	 * Sends the delete, swaps the viewer for the wait frame and returns the mode to its viewing
	 * value. Deleting any comment other than the head of the top-level list re-downloads the
	 * discussion.
	 */
	synchronized public void deleteComment() throws IOException {
		A3sBlob blobIn = new A3sBlob();
		blobIn.WriteByte(Utils.UCW_COMMAND_FORUM);
		blobIn.WriteByte(Utils.UCW_COMMAND_DELETE_COMMENT);
		blobIn.WriteInt(currentPointId);
		blobIn.WriteInt(currentDiscussion.getID());
		blobIn.WriteInt(currentComment.getID());
		MainActivity.client.SendCommandInform(blobIn.buffer, blobIn.buffer.length, 0);
		dismissAllDialog();
		destroyDiscussionViewerFrame();
		createForumWaitFrame();
		if (discussionMode == FORUM_STATUS_DELETING_AREA_COMMENT) {
			discussionMode = FORUM_STATUS_VIEWING_SUBDISCUSSION;
			discussionViewerStatus = DISC_STATUS_VIEW_AREA_SUB;
		}
		else if (discussionMode == FORUM_STATUS_DELETING_DISCUSSION_COMMENT)
			discussionMode = FORUM_STATUS_VIEWING_DISCUSSION;
		if (currentDiscussion.getComments() != currentComment) {
			tryDownloadDiscussion();
		} else { // they're equal, which means we deleted the entire root discussion.
			if (discussionMode == FORUM_STATUS_VIEWING_SUBDISCUSSION) {
				if (participateDiscussions.getNextDiscussion() == null) {
					discussionMode = FORUM_STATUS_FREE;
					discussionViewerStatus = DISC_STATUS_NONE;
					closeViewingMode();
				} else {
					discussionMode = FORUM_STATUS_VIEWING_AREA;
					discussionViewerStatus = DISC_STATUS_VIEW_AREA;
					tryDownloadDiscussionArea();
				}

			} else closeViewingMode();
		}
		blobIn.destroy();
	}
	
	/**
	 * Walks the tree depth-first, children before next siblings, bumping counter per visited node
	 * and stopping once it reaches nbLevels, leaving currentComment on that node; the caller
	 * presets currentComment to the head for index 0. With A having child B, B having child C, and
	 * D after A: index 2 ends on C, index 3 on D.
	 */
	synchronized public void findCurrentComment(ForumComment node, int nbLevels)
	{
		if (counter < nbLevels) {
			if (node.getComments() != null) {
				counter++;
				currentComment = node.getComments();
				findCurrentComment(node.getComments(), nbLevels);
			}
			if (counter < nbLevels && node.getNextComment() != null) {
				currentComment = node.getNextComment();
				counter++;
				findCurrentComment(node.getNextComment(), nbLevels);
			}
		}
	}
	
	/**
	 * An area starts with diameter 10. showKeyboard is called here on the calling thread and again
	 * by the runnable that attaches the editor frame.
	 */
	synchronized public void initCreatingMode() {
		if (discussionMode == FORUM_STATUS_CREATING_DISCUSSION) {
			discussionActivity.changeCreatingDiscussion(Utils.FORUM_CREATION_DISCUSSION);
			createDiscussionEditorFrame();
			discussionEditorLayer.showKeyboard();
		} else if (discussionMode == FORUM_STATUS_CREATING_AREA) {
			discussionActivity.changeCreatingDiscussion(Utils.FORUM_CREATION_AREA);
			areaDiameter = 10;
			createDiscussionEditorFrame();
			discussionEditorLayer.showKeyboard();
		}
	}
	
	/**
	 * The editor frame is removed only in the two creating modes; forumEditorClosed then resets
	 * the mode.
	 */
	synchronized public void closeCreatingMode() {
		if (discussionMode == FORUM_STATUS_CREATING_DISCUSSION
				|| discussionMode == FORUM_STATUS_CREATING_AREA) {
			destroyDiscussionEditorFrame();
		}
		forumEditorClosed();
		MainActivity.updateGUI();
		MainActivity.updateHELP();
	}
	
	/**
	 * Any existing discussion viewer is replaced with a fresh one, and the wait frame is removed
	 * once the new viewer is requested. FORUM_STATUS_DELETING_SUBDISCUSSION is shown through the
	 * area viewer, and other modes change nothing.
	 */
	synchronized public void initViewingMode() {
		if (discussionMode == FORUM_STATUS_VIEWING_DISCUSSION
				|| discussionMode == FORUM_STATUS_VIEWING_SUBDISCUSSION) {
			if (discussionViewerFrame != null) destroyDiscussionViewerFrame();
			createDiscussionViewerFrame();
			destroyForumWaitFrame();
		} else if (discussionMode == FORUM_STATUS_VIEWING_AREA
				|| discussionMode == FORUM_STATUS_DELETING_SUBDISCUSSION) {
			if (discussionViewerFrame != null) destroyDiscussionViewerFrame();
			createDiscAreaViewerFrame();
			destroyForumWaitFrame();
			discussionViewerStatus = DISC_STATUS_VIEW_AREA;
		}
	}
	
	/**
	 * Tears down every forum frame. From a sub-discussion with no error it climbs back to the area
	 * view and requests the area again; otherwise it frees the discussions, returns to
	 * FORUM_STATUS_FREE, and calls forumEditorClosed only when errorMode is 0.
	 */
	synchronized public void closeViewingMode() {
		if (discussionViewerFrame != null) destroyDiscussionViewerFrame();
		if (discAreaViewerFrame != null) {
			destroyDiscussionViewerFrame();
			destroyDiscAreaViewerFrame();
		}
		if (discussionWaitFrame != null) destroyForumWaitFrame();
		if (discussionMode == FORUM_STATUS_VIEWING_SUBDISCUSSION
				&& errorMode == 0) {
			discussionMode = FORUM_STATUS_VIEWING_AREA;
			discussionViewerStatus = DISC_STATUS_VIEW_AREA;
			createForumWaitFrame();
			try {
				tryDownloadDiscussionArea();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			discussionMode = FORUM_STATUS_FREE;
			discussionViewerStatus = DISC_STATUS_NONE;
			currentDiscussion = null;
			if (participateDiscussions != null) {
				freeDiscussions(participateDiscussions);
				participateDiscussions = null;
			}
			if (errorMode == 0) {
				forumEditorClosed();
				
			}
		}
	}
	
	/**
	 * Replaces the area viewer with an empty discussion editor in adding mode.
	 */
	synchronized public void initAddingDiscussionMode() {
		discussionMode = FORUM_STATUS_ADDING_DISCUSSION;
		if (discussionEditorFrame != null) destroyDiscussionEditorFrame();
		destroyDiscAreaViewerFrame();
		createDiscussionEditorFrame();
		discussionEditorLayer.showKeyboard();
	}
	
	/**
	 * Returns to the area view behind the wait frame and requests the area list again; a failed
	 * send is only printed.
	 */
	synchronized public void closeAddingDiscussionMode() {
		destroyDiscussionEditorFrame();
		createForumWaitFrame();
		discussionMode = FORUM_STATUS_VIEWING_AREA;
		try {
			tryDownloadDiscussionArea();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Maps each viewing mode to its editing mode and closes the matching viewer. The editor opens
	 * only when the permission check on the discussion's password is positive or that password is
	 * empty.
	 */
	synchronized public void initEditingDiscussionMode() {
		if (discussionMode == FORUM_STATUS_VIEWING_DISCUSSION) {
			destroyDiscussionViewerFrame();
			discussionMode = FORUM_STATUS_EDITING_DISCUSSION;
		} else if (discussionMode == FORUM_STATUS_VIEWING_SUBDISCUSSION) {
			destroyDiscussionViewerFrame();
			discussionMode = FORUM_STATUS_EDITING_SUBDISCUSSION;
		} else if (discussionMode == FORUM_STATUS_VIEWING_AREA) {
			destroyDiscAreaViewerFrame();
			discussionMode = FORUM_STATUS_EDITING_A_SUBDISCUSSION;
		}
		if (discussionEditorFrame != null) destroyDiscussionEditorFrame();
		if (discussionActivity.getPermission().permissionsCheckPassword(currentDiscussion.getPassword())>0 || 
				currentDiscussion.getPassword().equals("")){
			if (discussionMode != FORUM_STATUS_EDITING_SUBDISCUSSION) {
			}
			createDiscussionEditorFrame();
			discussionEditorLayer.showKeyboard();
		}
	}
	
	/**
	 * Shows the wait frame, maps the editing mode back to its viewing mode and requests either the
	 * discussion or the area list.
	 */
	synchronized public void closeEditingDiscussionMode() {
		destroyDiscussionEditorFrame();
		createForumWaitFrame();
		// createForumWaitFrame sets waitingMode to 1 before returning when it creates the frame,
		// so in that case this loop ends at once.
		while (waitingMode == 0)
			Log.i(TAG, "[closeEditingDiscussionMode]creating Wait now.");
		if (discussionMode == FORUM_STATUS_EDITING_DISCUSSION
				|| discussionMode == FORUM_STATUS_EDITING_SUBDISCUSSION) {
			if (discussionMode == FORUM_STATUS_EDITING_DISCUSSION) {
				discussionMode = FORUM_STATUS_VIEWING_DISCUSSION;
			} else {
				discussionMode = FORUM_STATUS_VIEWING_SUBDISCUSSION;
			}
			try {
				tryDownloadDiscussion();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (discussionMode == FORUM_STATUS_EDITING_A_SUBDISCUSSION) {
			discussionMode = FORUM_STATUS_VIEWING_AREA;
			discussionViewerStatus = DISC_STATUS_VIEW_AREA;
			try {
				tryDownloadDiscussionArea();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Maps the viewing mode to the matching deleting mode; the confirm dialog appears only when
	 * the permission check passes or the password is empty.
	 */
	synchronized public void initDeletingDiscussionMode()
	{
		if (discussionMode == FORUM_STATUS_VIEWING_DISCUSSION)
			discussionMode = FORUM_STATUS_DELETING_DISCUSSION;
		else if (discussionMode == FORUM_STATUS_VIEWING_SUBDISCUSSION)
			discussionMode = FORUM_STATUS_DELETING_SUBDISCUSSION;
		else if (discussionMode == FORUM_STATUS_VIEWING_AREA)
			discussionMode = FORUM_STATUS_DELETING_A_SUBDISCUSSION;
		if (discussionActivity.getPermission().permissionsCheckPassword(currentDiscussion.getPassword())>0 || 
				currentDiscussion.getPassword().equals(""))
			showConfirmDialog();
	}
	
	/**
	 * Cancel path for a discussion delete: the wait frame replaces the viewer, the mode is mapped
	 * back, and the discussion or area list is requested again.
	 */
	synchronized public void closeDeletingDiscussionMode()
	{
		destroyDiscussionViewerFrame();
		createForumWaitFrame();
		if (discussionMode == FORUM_STATUS_DELETING_DISCUSSION || discussionMode == FORUM_STATUS_DELETING_SUBDISCUSSION) {
			if (discussionMode == FORUM_STATUS_DELETING_DISCUSSION) {
				discussionMode = FORUM_STATUS_VIEWING_DISCUSSION;
			} else if (discussionMode == FORUM_STATUS_DELETING_SUBDISCUSSION) {
				discussionMode = FORUM_STATUS_VIEWING_SUBDISCUSSION;
				discussionViewerStatus = DISC_STATUS_VIEW_AREA_SUB;
			}
			try {
				tryDownloadDiscussion();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (discussionMode == FORUM_STATUS_DELETING_A_SUBDISCUSSION) {
			discussionMode = FORUM_STATUS_VIEWING_AREA;
			try {
				tryDownloadDiscussionArea();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	synchronized public void initEditingAreaMode() {
		discussionMode = FORUM_STATUS_EDITING_AREA;
	}
	
	/**
	 * Changes state only; frames are left as they are.
	 */
	synchronized public void closeEditingAreaMode() {
		discussionMode = FORUM_STATUS_VIEWING_AREA;
		discussionViewerStatus = DISC_STATUS_VIEW_AREA_SUB;
	}
	
	/**
	 * Clears counter and currentComment, selects the comment at itemIndex when one is given,
	 * closes the viewer and switches to the matching commenting mode. The comment editor opens in
	 * every case, including when the mode was not a viewing one.
	 */
	synchronized public void initCommentingMode()
	{
		counter = 0;
		currentComment = null;
		if (discCommentEditorFrame != null)
			destroyCommentEditorFrame();
		if (discussionMode == FORUM_STATUS_VIEWING_DISCUSSION) {
			if (itemIndex >= 0) {
				currentComment = currentDiscussion.getComments();
				findCurrentComment(currentDiscussion.getComments(), itemIndex);
			}
			destroyDiscussionViewerFrame();
			discussionMode = FORUM_STATUS_COMMENTING_DISCUSSION;
		} else if (discussionMode == FORUM_STATUS_VIEWING_SUBDISCUSSION) {
			if (itemIndex >= 0) {
				currentComment = currentDiscussion.getComments();
				findCurrentComment(currentDiscussion.getComments(), itemIndex);
			}
			destroyDiscussionViewerFrame();
			discussionMode = FORUM_STATUS_COMMENTING_AREA;
		}
		createCommentEditorFrame();
		commentEditorLayer.showKeyboard();
	}
	
	/**
	 * Shows the wait frame, maps back to the viewing mode and downloads the discussion again so
	 * the full comment list returns.
	 */
	synchronized public void closeCommentingMode()
	{
		destroyCommentEditorFrame();
		createForumWaitFrame();
		if (discussionMode == FORUM_STATUS_COMMENTING_DISCUSSION) {
			discussionMode = FORUM_STATUS_VIEWING_DISCUSSION;
		} else if (discussionMode == FORUM_STATUS_COMMENTING_AREA) {
			discussionMode = FORUM_STATUS_VIEWING_SUBDISCUSSION;
			discussionViewerStatus = DISC_STATUS_VIEW_AREA_SUB;
		}
		try {
			tryDownloadDiscussion(); // remove the wait screen, and make
		// sure we have comments and not just the newly created comment
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A negative itemIndex shows an error alert instead. Otherwise the selected comment is found
	 * and the viewer closed; the editor opens only when the permission check passes or the comment
	 * has no password.
	 */
	synchronized public void initEditingCommentMode() {
		counter = 0;
		currentComment = null;
		if (itemIndex >= 0) {
			currentComment = currentDiscussion.getComments();
			findCurrentComment(currentDiscussion.getComments(), itemIndex);
			if (discussionMode == FORUM_STATUS_VIEWING_DISCUSSION) {
				destroyDiscussionViewerFrame();
				discussionMode = FORUM_STATUS_EDITING_DISCUSSION_COMMENT;
			} else if (discussionMode == FORUM_STATUS_VIEWING_SUBDISCUSSION) {
				destroyDiscussionViewerFrame();
				discussionMode = FORUM_STATUS_EDITING_AREA_COMMENT;
			}
			if(discussionActivity.getPermission().permissionsCheckPassword(currentComment.getPassword())>0 || 
					currentComment.getPassword().equals("")){
				createCommentEditorFrame();
				commentEditorLayer.showKeyboard();
			}
		} else {
			showAlertDialog(discussionActivity.getString(R.string.L_DISCUSSION_ERROR_DISCUSSION), closeViewerListener());
		}
	}
	
	synchronized public void closeEditingCommentMode()
	{
		destroyCommentEditorFrame();
		createForumWaitFrame();
		if (discussionMode == FORUM_STATUS_EDITING_DISCUSSION_COMMENT) {
			discussionMode = FORUM_STATUS_VIEWING_DISCUSSION; 
		} else if (discussionMode == FORUM_STATUS_EDITING_AREA_COMMENT) {
			discussionMode = FORUM_STATUS_VIEWING_SUBDISCUSSION;
			discussionViewerStatus = DISC_STATUS_VIEW_AREA_SUB;
		}
		try {
			tryDownloadDiscussion(); // guarantee the comments are up to date.
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Selects the comment at itemIndex, or shows an error alert and stops when none is selected;
	 * then switches to the deleting mode and asks for confirmation when the permission check
	 * passes or the password is empty.
	 */
	synchronized public void initDeletingCommentMode() {
		counter = 0;
		currentComment = null;
		if (itemIndex >= 0) {
			currentComment = currentDiscussion.getComments();
			findCurrentComment(currentDiscussion.getComments(), itemIndex);
		} else {
			showAlertDialog(discussionActivity.getString(R.string.L_DISCUSSION_ERROR_DISCUSSION), closeViewerListener());
			return;
		}
		if (discussionMode == FORUM_STATUS_VIEWING_DISCUSSION)
			discussionMode = FORUM_STATUS_DELETING_DISCUSSION_COMMENT;
		else if (discussionMode == FORUM_STATUS_VIEWING_SUBDISCUSSION)
			discussionMode = FORUM_STATUS_DELETING_AREA_COMMENT;

		if (discussionActivity.getPermission().permissionsCheckPassword(currentComment.getPassword())>0 || 
				currentComment.getPassword().equals(""))
			showConfirmDialog();
	}
	
	/**
	 * Cancel path for a comment delete: the wait frame replaces the viewer, the mode is mapped
	 * back, and the discussion is downloaded again.
	 */
	synchronized public void closeDeletingCommentMode() {
		destroyDiscussionViewerFrame();
		createForumWaitFrame();
		if (discussionMode == FORUM_STATUS_DELETING_DISCUSSION_COMMENT) {
			discussionMode = FORUM_STATUS_VIEWING_DISCUSSION; 
		} else if (discussionMode == FORUM_STATUS_DELETING_AREA_COMMENT) {
			discussionMode = FORUM_STATUS_VIEWING_SUBDISCUSSION;
			discussionViewerStatus = DISC_STATUS_VIEW_AREA_SUB;
		}
		try {
			tryDownloadDiscussion(); // guarantee the comments are up to date.
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
