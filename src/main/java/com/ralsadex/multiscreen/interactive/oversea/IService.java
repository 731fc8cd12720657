/*
 * Declares the calls the screens make on MainService. These cover commands, pictures, key, touch,
 * voice and text input sent to the TV; volume; connection to the TV; and the picture player's
 * settings and state. Stub is a plain Binder that also implements the interface, so a screen that
 * binds gets the service object itself back, not a proxy. All calls therefore run synchronously on
 * the caller's thread.
 */
package com.ralsadex.multiscreen.interactive.oversea;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * What the screens ask of MainService. The app binds the service in its own process only, so the
 * binder returned by onBind is the Stub itself and every call runs on the caller's thread.
 */
public interface IService {

	void SendCmd(int cmd, String info) throws RemoteException;

	String getLink() throws RemoteException;

	boolean SendPicture_to_TV(String path) throws RemoteException;

	boolean StopPlay() throws RemoteException;

	int getRotateTimes() throws RemoteException;

	int getPictureStyle() throws RemoteException;

	void SetPictureStyle(int style) throws RemoteException;

	void SetRotateTimes(int rotateTimes) throws RemoteException;

	int GetAutoPlayValue() throws RemoteException;

	void SetAutoPlayValue(int autoplay) throws RemoteException;

	boolean GetConnectState() throws RemoteException;

	boolean GetPicturePlayerState() throws RemoteException;

	void SetPicturePlayerState(boolean exit_flag) throws RemoteException;

	boolean GetPicturePlayExit_State() throws RemoteException;

	void SetPicturePlayExit_State(boolean exit_state) throws RemoteException;

	boolean isConnected2Tv() throws RemoteException;

	int getConnectionType() throws RemoteException;

	boolean connectToTv() throws RemoteException;

	void disconnectFromTv() throws RemoteException;

	void sendTouchAction(int x, int y) throws RemoteException;

	String getDeviceUUID() throws RemoteException;

	void InitDevice() throws RemoteException;

	int gettvVolume() throws RemoteException;

	String getDeviceIp() throws RemoteException;

	void SettvVolume(int tv_Volume) throws RemoteException;

	void sendKeyAction(int number) throws RemoteException;

	void sendVoiceRecord(String command) throws RemoteException;

	void sendEditTextToTv(String editText) throws RemoteException;

	String GetTvApplicationVersion() throws RemoteException;

	String GetClientType() throws RemoteException;

	/**
	 * The in-process binder: MainService returns one from onBind and the screens get it back from
	 * their ServiceConnection.
	 */
	public static abstract class Stub extends Binder implements IService {

		/**
		 * Stub overrides no Binder transaction method, so its methods can only be called on the
		 * object itself, within the process.
		 */
		public Stub() {
		}

		/** The service behind a binder from onServiceConnected; null when the binder is not ours. */
		public static IService asInterface(IBinder b) {
			// Only a binder from the same process passes this check. A proxy from another process
			// is not an IService and gives null, so callers must check the result before using it.
			if (b instanceof IService) {
				return (IService) b;
			}
			return null;
		}
	}
}
