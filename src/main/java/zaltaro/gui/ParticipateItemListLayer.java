/*
 * Builds a half-screen overlay panel with a title row, a list of strings and a bottom row of
 * controls, then attaches it to and detaches it from the main activity's frame. The expected order
 * is createLayout, then addButton or addCheckBox, which add to the bottom row it creates, then
 * showItemList. dismissItemList removes and discards the panel and sets it to null, so the panel
 * must be rebuilt with createLayout before it can be shown again. The items array and adapter are
 * shared between createLayout and updateItemList.
 */
package zaltaro.gui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;

import belsato.client.R;

import zaltaro.MainActivity;
import zaltaro.Utils;

public class ParticipateItemListLayer
{
	private Context myCtx;

	private int listChoiceType;

	private String dialogCaption;

	private String[] items;
	private AdapterView.OnItemClickListener dialogItemClickCallback;

	private TextView titleText;
	private LinearLayout titleLinear;
	private Button washerButton;
	private ListView itemList;
	/**
	 * Null until the first createLayout; each createLayout call replaces it with a new adapter.
	 */
	ArrayAdapter<String> itemListAdapter;

	private LinearLayout menuPanelLinear;
	private FrameLayout menuFrame;
	private LinearLayout menuBottomLinear;
	private ImageView menuPanelImage;

	private MainActivity clientActivity;

	private Display display;

	//Class constructor.
	public ParticipateItemListLayer(Context argContext, MainActivity mainActivity)
	{
		super();
		myCtx = argContext;
		clientActivity = mainActivity;
	}

	//Creates and return a FrameLayout object containing the provided items as list.
	@SuppressWarnings("deprecation")
	public FrameLayout createLayout(String caption, int listChoiceMode, String[] listItems, AdapterView.OnItemClickListener itemClickCallback)
	{
		// The display is read on every build, so the panel width follows the screen width at the
		// time the layout is created.
		display = clientActivity.getWindowManager().getDefaultDisplay();

		dialogCaption = caption;
		this.listChoiceType = listChoiceMode;

		// On the first call the adapter is still null, so this only stores the items; the new
		// adapter created below is filled from them.
		updateItemList(listItems);

		dialogItemClickCallback = itemClickCallback;


		//Sets up the general frame structure (vertical).
		menuFrame = new FrameLayout(myCtx);
		// The panel is half the screen wide and full height, anchored top-left. For example, an
		// 800-pixel-wide display gives a 400-pixel panel.
		FrameLayout.LayoutParams menuFrameLayout = new FrameLayout.LayoutParams(display.getWidth() / 2, ViewGroup.LayoutParams.FILL_PARENT);
		menuFrameLayout.gravity = Gravity.LEFT|Gravity.TOP;
		menuFrame.setLayoutParams(menuFrameLayout);

		menuPanelImage = new ImageView(myCtx);
		FrameLayout.LayoutParams menuPanelImageLayout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		menuPanelImageLayout.gravity = Gravity.FILL;
		menuPanelImage.setLayoutParams(menuPanelImageLayout);
		menuPanelImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// This is the deprecated 0–255 int alpha, which is why the method suppresses deprecation
		// warnings; 100 leaves the background image partly transparent.
		menuPanelImage.setAlpha(100);
		menuPanelImage.setImageResource(R.drawable.toppanel);
		menuFrame.addView(menuPanelImage);

		menuPanelLinear = new LinearLayout(myCtx);
        FrameLayout.LayoutParams menuPanelLinearLayout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        menuPanelLinearLayout.gravity = Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL|Gravity.CENTER;
        menuPanelLinear.setLayoutParams(menuPanelLinearLayout);
        //Sets the main panel as vertically oriented.
        menuPanelLinear.setOrientation(LinearLayout.VERTICAL);
        menuFrame.addView(menuPanelLinear);
        // The frame starts hidden so that showItemList, which only acts when the frame is not
        // VISIBLE, adds it to the main frame exactly once.
        menuFrame.setVisibility(View.GONE);


        titleLinear = new LinearLayout(myCtx);
        LinearLayout.LayoutParams titleLinearLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleLinear.setLayoutParams(titleLinearLayout);
        // Alpha 122 of 255 gives a roughly half-transparent black title bar.
        titleLinear.setBackgroundColor(Color.argb(122, 000, 000, 000));
		titleLinear.setOrientation(LinearLayout.HORIZONTAL);
		menuPanelLinear.addView(titleLinear);


        titleText = new TextView(myCtx);
        LinearLayout.LayoutParams textsLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textsLayout.gravity = Gravity.CENTER_VERTICAL;
        titleText.setLayoutParams(textsLayout);
        titleText.setTextAppearance(myCtx, android.R.style.TextAppearance_Medium);
		titleText.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

		//Sets the title red if the user is an administrator.
		if(clientActivity.getPermission().getIsAdmin() == 1)
			titleText.setTextColor(Color.RED);

		titleText.setText(dialogCaption);
		titleLinear.addView(titleText);

        washerButton = new Button(myCtx);
        LinearLayout.LayoutParams washerButtonLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        washerButton.setLayoutParams(washerButtonLayout);
		// INVISIBLE rather than GONE keeps the button's space in the layout, so the title row is
		// as tall as a button without showing one.
		washerButton.setVisibility(View.INVISIBLE);
		titleLinear.addView(washerButton);
		
		//This list needs padding to fit the list box to the center of the screen.
		itemList = new ListView(myCtx);
		LinearLayout.LayoutParams itemListLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Weight 1 lets the list take the vertical space left after the title row and the bottom
		// row, so the bottom controls stay on screen with long lists.
		itemListLayout.weight = 1;
		itemListLayout.leftMargin = 16;
		itemListLayout.topMargin = 8;
		itemListLayout.rightMargin = 16;
		itemListLayout.bottomMargin = 8;

	      
        itemList.setLayoutParams(itemListLayout);

		//Turns off the scrolling cache.
		itemList.setScrollingCacheEnabled(false);

		// The row layout follows the choice mode; any mode other than multiple or single, such as
		// CHOICE_MODE_NONE, uses the no-choice layout.
		if(listChoiceType == ListView.CHOICE_MODE_MULTIPLE)
			itemListAdapter = new ArrayAdapter<String>(myCtx, R.layout.list_multiple_choice);
		else if(listChoiceType == ListView.CHOICE_MODE_SINGLE)
			itemListAdapter = new ArrayAdapter<String>(myCtx, R.layout.list_single_choice);
		else
			itemListAdapter = new ArrayAdapter<String>(myCtx, R.layout.list_no_choice);

		itemList.setAdapter(itemListAdapter);
		itemList.setChoiceMode(listChoiceType);

		itemList.setOnItemClickListener(dialogItemClickCallback);

		for(int count =0; count < items.length; count++)
			itemListAdapter.add(items[count]);

		menuPanelLinear.addView(itemList);

		menuBottomLinear = new LinearLayout(myCtx);
		LinearLayout.LayoutParams menuViewerFrameLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		menuBottomLinear.setLayoutParams(menuViewerFrameLayout);
		menuPanelLinear.addView(menuBottomLinear);
		
		return (menuFrame);
	}

	//Adds a button to the layout.
	public void addButton(String caption, View.OnClickListener clickCallback, float weight_in_layout)
	{
		Button addedButton = new Button(myCtx);

		LinearLayout.LayoutParams itemLayout;
		// A positive weight makes the button share the row's width. For example, three buttons of
		// weight 1 each get a third of the row. A weight of zero or less keeps the button at its
		// natural size.
		if(weight_in_layout > 0)
		{
			itemLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			itemLayout.weight = weight_in_layout;
		}
		else
		{
			itemLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		itemLayout.gravity = Gravity.LEFT;
		addedButton.setLayoutParams(itemLayout);

		addedButton.setText(caption);
		addedButton.setOnClickListener(clickCallback);
		
		menuBottomLinear.addView(addedButton);
	}

	//Adds a checkbox to the layout.
	public void addCheckBox(String caption, CompoundButton.OnCheckedChangeListener clickCallback, boolean defaultChecked, float weight_in_layout)
	{
		CheckBox checkbox = new CheckBox(myCtx);

		LinearLayout.LayoutParams itemLayout;
		if(weight_in_layout > 0)
		{
			itemLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			itemLayout.weight = weight_in_layout;
		}
		else
		{
			itemLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		itemLayout.gravity = Gravity.LEFT;
		checkbox.setLayoutParams(itemLayout);

		checkbox.setText(caption);
		checkbox.setOnCheckedChangeListener(clickCallback);
		// The listener is attached before setChecked, so passing true runs the listener once.
		// Passing false does not run it, because a new checkbox is already unchecked.
		checkbox.setChecked(defaultChecked);

		menuBottomLinear.addView(checkbox);
	}

	//Updates the content of the items list.
	public void updateItemList(String[] newList)
	{
		items = newList;

		// Before createLayout has built an adapter, only the array is stored; it is copied into
		// the adapter when the layout is created.
		if(itemListAdapter != null)
		{
			itemListAdapter.clear();
			for(int count = 0; count < items.length; count++)
				itemListAdapter.add(items[count]);
		}
	}

	public void showItemList()
	{
		
        // Without this check a second call would add a frame that already has a parent, which
        // Android rejects with an exception.
        if(menuFrame != null && menuFrame.getVisibility() != View.VISIBLE)
        {
        	clientActivity.getMainFrame().addView(menuFrame);
        	menuFrame.setVisibility(View.VISIBLE);
        	//Hides the help if it's visible.
            clientActivity.getHelp().setVisibility(false);
        }
	}

	public void dismissItemList() throws IOException
	{
		// The frame is null before createLayout or after a previous dismissal, in which case
		// nothing is done and no command is sent.
		if(menuFrame != null)
		{
        	clientActivity.getMainFrame().removeView(menuFrame);
        	menuFrame.setVisibility(View.GONE);
			itemListAdapter.clear();
			menuFrame.removeAllViews();
			// With the frame discarded, showItemList does nothing until createLayout builds a new
			// one.
			menuFrame = null;
			// The stop-spin forum command is sent on every dismissal, whichever list was shown. An
			// IOException from it reaches the caller after the panel has already been removed.
			MainActivity.utils.inform(MainActivity.client, Utils.UCW_COMMAND_FORUM, Utils.UCW_COMMAND_STOPSPIN_DISCUSSION);
			//Shows the help again only if it was already visible.
			if(clientActivity.getTopMenu().isHelpShowing())
				clientActivity.showHelp();
        }
	}
}
