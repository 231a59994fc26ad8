/*
 * Builds and drives an overlay of help hints that sits on top of the activity's own screen. The
 * constructor turns 128dp into pixels as buttonSize and picks simple mode when that exceeds a
 * third of the window height. createLayout must run before any other call: it creates the root
 * menuFrame and then either four HelpBalloon callouts around the screen edges or a scrolling list
 * of SimpleHelp rows. updateHelp picks which hint texts to show from the control, navigation,
 * discussion and slide states, and setVisibility fades the whole overlay in or out. In balloon
 * mode new texts stay hidden until updateBalloons rebuilds each balloon's shape to fit its
 * measured text height.
 */
package zaltaro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import belsato.client.R;

public class HelpLayer {
    /**
     * The activity supplies display density for every dp-to-pixel conversion here, and receives
     * hideHelp when a balloon is touched.
     */
    private MainActivity clientActivity;
    private Context context;
    /**
     * Pixel size of 128dp; it is the base unit for balloon widths, pointer offsets, margins and
     * the SimpleHelp icon size.
     */
    private int buttonSize;
    /**
     * Created only in balloon mode; they stay null in simple mode because createLayout returns
     * before building them.
     */
    private HelpBalloon leftHelp, rightHelp, topHelp, bottomHelp; 
    /**
     * Created only by createSimpleLayout and reused on every updateSimpleHelp, which detaches and
     * re-adds them.
     */
    private SimpleHelp leftHelpSimple, rightHelpSimple, topHelpSimple, bottomHelpSimple; 
    /**
     * One pair of 250ms fades shared by every show and hide of menuFrame.
     */
    private AlphaAnimation appear, disAppear;
    /**
     * Set by helpInit on the first show; the hide path plays its fade only once this is true.
     */
    private boolean isInitialized = false;
    private final float fromAlpha=0.0f, toAlpha=1.0f;
    /**
     * Window height in pixels; it decides simple mode and sets the vertical position of the left
     * and right balloons.
     */
    private int windowHeight;
    /**
     * leftHelpFrame and bottomHelpFrame are kept as fields because updateHelp and drivingHelpCheck
     * move them after creation; the right and top frames are never moved.
     */
    private FrameLayout menuFrame, leftHelpFrame, bottomHelpFrame;
    private ScrollView helpScrollSimple;
    private LinearLayout helpListSimple;
    /**
     * Fixed once in the constructor; every later method branches on it.
     */
    private boolean isSimpleMode = false;

	public HelpLayer(MainActivity activity, Context con, int wh){
		clientActivity = activity;
		context=con;
        windowHeight = wh;

        // Converts 128dp to pixels with rounding, e.g. density 2.0 gives 128 * 2 + 0.5 = 256.5,
        // truncated to 256.
        buttonSize = (int) (128 * clientActivity.getResources().getDisplayMetrics().density + 0.5f);

        // With buttonSize 256, a 720px-high window (720 / 3 = 240) switches to the simple list,
        // while a 1080px window (360) keeps the balloons.
        if(buttonSize > windowHeight / 3)
            isSimpleMode = true;            

        appear=new AlphaAnimation(fromAlpha, toAlpha);
        appear.setDuration(250);
        disAppear=new AlphaAnimation(toAlpha, fromAlpha);
        disAppear.setDuration(250);      
	}

    //Initialize Help Layout
    private void helpInit(){

        // Resets menuFrame to fill its parent from the top-left corner; setVisibility calls this
        // only on the first show.
        FrameLayout.LayoutParams menuFrameLayout = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        menuFrameLayout.gravity=Gravity.LEFT | Gravity.TOP;
        menuFrameLayout.setMargins(0, 0, 0, 0);
        menuFrame.setLayoutParams(menuFrameLayout);
        isInitialized = true;                   
    }

    //Show or hide Help Layout
    public void setVisibility(boolean value){

        // menuFrame is dereferenced on both paths, so createLayout must already have run. The fade
        // starts only when the frame is not yet visible, so repeated show calls do not replay it.
        if(value){
            if (!isInitialized) helpInit();
            if(menuFrame.getVisibility() != View.VISIBLE)
                menuFrame.startAnimation(appear);
            menuFrame.setVisibility(View.VISIBLE);
        }
        else{
            // The inner if belongs to the outer one, so the fade plays only when going from
            // visible to hidden, while INVISIBLE is applied on every call.
            if(menuFrame.getVisibility() == View.VISIBLE)
                if (isInitialized) menuFrame.startAnimation(disAppear);
            menuFrame.setVisibility(View.INVISIBLE);
        }
    }

    //Update contents correspond to states
    public void updateHelp(int userControl, int navigationMode, int viewingDiscussion, int creatingDiscussion, int viewingSlide){

        // Simple mode never touches the four balloons, which are null in that mode.
        if(isSimpleMode)
            updateSimpleHelp(userControl, navigationMode, viewingDiscussion, creatingDiscussion, viewingSlide);
        else{

            // All four are hidden first so that only the balloons a branch turns back on stay
            // visible; any state matched by no branch leaves the overlay empty.
            topHelp.setVisibility(false);
            rightHelp.setVisibility(false);
            leftHelp.setVisibility(false);
            bottomHelp.setVisibility(false);

            // Normal navigation with no discussion or slide open; only the has-control and
            // no-control values of userControl show anything here.
            if(viewingDiscussion == 0 && creatingDiscussion == 0 && viewingSlide == 0){
                if(userControl == Utils.UCW_NOTIFY_CONTROL_SINGLE_HASCONTROL){
                    // Every mode except script puts the bottom balloon back at the bottom centre
                    // with no margins.
                    if(navigationMode != Utils.UCW_NOTIFY_NAVIGATION_SCRIPT){
                        FrameLayout.LayoutParams bottomHelpPosition = new FrameLayout.LayoutParams(
                                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                        bottomHelpPosition.gravity=Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                        bottomHelpPosition.setMargins(0, 0, 0, 0);
                        bottomHelpFrame.setLayoutParams(bottomHelpPosition);                            
                    }

                    // Each navigation mode fills all four texts; a mode value not listed here
                    // leaves every balloon hidden.
                    switch(navigationMode){
                        case Utils.UCW_NOTIFY_NAVIGATION_FREE:
                            topHelp.setText(R.string.L_HELP_FREE_TOP);
                            rightHelp.setText(R.string.L_HELP_FREE_RIGHT);
                            leftHelp.setText(R.string.L_HELP_FREE_LEFT);
                            bottomHelp.setText(R.string.L_HELP_FREE_ROTATE);

                            drivingHelpCheck(false);

                            // Free mode uses a wider top balloon with its pointer in the middle:
                            // with buttonSize 256 the width is 512 and the pointer sits at 256,
                            // against 358 and 179 for the 1.4 and 0.7 factors used elsewhere.
                            // setCursorPosition only stores the value; the drawn pointer moves at
                            // the next updateBalloon.
                            topHelp.setWidth((int) (buttonSize * 2.0));                        
                            topHelp.setCursorPosition((int) (buttonSize * 1.0));

                            topHelp.setVisibility(true);
                            rightHelp.setVisibility(true);
                            leftHelp.setVisibility(true);
                            bottomHelp.setVisibility(true);
                            break;

                        case Utils.UCW_NOTIFY_NAVIGATION_TRAVEL:
                            topHelp.setText(R.string.L_HELP_TRAVEL_TOP);
                            rightHelp.setText(R.string.L_HELP_TRAVEL_RIGHT);
                            leftHelp.setText(R.string.L_HELP_TRAVEL_LEFT);
                            bottomHelp.setText(R.string.L_HELP_TRAVEL);

                            drivingHelpCheck(false);

                            topHelp.setWidth((int)(buttonSize * 1.4));                        
                            topHelp.setCursorPosition((int)(buttonSize * 0.7));

                            topHelp.setVisibility(true);
                            rightHelp.setVisibility(true);
                            leftHelp.setVisibility(true);
                            bottomHelp.setVisibility(true);
                            break;

                        case Utils.UCW_NOTIFY_NAVIGATION_FLY:
                            topHelp.setText(R.string.L_HELP_FLY_TOP);
                            rightHelp.setText(R.string.L_HELP_FLY_RIGHT);
                            leftHelp.setText(R.string.L_HELP_FLY_LEFT);
                            bottomHelp.setText(R.string.L_HELP_FLY);

                            drivingHelpCheck(false);

                            topHelp.setWidth((int)(buttonSize * 1.4));                        
                            topHelp.setCursorPosition((int)(buttonSize * 0.7));

                            topHelp.setVisibility(true);
                            rightHelp.setVisibility(true);
                            leftHelp.setVisibility(true);
                            bottomHelp.setVisibility(true);
                            break;

                        case Utils.UCW_NOTIFY_NAVIGATION_DRIVE:
                            topHelp.setText(R.string.L_HELP_DRIVE_TOP);
                            rightHelp.setText(R.string.L_HELP_DRIVE_RIGHT);
                            leftHelp.setText(R.string.L_HELP_DRIVE_LEFT);
                            bottomHelp.setText(R.string.L_HELP_DRIVE);

                            // Only drive mode passes true, which lifts the left balloon higher
                            // than in the other modes.
                            drivingHelpCheck(true);

                            topHelp.setWidth((int)(buttonSize * 1.4));                        
                            topHelp.setCursorPosition((int)(buttonSize * 0.7));

                            topHelp.setVisibility(true);
                            rightHelp.setVisibility(true);
                            leftHelp.setVisibility(true);
                            bottomHelp.setVisibility(true);
                            break;

                        case Utils.UCW_NOTIFY_NAVIGATION_WALK:
                            topHelp.setText(R.string.L_HELP_WALK_TOP);
                            rightHelp.setText(R.string.L_HELP_WALK_RIGHT);
                            leftHelp.setText(R.string.L_HELP_WALK_LEFT);
                            bottomHelp.setText(R.string.L_HELP_WALK);

                            drivingHelpCheck(false);

                            topHelp.setWidth((int)(buttonSize * 1.4));                        
                            topHelp.setCursorPosition((int)(buttonSize * 0.7));

                            topHelp.setVisibility(true);
                            rightHelp.setVisibility(true);
                            leftHelp.setVisibility(true);
                            bottomHelp.setVisibility(true);
                            break;

                        // Script mode shows the top balloon alone, and the bottom frame keeps
                        // whatever position it had.
                        case Utils.UCW_NOTIFY_NAVIGATION_SCRIPT:
                            topHelp.setText(R.string.L_HELP_SCRIPT_TOP);

                            topHelp.setWidth((int)(buttonSize * 1.4));                        
                            topHelp.setCursorPosition((int)(buttonSize * 0.7));

                            topHelp.setVisibility(true);
                            break;
                    }
                }
                else if(userControl == Utils.UCW_NOTIFY_CONTROL_SINGLE_NOCONTROL){
                    // Without control only the top hint is shown, with the narrow width.
                    topHelp.setText(R.string.L_HELP_NOCONTROL_TOP);

                    topHelp.setWidth((int)(buttonSize * 1.4));                        
                    topHelp.setCursorPosition((int)(buttonSize * 0.7));

                    topHelp.setVisibility(true);
                }

            }
            else if(creatingDiscussion == Utils.FORUM_CREATION_DISCUSSION_START  ||  
                    creatingDiscussion == Utils.FORUM_CREATION_AREA_START){
                // Reached when a discussion or slide state is non-zero; the two creation-start
                // values show the creation hint whatever userControl is.
                topHelp.setText(R.string.L_HELP_CREATING_DISCUSSION_TOP);

                topHelp.setWidth((int)(buttonSize * 1.4));                        
                topHelp.setCursorPosition((int)(buttonSize * 0.7));

                topHelp.setVisibility(true);
            }
            else{
                // Remaining discussion and slide states: the no-control hint takes precedence over
                // the slide hint, and any other combination shows nothing.
                if(userControl == Utils.UCW_NOTIFY_CONTROL_SINGLE_NOCONTROL){
                    topHelp.setText(R.string.L_HELP_NOCONTROL_TOP);

                    topHelp.setWidth((int)(buttonSize * 1.4));                        
                    topHelp.setCursorPosition((int)(buttonSize * 0.7));

                    topHelp.setVisibility(true);
                }
                else if(viewingSlide != 0){
                    topHelp.setText(R.string.L_HELP_VIEWING_SLIDE_TOP);

                    topHelp.setWidth((int)(buttonSize * 1.4));                        
                    topHelp.setCursorPosition((int)(buttonSize * 0.7));

                    topHelp.setVisibility(true);
                }
            }

            // Texts set above stay invisible (HelpBalloon.setText hides them) until updateBalloon
            // runs on each balloon; updateBalloons is the method here that does that.
            MainActivity.updateHelpBalloon();
        }
    }

    /**
     * Re-places the left balloon with a top margin of windowHeight / 2 - 10 plus a quarter of
     * buttonSize when driving or half of it otherwise; with height 1080 and buttonSize 256 that is
     * 540 - 10 + 64 = 594 versus 540 - 10 + 128 = 658.
     */
    private void drivingHelpCheck(boolean isDriving){

        if(isDriving){
            FrameLayout.LayoutParams leftHelpPosition = new FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            leftHelpPosition.gravity=Gravity.LEFT | Gravity.TOP;

            leftHelpPosition.setMargins(10, 
                    Math.round(windowHeight / 2) - 10 + buttonSize / 4, 10, 0);
            leftHelpFrame.setLayoutParams(leftHelpPosition);
        }
        else{
            FrameLayout.LayoutParams leftHelpPosition = new FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            leftHelpPosition.gravity=Gravity.LEFT | Gravity.TOP;

            leftHelpPosition.setMargins(10, 
                    Math.round(windowHeight / 2) - 10 + buttonSize / 2, 10, 0);
            leftHelpFrame.setLayoutParams(leftHelpPosition);
        }

    }

    /**
     * Rebuilds each balloon's shape to the current text height; it does nothing in simple mode,
     * where the balloons are null.
     */
    public void updateBalloons(){
        if(!isSimpleMode){
            topHelp.updateBalloon();
            rightHelp.updateBalloon();
            leftHelp.updateBalloon();
            bottomHelp.updateBalloon();    
        }        
    }

    //Update contents correspond to User states
    public void updateSimpleHelp(int userControl, int navigationMode, int viewingDiscussion, int creatingDiscussion, int viewingSlide){

        // Rows are reused views, and Android refuses to add a view that already has a parent, so
        // the list is emptied before the chosen rows are re-added.
        helpListSimple.removeAllViews();

        if(viewingDiscussion == 0 && creatingDiscussion == 0 && viewingSlide == 0){
            if(userControl == Utils.UCW_NOTIFY_CONTROL_SINGLE_HASCONTROL){
                switch(navigationMode){
                    case Utils.UCW_NOTIFY_NAVIGATION_FREE:
                        topHelpSimple.setText(R.string.L_HELP_FREE_TOP);
                        rightHelpSimple.setText(R.string.L_HELP_FREE_RIGHT);
                        leftHelpSimple.setText(R.string.L_HELP_FREE_LEFT);
                        bottomHelpSimple.setText(R.string.L_HELP_FREE_ROTATE);
                        // Only the left row's icon depends on the mode (drive uses
                        // controllerleftright); the right and bottom icons are fixed once in
                        // createSimpleLayout. Rows are added in the order top, left, right,
                        // bottom.
                        leftHelpSimple.setImage(R.drawable.gamecontroller);

                        helpListSimple.addView(topHelpSimple.getLayout());
                        helpListSimple.addView(leftHelpSimple.getLayout());
                        helpListSimple.addView(rightHelpSimple.getLayout());
                        helpListSimple.addView(bottomHelpSimple.getLayout());
                        break;

                    case Utils.UCW_NOTIFY_NAVIGATION_TRAVEL:
                        topHelpSimple.setText(R.string.L_HELP_TRAVEL_TOP);
                        rightHelpSimple.setText(R.string.L_HELP_TRAVEL_RIGHT);
                        leftHelpSimple.setText(R.string.L_HELP_TRAVEL_LEFT);
                        bottomHelpSimple.setText(R.string.L_HELP_TRAVEL);
                        leftHelpSimple.setImage(R.drawable.gamecontroller);

                        helpListSimple.addView(topHelpSimple.getLayout());
                        helpListSimple.addView(leftHelpSimple.getLayout());
                        helpListSimple.addView(rightHelpSimple.getLayout());
                        helpListSimple.addView(bottomHelpSimple.getLayout());
                        break;

                    case Utils.UCW_NOTIFY_NAVIGATION_FLY:
                        topHelpSimple.setText(R.string.L_HELP_FLY_TOP);
                        rightHelpSimple.setText(R.string.L_HELP_FLY_RIGHT);
                        leftHelpSimple.setText(R.string.L_HELP_FLY_LEFT);
                        bottomHelpSimple.setText(R.string.L_HELP_FLY);
                        leftHelpSimple.setImage(R.drawable.gamecontroller);

                        helpListSimple.addView(topHelpSimple.getLayout());
                        helpListSimple.addView(leftHelpSimple.getLayout());
                        helpListSimple.addView(rightHelpSimple.getLayout());
                        helpListSimple.addView(bottomHelpSimple.getLayout());
                        break;

                    case Utils.UCW_NOTIFY_NAVIGATION_DRIVE:
                        topHelpSimple.setText(R.string.L_HELP_DRIVE_TOP);
                        rightHelpSimple.setText(R.string.L_HELP_DRIVE_RIGHT);
                        leftHelpSimple.setText(R.string.L_HELP_DRIVE_LEFT);
                        bottomHelpSimple.setText(R.string.L_HELP_DRIVE);
                        leftHelpSimple.setImage(R.drawable.controllerleftright);

                        helpListSimple.addView(topHelpSimple.getLayout());
                        helpListSimple.addView(leftHelpSimple.getLayout());
                        helpListSimple.addView(rightHelpSimple.getLayout());
                        helpListSimple.addView(bottomHelpSimple.getLayout());
                        break;

                    case Utils.UCW_NOTIFY_NAVIGATION_WALK:
                        topHelpSimple.setText(R.string.L_HELP_WALK_TOP);
                        rightHelpSimple.setText(R.string.L_HELP_WALK_RIGHT);
                        leftHelpSimple.setText(R.string.L_HELP_WALK_LEFT);
                        bottomHelpSimple.setText(R.string.L_HELP_WALK);
                        leftHelpSimple.setImage(R.drawable.gamecontroller);

                        helpListSimple.addView(topHelpSimple.getLayout());
                        helpListSimple.addView(leftHelpSimple.getLayout());
                        helpListSimple.addView(rightHelpSimple.getLayout());
                        helpListSimple.addView(bottomHelpSimple.getLayout());
                        break;

                    case Utils.UCW_NOTIFY_NAVIGATION_SCRIPT:
                        topHelpSimple.setText(R.string.L_HELP_SCRIPT_TOP);

                        helpListSimple.addView(topHelpSimple.getLayout());
                        break;
                }
            }
            else if(userControl == Utils.UCW_NOTIFY_CONTROL_SINGLE_NOCONTROL){
                topHelpSimple.setText(R.string.L_HELP_NOCONTROL_TOP);

                helpListSimple.addView(topHelpSimple.getLayout());
            }
        }
        else if(viewingDiscussion != 0){
            // Viewing or creating a discussion hides the whole overlay and leaves the list empty
            // instead of showing a hint.
            menuFrame.setVisibility(View.INVISIBLE);
        }
        else if(creatingDiscussion != 0){
            menuFrame.setVisibility(View.INVISIBLE);
        }
        else{
            // Here the slide hint takes precedence over the no-control hint, the reverse of the
            // order used in balloon mode.
            if(viewingSlide != 0){
                topHelpSimple.setText(R.string.L_HELP_VIEWING_SLIDE_TOP);

                helpListSimple.addView(topHelpSimple.getLayout());
            }
            else if(userControl == Utils.UCW_NOTIFY_CONTROL_SINGLE_NOCONTROL){
                topHelpSimple.setText(R.string.L_HELP_NOCONTROL_TOP);

                helpListSimple.addView(topHelpSimple.getLayout());
            }
        }
    }

    public void updateSimpleHelps(){}

    /**
     * True only in simple mode while the overlay is visible.
     */
    public boolean isSimpleShowing(){
        return (isSimpleMode && menuFrame.getVisibility() == View.VISIBLE);
    }

    //Create layout
    public FrameLayout createLayout(){

        // Must be called before setVisibility, updateHelp or isSimpleShowing, which all
        // dereference menuFrame.
        menuFrame = new FrameLayout(context);
        FrameLayout.LayoutParams menuFrameLayout = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        menuFrameLayout.gravity=Gravity.LEFT | Gravity.TOP;
        menuFrameLayout.setMargins(0, 0, 0, 0);
        menuFrame.setLayoutParams(menuFrameLayout);

        // In simple mode the four balloons and their frames are never created.
        if(isSimpleMode){
            createSimpleLayout();
            return menuFrame;
        }

        //Help content 
        //Left
        leftHelp = new HelpBalloon(context, "", buttonSize, buttonSize, buttonSize / 2);

        // The left balloon is buttonSize square with its pointer at half its width. Its frame sits
        // 10px from the left edge, with a top margin of windowHeight / 2 + buttonSize / 2 - 10,
        // the same value drivingHelpCheck uses when not driving.
        leftHelpFrame = new FrameLayout(context);
        FrameLayout.LayoutParams leftHelpPosition = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        leftHelpPosition.gravity=Gravity.LEFT | Gravity.TOP;
        leftHelpPosition.setMargins(10, 
                Math.round(windowHeight / 2) + buttonSize / 2 - 10, 10, 0);
        leftHelpFrame.setLayoutParams(leftHelpPosition);      
        leftHelpFrame.addView(leftHelp.getFrame());
        menuFrame.addView(leftHelpFrame);

        //Right
        rightHelp = new HelpBalloon(context, "", buttonSize, buttonSize, buttonSize / 2);

        // Right gravity has no vertical part, so the top margin alone sets the height, matching
        // the left balloon.
        FrameLayout rightHelpFrame = new FrameLayout(context);
        FrameLayout.LayoutParams rightHelpPosition = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rightHelpPosition.gravity=Gravity.RIGHT;
        rightHelpPosition.setMargins(10, 
                Math.round(windowHeight / 2) + buttonSize / 2 - 10, 10, 0);
        rightHelpFrame.setLayoutParams(rightHelpPosition);        
        rightHelpFrame.addView(rightHelp.getFrame());
        menuFrame.addView(rightHelpFrame);

        //Top
        topHelp = new HelpBalloon(context, "", buttonSize * 3, buttonSize, buttonSize * 9 / 4);

        // Created 3 * buttonSize wide with the pointer at 9/4 of buttonSize (768 and 576 for
        // buttonSize 256) and anchored to the top-right corner; updateHelp later narrows it and
        // moves the pointer.
        FrameLayout topHelpFrame = new FrameLayout(context);
        FrameLayout.LayoutParams topHelpPosition = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        topHelpPosition.gravity=Gravity.TOP | Gravity.RIGHT;

        topHelpPosition.setMargins(0, 0, 10, 0);

        topHelpFrame.setLayoutParams(topHelpPosition);        
        topHelpFrame.addView(topHelp.getFrame());
        menuFrame.addView(topHelpFrame);

        //Bottom
        bottomHelp = new HelpBalloon(context, "", buttonSize * 4, buttonSize, -1);

        // The bottom balloon is built with cursor -1, so it is drawn as a plain rectangle with no
        // pointer and with the smaller text margins.
        bottomHelpFrame = new FrameLayout(context);
        FrameLayout.LayoutParams bottomHelpPosition = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        bottomHelpPosition.gravity=Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        bottomHelpPosition.setMargins(0, 0, 0, 0);
        bottomHelpFrame.setLayoutParams(bottomHelpPosition);        
        bottomHelpFrame.addView(bottomHelp.getFrame());
        menuFrame.addView(bottomHelpFrame);

        return menuFrame;
    }

    //Create Simple layout
    public FrameLayout createSimpleLayout(){

        // Simple mode: a scroll view filling the frame with a half-transparent black background
        // (alpha 127), holding a vertical list that updateSimpleHelp refills.
        helpScrollSimple = new ScrollView(context);
        FrameLayout.LayoutParams menuScrollLayout = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        helpScrollSimple.setLayoutParams(menuScrollLayout);                     
        helpScrollSimple.setBackgroundColor(Color.argb(127, 0, 0, 0));              

        menuFrame.addView(helpScrollSimple);

        helpListSimple = new LinearLayout(context);
        FrameLayout.LayoutParams menuListLayout = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        helpListSimple.setLayoutParams(menuListLayout);                     
        helpListSimple.setOrientation(LinearLayout.VERTICAL);

        helpScrollSimple.addView(helpListSimple);

        // Only the top row gets a placeholder button labelled L_MENU; the other rows get an image
        // slot, filled here for right and bottom and per mode for left.
        topHelpSimple = new SimpleHelp(true);
        leftHelpSimple = new SimpleHelp(false);
        rightHelpSimple = new SimpleHelp(false);
        bottomHelpSimple = new SimpleHelp(false);

        rightHelpSimple.setImage(R.drawable.controllerupdown);
        bottomHelpSimple.setImage(R.drawable.drag);

        return menuFrame;
    }

    /**
     * Draws the balloon body: a filled gradient shape and an orange outline following the same
     * path, inset 5px from the view's edges.
     */
    class BalloonShape extends View {

        Bitmap bitmap;
        int width, height, left, top;
        float cursorPosition;

        public BalloonShape(Context context, int w, int h, float cp) {
            super(context);
            // Subtracting 5 makes the path run from 5 to w - 5, leaving an equal 5px border on
            // each side for the thick outline.
            this.width = w - 5;
            this.height = h - 5;
            this.cursorPosition = cp;
        }

        @Override
        protected void onDraw(Canvas canvas){
            super.onDraw(canvas);

            if(canvas != null)
            {  
                // The pointer joins the body 35dp down from the top, e.g. at y = 70 for density
                // 2.0.
                int widthBase = (int)(35 * clientActivity.getResources().getDisplayMetrics().density + 0.5f);

                int[] colors1 = { Color.argb(204, 255, 255, 255), Color.argb(204, 203, 203, 203) };

                int[] colors2 = { Color.argb(255, 255, 180, 0), Color.argb(255, 255, 160, 0) }; 

                Path path = new Path();         

                // With a pointer, the top edge is two slanted lines meeting at (cursorPosition,
                // 5), so the body is a roof shape whose tip points up. With a 256px balloon,
                // cursor 128 and density 2.0, the tip is at (128, 5) and the left slope ends at
                // (5, 70).
                if(cursorPosition >= 0){
                    path.moveTo(cursorPosition, 5);

                    path.lineTo(5, widthBase);

                    path.lineTo(5, height);
                    path.lineTo(width, height);
                    path.lineTo(width, widthBase);
                    path.close();  
                }
                else{

                    // A negative cursor (the bottom balloon's -1) draws a plain rectangle.
                    path.moveTo(5, 5);
                    path.lineTo(5, height);
                    path.lineTo(width, height);
                    path.lineTo(width, 5);
                    path.close();  
                }

                // The fill fades vertically from translucent white to translucent light grey over
                // the full height.
                Shader shader1 = new LinearGradient(0, 0, 0, height, colors1, null, Shader.TileMode.MIRROR); 

                // Path and PathShape use the same width and height as the bounds, so the path is
                // drawn at 1:1 scale.
                ShapeDrawable shape = new ShapeDrawable(new PathShape(path, width, height));
                shape.setBounds(0, 0, width, height);
                shape.getPaint().setShader(shader1);
                shape.draw(canvas);

                // The second pass strokes the same path 5dp wide with round joins, drawn after the
                // fill so the outline lies on top.
                Shader shader2 = new LinearGradient(0, 0, 0, height, colors2, null, Shader.TileMode.MIRROR); 

                ShapeDrawable shape2 = new ShapeDrawable(new PathShape(path, width, height));
                shape2.setBounds(0, 0, width, height);
                shape2.getPaint().setShader(shader2);
                shape2.getPaint().setStyle(Paint.Style.STROKE);                 
                shape2.getPaint().setStrokeWidth((int)(5 * clientActivity.getResources().getDisplayMetrics().density + 0.5f));
                shape2.getPaint().setStrokeJoin(Paint.Join.ROUND);      
                shape2.draw(canvas);
            }
        }             
    }

    //HelpBalloon
    private class HelpBalloon{
        Context context;
        FrameLayout mainFrame;
        MyTextView helpText;
        BalloonShape balloon;
        FrameLayout.LayoutParams menuFrameLayout;
        float cursorPosition;
        int balloonWidth;

        /**
         * Builds a frame holding the shape and a centred black text on top of it; the shape gets
         * the given height until updateBalloon replaces it.
         */
        private HelpBalloon(Context con, String message, int width, int height, float cp) {
            context = con;
            cursorPosition = cp;
            mainFrame = new FrameLayout(con);
            helpText = new MyTextView(con);
            helpText.setText(message);
            setWidth(width);

            balloon = new BalloonShape(con, balloonWidth, height, cursorPosition);

            FrameLayout.LayoutParams balloonLayout = new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            balloon.setLayoutParams(balloonLayout);
            mainFrame.addView(balloon);

            FrameLayout.LayoutParams textsLayout = new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

            // With a pointer the text starts 40dp down, below the 35dp where the pointer meets the
            // body; without one, the top and right margins are a quarter of that (20px at density
            // 2.0).
            int margin = (int) (40 * clientActivity.getResources().getDisplayMetrics().density + 0.5f);

            if(cursorPosition >= 0)
                textsLayout.setMargins(10, margin, 10, 10);
            else
                textsLayout.setMargins(10, margin / 4, margin / 4, 10);

            helpText.setTextAppearance(context, android.R.style.TextAppearance_Medium);
            helpText.setLayoutParams(textsLayout);
            helpText.setTextColor(Color.BLACK);
            helpText.setGravity(Gravity.CENTER_HORIZONTAL);
            mainFrame.addView(helpText);

            // The touch listener is attached to the shape, not the text, and updateBalloon
            // attaches a new one to each replacement shape.
            balloon.setOnTouchListener(balloonTouchListener());
        }

        private FrameLayout getFrame(){
            return mainFrame;
        }

        /**
         * The text is hidden when changed and shown again only by updateBalloon, so it never
         * appears over a shape sized for the previous text.
         */
        private void setText(int content){
            helpText.setVisibility(View.INVISIBLE);
            helpText.setText(content);
        }

        /**
         * The frame is resized at once, but the stored width reaches the drawing only when the
         * next BalloonShape is built.
         */
        private void setWidth(int width){
            balloonWidth = width;

            menuFrameLayout = new FrameLayout.LayoutParams(
                    width, LayoutParams.WRAP_CONTENT);
            menuFrameLayout.gravity=Gravity.CENTER;
            mainFrame.setLayoutParams(menuFrameLayout); 
        }

        private void setCursorPosition(float cp){
            cursorPosition = cp;
        }

        /**
         * Replaces the shape instead of resizing it, because BalloonShape fixes its size and
         * pointer in its constructor. Height is the measured text height plus 50dp with a pointer
         * or 20dp without, e.g. 100px of text at density 2.0 gives 200px. Before the first layout
         * the measured height is 0, so only the padding remains.
         */
        private void updateBalloon(){
            mainFrame.removeAllViews();

            balloon = null;

            int height = 0;

            if(cursorPosition >= 0) //If cursor, larger height.
                height = helpText.getCurrentHeight() + (int)(50 * clientActivity.getResources().getDisplayMetrics().density + 0.5f);
            else //Cursor is inactive(-1)
                height = helpText.getCurrentHeight() + (int)(20 * clientActivity.getResources().getDisplayMetrics().density + 0.5f);

            balloon = new BalloonShape(context, balloonWidth, height, cursorPosition);

            FrameLayout.LayoutParams balloonLayout = new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, height);

            if(balloon != null){
                balloon.setLayoutParams(balloonLayout);
                mainFrame.addView(balloon);

                balloon.setOnTouchListener(balloonTouchListener());                	
            }

            // Text is added after the shape so it draws above it, then made visible again after
            // setText hid it.
            mainFrame.addView(helpText);
            helpText.setVisibility(View.VISIBLE);
        }

        private void setVisibility(boolean value){
            if(value)
                mainFrame.setVisibility(View.VISIBLE);
            else
                mainFrame.setVisibility(View.INVISIBLE);
        }

        /**
         * Returning true consumes every event so the whole gesture stays with the balloon; help is
         * hidden when the touch is released or cancelled.
         */
        private View.OnTouchListener balloonTouchListener(){
            return new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_CANCEL || 
                            event.getAction() == MotionEvent.ACTION_UP)
                    {
                    	clientActivity.hideHelp();
                    }
                    return true;
                }
            };
        }

    }

    //This class returns current size of measured Text View.
    class MyTextView extends TextView {
        int width = 0;
        int height = 0;

        public MyTextView(Context context) {
            super(context);
            
        }

        @Override
        protected void onSizeChanged(int w, int h, int ow, int oh) {
            super.onSizeChanged(w, h, ow, oh);
            width = w;
            height = h;
        }

        public int getCurrentWidth(){
            return width;
        }

        public int getCurrentHeight(){
            return height;
        }
    }

    /**
     * One row of the simple list: a placeholder of buttonSize / 2 width on the left and the hint
     * text beside it.
     */
    private class SimpleHelp{

        private boolean isButton;
        private LinearLayout mainLinear;
        private FrameLayout textFrame;
        private TextView text;
        private Button buttonDummy;
        private ImageView imageDummy;

        public SimpleHelp(boolean isTop){
            isButton = isTop;

            LinearLayout.LayoutParams helpItemLayout = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

            mainLinear = new LinearLayout(context);
            mainLinear.setLayoutParams(helpItemLayout);
            mainLinear.setOrientation(LinearLayout.HORIZONTAL);

            if(isButton){
                buttonDummy = new Button(context);
                LinearLayout.LayoutParams dummyLayout = new LinearLayout.LayoutParams(
                        buttonSize / 2, LayoutParams.WRAP_CONTENT);
                dummyLayout.setMargins(0, 0, 10, 0);
                dummyLayout.gravity=Gravity.CENTER;
                buttonDummy.setLayoutParams(dummyLayout);
                buttonDummy.setText(R.string.L_MENU);
                // API levels above 10 get the small text appearance, older ones its inverse
                // variant.
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
                    buttonDummy.setTextAppearance(context, android.R.style.TextAppearance_Small);
                else
                    buttonDummy.setTextAppearance(context, android.R.style.TextAppearance_Small_Inverse);
                mainLinear.addView(buttonDummy);
            }
            else{
                // The image slot is buttonSize / 2 square with a 10px gap before the text.
                imageDummy = new ImageView(context);
                LinearLayout.LayoutParams dummyLayout = new LinearLayout.LayoutParams(
                        buttonSize / 2, buttonSize / 2);
                dummyLayout.setMargins(0, 0, 10, 0);
                imageDummy.setLayoutParams(dummyLayout);
                mainLinear.addView(imageDummy);
            }

            textFrame = new FrameLayout(context);     
            LinearLayout.LayoutParams textFrameLayout = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

            textFrameLayout.gravity=Gravity.CENTER_VERTICAL;
            textFrame.setLayoutParams(textFrameLayout);
            mainLinear.addView(textFrame);

            text = new TextView(context);         
            FrameLayout.LayoutParams textLayout = new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            textLayout.gravity=Gravity.CENTER_VERTICAL|Gravity.LEFT;
            text.setLayoutParams(textLayout);
            text.setGravity(Gravity.TOP|Gravity.LEFT);
            text.setTextAppearance(context, android.R.style.TextAppearance_Small);

            textFrame.addView(text);
        }

        /**
         * Has no effect on the button row, which has no image view.
         */
        public void setImage(int image){
            if (!isButton) {
            	if(clientActivity.getResources().getDrawable(image) != null) 
            		imageDummy.setImageResource(image);
            }
        }

        /**
         * Takes a string resource id; the else branch sets an empty text.
         */
        public void setText(int string){
            if(clientActivity.getResources().getString(string) != null) 
            	text.setText(string);
            else
            	text.setText("");
        }

        /**
         * The same layout object is returned every time, which is why updateSimpleHelp must empty
         * the list before adding it again.
         */
        public LinearLayout getLayout(){
            return mainLinear;
        }
    }
}
