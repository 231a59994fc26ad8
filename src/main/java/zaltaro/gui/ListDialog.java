package zaltaro.gui;

import android.content.Context;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import belsato.client.R;

import zaltaro.MainActivity;

/**
 * An A3sDialog holding one list of items above its bottom row. The ListView choice mode (none,
 * single or multiple) picks the row layout, as ParticipateItemListLayer does.
 */
public class ListDialog extends A3sDialog {

	public ListDialog(Context ctx, MainActivity mAct, String caption, int choiceMode, String[] listItems,
			AdapterView.OnItemClickListener itemClickCallback) {
		super(ctx, mAct, caption);
		items = listItems;

		int rowLayout = R.layout.list_no_choice;
		if (choiceMode == ListView.CHOICE_MODE_MULTIPLE)
			rowLayout = R.layout.list_multiple_choice;
		else if (choiceMode == ListView.CHOICE_MODE_SINGLE)
			rowLayout = R.layout.list_single_choice;

		itemList = new ListView(ctx);
		LinearLayout.LayoutParams itemListLayout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		itemListLayout.leftMargin = 16;
		itemListLayout.topMargin = 8;
		itemListLayout.rightMargin = 16;
		itemList.setLayoutParams(itemListLayout);
		itemList.setAdapter(new ArrayAdapter<String>(ctx, rowLayout, items));
		itemList.setChoiceMode(choiceMode);
		itemList.setOnItemClickListener(itemClickCallback);
		// The list goes above the scrolling spinner area, so it gets its own height.
		((LinearLayout) mainScroll.getParent()).addView(itemList, 0);
	}
}
