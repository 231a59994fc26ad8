/*
 * Builds the navigation menu and its follow-up option dialogs, and turns the user's choice into a
 * command sent to the server. showNavigationDialog builds a ListDialog from the entries that the
 * project counts and the permission bits allow. A click on an entry dismisses the menu, resets the
 * chosen indexes, then either sends a command at once or opens an A3sDialog whose spinners write
 * selectedItem, selectedDirection and selectedVehicle. That dialog's start button calls
 * sendCommand, which packs the indexes into an A3sBlob after two header bytes. automaticJump
 * outlives each menu and lets automaticNavigate jump whenever it is called.
 */
package zaltaro.gui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;

import belsato.client.R;

import zaltaro.A3sBlob;
import zaltaro.GPSClient;
import zaltaro.MainActivity;
import zaltaro.ProjectInfo;
import zaltaro.Utils;

//Activity that handles the navigation dialogs.
public class NavigateActivity extends Activity
{
    private MainActivity clientActivity;
    private Context context;

    //The navigation menu, and the dialog of the chosen entry.
    private ListDialog dialog;
    /**
     * Replaced each time an option dialog opens, so only the latest one is tracked here.
     */
    private A3sDialog optionDialog;

    //The choices of the option dialog: item, road direction (0 start to end, 1 end to start), vehicle.
    private int selectedItem;
    private int selectedDirection;
    /**
     * Stays 0 and is ignored when the project has no vehicles.
     */
    private int selectedVehicle;

    //Jump to the GPS position on each new fix.
    private boolean automaticJump = false;

    //Main constructor.
    NavigateActivity(Context ctx, MainActivity mainActivity)
    {
        this.clientActivity = mainActivity;
        this.context = ctx;
    }

    /**
     * True while either the menu or the latest option dialog is on screen.
     */
    public boolean isDialogShowing()
    {
        return (dialog != null && dialog.isShowing()) || (optionDialog != null && optionDialog.isShowing());
    }

    /**
     * Null-checked because each dialog only exists after it has first been opened.
     */
    public void CloseDialog() throws IOException
    {
        if(dialog != null)
            dialog.dismissDialog();
        if(optionDialog != null)
            optionDialog.dismissDialog();
    }

    //The entries that the project and the permission bits allow, as MainActivity.CannotNavigate gates them.
    private String[] MakeItemList()
    {
        // Each permission bit is paired with a non-zero project count, except walking, which needs
        // only its bit. The last two entries are always added: with no cameras and no permissions,
        // the menu holds just those two.
        ProjectInfo project = clientActivity.getProject();
        ArrayList<String> items = new ArrayList<String>();
        if(project.getCameraCount() > 0)
            items.add(clientActivity.getString(R.string.L_JUMP_TO_POSITION));
        if(clientActivity.getPermission().permissionsCheck(1) == 1 && project.getRoadCount() > 0)
            items.add(clientActivity.getString(R.string.L_TRAVEL_ON_ROAD));
        if(clientActivity.getPermission().permissionsCheck(2) == 1 && project.getFlyPathCount() > 0)
            items.add(clientActivity.getString(R.string.L_TRAVEL_ON_FLYPATH));
        if(clientActivity.getPermission().permissionsCheck(4) == 1 && project.getRoadCount() > 0)
            items.add(clientActivity.getString(R.string.L_DRIVE_AROUND));
        if(clientActivity.getPermission().permissionsCheck(8) == 1)
            items.add(clientActivity.getString(R.string.L_WALK_AROUND));
        if(clientActivity.getPermission().permissionsCheck(16) == 1 && project.getScriptCount() > 0)
            items.add(clientActivity.getString(R.string.L_EXECUTE_SCRIPT));
        items.add(clientActivity.getString(R.string.L_JUMP_TO_CURRENT_POSITION));
        // The caption offers the opposite of the current state, so while the jump is on the entry
        // turns it off.
        items.add(clientActivity.getString(automaticJump ? R.string.L_AUTOMATIC_JUMP_OFF : R.string.L_AUTOMATIC_JUMP_ON));
        return items.toArray(new String[items.size()]);
    }

    //Shows the navigation dialog.
    public void showNavigationDialog()
    {
        // Rebuilt on every call, so the list reflects the current permissions and the toggle's
        // current caption.
        dialog = new ListDialog(context, clientActivity, clientActivity.getString(R.string.L_NAVIGATE), ListView.CHOICE_MODE_NONE, MakeItemList(), navigateItemClickCallback());
        dialog.showDialog();
    }

    public AdapterView.OnItemClickListener navigateItemClickCallback()
    {
        return new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Entries are told apart by comparing the row text with the same localized strings
                // MakeItemList added, not by position, since the entries vary.
                String item = (String) ((ListView) parent).getItemAtPosition(position);
                ProjectInfo project = clientActivity.getProject();
                dialog.dismissDialog();
                // Reset so that a spinner the user never touches sends index 0 rather than a
                // choice left from an earlier dialog.
                selectedItem = 0;
                selectedDirection = 0;
                selectedVehicle = 0;

                if(item.equals(clientActivity.getString(R.string.L_JUMP_TO_POSITION)))
                {
                    String[] cameras = new String[project.getCameraCount()];
                    for(int i = 0; i < cameras.length; i++)
                        cameras[i] = project.getCamera(i);
                    showOptionDialog(item, cameras, R.string.L_START, Utils.UCW_COMMAND_CHANGE_CAMERA);
                }
                else if(item.equals(clientActivity.getString(R.string.L_TRAVEL_ON_ROAD)))
                {
                    // Road travel builds its own dialog because it needs two spinners, or three
                    // when the project has vehicles.
                    optionDialog = new A3sDialog(context, clientActivity, item);
                    optionDialog.addSpinner(clientActivity.getString(R.string.L_TRAVEL_SELECT_ROAD), roadNames(), selection(0));
                    // Position 0 is start to end and 1 is end to start, which is the byte
                    // sendCommand writes as the direction.
                    optionDialog.addSpinner(clientActivity.getString(R.string.L_TRAVEL_SELECT_DIRECTION), new String[] {
                            clientActivity.getString(R.string.L_TRAVEL_START_TO_END), clientActivity.getString(R.string.L_TRAVEL_END_TO_START)}, selection(1));
                    if(project.getVehicleCount() > 0)
                    {
                        String[] vehicles = new String[project.getVehicleCount()];
                        for(int i = 0; i < vehicles.length; i++)
                            vehicles[i] = project.getVehicleName(i);
                        optionDialog.addSpinner(clientActivity.getString(R.string.L_TRAVEL_SELECT_VEHICLE), vehicles, selection(2));
                    }
                    addButtons(R.string.L_START, Utils.UCW_COMMAND_START_TRAVEL);
                }
                else if(item.equals(clientActivity.getString(R.string.L_TRAVEL_ON_FLYPATH)))
                {
                    String[] flyPaths = new String[project.getFlyPathCount()];
                    for(int i = 0; i < flyPaths.length; i++)
                        flyPaths[i] = project.getFlyPathName(i);
                    showOptionDialog(item, flyPaths, R.string.L_START, Utils.UCW_COMMAND_START_FLY);
                }
                else if(item.equals(clientActivity.getString(R.string.L_DRIVE_AROUND)))
                {
                    showOptionDialog(item, roadNames(), R.string.L_START, Utils.UCW_COMMAND_START_DRIVE);
                }
                else if(item.equals(clientActivity.getString(R.string.L_WALK_AROUND)))
                {
                    // Walking needs no choice, so the command goes out at once.
                    sendCommand(Utils.UCW_COMMAND_START_WALK);
                }
                else if(item.equals(clientActivity.getString(R.string.L_EXECUTE_SCRIPT)))
                {
                    String[] scripts = new String[project.getScriptCount()];
                    for(int i = 0; i < scripts.length; i++)
                        scripts[i] = project.getScript(i);
                    showOptionDialog(item, scripts, R.string.L_EXECUTE, Utils.UCW_COMMAND_EXECUTE_SCRIPT);
                }
                else if(item.equals(clientActivity.getString(R.string.L_JUMP_TO_CURRENT_POSITION)))
                {
                    // An explicit request, so a GPS problem is reported to the user.
                    jumpToCurrentPosition(true);
                }
                else if(item.equals(clientActivity.getString(R.string.L_AUTOMATIC_JUMP_ON)))
                {
                    // Turning the jump on also jumps once immediately, and reports any GPS
                    // problem.
                    automaticJump = true;
                    jumpToCurrentPosition(true);
                }
                else if(item.equals(clientActivity.getString(R.string.L_AUTOMATIC_JUMP_OFF)))
                {
                    automaticJump = false;
                }
                // Runs after every entry, including those that only opened another dialog.
                MainActivity.updateHELP();
            }
        };
    }

    /**
     * Names are in project order, so spinner position i is road i; sendCommand converts it with
     * getRoadIndex.
     */
    private String[] roadNames()
    {
        String[] roads = new String[clientActivity.getProject().getRoadCount()];
        for(int i = 0; i < roads.length; i++)
            roads[i] = clientActivity.getProject().getRoadName(i);
        return roads;
    }

    //A dialog with one list of choices, and a button that sends the command for the chosen one.
    private void showOptionDialog(String caption, String[] choices, int startCaption, byte command)
    {
        optionDialog = new A3sDialog(context, clientActivity, caption);
        optionDialog.addSpinner(caption, choices, selection(0));
        addButtons(startCaption, command);
    }

    /**
     * Start dismisses and then sends the captured command; Cancel only dismisses. Both buttons
     * must be added before showDialog.
     */
    private void addButtons(int startCaption, final byte command)
    {
        optionDialog.addButton(clientActivity.getString(startCaption), new View.OnClickListener()
        {
            public void onClick(View v)
            {
                optionDialog.dismissDialog();
                sendCommand(command);
            }
        });
        optionDialog.addButton(clientActivity.getString(R.string.L_CANCEL), new View.OnClickListener()
        {
            public void onClick(View v)
            {
                optionDialog.dismissDialog();
            }
        });
        optionDialog.showDialog();
    }

    //Spinner 0 picks the item, 1 the direction, 2 the vehicle.
    private AdapterView.OnItemSelectedListener selection(final int spinner)
    {
        return new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // The spinner number fixed when the listener was built picks which index the
                // selected position overwrites.
                if(spinner == 0)
                    selectedItem = position;
                else if(spinner == 1)
                    selectedDirection = position;
                else
                    selectedVehicle = position;
            }

            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        };
    }

    //Sends a navigation command with the chosen item as the server knows it.
    private void sendCommand(byte command)
    {
        ProjectInfo project = clientActivity.getProject();
        A3sBlob blobIn = new A3sBlob();
        try
        {
            blobIn.WriteByte(Utils.UCW_COMMAND_MAIN);
            blobIn.WriteByte(command);
            // The payload depends on the command; walking has no case, so it sends only the two
            // header bytes.
            switch(command)
            {
                case Utils.UCW_COMMAND_CHANGE_CAMERA:
                case Utils.UCW_COMMAND_EXECUTE_SCRIPT:
                    // Cameras and scripts send the list position itself, while roads and fly paths
                    // go through the project's index lookups.
                    blobIn.WriteInt(selectedItem);
                    break;
                case Utils.UCW_COMMAND_START_TRAVEL:
                    // Road, direction, then the vehicle (-1 for none).
                    blobIn.WriteInt(project.getRoadIndex(selectedItem));
                    blobIn.WriteByte((byte) selectedDirection);
                    // Without vehicles, -1 is written in place of a vehicle index.
                    blobIn.WriteInt(project.getVehicleCount() > 0 ? project.getVehicleIndex(selectedVehicle) : -1);
                    break;
                case Utils.UCW_COMMAND_START_FLY:
                    blobIn.WriteInt(project.getFlyPathIndex(selectedItem));
                    break;
                case Utils.UCW_COMMAND_START_DRIVE:
                    blobIn.WriteInt(project.getRoadIndex(selectedItem));
                    break;
                case Utils.UCW_COMMAND_JUMP_TO_CURRENT_POSITION:
                    GPSClient gps = clientActivity.getGPSClient();
                    // The coordinates are narrowed from double to float before writing.
                    blobIn.WriteFloat((float) gps.getCurrentLatitude());
                    blobIn.WriteFloat((float) gps.getCurrentLongitude());
                    blobIn.WriteFloat((float) gps.getCurrentAltitude());
                    break;
            }
            // Skipped when any write throws, since the send is inside the same try.
            MainActivity.client.SendCommandInform(blobIn.buffer, blobIn.buffer.length, 0);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        // Outside the try, so the blob is destroyed whether or not the command was sent.
        blobIn.destroy();
    }

    //Jumps to the GPS position when it is known and inside the project; a user's request says why not.
    private void jumpToCurrentPosition(boolean notify)
    {
        GPSClient gps = clientActivity.getGPSClient();
        // Zero means every check passed. The first failing check picks the notice: disabled, then
        // no fix yet, then outside the project. An enabled GPS without a fix gives the searching
        // notice.
        int notice = 0;
        if(!gps.isEnabeled())
            notice = R.string.L_GPS_DISABLED;
        else if(!gps.isPositionSetted())
            notice = R.string.L_GPS_POSITION_SEARCHING;
        else if(!clientActivity.isGPSWithinProjectCoordinate())
            notice = R.string.L_GPS_NOT_IN_RANGE;

        // With notify false, as in the automatic jump, a failed check does nothing.
        if(notice == 0)
            sendCommand(Utils.UCW_COMMAND_JUMP_TO_CURRENT_POSITION);
        else if(notify)
            clientActivity.showGPSNoticeDialog(clientActivity.getString(notice));
    }

    //Called on every GPS fix: jumps there while the automatic jump is on and the user has control.
    public void automaticNavigate()
    {
        // Needs both the toggle on and the control state
        // Utils.UCW_NOTIFY_CONTROL_SINGLE_HASCONTROL; otherwise nothing is sent.
        if(automaticJump && MainActivity.getUserControl() == Utils.UCW_NOTIFY_CONTROL_SINGLE_HASCONTROL)
            jumpToCurrentPosition(false);
    }
}
