/*
 * Binds the Java side to a native client through native methods for connection, authentication,
 * video, audio, commands and OpenGL drawing. It also provides static methods that log disconnect
 * and received-data events and forward them to MainActivity's static callbacks. Received bytes are
 * wrapped in an A3sBlob before being passed on.
 */
package zaltaro;

import android.util.Log;

public class NativeA3sClient {
	//---------------------- a3s API ----------------------//
	public native int ConvertToServerCoordinateX(int sx);
	public native int ConvertToServerCoordinateY(int sy);
	
	public native int MajorVersion();
    public native int MinorVersion();
	public native int Connect(String IPv4Address, int portNumber, String codecList);
	public native int Disconnect();
	public native int ReceiveData();
	public native int VideoDisplayMode(int videoDisplayMode);
	
	public native int GetVideoLimitWidth();
	public native int GetVideoLimitHeight();
	public native int ReceiveVideo();
	public native int ReceiveAudio();
	
	// Commands
	public native int SendCommandInform(byte[] bytes, int length, int bytesReserved);
	public native byte[] SendCommandExecute(byte [] bytes, int length);
	
	// Authentication
	public native int AuthenticatePass(String Pass);
	public native int AuthenticateUserPass(String Username, String Pass);
	
	// OpenGL
	public static native int OpenGLOnSurfaceCreated();
	public static native int OpenGLOnSurfaceChanged(int width, int height);
	public static native int OpenGLOnDraw();
	
	//---------------------- Packet Management (Callback) ------------------// 
	public static void DisconnectCallback()
	{
		Log.i("NATIVE", "DisconnectCallback");
		// Call disconnect callback
		MainActivity.disconnectCallback();
	}
	
	/**
	 * Builds a new A3sBlob around the given array on every call, so MainActivity.dataCallback
	 * receives a readable packet rather than raw bytes.
	 */
	public static void DataCallback(byte[] bytes)
	{
		Log.i("NATIVE", "DataCallback");
    	// Construct blob
    	A3sBlob receiveBlob = new A3sBlob(bytes);
    	
    	// Call data callback
    	MainActivity.dataCallback(receiveBlob);
	}
	
	public static void InitCallback()
	{
		Log.i("NATIVE", "Native a3s client initialized.");		
	}
}
