/*
 * Acts as the MIDlet entry point: startApp runs a billing check once and then startGame. startGame
 * reads the packed resource into imgTiles and imgData, shows the splash menu, builds the
 * GameCanvas with its strings, keeps the splash up for at least 2 seconds, and then loads the tile
 * images. loadImage writes a tile's bytes into an image array before createImage decodes it, and
 * createImage frees the source bytes of some indices. showTextScreen swaps in a fresh menu showing
 * one string and resets the engine.
 */
import com.sincetimes.billing.midp.TrialOnLaunches;

import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/** 游戏主类 */
public class GameMidlet
  extends MIDlet
{
  /**
   * This is static and set only after a passing check, so later startApp calls in the same process
   * skip billing.
   */
  private static boolean isMasTrialStarted = false;
  /** 加载的图块数据 */
  public static byte[][] imgTiles;
  /** 加载的图片数据 */
  public static byte[][] imgData;
  /** 是否正在加载 */
  public static boolean isloading = true;
  
  public static Image[] tracks = new Image[12];
  /** 游戏主画面对象 */
  public GameCanvas gameEngine;
  /** 关于信息 */
  public static String textCredits;
  /** 帮助信息 */
  public static String textHelp;
  /** 游戏简介 */
  public static String textBriefing;
  /** 主窗口，供其它类引用 */
  public static GameMidlet instance;
  
  protected void startApp()
    throws MIDletStateChangeException
  {
      if(!isMasTrialStarted)
      {
          if(!TrialOnLaunches.checkOnLaunchesBilling(this))
          {
              notifyDestroyed();
              return;
          }
          isMasTrialStarted = true;
      }
      startGame();
  }
  
  /**
   * Resource layout: 3 ignored bytes, the entry count, the tile count, a 2-byte big-endian length
   * per entry, and then each entry's data after one ignored byte. Tiles come first. Image entries
   * from tilesetIndex + tile count onward are matched to imgBinary bits, starting at bit 0.
   * Example with 3 tiles, tilesetIndex 0 and imgBinary 5: entry 3 goes to imgData[0], entry 4 is
   * skipped, and entry 5 goes to imgData[2].
   */
  public static final void loadResources(int tilesetIndex, int imgBinary)
  {
    try
    {
      DataInputStream is = new DataInputStream(instance.getClass().getResourceAsStream("/ojp"));
      is.read(); is.read(); is.read();
      
      int imageCount = is.read();
      int imgTileNum = is.read();
      // imgData is allocated only on the first call, so later calls add slots without clearing
      // loaded ones.
      if (imgData == null) {
        imgData = new byte[imageCount - imgTileNum][];
      }
      imgTiles = new byte[imgTileNum][];
      
      short[] imageLength = new short[imageCount];
      for (int i = 0, t = 1; i < imageCount; i++)
      {
        imageLength[i] = ((short)(is.read() * 256 + is.read()));
        if (i < imgTileNum) {
          imgTiles[i] = new byte[imageLength[i]];
        }
        if (i >= tilesetIndex + imgTileNum)
        {
          if ((t & imgBinary) > 0) {
            imgData[(i - imgTileNum)] = new byte[imageLength[i]];
          }
          t <<= 1;
        }
      }
      // Each loaded bit is cleared at 461, so reading stops once all requested images are in. With
      // imgBinary 0, not even tiles are read.
      for (int i = 0, t = 1; (i < imageCount) && (imgBinary > 0); i++)
      {
        is.read();
        if (i >= tilesetIndex + imgTileNum)
        {
          if ((t & imgBinary) > 0)
          {
            is.readFully(imgData[(i - imgTileNum)]);
            
            imgBinary &= ~t;
          }
          else
          {
            is.skipBytes(imageLength[i]);
          }
          t <<= 1;
        }
        else if (i < imgTileNum)
        {
          is.readFully(imgTiles[i]);
        }
        else
        {
          is.skipBytes(imageLength[i]);
        }
      }
      is.close();
      is = null;
      imageLength = null;
      System.gc();
    }
    catch (Exception e) {}
  }
  
  public static final Image loadImage(int imgIndex, int imgFillIndex)
  {
    if (imgFillIndex != 255)
    {
      // The tile's first two bytes give a big-endian offset. Four fixed bytes go just before it,
      // and tile bytes from index 2 on are copied starting at it. Example: a tile starting 1, 44
      // gives offset 300, so the fixed bytes land at 296–299.
      int imgFillLength = imgTiles[imgFillIndex][0] * 256 + imgTiles[imgFillIndex][1];
      imgData[imgIndex][(imgFillLength - 4)] = 80;
      imgData[imgIndex][(imgFillLength - 3)] = 76;
      imgData[imgIndex][(imgFillLength - 2)] = 84;
      imgData[imgIndex][(imgFillLength - 1)] = 69;
      for (int i = 2; i < imgTiles[imgFillIndex].length; i++) {
        imgData[imgIndex][(imgFillLength - 2 + i)] = imgTiles[imgFillIndex][i];
      }
    }
    return createImage(imgIndex);
  }
  
  public static final Image createImage(int imgIndex) {
    Image img = Image.createImage(imgData[imgIndex], 0, imgData[imgIndex].length);
    // Source bytes are freed for indices below 7 except 3 and 4, so only those two and indices 7
    // and up can be decoded again.
    if ((imgIndex < 7) && (imgIndex != 3) && (imgIndex != 4)) {
      imgData[imgIndex] = null;
    }
    return img;
  }
  
  /** Microedition通用函数 */
  public final void destroyApp(boolean unconditional) {}
  
  public final void pauseApp() {}
  
  public final void showTextScreen(byte screenIndex)
  {
    // The menu gets no gameDisplayable and no return screen, so save is disabled and soft key 2
    // goes back to the menu.
    GameCanvas.exitPromptType = 4;
    GameMenuCanvas screen = new GameMenuCanvas();
    screen.updateItems();
    Display.getDisplay(this).setCurrent(screen);
    // Masking with 0xFF turns a negative byte into an index from 128 to 255, e.g. -56 becomes 200.
    screen.showTips(GameCanvas.strings[(screenIndex & 0xFF)], null);
    
    gameEngine.resetStats();
    gameEngine.resetState();
  }
  
  /** 启动游戏 */
  public void startGame()
  {
    // A non-null imgData means the game has already started, so a repeated startApp does nothing.
    if (imgData != null) {
      return;
    }
    loadResources(0, 268435455);
    isloading = true;
    long startTime = System.currentTimeMillis();
    
    GameCanvas.display = Display.getDisplay(this);
    
    GameMenuCanvas startup = new GameMenuCanvas();
    startup.updateItems();
    GameMenuCanvas.imgLogo = createImage(0);
    Display.getDisplay(this).setCurrent(startup);
    
    gameEngine = new GameCanvas();
    gameEngine.currentMap = 240;
    gameEngine.loadStrings();
    
    // These are copied out because the menu's text paint reuses strings[0].
    textBriefing = GameCanvas.strings[0];
    textHelp = GameCanvas.strings[1];
    textCredits = GameCanvas.strings[2];
    GameMenuCanvas.infoText = GameCanvas.strings[3];
    
    System.gc();
    // This busy-wait keeps the splash up until 2 seconds after startTime, load time included.
    while (System.currentTimeMillis() - startTime < 2000L) {

    }
    startup.repaint();
    
    GameCanvas.loadTiles();
    GameCanvas.singleTileImage = loadImage(4, 2);
    GameCanvas.part2x1Image = loadImage(5, 0);
    // Keys are accepted from here on, and the first one dismisses the logo.
    isloading = false;
  }
  
  public GameMidlet()
  {
    // loadResources reads through instance, so the MIDlet must be constructed before any loading.
    instance = this;
  }
}
