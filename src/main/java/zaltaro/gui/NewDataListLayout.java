/*
 * Builds a dark panel with a one-line title above a row of thumbnail cards that scrolls sideways,
 * one card per item in the supplied list. The constructor stores the context, menu, list, label
 * and flag, wraps the list in an A3SList, and then calls ScrollList, which builds the whole view
 * tree in one pass. Each card stacks a bordered title strip over a bordered image. Clicking the
 * image runs the listener that HomeMenu.showDataDetails returns for that card's index, the wrapper
 * and the flag. Sizes are fractions of the display size from StoreData, and short displays get
 * smaller text and an extra vertical ScrollView.
 */
package zaltaro.gui;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import belsato.client.R;

import zaltaro.A3SList;
import zaltaro.MainActivity;
import zaltaro.StoreData;

public class NewDataListLayout extends LinearLayout{
	private Context mainContext;
	private HomeMenu homeMenu;
	/**
	 * Wraps the same list held in data, and is handed to every card's click listener, so the
	 * handler gets the whole list together with the card index.
	 */
	private A3SList dataList;
	private ArrayList<A3SList.A3SListItem> data;
	private String title;
	/**
	 * Passed unchanged to showDataDetails for every card; nothing else in this class reads it.
	 */
	private int flag;
	
	/**
	 * mAct serves as the Context for every child view. All fields are assigned before ScrollList
	 * runs, because ScrollList reads each of them.
	 */
	public NewDataListLayout(MainActivity mAct, HomeMenu hm, ArrayList<A3SList.A3SListItem> sampleData, String label, int flagString){
		super(mAct);
		mainContext=mAct;
		homeMenu=hm;
		data=sampleData;
		dataList=new A3SList();
		dataList.setArray(data);
		title=label;
		flag=flagString;
		ScrollList();
	}
	
	public void ScrollList(){
		// Heights strictly greater than this threshold take the large layout; a height equal to it
		// takes the small branches below.
		final int DISPLAY_HEIGHT_IS_SMALL = StoreData.getDiaplayHeightIsSmall();
		int displayHeight=StoreData.getDisplayHeight();
		int displayWidth=StoreData.getDisplayWidth();
		
		LinearLayout.LayoutParams baseLayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
		setLayoutParams(baseLayoutParams);
		setGravity(Gravity.CENTER);
		
		FrameLayout mainFrame = new FrameLayout(mainContext);
		FrameLayout.LayoutParams mainFrameLayoutParams = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		mainFrame.setLayoutParams(mainFrameLayoutParams);
		addView(mainFrame);
		///リスト一覧表示レイアウト設定START
			LinearLayout mainLayout=new LinearLayout(mainContext);
			LinearLayout.LayoutParams mainLayoutParams=new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			// Padding scales with the screen: at 1280×720 the sides get (int)19.2 = 19 px and the
			// top and bottom get (int)9.36 = 9 px.
			mainLayout.setPadding((int)(displayWidth*0.015), (int)(displayHeight*0.013), (int)(displayWidth*0.015), (int)(displayHeight*0.013));
			mainLayout.setLayoutParams(mainLayoutParams);
			mainLayout.setBackgroundColor(Color.argb(255,10 ,10 ,10));
			mainLayout.setOrientation(LinearLayout.VERTICAL);
			mainFrame.addView(mainLayout);
		
			LinearLayout newContentsTextLayout=new LinearLayout(mainContext);
				LinearLayout.LayoutParams newContentsTextLayoutLayoutParams=new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				newContentsTextLayout.setLayoutParams(newContentsTextLayoutLayoutParams);
				newContentsTextLayout.setGravity(Gravity.LEFT);
				mainLayout.addView(newContentsTextLayout);
		
					TextView newContentsText;
					newContentsText=new TextView(mainContext);
						LinearLayout.LayoutParams newContentsTextLayoutParams=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						newContentsText.setLayoutParams(newContentsTextLayoutParams);
						// Tall displays get the Large text style for the panel title, and the rest
						// get Medium.
						if(displayHeight>DISPLAY_HEIGHT_IS_SMALL){
							newContentsText.setTextAppearance(mainContext, android.R.style.TextAppearance_Large);
						}else{
							newContentsText.setTextAppearance(mainContext, android.R.style.TextAppearance_Medium);
						}
						newContentsText.setPadding((int)(displayWidth*0.008), (int)(displayHeight*0.007), (int)(displayWidth*0.008), (int)(displayHeight*0.007));
						newContentsText.setText(title);
						newContentsText.setMaxLines(1);
						// One line, horizontal scrolling and the END ellipsis together cut a long
						// label to a single truncated line. Making it focusable lets HomeMenu's
						// focus and touch listeners act on it.
						newContentsText.setHorizontallyScrolling(true);
						newContentsText.setFocusable(true);
						newContentsText.setFocusableInTouchMode(true);
						newContentsText.setEllipsize(TextUtils.TruncateAt.END);
						newContentsText.setOnFocusChangeListener(homeMenu.focusText());
						newContentsText.setOnTouchListener(homeMenu.touchText());
						newContentsTextLayout.addView(newContentsText);
		
			HorizontalScrollView hscroll = new HorizontalScrollView(mainContext);//新作リストのスクロールビュー
				LinearLayout.LayoutParams hscrollParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
				hscroll.setPadding((int)(displayWidth*0.015), (int)(displayHeight*0.007), (int)(displayWidth*0.015), (int)(displayHeight*0.007));
				hscroll.setLayoutParams(hscrollParams);
				hscroll.setSmoothScrollingEnabled(true);
				mainLayout.addView(hscroll);
			
				LinearLayout scrollImageLayout=new LinearLayout(mainContext);//スクロールビュー内の項目(サムネイル画像&タイトル&NEWマーク)の設定
					LinearLayout.LayoutParams scrollImageLayoutParams=new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
					scrollImageLayout.setLayoutParams(scrollImageLayoutParams);
					scrollImageLayout.setOrientation(LinearLayout.HORIZONTAL);
					scrollImageLayout.setGravity(Gravity.CENTER);
					// On short displays the card row sits inside a vertical ScrollView nested in
					// the horizontal one, so cards taller than the space left can still be
					// scrolled into view.
					if(displayHeight>DISPLAY_HEIGHT_IS_SMALL){
						hscroll.addView(scrollImageLayout);
					}else{
						ScrollView vscroll=new ScrollView(mainContext);
							LinearLayout.LayoutParams vscrollParams=new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
							vscroll.setLayoutParams(vscrollParams);
							vscroll.setSmoothScrollingEnabled(true);
							hscroll.addView(vscroll);
							vscroll.addView(scrollImageLayout);
					}
					LinearLayout[] imageLayout;
		
					FrameLayout[] imageTextFrame1;
					LinearLayout[] imageTextFrame2;
					TextView[] imageText;
		
					LinearLayout[] imageFrame1;
					FrameLayout[] imageFrame2;
					ImageView[] image;
					
					// With an empty list no cards are built, and the panel shows only the title
					// above an empty scroll area.
					int size=data.size();
					if(size!=0){
						imageLayout=new LinearLayout[size];
							// Every card except the last is 22% of the width, with a right margin
							// as the gap between cards. At width 1280 that is 281 px wide with a
							// 19 px gap.
							LinearLayout.LayoutParams imageLayoutLayoutParams1=new LinearLayout.LayoutParams((int)(displayWidth*0.22), LayoutParams.WRAP_CONTENT);
							imageLayoutLayoutParams1.setMargins(0, (int)(displayHeight*0.007), (int)(displayWidth*0.015), (int)(displayHeight*0.007));
						
							// Same width without a right margin, used only for the last card so
							// the row has no trailing gap.
							LinearLayout.LayoutParams imageLayoutLayoutParams2=new LinearLayout.LayoutParams((int)(displayWidth*0.22), LayoutParams.WRAP_CONTENT);
							imageLayoutLayoutParams2.setMargins(0, (int)(displayHeight*0.007), 0, (int)(displayHeight*0.007));
							
						imageTextFrame1=new FrameLayout[size];
							FrameLayout.LayoutParams textFrameParams1=new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
										
						imageTextFrame2=new LinearLayout[size];
							LinearLayout.LayoutParams textFrameParams2=new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
						
						imageText=new TextView[size];
							LinearLayout.LayoutParams imageTextLayoutParams=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
													
						imageFrame1=new LinearLayout[size];
							LinearLayout.LayoutParams imageFrameParams1=new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
					
						imageFrame2=new FrameLayout[size];
							FrameLayout.LayoutParams imageFrameParams2=new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
					
						image=new ImageView[size];
							// At width 1280 the image is 281-4 = 277 by 192-2 = 190 px. The 4 and
							// 2 equal the image frame's left-plus-right and bottom padding.
							LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams((int)(displayWidth*0.22)-4,(int)(displayWidth*0.15)-2);
						
						//NEWマークを配置するLinearLayout
						LinearLayout.LayoutParams newTextFrameFrameParams=new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
						//NEWマークのレイアウト設定  
						LinearLayout.LayoutParams newTextLayoutParams=new LinearLayout.LayoutParams((int)(displayHeight*0.06), (int)(displayHeight*0.027));
							newTextLayoutParams.setMargins((int)(displayWidth*0.004), (int)(displayHeight*0.007), 0, 0);
					
						//createNewImageLayout
						for(int i=0; i<size; i++) {
							// One LayoutParams object per kind is shared by all cards, because
							// each view only reads the values it is given.
							imageLayout[i]=new LinearLayout(mainContext);//サムネイル画像&タイトルを子Viewとして保持
							//タイトル枠設定
							imageTextFrame1[i]=new FrameLayout(mainContext);
							imageTextFrame2[i]=new LinearLayout(mainContext);
								
							//画像枠設定
							imageFrame1[i]=new LinearLayout(mainContext);
							imageFrame2[i]=new FrameLayout(mainContext);
						
							//画像を設定するImageViewとTextViewを作成
							image[i]=new ImageView(mainContext);
							imageText[i]=new TextView(mainContext);
			
							//画像格納LinearLayoutの設定
							imageLayout[i].setLayoutParams(imageLayoutLayoutParams1);
							// The last card replaces the params set just above with the version
							// that has no right margin.
							if(i==size-1){
								imageLayout[size-1].setLayoutParams(imageLayoutLayoutParams2);
							}
							imageLayout[i].setOrientation(LinearLayout.VERTICAL);
							imageLayout[i].setGravity(Gravity.CENTER);
							scrollImageLayout.addView(imageLayout[i]);
						
							imageTextFrame1[i].setLayoutParams(textFrameParams1);
							// The translucent white shows only through the 2 px padding, so it
							// forms a border around the darker inner title layout.
							imageTextFrame1[i].setBackgroundColor(Color.argb(160,255,255,255));//枠＆枠内色設定
							imageTextFrame1[i].setPadding(2, 2, 2, 2);//枠線の太さ設定
							imageTextFrame1[i].setForegroundGravity(Gravity.CENTER);
							imageLayout[i].addView(imageTextFrame1[i]);
							
							imageTextFrame2[i].setLayoutParams(textFrameParams2);//タイトルの枠設定
							imageTextFrame2[i].setGravity(Gravity.CENTER);
							imageTextFrame2[i].setBackgroundColor(Color.argb(160, 50, 50, 50));//枠内色設定
							imageTextFrame1[i].addView(imageTextFrame2[i]);
						
							imageFrame1[i].setLayoutParams(imageFrameParams1);
							// Top padding is 0 so the image frame's border meets the title frame's
							// bottom border without doubling it.
							imageFrame1[i].setPadding(2, 0, 2, 2);//枠線の太さ設定
							imageFrame1[i].setBackgroundColor(Color.argb(160,255,255,255));//枠＆枠内色設定
							imageFrame1[i].setGravity(Gravity.CENTER);
							imageLayout[i].addView(imageFrame1[i]);
									
							imageFrame2[i].setLayoutParams(imageFrameParams2);//画像の枠設定
							imageFrame2[i].setForegroundGravity(Gravity.CENTER);
							imageFrame2[i].setBackgroundColor(Color.argb(160, 0, 0, 0));//枠内色設定
							imageFrame1[i].addView(imageFrame2[i]);
							//タイトル格納TextViewの設定
							imageText[i].setLayoutParams(imageTextLayoutParams);
							
							// Card titles use one text size below the panel title: Medium on tall
							// displays, Small on short ones.
							if(displayHeight>DISPLAY_HEIGHT_IS_SMALL){
								imageText[i].setTextAppearance(mainContext,android.R.style.TextAppearance_Medium);
							}else{
								imageText[i].setTextAppearance(mainContext,android.R.style.TextAppearance_Small);
							}
							
							imageText[i].setPadding(4, 4, 4, 4);
							// Numbering starts at 1, so item index 0 shows as "1. " followed by
							// its title.
							imageText[i].setText(Integer.toString(i+1)+". "+data.get(i).getTitle());
							
							imageText[i].setMaxLines(1);
							imageText[i].setHorizontallyScrolling(true);
							imageText[i].setFocusable(true);
							imageText[i].setFocusableInTouchMode(true);
							imageText[i].setEllipsize(TextUtils.TruncateAt.END);
							imageText[i].setOnFocusChangeListener(homeMenu.focusText());
							imageText[i].setOnTouchListener(homeMenu.touchText());
							
							imageTextFrame2[i].addView(imageText[i]);
							
							image[i].setLayoutParams(imageLayoutParams);
							image[i].setPadding(4, 4, 4, 4);	
							image[i].setImageBitmap(data.get(i).getBitmap());
							// The listener gets the zero-based index i, so the card shown as "3."
							// passes index 2.
							image[i].setOnClickListener(homeMenu.showDataDetails(i, dataList, flag));
							imageFrame2[i].addView(image[i]);		
								
							//NEWマークの設定START
							LinearLayout newTextFrame=new LinearLayout(mainContext);//NEWマーク配置用LinearLayout
							// The shared params get the same 8 px margins on every pass, so
							// setting them inside the loop gives the same result each time.
							newTextFrameFrameParams.setMargins(8, 8, 8, 8);//各サムネイル画像からのマージン
							newTextFrame.setLayoutParams(newTextFrameFrameParams);
							newTextFrame.setGravity(Gravity.LEFT);//マークの配置
							// Added to the FrameLayout after the thumbnail, so it is drawn on top
							// of the image at its top-left corner.
							imageFrame2[i].addView(newTextFrame);
							
							ImageView newText=new ImageView(mainContext);
							newText.setLayoutParams(newTextLayoutParams);
							newText.setImageResource(R.drawable.newcontent);
							// The mark view is created for every item but attached only when
							// getIsNew is true. Otherwise the overlay frame stays empty.
							if(data.get(i).getIsNew()){
								newTextFrame.addView(newText);
							}
							//NEWマークの設定END
						}
					}
	}
}
