/*
 * Builds the home menu screen as a vertical LinearLayout with three parts: a list area supplied by
 * the caller on top, a row of four equal-width buttons, and two single-line status text panels at
 * the bottom. The constructor stores the context, the list layout and the HomeMenu, then builds
 * everything in InitContentView, so the button and text fields are set only once construction has
 * finished. Each button click goes to a HomeMenu method, and both texts take their focus and touch
 * listeners from HomeMenu. Sizes come from StoreData display metrics. The second text is filled
 * from StoreData's measured response time and throughput. The enable, disable and setter methods
 * let callers update buttons and texts afterwards.
 */
package zaltaro.gui;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import belsato.client.R;

import zaltaro.StoreData;

public class HomeMenuLayout extends LinearLayout{

    /**
     * Context used to create every child view and to load the string resources for the status
     * text.
     */
    private Context mainContext ;
    private Button favoriteListButton ;
    private Button historyListButton ;
    private Button fullListButton ;
    private TextView userInfoText1 ;
    private TextView userInfoText2 ;
   
    /**
     * List view supplied by the caller and added into this layout by addView, so it must not
     * already have a parent.
     */
    private LinearLayout contentsScrollList ;
    /**
     * Receives all button clicks and supplies the focus and touch listeners for both texts.
     */
    private HomeMenu homeMenu ;
    
    public HomeMenuLayout(Context ctx , LinearLayout layout , HomeMenu menu) {
        super(ctx);
        
        // Fields are assigned before InitContentView runs, because the build step reads the list
        // layout and HomeMenu.
        mainContext = ctx ;
        contentsScrollList = layout ;
        homeMenu = menu ;
        InitContentView() ;
    }
    

    /*
    自分自身にViewを追加しています。     
     */
    public void InitContentView(){
        // Threshold in pixels: displays taller than this get medium text, others get small text.
        int DISPLAY_HEIGHT_IS_SMALL = StoreData.getDiaplayHeightIsSmall() ;
        // Button text size is applied in raw pixels through COMPLEX_UNIT_PX, so it is not scaled
        // by screen density.
        float BUTTON_CHARACTER_SIZE = StoreData.getButtonCharacterSize() ;
        int displayHeight = StoreData.getDisplayHeight() ;
        int displayWidth = StoreData.getDisplayWidth() ;
        float weight ;
        
        //  リスト表示用スクロールビューの生成
        {
            final LinearLayout.LayoutParams layoutParams =
            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                                          LinearLayout.LayoutParams.FILL_PARENT);
            // This layout fills its parent and stacks its children vertically: the list, then the
            // button row, then the status area.
            this.setLayoutParams(layoutParams);
            
            this.setOrientation(LinearLayout.VERTICAL) ;            
        }
        //  スクロールビューにコンテンツを追加する
        {
            final LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                                              LinearLayout.LayoutParams.FILL_PARENT);
            // The list gets weight 1, while the button row and status area wrap their content, so
            // the list takes the height the others leave free.
            contentsScrollList.setLayoutParams(layoutParams);
            weight = 1 ;
            layoutParams.weight = weight ;
            this.addView(contentsScrollList) ;
        }
        LinearLayout buttonLayout1 = new LinearLayout(mainContext) ;
        //  ボタンの配置
        {
            
            final LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                                                                             LinearLayout.LayoutParams.WRAP_CONTENT);
        
            // Vertical margins are 2.5% of display height; for example, an 800 px display gives
            // (int)(800*0.025) = 20 px above and below the row.
            layoutParams.setMargins(0,(int)(displayHeight*0.025),0,(int)(displayHeight*0.025)) ;
            buttonLayout1.setLayoutParams(layoutParams);
            // Horizontal row, centered; each of the four buttons below has weight 1, so they split
            // the width equally.
            buttonLayout1.setGravity(Gravity.CENTER) ;
            buttonLayout1.setOrientation(LinearLayout.HORIZONTAL) ;
        
            this.addView(buttonLayout1);
                
        }
        
        //リンクを直接入力させるボタン
        {
            Button button ;
            button = new Button(mainContext) ;
            final LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                                              LinearLayout.LayoutParams.FILL_PARENT);
            weight = 1 ;
            layoutParams.weight = weight ;
            button.setLayoutParams(layoutParams);
            // Unlike the other three buttons, this one is held only in a local variable, so it
            // cannot be enabled or disabled later.
            button.setText(R.string.L_MENU_INPUT_FROM_URL);
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, BUTTON_CHARACTER_SIZE);

            buttonLayout1.addView(button);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Opens HomeMenu's dialog for typing a URL directly.
                    homeMenu.ShowInputURLDialog() ;
                }
            }); 
        }
        
        //  お気に入り登録リストのボタン
        {
            // Stored in a field so enableFavoriteButton and disableFavoriteButton can toggle it
            // later.
            favoriteListButton = new Button(mainContext) ;
            final LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                                              LinearLayout.LayoutParams.FILL_PARENT);
            weight = 1 ;
            layoutParams.weight = weight ;
            favoriteListButton.setLayoutParams(layoutParams);
            favoriteListButton.setText(R.string.L_MENU_FAVORITE);
            favoriteListButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, BUTTON_CHARACTER_SIZE);
            
            
            buttonLayout1.addView(favoriteListButton);
            
            favoriteListButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    homeMenu.ShowFavoriteList() ;
                }
            });
            
        }
        //  履歴リストのボタン
        {
            // Stored in a field for enableHistoryButton and disableHistoryButton.
            historyListButton = new Button(mainContext) ;
            final LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                                              LinearLayout.LayoutParams.FILL_PARENT);
            weight = 1 ;
            layoutParams.weight = weight ;
            historyListButton.setLayoutParams(layoutParams);
            historyListButton.setText(R.string.L_MENU_HISTORY);
            historyListButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, BUTTON_CHARACTER_SIZE);
            
            
            buttonLayout1.addView(historyListButton);

            historyListButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    homeMenu.ShowHistoryList() ;
                }
            });
            
        }
        //  仕様可能モデル全リストのボタン
        {
            // Stored in a field for enableFullListButton and disableFullListButton.
            fullListButton = new Button(mainContext) ;
            final LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                                              LinearLayout.LayoutParams.FILL_PARENT);
            weight = 1 ;
            layoutParams.weight = weight ;
            fullListButton.setLayoutParams(layoutParams);
            fullListButton.setText(R.string.L_MENU_FULL_LIST);
            fullListButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, BUTTON_CHARACTER_SIZE);
            
            
            buttonLayout1.addView(fullListButton);

            fullListButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    homeMenu.ShowFullList() ;
                }
            });
            
        }
        // Status area at the bottom, stacking the two text panels vertically.
        LinearLayout userInfoLayout = new LinearLayout(mainContext) ;
        //  UserID、回線速度等の表示
        {
            
            final LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                                             LinearLayout.LayoutParams.WRAP_CONTENT);
            userInfoLayout.setLayoutParams(layoutParams);
            userInfoLayout.setGravity(Gravity.BOTTOM) ;
            userInfoLayout.setOrientation(LinearLayout.VERTICAL) ;
            
            this.addView(userInfoLayout);
            
        }
        //  テキストの土台
        LinearLayout userInfoText1Frame0 = new LinearLayout(mainContext) ;
        {
            
            final LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                                             LinearLayout.LayoutParams.WRAP_CONTENT);
            // A bottom margin of 0.2% of display width separates the two panels; for example, 480
            // px wide gives (int)0.96 = 0, so there is no gap, while 720 px gives 1 px.
            layoutParams.setMargins(0, 0, 0, (int)(displayWidth*0.002)) ;
            
            weight = 1 ;
            layoutParams.weight = weight ;
            userInfoText1Frame0.setLayoutParams(layoutParams);
            userInfoText1Frame0.setGravity(Gravity.CENTER) ;
            userInfoLayout.addView(userInfoText1Frame0);
        }
        LinearLayout userInfoText1Frame2 ;
        {
            // Each panel nests three views: a centering LinearLayout, a FrameLayout with a light
            // translucent background and 2 px padding, and a dark translucent LinearLayout inside
            // it. The padding lets the light background show as a 2 px border around the dark
            // area.
            FrameLayout userInfoText1Frame1 = new FrameLayout(mainContext) ;
            
            final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
                                                                                       FrameLayout.LayoutParams.WRAP_CONTENT);
            userInfoText1Frame1.setLayoutParams(layoutParams);
            userInfoText1Frame1.setPadding(2, 2, 2, 2);
	        userInfoText1Frame1.setForegroundGravity(Gravity.CENTER) ;
            // Alpha 160 of 255 makes both the light and the dark backgrounds partly see-through
            // over what lies behind.
            userInfoText1Frame1.setBackgroundColor(Color.argb(160, 255, 255, 255)) ;
            
            userInfoText1Frame0.addView(userInfoText1Frame1) ;
            
            userInfoText1Frame2 = new LinearLayout(mainContext) ;
            
            final LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                                                                                          LinearLayout.LayoutParams.WRAP_CONTENT);
            userInfoText1Frame2.setLayoutParams(layoutParams2);
            userInfoText1Frame2.setGravity(Gravity.CENTER) ;
            userInfoText1Frame2.setBackgroundColor(Color.argb(160, 50, 50, 50)) ;
            userInfoText1Frame1.addView(userInfoText1Frame2) ;
        }
        
        // Second panel, built the same way as the first but without the bottom margin.
        LinearLayout userInfoText2Frame0 = new LinearLayout(mainContext) ;
        {
            final LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                                            LinearLayout.LayoutParams.WRAP_CONTENT);
            weight = 1 ;
            layoutParams.weight = weight ;
            userInfoText2Frame0.setLayoutParams(layoutParams);
            userInfoText2Frame0.setGravity(Gravity.CENTER) ;
            userInfoLayout.addView(userInfoText2Frame0);
        }
        LinearLayout userInfoText2Frame2 ;
        {
            FrameLayout userInfoText2Frame1 = new FrameLayout(mainContext) ;
            
            final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
                                                                                       FrameLayout.LayoutParams.WRAP_CONTENT);
            userInfoText2Frame1.setLayoutParams(layoutParams);
            userInfoText2Frame1.setPadding(2, 2, 2, 2);
	        userInfoText2Frame1.setForegroundGravity(Gravity.CENTER) ;
            userInfoText2Frame1.setBackgroundColor(Color.argb(160, 255, 255, 255)) ;
            
            userInfoText2Frame0.addView(userInfoText2Frame1) ;
            
            userInfoText2Frame2 = new LinearLayout(mainContext) ;
            
            final LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                                                                                          LinearLayout.LayoutParams.WRAP_CONTENT);
            userInfoText2Frame2.setLayoutParams(layoutParams2);
            userInfoText2Frame2.setGravity(Gravity.CENTER) ;
            userInfoText2Frame2.setBackgroundColor(Color.argb(160, 50, 50, 50)) ;
            userInfoText2Frame1.addView(userInfoText2Frame2) ;
        }
        //  テキストの生成
        {
            //  ユーザー情報を表示するテキストを生成
            userInfoText1 = new TextView(mainContext) ;
            LinearLayout.LayoutParams layoutParams = new LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT) ;
            userInfoText1.setLayoutParams(layoutParams) ; 
            // The comparison is strict, so a display exactly at the threshold height gets small
            // text.
            if(displayHeight > DISPLAY_HEIGHT_IS_SMALL ){
                userInfoText1.setTextAppearance(mainContext, android.R.style.TextAppearance_Medium);
            }
            else{
                userInfoText1.setTextAppearance(mainContext, android.R.style.TextAppearance_Small);                
            }
           
            // Padding is 0.7% of display height on every side; for example, 800 px gives (int)5.6
            // = 5 px.
            userInfoText1.setPadding((int)(displayHeight*0.007) , (int)(displayHeight*0.007) , (int)(displayHeight*0.007) , (int)(displayHeight*0.007));
            userInfoText1.setMaxLines(1) ;
            // One line with horizontal scrolling keeps long text on a single line instead of
            // wrapping it.
            userInfoText1.setHorizontallyScrolling(true) ;
            userInfoText1.setFocusable(true);
            userInfoText1.setFocusableInTouchMode(true);
            // A TextView marquee runs only while the view is focused or selected, so this text
            // takes focus on creation to make the MARQUEE scrolling work.
            userInfoText1.requestFocus();
            userInfoText1.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            userInfoText1.setOnFocusChangeListener(homeMenu.focusText()); 
            userInfoText1.setOnTouchListener(homeMenu.touchText());
            // Starts empty; its content comes later through setUserInfoText1.
            userInfoText1.setText("") ;
            userInfoText1Frame2.addView(userInfoText1) ;

        }
        {
            //  ユーザー情報を表示するテキストを生成
            userInfoText2 = new TextView(mainContext) ;
            LinearLayout.LayoutParams layoutParams = new LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT) ;
            userInfoText2.setLayoutParams(layoutParams) ; 
            if(displayHeight > DISPLAY_HEIGHT_IS_SMALL ){
                userInfoText2.setTextAppearance(mainContext, android.R.style.TextAppearance_Medium);
            }
            else{
                userInfoText2.setTextAppearance(mainContext, android.R.style.TextAppearance_Small);                
            }
           
            userInfoText2.setPadding((int)(displayHeight*0.007) , (int)(displayHeight*0.007) , (int)(displayHeight*0.007) , (int)(displayHeight*0.007));
            userInfoText2.setMaxLines(1) ;
            userInfoText2.setHorizontallyScrolling(true) ;
            userInfoText2.setFocusable(true);
            userInfoText2.setFocusableInTouchMode(true);
            // This text is not given focus on creation and cuts off long content with an ellipsis
            // at the end instead of scrolling.
            userInfoText2.setEllipsize(TextUtils.TruncateAt.END);
            userInfoText2.setOnFocusChangeListener(homeMenu.focusText()); 
            userInfoText2.setOnTouchListener(homeMenu.touchText());
 
        }
		String comPerformance ;
        String responseTimeStr ;
        // A value of zero or less counts as a failed measurement and selects the failure string.
        long responseTimel = StoreData.getResponseTime() ;
        // Response time bands: above 200 picks the red string, 81 to 200 the orange one, and 1 to
        // 80 the plain one. For example, 150 is formatted as "150" into the orange string.
        if( responseTimel > 0 ){
            responseTimeStr = String.format("%d", responseTimel) ;
            if( responseTimel > 200){
                comPerformance = String.format(mainContext.getString(R.string.L_MENU_COMMUNICATION_RESPONSE_RED),
                                      responseTimeStr ) ;
            }
            else if( responseTimel > 80){
                comPerformance = String.format(mainContext.getString(R.string.L_MENU_COMMUNICATION_RESPONSE_ORANGE),
                                      responseTimeStr ) ;
            }
            else{
                comPerformance = String.format(mainContext.getString(R.string.L_MENU_COMMUNICATION_RESPONSE),
                                      responseTimeStr ) ;
            }
        }
        else{
                comPerformance = mainContext.getString(R.string.L_MENU_COMMUNICATION_RESPONSE_MEASURE_FAILED); 
        }
        String comSpeed ;
        String mbpsStr ;
        // Throughput bands run the other way: below 0.8 is red, 0.8 up to just below 2.0 is
        // orange, and 2.0 or more is plain. Zero or less means the measurement failed.
        float Mbps = StoreData.getMbps() ;
            
        if( Mbps > 0 ){
            // Two decimals; for example, 1.5 becomes "1.50" and lands in the orange string.
            mbpsStr = String.format("%.2f", Mbps);            
            if( Mbps < 0.8 ){
                comSpeed = String.format(mainContext.getString(R.string.L_MENU_COMMUNICATION_SPEED_RED),
                                         mbpsStr ) ;
            }
            else if( Mbps < 2.0 ){
                comSpeed = String.format(mainContext.getString(R.string.L_MENU_COMMUNICATION_SPEED_ORANGE),
                                         mbpsStr ) ;
            }
            else{
                comSpeed = String.format(mainContext.getString(R.string.L_MENU_COMMUNICATION_SPEED),
                                         mbpsStr ) ;
            }
        }
        else{
                comSpeed = mainContext.getString(R.string.L_MENU_COMMUNICATION_SPEED_MEASURE_FAILED); 
        }
		// The two parts are joined with " - " and parsed as HTML, so any tags in the string
		// resources are rendered rather than shown as text.
		userInfoText2.setText(Html.fromHtml(String.format("%s - %s",comPerformance,comSpeed ) ) ) ;

        // Added only after its text is set; setUserInfoText2 can replace the text later.
        userInfoText2Frame2.addView(userInfoText2) ;

    }

    /**
     * These six toggles use button fields that are assigned only in InitContentView, which the
     * constructor always runs.
     */
    public void enableFavoriteButton(){
        favoriteListButton.setEnabled(true) ;
    }
    
    public void disableFavoriteButton(){
        favoriteListButton.setEnabled(false) ;
    }
    
    public void enableHistoryButton(){
        historyListButton.setEnabled(true) ;
    }
    
    public void disableHistoryButton(){
        historyListButton.setEnabled(false) ;
    }
    
    public void enableFullListButton(){
        fullListButton.setEnabled(true) ;
    }
    
    public void disableFullListButton(){
        fullListButton.setEnabled(false) ;
    }
    
    public void setUserInfoText1(String text){
        // Input is parsed as HTML, so a literal '<' or '&' in plain text may be treated as markup.
        userInfoText1.setText(Html.fromHtml(text)) ;
    }
    
    public void setUserInfoText2(String text){
        userInfoText2.setText(Html.fromHtml(text)) ;
    }
    /**
     * Level 0 sets translucent red and level 1 sets translucent yellow; any other level leaves the
     * current color unchanged.
     */
    public void setColorUserInfoText1(int level){
        if( level == 0 ){
            userInfoText1.setTextColor(Color.argb(160, 255, 0, 0));
        }
        if( level == 1 ){
            userInfoText1.setTextColor(Color.argb(160, 255, 255, 0));
        }        
    }
}
