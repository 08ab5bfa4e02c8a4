/*
 * Runs one full-screen canvas as splash logo, main menu, scrolling text viewer and short tip box,
 * and picks which one to show from imgLogo, text and isDisplayTips, in that order of priority.
 * keyPressed follows the same priority: a key first drops the logo, then closes a tip, and only
 * then acts on the selected item or scrolls the text. selectItem starts, resumes, loads or saves a
 * game, opens help or credits text, or exits, and hands the display to a GameCanvas when play
 * begins. Call updateItems after setting gameDisplayable so that item 0's label and the disabled
 * entry match.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** 菜单画面 */
public class GameMenuCanvas
  extends FullCanvas
{
  /** 游戏画面对象 */
  public Displayable gameDisplayable;
  /** 字体对象 */
  public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  /** Logo图片 */
  public static Image imgLogo;
  public Image imgBuffer;
  
  /** 标题图片 */
  public Image imgTitle;
  
  /** 左右箭头图片 */
  public Image imgArrow;
  /** 开始新游戏时设为20 */
  public static int startup;
  public static byte state;
  /** 左右箭头绘制坐标 */
  private int arrowWidth = 14;
  private int arrowHeight = 16;
  /**
   * paint moves this 4 px left on each call and resets it below 14, so the left arrow alternates
   * between x 18 and 14.
   */
  private int arrowLeftStartX = 18;
  /**
   * paint moves this 4 px right on each call and resets it above 100, so the right arrow
   * alternates between x 96 and 100.
   */
  private int arrowRightStartX = 96;
  private int arrowTopY;
  /** 单个游戏项目名称 */
  public String[] items = new String[]{"开始游戏", "读取进度", "保存进度", "帮助信息", "公司信息", "退出程序" };
  public static String infoText;
  /** 目前选中的项目 */
  public int itemIndex;
  /** 无效的项目 */
  public int invalidItemIndex = -1;
  /** 是否显示提示信息 */
  public boolean isDisplayTips = false;
  /** 提示信息内容 */
  public String tipsDetail;
  /** 提示信息第二行 */
  public String tipsExtra;
  /** 提示信息 */
  public String text;
  /** 返回页面 */
  public Displayable backDisplayable;
  /** 文本滚动坐标 */
  public int scroll;
  /** 文本末尾是否已显示，显示后不再向下滚动 */
  public boolean isTextEnd;
  /** 目前是否需要保存游戏 */
  public boolean isSaveGame = false;
  /** 记录文本框 */
  public String input = "";

  /**
   * With no running game, item 2 is disabled, so navigation skips it and paint draws it in a
   * different colour. With a running game, item 0 reads as continue and every item can be chosen.
   */
  public void updateItems()
  {
    if (gameDisplayable != null)
    {
      items[0] = "继续游戏";
      invalidItemIndex = -1;
    }
    else
    {
      items[0] = "开始游戏";
      items[2] = "保存进度";
      invalidItemIndex = 2;
    }
  }
  
  /** 显示提示信息
    * @param desc  描述文本
    * @param displayable  返回后恢复的画面
    */
  public void showTips(String desc, Displayable displayable)
  {
    text = desc + "\r\n";
    backDisplayable = displayable;
    // New text always starts from its first wrapped line.
    scroll = 0;
    repaint();
  }
  
  public void keyPressed(int key)
  {
    // startGame clears isloading only after all images are loaded, so key presses before that are
    // dropped.
    if (GameMidlet.isloading) {
      return;
    }
    // The first key after startup only removes the splash logo and frees its image. The key does
    // nothing else.
    if (imgLogo != null)
    {
      imgLogo = null;
      text = null;
      repaint();
      System.gc();
      return;
    }
    if (isDisplayTips)
    {
      isDisplayTips = false;
      repaint();
      return;
    }
    if ((key == KEY_NUM5) || (key == KEY_SOFTKEY1) || (key == KEY_SOFTKEY3))
    {
      if (text == null) {
        selectItem(itemIndex);
      } else if (!isTextEnd) {
        // While text is shown, confirm keys scroll one line down, but only while isTextEnd (set
        // in paint) is false.
        scroll += 1;
      }
      repaint();
      return;
    }
    // There is no return here, so the key also reaches the game-action checks and the repaint
    // below.
    if (key == KEY_SOFTKEY2)
    {
      // On the plain menu this resumes a running game and does nothing if there is none. In text
      // mode it closes the text and either switches to backDisplayable or returns to the menu.
      if (text == null)
      {
        if (null != gameDisplayable)
        {
          GameCanvas.display.setCurrent(gameDisplayable);
          // These images are dropped when the menu is left. paint creates them again on its next
          // call.
          imgBuffer = null;
          imgTitle = null;
          imgArrow = null;
        }
      }
      else if (backDisplayable != null)
      {
        text = null;
        GameCanvas.display.setCurrent(backDisplayable);
        imgBuffer = null;
        imgTitle = null;
        imgArrow = null;
      }
      else
      {
        text = null;
        repaint();
      }
    }
    // In text mode the index stays put and only scroll changes.
    int action = getGameAction(key);
    // Example with 6 items and invalidItemIndex 2: UP from 3 gives 2, which is skipped to 1. UP
    // from 0 gives -1, which wraps to 5.
    if (UP == action)
    {
      if (text == null) {
        itemIndex -= 1;
      }
      if (itemIndex == invalidItemIndex) {
        itemIndex -= 1;
      }
      if (itemIndex < 0) {
        itemIndex = (items.length - 1);
      }
      // The skip is checked again after wrapping, for the case where the index it wraps to is the
      // disabled one.
      if (itemIndex == invalidItemIndex) {
        itemIndex -= 1;
      }
      if (scroll > 0) {
        scroll -= 1;
      }
    }
    else if (DOWN == action)
    {
      if (text == null) {
        itemIndex += 1;
      }
      if (itemIndex == invalidItemIndex) {
        itemIndex += 1;
      }
      if (itemIndex > items.length - 1) {
        itemIndex = 0;
      }
      if (itemIndex == invalidItemIndex) {
        itemIndex += 1;
      }
      // Scrolling stops once paint reports that the end of the text is visible.
      if (!isTextEnd) {
        scroll += 1;
      }
    }
    repaint();
  }
  
  public void selectItem(int idx)
  {
    // The item is taken from the field itemIndex. For a new game, the engine state is reset and
    // the archive is set up, then the briefing is shown with the engine as its return screen, so
    // soft key 2 leaves the briefing and goes into play.
    if (itemIndex == 0) {
      if (null == gameDisplayable)
      {
        startup = 20;
        
        GameMidlet.instance.gameEngine.archiveIndex[0] = 10;
        GameMidlet.instance.gameEngine.archiveIndex[1] = 13;
        
        GameMidlet.instance.gameEngine.resetStats();
        GameMidlet.instance.gameEngine.resetState();
        
        GameMidlet.instance.gameEngine.initializeArchive();
        
        GameCanvas.singleTileImage = GameMidlet.loadImage(4, 2);
        showTips(GameMidlet.textBriefing, GameMidlet.instance.gameEngine);
      }
      else
      {
        GameCanvas.display.setCurrent(gameDisplayable);
      }
      imgBuffer = null;
      imgTitle = null;
      imgArrow = null;
    }
    if (itemIndex == 1) {
      if (GameCanvas.gameInstance.loadGame())
      {
        GameCanvas gc = null;
        if (null == gameDisplayable) {
          gc = GameMidlet.instance.gameEngine;
        } else {
          gc = (GameCanvas)gameDisplayable;
        }
        // The loaded world offset and facing are saved here and restored after the two calls
        // below, so the canvas shows the loaded values whatever those calls do to them.
        short scrollX = GameCanvas.offsetWorldX;
        short scrollY = GameCanvas.offsetWorldY;
        short dir = GameCanvas.worldFacing;
        
        gc.healPartyAfterRest(gc.currentMap);
        gc.refreshInventoryAndRoster();
        
        GameCanvas.offsetWorldX = scrollX;
        GameCanvas.offsetWorldY = scrollY;
        GameCanvas.worldFacing = dir;
        
        GameCanvas.display.setCurrent(gc);
        imgBuffer = null;
        imgTitle = null;
        imgArrow = null;
      }
      else
      {
        // A failed load shows a tip box, and any key closes it.
        isDisplayTips = true;
        tipsDetail = "无可用的记录！";
        tipsExtra = "";
      }
    }
    if (itemIndex == 2) {
      if (null != gameDisplayable)
      {
        isDisplayTips = true;
        // Saving is only reached with a running game, because item 2 is disabled otherwise. A
        // failure adds a second line asking for free storage.
        if (GameCanvas.gameInstance.saveGame()) {
          tipsDetail = "保存成功！";
          tipsExtra = "";
        } else {
          tipsDetail = "保存失败！";
          tipsExtra = "请释放存储空间";
        }
      }
      else
      {
        isSaveGame = true;
        input = "";
        repaint();
      }
    }
    if (itemIndex == 3) {
      showTips(GameMidlet.textHelp, null);
    }
    if (itemIndex == 4) {
      showTips(GameMidlet.textCredits, null);
    }
    if (itemIndex == 5)
    {
      // destroyApp has an empty body, so notifyDestroyed is what ends the MIDlet.
      GameMidlet.instance.destroyApp(false);
      GameMidlet.instance.notifyDestroyed();
    }
  }
  
  public final void showNotify()
  {
    System.gc();
    // A tip left open is not shown again when the canvas returns to the screen.
    isDisplayTips = false;
  }
  
  public void paint(Graphics g)
  {
    DirectUtils.getDirectGraphics(g);
    // The arrows and the selected item name are drawn 30 px above the bottom edge, recomputed on
    // every paint.
    arrowTopY = getHeight() - 30;
    g.setFont(font);
    g.setColor(16777215);
    g.fillRect(0, 0, getWidth(), getHeight());
    if (imgLogo != null)
    {
      // The logo is drawn centred, and nothing else is drawn while it exists.
      g.drawImage(imgLogo, getWidth() / 2, getHeight() / 2, 3);
      
      return;
    }
    // These are recreated on every paint because they are nulled when the menu is left.
    // createImage keeps the byte data for indices 8 and 9, so this repeats without error.
    imgTitle = GameMidlet.createImage(8);
    imgArrow = GameMidlet.createImage(9);
    
    g.setClip(0, 0, getWidth(), getHeight());
    
    g.setColor(8965352);
    g.fillRect(0, 0, getWidth(), getHeight());
    GameCanvas.drawFrame(g, 0, 0, getWidth() - 1, getHeight() - 1);
    g.setClip(0, 0, getWidth() - 1, getHeight() - 1);
    
    g.setColor(143936);
    if ((text == null) && (!isDisplayTips))
    {
      g.setClip(0, 0, getWidth(), getHeight());
      g.drawImage(imgTitle, 10, 5, 20);
      g.setClip(0, 0, getWidth(), getHeight());
      // Each arrow is clipped to a 14x16 box. The right one is drawn 14 px left of its box, so its
      // second 14-px-wide column shows, e.g. clip at 96 and image at 82.
      g.clipRect(arrowLeftStartX, arrowTopY, arrowWidth, arrowHeight);
      g.drawImage(imgArrow, arrowLeftStartX, arrowTopY, 20);
      g.setClip(0, 0, getWidth(), getHeight());
      g.clipRect(arrowRightStartX, arrowTopY, arrowWidth, arrowHeight);
      g.drawImage(imgArrow, arrowRightStartX - arrowWidth, arrowTopY, 20);
      
      arrowLeftStartX -= 4;
      arrowRightStartX += 4;
      if (arrowLeftStartX < 14) {
        arrowLeftStartX = 18;
      }
      if (arrowRightStartX > 100) {
        arrowRightStartX = 96;
      }
    }
    g.setClip(16, 12, getWidth() - 32 + 2, getHeight() - 24);
    if (text != null)
    {
      // Wrapping goes through GameCanvas's shared strings[0] and stringPos, which overwrites
      // whatever slot 0 held.
      int i = 0;
      int line = 0;
      GameCanvas.strings[0] = text;
      GameCanvas.stringPos = 0;
      while (!GameCanvas.isEnd(0))
      {
        String str = GameCanvas.nextLine(0, getWidth() - 32 + 3);
        // Lines before scroll are still consumed but not drawn, so scroll counts wrapped lines,
        // not characters.
        if (i >= scroll)
        {
          g.drawString(str, 16, 12 + line * (font.getHeight() + 6), 20);
          line++;
        }
        i++;
      }
      // Six or fewer lines drawn means the end is visible, so isTextEnd blocks further scrolling
      // down.
      if (line > 6) {
        isTextEnd = false;
      } else {
        isTextEnd = true;
      }
      return;
    }
    if (isDisplayTips)
    {
      g.setColor(288615);
      g.drawString(tipsDetail, getWidth() / 2, 35, 17);
      g.drawString(tipsExtra, getWidth() / 2, 55, 17);
      g.drawString("按任意键返回", getWidth() / 2, getHeight() - 50, 17);
    }
    else
    {
      g.setClip(0, 0, getWidth(), getHeight());
      // The disabled item is drawn in a different colour from the others.
      if (itemIndex == invalidItemIndex) {
        g.setColor(13487565);
      } else {
        g.setColor(12863368);
      }
      g.drawString(items[itemIndex], getWidth() / 2, arrowTopY, 17);
    }
  }
}
