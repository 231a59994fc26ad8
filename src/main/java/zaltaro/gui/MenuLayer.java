/*
 * Builds a half-transparent list menu, adds it to a parent view supplied by the caller, and keeps
 * it hidden until asked. setVisibleButtons fills the rows from a bit mask plus three fixed
 * entries. showMenu reveals the list and tears down any open discussion frames. The click listener
 * maps the chosen label back to an action and then hides the menu. Three helper objects, created
 * once in the constructor, handle the navigate, participate and configure choices, and their
 * dialog and list state is exposed through the query and close methods. Rows are told apart only
 * by their text, so the adapter and the click handler must use the same string resources.
 */
package zaltaro.gui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.io.IOException;

import belsato.client.R;

import zaltaro.Discussion;
import zaltaro.MainActivity;
import zaltaro.Utils;

public class MenuLayer extends FrameLayout{
	/**
	 * Each flag is a distinct power of two, so callers can OR several into the mask for
	 * setVisibleButtons; for example, 1|2|32 = 35 shows the take control, navigate and close rows.
	 */
	public static final int MENU_TAKE_CONTROL_ID    =    1;
	public static final int MENU_SELECT_NAVIGATE_ID =    2;
	public static final int MENU_SELECT_PARTICIPATE_ID = 	4;
	public static final int MENU_SELECT_CONFIGURE_ID =   8;
	public static final int MENU_NAVIGATION_FREE_ID =    16;
	public static final int MENU_CANCEL_ID =  32;
	public static final int MENU_LOSE_CONTROL_ID = 128;
	
	private MainActivity clientActivity;
	private ListView menuList;
	/**
	 * Holds the label shown on each row; the click handler reads this label back to choose the
	 * action.
	 */
	ArrayAdapter<String> menuListAdapter;
	private NavigateActivity navigateActivity;
	private ParticipateActivity participateActivity;
	private ConfigureActivity configureActivity;
		
	/**
	 * The list is added to parent rather than to this layout and starts GONE, so it becomes
	 * visible only through showMenu.
	 */
	public MenuLayer(MainActivity mAct, Context ctx, ViewGroup parent){
		super(ctx);
		 
		clientActivity = mAct;

		menuList = new ListView(ctx);
		LayoutParams menuListLayout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		menuListLayout.setMargins(10, 10, 10, 10);
		menuList.setLayoutParams(menuListLayout);
		menuList.setScrollingCacheEnabled(false);
		menuListAdapter = new ArrayAdapter<String>(ctx, R.layout.centering_string_list);
		menuList.setAdapter(menuListAdapter);
		menuList.setChoiceMode(ListView.CHOICE_MODE_NONE);
		menuList.setOnItemClickListener(itemClickCallback());
		// An alpha of 127 out of 255 makes the black background about half transparent, so the
		// view underneath still shows through.
		menuList.setBackgroundColor(Color.argb(127, 0, 0, 0));
		menuList.setVisibility(View.GONE);
		parent.addView(menuList);

		// The helpers are created once and reused each time a dialog opens, so whatever showing
		// state they hold lasts between uses of the menu.
		navigateActivity = new NavigateActivity(clientActivity, clientActivity);
		participateActivity = new ParticipateActivity(clientActivity, clientActivity);
		configureActivity = new ConfigureActivity(clientActivity, clientActivity);
	}

	/**
	 * The toggles, autoJump and setVisibleButtons all synchronize on this menu, so none of them
	 * can run while another is running.
	 */
	synchronized public void ToggleTraffic(boolean value)
	{
		configureActivity.setTraffic(value);
	}

	synchronized public void ToggleEnvironment(boolean value)
	{
		configureActivity.setEnvironment(value);
	}

	synchronized public void autoJump()
	{
		navigateActivity.automaticNavigate();
	}

	/**
	 * Returns true as soon as any of the four dialog owners reports an open dialog; closeMenu
	 * relies on this to decide whether help may reappear.
	 */
	public boolean isDialogShowing()
	{
		return clientActivity.isDialogShowing() ||
			   navigateActivity.isDialogShowing() ||
			   participateActivity.isDialogShowing() ||
			   configureActivity.isDialogShowing();
	}

	public boolean isMenuShowing()
	{
		return menuList.getVisibility() == View.VISIBLE;
	}

	public boolean isItemListShowing()
	{
		return participateActivity.isListShowing();
	}
	  
	/**
	 * Closes the three helpers' dialogs in this order; if an earlier call throws an IOException,
	 * the later ones do not run.
	 */
	public void CloseDialogs()
		throws IOException
	{
		navigateActivity.CloseDialog();
	    participateActivity.CloseDialog();
	    configureActivity.CloseDialog();
	 }

	public void dismissList()
		throws IOException
	{
		participateActivity.dismissList();
	}

	/**
	 * Rebuilds the rows from scratch. Each set flag adds its label in the fixed order below, and
	 * favorite, video size and disconnect are always appended, so a mask of 0 still gives three
	 * rows; a mask of 130 (2|128) gives navigate, release control, then those three.
	 */
	synchronized public void setVisibleButtons(int visibleButtons)
	{
		menuListAdapter.clear();
		if ((visibleButtons & MENU_TAKE_CONTROL_ID) == MENU_TAKE_CONTROL_ID)
			menuListAdapter.add(clientActivity.getString(R.string.L_TAKE_CONTROL));
		if ((visibleButtons & MENU_SELECT_NAVIGATE_ID) == MENU_SELECT_NAVIGATE_ID)
			menuListAdapter.add(clientActivity.getString(R.string.L_NAVIGATE));
		if ((visibleButtons & MENU_SELECT_PARTICIPATE_ID) == MENU_SELECT_PARTICIPATE_ID)
			menuListAdapter.add(clientActivity.getString(R.string.L_PARTICIPATE));
		if ((visibleButtons & MENU_SELECT_CONFIGURE_ID) == MENU_SELECT_CONFIGURE_ID)
			menuListAdapter.add(clientActivity.getString(R.string.L_CONFIGURE));
		if ((visibleButtons & MENU_NAVIGATION_FREE_ID) == MENU_NAVIGATION_FREE_ID)
			menuListAdapter.add(clientActivity.getString(R.string.L_STOP));
		if ((visibleButtons & MENU_CANCEL_ID) == MENU_CANCEL_ID)
			menuListAdapter.add(clientActivity.getString(R.string.L_CLOSE));
		if ((visibleButtons & MENU_LOSE_CONTROL_ID) == MENU_LOSE_CONTROL_ID)
			menuListAdapter.add(clientActivity.getString(R.string.L_RELEASE_CONTROL));

		menuListAdapter.add(clientActivity.getString(R.string.L_MENU_ADD_FAVORITE));
		menuListAdapter.add(clientActivity.getString(R.string.L_VIDEOSIZE));
		menuListAdapter.add(clientActivity.getString(R.string.L_DISCONNECT_AND_CLOSE));
	}

	public void showMenu()
		throws IOException
	{
		menuList.setVisibility(View.VISIBLE);

		// Discussionが表示されていた場合、消去する
		if (clientActivity.getDiscussion() != null)
		{
			// The area viewer gets its cancel step only while an area is edited, before its
			// frames are destroyed below.
			if (clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_EDITING_AREA) {
				clientActivity.getDiscussion().getAreaViewerLayer().clickCancel();
			}
			clientActivity.getDiscussion().destroyDiscussionViewerFrame();
			clientActivity.getDiscussion().destroyDiscAreaViewerFrame();
			clientActivity.getDiscussion().destroyDiscussionEditorFrame();
			clientActivity.getDiscussion().destroyCommentEditorFrame();
			clientActivity.getDiscussion().destroyDiscPassFrame();
			clientActivity.getDiscussion().destroyForumWaitFrame();
			clientActivity.getDiscussion().forumEditorClosed();
			// The participate item list is dismissed too, but only when a discussion exists.
			dismissList();
		}
		// The soft keyboard is hidden through the list's window token whether or not a discussion
		// was open.
		InputMethodManager inputMethodManager = (InputMethodManager)clientActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(menuList.getWindowToken(), 0);
	}

	public void closeMenu()
	{
		menuList.setVisibility(View.GONE);
		// Help returns only when the top menu marks it as showing and no dialog reported by
		// isDialogShowing is open.
		if (clientActivity.getTopMenu().isHelpShowing() && !isDialogShowing())
			clientActivity.getHelp().setVisibility(true);
	}

	public AdapterView.OnItemClickListener itemClickCallback(){
		return new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				ListView listView = (ListView)parent;
				listView.clearFocus();
				// The row text is compared with each resource string in turn; the first match
				// runs, and text that matches none runs no action.
				String item = (String)listView.getItemAtPosition(position);
				if (item.equals(clientActivity.getString(R.string.L_TAKE_CONTROL)))
				{
					clientActivity.ChangeUserControl(Utils.UCW_COMMAND_TAKE_CONTROL);
				}
				else if (item.equals(clientActivity.getString(R.string.L_NAVIGATE)))
				{
					navigateActivity.showNavigationDialog();
				}
				else if (item.equals(clientActivity.getString(R.string.L_PARTICIPATE)))
				{
					participateActivity.showParticipateDialog();
				}
				else if (item.equals(clientActivity.getString(R.string.L_CONFIGURE)))
				{
					configureActivity.showConfigureDialog();
				}
				else if (item.equals(clientActivity.getString(R.string.L_STOP)))
				{
					clientActivity.ChangeNavigationMode(Utils.UCW_COMMAND_FREE_MODE);
				}
				else if (item.equals(clientActivity.getString(R.string.L_CLOSE))) {
					// Close sets both the creating and the viewing discussion to 0, unselects the
					// slide and refreshes the GUI; an IOException from slideUnselect is printed,
					// and the refresh still runs.
					clientActivity.changeCreatingDiscussion(0);
					clientActivity.changeViewingDiscussion(0);
					try {
						MainActivity.slideUnselect();
					} catch (IOException e) {
						e.printStackTrace();
					}
					MainActivity.updateGUI();
				}
				else if (item.equals(clientActivity.getString(R.string.L_RELEASE_CONTROL)))
				{
					clientActivity.ChangeUserControl(Utils.UCW_COMMAND_LOSE_CONTROL);
				}

				else if (item.equals(clientActivity.getString(R.string.L_MENU_ADD_FAVORITE)))
				{
					clientActivity.AddBookmarkOrHistory(Utils.FLAG_FAVORITE);
				}
				else if (item.equals(clientActivity.getString(R.string.L_VIDEOSIZE)))
				{
					clientActivity.showVideoSizeDialog();
				}

				else if (item.equals(clientActivity.getString(R.string.L_DISCONNECT_AND_RETURN_TO_HOME))) {
					MainActivity.resetHomeMenu();
				}
				else if (item.equals(clientActivity.getString(R.string.L_DISCONNECT_AND_CLOSE)))
				{
					// Finishing the activity does not return early, so closeMenu below still runs.
					clientActivity.finish();
				}
				// Every click, matched or not, ends by hiding the menu and possibly restoring
				// help.
				closeMenu();
			}	
		};
	}
}
