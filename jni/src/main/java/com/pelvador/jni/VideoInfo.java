package com.pelvador.jni;

/**
 * One video frame or sample: its bytes, their length, the picture size, the timestamp and the
 * media (colour) format.
 */
public class VideoInfo
{
    public byte[] data;
    public int size;
    public int width;
    public int height;
    public long ts;
    public int mediaFormat;
}
