package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/** 替身：代替诺基亚 UI 的 FullCanvas（模拟器没有诺基亚类），即全屏模式的 Canvas */
public abstract class FullCanvas
  extends Canvas
{
  public FullCanvas()
  {
    setFullScreenMode(true);
  }
}
