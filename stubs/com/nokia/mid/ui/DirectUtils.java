/*
 * Lacks the createImage methods of Nokia's DirectUtils.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/** 替身：代替诺基亚 UI 的 DirectUtils，只有画面调用的 getDirectGraphics */
public class DirectUtils
{
  /** 取得包着该 Graphics 的 DirectGraphics */
  public static DirectGraphics getDirectGraphics(Graphics g)
  {
    return new DirectGraphics(g);
  }
}
