/*
 * Reads text from an HTTP URL or an app-private file, and loads images from a URL or a file-system
 * path, shrinking them to fit IMAGE_MAX_SIZE. The two DownloadAsString overloads differ in the
 * activity used to open local files. The SplashActivity overload also posts the line count to that
 * activity's progress Handler. Each string read records its success in the shared static
 * fileExistence, which FileExistence reports until the next string read; image loads leave that
 * flag alone. Failures are logged and return an empty string or a null bitmap.
 */
package zaltaro;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HTTPDownloader
{
    /**
     * Largest side, in pixels, allowed after shrinking.
     */
    static final int IMAGE_MAX_SIZE = 500;
    /**
     * Starts as true, so FileExistence reports success before any read; every DownloadAsString
     * call overwrites it, so it reflects only the most recent call.
     */
    private static boolean fileExistence = true;
    
    /**
     * isServerSide picks the source: true treats accessURL as an HTTP URL, false as a file name in
     * the activity's private storage.
     */
    public static String DownloadAsString(SplashActivity sAct, String accessURL, boolean isServerSide)
    {
        // Empty rather than null, so callers get an empty string on every failure path and must
        // consult FileExistence to tell an empty file from a failed read.
        String returnStr = "";
        
        try
        {
            BufferedReader httpreader = null;
            // The Handler is used below without a null check, so the splash activity must supply
            // one.
            Handler progressDialogHandler = sAct.getProgressDialogHandler();
            
            StringBuffer concateString = new StringBuffer();
            
            if (isServerSide)
            {
                URL url = new URL(accessURL);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(5000);
                httpreader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));                
            }
            else
                httpreader = new BufferedReader(new InputStreamReader(sAct.openFileInput(accessURL)));
                
            int i = 0;
            while (true)
            {
                String curStr = httpreader.readLine(); 
                if (curStr == null)
                    break;
                
                concateString.append(curStr);
                concateString.append(System.getProperty("line.separator"));
                
                ++i;
            }
            
            // Sent once, after the whole read, as what 0 with arg1 set to the line count; for
            // example, 120 for a 120-line file.
            Message numMsg = new Message();
            numMsg.what = 0; 
            numMsg.arg1 = i;
            progressDialogHandler.sendMessage(numMsg);
            returnStr = concateString.toString();
            
            httpreader.close();
            
            fileExistence = true;
            
        }
        
        catch (IllegalArgumentException ex)
        {
            Log.e("IllegalArgumentException", "Connection timeout occurs @ DownloadAsString @ SplashActivity");
            
            fileExistence = false;
        }
        
        catch (FileNotFoundException ex)
        {
            // Raised for a missing private file, and by HttpURLConnection for a 404 response. This
            // catch must come before IOException because FileNotFoundException is its subclass.
            Log.e("FileNotFoundException", String.format("File(%s) is not found", accessURL));
            
            returnStr = "";
            
            fileExistence = false;
        }
        
        catch (IOException ex)
        {
            // Covers socket timeouts, unreachable hosts and malformed URLs, which are all
            // IOException subclasses.
            Log.e("IOException", String.format("IO exception occurs @ HTTPDownloader (%s)", accessURL));
            
            returnStr = "";
            
            fileExistence = false;
        }
        
        return returnStr;
    }
    
    /**
     * Same steps as the SplashActivity overload, but sends no progress message, so it needs no
     * Handler.
     */
    public static String DownloadAsString(MainActivity mAct, String accessURL, boolean isServerSide)
    {
        String returnStr = "";
        
        try
        {
            BufferedReader httpreader = null;
            
            StringBuffer concateString = new StringBuffer();
            if (isServerSide)
            {
                // for connection timeout
                URL url = new URL(accessURL);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(5000); // 5 seconds
                urlConnection.setReadTimeout(5000);
                httpreader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));                
            }
            else
                httpreader = new BufferedReader(new InputStreamReader(mAct.openFileInput(accessURL)));
                
            
            while (true)
            {
                String curStr = httpreader.readLine(); 
                if (curStr == null)
                    break;
                
                concateString.append(curStr);
                concateString.append(System.getProperty("line.separator"));
            }
            
            returnStr = concateString.toString();
            
            httpreader.close();
            
            fileExistence = true;
            
        }
        catch (IllegalArgumentException ex)
        {
            Log.e("IllegalArgumentException", "Connection timeout occurs @ DownloadAsString @ MainActivity");
            
            fileExistence = false;
        }
        catch (FileNotFoundException ex)
        {
            Log.e("FileNotFoundException", String.format("File(%s) is not found", accessURL));
            
            returnStr = "";
            
            fileExistence = false;
        }
        
        catch (IOException ex)
        {
            Log.e("IOException", String.format("IO exception occurs @ HTTPDownloader (%s)", accessURL));
            
            returnStr = "";
            
            fileExistence = false;
        }
        
        return returnStr;
    }
    
    // Download photo from given URL and shrink it
    public static Bitmap DownloadAsImage(String accessURL)
    {
        // Returns null when the download fails or the stream does not decode as an image.
        Bitmap bitmap=null;
        try {
            URL url = new URL(accessURL);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(5000);
            InputStream in = urlConnection.getInputStream();
            Bitmap loadedBitmap = BitmapFactory.decodeStream(in);
            in.close();
            urlConnection.disconnect();

            if (loadedBitmap!=null){
                // Only a successfully decoded image reaches the RGB_565 conversion and scaling,
                // since decodeStream returns null otherwise.
                loadedBitmap=loadedBitmap.copy(Bitmap.Config.RGB_565, false);
                //Adjust image size
                float imageHeight=loadedBitmap.getHeight();
                float imageWidth=loadedBitmap.getWidth();
                float newWidth=imageWidth;
                float newHeight=imageHeight;

                // Portrait or square images: 400 wide by 1000 high becomes 200 by 500. Landscape
                // images, in the else branch: 1000 by 400 becomes 500 by 200.
                if (imageHeight>=imageWidth){
                    if (imageHeight>IMAGE_MAX_SIZE)
                    {
                        newWidth=imageWidth*IMAGE_MAX_SIZE/imageHeight;
                        newHeight=IMAGE_MAX_SIZE;
                    }
                }
                else {
                    if (imageWidth>IMAGE_MAX_SIZE)
                    {
                        newWidth=IMAGE_MAX_SIZE;
                        newHeight=imageHeight*IMAGE_MAX_SIZE/imageWidth;
                    }
                }
                // Called even when no shrinking was needed, in which case the size stays
                // unchanged; the false flag skips bilinear filtering.
                bitmap=Bitmap.createScaledBitmap(loadedBitmap,(int)newWidth,(int)newHeight,false);        
            }
        }
        catch (IllegalArgumentException ex)
        {
            Log.e("IllegalArgumentException", "Connection timeout occurs @ DownloadAsImage");
            
        }
        catch (FileNotFoundException ex)
        {
            Log.e("FileNotFoundException", String.format("File(%s) is not found @ DownloadAsImage", accessURL));
        }
        catch (IOException e) 
        { 
            Log.e("IOException", String.format("image cannot get from web (%s) @ DownloadAsImage", accessURL));
            
        }
        return bitmap;
    }
    
    // Load photo from local path and shrink it
    public static Bitmap DownloadAsImageFromLocal(String path)
    {
        // Opens a plain file-system path through FileInputStream rather than app-private storage,
        // so an absolute path works here.
        Bitmap bitmap=null;
        try
        {
            BufferedInputStream is = new BufferedInputStream(new FileInputStream(path));
            Bitmap loadedBitmap = BitmapFactory.decodeStream(is);
            is.close();
            
            // Applies the same RGB_565 conversion and fit-within-500 rule as DownloadAsImage; for
            // example, a 3000 by 2000 photo becomes 500 by 333 after truncation.
            if (loadedBitmap!=null){
                loadedBitmap=loadedBitmap.copy(Bitmap.Config.RGB_565, false);
                //Adjust image size
                float imageHeight=loadedBitmap.getHeight();
                float imageWidth=loadedBitmap.getWidth();
                float newWidth=imageWidth;
                float newHeight=imageHeight;

                if (imageHeight>=imageWidth){
                    if (imageHeight>IMAGE_MAX_SIZE)
                    {
                        newWidth=imageWidth*IMAGE_MAX_SIZE/imageHeight;
                        newHeight=IMAGE_MAX_SIZE;
                    }
                }
                else {
                    if (imageWidth>IMAGE_MAX_SIZE)
                    {
                        newWidth=IMAGE_MAX_SIZE;
                        newHeight=imageHeight*IMAGE_MAX_SIZE/imageWidth;
                    }
                }
                bitmap=Bitmap.createScaledBitmap(loadedBitmap,(int)newWidth,(int)newHeight,false);    
                    
            }
        }
        
        catch (FileNotFoundException ex)
        {
            Log.e("FileNotFoundException", String.format("File(%s) is not found @ DownloadAsImageFromLocal", path));
        }
        catch (Exception e) 
        { 
            // Catches every other failure, including an IOException from close, after
            // FileNotFoundException has been handled above.
            Log.e("Exception", "image cannot get from gallery");
        }
        
        return bitmap;
    }
    
    /**
     * Reports the outcome of the most recent DownloadAsString call; returns true before any call
     * has been made.
     */
    public static boolean FileExistence() {
        return fileExistence;
    }
    
}
