/*
 * Runs the main screen of a remote-view client. It connects to the server named by a URL through a
 * native client, authenticates, parses the project description, and opens the video, data and,
 * when the project has audio, the audio streams. After that it turns server notifications and
 * touch input into status text, overlays and commands. onStart builds the views and picks the
 * start path from StoreData, and ConnectTo, the password dialog and retrieve_project then run in
 * that order. Most state sits in static fields that static methods reach through staticMain, and
 * view work is posted to handler, while updateGUI reads the mode flags that dataCallback and the
 * change methods write.
 */
package zaltaro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;

import belsato.client.R;

import zaltaro.gui.CameraLayout;
import zaltaro.gui.ControlsLayer;
import zaltaro.gui.HomeMenu;
import zaltaro.gui.ImageViewButton;
import zaltaro.gui.InputDialog;
import zaltaro.gui.ListDialog;
import zaltaro.gui.MenuLayer;
import zaltaro.gui.PhotoEditDialog;
import zaltaro.gui.PhotoHandler;
import zaltaro.gui.TopMenu;

/**
 * Static members let code with no instance reference reach the shared state, as dataCallback,
 * disconnectCallback and the parse helpers do. The instance supplies the views, dialogs and
 * listeners.
 */
public class MainActivity extends Activity {
	//Main
	public static NativeA3sClient client;
	/**
	 * Set to the running instance in onCreate. Static methods use it as their Context and cast it
	 * to MainActivity, so it must be set before any of them run.
	 */
	static Activity staticMain = null;
	private static LinearLayout gui = null;
	private static TopMenu guiTopMenu = null;
	private static FrameLayout guiMainFrame = null;
	private static TextView guiStatusText = null;
	private static MenuLayer menuLayer = null;
	public static Utils utils;
	public static Handler handler;
	private static ProjectInfo project;
	private static Permission permissions;
	private static ControlsLayer controlsLayer;
	private static Discussion discussion;
	private static HelpLayer helpLayer;
	private static CameraLayout cameraLayout;
	private static PhotoEditDialog photoEditDialog;
	private static PhotoHandler photoHandler;
	private GPSClient gpsClient;
	private static LinearLayout guiGPSLinear = null;
	private static LinearLayout guiUnderLinear = null;
	private TiltMagneticSensor tiltClient = null;
	private static TextView tiltText = null;
	private static TextView latitudeText;
	private static TextView longitudeText;
	private static TextView altitudeText;

	//Splash
	private static String splashIntent = "";
	/**
	 * Data URI kept from StoreData only when the start intent is the list scheme, so returning
	 * home can hand the same list back to SplashActivity.
	 */
	private static Uri listName = null;
	
	//Connection
	private static String connectedURL = "";
	/**
	 * Raised whenever a disconnect is expected or has already been handled. disconnectCallback
	 * ignores reports while it is true, and onStop skips the process exit.
	 */
	private static boolean isDisconnectAndReset = false;
	/**
	 * Becomes true only after retrieve_project has opened every stream it needs. setStatusText
	 * keeps the bottom bar hidden until then.
	 */
	private static boolean isDataRetreieved = false;
	/**
	 * Raised by the reconnect button so that the outgoing instance's onStop does not exit the
	 * process. onStop clears it after its check.
	 */
	private static boolean isDisconnectAndReconnect = false;
	private static String host;
    private static int port;
    private static String streamID;
    /**
     * Failed password attempts for the current connection. The third failure shows the final
     * authentication alert instead of a retry.
     */
    private static int passwordAttempts = 0;
    
	//Control
	private static int userControl = 0;
	/**
	 * Current navigation mode code. It comes from the project info, then from navigation
	 * notifications or ChangeNavigationMode.
	 */
	private static int navigationMode = 0;
	/**
	 * The slide and discussion counters below are mode flags read by updategui, the help layer and
	 * the touch listener. Every check compares them against zero, and zero means the mode is off.
	 */
	private static int editingSlide = 0;
	private static int viewingSlide = 0;
	private static int creatingDiscussion = 0;
	private static int viewingDiscussion = 0;
	private static int listingDiscussion = 0;
	
	//UpdateControlTimer
	private static long controlFrom = 0;
	/**
	 * Length in seconds of the current wait or control period. Together with controlFrom, the
	 * millisecond time the period started, it gives the countdown that updategui shows.
	 */
	private static int controlLength = 0;
	
	//Server
    private static int serverMajor = 0;
    /**
     * serverMajor and serverMinor hold the connected server's protocol version. They are read from
     * the project info, or set to 3.1 when the server sends no version marker.
     */
    private static int serverMinor = 0;
    
	//VideoDialog
	private ListDialog videoSizeDialog;
	
	//alert
	public TextView alertCaptionText;
	/**
	 * One shared dialog whose title, caption and buttons are replaced by each user:
	 * AlertAndFinishApplication and the version warning in parseProjectInfo.
	 */
	public AlertDialog alert;
	
	//immediate password
	private InputDialog dialogPassword;
	
	//Discussion
	private int touchX = 0;
	/**
	 * touchX and touchY hold the last touch position already converted to server video
	 * coordinates. The mouse helpers send these values, not the raw event position.
	 */
	private int touchY = 0;
	
	//MouseDrag
	private boolean mouseDown;
	
	//MouseDoubleClick
	private int movemode;
	
	//VideoDisplay
	public VideoDisplay display;
	
	//Listener
	private GestureDetector gestureDetector;
	
	//HomeMenu
	private HomeMenu homeMenu;

    /**
     * Static fields outlive an activity instance within one process, so onCreate clears them
     * before the new instance uses any. isDisconnectAndReconnect is left as it is, because the
     * previous instance's onStop can run after this and reads it to skip the process exit.
     */
    public void mainActivityStaticValueInit(){
        staticMain = null;
        client = null;
        gui = null;
        guiTopMenu = null;
        guiMainFrame = null;
        guiStatusText = null;
        menuLayer = null;
        utils = null;
        handler = null;
        project = null;
        permissions = null;
        controlsLayer = null;
        discussion = null;
        helpLayer = null;
        cameraLayout = null;
        photoEditDialog = null;
        photoHandler = null;
        gpsClient = null;
        guiGPSLinear = null;
        guiUnderLinear = null;
        tiltClient = null;
        tiltText = null;

        splashIntent = "";
        listName = null;

        connectedURL = "";
        isDisconnectAndReset = false;
        isDataRetreieved = false;

        passwordAttempts = 0;

        userControl = 0;
        navigationMode = 0;
        editingSlide = 0;
        viewingSlide = 0;
        creatingDiscussion = 0;
        viewingDiscussion = 0;
        listingDiscussion = 0;

        controlFrom = 0;
        controlLength = 0;

        serverMajor = 0;
        serverMinor = 0;

    }

	//ACTIVITY
	@Override
    public void onCreate(Bundle savedInstanceState) {
        // onCreate only resets state and records the instance. Views, clients and the connection
        // are all created in onStart.
        Log.i("MainActivity", "onCreate");
        // Runs before staticMain is assigned below, because the reset itself sets staticMain to
        // null.
        mainActivityStaticValueInit();
        super.onCreate(savedInstanceState);

        staticMain = this;
    }
	
	//onRestart
	@Override
	protected void onRestart(){
		super.onRestart();
		Log.i("MainActivity", "onRestart");
	}
	
        /************************************************************************
	 Function 	: onStart
	 Description	: OnStart method is called when the activity start
	 Input params	: None
	 Output params	: None
	 ************************************************************************/
	@Override
	protected void onStart() {
		// Builds every helper and view and then starts either a connection or the home menu.
		// onStop tears this down, so each restart of the screen rebuilds it all.
		super.onStart();
		Log.i("MainActivity", "onStart");
		
		// The native library is loaded before NativeA3sClient and the helpers are constructed, on
		// each start.
		System.loadLibrary("a3snative");
		client = new NativeA3sClient();
		project = new ProjectInfo();
		permissions = new Permission();
		utils = new Utils();
		handler = new Handler();
		photoHandler = new PhotoHandler(this);
		
		//alert
		alertCaptionText = new TextView(this);
		// The caption is a large, top-centred text view that is set as the content of the shared
		// alert below.
		alertCaptionText.setText("");
		LinearLayout.LayoutParams alertTextLayout = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
		alertTextLayout.gravity = Gravity.TOP;
		alertCaptionText.setLayoutParams( alertTextLayout );
		alertCaptionText.setTextAppearance( this, android.R.style.TextAppearance_Large );
		alertCaptionText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		alert = new AlertDialog.Builder(this).setView(alertCaptionText).create();
		
		//VideoDisplay Setup
		display = new VideoDisplay( this, videoDisplayTouchListener(), this );
		// The video surface is the content view. The GUI stack is later layered over it with
		// addContentView, so menus and controls float on top of the video.
		setContentView( display );
                
		//Main GUI
		gui = new LinearLayout(this);
		// Vertical stack: the top menu, then a weighted main frame that takes the remaining
		// height, then a status bar that stays hidden until setStatusText shows it.
		gui.setOrientation(LinearLayout.VERTICAL);
            
		//Main menu
		guiTopMenu = new TopMenu(this, this, menuButtonClickCallback(), helpButtonClickCallback());
		LinearLayout.LayoutParams guiMainMenuLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		guiTopMenu.setLayoutParams(guiMainMenuLayout);
		gui.addView(guiTopMenu);
		
		// The menu layer, GPS panel, controls, help layer and photo and discussion frames are all
		// added to this frame.
		guiMainFrame = new FrameLayout(this);
		LinearLayout.LayoutParams guiMainFrameLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		guiMainFrameLayout.weight = 1;
		guiMainFrameLayout.setMargins(10, 10, 10, 10);
		guiMainFrame.setLayoutParams(guiMainFrameLayout);
		gui.addView(guiMainFrame);
		
		guiUnderLinear = new LinearLayout(this);
		LinearLayout.LayoutParams guiUnderLinearLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		guiUnderLinear.setLayoutParams(guiUnderLinearLayout);
		guiUnderLinear.setBackgroundColor(Color.argb(127, 0, 0, 0));
		guiUnderLinear.setOrientation(LinearLayout.HORIZONTAL);
		gui.addView(guiUnderLinear);
		guiUnderLinear.setVisibility(View.GONE);
		
		guiStatusText = new TextView(this);
		LinearLayout.LayoutParams guiStatusTextLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		guiStatusTextLayout.weight = 1;
		guiStatusText.setLayoutParams(guiStatusTextLayout);
		guiStatusText.setTextAppearance(this, android.R.style.TextAppearance_Medium);
		guiStatusText.setPadding(4, 4, 4, 4);
		guiUnderLinear.addView(guiStatusText);
		
		// Toggle for the GPS panel. It starts INVISIBLE, so it keeps its space in the bar but is
		// not shown.
		ToggleButton coordinate = new ToggleButton(this);
		LinearLayout.LayoutParams guiCoordinateButtonLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		coordinate.setLayoutParams(guiCoordinateButtonLayout);
		// Platform levels up to GINGERBREAD_MR1 use the inverse medium style for the button text.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			coordinate.setTextAppearance(this, android.R.style.TextAppearance_Medium);
	    } else {
	    	coordinate.setTextAppearance(this, android.R.style.TextAppearance_Medium_Inverse);
	    }
		coordinate.setPadding(4, 4, 4, 4);
		guiUnderLinear.addView(coordinate);
		coordinate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// When checked, the panel is filled at once from the GPS client in plain decimal
				// form. updateGPSposition later rewrites the same fields in its split form.
				if(isChecked)
				{
					guiGPSLinear.setVisibility(View.VISIBLE);
					latitudeText.setText(Double.toString(gpsClient.getCurrentLatitude()));
					longitudeText.setText(Double.toString(gpsClient.getCurrentLongitude()));
					altitudeText.setText(Double.toString(gpsClient.getCurrentAltitude()));
				}
				else
				{
					guiGPSLinear.setVisibility(View.GONE);
				}
			}
        });
		coordinate.setVisibility(View.INVISIBLE);
		
		
		//gpsLinear
		guiGPSLinear = new LinearLayout(this);
		// Bottom-right panel in the main frame that holds the latitude, longitude, altitude and
		// tilt readouts. It starts hidden until the toggle is checked.
		FrameLayout.LayoutParams guiGPSLinearLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		guiGPSLinearLayout.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		guiGPSLinear.setLayoutParams(guiGPSLinearLayout);
		guiGPSLinear.setBackgroundColor(Color.argb(127, 0, 0, 0));
		guiGPSLinear.setOrientation(LinearLayout.VERTICAL);
		guiGPSLinear.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
		guiMainFrame.addView(guiGPSLinear);
		guiGPSLinear.setVisibility(View.GONE);
		
		latitudeText = new TextView(this);
		// The status text's layout parameters object is reused by all four panel text views.
		latitudeText.setLayoutParams(guiStatusTextLayout);
		latitudeText.setTextAppearance(this, android.R.style.TextAppearance_Medium);
		latitudeText.setPadding(4, 4, 4, 4);
		guiGPSLinear.addView(latitudeText);
		
		longitudeText = new TextView(this);
		longitudeText.setLayoutParams(guiStatusTextLayout);
		longitudeText.setTextAppearance(this, android.R.style.TextAppearance_Medium);
		longitudeText.setPadding(4, 4, 4, 4);
		guiGPSLinear.addView(longitudeText);
		
		altitudeText = new TextView(this);
		altitudeText.setLayoutParams(guiStatusTextLayout);
		altitudeText.setTextAppearance(this, android.R.style.TextAppearance_Medium);
		altitudeText.setPadding(4, 4, 4, 4);
		guiGPSLinear.addView(altitudeText);
		
		tiltText = new TextView(this);
		tiltText.setLayoutParams(guiStatusTextLayout);
		tiltText.setTextAppearance(this, android.R.style.TextAppearance_Medium);
		tiltText.setPadding(4, 4, 4, 4);
		guiGPSLinear.addView(tiltText);
		
		// The GUI is added as a second full-size layer over the video display.
		addContentView(gui, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		//Main menu layer
		menuLayer = new MenuLayer(this, this, guiMainFrame);
		// Pan mode keeps a focused input field visible when the keyboard opens, instead of
		// resizing the video.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	
		// StoreData carries the start choice from SplashActivity or from the reconnect button. The
		// a3s scheme connects at once to the stored URL, the list scheme keeps the list URI and
		// shows the home menu, and any other value shows the home menu.
		if(StoreData.getIntent() != null){
			splashIntent = StoreData.getIntent();
		}
		if(splashIntent.equals("a3s://")){
			ConnectTo(StoreData.getStringUri());
		}
		else if(splashIntent.equals("a3slist://")){
			listName = StoreData.getUri();
			homeMenu = new HomeMenu(this);
			homeMenu.showHomeMenu(guiMainFrame);
		}else{
			homeMenu = new HomeMenu(this);
			homeMenu.showHomeMenu(guiMainFrame);
		}
		// The GPS and tilt clients are created after the connect attempt, and onStop disables both
		// of them.
		gpsClient = new GPSClient(this);
		tiltClient = new TiltMagneticSensor(this);
		// The tilt client writes its readout into the tiltText view in the GPS panel.
		tiltClient.receiveTestTextView(tiltText);

	}
	
	/**
	 * Toggles the menu layer. Opening it also hides the controls and help overlays so they do not
	 * sit over the menu. An IOException from showMenu is only printed.
	 */
	public View.OnClickListener menuButtonClickCallback(){
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(menuLayer.isMenuShowing()){
					menuLayer.closeMenu();
				}
				else
				{
					try {
						menuLayer.showMenu();
					} catch (IOException e) {
						e.printStackTrace();
					}
					if(controlsLayer != null){
						controlsLayer.setVisibility(false);
					}
					if(helpLayer != null){
						helpLayer.setVisibility(false);
					}
				}
			}
		};
	}
	
	/**
	 * Listener for the top menu's help toggle: checked shows the help layer, and unchecked hides
	 * it and clears the menu buttons' check state.
	 */
	public CompoundButton.OnCheckedChangeListener helpButtonClickCallback(){
		return new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
					showHelp();
				}
				else{
					hideHelp();
				}
			}
		};
	}
	
	/**
	 * The text is set on every call, but the bar is shown only when the message is non-empty, the
	 * home menu is closed and the project data has been retrieved. For example, an empty message
	 * after connecting hides the bar. The method touches views, so callers run it on the main
	 * thread.
	 */
	public static void setStatusText(String newMessage){
		guiStatusText.setText(newMessage);
		if ( newMessage.length() > 0 && HomeMenu.isHomeMenuShowing() != true && isDataRetreieved ){
			guiUnderLinear.setVisibility(View.VISIBLE);
		} else{
			guiUnderLinear.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		Log.i("MainActivity", "onResume");
	}

	@Override
	protected void onPause(){
		super.onPause();
		Log.i("MainActivity", "onPause");
	}
	
        /************************************************************************
	 Function 	: onStop
	 Description	: OnStop method is called when the activity stop
	 Input params	: None
	 Output params	: None
	 ************************************************************************/
	@Override
	protected void onStop() {
		super.onStop();
		Log.i("MainActivity", "onStop");

		// Sensors are turned off on every stop, including the stops that come before a reset or
		// reconnect.
		gpsClient.disableGPS();
		tiltClient.disableTiltSensor();
		
		// Leaving this screen ends the whole process unless a reset or reconnect flag is raised.
		// The reset and reconnect paths raise these flags before switching activities so the
		// process survives the switch.
		if(!isDisconnectAndReset && !isDisconnectAndReconnect)
		{
			// Held buttons are released and a stop command is sent before disconnecting, so that
			// no movement command is left active on the server.
			StopNavigationButtons();
			client.Disconnect();
			Log.i("MainActivity", "SYSTEM EXIT!!");
			System.exit(0);
		}
		// Cleared after the check, so the raised flag spares only the single stop that follows a
		// reconnect.
		isDisconnectAndReconnect = false;
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		Log.i("MainActivity", "onDestroy");
	}
	//ACTIVITY END

    /************************************************************************
     Function   : onCreateOptionsMenu
     Description    : onCreateOptionsMenu method is call when the menu button is pressed
     Input params	: menu
     Output params	: true or false
     ************************************************************************/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items, so the options menu stays empty. The app's own menu
        // is MenuLayer, opened from the top menu button.
        return true;
    }

	/************************************************************************
	 Function 	: onOptionsItemSelected
	 Description	: OnOptionsItemSelected method is call when the menu button is pressed
	 Input params	: menu
	 Output params	: true or false
	 ************************************************************************/
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }
    
	
	public ProjectInfo getProject(){
		return project;
	}
	public Permission getPermission(){
		return permissions;
	}
	public Discussion getDiscussion() {
		return discussion;
	}
	
	public  void getSlide() {
	}
	public FrameLayout getMainFrame(){
		return guiMainFrame;
	}
	public ControlsLayer getControls() {
		return controlsLayer;
	}
	public TopMenu getTopMenu(){
		return guiTopMenu;
	}
	public HelpLayer getHelp(){
		return helpLayer;
	}
	public GPSClient getGPSClient(){
		return gpsClient;
	}
	public TiltMagneticSensor getTiltClient(){
		return tiltClient;
	}
	
	/**
	 * False when the video size dialog has never been created.
	 */
	public boolean isDialogShowing(){
		if(videoSizeDialog != null)
			return videoSizeDialog.isShowing();
		return false;
	}
	
	/**
	 * Inclusive bounding-box test against the project's origin and end corners. For example, with
	 * origin 35.0/139.0 and end 36.0/140.0, a latitude of exactly 35.0 passes. The bounds are set
	 * from the project info only by version 4 or later servers.
	 */
	public boolean isGPSWithinProjectCoordinate(){
		return gpsClient.getCurrentLatitude() >= project.getLatitudeOrigin()
				&& gpsClient.getCurrentLatitude() <= project.getLatitudeEnd()
				&& gpsClient.getCurrentLongitude() >= project.getLongitudeOrigin()
				&& gpsClient.getCurrentLongitude() <= project.getLongitudeEnd();
	}
	
	//RESET HOME
	public static void resetHomeMenu(){
        // The flag is raised before Disconnect, so the disconnect report that follows is ignored
        // by disconnectCallback and onStop does not exit the process.
        isDisconnectAndReset = true;
        client.Disconnect();
        
        // Posted through handler, which onStart creates on the main thread, so the activity switch
        // runs there whichever thread calls this.
        handler.post(new Runnable() {
			@Override
			public void run() {
		        Intent mainIntent = new Intent(staticMain, SplashActivity.class);
		    	mainIntent.setAction("RESTART");
		    	// In list mode the list URI is passed back to SplashActivity. Otherwise the stored
		    	// intent is cleared so the next start does not connect automatically.
		    	if(splashIntent.equals("a3slist://")){
			        	mainIntent.setData(listName);
			    }else
			    {
			        StoreData.setIntent("");
			    }
		        try{
		        	staticMain.startActivity(mainIntent);
		        }catch(Exception e){
		            Log.e("Exception", "Screen transition is failed (Main-->Splash).");
		        }
		        staticMain.finish();
			}
		});
	}
	
	/**
	 * The check-and-set of isDisconnectAndReset inside a synchronized method means only the first
	 * report while the flag is false shows the alert. Expected disconnects raise the flag
	 * beforehand and are ignored.
	 */
	public static synchronized void disconnectCallback(){
		if(!isDisconnectAndReset){
	        InputMethodManager inputMethodManager = (InputMethodManager) staticMain.getSystemService(Context.INPUT_METHOD_SERVICE);
	        // The keyboard is hidden first so it does not stay on screen over the alert.
	        inputMethodManager.hideSoftInputFromWindow(gui.getWindowToken(), 0);
			isDisconnectAndReset = true;
			// All views are removed on the main thread, leaving only the alert, whose buttons
			// reconnect or return home.
			handler.post(new Runnable() {
				@Override
				public void run() {
					gui.setVisibility(View.GONE);
			        ViewGroup group = (ViewGroup) staticMain.findViewById(android.R.id.content);
			        group.removeAllViews();
				}
			});
	        ((MainActivity) staticMain).AlertAndFinishApplication(String.format(staticMain.getString(R.string.L_DISCONNECTED), connectedURL));
		}
	}
	
	/**
	 * Does not finish the activity by itself. It shows the shared alert with reconnect and
	 * return-home buttons, and only cancelling the alert calls finish. Posting through handler
	 * lets callers on any thread use it.
	 */
	private synchronized void AlertAndFinishApplication(final String caption){
		handler.post(new Runnable() {
			@Override
			public void run() {
				alert.setTitle(getString(R.string.L_ERROR_MESSAGE));
				alertCaptionText.setText(caption);
				alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.L_RECONNECT), alertReconnectClick());
	            alert.setButton(AlertDialog.BUTTON_NEGATIVE,  getString(R.string.L_RETURN_TO_HOME), alertReturnToMenuClick());
				alert.setCanceledOnTouchOutside(false);
				alert.setOnCancelListener(alertCancel());
				alert.show();
			}
		});
	}
	
	/**
	 * Starts a fresh MainActivity that reconnects by itself: StoreData receives the old URL and
	 * the a3s intent, which the new onStart reads. Both flags are raised so that neither
	 * disconnectCallback nor the old instance's onStop ends the process.
	 */
	private DialogInterface.OnClickListener alertReconnectClick(){
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				isDisconnectAndReset = true;
				isDisconnectAndReconnect = true;
                Intent mainIntent = new Intent(staticMain, MainActivity.class);
                mainIntent.setAction("RESTART");
                StoreData.setUri(connectedURL);
                StoreData.setIntent("a3s://");
                
                try{
                    startActivity(mainIntent);
                } catch(Exception e){
                    Log.e("Exception", "Screen transition is failed (Main-->Splash).");
                }
                
                dialog.dismiss();
				finish();
			}
		};
	}
	
	/**
	 * Same return to SplashActivity as resetHomeMenu, but without calling Disconnect. In list mode
	 * the list URI goes back to SplashActivity; otherwise the stored intent is cleared.
	 */
	private DialogInterface.OnClickListener alertReturnToMenuClick(){
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				isDisconnectAndReset = true;
                Intent mainIntent = new Intent(staticMain, SplashActivity.class);
            	mainIntent.setAction("RESTART");
            	if(splashIntent.equals("a3slist://"))
            		mainIntent.setData(listName);
            	else
            		StoreData.setIntent("");
                try{
                	startActivity(mainIntent);
                }catch(Exception e){
                    Log.e("Exception", "Screen transition is failed (Main-->Splash).");
                }
                
				dialog.dismiss();
				finish();
			}
		};
	}
	
	/**
	 * Dismissing by back or cancel only finishes the activity. The onStop that follows then exits
	 * the process, unless an earlier step has already raised isDisconnectAndReset.
	 */
	private DialogInterface.OnCancelListener alertCancel(){
		return new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				finish();
			}
		};
	}

	public void ConnectTo(String url){
		// Trailing slashes are stripped first, so the stored URL and the stream path end without
		// one. For example, a path ending in "/stream//" becomes "/stream".
		while (url.endsWith("/"))
			url = url.substring(0, url.length()-1);
		connectedURL = url;
		
		// We check if the URL makes sense:
		URI uri;
		// A URL that does not parse is reported right away, and no connection is tried.
		try {
			uri = new URI(url);
		} catch (URISyntaxException e) {
			Log.e( "MainActivity", String.format( "Invalid URL (%s).", url ) );
			AlertAndFinishApplication(getString(R.string.L_INVALID_URL) + "\n" + url);
			// We have to return here or else we run into NULL pointer problems on host and path.
			return;
		}
		
        int ConnectResult;
        // Host, port and path are kept in static fields because parseProjectInfo rebuilds the
        // project URL from them.
        host = uri.getHost();
        port = 0;
        streamID = uri.getPath();

        // URI.getPort returns -1 when no port is given. So a URL with no port, or with one outside
        // 1 to 65535, never reaches Connect and gets the local code -2.
        if(uri.getPort() > 0 && uri.getPort() < 65536){
            port = uri.getPort();
            ConnectResult = client.Connect(host, port, streamID);
        }else{
            // Invalid port number
            ConnectResult = -2;
        }
        
        // Result codes from Connect: 0 means connected with no authentication, 1 means a password
        // is needed, and 2 means a username scheme this client does not handle. Any other value,
        // including -2, is a failure.
        if( ConnectResult == 0){
        	Log.e( "MainActivity", "Connected to server (no authentication required)");
        	retrieve_project();
        }else if( ConnectResult == 1 ){
        	showPasswordDialog();
        	Log.e("MainActivity", "Connected to server (password authentication required)");
        }else if( ConnectResult == 2){
        	Log.e("MainActivity", "Connected to server (username/password authentication required but not supported)");
            AlertAndFinishApplication(String.format(staticMain.getString(R.string.L_UNKNOWN_AUTHENTICATION_SCHEME), connectedURL));
        }else{
        	if(ConnectResult == -2)
                Log.e("MainActivity", "Connection to server failed. The port number is invalid!");
        	
        	Log.e("MainActivity", String.format("Connection to server failed. Error code: %d.", ConnectResult));
            AlertAndFinishApplication(String.format(staticMain.getString(R.string.L_CANNOT_CONNECT_TO_SERVER), connectedURL));
        }
    }
	
	/**
	 * The dialog is built once and reused, and each showing clears the previous entry.
	 */
	public void showPasswordDialog(){
        if (dialogPassword == null){
        	dialogPassword = new InputDialog(this, getString(R.string.L_PASSWORD), true, dialogPasswordOKClick());
        }
        dialogPassword.setInputText("");
        dialogPassword.showDialog(guiMainFrame);
    }

    /**
     * Dismisses the dialog, sends the password, and on success goes on to retrieve_project. After
     * a failure it shows an error alert whose OK button cancels it, and the cancel listener
     * reopens the password dialog.
     */
    private View.OnClickListener dialogPasswordOKClick(){
    	return new View.OnClickListener() {
			public void onClick(View v) {
                int ConnectResult;
                final String pass = dialogPassword.getInputText();

                dialogPassword.dismissDialog();

                ConnectResult = client.AuthenticatePass(pass);
                if(ConnectResult != 0){
                    Log.e("MainActivity", "Impossible to connect to server. Error " + Integer.toString(ConnectResult));
                    passwordAttempts++;
                    // For example, failures 1 and 2 lead to a retry, while the third failure makes
                    // the counter 3, which fails the 3 < 3 test and shows the final alert.
                    if(passwordAttempts < 3){
                    	
                        final TextView passAlertCaptionText;
                    	passAlertCaptionText = new TextView(staticMain);
                    	passAlertCaptionText.setText(getString(R.string.L_INVALID_PASSWORD));
                    	LinearLayout.LayoutParams alertTextLayout = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
                    	alertTextLayout.gravity = Gravity.TOP;
                    	passAlertCaptionText.setLayoutParams( alertTextLayout);
                    	passAlertCaptionText.setTextAppearance( staticMain, android.R.style.TextAppearance_Large );
                    	passAlertCaptionText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                    	
                    	//Alert
                    	AlertDialog passAlert;
                    	passAlert = new AlertDialog.Builder(staticMain).setView(passAlertCaptionText).create();
                        
                        passAlert.setTitle(getString(R.string.L_ERROR_MESSAGE));
                        passAlert.setButton(getString(R.string.L_OK),new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            	dialog.cancel();
                            }
                        });
                        
                        passAlert.setOnCancelListener(new DialogInterface.OnCancelListener(){
                			public void onCancel(DialogInterface dialog) {
                				showPasswordDialog();
                                dialog.dismiss();
                			}
                		});
                		passAlert.setCanceledOnTouchOutside(false);
                		passAlert.show();
                    }else{
                        AlertAndFinishApplication(String.format(staticMain.getString(R.string.L_AUTHENTICATION_FAILED), connectedURL));
                    }
                }else{
                    Log.e("MainActivity", "Authentication succeeded.");
                    retrieve_project();
                }
			}
		};
    }
    
    /**
     * Builds a new list dialog on each call. The tapped row's position, 0, 1 or 2 for fit, zoom or
     * stretch, is passed straight to the client as the display mode.
     */
    public void showVideoSizeDialog(){
    	String[] itemList = new String[] {getString(R.string.L_FIT), getString(R.string.L_ZOOM), getString(R.string.L_STRETCH)};
    	videoSizeDialog = new ListDialog(this, this, getString(R.string.L_VIDEOSIZE), ListView.CHOICE_MODE_NONE, itemList, videoSizeItemClickCallback());
    	videoSizeDialog.showDialog();
    }
    
    public AdapterView.OnItemClickListener videoSizeItemClickCallback(){
        return new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	client.VideoDisplayMode( position );
                videoSizeDialog.dismissDialog();
            }
        };
    }
    
    /**
     * Builds and shows a one-time notice with a close button on the main thread. The caption is
     * copied into a final local so that the posted Runnable can read it.
     */
    public void showGPSNoticeDialog(String c){
    	final String caption = c;
    	// Execute actions on main thread 
    	handler.post(new Runnable() {
              @Override
              public void run() {
                // Dialog instantiation
                TextView gpsNoticeCaptionText;
                gpsNoticeCaptionText = new TextView(staticMain);
                gpsNoticeCaptionText.setText(caption);
                LinearLayout.LayoutParams gpsNoticeTextLayout = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
                gpsNoticeTextLayout.gravity = Gravity.TOP;
                gpsNoticeCaptionText.setLayoutParams( gpsNoticeTextLayout);
                gpsNoticeCaptionText.setTextAppearance( staticMain, android.R.style.TextAppearance_Large );
                gpsNoticeCaptionText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                AlertDialog alert;
                alert = new AlertDialog.Builder(staticMain).setView(gpsNoticeCaptionText).create();
                alert.setTitle(getString(R.string.L_GPS_NOTICE));
                alert.setButton(getString(R.string.L_CLOSE),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	dialog.dismiss();
                    }
                });
                alert.setCanceledOnTouchOutside(false);
                alert.show();
              }
        });
    }
    
    /**
     * Splits each coordinate into its integer part and its fractional part times 0.60. For
     * example, latitude 35.5 is shown as 35, then the 0x309c character, then 0.3. The int cast
     * truncates toward zero, so -35.5 gives -35 and -0.3.
     */
    public void updateGPSposition(){
    	int la = (int) gpsClient.getCurrentLatitude();
    	int lo = (int) gpsClient.getCurrentLongitude();
    	double lad = (gpsClient.getCurrentLatitude()-la)*0.60;
    	double lod = (gpsClient.getCurrentLongitude()-lo)*0.60;
    	
    	latitudeText.setText(Integer.toString(la) + (char)0x309c + Double.toString(lad));
		longitudeText.setText(Integer.toString(lo) + (char)0x309c + Double.toString(lod));
		altitudeText.setText(Double.toString(gpsClient.getCurrentAltitude()));

        // Every position update also calls the menu layer's autoJump.
        menuLayer.autoJump();
	}
    
    /**
     * Runs once a connection is accepted. It fetches and parses the project info, then opens the
     * streams, stopping at the first failure with a disconnect and an alert. On success it builds
     * the control overlays, marks the data as retrieved, loads the photo list, refreshes the GUI
     * and starts the control timer.
     */
    public void retrieve_project(){
    	byte[] result;
    	Log.e("MainActivity", "Enter retrieve project");
        try{
        	// An exception from the request is handled like a missing reply.
        	result = utils.execute(client, Utils.UCW_COMMAND_MAIN, Utils.UCW_COMMAND_GET_PROJECT_INFO);
        }catch(Exception e){
        	result = null;
        }
        if(result == null){
            Log.e("MainActivity", "Retrieve error");
            AlertAndFinishApplication(String.format( staticMain.getString(R.string.L_CANNOT_RETRIEVE_PROJECT_INFO), connectedURL));
            return;
        }
        
        A3sBlob blob = new A3sBlob(result);
        parseProjectInfo(blob);
        // The else-if chain keeps the order video, then data, then audio. Audio is requested only
        // when the project's audio byte is 1.
        if(client.ReceiveVideo() != 0){
        	Log.e("MainActivity", "Impossible to connect to the video stream.");
            // The flag is raised before Disconnect so that disconnectCallback does not show a
            // second alert over this one.
            isDisconnectAndReset = true;
            client.Disconnect();
            AlertAndFinishApplication(String.format( staticMain.getString(R.string.L_CANNOT_CONNECT_TO_VIDEO_STREAM), connectedURL));
        }else if(client.ReceiveData() != 0){
        	Log.e("MainActivity", "Impossible to connect to the data stream.");
            isDisconnectAndReset = true;
            client.Disconnect();
            AlertAndFinishApplication(String.format( staticMain.getString(R.string.L_CANNOT_CONNECT_TO_DATA_STREAM), connectedURL));
        }else if(project.getAudio() == 1 && client.ReceiveAudio() != 0){
        	Log.e("MainActivity", "Impossible to connect to the audio stream.");
            isDisconnectAndReset = true;
            client.Disconnect();
            AlertAndFinishApplication(String.format( staticMain.getString(R.string.L_CANNOT_CONNECT_TO_AUDIO_STREAM), connectedURL));
        }else{
        	// Controls and gesture handling are set up only when the project's control byte is
        	// non-zero. Each is created once and kept on later calls. Without the gesture detector
        	// the touch listener ignores all touches.
        	if( project.getControl() != 0 ){
	        	if(controlsLayer == null){
	        		controlsLayer = new ControlsLayer(this, this);
	        		controlsLayer.setVisibility(false);
	        		guiMainFrame.addView(controlsLayer.getControlsLayout());
	        	}
	        	if(gestureDetector == null ){
	                gestureDetector = new GestureDetector(this, controlsLayer);
	                gestureDetector.setOnDoubleTapListener(gestureDetectorDoubleTapListener());
	        	}
	            guiTopMenu.showMenuButton();
        	}
	        // Permission flag 256 gates the discussion overlay here and in several discussion
	        // checks below. The discussion object is created by parseProjectInfo on the control-1
	        // path.
	        if(permissions.permissionsCheck(256) == 1){
	            discussion.createLayout( this, guiMainFrame, guiTopMenu.getHeight() );
	        }
        	// Set before updateGUI, so that the status bar may now be shown.
        	isDataRetreieved = true;
        	try {
        		retrievePhotoList();
        	} catch (IOException e) {
        		e.printStackTrace();
        	}
        	Log.i("MainActivity", "Project retrieved");
        	updateGUI();
        	new UpdateControlTimer();
        }
    }
    
    /**
     * Reads the project info reply field by field. Every read moves the blob's position, so the
     * order of reads must match the server's layout exactly, and each version branch reads only
     * the fields that version sends.
     */
    private void parseProjectInfo(A3sBlob blob){
    	Log.i("MainActivity", "ParseProjectInfo");
        int Result;
        byte b;
        int count;

        if(streamID!=null&&streamID.length()>0)
        	project.setURL(String.format("a3s://%s:%d%s", host, port, streamID));
        else
        	project.setURL(String.format("a3s://%s:%d", host, port));
        
        try{
        	// The first byte is the reply's result code, and any non-zero value stops parsing with
        	// an alert.
        	Result = blob.ReadByte();
            if(Result!=0)
            {
                Log.e("MainActivity", String.format("Impossible to parse the project info. Error code: %d", Result));
                AlertAndFinishApplication(getString(R.string.L_CANNOT_READ_PROJECT_INFO));
            }
            else
            {
                b = blob.ReadByte();
                // A 0xFF marker means the server sends its version as two ints before the video,
                // audio and control bytes. Any other value is itself the video byte from an older
                // server, whose version is taken as 3.1.
                if(b == (byte)0xFF)
                {
                    serverMajor = blob.ReadInt();
                    serverMinor = blob.ReadInt();
                    project.setVideo(blob.ReadByte());
                    project.setAudio(blob.ReadByte());
                    project.setControl(blob.ReadByte());
                }
                else
                {
                    serverMajor = 3;
                    serverMinor = 1;
                    project.setVideo(b);
                    project.setAudio(blob.ReadByte());
                    project.setControl(blob.ReadByte());
                }
                if(serverMajor >= 4)
                {
                    project.setTitle(blob.StringUnpack());
                    project.setDescription(blob.StringUnpack());
                    project.setCopyright(blob.StringUnpack());
                    project.setImage(blob.ReadBinary());
                }
                else
                {
                	project.setTitle(project.getURL());
                }
                // On any version mismatch with the native client, control is turned off and a
                // warning is shown. For version 4 and later servers the warning text includes the
                // server's version.
                if(client.MajorVersion() != serverMajor || client.MinorVersion() != serverMinor)
                {
                    project.setControl(0);
                    alert.setTitle(getString(R.string.L_DIFFERENT_VERSION_CAPTION));
                    if( serverMajor < 4 )
					{
                        alertCaptionText.setText(getString(R.string.L_DIFFERENT_VERSION_TEXT_OLD));
                    }
                    else
					{
                        alertCaptionText.setText(String.format(getString(R.string.L_DIFFERENT_VERSION_TEXT), serverMajor, serverMinor));
                    }
                    alert.setButton(getString(R.string.L_CLOSE), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							alert.dismiss();
						}
					});
					alert.setCanceledOnTouchOutside(false);
					alert.show();
                }
                // userControl starts from the control byte. A value of 0 parses nothing more, 1
                // reads the navigation, toggle, permission and list sections, and any other value
                // raises an alert.
                userControl = project.getControl();
                if(project.getControl() == 0){
                	Log.d("MainActivity", "This server does not allow control (view only).");
                }else if(project.getControl()==1){
                    // The navigation mode is followed by two single-char flags that set the
                    // traffic and environment toggles.
                    navigationMode = blob.ReadChar();
                    menuLayer.ToggleTraffic(blob.ReadChar()!=0);
                    menuLayer.ToggleEnvironment(blob.ReadChar()!=0);
                    permissions.setPermissionFlags(blob.ReadShort());

                    permissions.setAdminPassword(blob.StringUnpack());
                    
                    project.setForumReadOnly(blob.ReadByte());
                    // A byte after the forum read-only flag is read and discarded to keep the
                    // position aligned.
                    blob.ReadByte();
                    // Each list that follows is an int count and then that many entries. Cameras
                    // are names; roads carry name, index, length, speed and altitude.
                    count = blob.ReadInt();
                    int i;
                    for(i=0; i < count; i++){
                    	project.addCamera(blob.StringUnpack());
                    }
                    
                    count = blob.ReadInt();
                    for(i=0; i < count; i++){
                    	// Each road is appended first and then filled through the last index, so
                    	// the server's count decides how many are added.
                    	project.addRoad();
                    	project.getRoad(project.getRoadCount()-1).setName(blob.StringUnpack());
                        project.getRoad(project.getRoadCount()-1).setIndex(blob.ReadInt());
                        project.getRoad(project.getRoadCount()-1).setLength(blob.ReadFloat());
                        project.getRoad(project.getRoadCount()-1).setSpeed(blob.ReadFloat());
                        project.getRoad(project.getRoadCount()-1).setAltitude(blob.ReadFloat());
                    }
                    // Vehicle entries, each a name and an index, are sent only by version 4 and
                    // later servers.
                    if(serverMajor >= 4)
                    {
                        count = blob.ReadInt();
                        for(i=0; i < count; i++){
                        	project.addVehicle();
                        	project.getVehicle(project.getVehicleCount()-1).setName(blob.StringUnpack());
                            project.getVehicle(project.getVehicleCount()-1).setIndex(blob.ReadInt());
                        }
                    }
                    count = blob.ReadInt();
                    for(i=0; i < count; i++){
                    	project.addFlyPath();
                    	project.getFlyPath(project.getFlyPathCount()-1).setName(blob.StringUnpack());
                    	project.getFlyPath(project.getFlyPathCount()-1).setIndex(blob.ReadInt());
                    	project.getFlyPath(project.getFlyPathCount()-1).setSpeed(blob.ReadFloat());
                    	project.getFlyPath(project.getFlyPathCount()-1).setAltitude(blob.ReadFloat());
                    }
                    count = blob.ReadInt();
                    for(i=0; i < count; i++){
                    	project.addScript(blob.StringUnpack());
                    }
                    count = blob.ReadInt();
                    for(i=0; i < count; i++){
                    	project.addScenario(blob.StringUnpack());
                    }
                    count = blob.ReadInt();
                    for(i=0; i < count; i++){
                    	project.addContext(blob.StringUnpack());
                    }
                    count = blob.ReadInt();
                    for(i=0; i < count; i++){
                    	project.addVisibility(blob.StringUnpack());
                    }
                    project.setCurrentVisibilityList(blob.ReadInt());                                        
                    // For version 4 and later servers, photo icon colours sit here, before the
                    // slide list.
                    if( serverMajor >= 4 ){
                        photoHandler.parseIconColors( blob );
                    }                    
                    
                    parseSlideList(blob);
                    // The discussion handler is created with the forum read-only flag. It then
                    // reads its own icon colours, followed by the discussion list, from the same
                    // blob.
                    discussion = new Discussion(this, project.getForumReadOnly());
                    discussion.parseIconColors(blob);
                    parseDiscussionList(blob);

                    // The project's geographic bounds, used by isGPSWithinProjectCoordinate, are
                    // the last fields and come only from version 4 and later servers.
                    if(serverMajor >= 4)
                    {
                        project.setLatitudeOrigin(blob.ReadFloat());
                        project.setLongitudeOrigin(blob.ReadFloat());
                        project.setLatitudeEnd(blob.ReadFloat());
                        project.setLongitudeEnd(blob.ReadFloat());
                    }
                }else{
                	Log.d("MainActivity", String.format("Unrecognized control mode ()%d", project.getControl()));
                    AlertAndFinishApplication(getString(R.string.L_CANNOT_READ_PROJECT_INFO));
                }
            }
        }catch(Exception e){
            // A read past the end or any other exception during parsing ends here with the same
            // cannot-read alert.
            Log.e("MainActivity", "Exception while parsing the project info.");
            AlertAndFinishApplication(getString(R.string.L_CANNOT_READ_PROJECT_INFO));
        }
        
        // Runs after the try block, so a history entry is written whatever the parse outcome.
        AddBookmarkOrHistory( Utils.FLAG_HISTORY );
    }
    
    /**
     * Skips colour records without keeping them: an int count, then three bytes per colour. For
     * example, a count of 4 consumes 12 further bytes.
     */
    public static void slideParseIconColors( A3sBlob blob ) throws IOException{
        int nbIconColors, i;

        nbIconColors = blob.ReadInt();
        for (i = 0; i < nbIconColors; i++){
        	blob.ReadByte();
        	blob.ReadByte();
        	blob.ReadByte();
        }
    }

    /**
     * Replaces rather than appends: the slides are cleared, then the count-prefixed names are
     * added.
     */
    public static void parseSlideList(A3sBlob blob) throws IOException{
        int i,count;
        
        project.clearSlides();
        count = blob.ReadInt();
        for(i=0; i < count; i++){
        	project.addSlide(blob.StringUnpack());
        }
    }
    
    /**
     * The retrieve helpers share one pattern: request a reply, skip its leading result byte, parse
     * the rest, then destroy the blob. A null reply clears the matching project data instead.
     */
    public static void retrieveSlideList() throws IOException{
        A3sBlob responseBlob = new A3sBlob(new byte[0]);

        responseBlob.buffer = utils.execute( client, Utils.UCW_COMMAND_SLIDE, Utils.UCW_COMMAND_GET_SLIDE_LIST );
        if ( responseBlob.buffer == null ){
            Log.e("MainActivity", "[retrieveSlideSelection] Impossible to retrieve the slide list.");
            project.clearSlides();
        }else{
            responseBlob.ReadByte(); // skip code
            parseSlideList(responseBlob);
            responseBlob.destroy();
        }
    }
    
    /**
     * Reads a fixed sequence: three bytes, a float, three bytes, two floats, an int, then a flag
     * byte. A string follows only when the flag is 1. Nothing is kept; the reads only advance the
     * position.
     */
    public static void parseSlideInfo(A3sBlob blob) throws IOException{
        // The slide parameters are read and discarded.
        blob.ReadByte();
        blob.ReadByte();
        blob.ReadByte();

        blob.ReadFloat();

        blob.ReadByte();
        blob.ReadByte();
        blob.ReadByte();

        blob.ReadFloat();

        blob.ReadFloat();

        blob.ReadInt();

        if(blob.ReadByte() == 1)
        	blob.StringUnpack();
    }
    
    /**
     * Requests the slide info, but parses it only when editingSlide is negative, and then from the
     * reply's first byte.
     */
    public static void retrieveSlideInfo() throws IOException{
        A3sBlob responseBlob = new A3sBlob(new byte[0]);
        
        responseBlob.buffer = utils.execute( client, Utils.UCW_COMMAND_SLIDE, Utils.UCW_COMMAND_GET_SLIDE_INFO );
        if ( responseBlob.buffer == null ){
                Log.e("MainActivity", "Impossible to retrieve the slide selection.");
        } else {
            if ( editingSlide < 0 )
            	parseSlideInfo( responseBlob );
        }
    }
    
    /**
     * Only the selected index is used. A value of 0 or more sets viewingSlide to 1, and a negative
     * value clears it. The strings and bytes after the index are read and dropped.
     */
    public static void parseSlideSelection(A3sBlob blob) throws IOException{
    	int selected;
    	selected = blob.ReadInt();
    	blob.StringUnpack();
    	blob.ReadByte();
        blob.ReadByte();
        blob.ReadByte();
    	blob.StringUnpack();
    	blob.ReadByte();
    	
    	if( selected >= 0 ){
        	viewingSlide = 1;
        }else{
        	viewingSlide = 0;
        }
    	updateGUI();
    }
    
    public static void retrieveSlideSelection() throws IOException{
        A3sBlob responseBlob = new A3sBlob(new byte[0]);
        
        responseBlob.buffer = utils.execute( client, Utils.UCW_COMMAND_SLIDE, Utils.UCW_COMMAND_GET_SLIDE_SELECTION );
        if ( responseBlob.buffer == null ){
                Log.e("MainActivity", "[retrieveSlideSelection]Impossible to retrieve the slide selection.");
        }else{
            responseBlob.ReadByte(); // skip code
            parseSlideSelection(responseBlob);
            responseBlob.destroy();
        }
    }
    
    /**
     * Both slide flags are cleared locally before the server is told, and then the GUI is
     * refreshed.
     */
    public static void slideUnselect() throws IOException{
    	editingSlide = 0;
    	viewingSlide = 0;
        utils.inform( client, Utils.UCW_COMMAND_SLIDE, Utils.UCW_COMMAND_UNSELECT );
        updateGUI();
    }
    
    /**
     * The count is stored first, then one discussion is appended and filled for each index j. Each
     * entry is an id, a point id, a name and an area byte.
     */
    public static void parseDiscussionList(A3sBlob blob) throws IOException{
        project.setDiscussionCount(blob.ReadInt());
        int j;
        for(j = 0; j < project.getDiscussionCount();j++){
        	project.addDiscussion();
        	project.getDiscussion(j).setId(blob.ReadInt());
        	project.getDiscussion(j).setPointId(blob.ReadInt());
        	project.getDiscussion(j).setName(blob.StringUnpack());
        	project.getDiscussion(j).setArea( blob.ReadByte());
        }
    }
    
    public static void retrieveDiscussionList() throws IOException{
        A3sBlob responseBlob = new A3sBlob(new byte[0]);
        
        responseBlob.buffer = utils.execute( client, Utils.UCW_COMMAND_FORUM, Utils.UCW_COMMAND_GET_DISCUSSION_LIST );
        if ( responseBlob.buffer == null ){
                Log.e("MainActivity", "[retrieveSlideSelection]Impossible to retrieve the discussion list.");
                project.setDiscussionCount(0);
        }else{
            responseBlob.ReadByte(); // skip code
            parseDiscussionList(responseBlob);
            responseBlob.destroy();
        }
    }
    
    /**
     * Each photo is an id, a name, a password string and three colour bytes packed into an opaque
     * ARGB int.
     */
    public static void parsePhotoList(A3sBlob blob) throws IOException{
    	int i;
    	project.setPhotoCount(blob.ReadInt()); 
    	int color;
        
        for(i = 0; i < project.getPhotoCount();i++){
        	project.addPhoto();
        	project.getPhoto(i).setId(blob.ReadInt());
        	project.getPhoto(i).setName(blob.StringUnpack());
        	project.getPhoto(i).setPass(blob.StringUnpack());
        	// The masks drop the sign extension of bytes read as negative. For example, bytes
        	// 0x10, 0x20, 0x30 give 0xFF302010.
        	color = (0xff & blob.ReadByte() ) | (0xff00 & (blob.ReadByte()<<8 )) | (0xff0000 & (blob.ReadByte()<<16 )) | (0xff000000);
        	project.getPhoto(i).setColor(color);
        }
    }
    
    public static void retrievePhotoList() throws IOException{
        A3sBlob responseBlob = new A3sBlob(new byte[0]);
        
        responseBlob.buffer = utils.execute( client, Utils.UCW_COMMAND_PHOTO, Utils.UCW_COMMAND_GET_PHOTO_LIST );
        if ( responseBlob.buffer == null ){
                Log.e("MainActivity", "[retrieveSlideSelection]Impossible to retrieve the Photo list.");
                project.setPhotoCount(0);
        }else{
            responseBlob.ReadByte(); // skip code
            parsePhotoList(responseBlob);
            responseBlob.destroy();
        }
    }
    
    /*************************************************************
    * Data call back
    **************************************************************/
    public static void dataCallback(A3sBlob blob){
        // Handles a batch of server notifications. Each code byte is followed by its own payload,
        // and the matching case must read all of it so that the next code lines up. A code with no
        // case uses only its own byte. An exception ends the batch, and updateHELP runs after it
        // in every case.
        Log.i("MainActivity", "[dataCallback]");
        
        byte code;
        try{
            // Loops until the blob is used up, so one call can apply several notifications in
            // order.
            while(blob.GetRemaining() > 0){
            code = blob.ReadByte();
                switch(code){
                // Control codes replace userControl. Wait control carries a length in seconds and
                // restarts the countdown, which updategui turns into remaining time.
                case Utils.UCW_NOTIFY_CONTROL_NONE: case Utils.UCW_NOTIFY_CONTROL_SINGLE_NOCONTROL: case Utils.UCW_NOTIFY_CONTROL_SINGLE_WAITCONTROL: case Utils.UCW_NOTIFY_CONTROL_SINGLE_CANCONTROL: case Utils.UCW_NOTIFY_CONTROL_ALL:
                    userControl = code;
                    if(userControl == Utils.UCW_NOTIFY_CONTROL_SINGLE_WAITCONTROL){
                        controlLength = blob.ReadInt();
                        controlFrom = System.currentTimeMillis();
                    }else if(userControl == Utils.UCW_NOTIFY_CONTROL_SINGLE_HASCONTROL){
                        controlLength = blob.ReadInt();
                        controlFrom = System.currentTimeMillis();

                    }else if(userControl == Utils.UCW_NOTIFY_CONTROL_SINGLE_NOCONTROL){
                        if (viewingSlide > 0){
                            slideUnselect();
                        }
                        // Losing control also ends any slide view and any discussion placement
                        // still waiting for a tap, and closes open menu dialogs on the main
                        // thread.
                        if (creatingDiscussion == Utils.FORUM_CREATION_DISCUSSION_START || creatingDiscussion == Utils.FORUM_CREATION_AREA_START){
                        	creatingDiscussion = 0;
                        }
                    	handler.post(new Runnable() {
							@Override
							public void run() {
		                        try {
									menuLayer.CloseDialogs();
			                        menuLayer.dismissList();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						});
                    }
                    updateGUI();
                    Log.i("NativeA3sClient", "Received data for Control Notification");
                    break;
                case Utils.UCW_NOTIFY_NAVIGATION_FREE: case Utils.UCW_NOTIFY_NAVIGATION_TRAVEL: case Utils.UCW_NOTIFY_NAVIGATION_FLY: case Utils.UCW_NOTIFY_NAVIGATION_DRIVE: case Utils.UCW_NOTIFY_NAVIGATION_WALK: case Utils.UCW_NOTIFY_NAVIGATION_SCRIPT:
                	navigationMode = code;
                	updateGUI();
                	Log.i("NativeA3sClient", "Received data for Navigation Changes");
                	break;
                // The read-only byte is stored in the project and passed to the discussion handler
                // when one exists.
                case Utils.UCW_NOTIFY_FORUM_READ_ONLY:
                	//forumEven Read Only
                	byte readonly = blob.ReadByte();
                    project.setForumReadOnly(readonly);
                    if( discussion != null ){
                        discussion.changeReadOnly( readonly );
                    }
					break;
                // A list change fetches the whole slide list again, which replaces the current
                // one.
                case Utils.UCW_NOTIFY_SLIDE_LIST_CHANGED:
                	//slideSetCurrentListIdx
                    retrieveSlideList();
					break;
                // The slide selection is fetched only when permission flag 128 is set.
                case Utils.UCW_NOTIFY_SLIDE_SELECTION_CHANGED:
                	// slideChangeSelection
                    if ( permissions.permissionsCheck(128) == 1 ){
                    	retrieveSlideSelection();
                        updateGUI();
                    }
					break;
                // The environment and traffic toggles change views, so they are posted to the main
                // thread.
                case Utils.UCW_NOTIFY_ENVIRONMENT_STARTED:
                	handler.post(new Runnable() {
						@Override
						public void run() {
							menuLayer.ToggleEnvironment(true);
						}
					});
					break;
                case Utils.UCW_NOTIFY_ENVIRONMENT_STOPPED:
                	handler.post(new Runnable() {
						@Override
						public void run() {
							menuLayer.ToggleEnvironment(false);
						}
					});
                    break;
                case Utils.UCW_NOTIFY_TRAFFIC_STARTED:
                	handler.post(new Runnable() {
						@Override
						public void run() {
							menuLayer.ToggleTraffic(true);
						}
					});
                    break;
                case Utils.UCW_NOTIFY_TRAFFIC_STOPPED:
                	handler.post(new Runnable() {
						@Override
						public void run() {
							menuLayer.ToggleTraffic(false);
						}
					});
                    break;
                // Only the index of the current visibility list is updated.
                case Utils.UCW_NOTIFY_VISIBILITY_CHANGED:
                	//permSetCurrentPermListIdx
                	project.setCurrentVisibilityList(blob.ReadInt());
					break;
                // A selected discussion is shown only when no slide or discussion mode is active
                // and permission flag 256 is set. Otherwise selectDiscussion is still called with
                // display off, which reads the payload and keeps the blob aligned.
                case Utils.UCW_NOTIFY_SELECT_DISCUSSION:
                	//forumChangeSelection
                    if(editingSlide == 0 && viewingSlide == 0 && permissions.permissionsCheck(256) == 1 && creatingDiscussion == 0 && viewingDiscussion == 0){
                        if( discussion.selectDiscussion( blob, true ) > 0 ){
                        	viewingDiscussion = 1;
                            updateGUI();
                        }
                    }else{
                        discussion.selectDiscussion( blob, false );
                    }
                    break;
                // Same rule, except that display needs viewingDiscussion to be 1. The display-off
                // branch still consumes the payload.
                case Utils.UCW_NOTIFY_GET_DISCUSSION: case Utils.UCW_NOTIFY_GET_DISCUSSION_AREA: case Utils.UCW_NOTIFY_ADD_SUBDISCUSSION:
                    if(editingSlide == 0 && viewingSlide == 0 && permissions.permissionsCheck(256) == 1 && creatingDiscussion == 0 && viewingDiscussion == 1){

                        if(code == Utils.UCW_NOTIFY_GET_DISCUSSION_AREA)
                            discussion.discussionDisplayArea( blob, true );
                        else
                        	discussion.discussionDisplay(blob, true);
                    }else{
                        if(code == Utils.UCW_NOTIFY_GET_DISCUSSION_AREA)
                            discussion.discussionDisplayArea( blob, false );
                        else
                            discussion.discussionDisplay( blob, false);
                    }
                    break;
                // The list is fetched again only while listingDiscussion is 0.
                case Utils.UCW_NOTIFY_DISCUSSION_LIST_CHANGED:
                	// Notify discussion list change
                    if ((listingDiscussion == 0)) {
                        retrieveDiscussionList();
                    }
                    break;
                // Reads no payload. An alert is shown only when no mode is active, permission flag
                // 256 is set and a menu dialog is open.
                case Utils.UCW_NOTIFY_NO_SELECT_DISCUSSION:
                	//forumNoDiscussionSelected
                    if(editingSlide == 0 && viewingSlide == 0 && creatingDiscussion == 0 && viewingDiscussion == 0 && permissions.permissionsCheck(256) == 1){
                        if(menuLayer.isDialogShowing()){
                        	handler.post(new Runnable() {
								@Override
								public void run() {
			                        final TextView discussionAlertCaptionText;
			                        discussionAlertCaptionText = new TextView(staticMain);
			                        discussionAlertCaptionText.setText(staticMain.getString(R.string.L_DISCUSSION_RETRIEVE_DISCUSSION_ERROR));
			                        LinearLayout.LayoutParams DiscussionAlertTextLayout = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
			                        DiscussionAlertTextLayout.gravity = Gravity.TOP;
			                        discussionAlertCaptionText.setLayoutParams( DiscussionAlertTextLayout);
			                        discussionAlertCaptionText.setTextAppearance( staticMain, android.R.style.TextAppearance_Large );
			                        discussionAlertCaptionText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
			                        
									AlertDialog alert;
									alert = new AlertDialog.Builder(staticMain).setView(discussionAlertCaptionText).create();
			                        alert.setTitle(staticMain.getString(R.string.L_DISCUSSION_SELECT_DISCUSSION));
			                        alert.setButton(staticMain.getString(R.string.L_OK),new DialogInterface.OnClickListener() {
			                            public void onClick(DialogInterface dialog, int which) {
			                            	dialog.dismiss();
			                            }
			                        });
			                        alert.setCanceledOnTouchOutside(false);
			                        alert.show();
								}
                        	});
                        }
                    }
                    break;
                case Utils.UCW_NOTIFY_ADD_INFO_MSG:
                    InfoMsgManager.addNewMessage( (MainActivity) staticMain, blob );
                    break;
                // This code carries a single flag byte, which is read and ignored.
                case 0x21:
                	// New photo available; the flag is skipped
                	blob.ReadByte();
                	break;
                // Select and get both read a photo record. A positive result builds a photo frame
                // and adds it to the main frame.
                case Utils.UCW_NOTIFY_SELECT_PHOTO: case Utils.UCW_NOTIFY_GET_PHOTO:
                	// A photo selected on the view or from the list
                	if( (code == Utils.UCW_NOTIFY_SELECT_PHOTO ? photoHandler.selectPhoto( blob, true ) : photoHandler.getPhotoFromList( blob, true )) > 0 ){
                		photoHandler.createPhotoFrame();
                		photoHandler.setPhotoFrame( guiMainFrame );
                	}
                	break;
                case Utils.UCW_NOTIFY_PHOTO_LIST_CHANGED:
                	retrievePhotoList();
                	break;
                default:
                	break;
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    	updateHELP();
    }
    
    /**
     * Passes the current mode flags to the help layer on the main thread. It does nothing until
     * the help layer exists.
     */
    public static void updateHELP(){
    	handler.post(new Runnable() {
			@Override
			public void run() {
	    		if(helpLayer != null)
	            	helpLayer.updateHelp( userControl, navigationMode, viewingDiscussion, creatingDiscussion, viewingSlide );
	        }
		});
    }
    
    public static void updateHelpBalloon(){
    	handler.post(new Runnable() {
			@Override
			public void run() {
		    	if(helpLayer != null)
		    		helpLayer.updateBalloons();
			}
		});
    }
    
    /**
     * The help layer stays hidden while the menu is open, but its content is refreshed either way.
     */
    public void showHelp(){
    	if(helpLayer!=null&&menuLayer!=null){
	    	if(menuLayer.isMenuShowing()){
				helpLayer.setVisibility(false);
			}else{
				helpLayer.setVisibility(true);
			}
	    	helpLayer.updateHelp( userControl, navigationMode, viewingDiscussion, creatingDiscussion, viewingSlide );
    	}
    }
    
    public void hideHelp(){
    	if(guiTopMenu!=null && helpLayer!=null){
			guiTopMenu.setMenuButtonsCheck(false);
    		helpLayer.setVisibility(false);
    	}
    }
    public static int getUserControl(){
    	return userControl;
    }
    public int getNavigationMode(){
    	return navigationMode;
    }
    public int getCreatingDiscussion(){
    	return creatingDiscussion;
    }
    public int getViewingDiscussion(){
    	return viewingDiscussion;
    }
    /**
     * The mode is set locally before the server is told, so updateGUI shows it at once. A later
     * navigation notification can overwrite it.
     */
    public void ChangeNavigationMode(byte newMode){
    	navigationMode = newMode;
    	try {
			utils.inform(client, Utils.UCW_COMMAND_MAIN, newMode);
		} catch (IOException e) {
			e.printStackTrace();
		}
    	updateGUI();
    }
    public void changeCreatingDiscussion( int newValue ){
    	creatingDiscussion = newValue;
    	updateGUI();
    }
    public void changeViewingDiscussion( int newValue ){
    	viewingDiscussion = newValue;
    	updateGUI();
    }
    public void changeEditingSlide( int newValue ){
    	editingSlide = newValue;
    	updateGUI();
    }
    public void changeViewingSlide( int newValue ){
    	viewingSlide = newValue;
    	updateGUI();
    }
    /**
     * Only sends the request. userControl changes when the server replies through dataCallback.
     */
    public void ChangeUserControl(byte newControl){
        try {
			utils.inform(client, Utils.UCW_COMMAND_MAIN, newControl);
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * True when no configure option has anything to act on. That means no permission 512, no
     * contexts, visibility lists or scenarios usable under permissions 64, 1024 and 32, and an
     * empty admin password. updategui then leaves out the configure button.
     */
    public static boolean CannotConfigure(){
        return (permissions.permissionsCheck(512) != 1 && (permissions.permissionsCheck(64) != 1 || project.getContextCount() <= 0) && 
        		(permissions.permissionsCheck(1024) != 1 || project.getVisibilityListCount() <= 0) && 
        		(permissions.permissionsCheck(32) != 1 || project.getScenariiCount() <= 0) && "".equals(permissions.getAdminPassword()));
    }
    
    /**
     * True when neither permission 256 nor permission 128 is set, which removes the participate
     * button.
     */
    public static boolean CannotParticipate(){
        return (permissions.permissionsCheck(256) != 1 && permissions.permissionsCheck(128) != 1);
    }

    /**
     * True while free navigation is combined with an active discussion or slide mode. The
     * controls, and the participate, navigate and configure buttons, are hidden then.
     */
    public static boolean UsingParticipateOptions(){
        return ((navigationMode == Utils.UCW_NOTIFY_NAVIGATION_FREE) && (creatingDiscussion > 0 || viewingDiscussion > 0 || editingSlide > 0 || viewingSlide > 0));
    }

    /**
     * True when navigation has nothing to offer: there are no cameras, and each of flags 1, 2, 4
     * and 16 is either unset or has no roads, fly paths or scripts to go with it. Flag 8 is
     * checked alone, with no list.
     */
    public static boolean CannotNavigate(){
        return (project.getCameraCount() <= 0 && (permissions.permissionsCheck(1) != 1 || project.getRoadCount() <= 0) && (permissions.permissionsCheck(2) != 1 || project.getFlyPathCount() <= 0) && (permissions.permissionsCheck(4) != 1 || project.getRoadCount() <= 0) && permissions.permissionsCheck(8) != 1 && (permissions.permissionsCheck(16) != 1 || project.getScriptCount() <= 0));
    }

	/**
	 * Can be called from any thread. The mode fix-up runs on the caller, and the view work is
	 * posted to the main thread.
	 */
	public static void updateGUI()
	{
		// Only the inner if depends on this one. The handler post below runs on every call.
		if( discussion != null && permissions.permissionsCheck(256) == 1 )
			if( discussion.getDiscussionMode() == Discussion.FORUM_STATUS_FREE )
               viewingDiscussion = 0;
               
               handler.post(new Runnable() {
                            @Override
                            public void run() {
                               // The help layer needs the frame's height, so it is built on the
                               // first update after layout has given the frame a non-zero height,
                               // and kept from then on.
                               if(helpLayer ==null&&guiMainFrame.getHeight()>0)
                               {
                               helpLayer = new HelpLayer((MainActivity) staticMain, staticMain, guiMainFrame.getHeight() );
                                           guiMainFrame.addView( helpLayer.createLayout() );
                               helpLayer.setVisibility( false );
                               }
                               updategui();
                            }
               });
       }
       
       /**
        * Picks the status text, the controls' visibility and the menu buttons from userControl,
        * navigationMode and the mode flags. It changes views, so it runs from the handler.
        */
       private static void updategui() {
        String menuMessage = null;

        if(userControl == Utils.UCW_NOTIFY_CONTROL_NONE){
            setStatusText(staticMain.getString(R.string.L_VIEW_ONLY));
            
            if(controlsLayer!=null)
            	controlsLayer.setVisibility(false);
            if(helpLayer!=null)
            	helpLayer.setVisibility(false);
        }else{
            if( userControl == Utils.UCW_NOTIFY_CONTROL_SINGLE_NOCONTROL ){
            	menuMessage = staticMain.getString(R.string.L_NO_CONTROL);
            }else if( userControl == Utils.UCW_NOTIFY_CONTROL_SINGLE_WAITCONTROL ){
            	// The cast applies before the division, so the elapsed milliseconds are cast to
            	// int and then divided. For example, controlLength 60 with 15500 ms elapsed gives
            	// 60 - 15 = 45 seconds.
            	menuMessage = String.format( staticMain.getString(R.string.L_WAIT_TIME_BEFORE_CONTROL), controlLength - (int) (System.currentTimeMillis()-controlFrom)/1000);
            }else{
            	float length = controlLength - (int) (System.currentTimeMillis()-controlFrom)/1000;
            	if( navigationMode == Utils.UCW_NOTIFY_NAVIGATION_FREE ){
            		if( creatingDiscussion == Utils.FORUM_CREATION_DISCUSSION_START || creatingDiscussion == Utils.FORUM_CREATION_AREA_START){
            				// Keeps an invalid-position message that is already on screen instead
            				// of replacing it with the normal prompt.
            				if(guiStatusText.getText().equals(staticMain.getString(R.string.L_DISCUSSION_CLICK_TO_CREATE_INVALID)))
            					menuMessage = staticMain.getString(R.string.L_DISCUSSION_CLICK_TO_CREATE_INVALID);
            				else
            					menuMessage = staticMain.getString(R.string.L_DISCUSSION_CLICK_TO_CREATE);
            		}else{
            			if( editingSlide > 0 ){
            				menuMessage = staticMain.getString(R.string.L_EDITING_SLIDE);
            			}else{
            					menuMessage = String.format(staticMain.getString(R.string.L_CONTROL_REMAINING_TIME_FREE), (int) length);
            			}
            		}
            	}else if( navigationMode == Utils.UCW_NOTIFY_NAVIGATION_TRAVEL ){
            			menuMessage = String.format (staticMain.getString(R.string.L_TRAVEL_IN_PROGRESS)+" "+staticMain.getString(R.string.L_CONTROL_REMAINING_TIME), (int) length);
            	}else if( navigationMode == Utils.UCW_NOTIFY_NAVIGATION_FLY ){
            			menuMessage = String.format (staticMain.getString(R.string.L_FLY_IN_PROGRESS)+" "+staticMain.getString(R.string.L_CONTROL_REMAINING_TIME), (int) length);
            	}else if( navigationMode == Utils.UCW_NOTIFY_NAVIGATION_DRIVE ){
            			menuMessage = String.format (staticMain.getString(R.string.L_DRIVING_IN_PROGRESS)+" "+staticMain.getString(R.string.L_CONTROL_REMAINING_TIME), (int) length);
            	}else if( navigationMode == Utils.UCW_NOTIFY_NAVIGATION_WALK ){
            			menuMessage = String.format (staticMain.getString(R.string.L_WALKING_IN_PROGRESS)+" "+staticMain.getString(R.string.L_CONTROL_REMAINING_TIME), (int) length);
            	}else if( navigationMode == Utils.UCW_NOTIFY_NAVIGATION_SCRIPT ){
            		menuMessage = String.format (staticMain.getString(R.string.L_SCRIPT_EXECUTION_IN_PROGRESS)+" "+staticMain.getString(R.string.L_CONTROL_REMAINING_TIME), (int) length);
                }
            	
            	// When the countdown reaches 1 second, the held buttons are released and stopped
            	// so that movement does not run past the control period.
            	if( (int)length == 1 )
               		StopNavigationButtons();
            }
            if(menuMessage!=null){
            	setStatusText(menuMessage);
            }
            else{
            	setStatusText("");
            }
            
            boolean isSimpleHelp = false;
            if ( helpLayer != null )
            	isSimpleHelp =  helpLayer.isSimpleShowing();
            
            // controlsLayer is used here for every state except view-only, so it must already
            // exist. retrieve_project creates it when the project allows control.
            controlsLayer.setVisibility(  (userControl == Utils.UCW_NOTIFY_CONTROL_SINGLE_HASCONTROL && navigationMode != Utils.UCW_NOTIFY_NAVIGATION_SCRIPT && !UsingParticipateOptions() && menuLayer.isMenuShowing() != true && menuLayer.isItemListShowing() != true && isSimpleHelp != true) );
            if ( controlsLayer.Visible() )
            	controlsLayer.setLeftControlVisibility( ( navigationMode == Utils.UCW_NOTIFY_NAVIGATION_DRIVE) );
            
            // Bit flags of the menu buttons to show
            int visibleButtons = 0;
            // Each condition adds one MenuLayer button flag. For example, holding control in free
            // navigation with every option available gives lose control plus participate, navigate
            // and configure.
            if ( userControl == Utils.UCW_NOTIFY_CONTROL_SINGLE_NOCONTROL )
               	visibleButtons |= MenuLayer.MENU_TAKE_CONTROL_ID;
            if ( userControl == Utils.UCW_NOTIFY_CONTROL_SINGLE_HASCONTROL )
            	visibleButtons |= MenuLayer.MENU_LOSE_CONTROL_ID;
            if ( userControl == Utils.UCW_NOTIFY_CONTROL_SINGLE_HASCONTROL && navigationMode == Utils.UCW_NOTIFY_NAVIGATION_FREE && !CannotParticipate() && !UsingParticipateOptions() )
            	visibleButtons |= MenuLayer.MENU_SELECT_PARTICIPATE_ID;
            if ( userControl == Utils.UCW_NOTIFY_CONTROL_SINGLE_HASCONTROL && navigationMode == Utils.UCW_NOTIFY_NAVIGATION_FREE && !CannotNavigate() && !UsingParticipateOptions() )
            	visibleButtons |= MenuLayer.MENU_SELECT_NAVIGATE_ID;
            if ( userControl == Utils.UCW_NOTIFY_CONTROL_SINGLE_HASCONTROL && navigationMode == Utils.UCW_NOTIFY_NAVIGATION_FREE && !CannotConfigure() && !UsingParticipateOptions() )
            	visibleButtons |= MenuLayer.MENU_SELECT_CONFIGURE_ID;
            if ( userControl == Utils.UCW_NOTIFY_CONTROL_SINGLE_HASCONTROL && navigationMode != Utils.UCW_NOTIFY_NAVIGATION_FREE && !UsingParticipateOptions() )
                visibleButtons |= MenuLayer.MENU_NAVIGATION_FREE_ID;
            if ( userControl == Utils.UCW_NOTIFY_CONTROL_SINGLE_HASCONTROL && navigationMode == Utils.UCW_NOTIFY_NAVIGATION_FREE && (creatingDiscussion == Utils.FORUM_CREATION_DISCUSSION_START || creatingDiscussion == Utils.FORUM_CREATION_AREA_START || viewingSlide == 1) )
				visibleButtons |= MenuLayer.MENU_CANCEL_ID;
            
            menuLayer.setVisibleButtons(visibleButtons);
        }
    }
	
	/**
	 * The bounds are inclusive on every side and use the native client's current video limits, in
	 * server coordinates.
	 */
	private boolean IsInsideVideo(int X, int Y){
	   return X >= 0 && Y >= 0 && X <= client.GetVideoLimitWidth() && Y <= client.GetVideoLimitHeight();
	}
	
	/**
	 * Lets each on-screen controller claim the touch and update its zone, then returns how many
	 * controllers are held down, from 0 to 2.
	 */
	private int ClickDownButton(MotionEvent event){
	       int down = 0;
	       // The frame's top plus the controls layout's top turns event Y into the controls
	       // layout's own coordinates.
	       int buttonOffset = guiMainFrame.getTop() + controlsLayer.getControlsLayout().getTop();
	       
	       if(controlsLayer.leftController( navigationMode ).buttonHit(event, buttonOffset ))
	               controlsLayer.FindLeftControlCurrentZone( event, buttonOffset, this, navigationMode );
	       if(controlsLayer.rightController().buttonHit(event, buttonOffset ))
	               controlsLayer.FindRightControlCurrentZone( event, buttonOffset, this);
	       if(controlsLayer.leftController( navigationMode ).isDown())
	               down++;
	       if(controlsLayer.rightController().isDown())
	               down++;
	       return down;
	 }
	 
	 /**
	  * Sends a left-button press at the stored server coordinates only when they fall inside the
	  * video, and then marks the mouse as down.
	  */
	 private void ClickDownVideo(){
	               if(IsInsideVideo(touchX, touchY)){
	                  try {
	                       utils.informXY(client, Utils.UCW_COMMAND_MAIN, Utils.UCW_COMMAND_MOUSE_LEFT_DOWN, (short)touchX, (short)touchY);
	                  } catch (IOException e) {
                          e.printStackTrace();
                   }
	                  mouseDown = true;
	               }
	 }
	 
	 /**
	  * Returns true while the button's pointer still counts as inside. A pointer index outside the
	  * event's pointers also returns true. If the pointer has moved out, the button is released
	  * and the result is the negation of buttonUp.
	  */
	 private boolean CheckMouseInButton(ImageViewButton button, MotionEvent event){
	       int index = button.getPointerID();
	 
	       if(index < 0 || index >= event.getPointerCount()){
	               return true;
	       }
	       int x = (int)event.getX(index);
	       int y = (int)event.getY(index);
	       
	       if(button.isMouseOut(x, y))
	               return !button.buttonUp(event);   
	       return true;
	 }
	 
	 /**
	  * Fingers beyond those held by controllers are treated as a video press. For example, two
	  * pointers with one on the left controller leave 1, so ClickDownVideo runs.
	  */
	 private void MouseDown(MotionEvent event){
	       int down = 0;
	       mouseDown = false;
	       down = ClickDownButton(event);
	       
	       if(event.getPointerCount() - down > 0 )  ClickDownVideo();
	 }
	 
	 /**
	  * Resets both controllers' zones. Then, if any of the first three entries of the current
	  * action array is 0 or more, it sends one stop command carrying that array.
	  */
	 public static void StopNavigationButtons(){
	       if(controlsLayer!=null){
	               controlsLayer.leftController( navigationMode ).buttonUp(null); //Just reset currZone.
	               controlsLayer.rightController().buttonUp(null); // Same, just reset currZone.
	 
	               byte[] actions = controlsLayer.getCurrentActionsArray();
	 
	               if ( actions[0] >= 0  || actions[1] >= 0 || actions[2] >= 0 )
						try {
							utils.informBytes(client, Utils.UCW_COMMAND_MAIN, Utils.UCW_COMMAND_STOP_COMMAND, actions);
						} catch (IOException e) {
							e.printStackTrace();
						}
	       }
	 }
	 
	 /**
	  * Controllers take their releases first. A mouse-up is sent only when some pointer is left
	  * over for the video.
	  */
	 public void MouseUp(MotionEvent event){
	       int down = 0;
	       
	       if(controlsLayer.leftController( navigationMode ).buttonUp(event))
	    	   controlsLayer.FindLeftControlCurrentZone( event, guiTopMenu.getHeight(), this, navigationMode );
	       if(controlsLayer.rightController().buttonUp(event))
	    	   controlsLayer.FindRightControlCurrentZone( event, guiTopMenu.getHeight(), this);
	       if(controlsLayer.leftController( navigationMode ).isDown())
	               down++;
	       if(controlsLayer.rightController().isDown())
	               down++;
	 
	       if(event != null && event.getPointerCount() - down > 0 ){
	               try {
	                       utils.informXY(client, Utils.UCW_COMMAND_MAIN, Utils.UCW_COMMAND_MOUSE_LEFT_UP, (short)touchX, (short)touchY);
	               } catch (IOException e) {
	                       e.printStackTrace();
	               }
	               mouseDown = false;
	       }
	 
	 }
	 
	 /**
	  * Drags are sent only outside discussion modes, after a video press, and while no controller
	  * is held down.
	  */
	 public void MouseMove(MotionEvent event){
	               Log.i("MainActivity", "MouseMove X: " + Integer.toString(touchX) + " - Y: " + Integer.toString(touchY));
	       
	               if(creatingDiscussion == 0 && viewingDiscussion == 0){
	                      // Without an earlier video press, no move is sent, so a drag that begins
	                      // on a controller does not move the mouse.
	                      if(mouseDown && !controlsLayer.leftController( navigationMode ).isDown() && !controlsLayer.rightController().isDown()){
	                              try {
	                                      utils.informXY(client, Utils.UCW_COMMAND_MAIN, Utils.UCW_COMMAND_MOUSE_MOVE, (short)touchX, (short)touchY);
	                              } catch (IOException e) {
	                                      e.printStackTrace();
	                              }
	                      }
	       
	                      if(controlsLayer.leftController( navigationMode ).isDown()){
	                              if(CheckMouseInButton(controlsLayer.leftController( navigationMode ), event))
	                                      controlsLayer.FindLeftControlCurrentZone( event, guiTopMenu.getHeight(), this, navigationMode );
	                              else{
	                              	// A finger that slides off a controller still updates the
	                              	// zone, and it also starts a video press at the stored
	                              	// coordinates.
	                              	controlsLayer.FindLeftControlCurrentZone( event, guiTopMenu.getHeight(), this, navigationMode );
	                                      ClickDownVideo();
	                              }
	                      }
	                      if(controlsLayer.rightController().isDown()){
	                              if(CheckMouseInButton(controlsLayer.rightController(), event))
	                                      controlsLayer.FindRightControlCurrentZone( event, guiTopMenu.getHeight(), this);
	                              else{
	                            	  controlsLayer.FindRightControlCurrentZone( event, guiTopMenu.getHeight(), this);
	                                      ClickDownVideo();
	                              }
	                      }
	              }
	 }
	    
	    /**
	     * Handles double taps that land off both controllers. In free navigation, a tap inside the
	     * video asks the server to jump there, unless a discussion is being placed. In other modes
	     * it flips movemode, sending spin when it is 0 and look when it is 1. Returning true makes
	     * the touch listener skip its own handling of that event.
	     */
	    private GestureDetector.OnDoubleTapListener gestureDetectorDoubleTapListener(){
			return new GestureDetector.OnDoubleTapListener(){

				@Override
				public boolean onSingleTapConfirmed(MotionEvent e) {
					return false;
				}

				@Override
				public boolean onDoubleTap(MotionEvent e) {
					boolean ret = false;
					int down = 0;
					
					if(!controlsLayer.leftController( navigationMode ).isMouseOut((int)e.getX(), (int)e.getY()))
						down ++;
					if(!controlsLayer.rightController().isMouseOut((int)e.getX(), (int)e.getY()))
						down ++;
					
					if( down == 0 ){
				    	if( navigationMode == Utils.UCW_NOTIFY_NAVIGATION_FREE ){
					           touchX = client.ConvertToServerCoordinateX( (int)e.getX() );
					           touchY = client.ConvertToServerCoordinateY( (int)e.getY() );
					           
					           if( IsInsideVideo( touchX, touchY ) && creatingDiscussion == 0 ){
					        	   try {
										utils.informXY(client, Utils.UCW_COMMAND_MAIN, Utils.UCW_COMMAND_JUMP, (short)touchX, (short)touchY );
							       } catch (IOException g) {
										g.printStackTrace();
									}
					           }
				        }else{
							if( movemode == 0){
								try {
									utils.inform(client, Utils.UCW_COMMAND_MAIN, Utils.UCW_COMMAND_MOVEMODE_SPIN);
								} catch (IOException g) {
									g.printStackTrace();
								}
								movemode = 1;
							}else{
								try {
									utils.inform(client, Utils.UCW_COMMAND_MAIN, Utils.UCW_COMMAND_MOVEMODE_LOOK);
								} catch (IOException g) {
									g.printStackTrace();
								}
								movemode = 0;
							}
			            }
				    	
				    	ret = true;
				    }
					
					return ret;
				}

				@Override
				public boolean onDoubleTapEvent(MotionEvent e) {
					return false;
				}
			};
		}
	    
	    /**
	     * Touches are ignored until retrieve_project has made the gesture detector, which needs
	     * control to be allowed. Events the detector consumes go no further. The rest are sorted
	     * into press, release and move, and only the HASCONTROL or ALL states send input to the
	     * server.
	     */
	    private View.OnTouchListener videoDisplayTouchListener(){
	           return new View.OnTouchListener() {
	               
	               public boolean onTouch( View v, MotionEvent event ){
	                       boolean ret = false;
	                       
	                       if(gestureDetector == null){
	                    	   return false;
	                       }else{
	                    	   Log.v("MainActivity", "Touch Event");
	                    	   ret = gestureDetector.onTouchEvent(event);
	                    	   if(!ret){
	                    		   switch (event.getAction() ){
		                                   case MotionEvent.ACTION_DOWN: case MotionEvent.ACTION_POINTER_DOWN: case MotionEvent.ACTION_POINTER_2_DOWN: case MotionEvent.ACTION_POINTER_3_DOWN:
		                                          // The first finger closes the menu. When a
		                                          // discussion is being placed, it asks the server for
		                                          // the 3D point under the tap instead of sending a
		                                          // press.
		                                          if(event.getAction() == MotionEvent.ACTION_DOWN ){
		                                               menuLayer.closeMenu();
		                                               touchX = client.ConvertToServerCoordinateX( (int)event.getX() );
		                                               touchY = client.ConvertToServerCoordinateY( (int)event.getY() );
		                                               Log.i("MainActivity", "MouseDown X: " + Integer.toString(touchX) + " - Y: " + Integer.toString(touchY));
		                                              if (  userControl == Utils.UCW_NOTIFY_CONTROL_SINGLE_HASCONTROL ||  userControl == Utils.UCW_NOTIFY_CONTROL_ALL ) {
		                                                      if ( creatingDiscussion == Utils.FORUM_CREATION_DISCUSSION_START || creatingDiscussion == Utils.FORUM_CREATION_AREA_START ){
		                                                    	  	  A3sBlob coordBlob = new A3sBlob(new byte[0]);
		                                                    	  	  
		                                                    	  	  try {
		                                                    	  		  coordBlob.buffer = utils.executeXY( client, Utils.UCW_COMMAND_MAIN, Utils.UCW_COMMAND_GET_3D_COORDINATE, (short)touchX,  (short)touchY);
		                                                    	  	  } catch (IOException g) {
														   				  		g.printStackTrace();
	 									 									}

		                                                    	  	  // The reply's first byte is skipped and the second
		                                                    	  	  // is the status. The status stays -1 if reading
		                                                    	  	  // fails, which counts as invalid.
		                                                    	  	  byte response=-1;
		                                                    	  	  try {
		                                                    	  		  coordBlob.ReadByte();
		                                                    	  		  response=coordBlob.ReadByte();
		                                                    	  	  } catch (IOException g) {
														   				  		g.printStackTrace();
	 									 									}
	 									 					 		  
		                                                    	  	  boolean invalid=false;
		                                                    	  	  if(response==0){
		                                                    	  		  float coordX,coordY,coordZ,coordW;
		                                                    	  		  try {
		                                                    	  			  coordX=coordBlob.ReadFloat();
		                                                    	  			  coordY=coordBlob.ReadFloat();
		                                                    	  			  coordZ=coordBlob.ReadFloat();
		                                                    	  			  coordW=coordBlob.ReadFloat();
		                                                    	  			  
		                                                    	  			  // A point is accepted only when X and Z are both
		                                                    	  			  // positive. The discussion is then created,
		                                                    	  			  // creatingDiscussion is raised by 2, and the GUI and
		                                                    	  			  // help are refreshed.
		                                                    	  			  if(coordX>0 && coordZ>0){
		                                                    	  				  discussion.createDiscussion( creatingDiscussion, coordX, coordY, coordZ, coordW );
			                                                    	  		  creatingDiscussion=creatingDiscussion+2;
			                                                    	  		  updateGUI();
			                                                                  updateHELP();
		                                                    	  			  }else{
		                                                    	  				  invalid=true;
		                                                    	  			  }
		                                                    	  		  } catch (IOException g) {
		    								   							   		g.printStackTrace();
		     		 									 					}		                                                    	  			  
		                                                    	  	  }else
		                                                    	  		  invalid=true;
		                                                    	  	  
		                                                    	  	  // The invalid prompt is written only in HASCONTROL.
		                                                    	  	  // updategui keeps that text while placement
		                                                    	  	  // continues.
		                                                    	  	  if(invalid&&userControl == Utils.UCW_NOTIFY_CONTROL_SINGLE_HASCONTROL)
		                                                    	  		  setStatusText(getString(R.string.L_DISCUSSION_CLICK_TO_CREATE_INVALID));
		                                                      }else if( creatingDiscussion == 0 && viewingDiscussion == 0 ) {
		                                                             MouseDown( event );
		                                                      }
		                                              }
		                                          }else{
		                                              // Later fingers take their position from the index
		                                              // of the pointer that changed, not from pointer 0.
		                                              if ( userControl == Utils.UCW_NOTIFY_CONTROL_SINGLE_HASCONTROL ||  userControl == Utils.UCW_NOTIFY_CONTROL_ALL ){
		                                                      int pointerIndex = event.getActionIndex();
		                                                      touchX = client.ConvertToServerCoordinateX( (int)event.getX( pointerIndex  ) );
	                                                          touchY = client.ConvertToServerCoordinateY( (int)event.getY( pointerIndex ) );
		                                                      MouseDown( event );
		                                                   }
		                                           }
	                                          break;
		                                   case MotionEvent.ACTION_UP: case MotionEvent.ACTION_POINTER_UP: case MotionEvent.ACTION_CANCEL: case MotionEvent.ACTION_POINTER_2_UP: case MotionEvent.ACTION_POINTER_3_UP:
		                                           try {
													menuLayer.dismissList();
												   } catch (IOException e1) {
														e1.printStackTrace();
												   }

		                                           // A release first closes an open discussion viewer,
		                                           // or leaves viewing mode once the forum is back to
		                                           // free. In either case the release is consumed and
		                                           // nothing is sent to the server.
		                                           if(discussion!=null && permissions.permissionsCheck(256) == 1 && discussion.getDiscPassFrame()==null){
		                                               if( discussion.getDiscussionMode() == Discussion.FORUM_STATUS_VIEWING_DISCUSSION || discussion.getDiscussionMode() == Discussion.FORUM_STATUS_VIEWING_AREA || discussion.getDiscussionMode() == Discussion.FORUM_STATUS_VIEWING_SUBDISCUSSION ){
		                                                  discussion.forumEditorClosed();
		                                                  discussion.destroyDiscussionViewerFrame();
		                                                  discussion.destroyDiscAreaViewerFrame();
		                                                  return true;
		                                              }else if( viewingDiscussion == 1 && discussion.getDiscussionMode() == Discussion.FORUM_STATUS_FREE ){
		                                                  viewingDiscussion = 0;
		                                                  updateGUI();
		                                                  updateHELP();
		                                                  return true;
		                                              }
		                                          }
		                                           
		                                           // Final release or cancel: the mouse-up is sent
		                                           // first, then a discussion and then a photo are
		                                           // tried at the release point when no mode is active.
		                                           if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL ){
			                                           touchX = client.ConvertToServerCoordinateX( (int)event.getX() );
		                                               touchY = client.ConvertToServerCoordinateY( (int)event.getY() );
		                                               Log.i("MainActivity", "MouseUp X: " + Integer.toString(touchX) + " - Y: " + Integer.toString(touchY));
		                                               if (  userControl == Utils.UCW_NOTIFY_CONTROL_SINGLE_HASCONTROL ||  userControl == Utils.UCW_NOTIFY_CONTROL_ALL )
		                                            	   MouseUp( event );
		                                               if (editingSlide == 0 && viewingSlide == 0 && permissions.permissionsCheck(256) == 1 && creatingDiscussion == 0 && viewingDiscussion == 0)
		                                            	   discussion.trySelectDiscussion( touchX, touchY );
		                                               if (editingSlide == 0 && viewingSlide == 0 && creatingDiscussion == 0 && viewingDiscussion == 0)
		                                            	   photoHandler.trySelectPhoto( touchX, touchY );
				                                   }else{
		                                               if ( userControl == Utils.UCW_NOTIFY_CONTROL_SINGLE_HASCONTROL ||  userControl == Utils.UCW_NOTIFY_CONTROL_ALL ){
		                                            	   int pointerIndex = event.getActionIndex();
		                                            	   touchX = client.ConvertToServerCoordinateX( (int)event.getX( pointerIndex  ) );
		                                                   touchY = client.ConvertToServerCoordinateY( (int)event.getY( pointerIndex ) );
		                                            	   MouseUp( event );
		                                               }
		                                          }
		                                           break;
		                                   case MotionEvent.ACTION_MOVE:
		                                       // A move refreshes the stored coordinates from
		                                       // pointer 0 before MouseMove sends a drag or updates
		                                       // controller zones.
		                                       if ( userControl == Utils.UCW_NOTIFY_CONTROL_SINGLE_HASCONTROL ||  userControl == Utils.UCW_NOTIFY_CONTROL_ALL ){
		                                    	   touchX = client.ConvertToServerCoordinateX( (int)event.getX() );
		                                           touchY = client.ConvertToServerCoordinateY( (int)event.getY() );
		                                           MouseMove( event );
		                                       }
		                                       break;
	                               	  }
		                          ret = true;
	                    	   }
	                       }
	                       return ret;
	               }
	           };
	    }

        /**
         * The camera layout is created with a factor of 0.5 and attached to the main frame.
         * deletePhotoSender removes it.
         */
        public void createCameraLayout(){
                cameraLayout = new CameraLayout((MainActivity)MainActivity.staticMain, 0.5);
                cameraLayout.setCameraLayout(guiMainFrame);
        }
        
        public CameraLayout getCameraLayout(){
                return cameraLayout;
        }
        
        public PhotoHandler getPhotoHandler(){
        	return photoHandler;
        }
        
        public void createPhotoEditDialog(String title){
        	photoEditDialog = new PhotoEditDialog((MainActivity)MainActivity.staticMain, title);
            guiMainFrame.addView(photoEditDialog.createLayout());
        }
        
        /**
         * Removes the camera layout and the photo edit dialog when they exist, and drops the
         * references so they can be created again.
         */
        public void deletePhotoSender(){
            if(cameraLayout != null){
                    cameraLayout.removeCameraLayout();
                    cameraLayout = null;
            }
            if(photoEditDialog != null){
                    photoEditDialog.deletePhotoSender(guiMainFrame);
                    photoEditDialog = null;
            }
        }
        
        // flag: Utils.FLAG_HISTORY or Utils.FLAG_FAVORITE
        public void AddBookmarkOrHistory(int flag) {
            A3SList a3sList; // list
            
    		if( flag == Utils.FLAG_HISTORY )
    			a3sList = StoreData.getA3SListHistory();
            else if( flag == Utils.FLAG_FAVORITE )
            	a3sList = StoreData.getA3SListFavorite();
            else{
            	Log.e("AddBookmarkOrHistory", "Invlaid flag.");
                return;
            }
    		
            // Only the first matching entry is removed, since the loop breaks after it.
            for(int i = 0; i < a3sList.size(); i++){
            	if (project.getURL().equals(a3sList.get(i).getURL())){
            			FileManager.Delete(this, a3sList.get(i).getImage());
            			a3sList.remove(i);
            			break;
            	}
            }
        
            String TimeStamp = "";
            byte[] image = project.getImage();
            // The project image is saved to a private file named after the timestamp. When there
            // is no image or saving fails, the entry's image name is left empty.
            if(image != null){
            	
                    TimeStamp = DateFormat.format("yyyy-MM-dd hh-mm-ss",  new Date()).toString();

                    if (!FileManager.Save(this, TimeStamp, image, Context.MODE_PRIVATE))
                            TimeStamp = "";
            }
        
            // A3SListItem is an inner class, so it is created through the list instance that it
            // will be added to.
            A3SList.A3SListItem data = a3sList.new A3SListItem();
            data.setTitle( project.getTitle() );
            data.setURL( project.getURL() );
            data.setDescription( project.getDescription() );
            data.setCopyright( project.getCopyright() );

            data.setDate( DateFormat.format("yyyy/MM/dd hh:mm:ss", new Date()).toString() );
            data.setImage( TimeStamp );
            
            a3sList.add(data);
            a3sList.save();
        }
}
