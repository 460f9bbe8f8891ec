package com.googlecode.fenravia;

/**
 * JNI wrapper around the native iLBC codec, used as a single shared instance.
 */
public class Codec {
  /**
   * Created when the class is first used, so the native library is loaded and initialised once,
   * before instance() returns.
   */
  private static final Codec INSTANCE = new Codec();

  /**
   * Encodes a pcm buffer into an iLBC encoded buffer.
   * 
   * @return the value returned by the native encoder
   */
  public native int encode(byte[] pcm, int pcmOffset, int pcmLen,
      byte[] encoded, int mode);

  /**
   * Decodes an iLBC encoded buffer into a pcm buffer.
   * 
   * @return the value returned by the native decoder
   */
  public native int decode(byte[] encoded, int encodedOffset, int encodedLen,
      byte[] pcm, int mode);

  private native int init(int mode);

  private Codec() {
    // The library must be loaded before any native method, init included, can be called.
    System.loadLibrary("ilbc-codec");
    init(30);
  }

  public static Codec instance() {
    return INSTANCE;
  }
}
