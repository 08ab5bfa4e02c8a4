/*
 * Unlike Nokia's FullCanvas, addCommand and setCommandListener do not throw here.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/** 替身：代替诺基亚 UI 的 FullCanvas（模拟器没有诺基亚类），即全屏模式的 Canvas */
public abstract class FullCanvas
  extends Canvas
{
  /** 左软键、右软键与选择键的键码 */
  public static final int KEY_SOFTKEY1 = -6;
  public static final int KEY_SOFTKEY2 = -7;
  public static final int KEY_SOFTKEY3 = -5;

  public FullCanvas()
  {
    setFullScreenMode(true);
  }
}
