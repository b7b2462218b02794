/*
 * Records frame arrival times to estimate the live frame rate and says to drop frames once it
 * reaches the target; every method locks the same instance.
 */
package com.pelvador.push.util;

import java.util.ArrayList;

public class DropFrameUtil {

  private ArrayList<Long> mTimestepQueue = new ArrayList<Long>();
  private int mVideoFps = 15;
  private final int mQueueTime = 200;

  public void setVideoFps(int fps) {
    this.mVideoFps = fps;
  }

  public synchronized void addFrameData() {
    mTimestepQueue.add(System.currentTimeMillis());
    // This caps the list at fps times 200 entries, 3000 at the default 15, and drops the oldest
    // first.
    if (mTimestepQueue.size() > mVideoFps * mQueueTime) {
      mTimestepQueue.remove(0);
    }
  }

  public synchronized float currentFps() {
    if (mTimestepQueue.size() < 2) {
      return 0f;
    }
    long firstTime = mTimestepQueue.get(0);
    // This divides the count by the time since the oldest entry: 30 entries over 2000 ms give 15
    // fps.
    return mTimestepQueue.size() * 1000f / (System.currentTimeMillis() - firstTime);
  }

  /**
   * 根据当前帧率计算是否需要丢帧
   */
  public synchronized boolean isNeedDrop() {

    float fps = currentFps();

    if (fps < mVideoFps) {
      return false;
    } else {
      return true;
    }
  }

  public synchronized void reset() {
    mTimestepQueue.clear();
  }
}
