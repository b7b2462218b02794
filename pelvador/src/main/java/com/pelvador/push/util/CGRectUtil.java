/*
 * Places a source-sized rectangle in a destination area while keeping its aspect ratio, either
 * fitting inside it or covering it, and formats a rectangle as text. Both adjust methods compare
 * width and height ratios, scale to the destination on one axis and centre the other axis.
 */
package com.pelvador.push.util;

public class CGRectUtil {

  public static class CGRect {
    public float x;
    public float y;
    public float width;
    public float height;

    public CGRect(float x, float y, float w, float h) {
      this.x = x;
      this.y = y;
      this.width = w;
      this.height = h;
    }
  }

  public static String toStringWithRect(CGRect rect) {
    return "X:" + rect.x + " Y:" + rect.y + " Width:" + rect.width + " Height:" + rect.height;
  }

  /**
   * 适应分辨率
   */
  public static CGRect adjustFitScreenFrame(CGRect sFrame, CGRect destframe) {
    // A zero destination side would divide by zero below, so an all-zero rectangle is returned.
    if (destframe.width == 0f || destframe.height == 0) {
      return new CGRect(0, 0, 0, 0);
    }
    float widthRatio = sFrame.width / destframe.width;
    float heightRatio = sFrame.height / destframe.height;
    // For a 1920x1080 source in a 1080x1920 area, the ratios are 1.78 and 0.56, giving width 1080,
    // height 607.5 and y 656.25.
    if (widthRatio > heightRatio) {
      float resultW = destframe.width;
      float resultH = destframe.width / sFrame.width * sFrame.height;
      return new CGRect(0, -(resultH - destframe.height) / 2, resultW, resultH);
    } else if (widthRatio < heightRatio) {
      float resultW = destframe.height / sFrame.height * sFrame.width;
      float resultH = destframe.height;
      return new CGRect(-(resultW - destframe.width) / 2, 0, resultW, resultH);
    } else {
      // On equal ratios the destination object itself is returned with x and y zeroed, so the
      // caller's rectangle is changed.
      destframe.x = 0f;
      destframe.y = 0f;
      return destframe;
    }
  }

  /**
   * 填满分辨率
   */
  public static CGRect adjustFullScreenFrame(CGRect sFrame, CGRect destframe) {
    if (destframe.width == 0f || destframe.height == 0) {
      return new CGRect(0, 0, 0, 0);
    }
    float widthRatio = sFrame.width / destframe.width;
    float heightRatio = sFrame.height / destframe.height;
    // For the same case, fill gives height 1920, width about 3413.3 and x about -1166.7.
    if (widthRatio > heightRatio) {
      float resultW = destframe.height / sFrame.height * sFrame.width;
      float resultH = destframe.height;
      return new CGRect(-(resultW - destframe.width) / 2, 0, resultW, resultH);
    } else if (widthRatio < heightRatio) {
      float resultW = destframe.width;
      float resultH = destframe.width / sFrame.width * sFrame.height;
      return new CGRect(0, -(resultH - destframe.height) / 2, resultW, resultH);
    } else {
      destframe.x = 0f;
      destframe.y = 0f;
      return destframe;
    }
  }
}
