/*
 * Builds an input panel as a plain view tree rather than a system dialog. The tree is a
 * translucent black vertical layout holding a label row, a single-line text field, a row with a
 * connect button, and a scroll area that stays hidden until content is added. The constructor
 * picks the password or URI input type and builds the tree through createDialog. The caller
 * attaches the panel to a ViewGroup with showDialog and detaches it with dismissDialog, which
 * relies on the parent stored by showDialog. Clicking the connect button calls the constructor's
 * callback, which can read the entered text through getInputText.
 */
package zaltaro.gui;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import belsato.client.R;

import zaltaro.StoreData;

public class InputDialog {
    private ScrollView scroll ;
    private LinearLayout mainLayout ;
    private LinearLayout topLayout ;
    private LinearLayout bottomLayout ;
    private EditText edit ;
    private Button button ;
    private Context mainContext ;
    /**
     * Set only in showDialog and used by dismissDialog to remove the panel, so dismissDialog must
     * come after showDialog.
     */
    private ViewGroup parentView ;
    private String dialogLabel ;
    private int textInputType ;
    private View.OnClickListener buttonClickCallback ;
    /**
     * Static, so every instance shares it; each createDialog reloads it from StoreData, and
     * addButton uses the latest value.
     */
    private static float BUTTON_CHARACTER_SIZE;
    
    public InputDialog(Context ctx,String label, Boolean password, View.OnClickListener clickCallback){
        mainContext = ctx ;
        dialogLabel = label ;
        // The Boolean is unboxed here, so it must not be null.
        if(password){
            textInputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD ;
        }
        else{
            // Non-password input uses the URI variation of text input.
            textInputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI ;
        }
        buttonClickCallback = clickCallback ;
        createDialog() ;
    }
    public void createDialog(){
        final int DISPLAY_HEIGHT_IS_SMALL = StoreData.getDiaplayHeightIsSmall() ;
        BUTTON_CHARACTER_SIZE = StoreData.getButtonCharacterSize() ;
        int displayHeight = StoreData.getDisplayHeight() ;
        int displayWidth = StoreData.getDisplayWidth() ;
        
        {
            mainLayout = new LinearLayout(mainContext) ;
            LinearLayout.LayoutParams layoutParams = new LayoutParams(
                    android.view.ViewGroup.LayoutParams.FILL_PARENT,
                    android.view.ViewGroup.LayoutParams.FILL_PARENT) ;
            mainLayout.setLayoutParams(layoutParams) ; 
            mainLayout.setOrientation(LinearLayout.VERTICAL) ;
            // Alpha 160 dims whatever the panel is laid over.
            mainLayout.setBackgroundColor(Color.argb(160, 0, 0, 0)) ;           

        }
        {
            topLayout = new LinearLayout(mainContext) ;
            LinearLayout.LayoutParams layoutParams = new LayoutParams(
                    android.view.ViewGroup.LayoutParams.FILL_PARENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT) ;
            // Side margins are 1.5% of display width; for example, 480 px gives (int)7.2 = 7 px.
            layoutParams.setMargins((int)(displayWidth*0.015), 0, (int)(displayWidth*0.015), 0) ;
            topLayout.setLayoutParams(layoutParams) ; 
            mainLayout.addView(topLayout) ;
        }
        {
            
            //ラベル表示
            TextView labelIdView = new TextView(mainContext) ;
            LinearLayout.LayoutParams layoutParams = new LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT) ;
            // Weight 1 lets the label take the free width of the top row, which pushes buttons
            // added by addButton to the right.
            layoutParams.weight = 1 ;
            labelIdView.setLayoutParams(layoutParams) ; 
            labelIdView.setPadding((int)(displayWidth*0.015),(int)(displayHeight*0.025) ,(int)(displayWidth*0.015),(int)(displayHeight*0.025)) ;
            if(displayHeight > DISPLAY_HEIGHT_IS_SMALL ){
                labelIdView.setTextAppearance(mainContext, android.R.style.TextAppearance_Large);
            }
            else{
                labelIdView.setTextAppearance(mainContext, android.R.style.TextAppearance_Medium);                
            }
            labelIdView.setText(dialogLabel) ;
            topLayout.addView(labelIdView);
        }        
        {
            edit = new EditText(mainContext) ;
            LinearLayout.LayoutParams layoutParams = new LayoutParams(
                    android.view.ViewGroup.LayoutParams.FILL_PARENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT) ;
            edit.setLayoutParams(layoutParams) ; 
            edit.setPadding((int)(displayWidth*0.015),(int)(displayHeight*0.013) ,(int)(displayWidth*0.015),(int)(displayHeight*0.013)) ;
            // Single line, so the field does not grow taller with long input.
            edit.setSingleLine() ;
            edit.setText("") ;
            edit.setInputType(textInputType) ;
            mainLayout.addView(edit);
        }
        {
            bottomLayout = new LinearLayout(mainContext) ;
            LinearLayout.LayoutParams layoutParams = new LayoutParams(
                    android.view.ViewGroup.LayoutParams.FILL_PARENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT) ;
            bottomLayout.setLayoutParams(layoutParams) ; 
            layoutParams.setMargins((int)(displayWidth*0.015),(int)(displayHeight*0.025) ,(int)(displayWidth*0.015),(int)(displayHeight*0.025)) ;
            mainLayout.addView(bottomLayout) ;
            
        }
        {
            //接続ボタン
            button = new Button(mainContext) ;
            LinearLayout.LayoutParams layoutParams = new LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT) ;
            layoutParams.weight = 1 ;
            layoutParams.gravity = Gravity.CENTER ;
            button.setLayoutParams(layoutParams) ;
            button.setPadding((int)(displayWidth*0.008) , (int)(displayHeight*0.013) , (int)(displayWidth*0.008) , (int)(displayHeight*0.013)) ;
            button.setText(R.string.L_CONNECT);
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, BUTTON_CHARACTER_SIZE);
            
            // The callback passed to the constructor is the connect button's only click handler.
            button.setOnClickListener(buttonClickCallback) ;

            bottomLayout.addView(button);
        }
 
        {
            scroll = new ScrollView(mainContext) ;

            final LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                                              LinearLayout.LayoutParams.FILL_PARENT);
            // The scroll area would take the remaining height, but it stays GONE and takes no
            // space until setOnScrollView gives it content.
            layoutParams.weight = 1 ;
            scroll.setLayoutParams(layoutParams);
            scroll.setVisibility(View.GONE) ;

            mainLayout.addView(scroll) ;

        }
        
    }    
    public void addButtons(OnClickListener clickCallback1 , OnClickListener clickCallback2){
        // Detaching and re-adding the connect button makes it the last child of the bottom row.
        bottomLayout.removeView(button) ;

        bottomLayout.addView(button);

        
    }
    /**
     * Each call appends a new wrap-content button to the top row, after the label and any earlier
     * buttons.
     */
    public void addButton(String caption , OnClickListener clickCallback){
        //ボタンを追加
        Button button = new Button(mainContext) ;
        LinearLayout.LayoutParams layoutParams = new LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT) ;
        button.setLayoutParams(layoutParams) ; 
        button.setText(caption);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, BUTTON_CHARACTER_SIZE) ;
            
        button.setOnClickListener(clickCallback) ;

        topLayout.addView(button);
        
    }
    public void setInputText(String value){
        //Sets the input string
        if( edit != null ){
            char[] buf ;
            buf = new char[value.length()] ;
            // The text is copied into a char array and set from it, and the cursor then moves to
            // the end; for example, "abc" leaves the selection at 3. The value must not be null.
            value.getChars(0, value.length(), buf, 0);

            edit.setText(buf, 0, buf.length) ;
            edit.setSelection(buf.length);
        }
        
    }
    public void showDialog(ViewGroup vg){
        parentView = vg ;
        vg.addView(mainLayout) ;

    }
    public void dismissDialog(){
        //Hides the soft keyboard and removes the dialog
        InputMethodManager imm = (InputMethodManager)mainContext.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden through the field's window token before the panel is removed from
        // its parent.
        imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
        parentView.removeView(mainLayout) ;
    }
    public String getInputText(){
        //Returns the entered string
        return (edit != null ? edit.getText().toString() : "" ) ;
    }
    public LinearLayout getDialog(){
        return mainLayout ;
    }
    public ScrollView getScrollLayout(){
        return scroll ;
    }
    public void setOnScrollView(LinearLayout layout){
        // A ScrollView accepts only one direct child, so this should be called at most once per
        // dialog; the first call also makes the area visible.
        scroll.addView(layout) ;
        if( scroll.getVisibility() == View.GONE ){
            scroll.setVisibility(View.VISIBLE) ;
        }
    }
}
