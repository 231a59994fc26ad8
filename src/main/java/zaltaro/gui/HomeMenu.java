package zaltaro.gui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import belsato.client.R;

import zaltaro.A3SList;
import zaltaro.MainActivity;
import zaltaro.SignalStrengthListener;
import zaltaro.StoreData;
import zaltaro.Utils;

public class HomeMenu
{
    // Display height regarded as small
    static final int DISPLAY_HEIGHT_IS_SMALL = 480;

    // The threshold where the WAIT dialog shows
    static final int SHOW_WAIT_DIALOG_THRESHOLD = 1;

    // Sets a main activity
    private MainActivity mainActivity;
    private Context mainContext;
    /**
     * Lets the anonymous listeners and runnables below pass the outer instance, since this inside
     * them refers to the anonymous object.
     */
    private HomeMenu homeMenu = this;
    private FrameLayout homeLayout;
    private ViewGroup parentView;
    private HomeMenuLayout homeMenuLayout;
    /**
     * Created only when a list is longer than SHOW_WAIT_DIALOG_THRESHOLD; ThreadHandler dismisses
     * it only for message code 0, which the runnables send under the same size test.
     */
    private ProgressDialog progressDialog;
    private A3SList favoriteList;
    private A3SList historyList;
    private A3SList serverList;
    private ArrayList<A3SList.A3SListItem> newDataList;
    /**
     * The list view currently placed on homeLayout, or null while the menu itself is showing;
     * written by the worker runnables and by ThreadHandler, and cleared whenever a list is closed.
     */
    private DataListLayout dataListLayout;
    private NewDataListLayout newDataListLayout;

    private InputDialog inputDialog;
    private DataDetailDialog dataDetailsDialog;

    /**
     * Static, so isHomeMenuShowing answers without an instance; true from showHomeMenu until
     * destroyHomeMenu.
     */
    private static boolean isHomeMenu = false;

    /**
     * Network kind found in Home, coded as in the comment there; stays 0 when there is no active
     * network.
     */
    private int networkFlag = 0;
    private NetworkInfo networkInfo;
    /**
     * Bound to the looper of the thread that constructs HomeMenu, so the Wi-Fi poll runs on that
     * thread.
     */
    private Handler hdl = new Handler();

    private AlertDialog alertDialog;

    /**
     * Last Wi-Fi level shown; starting at -1 makes the first poll write the status text unless the
     * level read is also -1.
     */
    private int wifiLevel = -1;
    /**
     * Number of server entries when Home ran, used to bound the scan for new entries.
     */
    private int size;

    // Receives messages from the list loading threads
    private ThreadHandler threadHandler = new ThreadHandler();

    // Builds the list layouts on worker threads
    private Runnable runnableFavoriteList = new Runnable()
    {
        @Override
        public void run()
        {
            // Runs on a worker thread. The finished layout reaches ThreadHandler through the
            // StoreData slot, not through the Message. FLAG_FAVORITE marks favorites, which
            // showDataDetails treats as deletable.
            dataListLayout = new DataListLayout(mainContext, homeMenu, favoriteList, backHomeFromList(), focusText(), touchText(), Utils.FLAG_FAVORITE);
            StoreData.setDataListLayout(dataListLayout);

            Message msg = new Message();

            // Uses the same test as ShowFavoriteList, so code 0 goes with the case where a
            // progress dialog was opened; a one-entry list sends 1 and nothing is dismissed.
            if(favoriteList.size() > SHOW_WAIT_DIALOG_THRESHOLD)
            {
                msg.what = 0;
            }
            else
            {
                msg.what = 1;
            }
            threadHandler.sendMessage(msg);
        }
    };

    private Runnable runnableHistoryList = new Runnable()
    {
        @Override
        public void run()
        {
            // FLAG_HISTORY marks history, which is also deletable.
            dataListLayout = new DataListLayout(mainContext, homeMenu, historyList, backHomeFromList(), focusText(), touchText(), Utils.FLAG_HISTORY);
            StoreData.setDataListLayout(dataListLayout);

            Message msg = new Message();

            // Same threshold test as ShowHistoryList, pairing code 0 with the spinner it opened.
            if(historyList.size() > SHOW_WAIT_DIALOG_THRESHOLD)
            {
                msg.what = 0;
            }
            else
            {
                msg.what = 1;
            }
            threadHandler.sendMessage(msg);
        }
    };

    private Runnable runnableFullList = new Runnable()
    {
        @Override
        public void run()
        {
            // FLAG_FULLLIST gets no delete button in showDataDetails.
            dataListLayout = new DataListLayout(mainContext, homeMenu, serverList, backHomeFromList(), focusText(), touchText(), Utils.FLAG_FULLLIST);
            StoreData.setDataListLayout(dataListLayout);

            Message msg = new Message();

            // A full list of two or more entries sends 0, so the spinner opened by ShowFullList is
            // dismissed.
            if(serverList.size() > SHOW_WAIT_DIALOG_THRESHOLD)
            {
                msg.what = 0;
            }
            else
            {
                msg.what = 1;
            }
            threadHandler.sendMessage(msg);
        }
    };

    /**
     * Builds the whole menu at once through Home; nothing appears until showHomeMenu attaches
     * homeLayout to a parent.
     */
    public HomeMenu(MainActivity mAct)
    {
        Log.i("HomeMenu", "HomeMenu start");
        mainActivity = mAct;
        mainContext = mAct;

        Home();
    }

    public void Home()
    {
        // Stores the fixed small-display height limit in StoreData before any layout is built.
        StoreData.setDiaplayHeightIsSmall(DISPLAY_HEIGHT_IS_SMALL);

        // Sets default font size
        TextView t = new TextView(mainContext);
        // A throwaway TextView styled as TextAppearance_Small yields the platform small text size
        // in pixels, saved as the button text size before HomeMenuLayout is created.
        t.setTextAppearance(mainContext, android.R.style.TextAppearance_Small);
        StoreData.setButtonCharacterSize(t.getTextSize());

        // Fetches the server list from the storage
        serverList = StoreData.getA3SListServer();
        size = serverList.size();

        ////////////////////////////////////////
        // New Sample Data List
        ////////////////////////////////////////

        newDataList = new ArrayList<A3SList.A3SListItem>();

        // Keeps the entries flagged as new, in server-list order; if entries 0 and 3 of five are
        // new, newDataList holds those two.
        for(int i = 0; i < size; i++)
        {
            if(serverList.get(i).getIsNew())
            {
                newDataList.add(serverList.get(i));
            }
        }

        ////////////////////////////////////////
        // Favorites List
        ////////////////////////////////////////

        // Fetches the favorites list from the storage
        favoriteList = StoreData.getA3SListFavorite();
        // The cast assumes the resource text is a plain String, not styled text.
        favoriteList.setTitle((String)mainContext.getText(R.string.L_MENU_FAVORITE));

        ////////////////////////////////////////
        // History List
        ////////////////////////////////////////

        // Fetches history list of server access
        historyList = StoreData.getA3SListHistory();
        historyList.setTitle((String)mainContext.getText(R.string.L_MENU_HISTORY));

        ////////////////////////////////////////
        // Menu Screen
        ////////////////////////////////////////

        homeLayout = new FrameLayout(mainContext);
        FrameLayout.LayoutParams homeLayoutParams =
            new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        homeLayout.setLayoutParams(homeLayoutParams);

        newDataListLayout = new NewDataListLayout(mainActivity, this,
                                                  newDataList,
                                                  serverList.getTitle()
                                                  + ": "
                                                  + mainContext.getString(R.string.L_MENU_NEW_SAMPLE_DATA),
                                                  1);
        homeMenuLayout = new HomeMenuLayout(mainContext, newDataListLayout, this);
        // Each empty list disables its menu button here, once, when the menu is built.
        if(favoriteList.size() == 0)
        {
            homeMenuLayout.disableFavoriteButton();
        }

        if(historyList.size() == 0)
        {
            homeMenuLayout.disableHistoryButton();
        }

        if(serverList.size() == 0)
        {
            homeMenuLayout.disableFullListButton();
        }

        // Adds HomeMenu
        homeLayout.addView(homeMenuLayout);

        /*
         * Communication status is obtained
         *
         * 0: No communication
         * 1: 3G
         * 2: WiFi
         * 3: Other network type
         */

        ConnectivityManager cm = (ConnectivityManager)mainContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        networkInfo = cm.getActiveNetworkInfo();

        // getActiveNetworkInfo returns null when no network is active, which leaves networkFlag at
        // 0 and falls through to the not-connected text.
        if(networkInfo != null)
        {
            if(networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
            {
                networkFlag = 1;
            }
            else if(networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
            {
                networkFlag = 2;
            }
            else
            {
                networkFlag = 3;
            }
        }

        /*
         * Communication status and signal strength are obtained
         */
        if(networkFlag == 1)
        {
            // On mobile data a SignalStrengthListener is registered for signal strength changes;
            // it is given this HomeMenu, whose setUserInfoText writes the status line.
            TelephonyManager tel = (TelephonyManager)mainContext.getSystemService(Context.TELEPHONY_SERVICE);
            tel.listen(new SignalStrengthListener(mainContext, this, networkFlag),
                       PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        }
        else if(networkFlag == 2)
        {
            // Wi-Fi has no registered listener here, so the level is polled: each run builds a
            // SignalStrengthListener, and the text is rewritten only when its level differs from
            // wifiLevel.
            Runnable runnableWiFi = new Runnable()
            {
                public void run()
                {
                    SignalStrengthListener ssl = new SignalStrengthListener(mainContext, homeMenu, networkFlag);
                    if(wifiLevel != ssl.getLevel())
                    {
                        wifiLevel = ssl.getLevel();

                        // networkInfo is the snapshot taken in Home; its connected state decides
                        // between the signal text and the not-connected message.
                        if(networkInfo.isConnected())
                        {
                            homeMenuLayout.setUserInfoText1(ssl.getTextString());
                        }
                        else
                        {
                            homeMenuLayout.setUserInfoText1(mainContext.getString(R.string.L_MENU_NETWORK_NOT_CONNECTING_WIFI));
                        }
                    }
                    // Reschedules itself every 5000 ms until destroyHomeMenu.
                    hdl.postDelayed(this, 5000);
                }
            };
            // The first run is queued with post rather than called directly.
            hdl.post(runnableWiFi);
        }
        else if(networkFlag == 3)
        {
            // Other network types only report connected or not, with no signal strength.
            if(networkInfo.isConnected())
            {
                homeMenuLayout.setUserInfoText1(mainContext.getString(R.string.L_MENU_NETWORK_CONNECTING));
            }
            else
            {
                homeMenuLayout.setUserInfoText1(mainContext.getString(R.string.L_MENU_NETWORK_NOT_CONNECTING));
            }
        }
        else
        {
            homeMenuLayout.setUserInfoText1(mainContext.getString(R.string.L_MENU_NETWORK_NOT_CONNECTING));
        }
    }

    public void showHomeMenu(ViewGroup parent)
    {
        parentView = parent;
        // Must happen before destroyHomeMenu, which removes homeLayout from this parentView.
        parentView.addView(homeLayout);
        isHomeMenu = true;
    }

    public boolean getHomeMenu()
    {
        // True from construction until destroyHomeMenu sets homeLayout to null.
        return (this.homeLayout != null);
    }

    public static boolean isHomeMenuShowing()
    {
        return isHomeMenu;
    }

    public void destroyHomeMenu()
    {
        // Dialogs and the list view go first, while homeLayout is still non-null for
        // destroyHomeMenuDialogs to use.
        destroyHomeMenuDialogs();
        // The Wi-Fi poll is the only user of hdl; it stops with the menu.
        hdl.removeCallbacksAndMessages(null);

        homeLayout.removeAllViews();
        parentView.removeView(homeLayout);
        // From here getHomeMenu returns false; this instance does not rebuild homeLayout.
        homeLayout = null;
        isHomeMenu = false;
    }

    /**
     * Closes whatever is open over the menu: detail dialog, list view, URL dialog and invalid-URL
     * alert; each is nulled so a repeat call skips it. It leaves homeMenuLayout visibility as it
     * is.
     */
    public void destroyHomeMenuDialogs()
    {
        if(dataDetailsDialog != null)
        {
            dataDetailsDialog.dismissDialog();
            dataDetailsDialog = null;
        }

        if(dataListLayout != null)
        {
            homeLayout.removeView(dataListLayout);
            dataListLayout = null;
        }

        if(inputDialog != null)
        {
            inputDialog.dismissDialog();
            inputDialog = null;
        }

        if(alertDialog != null)
        {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    public void ShowInputURLDialog()
    {
        // The menu is hidden while the URL dialog sits on homeLayout; backHomeFromInputDialog
        // shows it again.
        homeMenuLayout.setVisibility(View.GONE);

        destroyHomeMenuDialogs();

        // Shows input dialog for a3s:// (Constructer is executed.)
        inputDialog = new InputDialog(mainContext,
                                      mainActivity.getString(R.string.L_SERVER_URL),
                                      false,
                                      dialogURLOKClick());
        // Adds a BACK button
        inputDialog.addButton(mainContext.getString(R.string.L_BACK),
                              backHomeFromInputDialog());
        // Prefilled with the scheme so the user types only the rest.
        inputDialog.setInputText("a3s://");
        inputDialog.showDialog(homeLayout);
    }

    public void ShowFavoriteList()
    {
        // Clears any current list and dialogs first, so only the new DataListLayout ends up on
        // homeLayout.
        destroyHomeMenuDialogs();

        // Three favorites bring up a spinner; a single favorite loads without one.
        if(favoriteList.size() > SHOW_WAIT_DIALOG_THRESHOLD)
        {
            progressDialog = new ProgressDialog(mainContext);
            progressDialog.setMessage(mainContext.getString(R.string.L_MENU_NOW_LOADING));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        // Show favorites list
        Thread thread = new Thread(runnableFavoriteList);
        // Returns at once; the list appears when ThreadHandler handles the worker's message.
        thread.start();
    }

    public void ShowHistoryList()
    {
        // Same sequence as ShowFavoriteList, for the history list.
        destroyHomeMenuDialogs();

        if(historyList.size() > SHOW_WAIT_DIALOG_THRESHOLD)
        {
            progressDialog = new ProgressDialog(mainContext);
            progressDialog.setMessage(mainContext.getString(R.string.L_MENU_NOW_LOADING));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        // Displays access history list
        Thread thread = new Thread(runnableHistoryList);
        thread.start();
    }

    public void ShowFullList()
    {
        // Same sequence again, for the full server list.
        destroyHomeMenuDialogs();

        if(serverList.size() > SHOW_WAIT_DIALOG_THRESHOLD)
        {
            progressDialog = new ProgressDialog(mainContext);
            progressDialog.setMessage(mainContext.getString(R.string.L_MENU_NOW_LOADING));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        // Displays all lists
        Thread thread = new Thread(runnableFullList);
        thread.start();
    }

    public void setUserInfoText(String text)
    {
        // homeMenuLayout is built in Home, so this can be called from construction on.
        homeMenuLayout.setUserInfoText1(text);
    }

    public OnClickListener showDataDetails(final int index,
                                           final A3SList list,
                                           final int flag)
    {
        return new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // list.get(index) is read at click time, so it refers to whatever entry sits at
                // that index then.
                dataDetailsDialog = new DataDetailDialog(mainContext,
                                                         flag,
                                                         list.get(index),
                                                         onDataConnect(list.get(index)),
                                                         onDataDetailsClose());
                // Only history and favorites get a delete button; full-list entries can only be
                // viewed or connected.
                if(flag == Utils.FLAG_HISTORY)
                {
                    dataDetailsDialog.addDeleteButton(onDataDelete(flag, index));
                }

                if(flag == Utils.FLAG_FAVORITE)
                {
                    dataDetailsDialog.addDeleteButton(onDataDelete(flag, index));
                }

                dataDetailsDialog.showDialog();
            }
        };
    }

    public OnFocusChangeListener focusText()
    {
        return new OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                // Compares the width of the TextView with the width of the
                // LinearLayout
                boolean flag = (((TextView)v).getWidth() ==
                                ((LinearLayout)v.getParent()).getWidth());
                if(flag)
                {
                    if(hasFocus)
                    {
                        ((TextView)v).setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    }
                    else
                    {
                        ((TextView)v).setEllipsize(TextUtils.TruncateAt.END);
                    }
                }
            }
        };
    }

    public OnTouchListener touchText()
    {
        return new OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Returning true consumes every touch, so the view's own touch handling, including
                // clicks from touches, does not run; the touch only moves focus, which can trigger
                // the focusText listener.
                if(!v.isFocused())
                {
                    v.requestFocus();
                }
                return true;
            }
        };
    }

    //////////////////////////////
    // URL Check Functions
    //////////////////////////////

    private boolean URLCheck(String URL)
    {
        // URL format :
        // 1. Include period
        // 2. Include colon
        // 3. Include number
        // 4. Exclude <
        // 5. Exclude >

        return (URL.indexOf(".") >= 0 &&
                URL.indexOf(":") >= 0 &&
                URL.matches(".+[0-9].+") &&
                URL.matches("[^<]+") &&
                URL.matches("[^>]+"));
    }

    //////////////////////////////
    // OnClickListener Functions
    //////////////////////////////

    public OnClickListener backHomeFromInputDialog()
    {
        return new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Undoes ShowInputURLDialog: shows the menu again and drops the dialog.
                homeMenuLayout.setVisibility(View.VISIBLE);
                inputDialog.dismissDialog();
                inputDialog = null;
            }
        };
    }

    private OnClickListener dialogURLOKClick()
    {
        return new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String URL = inputDialog.getInputText();

                if(!URL.startsWith("a3s://"))
                {
                    URL = "a3s://" + URL;
                }

                if(URLCheck(URL.substring(6)))
                {
                    // The menu is torn down before ConnectTo, which closes its dialogs and stops
                    // the Wi-Fi poll.
                    destroyHomeMenu();
                    mainActivity.ConnectTo(URL);
                }
                else
                {
                    // On failure the input dialog stays open, now showing the prefixed text, and
                    // the alert is kept in alertDialog so destroyHomeMenuDialogs can close it.
                    inputDialog.setInputText(URL);
                    alertDialog =
                        new AlertDialog.Builder(mainActivity).create();
                    alertDialog.setTitle(mainContext.getString(R.string.L_MENU_INPUT_FROM_URL));
                    alertDialog.setMessage(mainContext.getString(R.string.L_INVALID_URL));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                                          mainContext.getString(R.string.L_OK),
                                          new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
            }
        };
    }

    private OnClickListener backHomeFromList()
    {
        return new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Returns from a list to the menu that ThreadHandler hid.
                homeLayout.removeView(dataListLayout);
                dataListLayout = null;
                homeMenuLayout.setVisibility(View.VISIBLE);
            }
        };
    }

    private OnClickListener onDataConnect(final A3SList.A3SListItem sampleData)
    {
        return new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Connects with the URL stored on the chosen entry, which does not go through
                // URLCheck.
                destroyHomeMenu();
                A3SList.A3SListItem data = sampleData;
                mainActivity.ConnectTo(data.getURL());
            }
        };
    }

    private OnClickListener onDataDelete(final int flag,
                                         final int index)
    {
        return new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The detail dialog closes before the list changes.
                dataDetailsDialog.dismissDialog();

                if(flag == Utils.FLAG_FAVORITE)
                {
                    // Removing shifts later entries down; with favorites A, B, C, deleting index 1
                    // leaves A, C, and ShowFavoriteList rebuilds the view so item indexes line up
                    // again.
                    favoriteList.remove(index);
                    // Deleting the last entry returns to the menu with the Favorites button
                    // disabled instead of showing an empty list.
                    if(favoriteList.size() == 0)
                    {
                        homeLayout.removeView(dataListLayout);
                        dataListLayout = null;
                        homeMenuLayout.disableFavoriteButton();
                        homeMenuLayout.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        ShowFavoriteList();
                    }
                }
                else if(flag == Utils.FLAG_HISTORY)
                {
                    // Same handling for history: remove, then either rebuild the list or return to
                    // the menu with its button disabled.
                    historyList.remove(index);
                    if(historyList.size() == 0)
                    {
                        homeLayout.removeView(dataListLayout);
                        dataListLayout = null;
                        homeMenuLayout.disableHistoryButton();
                        homeMenuLayout.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        ShowHistoryList();
                    }
                }
                else
                {
                    // showDataDetails attaches this listener only for favorites and history, so
                    // other flags land here.
                    Log.i("HomeMenu",
                          "[HomeMenu.java, onDataDelete] Invalid flag.");
                }
            }
        };
    }

    private OnClickListener onDataDetailsClose()
    {
        return new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only the dialog closes; the list view stays on screen.
                dataDetailsDialog.dismissDialog();
            }
        };
    }

    //////////////////////////////
    // Delete Data Functions
    //////////////////////////////

    public void deleteAllHistory()
    {
        // After clear the size is 0, so the list view is removed, the History button disabled and
        // the menu shown.
        historyList.clear();
        if(historyList.size() == 0)
        {
            homeLayout.removeView(dataListLayout);
            dataListLayout = null;
            homeMenuLayout.disableHistoryButton();
            homeMenuLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            ShowHistoryList();
        }
    }

    public void deleteAllFavorites()
    {
        // As with history, clear leaves the size at 0, which closes the list view and disables the
        // Favorites button.
        favoriteList.clear();
        if(favoriteList.size() == 0)
        {
            homeLayout.removeView(dataListLayout);
            dataListLayout = null;
            homeMenuLayout.disableFavoriteButton();
            homeMenuLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            ShowFavoriteList();
        }
    }

    //////////////////////////////
    // Multi-input Processing
    // (GridView in Thread)
    //////////////////////////////

    // Handler
    private class ThreadHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Runs on the looper of the thread that built HomeMenu: it takes the layout left in
            // StoreData, empties the slot, hides the menu and adds the list view over it.
            dataListLayout = StoreData.getDataListLayout();
            StoreData.setDataListLayout(null);
            homeMenuLayout.setVisibility(View.GONE);
            homeLayout.addView(dataListLayout);

            // Code 0 means the Show method opened progressDialog, so it is dismissed now that the
            // list is showing.
            if(msg.what == 0)
            {
                progressDialog.dismiss();
            }
        }
    }
}
