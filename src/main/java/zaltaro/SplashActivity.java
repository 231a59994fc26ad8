package zaltaro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import belsato.client.R;

/**
 * スプラッシュ画面の処理
 * 
 */
public class SplashActivity extends Activity implements Runnable {
	/**
	 * コンテキストポインタ
	 */
	private Context ctx = this;
	/**
	 * 識別用
	 */
	private SplashActivity sAct = this;

	/**
	 * Thread
	 */
	private Thread thread;

	/**
	 * num counts what==1 steps and max is the expected step total set by what==0;
	 * ProgressDialogHandler divides them to get a percentage.
	 */
	private int num = 0;
	private int max = 0;
	private ProgressBar progress;
	private Handler progressDialogHandler;
	private TextView progressing;
	private TextView text;
	private Uri uri;
	/**
	 * The three lists built by run() are also published to StoreData so later screens can read
	 * them.
	 */
	private A3SList serverList;
	private A3SList favoriteList;
	private A3SList historyList;

	static final String DEFAULT_URL = "http://contents.example/VC/BelsaToContentsList.xml";
	
	/**
	 * Set by threadEnd() from onDestroy; run() checks it just before opening MainActivity.
	 */
	private boolean threadDestroy = false; // スレッド破棄用

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("SplashActivity", "onCreate");

		// Must come before setContentView, which the Android window API requires for
		// requestWindowFeature.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Intent i = getIntent();
		this.uri = null;

		// Determine who called this activity
		if (i.getAction() != null) {
			// A way of calling onCreate from other applications.
			if (Intent.ACTION_VIEW.equals(i.getAction())) {
				this.uri = i.getData();
				
				if (uri.toString().startsWith("a3slist://")) 
				{
					StoreData.setUri(this.uri);
					StoreData.setIntent("a3slist://");
				} else if (uri.toString().startsWith("a3s://")) 
				{
					StoreData.setUri(this.uri.toString());
					StoreData.setIntent("a3s://");
				} else 
				{
					// 想定外のインテントを受け取った場合は強制終了
					Log.d("SplashActivity", "SYSTEM EXIT!!");
					System.exit(0);
				}
			} else if (i.getAction().equals("RESTART")) {
				if (StoreData.getIntent().equals("a3slist://")) {
					this.uri = StoreData.getUri();
				} else if (StoreData.getIntent().equals("a3s://")) {
				} else {
					StoreData.setIntent("icon");
				}
			} else {
				// Application icon on menu or shortcut icon on desktop
				StoreData.setIntent("icon");
			}
		} else {
			// Application icon on menu or shortcut icon on desktop
			StoreData.setIntent("icon");
		}

		// The pixel size is stored for other screens and is also used below to size the logo.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		disp.getMetrics(outMetrics);

		int displayHeight = outMetrics.heightPixels;
		int displayWidth = outMetrics.widthPixels;

		// 端末のディスプレイ幅、高さを保持
		StoreData.setDisplayHeight(displayHeight);
		StoreData.setDiaplayWidth(displayWidth);

		// Build the splash screen unless action is a3s://
		if (!StoreData.getIntent().equals("a3s://")) 
		{
			this.progressDialogHandler = new ProgressDialogHandler();

			LinearLayout linearLayout = new LinearLayout(this);
			LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			linearLayout.setLayoutParams(linearParams);
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			linearLayout.setGravity(Gravity.CENTER);
			ImageView image = new ImageView(this);
			// The logo is half the screen height, e.g. 400 px on an 800 px display, and weight 1
			// lets it take any leftover vertical space.
			LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, (int) (displayHeight * 0.5));
			imageParams.weight = 1;
			image.setLayoutParams(imageParams);
			image.setImageResource(R.drawable.logo);
			linearLayout.addView(image);
			
			this.text = new TextView(this);
			LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			this.text.setLayoutParams(textParams);
			this.text.setTextAppearance(this,
					android.R.style.TextAppearance_Large);
			this.text.setText(" ");
			linearLayout.addView(this.text);
			this.progress = new ProgressBar(this, null,
					android.R.attr.progressBarStyleHorizontal);
			LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			this.progress.setLayoutParams(progressParams);
			this.progress.setIndeterminate(false);
			// The bar runs from 0 to 100; the handler scales every stage into this range.
			this.progress.setMax(100);
			this.progress.setProgress(0);
			linearLayout.addView(this.progress);
			this.progressing = new TextView(this);
			LinearLayout.LayoutParams progressingParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			this.progressing.setLayoutParams(progressingParams);
			this.progressing.setTextAppearance(this,
					android.R.style.TextAppearance_Large);
			this.progressing.setText("0/100");
			linearLayout.addView(this.progressing);

			setContentView(linearLayout);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.i("SplashActivity", "onRestart");
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.i("SplashActivity", "onStart");
		// One loader a screen: coming back to the splash screen lets the running one go on.
		if (this.thread == null) {
			this.thread = new Thread(this);
			this.thread.start();
		}
	}

	public void run() {
		Log.d("SplashActivity", "Thread Start");

		if (StoreData.getIntent().equals("a3slist://")
				|| StoreData.getIntent().equals("icon")) {
			/**************** 設定ファイル、ロゴファイル受信 ****************/

			Message listLoadingMsg = new Message();
			// The codes mean: 2, 3 and 4 reset the counter and set a stage caption, 5 fills the
			// bar and shows completion, 6 shows done/total, and 7 shows the measured speed.
			listLoadingMsg.what = 2;
			this.progressDialogHandler.sendMessage(listLoadingMsg);

			// a3slist://
			String url = "";

			if (StoreData.getIntent().equals("a3slist://")) {
				url = this.uri.toString();

				if (url.startsWith("a3slist://")) {
					url = url.replaceFirst("a3slist://", "http://");
				} else if (url.equals("")) {
					url = DEFAULT_URL;
				}
			} else if (StoreData.getIntent().equals("icon")) {
				// Application icon on menu or shortcut icon on desktop
				url = DEFAULT_URL;
			}

			this.serverList = new A3SList(
					sAct,
					url,
					FileManager.OpenAsString(this.ctx, url,
							this.sAct.getProgressDialogHandler(),
							FileManager.LOCATION_HTTP));
			StoreData.setA3SListServer(this.serverList);

			Message listLoadedMsg = new Message();
			listLoadedMsg.what = 5;
			this.progressDialogHandler.sendMessage(listLoadedMsg);
			try {
				// Keeps the completed state on screen for 300 ms; an interrupt from threadEnd()
				// during this sleep ends the whole process through System.exit.
				Thread.sleep(300);
			} catch (InterruptedException e) {
				Log.e("SplashActivity", "Thread is interrupted");
				System.exit(0);
			}

			Message favoriteLoadingMsg = new Message();
			favoriteLoadingMsg.what = 3;
			this.progressDialogHandler.sendMessage(favoriteLoadingMsg);

			this.favoriteList = new A3SList(sAct, "favorite.xml",
					FileManager.OpenAsString(this.ctx, "favorite.xml",
							this.sAct.getProgressDialogHandler(),
							FileManager.LOCATION_INTERNAL));
			StoreData.setA3SListFavorite(this.favoriteList);

			Message favoriteLoadedMsg = new Message();
			favoriteLoadedMsg.what = 5;
			this.progressDialogHandler.sendMessage(favoriteLoadedMsg);
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				Log.e("SplashActivity", "Thread is interrupted");
				System.exit(0);
			}

			Message historyLoadingMsg = new Message();
			historyLoadingMsg.what = 4;
			this.progressDialogHandler.sendMessage(historyLoadingMsg);
			this.historyList = new A3SList(
					sAct,
					"history.xml",
					FileManager.OpenAsString(this.ctx, "history.xml",
							this.sAct.getProgressDialogHandler(),
							FileManager.LOCATION_INTERNAL));
			StoreData.setA3SListHistory(this.historyList);

			Message historyLoadedMsg = new Message();
			historyLoadedMsg.what = 5;
			this.progressDialogHandler.sendMessage(historyLoadedMsg);
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				Log.e("SplashActivity", "Thread is interrupted");
				System.exit(0);
			}

			/**************** 現タブの新着ファイル数取得 ****************/
			int count = 0;
			// New entries are counted first so every later progress message can show done/total.
			for (int i = 0; i < this.serverList.size(); i++) {
				if (serverList.get(i).getIsNew()) {
					count++;
				}
			}

			/**************** 現タブの新着ロゴファイル受信(コンテンツ準備) ****************/
			Message preparingMsg = new Message();
			preparingMsg.what = 6;
			preparingMsg.arg1 = 0;
			// Starts the counter at 0/count.
			preparingMsg.arg2 = count;
			this.progressDialogHandler.sendMessage(preparingMsg);

			int doneCount = 0;
			int respondedCount = 0;
			long totalResponseTime = 0;

			long startTime = 0;
			long endTime = 0;

			// Each new entry's image URL gets a timed HEAD request: only HTTP 200 replies add to
			// the average, and any other status or an exception blanks the image URL; getBitmap()
			// is then called for the entry whatever the outcome.
			for (int i = 0; i < this.serverList.size(); i++) {
				if (this.serverList.get(i).getIsNew()) {
					try {
						// openConnection does not connect; the request goes out in
						// getResponseCode, so the measured time covers connecting and the server's
						// reply.
						startTime = System.currentTimeMillis();
						HttpURLConnection con = (HttpURLConnection) new URL(
								this.serverList.get(i).getImage())
								.openConnection();
						con.setRequestMethod("HEAD");

						if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
							endTime = System.currentTimeMillis();
							respondedCount++;
							totalResponseTime = totalResponseTime + (endTime - startTime);
						} else {
							// アイコンが取ってこれない場合はIconがEmptyになってしまう
							this.serverList.get(i).setImage("");
						}

					} catch (Exception e) {
						this.serverList.get(i).setImage("");
					}

					this.serverList.get(i).getBitmap();
					doneCount++;
					Message preparedMsg = new Message();
					preparedMsg.what = 6;
					preparedMsg.arg1 = doneCount;
					preparedMsg.arg2 = count;
					progressDialogHandler.sendMessage(preparedMsg);
				}
			}

			if (respondedCount > 0) {
				// Integer mean over the entries that replied, e.g. three replies totalling 250 ms
				// store 83; if none replied, the stored value is left unchanged.
				StoreData.setResponseTime(totalResponseTime / respondedCount);
			}

			/**************** 通信速度確認 ****************/
			Message speedTestMsg = new Message();
			speedTestMsg.what = 7;
			// arg1 0 makes the counter read "0.0 Kbps" until the first chunk arrives.
			speedTestMsg.arg1 = 0;
			this.progressDialogHandler.sendMessage(speedTestMsg);

			// The boolean result is ignored; on failure the stored Mbps keeps its earlier value.
			TestConnectionSpeed(this.ctx, StoreData.getSpeedTestURL(),
					this.progressDialogHandler);
		} else if (StoreData.getIntent().equals("a3s://")) 
		{
			// No handler is passed because this route builds no progress views.
			this.favoriteList = new A3SList(sAct, "favorite.xml",
					FileManager.OpenAsString(this.ctx, "favorite.xml", null,
							FileManager.LOCATION_INTERNAL));
			StoreData.setA3SListFavorite(this.favoriteList);

			this.historyList = new A3SList(sAct, "history.xml",
					FileManager.OpenAsString(this.ctx, "history.xml", null,
							FileManager.LOCATION_INTERNAL));
			StoreData.setA3SListHistory(this.historyList);
		}

		Intent i = new Intent(this.ctx, MainActivity.class);
		try {
			// Skips the screen change if onDestroy has already run threadEnd().
			if (!this.threadDestroy) {
				startActivity(i);
			}
		} catch (Exception e) {
			Log.e("Exception",
					"Screen transition is failed (Splash-->Main).");
		}

		Log.d("SplashActivity", "Thread End");
		finish();
	}

	/**
	 * Downloads the whole file at the given URL with 5 s connect and read timeouts and caching
	 * off, counting bits read and posting a what==7 message with the running bit rate after each
	 * chunk. On success it stores the overall rate in Mbps in StoreData and returns true; it
	 * returns false if the stream cannot be opened or a read fails.
	 */
	private boolean TestConnectionSpeed(Context context, String file,
			Handler progressDialogHandler) {
		HttpURLConnection urlCon;
		InputStream is;
		byte[] buf;
		// 4096 * 2 = 8192 bytes per read.
		int bufsize = (1 << 12) * 2;
		int len;
		int totallen;
		long stime;
		long etime;

		try {
			urlCon = (HttpURLConnection) new URL(file).openConnection();
			urlCon.setConnectTimeout(5000);
			urlCon.setReadTimeout(5000);
			urlCon.setUseCaches(false);
			is = urlCon.getInputStream();
		} catch (Exception e) {
			is = null;
			Log.i("Exception",
					String.format(
							"[SplashActivity.java, TestConnectionSpeed] File %s can not be downloaded from HTTP",
							file));
		}
		try {
			if (is == null) {
				Log.e("Exception",
						String.format(
								"[SplashActivity.java, TestConnectionSpeed] File %s can not be opened",
								file));
				return false;
			}

			buf = new byte[bufsize];
			totallen = 0;

			stime = System.currentTimeMillis();
			while ((len = is.read(buf)) != -1) {
				// Counted in bits, e.g. a full 8192-byte read adds 65536.
				totallen += len * 8; // bit
				etime = System.currentTimeMillis();

				Message speedMsg = new Message();
				speedMsg.what = 7;
				// Bits per second so far, e.g. 65536 bits after 40 ms gives 1638400, which the
				// handler shows as "1638.4 Kbps".
				speedMsg.arg1 = (int) ((totallen * 1000.0) / (etime - stime));
				progressDialogHandler.sendMessage(speedMsg);
			}
			etime = System.currentTimeMillis();

			// bit/ms --> * 1000 bit/s --> /1024 /1024 Mbit/s
			int bps = (int) ((totallen * 1000.0) / (etime - stime));
			// Divides by 2^20, e.g. 2097152 bit/s becomes 2.0.
			float Mbps = bps / 1048576.0F;

			StoreData.setMbps(Mbps);
			// The stream is closed only on this success path.
			is.close();

			return true;
		} catch (Exception e) {
			Log.e("Exception",
					"[SplashActivity.java, TestConnectionSpeed] Exception occured");
		}

		return false;
	}

	/**
	 * ProgressDialog の handler を取得します
	 * 
	 * @return ProgressDialogHandler
	 */
	public ProgressDialogHandler getProgressDialogHandler() {
		return (ProgressDialogHandler) this.progressDialogHandler;
	}

	/**
	 * Runs on the UI thread that created it and maps each what code onto the splash views; only
	 * codes 0 to 7 have an effect.
	 */
	class ProgressDialogHandler extends Handler {
		private ProgressDialogHandler() {
		}

		@Override
		public void handleMessage(Message msg) {
			// arg1 から進捗の最大値を算出
			if (msg.what == 0) {
				// Integer division first, e.g. arg1 15 gives (9 / 9) * 25 + 11 = 36, while any
				// arg1 from 6 to 14 gives 11.
				SplashActivity.this.max = (msg.arg1 - 6) / 9 * 25 + 11;
			} else if (msg.what == 1) {
				SplashActivity.this.num = SplashActivity.this.num + 1;
				// e.g. num 18 with max 36 gives 50; the result is clamped to 0..100 to fit the
				// bar.
				int progressNumber = (int) ((float) SplashActivity.this.num
						/ SplashActivity.this.max * 100.0F);
				if (progressNumber < 0) {
					progressNumber = 0;
				}
				if (progressNumber > 100) {
					progressNumber = 100;
				}
				SplashActivity.this.progress.setProgress(progressNumber);
				SplashActivity.this.progressing.setText(String
						.valueOf(progressNumber) + "/100");
			} else if (msg.what == 2) {
				// Each stage caption resets num so that stage's what==1 steps count again from
				// zero.
				SplashActivity.this.num = 0;
				SplashActivity.this.progress.setProgress(0);
				SplashActivity.this.text
						.setText(R.string.L_MENU_LOADING_CONTENT_LIST);
			} else if (msg.what == 3) {
				SplashActivity.this.num = 0;
				SplashActivity.this.progress.setProgress(0);
				SplashActivity.this.text
						.setText(R.string.L_MENU_LOADING_FAVORITE);
			} else if (msg.what == 4) {
				SplashActivity.this.num = 0;
				SplashActivity.this.progress.setProgress(0);
				SplashActivity.this.text
						.setText(R.string.L_MENU_LOADING_HISTORY);
			} else if (msg.what == 5) {
				// Code 5 leaves num as it is; only the stage codes reset it.
				SplashActivity.this.progress.setProgress(100);
				SplashActivity.this.progressing
						.setText(R.string.L_MENU_COMPLETED);
			} else if (msg.what == 6) {
				// e.g. 3 of 4 entries done gives 75.
				int progressNumber = (int) (msg.arg1 * 100.0F / msg.arg2);
				SplashActivity.this.progress.setProgress(progressNumber);
				SplashActivity.this.text
						.setText(R.string.L_MENU_PREPARING_CONTENTS);
				SplashActivity.this.progressing.setText(String.format(
						"%d/%d", msg.arg1, msg.arg2));
			} else if (msg.what == 7) {
				// The bar stays indeterminate from here on, and arg1 in bit/s is shown divided by
				// 1000 with one decimal.
				SplashActivity.this.progress.setIndeterminate(true);
				SplashActivity.this.text
						.setText(R.string.L_MENU_EVALUATING_SPEED);
				SplashActivity.this.progressing
						.setText(String.format("%.1f Kbps",  msg.arg1 / 1000.0));
			}
		}
	}

	/**
	 * 最終終了処理
	 *
	 */
	private void threadEnd()
	{
		// An interrupt wakes the worker from one of its 300 ms sleeps, where run() then exits the
		// process.
		if (!this.thread.isInterrupted()) {
			this.thread.interrupt();
		}

		// run() reads this flag before startActivity.
		this.threadDestroy = true;
	}

	@Override
	protected void onResume() {

		super.onResume();
		Log.i("SplashActivity", "onResume");
	}

	@Override
	protected void onPause() {

		super.onPause();
		Log.i("SplashActivity", "onPause");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.i("SplashActivity", "onStop");
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// threadEnd() runs after the superclass call, on every destroy of this activity.
		Log.i("SplashActivity", "onDestroy");

		// スレッド終了
		threadEnd();
	}
}
