/*
 * Loads text or images from either app-private internal storage or an HTTP URL, and saves or
 * deletes internal files. Both Open methods take a bit mask of LOCATION_ flags. Internal storage
 * is tried first when its bit is set, and HTTP is tried only if that produced nothing, with the
 * same path string used both as the file name and as the URL. Text is read line by line, and its
 * line count is posted to an optional Handler. Bitmaps are converted to RGB_565 and shrunk so that
 * neither side exceeds IMAGE_MAX_SIZE.
 */
package zaltaro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileManager
{
    /// maximum image side and loading location flags
    static final int IMAGE_MAX_SIZE = 500;
    /**
     * Bit flags for loadingStatus that can be OR-ed together; for example, 1 | 16 = 17 tries
     * internal storage and then HTTP.
     */
    public static final int LOCATION_INTERNAL = 1;
    public static final int LOCATION_HTTP = 16;
    
    /// constructor
    public FileManager()
    {}
    
    /// read file as string
    public static String OpenAsString(
            Context context,
            String path,
            Handler progressDialogHandler,
            int loadingStatus)
    {
        // Stays null unless a source was opened and fully read; a source that opens but is empty
        // yields an empty string, not null.
        String returnStr = null;
        try
        {
            BufferedReader breader = null;
            // read internal file if it exists
            if ((loadingStatus & LOCATION_INTERNAL) != 0)
            {
                // read file from given path
                try 
                {
                    // openFileInput only accepts names inside the app's private directory, so a
                    // path containing a separator fails here and falls through to HTTP when that
                    // bit is set.
                    breader = new BufferedReader(new InputStreamReader(context.openFileInput(path)));
                }
                catch (Exception ex)
                {
                    // Reset to null so that the check below goes on to try HTTP.
                    breader = null;
                    Log.i("Exception", String.format("[FileHandler.java, OpenAsString] File %s can not be opened from internal storage", path));
                }
            }
            
            // if internal file does not exist, read URL link from HTTP connection
            if (breader == null && (loadingStatus & LOCATION_HTTP) != 0)
            {
                try 
                {
                    URL url = new URL(path);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    // A connect timeout surfaces at getInputStream and is caught just below; a
                    // read timeout surfaces later in readLine and reaches the outer catch, which
                    // returns null.
                    urlConnection.setConnectTimeout(5000);
                    urlConnection.setReadTimeout(5000);
                    breader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                }
                catch (Exception ex)
                {
                    breader = null;
                    Log.i("Exception", String.format("[FileHandler.java, OpenAsString] File %s can not be downloaded from HTTP", path));
                }
            }
            
            if (breader != null)
            {
                int i = 0;
                StringBuffer concateString = new StringBuffer();
                while (true)
                {
                    // readLine drops line terminators, so each line is re-appended with the
                    // platform separator; a 3-line text gets 3 separators, including a trailing
                    // one.
                    String curStr = breader.readLine();
                    if (curStr == null)
                        break;
                    
                    concateString.append(curStr);
                    concateString.append(System.getProperty("line.separator"));
                    
                    ++i;
                }
                
                // Sent once, after the whole read, as what 0 with arg1 holding the line count, and
                // only when a Handler was given.
                Message numMsg = new Message();
                numMsg.what = 0; 
                numMsg.arg1 = i;
                if (progressDialogHandler != null)
                    progressDialogHandler.sendMessage(numMsg);
                returnStr = concateString.toString();
                breader.close();
            }
            else
                Log.e("Exception", String.format("[FileHandler.java, OpenAsString] File %s can not be opened", path));
        }
        catch (Exception ex)
        {
            // Any failure while reading, including a read timeout, discards the partial text and
            // returns null.
            Log.e("Exception", "[FileHandler.java, OpenAsString] Exception occured");
            returnStr = null;
        }
        
        return returnStr;

    }
    
    /// read file as bitmap
    public static Bitmap OpenAsBitmap(
            Context context, 
            String path, 
            Handler progressDialogHandler, 
            int loadingStatus)
    {
        Bitmap returnImg = null;
        if ((loadingStatus & LOCATION_INTERNAL) != 0)
        {
            // read file from given path
            try 
            {
                InputStream in = context.openFileInput(path);
                // decodeStream returns null for bytes it cannot decode, which also triggers the
                // HTTP fallback below.
                returnImg = BitmapFactory.decodeStream(in);
                in.close();
            }
            catch (Exception ex)
            {
                returnImg = null;
                Log.i("Exception", String.format("[FileHandler.java, OpenAsBitmap] File %s can not be opened from internal storage", path));
            }
        }
        
        // if internal file does not exist, read URL link from HTTP connection
        if (returnImg == null && (loadingStatus & LOCATION_HTTP) != 0)
        {
            try 
            {
                URL url = new URL(path);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(5000);
                InputStream in = urlConnection.getInputStream();
                returnImg = BitmapFactory.decodeStream(in);
                in.close();
                urlConnection.disconnect();
            }
            catch (Exception ex)
            {
                returnImg = null;
                Log.i("Exception", String.format("[FileHandler.java, OpenAsBitmap] File %s can not be downloaded from HTTP", path));
            }
        }
        
        if (returnImg == null)
        {
            Log.e("Exception", String.format("[FileHandler.java, OpenAsBitmap] File %s can not be opened", path));
            returnImg = null;
        }
        else
        {
            // Makes an immutable RGB_565 copy, 2 bytes per pixel with no alpha, before any
            // scaling.
            returnImg = returnImg.copy(Bitmap.Config.RGB_565, false);
            //Adjust image size
            float imageHeight=returnImg.getHeight();
            float imageWidth=returnImg.getWidth();
            float newWidth=imageWidth;
            float newHeight=imageHeight;
            
            // Scales the longer side down to IMAGE_MAX_SIZE while keeping the aspect ratio; for
            // example, 600 wide by 1000 high becomes 300 by 500. Square images take this branch,
            // and images with both sides at most 500 are returned unscaled.
            if (imageHeight>=imageWidth&&imageHeight>IMAGE_MAX_SIZE){
                
                newWidth = imageWidth*IMAGE_MAX_SIZE/imageHeight;
                newHeight = IMAGE_MAX_SIZE;
                returnImg=Bitmap.createScaledBitmap(returnImg, (int)newWidth, (int)newHeight, false);
            }
            else if (imageWidth>=imageHeight&&imageWidth>IMAGE_MAX_SIZE)
            {
                // For example, 800 wide by 600 high becomes 500 by 375; the int casts truncate
                // fractional sizes.
                newWidth = IMAGE_MAX_SIZE;
                newHeight = imageHeight*IMAGE_MAX_SIZE/imageWidth;
                returnImg=Bitmap.createScaledBitmap(returnImg, (int)newWidth, (int)newHeight, false);
            }
            
        }
        
        return returnImg;
    }
    
    /// delete given file
    public static void Delete(Context context, String filename)
    {
        // delete cache file
        context.deleteFile(filename);
    }
  
    /// save content into given file
    public static boolean Save(Context context, String filename, byte[] content, int mode)
    {
        // Returns true only if open, write and close all succeed; each failure prints its stack
        // trace and returns false. mode is passed straight to openFileOutput, for example
        // MODE_PRIVATE to replace the file or MODE_APPEND to add to it.
        boolean result = false;
        
        FileOutputStream fOut;
        try 
        {
            fOut = context.openFileOutput(filename, mode);        
        } 
        catch(FileNotFoundException e) 
        {
            e.printStackTrace();
            return result;
        }

        try 
        {
            // Writes the whole array in a single call.
            fOut.write(content, 0, content.length);        
        } 
        catch(IOException e) 
        {
            e.printStackTrace();
            return result;
        }
        
        try 
        {
            fOut.close();
            
            result = true;
        } 
        catch(IOException e) 
        {
            e.printStackTrace();
        }     
        
        return result;
    }
}
