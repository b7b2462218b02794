/*
 * Java handle to a native dispatch-switch object: loading the class loads the
 * PelvadorDispatchSwitch library, the constructor creates the native counterpart, and finalization
 * deletes it. getInstance hands out one lazily built, shared instance.
 */
package com.pelvador.dispatchswitch;

public class DispatchSwitch extends JniObject {
	static {
		System.loadLibrary("PelvadorDispatchSwitch");
	}

	private static DispatchSwitch mDispatchSwitch = null;
	public static DispatchSwitch getInstance (){
		// The unlocked null check skips synchronization once the instance exists; the second check
		// inside the lock keeps two threads that both saw null from each building one.
		if(mDispatchSwitch == null){
			synchronized (DispatchSwitch.class) {
				if(mDispatchSwitch == null){
					mDispatchSwitch = new DispatchSwitch();
				}
			}
		}
		return mDispatchSwitch;
	}
	public interface DispatchSwitchDelegate {

		String GetDispatchUrl();

		String GetDefaultPlayUrls();

		void OnDispatchWithUrl(String dispatchData);

		void OnStartWithUrl(String url, String dispatchData);

		void OnStopPlay();

		void OnSupportResolutions(String resolutions);

		int GetBufferTimeSec();

        void OnPlayEvent(int playEvent, String strPlayInfo);
    }


	public enum PelvaDorDispatchSwitchModel {
        kPelvaDorAutoSwitchOriginalResolutionModel(0),
        kPelvaDorNoSwitchOriginalResolutionModel(1);
		private PelvaDorDispatchSwitchModel(int value){
			_value = value;
		}
		public int getValue (){
			return _value;
		}
		/**
		 * This initializer runs before the constructor body, so each constant ends up holding its
		 * passed value, 0 or 1.
		 */
		private int _value = -1;
	}

	public DispatchSwitch(){
		NewDispatchSwitch();
	}

	@Override
	protected void finalize() throws Throwable {
		DeleteDispatchSwitch();
		super.finalize();
	}
	private native void NewDispatchSwitch();
	public native void DeleteDispatchSwitch();
	public native void SetDelegate(Object delegate);
	/**
	 * Takes a PelvaDorDispatchSwitchModel value from getValue(), 0 or 1.
	 */
	public native void Init(int model);
	public native int Start(String url, String defaultUrls);
	public native void Stop();
	public native void PushMsgInfo();
	public native void SetPlayEvent(int playEvent, String strPlayInfo);
	public native int SetDispatchData(String dispatchData);
	public native void Reset();
}
