package zaltaro.gui;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;

import java.io.IOException;

import belsato.client.R;

import zaltaro.A3sBlob;
import zaltaro.InfoMsgManager;
import zaltaro.MainActivity;
import zaltaro.Utils;

//Activity that handles the participation dialogs.
public class ParticipateActivity extends Activity
{
    /**
     * The item list layer is created once here and reused; each of its createLayout calls rebuilds
     * the panel from scratch.
     */
    private MainActivity clientActivity;
    private ParticipateItemListLayer itemListLayer;

    //Content dialogs types.
    private static final byte PARTICIPATE_DIALOG = 0;
    /**
     * PARTICIPATE_DIALOG (0) has no case of its own in MakeItemList, so it falls into the default
     * branch that builds the permission-based menu.
     */
    private static final byte VIEW_FORUM_DIALOG = 1;
    private static final byte VIEW_SLIDE_DIALOG = 2;
    private static final byte VIEW_PHOTO_DIALOG = 3;

    //Flag containing authorization to forum and slide viewing.
    private boolean forumViewPermission = false;
    private boolean slideViewPermission = false;

    private boolean forumPermission = false;
    private boolean photoViewPermission = false;

    //Stores the current dialog type.
    private byte currentDialogType;
    //Display spinning discussion needed flag.
    private byte spinningDiscussion = 0;
    
    /**
     * This is true only while the item list panel opened by showParticipateContentDialog is on
     * screen. It is cleared by dismissList and by the Open button.
     */
    private boolean listingItem = false;
    
    /**
     * This holds the most recently created ListDialog. Opening the slide view replaces the
     * participate dialog stored here.
     */
    private ListDialog dialog;

    //Stores the index of the item selected by user for viewing.
    private int currentChoiceIndex;

    //Class context.
    private Context context;

    //Tag for class.
    public static final String TAG = "ParticipateActivity.java";

    //Main constructor.
    ParticipateActivity(Context ctx, MainActivity mainActivity)
    {
        this.clientActivity = mainActivity;
        this.context = ctx;
        this.itemListLayer = new ParticipateItemListLayer(ctx, mainActivity);
    }

    //Returns true if the dialog is currently showing.
    public boolean isDialogShowing()
    {
        // The dialog is null until showParticipateDialog first runs, which is why this reports
        // false before then.
        if(dialog != null)
        {
            return dialog.isShowing();
        }
        else
            return false;
    }
    
    public boolean isListShowing()
    {
    	return listingItem;
    }
    
    //Close currently opened dialog (if present).
    public void CloseDialog() throws IOException
    {
        if(dialog != null)
        {
            dialog.dismissDialog();
        }
    }

    /**
     * The flag is cleared before dismissItemList, so it stays false even if that call throws.
     */
    public void dismissList() throws IOException
    {
    	listingItem = false;
    	itemListLayer.dismissItemList();
    }
    
    //Checks for the available functions for the user.
    private int CheckPermissionsForList()
    {
        // The count must equal the number of entries written by the default branch of
        // MakeItemList: 1 for viewing discussions, 2 for creating (discussion and area), 1 for
        // taking a photo, 1 for viewing photos and 1 for viewing slides. For example, forum access
        // with 3 discussions, no photos and slide access with no slides gives 1 + 2 + 1 = 4.
        int permissionsCount = 0;
        // The flags are set anew each time, so a permission lost since the last call adds no entry.
        forumViewPermission = forumPermission = photoViewPermission = slideViewPermission = false;

        //Set a section in the menu only if the user has access to the forum.
        if(clientActivity.getPermission().permissionsCheck(256) == 1)
        {
            //Checks if it's possible to view the statements (the are some statements to view).
            if(clientActivity.getProject().getDiscussionCount() > 0)
            {
                forumViewPermission = true;
                permissionsCount++;
            }
            else
            {
                forumViewPermission = false;
            }
            //Insert the option to create a new discussion.
            forumPermission = true;
            permissionsCount+=2;
            //Insert the option to take a photo, and to view the photos if there are some.
            photoViewPermission = clientActivity.getProject().getPhotoCount() > 0;
            permissionsCount += photoViewPermission ? 2 : 1;
        }

        //Checks for slides viewing permission.
        if(clientActivity.getPermission().permissionsCheck(128) == 1)
        {
            //Checks if it's possible to view the slides (the are some slides to view).
            if(clientActivity.getProject().getSlideCount() > 0)
            {
                slideViewPermission = true;
                permissionsCount++;
            }
            else
            {
                slideViewPermission = false;
            }
        }

        return permissionsCount;
    }

    private String[] MakeItemList(byte dialogType)
    {
        String [] items;

        switch (dialogType)
        {
            case VIEW_FORUM_DIALOG:
                // The array is sized from the same count the loop runs to, so every slot gets
                // filled.
                items = new String[clientActivity.getProject().getDiscussionCount()];
                for(int count = 0; count < clientActivity.getProject().getDiscussionCount(); count++)
                {
                    items[count] = clientActivity.getProject().getDiscussionName(count);
                }
                break;

            case VIEW_SLIDE_DIALOG:
                items = new String[clientActivity.getProject().getSlideCount()];
                for(int count = 0; count < clientActivity.getProject().getSlideCount(); count++)
                {
                    items[count] = clientActivity.getProject().getSlides(count);
                }
                break;
                
            case VIEW_PHOTO_DIALOG:
                items = new String[clientActivity.getProject().getPhotoCount()];
                for(int count = 0; count < clientActivity.getProject().getPhotoCount(); count++)
                {
                    items[count] = clientActivity.getProject().getPhotoName(count);
                }
                break;
                
            default:
                // CheckPermissionsForList both sizes the array and sets the flags tested below, so
                // it must run before those tests.
                items = new String[CheckPermissionsForList()];

                int count = 0;
                if(forumViewPermission)
                {
                    items[count] = (clientActivity.getString(R.string.L_VIEW_USER_DISCUSSION));
                    count++;
                }
                if(forumPermission)
                {
                    items[count] = (clientActivity.getString(R.string.L_CREATE_NEW_DISCUSSION));
                    items[count+1] = (clientActivity.getString(R.string.L_CREATE_NEW_DISCUSSION_AREA));
                    items[count+2] = (clientActivity.getString(R.string.L_PHOTO_CAMERA));
                    count+=3;
                }
                if(photoViewPermission)
                {
                    items[count] = (clientActivity.getString(R.string.L_PHOTO_VIEW_USER_PHOTO));
                    count++;
                }
                if(slideViewPermission)
                {
                    items[count] = (clientActivity.getString(R.string.L_VIEW_USER_ANNOTATION));
                    count++;
                }
                break;

        }

        return items;
    }

    //Shows the participation dialog.
    public void showParticipateDialog()
    {
        // An index of -1 means no item has been chosen yet. The Open, checkbox and photo callbacks
        // act only when the index is 0 or more.
        this.currentChoiceIndex = -1;
        dialog = new ListDialog(context, clientActivity, clientActivity.getString(R.string.L_PARTICIPATE), ListView.CHOICE_MODE_NONE, MakeItemList(PARTICIPATE_DIALOG), participateItemClickCallback());
        dialog.showDialog();
    }

    //Shows the content management dialog with the given modality.
    public void showParticipateContentDialog(byte dialogType)
    {
        String [] items = MakeItemList(dialogType);

        switch (dialogType)
        {
            case VIEW_FORUM_DIALOG:
                
                // Choice mode 1 gives single-choice rows, so the picked discussion stays marked.
                itemListLayer.createLayout(clientActivity.getString(R.string.L_VIEW_USER_DISCUSSION), ListView.CHOICE_MODE_SINGLE, items, participateContentItemClickCallback());
                // The checkbox starts from the stored spinningDiscussion value, so the setting
                // carries over between openings.
                itemListLayer.addCheckBox(clientActivity.getString(R.string.L_DISCUSSION_SPIN_AROUND), participateContentItemCheckedchangeCallback(), (spinningDiscussion == 1), 1);
                // With weight 0 the Open button wraps its text, and the weight-1 checkbox takes
                // the remaining width.
                itemListLayer.addButton(clientActivity.getString(R.string.L_OPEN), participateContentOpenClickCallback(), 0);
                itemListLayer.showItemList();
                listingItem = true;

                break;
            case VIEW_SLIDE_DIALOG:
                dialog = new ListDialog(context, clientActivity, clientActivity.getString(R.string.L_VIEW_USER_ANNOTATION), ListView.CHOICE_MODE_NONE, items, participateContentItemClickCallback());
                dialog.showDialog();
                break;
            case VIEW_PHOTO_DIALOG:
                itemListLayer.createLayout(clientActivity.getString(R.string.L_PHOTO_VIEW_USER_PHOTO), ListView.CHOICE_MODE_SINGLE, items, participateContentItemClickCallback());
                // Each of the three photo buttons has weight 1, so they share the bar's width
                // equally.
                itemListLayer.addButton(clientActivity.getString(R.string.L_PHOTO_SHOW), showPhotoClickCallback(), 1);
				itemListLayer.addButton(clientActivity.getString(R.string.L_DELETE), deletePhotoClickCallback(), 1);
				itemListLayer.addButton(clientActivity.getString(R.string.L_PHOTO_EDIT), editPhotoClickCallback(), 1);
                itemListLayer.showItemList();
                listingItem = true;
                break;
        }

    }

    //Participate items click listener callback.
    public AdapterView.OnItemClickListener participateItemClickCallback()
    {
        return new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                ListView listView = (ListView) parent;
                listView.clearFocus();
                // Menu entries are matched by their localized label text, not by position. Each
                // label must therefore be distinct.
                String item = (String) listView.getItemAtPosition(position);

                // The menu is dismissed before any branch runs. The view branches then open a new
                // list or dialog in its place.
                dialog.dismissDialog();

                if(item.equals(clientActivity.getString(R.string.L_VIEW_USER_DISCUSSION)))
                {
                    currentDialogType = VIEW_FORUM_DIALOG;
                    showParticipateContentDialog(currentDialogType);
                }

                if(item.equals(clientActivity.getString(R.string.L_CREATE_NEW_DISCUSSION)))
                {
		                // A value of 0 means the forum can be written to. Any other value only
		                // posts a warning message.
		                if(clientActivity.getProject().getForumReadOnly() == 0)
		                {
		                    clientActivity.changeCreatingDiscussion(Utils.FORUM_CREATION_DISCUSSION_START);
		                    dialog.dismissDialog();
		                }
		                else
		                {
		                	//Shows a warning message because the forum is read-only.
							InfoMsgManager.addNewMessage(clientActivity, InfoMsgManager.INFO_MSG_FORUM_READ_ONLY, false, false);
		                }

                }
                
                if(item.equals(clientActivity.getString(R.string.L_CREATE_NEW_DISCUSSION_AREA)))
                {
		                if(clientActivity.getProject().getForumReadOnly() == 0)
		                {
		                    clientActivity.changeCreatingDiscussion(Utils.FORUM_CREATION_AREA_START);
		                    dialog.dismissDialog();
		                }
		                else
		                {
		                	//Shows a warning message because the forum is read-only.
							InfoMsgManager.addNewMessage(clientActivity, InfoMsgManager.INFO_MSG_FORUM_READ_ONLY, false, false);
		                }

                }

                if(item.equals(clientActivity.getString(R.string.L_VIEW_USER_ANNOTATION)))
                {
                    currentDialogType = VIEW_SLIDE_DIALOG;
                    showParticipateContentDialog(currentDialogType);
                }

                if(item.equals(clientActivity.getString(R.string.L_PHOTO_CAMERA)))
                {
                	clientActivity.getPhotoHandler().useGPSDialog();
                	//Start the photo taking process.
                	clientActivity.getPhotoHandler().setPhotoMode(PhotoHandler.PHOTO_STATUS_AFTER_TAKE_A_PHOTO);
                	//Close the dialog.
                    dialog.dismissDialog();
                }
                
                if(item.equals(clientActivity.getString(R.string.L_PHOTO_VIEW_USER_PHOTO)))
                {
                    currentDialogType = VIEW_PHOTO_DIALOG;
                    showParticipateContentDialog(currentDialogType);
                }
                
                //Updates the help.
				MainActivity.updateHELP();
            }
        };
    }

    //List content items click listener callback.
    public AdapterView.OnItemClickListener participateContentItemClickCallback()
    {
        return new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                ListView listView = (ListView) parent;
                listView.clearFocus();

                // currentDialogType was set by the menu click that opened this list, which is how
                // one listener serves all three views.
                switch(currentDialogType)
                {
                    case VIEW_FORUM_DIALOG:
                        try
                        {
                            // The index must be stored first because viewDiscussionChange reads
                            // it.
                            currentChoiceIndex = position;
                            viewDiscussionChange();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                        // The GUI refresh runs even when sending failed, since the exception is
                        // only printed.
                        MainActivity.updateGUI();
                        break;

                    case VIEW_SLIDE_DIALOG:
                        try
                        {
                            // Slide clicks send the list position directly and leave
                            // currentChoiceIndex unchanged.
                            MainActivity.utils.informInteger(MainActivity.client, Utils.UCW_COMMAND_SLIDE, (byte) 37, position);
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                        MainActivity.updateGUI();
                        break;
                        
                    case VIEW_PHOTO_DIALOG:
                        try
                        {
                            currentChoiceIndex = position;
                            viewPhotoChange();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                        MainActivity.updateGUI();
                        break;
                }


            }
        };
    }

    //List content items click checkbox callback.
    public CompoundButton.OnCheckedChangeListener participateContentItemCheckedchangeCallback()
    {
        return new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                spinningDiscussion = 0;
                if(isChecked)
                    spinningDiscussion = 1;
                else
                    spinningDiscussion = 0;

                // Toggling before any discussion is chosen only stores the flag. The flag is then
                // sent with the next selection.
                if(currentChoiceIndex >= 0)
                {
                    try {
                        viewDiscussionChange();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    //Open button click listener callback.
    public View.OnClickListener participateContentOpenClickCallback()
    {
        return new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if(currentChoiceIndex >= 0)
                {
                    try {
                        MainActivity.utils.inform(MainActivity.client, Utils.UCW_COMMAND_FORUM, Utils.UCW_COMMAND_STOPSPIN_DISCUSSION);

                        // currentChoiceIndex indexes the project's discussion lists in the same
                        // order MakeItemList used to build the items.
                        // tryOpenDiscussion sets viewing before its request: the answer may come before it returns.
                        clientActivity.getDiscussion().tryOpenDiscussion(clientActivity.getProject().getDiscussionId(currentChoiceIndex), clientActivity.getProject().getDiscussionPointId(currentChoiceIndex), clientActivity.getProject().getDiscussionIsArea(currentChoiceIndex));

                        // dismissItemList sends the same (1, 104) inform again.
                        itemListLayer.dismissItemList();
                        listingItem = false;
                        
                        MainActivity.updateGUI();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
        };
    }

    //Notifies the server through a blob that a new forum and forum point is currently selected.
    public void viewDiscussionChange() throws IOException
    {
        //Sends the spinning nature of the discussion.
        A3sBlob blobIn;

        blobIn = new A3sBlob();

        // The layout is byte 1, byte 103, the int point id, then the spin byte (0 or 1). The
        // fields are written in the order the receiver reads them.
        blobIn.WriteByte(Utils.UCW_COMMAND_FORUM);
        blobIn.WriteByte(Utils.UCW_COMMAND_JUMPTO_DISCUSSION);
        blobIn.WriteInt(clientActivity.getProject().getDiscussionPointId(currentChoiceIndex));

        blobIn.WriteByte(spinningDiscussion);

        // A nonzero return is only logged, with no retry or exception.
        if(MainActivity.client.SendCommandInform(blobIn.buffer, blobIn.buffer.length, 0) != 0) {
            Log.e(TAG, "Impossible to retrieve the current discussion.");
        }

        // The blob is released after the send, whatever the send returned.
        blobIn.destroy();
    }
    
  //Displays the chosen photo.
	public View.OnClickListener showPhotoClickCallback() 
	{
		return new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if(currentChoiceIndex >= 0)
                {
                    try
                    {
                    	//Loads the given photo.
                    	clientActivity.getPhotoHandler().selectPhotoFromList(clientActivity.getProject().getPhotoId(currentChoiceIndex));
                    	//Closes the dialog.
                    	dismissList();

                        MainActivity.updateGUI();
                    } catch (IOException e) 
                    {
                        e.printStackTrace();
                    }
                }

            }
        };
	}
	//Opens the delete dialog for the chosen photo.
	public View.OnClickListener deletePhotoClickCallback() 
	{
		return new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if(currentChoiceIndex >= 0)
                {
                    try
                    {
    					// The photo handler receives the list index here, whereas the show action
    					// passes the photo id from getPhotoId.
    					clientActivity.getPhotoHandler().deletePhotoDialog(currentChoiceIndex);
                    	//Closes the dialog.   
                    	dismissList();
                    	MainActivity.updateGUI();
                    } catch (IOException e) 
                    {
                        e.printStackTrace();
                    }
                }
            }
        };
	}
	//Edit the chosen photo.
	public View.OnClickListener editPhotoClickCallback() 
	{
		return new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if(currentChoiceIndex >= 0)
                {
                    try
                    {
    					// The edit dialog opens first, then the list is closed, and only after
    					// that is the photo mode set to 2.
    					clientActivity.getPhotoHandler().editPhotoDialog(currentChoiceIndex);

    					//Closes the dialog.   
                    	dismissList();
                    	
    					//Change the photo handler status to edit.
    		        	clientActivity.getPhotoHandler().setPhotoMode(PhotoHandler.PHOTO_STATUS_EDITING_PHOTO);

                    	MainActivity.updateGUI();
                    } catch (IOException e) 
                    {
                        e.printStackTrace();
                    }
                }

            }
        };
	}

    //Notifies the server through a blob that a new photo is currently viewed.
    public void viewPhotoChange() throws IOException
    {
        //Sends the photo information.
        A3sBlob blobIn;

        blobIn = new A3sBlob();

        // The layout is byte 3, byte 116, then the int photo id of the chosen row.
        blobIn.WriteByte(Utils.UCW_COMMAND_PHOTO);
        blobIn.WriteByte(Utils.UCW_COMMAND_JUMP_TO_PHOTO);
        blobIn.WriteInt(clientActivity.getProject().getPhotoId(currentChoiceIndex));

        // As with discussions, a failed send is only logged.
        if(MainActivity.client.SendCommandInform(blobIn.buffer, blobIn.buffer.length, 0) != 0) {
            Log.e(TAG, "Impossible to retrieve the current photo.");
        }

        blobIn.destroy();
    }
    
    
}
