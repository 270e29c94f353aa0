import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameScreen extends Canvas
{
public static Enemy[] unit;
private int[] primaryTable;
private int[] secondaryTable;
public static boolean active = true;
public static int stateCounter = 0;
public static int result;
private static Vector towers;
private Tower currentTower;
private byte towerTypeToPlace;
private byte subState = 1;
    public static int gold = 3500;
private static int pointerX;
private static int pointerY;
private static boolean toggle;
public static Image cachedImage;
private static byte selection;
private static int tick;
private static byte phase;
private Image[] logoImages;
private String[] logoNames = {"logo_SP.png", "logo_CP.png"};
private int countdown = 10;
private boolean ready;
private byte paintScene = 5;
private int stepCount;
private static int loadStep = 0;
private SpriteData[] sprites = new SpriteData[3];
private Animator[] animators = new Animator[3];
private SpriteData actionSprite;
private Animator actionAnimator;
public static int frameIndex;
static Font font;
private int keysPressed;
private int keysDown;
private int keysReleased;
private boolean inputActive = false;
public static int battleState = 0;
public static int[] counts = new int[7];
public static int firstEnemy = 0;
public static Graphics screenGraphics;
public static int mapOffsetX;
public static int mapOffsetY;
private static int cursorX;
private static int cursorY;
public static int score = 0;
public static int bonus = 0;
public static Image[] images = new Image[3];
private boolean musicOn;
private int levelPage;
private static boolean showInfo;
private int selectedTower;
private static boolean sellRequested;
private static boolean normalUpgrade = true;
private int[] levelStars = new int[21];
private static boolean sellMenuOpen = false;
public static int activeCount;
public static int enemyLimit;
private static boolean upgradeRequested = false;
private int upgradeX;
private int upgradeY;
private int upgradeValue;
private int levelCursor;
private int levelCount;
private int levelColumns;
private static Player musicPlayer;
private static String[] mediaTypes = {"audio/x-tone-seq", "audio/midi", "audio/x-wav"};
private static String currentMusic = "";
static byte[] records = new byte[35];


private void generateStage(int[] positions, int[] ids) {
	int q = 0;
	int cm = 0;
	int ageX = 0;
	int le = 0;
	int index = 0;
	for(int i=0; i<ids.length; i++) {
		int tileX = positions[(i<<1)];
		int tileY = positions[(i<<1)+ 1];
		// Ids pack three fields: hundreds give the tower type, tens the grade, and a units digit
		// of 0 means plain. For example, 231 gives type 2, grade 3, not plain. positions must hold
		// an x,y pair per id.
		int towerType = ids[i]/100;
		int grade = ids[i]/10%10;
		boolean plain = ids[i]%100%10 == 0;
		currentTower = new Tower(towerType,tileX,tileY,grade,plain);
  		// Tile value 10 marks the tile as taken by a tower; selling or replacing a tower puts back
  		// 6.
  		MapData.setTile(tileX,tileY,(byte)10,true);
		towers.addElement(currentTower);
	}
 }
 private void generateStageWithDamage(int[] positions, int[] ids, int[] values) {
	int q = 0;
	int cm = 0;
	int ageX = 0;
	int le = 0;
	int index = 0;
	for(int i=0; i<ids.length; i++) {
		int tileX = positions[(i<<1)];
		int tileY = positions[(i<<1)+ 1];
		int towerType = ids[i]/100;
		int grade = ids[i]/10%10;
		boolean plain = ids[i]%100%10 == 0;
		currentTower = new Tower(towerType,tileX,tileY,grade,plain);
		currentTower.totalDamage = values[i];
  		MapData.setTile(tileX,tileY,(byte)10,true);
		towers.addElement(currentTower);
	}
}
private void updateAndDrawTowers(Graphics graphics)
{
	for(int s = 0;s< towers.size();s++) {
		if((Tower)towers.elementAt(s) != null) {
		Tower move = (Tower)towers.elementAt(s);
		move.bx = mapOffsetX + move.pixelX;
 		move.by = mapOffsetY + move.pixelY;
		int[] real_Array = new int[4];
		real_Array[0] = move.bx-move.size;
		real_Array[1] = move.bx+move.size;
		real_Array[2] = move.by-move.size;
 		real_Array[3] = move.by+move.size;

 		int[]real2_Array =new int[4]; 
 		real2_Array[0] = move.bx-move.range;
 		real2_Array[1] = move.bx+move.range;
 		real2_Array[2] = move.by-move.range;
 		real2_Array[3] = move.by+move.range;
		move.rangeBox = real2_Array;
		if(move.bx>-100 && move.bx<240 && move.by>-100 && move.by < 279)
			graphics.drawImage(ImageLoader.load(move.imagePath),move.bx+16,move.by,17);
		if(move.bx>0 && move.bx<240 && move.by>0 && move.by<279)
		move.effectData.draw(graphics,move.bx+16,move.by+16,false,false,move.anim.frames[0]);

		move.slot++;
		move.upgradable = move.canUpgrade();
		if(battleState == 0)
		{
			if(GameConfig.RFIDKey == 1)
				move.attackInterval = move.baseInterval/2;
			else
				move.attackInterval = move.baseInterval;
		}
		attack: {
		// Attacks fire once every attackInterval frames, so attackInterval must not be zero. While
		// boosted, a baseInterval of 10 gives an attack every 5 frames.
		if(move.slot%move.attackInterval == 0) {

			for(int k = firstEnemy;k< activeCount;k++)
			{
				if(unit[k]==null) {continue;}
				// The range box is open, so an enemy exactly on its edge counts as out of range
				// and releases any slot it held.
				if(unit[k].hp<=0 || unit[k].screenX <= move.rangeBox[0] || unit[k].screenX >= move.rangeBox[1] || unit[k].screenY <= move.rangeBox[2] || unit[k].screenY >= move.rangeBox[3] || unit[k].dead || unit[k].mapX <= 16 || unit[k].mapY <= 16) {
					// the enemy left the range: free its target slot
					for(int jk=0;jk<move.attackMode;jk++) {
						if(move.targetIds[jk] == k) {
							// Clamped so that repeated releases never push hitCount below 0.
							move.hitCount=(move.hitCount-1)>0?(move.hitCount-1):0;
						 	move.targetIds[jk] = -1;
						}
					}
					continue;
				}

				Enemy enemy = unit[k];
				// This runs for every targeted enemy on every attack; playMusic returns at once
				// while a player is started.
				CMidlet.gameCanvas.playMusic("battle",true,1);	

				move.effectActive = true;
				move.effectAnim = new Animator();
				switch(move.towerType) {
					case 2:
						move.effectSprite = ImageLoader.loadData("/a/huoyanxiaoguo.dat");
						move.effectAnim.setFrame(1,move.effectSprite);
					break;
					case 4:
						move.effectSprite = ImageLoader.loadData("/a/dianqiu.dat");
						move.effectAnim.setFrame(0,move.effectSprite);
					break;
					default:
					break;				
				}	
				move.originX = move.pixelX;
				move.originY = move.pixelY; 

				move.effectSlots[0] = move.bx;
				move.effectSlots[1] = move.by;
				move.effectSlots[2] = enemy.kind;
				// Stores the enemy's tile; later shifts by 4 turn it back into the tile's top-left
				// pixel. For example, mapX 40 gives tile 2, which gives pixel 32.
				move.effectSlots[6] = enemy.mapX/16;
				move.effectSlots[7] = enemy.mapY/16;
				move.effectSlots[3] = move.towerId;
				move.effectSlots[4] = 0;
				move.effectSlots[5] = move.cooldown;

				// effectSlots were already overwritten with this enemy before this check, so a
				// full tower's effect still aims at the last enemy seen.
				if(move.hitCount>=move.attackMode) {
					break attack;
				}
				move.targetIds[move.hitCount] = k;
				move.hitCount++;

				enemy.hit = true;
				switch(move.towerType) {
					case 1:
						enemy.effectFile = "jiqiangguangxiao.dat";
					break;
					case 2:
						enemy.effectFile = "huoyanxiaoguo.dat";
					break;
					case 3:
						enemy.effectFile = "dabaozha.dat";
					break;
					case 4:
						enemy.effectFile = "diantaxiaoguo.dat";
					break;
					default:
					break;
				}
				enemy.effectData = ImageLoader.loadData("/a/"+enemy.effectFile);
				enemy.effectAnim = new Animator();
				move.attackTargets();
			}
		}
		// The labelled break above jumps past this reset, so a tower whose target slots are full
		// keeps hitCount at attackMode until enemies leaving range free slots.
		move.hitCount = 0;
		}
		if(move.boosted)  {
			move.animState =  1;
			move.anim.setFrame(0,move.effectData);
		}
		
		if(move.animState==1) {
			move.animating = true;
			move.anim.advance(move.effectData,1,false);
			if(move.anim.frames[4]==1) {
				if(move.boosted) {
					// Clearing the shared key ends the boost for every tower, not only this one.
					GameConfig.RFIDKey = 0;
					move.boosted = false;
					move.anim.setFrame(1,move.effectData);
					move.animState=0;	
				}
				else {
					move.anim.setFrame(2,move.effectData);
					move.animState=2; 
				}
			}
		} else {
			move.anim.advance(move.effectData,-1,false);
		}
     
		if(move.level > 0 )
        {
        	drawClippedRegion(graphics,ImageLoader.load("/level.png"),(move.level-1)*11,0,11,13,0,move.bx,(move.by + 18),0);
        }
		
		if(move.effectActive) {
			// Types 1 and 3 draw no travelling effect. Phase 0 moves the projectile by stepX/stepY
			// until it is within hitRadius of the tile; only type 2 then goes on to a burn.
			if(move.towerType != 1 && move.towerType != 3) {
				switch(move.effectPhase) {
					case 0:
					if(move.originX > ((move.effectSlots[6]<<4)-move.hitRadius) && move.originX < ((move.effectSlots[6]<<4)+move.hitRadius) && move.originY < ((move.effectSlots[7]<<4)+move.hitRadius) && move.originY > ((move.effectSlots[7]<<4)-move.hitRadius))
					{
						if(move.towerType == 2) {
							move.effectPhase++;
							move.effectAnim.setFrame(2,move.effectSprite);
							break;
						}
						move.effectActive = false;
						break;
					} 
					if(move.originX < move.effectSlots[6]<<4)
					{
					move.originX += move.stepX;
					if(move.originY < move.effectSlots[7]<<4)
					move.originY += move.stepY;
					else
					move.originY -= move.stepY;
					}
					else 
					{
					move.originX -= move.stepX;
					if(move.originY < move.effectSlots[7]<<4)
					move.originY += move.stepY;
					else
					move.originY -= move.stepY;
					}
					break;
					case 1:	
					move.originX=((move.effectSlots[6]<<4)+8);
					move.originY=((move.effectSlots[7]<<4)+8);
					if(move.towerType == 2 && move.effectAnim.frames[4]==1)
			 		{
						move.effectPhase++;
						move.effectAnim.setFrame(3,move.effectSprite);
			 		}
					break;
					case 2:
					move.originX=((move.effectSlots[6]<<4)+8);
					move.originY=((move.effectSlots[7]<<4)+8);
					if(move.towerType == 2) {
						// the burn lasts burnDuration seconds
						int duration = move.burnDuration;
				  		move.burnTicks++;
						// With a mapWidth of 50, a burn second passes every 20 ticks. mapWidth
						// must be between 1 and 1000, or the modulus is zero.
						if(move.burnTicks%(1000/GameConfig.mapWidth) == 0)
							move.burnSeconds++;
						boolean burnDone;
						if(move.burnSeconds==duration) {
							move.burnTicks = 0;
							move.burnSeconds = 0;
							burnDone = true;
						} else {
							burnDone = false;
						}
						if(burnDone) {
							move.effectPhase = 0;
							move.effectActive = false;
						}
					}
					break;
					default:	
					break;
				}
				if(move.bx>0 && move.bx<240 && move.by>0 && move.by<279)
				move.effectSprite.draw(graphics,mapOffsetX + move.originX,mapOffsetY + move.originY,false,false,move.effectAnim.frames[0]);
				move.effectAnim.advance(move.effectSprite,-1,false);
			}
		}
		}
		
		if(GameConfig.RFIDKey==1 && battleState==0)
			((Tower)towers.elementAt(s)).boosted=true;
		if(cursorX == ((Tower)towers.elementAt(s)).pixelX && cursorY == ((Tower)towers.elementAt(s)).pixelY) {

			selectedTower = s;
			
			if(showInfo)
				towers.elementAt(s);
			else
				towers.elementAt(s);
			// The sale waits until the action animation reports its end frame.
			if(sellRequested && actionAnimator.frames[4]==1)
			{
				MapData.setTile(((Tower)towers.elementAt(s)).pixelX/16,((Tower)towers.elementAt(s)).pixelY/16,(byte)6,false);
				towers.elementAt(s);
				// Refund example: with a table value of 1000, counts[6]==1 returns 800, otherwise
				// 500.
				if(counts[6] == 1)
					GameScreen.gold += GameConfig.enemyHp[((Tower)towers.elementAt(s)).towerType-1] - 200;
				else
					GameScreen.gold += GameConfig.enemyHp[((Tower)towers.elementAt(s)).towerType-1]/2;
				// Removal shifts later indices, so the frame's tower loop ends here.
				towers.removeElementAt(s);
				sellRequested = false;
				sellMenuOpen = false;
				return;
			}
			if(upgradeRequested)
			{
				if(!normalUpgrade)
					((Tower)towers.elementAt(s)).isNormal = false;
				if(((Tower)towers.elementAt(s)).canUpgrade())
				{
					if(((Tower)towers.elementAt(s)).level == 2)
					{
						// a level 2 tower is replaced by a new tower of the same type
						int q=s;
						upgradeValue =((Tower)towers.elementAt(q)).totalDamage;
						upgradeX =((Tower)towers.elementAt(q)).pixelX;
						upgradeY =((Tower) towers.elementAt(q)).pixelY;
						int index =((Tower)towers.elementAt(q)).towerType;
						MapData.setTile((((Tower)towers.elementAt(q)).pixelX/16),(((Tower)towers.elementAt(q)).pixelY/16),(byte)6,false);
						towers.removeElementAt(q);
						towerTypeToPlace = (byte)index;
						placeItem(upgradeX/16,upgradeY/16,true,false,3,normalUpgrade);
						((Tower)towers.elementAt(towers.size()-1)).totalDamage = upgradeValue - 1500;}
					else {
					Tower tower = (Tower)towers.elementAt(s);
					tower.upgradable = tower.canUpgrade();
 					if(tower.upgradable)
					{tower.upgradedLevels[tower.level]=1;
					if(counts[1] != 0 || tower.towerType != 1 || tower.level != 2 || tower.isNormal)
							GameScreen.gold -= tower.requiredScore;

					tower.totalDamage -= tower.requiredDamage;
					// Level is capped at 6.
					if(tower.level < 6)
						tower.level++;
 					tower.anim.setFrame(1,tower.effectData); 

  					tower.animState = 0;
					tower.animating = false;
					// Non-normal type 3 towers hit 3 targets at levels 3 to 5 (5 when
					// counts[5]==1) and 5 at level 6.
					if(tower.towerType==3 && !tower.isNormal)
						{if(tower.level > 2 && tower.level < 6)
						{
							if(counts[5] == 1)
							tower.attackMode = 5;
							else
							tower.attackMode = 3;

						}
						else if(tower.level == 6)
							tower.attackMode = 5;}


					tower.updateStats();
 					tower.upgradeTimer = 0;
					tower.upgradable = false;
					}
					}
				}
				upgradeRequested = false;
			}
		}
	}
}

	
	public static void drawImageText(Graphics g, Image img, String src, String str, int x, int y, int interval_x, int align)
	{
		// img is a strip of equal-width glyphs in the order of src; every character of str must
		// occur in src, or indexOf gives -1 and a negative source x.
		int width = img.getWidth() / src.length();
		int height = img.getHeight();
		// Align 1 ends the text at x and align 2 centres it; other values start at x. With a width
		// of 10, an interval of 2 and "123", the text is 34 wide and centring shifts it by 17.
		if(align == 1)
			x -= str.length() * width + (str.length() - 1) * interval_x;
		else if(align == 2)
			x -= (str.length() * width + (str.length() - 1) * interval_x) / 2;
		for(int i = 0; i < str.length(); i++)
		{
			SpriteDrawer.draw(g, img, src.indexOf(str.charAt(i)) * width, 0, width, height, 0, x + i * width + i * interval_x, y, 20);
		}
	}
	private static void drawLabels(Graphics g, String dia, String attr, int string)
	{
		g.setColor(0xffffff);
		g.drawString(dia,3,317,36);
		g.drawString(attr,237,317,40);
	}
	public static void fillScreen(int colour)
	{
		screenGraphics.setColor(colour);
		screenGraphics.fillRect(0,0,240,320);
	}
	public static void drawClippedRegion(Graphics graphics, Image image, int sc_x, int sc_y, int width, int height, int field, int disc_x, int disc_y, int technician)
	{
		// Only regions lying wholly outside the 240x320 screen are skipped; partly visible ones
		// are drawn and clipped by Graphics.
		if (disc_x + width < 0 || disc_x > 240 ||
				disc_y + height < 0 || disc_y > 320)
			return;
		graphics.drawRegion(image, sc_x, sc_y, width, height, field, disc_x, disc_y, technician);
	}
	protected final void pointerPressed(int x, int y)
	{
		pointerX = x;pointerY = y;
		// The 60x60 bottom corners act as the left (-6) and right (-7) soft keys.
		if(pointerX > 0 && pointerX < 60 && pointerY > 260 && pointerY < 320)
		keyPressed(-6);
		else if(pointerX > 180 && pointerX < 240 && pointerY > 260 && pointerY < 320)
		keyPressed(-7);

		inputActive = true;
}
	protected final void pointerReleased(int x, int y)
	{
			inputActive = false; 
	}
	protected final void pointerDragged(int x, int y)
	{
	}
	protected final void keyPressed(int keyCode)
	{

		inputActive = true;
		 int flag = mapKeyToFlag(keyCode);

    	// Keys with no flag are ignored and leave every mask unchanged.
    	if (flag == 0) return;

    	keysPressed |= flag;

    	keysReleased &= ~flag;

    	keysDown |= flag;

	}
	protected final void keyReleased(int keyCode)
	{
inputActive = false;
int flag = mapKeyToFlag(keyCode);

    	if (flag == 0) return;

   		// Only the released mask is set here; keysDown keeps the bit.
   		keysReleased |= flag;

	}

	private int mapKeyToFlag(int  keyCode)
	{
		if (keyCode == -6) return 0x20000;
    	if (keyCode == -7) return 0x40000;
    	if (keyCode == -10) return 0x80000;
    	if (keyCode == -11) return 0x100000;
    	// Digit and '*'/'#' codes are tested before getGameAction, so on devices where 2/4/6/8/5
    	// are also game actions they map to digit bits; toInputBits merges them back.
    	if (keyCode == 48) return 0x1;
    	if (keyCode == 49) return 0x2;
    	if (keyCode == 50) return 0x4;
    	if (keyCode == 51) return 0x8;
    	if (keyCode == 52) return 0x10;
    	if (keyCode == 53) return 0x20;
    	if (keyCode == 54) return 0x40;
    	if (keyCode == 55) return 0x80;
    	if (keyCode == 56) return 0x100;
    	if (keyCode == 57) return 0x200;
    	if (keyCode == 35) return 0x800;
    	if (keyCode == 42) return 0x400;
    	if (getGameAction(keyCode) == Canvas.LEFT) return 0x1000;
    	if (getGameAction(keyCode) == Canvas.RIGHT) return 0x2000;
    	if (getGameAction(keyCode) == Canvas.UP) return 0x4000;
    	if (getGameAction(keyCode) == Canvas.DOWN) return 0x8000;
    	if (getGameAction(keyCode) == Canvas.FIRE) return 0x10000;
		return 0;
	}
	// folds the arrow keys and their number-pad twins into one bit each
	private static int toInputBits(int flags)
    {
        int count = 0;
		// Bit values: left 1, right 2, up 4, down 8, fire 16, left soft 32, right soft 64. For
		// example, LEFT plus the left soft key gives 33.
		if((flags & 0x1000) != 0 || (flags & 0x10) != 0) count++;
		if((flags & 0x2000) != 0 || (flags & 0x40) != 0) count+=2;
		if((flags & 0x4000) != 0 || (flags & 0x4) != 0) count+=4;
		if((flags & 0x8000) != 0 || (flags & 0x100) != 0) count+=8;
		if((flags & 0x10000) != 0 || (flags & 0x20) != 0) count+=16;
		if((flags & 0x20000) != 0) count+=32;
		if((flags & 0x40000) != 0) count+=64;

        return count;
    }
	private static void releaseBattleImages()
	{
 		ImageLoader.release("/ji_1.png");
  		ImageLoader.release("/ji_2.png");
  		ImageLoader.release("/ui_ji1.png");
  		ImageLoader.release("/ui_ji2.png");
  		ImageLoader.release("/tianfu_2.png");
  		ImageLoader.release("/tianfu_1.png");
  		ImageLoader.release("/tianfu_1.png");
  		ImageLoader.release("/guoguanpingjia.png");
  		ImageLoader.release("/hero_1.png");
  		ImageLoader.release("/ui_tou.png");
 		ImageLoader.release("/guanqia_2.png");
  		ImageLoader.release("/pause.png");
  		ImageLoader.release("/yes.png");
  		ImageLoader.release("/no.png");
}
	private void drawLevelSelect(Graphics graphics)
	{
 	paintOverlay(graphics,240, 320);
 	// guanqia_1 is a strip of 6 cells: cell 5 is the empty slot and a star count n from 1 to 5
 	// uses cell n-1.
 	int level_width = ImageLoader.load("/guanqia_1.png").getWidth() / 6;
	int level_height = ImageLoader.load("/guanqia_1.png").getHeight();
	drawClippedRegion(graphics,ImageLoader.load("/guanqia_2.png"),0,0, ImageLoader.load("/guanqia_2.png").getWidth(),17, 0,120 - ImageLoader.load("/guanqia_2.png").getWidth()/2, 17, 0);
	
	graphics.setColor(0xc18505);

	graphics.drawRect(44,155,150,23);
	
	// Page 0 shows levels 0 to 14; page 1 shows only three slots, for levels 15 to 17, offset by
	// 15.
	if(levelPage == 0)
	{
		graphics.drawString(GameConfig.levelNames[levelCursor], 120, 158, 17);
	}
	else
	{
		graphics.drawString(GameConfig.levelNames[levelCursor + 15], 120, 158, 17);
	}
	for(int i = 0; i < levelCount; i++)
	{
		
		if(levelPage == 0)
		{
			// Cells are laid out 38 px apart across and 37 down from (44,44). With 5 columns, i=7
			// lands at (120,81).
			drawClippedRegion(graphics,ImageLoader.load("/guanqia_1.png"),level_width * 5,0,level_width,level_height,0,44 + i % levelColumns * 38,44 +  i/levelColumns * 37,0);
  			if(levelStars[i] != 0)
				drawClippedRegion(graphics,ImageLoader.load("/guanqia_1.png"),(levelStars[i]-1)*level_width,0,level_width,level_height,0,44 + i % levelColumns * 38,44 +  i/levelColumns * 37,0);
  		}
		else if(i < 3)
		{
			drawClippedRegion(graphics,ImageLoader.load("/guanqia_1.png"),level_width*5,0,level_width,level_height,0,44 + i % levelColumns * 38,44 +  i/levelColumns * 37,0);
  			if(levelStars[i + 15] != 0)
			drawClippedRegion(graphics,ImageLoader.load("/guanqia_1.png"),(levelStars[i+15]-1)*level_width,0,level_width,level_height,0,44 + i % levelColumns * 38,44 +  i/levelColumns * 37,0);
  		}
 	}

	drawClippedRegion(graphics,ImageLoader.load("/guanqia_3.png"),0,0,ImageLoader.load("/guanqia_3.png").getWidth(),ImageLoader.load("/guanqia_3.png").getHeight(),0,45 + levelCursor % levelColumns * 38, 44 + levelCursor/levelColumns * 37,0);
 	}
	private static void releaseLevelImages()
	{
 		ImageLoader.release("/guanqia_1.png");
  		ImageLoader.release("/guanqia_2.png");
  		ImageLoader.release("/guanqia_3.png");
  		ImageLoader.release("/guoguanpingjia.png");
  		ImageLoader.release("/guanqia_4.png");
  		ImageLoader.release("/pause.png");
  		ImageLoader.release("/yes.png");
  		ImageLoader.release("/no.png");
	}

	public final void playMusic(String music_name,boolean loop,int media_type)
	{
		if(!musicOn) return;
		// A track that is still playing is never replaced; the request is dropped.
		if(musicPlayer != null && musicPlayer.getState() == Player.STARTED) return;
		if (currentMusic.equals(music_name)) 
		{
			return;
		}
		stopMusic();
		// music is always loaded as MIDI
		loadMusic(music_name,loop,1); 
		try
		{
			if (musicPlayer != null)
			{
				musicPlayer.realize();
				musicPlayer.prefetch();
				musicPlayer.start();
			}
		} 
		catch (Exception e) 
		{
			System.out.println("出错的音乐是"+music_name);
			e.printStackTrace();
		}

	}

	private void loadMusic(String music_name,boolean loop,int media_type)
	{
		try
		{
			InputStream stream = getClass().getResourceAsStream("/"+music_name+".mid");
			// A missing resource leaves musicPlayer unchanged.
			if (stream != null)
			{
				musicPlayer = Manager.createPlayer(stream, mediaTypes[media_type]);
				musicPlayer.realize();
				if (loop)
				{
					// A loop count of -1 repeats the track until it is stopped.
					musicPlayer.setLoopCount(-1);
				}
			}
			System.gc();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
