/*
 * Builds the configuration menu from the permission bits and the project's counts, then turns the
 * chosen entry into a second dialog whose controls send commands to the server. The menu's click
 * handler matches the entry by its label, resets selectedItem to 0 and sets building while it
 * fills optionDialog. The spinner listener from selection() and the buttons from send() then share
 * selectedItem, and toggles from toggle() stay silent until the dialog is built. The two
 * administrator entries skip the second dialog: one opens a password prompt, and the other clears
 * administrator mode at once.
 */
package zaltaro.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.IOException;
import java.util.ArrayList;

import belsato.client.R;

import zaltaro.A3sBlob;
import zaltaro.MainActivity;
import zaltaro.ProjectInfo;
import zaltaro.Utils;

//Activity that handles the configuration dialogs.
public class ConfigureActivity extends Activity
{
    /**
     * The activity that supplies the project, the permissions, the strings and the main frame for
     * every dialog here.
     */
    private MainActivity clientActivity;
    private Context context;

    //The configuration menu, the dialog of the chosen entry and the administrator password prompt.
    private ListDialog dialog;
    /**
     * Replaced on every menu pick; send and the Close button dismiss whichever dialog was built
     * last.
     */
    private A3sDialog optionDialog;
    /**
     * Kept in a field so its own click handler can read the typed text and dismiss it.
     */
    private InputDialog passwordDialog;

    //The server's traffic and environment states, as project info and the notifications give them.
    private boolean traffic = false;
    private boolean environment = false;

    //The spinner choice, and whether a dialog is being built (its toggles then send nothing).
    private int selectedItem;
    private boolean building = false;

    //Main constructor.
    ConfigureActivity(Context ctx, MainActivity mainActivity)
    {
        this.clientActivity = mainActivity;
        this.context = ctx;
    }

    /**
     * Called from outside with the server's state; the next traffic toggle starts checked or
     * unchecked from this value.
     */
    public void setTraffic(boolean value)
    {
        traffic = value;
    }

    public void setEnvironment(boolean value)
    {
        environment = value;
    }

    /**
     * Counts only the menu and the option dialog; the password prompt and the invalid-password
     * alert are not included.
     */
    public boolean isDialogShowing()
    {
        return (dialog != null && dialog.isShowing()) || (optionDialog != null && optionDialog.isShowing());
    }

    /**
     * Each dialog is dismissed only if it was ever created; the password prompt is left as it is.
     */
    public void CloseDialog()
    {
        if(dialog != null)
            dialog.dismissDialog();
        if(optionDialog != null)
            optionDialog.dismissDialog();
    }

    //The entries that the project and the permission bits allow, as MainActivity.CannotConfigure gates them.
    private String[] MakeItemList()
    {
        ProjectInfo project = clientActivity.getProject();
        ArrayList<String> items = new ArrayList<String>();
        // Bit 512 gates both traffic and environment, so the two entries appear or vanish
        // together.
        if(clientActivity.getPermission().permissionsCheck(512) == 1)
        {
            items.add(clientActivity.getString(R.string.L_ENABLE_TRAFFIC));
            items.add(clientActivity.getString(R.string.L_ENABLE_ENVIRONMENT));
        }
        // Each list entry needs both its bit and at least one item, so an empty list is never
        // offered.
        if(clientActivity.getPermission().permissionsCheck(64) == 1 && project.getContextCount() > 0)
            items.add(clientActivity.getString(R.string.L_CHANGE_CONTEXT));
        if(clientActivity.getPermission().permissionsCheck(32) == 1 && project.getScenariiCount() > 0)
            items.add(clientActivity.getString(R.string.L_CHANGE_SCENARIO));
        if(clientActivity.getPermission().permissionsCheck(1024) == 1 && project.getVisibilityListCount() > 0)
            items.add(clientActivity.getString(R.string.L_CHANGE_VISIBILITY));
        // Permission turns a null administrator password into an empty string, so an empty
        // password hides both administrator entries; otherwise the label follows the current mode.
        if(!"".equals(clientActivity.getPermission().getAdminPassword()))
            items.add(clientActivity.getString(clientActivity.getPermission().adminCheck() ? R.string.L_LEAVE_ADMINISTRATOR_MODE : R.string.L_ADMIN_MODE));
        return items.toArray(new String[items.size()]);
    }

    //Shows the configuration dialog.
    public void showConfigureDialog()
    {
        dialog = new ListDialog(context, clientActivity, clientActivity.getString(R.string.L_CONFIGURE), ListView.CHOICE_MODE_NONE, MakeItemList(), configureItemClickCallback());
        dialog.showDialog();
    }

    public AdapterView.OnItemClickListener configureItemClickCallback()
    {
        return new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The entry is matched by its label text, so the labels added in MakeItemList must
                // stay distinct.
                String item = (String) ((ListView) parent).getItemAtPosition(position);
                ProjectInfo project = clientActivity.getProject();
                dialog.dismissDialog();
                // Reset on each pick so an earlier dialog's choice is not sent; a dialog whose
                // spinner never reports a choice sends 0, the first item.
                selectedItem = 0;
                // Set before any control is added, so a toggle whose initial state fires its
                // listener sends no command.
                building = true;
                optionDialog = new A3sDialog(context, clientActivity, item);

                if(item.equals(clientActivity.getString(R.string.L_ENABLE_TRAFFIC)))
                {
                    // The toggle starts from the last value given to setTraffic; switching it
                    // sends the toggle command and leaves the traffic field unchanged.
                    optionDialog.addToggleButton(item, toggle(Utils.UCW_COMMAND_TOGGLE_TRAFFIC), traffic);
                }
                else if(item.equals(clientActivity.getString(R.string.L_ENABLE_ENVIRONMENT)))
                {
                    optionDialog.addToggleButton(item, toggle(Utils.UCW_COMMAND_TOGGLE_ENVIRONMENT), environment);
                }
                else if(item.equals(clientActivity.getString(R.string.L_CHANGE_CONTEXT)))
                {
                    // Sized from getContextCount, which MakeItemList has required to be above
                    // zero, and filled in index order, so a spinner position is the index passed
                    // to getContext.
                    String[] contexts = new String[project.getContextCount()];
                    for(int i = 0; i < contexts.length; i++)
                        contexts[i] = project.getContext(i);
                    optionDialog.addSpinner(item, contexts, selection());
                    optionDialog.addButton(clientActivity.getString(R.string.L_OK), send(Utils.UCW_COMMAND_CHANGE_CONTEXT, false));
                }
                else if(item.equals(clientActivity.getString(R.string.L_CHANGE_SCENARIO)))
                {
                    // This spinner has no listener, so picking a running scenario changes nothing;
                    // only the second spinner feeds selectedItem.
                    optionDialog.addSpinner(clientActivity.getString(R.string.L_CURRENT_SCENARIO), runningScenarios(), null);
                    String[] scenarios = new String[project.getScenariiCount()];
                    for(int i = 0; i < scenarios.length; i++)
                        scenarios[i] = project.getScenario(i);
                    optionDialog.addSpinner(clientActivity.getString(R.string.L_START_NEW_SCENARIO), scenarios, selection());
                    // Start sends the chosen scenario's position; Stop all sends -1 through the
                    // same command.
                    optionDialog.addButton(clientActivity.getString(R.string.L_START), send(Utils.UCW_COMMAND_CHANGE_SCENARIO, false));
                    optionDialog.addButton(clientActivity.getString(R.string.L_STOP_ALL_SCENARIOS), send(Utils.UCW_COMMAND_CHANGE_SCENARIO, true));
                }
                else if(item.equals(clientActivity.getString(R.string.L_CHANGE_VISIBILITY)))
                {
                    String[] lists = new String[project.getVisibilityListCount()];
                    for(int i = 0; i < lists.length; i++)
                        lists[i] = project.getVisibility(i);
                    // The 0 set above is overridden just below with getCurrentVisibilityList, so
                    // pressing OK without a change resends the current list, for example 2.
                    optionDialog.addSpinner(item, lists, selection());
                    //The dialog starts on the current list.
                    selectedItem = project.getCurrentVisibilityList();
                    ((Spinner) optionDialog.spinnersLayout.getChildAt(1)).setSelection(selectedItem);
                    optionDialog.addButton(clientActivity.getString(R.string.L_OK), send(Utils.UCW_COMMAND_CHANGE_VISIBILITY, false));
                }
                else if(item.equals(clientActivity.getString(R.string.L_ADMIN_MODE)))
                {
                    // building is cleared here because these two branches return before the
                    // closing lines that clear it.
                    building = false;
                    showPasswordDialog();
                    return;
                }
                else if(item.equals(clientActivity.getString(R.string.L_LEAVE_ADMINISTRATOR_MODE)))
                {
                    building = false;
                    // Leaving administrator mode needs no confirmation and no server call; the
                    // next menu offers the enter entry again.
                    clientActivity.getPermission().setIsAdmin(0);
                    return;
                }
                optionDialog.addButton(clientActivity.getString(R.string.L_CLOSE), new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        optionDialog.dismissDialog();
                    }
                });
                // Cleared before showDialog so the toggles react to the user from the first touch.
                building = false;
                optionDialog.showDialog();
            }
        };
    }

    //Each change of a toggle asks the server to switch that state; the state itself follows its notification.
    private CompoundButton.OnCheckedChangeListener toggle(final byte command)
    {
        return new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // True only while onItemClick fills the dialog, so a change caused by building it
                // sends nothing.
                if(building)
                    return;
                try {
                    // Only the command is sent, with no state; an IOException is printed and the
                    // toggle keeps its new look.
                    MainActivity.utils.inform(MainActivity.client, Utils.UCW_COMMAND_MAIN, command);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private AdapterView.OnItemSelectedListener selection()
    {
        return new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // The position within the spinner, which send passes to the server unchanged.
                selectedItem = position;
            }

            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        };
    }

    //Sends the chosen index; stopping all the scenarios sends -1.
    private View.OnClickListener send(final byte command, final boolean stopAll)
    {
        return new View.OnClickListener()
        {
            public void onClick(View v)
            {
                try {
                    // -1 is sent in place of the index when stopAll is set, whatever the spinner
                    // shows.
                    MainActivity.utils.informInteger(MainActivity.client, Utils.UCW_COMMAND_MAIN, command, stopAll ? -1 : selectedItem);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The dialog is dismissed even when sending failed, since the exception is caught
                // above.
                optionDialog.dismissDialog();
            }
        };
    }

    //The names of the running scenarios, from the server: int count, then each name.
    private String[] runningScenarios()
    {
        String[] names = new String[0];
        try {
            // The scenario dialog is built only after execute has returned this reply.
            byte[] reply = MainActivity.utils.execute(MainActivity.client, Utils.UCW_COMMAND_MAIN, Utils.UCW_COMMAND_GET_RUNNING_SCENARIOS);
            if(reply != null)
            {
                A3sBlob blob = new A3sBlob(reply);
                // A first byte other than 0, a null reply or an IOException all leave the empty
                // array, so the running list shows nothing. For example, status 0, count 2 and
                // then two packed names give a two-entry array.
                if(blob.ReadByte() == 0)
                {
                    names = new String[blob.ReadInt()];
                    for(int i = 0; i < names.length; i++)
                        names[i] = blob.StringUnpack();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return names;
    }

    //Administrator mode is entered with the project's administrator password, checked here.
    private void showPasswordDialog()
    {
        passwordDialog = new InputDialog(context, clientActivity.getString(R.string.L_ENTER_ADMIN_PASSWORD), true, new View.OnClickListener()
        {
            public void onClick(View v)
            {
                String password = passwordDialog.getInputText();
                passwordDialog.dismissDialog();
                // An exact, case-sensitive match; on success Permission treats every item password
                // as matched until administrator mode is left.
                if(password.equals(clientActivity.getPermission().getAdminPassword()))
                {
                    clientActivity.getPermission().setIsAdmin(1);
                }
                else
                {
                    // A wrong password leaves the mode unchanged and only shows an alert whose OK
                    // button dismisses it.
                    AlertDialog alert = new AlertDialog.Builder(clientActivity).create();
                    alert.setTitle(clientActivity.getString(R.string.L_ADMIN_PASSWORD));
                    alert.setMessage(clientActivity.getString(R.string.L_INVALID_PASSWORD));
                    alert.setButton(AlertDialog.BUTTON_POSITIVE, clientActivity.getString(R.string.L_OK), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface alertDialog, int which)
                        {
                            alertDialog.dismiss();
                        }
                    });
                    alert.show();
                }
            }
        });
        passwordDialog.showDialog(clientActivity.getMainFrame());
    }
}
