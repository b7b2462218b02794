package com.pelvador.dispatchswitch;

/**
 * Base of the JNI classes: holds the handle of the native object that the C side keeps for this
 * instance. Only native code sets and reads it.
 */
public class JniObject {
	protected long mNativeObject = 0;
}
