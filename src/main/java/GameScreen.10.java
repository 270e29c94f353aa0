import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends Canvas {
    public static BuildSlot[] units;
    public static boolean musicEnabled = true;
    public static int stageIndex = 0;
    
    private static Vector objects;
    public static int gold = 3500;
    private static byte mode;
    private byte difficulty = 5;
    
    private static int[] achievements = new int[13];
    
    public static int lastKey2;
    
    // width of one CJK glyph in the small font, also initialises the shared font
    private static int cjkWidth = (font = Font.getFont(64, 0, 8)).charWidth('\u56fd');
    /**
     * This must stay below cjkWidth, whose initialiser assigns font; placed above it, getHeight
     * would run on an unset font.
     */
    private static int fontHeight = font.getHeight();
    
    public static int battleState = 0;
    private static int lives = 15;
    private static int waveIndex = 1;
    
    private int itemCount = 0;
    
    public static int cursorMode = 0;
    
    public static Graphics screenGraphics;
    public static int offsetX;
    public static int offsetY;
    private static int viewX;
    private static int viewY;
    private int playerX;
    private int playerY;
    
    public static int mapWidth = 0;
    public static int mapHeight = 0;
    
    public static Image[] icons = new Image[3];
    private int frameCounter;
    private int anchorY;
    private int iconSize;
    
    private boolean confirmExit;
    
    private int fadeStep;
    
    private static boolean waveActive = false;
    
    private int barValue;
    
    private int eventCount = 35;
    private int[] buttonStates = new int[21];
    
    private int dragX;
    private int dragY;
    
    private boolean cooldownDone = true;
    
    public static int activeCount;
    public static int aliveCount;
    
    private static Player bgmPlayer;
    
    private static String currentMusic = "";
    
    private int saveCount;
    
    private boolean inputEnabled;
    
    /**
     * One flag per dialog event, matching eventCount and the 35 checks in drawDialog. Zero means
     * not yet seen.
     */
    static byte[] eventFlags = new byte[35];
    
    private String[] dialogTexts;
    private String[] helpLines;
    private int pageIndex;
    private int pageCount;
    
    private int linesPerPage;
    
    private boolean atFirstPage;
    private int scrollOffset;
    private int textPadding;
    private int boxHeight2;
    private int boxTop;
    private int boxWidth2;
    
    private byte portraitId;
    
    private String recordName;
    private RecordStore recordStore;
    private byte returnState;
    private boolean returnMenu;
    
    private Image background;
    private Image[] iconImages;
    
    private int screenWidth;
    private static int creditsIndex = 0;
    
    private Image cursorImage2;
    private Image cursorImageAlt;
    
    private int screenHeight;
    private int[] buttonX2;
    private int[] keyIds;
    private int baseCost;
    private int[][] creditsFrames;
    
    
    
    

    /**
     * Players are released in stop, deallocate, close order. Clearing currentMusic lets the same
     * track be started again. Errors are only printed, and bgmPlayer stays set if stop throws.
     */
    private static void stopMusic() {
        try {
            if (bgmPlayer != null) {
                bgmPlayer.stop();
                bgmPlayer.deallocate();
                bgmPlayer.close();
                bgmPlayer = null;
                currentMusic = "";
                System.gc();
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    
    // black bars sweeping leftwards across the screen until the wipe is done
    private void drawWipe() {
        if (!inputEnabled) {
            // The counter only ends the wipe when it lands exactly on 0. It must start at a
            // multiple of 8; from 240 that takes 30 frames.
            saveCount -= 8;
            screenGraphics.setColor(0);
            screenGraphics.setClip(0, 0, 240, 320);
            screenGraphics.fillRect(saveCount, 0, 4, 320);
            screenGraphics.fillRect(saveCount - 13, 0, 8, 320);
            screenGraphics.fillRect(saveCount - 26, 0, 10, 320);
            // fillRect draws nothing for a non-positive width, so this solid part disappears once
            // saveCount falls to 28 or below.
            screenGraphics.fillRect(0, 0, saveCount - 28, 320);
            if (saveCount == 0) {
                inputEnabled = true;
                saveCount = 240;
            }
        }
    }

    // picks the text of the first event not yet seen and draws it
    private void drawDialog(Graphics gr) {
        // Portrait 1 is the default. Branches that set portraitId to 0 draw the text without the
        // portrait.
        portraitId = 1;
        // The first zero flag wins, so events show strictly in flag order. After flag 8 the text
        // index lags the flag index: flag 9 shows text 8.
        if (eventFlags[0] == 0) {
            
                atFirstPage = true;
                helpLines = MathUtil.wrapText(dialogTexts[0], boxWidth2 - textPadding, 0);
            }else if (eventFlags[1] == 0) {
            
                atFirstPage = true;
                helpLines = MathUtil.wrapText(dialogTexts[1], boxWidth2 - textPadding, 0);
            }else if (eventFlags[2] == 0) {
            
                atFirstPage = true;
                helpLines = MathUtil.wrapText(dialogTexts[2], boxWidth2 - textPadding, 0);
            }else if (eventFlags[3] == 0) {
            
                atFirstPage = false;
                // Scrolling events clear helpLines so the paged block below is skipped and only
                // the ticker is drawn.
                helpLines = null;
                drawScrollingText(dialogTexts[3], 40);
            }else if (eventFlags[4] == 0) {
            
                portraitId = 0;
                scrollOffset = 0;
                atFirstPage = true;
                helpLines = MathUtil.wrapText(dialogTexts[4], boxWidth2 - textPadding, 0);
            }else if (eventFlags[5] == 0) {
            
                atFirstPage = false;
                helpLines = null;
                drawScrollingText(dialogTexts[5], 40);
            }else if (eventFlags[6] == 0) {
            
                portraitId = 0;
                scrollOffset = 0;
                atFirstPage = true;
                helpLines = MathUtil.wrapText(dialogTexts[6], boxWidth2 - textPadding, 0);
            }else if (eventFlags[7] == 0) {
            
                scrollOffset = 0;
                atFirstPage = true;
                helpLines = MathUtil.wrapText(dialogTexts[7], boxWidth2 - textPadding, 0);
            }else if (eventFlags[8] == 0) {
            
                // Flags 8, 10, 12, 14 and 18 draw no text at all while they are the first unseen
                // event.
                atFirstPage = false;
                helpLines = null;
            }else if (eventFlags[9] == 0) {
            
                atFirstPage = true;
                helpLines = MathUtil.wrapText(dialogTexts[8], boxWidth2 - textPadding, 0);
            }else if (eventFlags[10] == 0) {
            
                atFirstPage = false;
                helpLines = null;
            }else if (eventFlags[11] == 0) {
            
                atFirstPage = true;
                helpLines = MathUtil.wrapText(dialogTexts[9], boxWidth2 - textPadding, 0);
            }else if (eventFlags[12] == 0) {
            
                atFirstPage = false;
                helpLines = null;
            }else if (eventFlags[13] == 0) {
            
                atFirstPage = true;
                helpLines = MathUtil.wrapText(dialogTexts[10], boxWidth2 - textPadding, 0);
            }else if (eventFlags[14] == 0) {
            
                atFirstPage = false;
                helpLines = null;
            }else if (eventFlags[15] == 0) {
            
                atFirstPage = true;
                helpLines = MathUtil.wrapText(dialogTexts[11], boxWidth2 - textPadding, 0);
            }else if (eventFlags[16] == 0) {
            
                atFirstPage = false;
                helpLines = null;
                drawScrollingText(dialogTexts[12], 40);
            }else if (eventFlags[17] == 0) {
            
                scrollOffset = 0;
                atFirstPage = true;
                helpLines = MathUtil.wrapText(dialogTexts[13], boxWidth2 - textPadding, 0);
            }else if (eventFlags[18] == 0) {
            
                atFirstPage = false;
                helpLines = null;
            }else if (eventFlags[19] == 0) {
            
                atFirstPage = true;
                portraitId = 0;
                helpLines = MathUtil.wrapText(dialogTexts[14], boxWidth2 - textPadding, 0);
            }else if (eventFlags[20] == 0) {
            
                atFirstPage = true;
                helpLines = MathUtil.wrapText(dialogTexts[15], boxWidth2 - textPadding, 0);
            }else if (eventFlags[21] == 0) {
            
                atFirstPage = true;
                helpLines = MathUtil.wrapText(dialogTexts[16], boxWidth2 - textPadding, 0);
            }else if (eventFlags[22] == 0) {
            
                atFirstPage = false;
                helpLines = null;
                drawScrollingText(dialogTexts[17], 40);
            }else if (eventFlags[23] == 0) {
            
                atFirstPage = false;
                helpLines = null;
                drawScrollingText(dialogTexts[18], 40);
            }else if (eventFlags[24] == 0) {
            
                scrollOffset = 0;
                atFirstPage = true;
                helpLines = MathUtil.wrapText(dialogTexts[19], boxWidth2 - textPadding, 0);
            }else if (eventFlags[25] == 0) {
            
                atFirstPage = false;
                helpLines = null;
                drawScrollingText(dialogTexts[20], 40);
            }else if (eventFlags[26] == 0) {
            
                scrollOffset = 0;
                atFirstPage = true;
                portraitId = 0;
                helpLines = MathUtil.wrapText(dialogTexts[21], boxWidth2 - textPadding, 0);
            }else if (eventFlags[27] == 0) {
            
                scrollOffset = 0;
                atFirstPage = true;
                helpLines = MathUtil.wrapText(dialogTexts[22], boxWidth2 - textPadding, 0);
            }else if (eventFlags[28] == 0) {
            
                atFirstPage = false;
                helpLines = null;
                drawScrollingText(dialogTexts[23], 40);
            }else if (eventFlags[29] == 0) {
            
                scrollOffset = 0;
                atFirstPage = true;
                helpLines = MathUtil.wrapText(dialogTexts[24], boxWidth2 - textPadding, 0);
            }else if (eventFlags[30] == 0) {
            
                scrollOffset = 0;
                atFirstPage = true;
                helpLines = MathUtil.wrapText(dialogTexts[25], boxWidth2 - textPadding, 0);
            }else if (eventFlags[31] == 0) {
            
                atFirstPage = false;
                helpLines = null;
                drawScrollingText(dialogTexts[26], 40);
            }else if (eventFlags[32] == 0) {
            
                scrollOffset = 0;
                atFirstPage = true;
                helpLines = MathUtil.wrapText(dialogTexts[27], boxWidth2 - textPadding, 0);
            }else if (eventFlags[33] == 0) {
            
                scrollOffset = 0;
                atFirstPage = true;
                helpLines = MathUtil.wrapText(dialogTexts[28], boxWidth2 - textPadding, 0);
            }else if (eventFlags[34] == 0) {
            
                scrollOffset = 0;
                atFirstPage = true;
                helpLines = MathUtil.wrapText(dialogTexts[29], boxWidth2 - textPadding, 0);
            }

        
        
        // The height of 279 keeps the bottom 41-pixel strip, used by the scrolling ticker, out of
        // this drawing.
        gr.setClip(0, 0, 240, 279);
        if (atFirstPage) {
            MathUtil.drawPanel(gr, 0, boxTop, boxWidth2, boxHeight2);
            GameScreen.drawDialogBorder(gr, 240, boxTop);
        }
        int idx;
        int n;
        if (helpLines != null) {
            if (portraitId == 1) {
                gr.drawImage(ImageLoader.loadImage("/meinv.png"), 0, boxTop, 36);
            }
            // This holds the number of wrapped lines, not pages. Each page shows linesPerPage of
            // them, starting at pageIndex * linesPerPage.
            pageCount = helpLines.length;
            for (idx = pageIndex * linesPerPage, n = 0; idx < helpLines.length && n < linesPerPage; ++idx, ++n) {
                int y = 13 + n * fontHeight;
                int iLineOffsetY = 2;
                MathUtil.drawText(gr, helpLines[idx], 20, boxTop + y + iLineOffsetY, 0, -1, 20);
            }
            // Any paged text resets the ticker, so a later scrolling event starts from the right
            // edge.
            scrollOffset = 0;
        
    }
        
    }

    private static void drawDialogBorder(Graphics gr, int x, int y) {
        // Always drawn at the right edge, x 240, with anchor RIGHT|TOP.
        gr.drawImage(ImageLoader.loadImage("/tiao.png"), 240, y, 40);
    }

    private void drawScrollingText(String text, int speed) {
        MathUtil.drawPanel(screenGraphics, 0, 239, 240, 40);
        
        GameScreen.drawDialogBorder(screenGraphics, 240, 239);
        scrollOffset += 3;
        screenGraphics.setClip(10, 239, 220, 40);
        // Text starts at the right edge and moves left by 3 pixels a frame.
        MathUtil.drawText(screenGraphics, text, 240 - scrollOffset, 240 + 29, 0, -1, 36);
        // Wraps once the text has fully left the box on the left. Example: 10 glyphs at a width of
        // 12 give 360, which is 120 frames at 3 pixels each.
        if (scrollOffset >= 240 +text.length()* cjkWidth) {
            scrollOffset = 0;
        }
        // Restores a clip of 236 by 279 for the rest of the frame.
        screenGraphics.setClip(0, 0, 240-4, 320-41);
    }

    private void openStore() {
        try {
            // Creates the store if it is absent. On failure recordStore keeps its old value.
            recordStore = RecordStore.openRecordStore(recordName, true);
            
        } catch (Exception e) {
            
            e.printStackTrace();
        }
    }

    private void saveGame() {
        try {
            int saveSize;
            
                saveSize = objects.size();
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bout);
            
                // The field order here is the record layout, and whatever reads the save must
                // follow it exactly. The record length also depends on the object count, the slot
                // range and the sizes of achievements (13) and buttonStates (21).
                out.writeInt(fadeStep);
                
                    int i;
                out.writeInt(saveSize);
                out.writeInt(stageIndex);
                out.writeInt(gold);
                out.writeInt(battleState);
                out.writeInt(lives);
                
                out.writeByte(difficulty);
                out.writeBoolean(musicEnabled);
                out.writeInt(barValue);
                out.writeInt(activeCount);
                out.writeInt(cursorMode);
                out.writeInt(itemCount);
                out.writeInt(waveIndex);
                out.writeInt(aliveCount);
                out.writeBoolean(waveActive);
                out.writeInt(frameCounter);
                out.writeInt(anchorY);
                out.writeBoolean(cooldownDone);
                out.writeInt(dragX);
                out.writeInt(dragY);
                out.writeInt(playerX);
                out.writeInt(playerY);
                out.writeInt(viewX);
                out.writeInt(viewY);
                
                out.writeInt(offsetX);
                out.writeInt(offsetY);
                
                // type, level and flag are packed into one int as type*100 + level*10 + flag
                for (i = 0; i < saveSize; ++i) {
                    // Stored in 16-pixel tiles, so any sub-tile offset is dropped. Example: pixelX
                    // 37 is saved as 2.
                    out.writeInt(((Tower) objects.elementAt(i)).pixelX / 16);
                    out.writeInt(((Tower) objects.elementAt(i)).pixelY / 16);
                    // Packs type, level and flag as decimal digits, so level must stay 0 to 9.
                    // Example: type 3, level 2, not normal gives 321.
                    out.writeInt(((Tower) objects.elementAt(i)).towerType * 100 + ((Tower) objects.elementAt(i)).level * 10 + (((Tower) objects.elementAt(i)).isNormal ? 0 : 1));
                    out.writeInt(((Tower) objects.elementAt(i)).totalDamage);
                }
                
                // Writes itemCount minus cursorMode slots. An empty slot still writes four zeros,
                // so every slot has the same length and later fields keep their offsets.
                for (i = cursorMode; i < itemCount; ++i) {
                    if (units[i] == null) {
                        out.writeInt(0);
                        out.writeInt(0);
                        out.writeInt(0);
                        out.writeInt(0);
                        
                    } else {
                        out.writeInt(units[i].pixelX / 16);
                        out.writeInt(units[i].pixelY / 16);
                        // Same packing as towers, but the last digit is attackMode. It only
                        // decodes cleanly while attackMode stays 0 to 9.
                        out.writeInt(units[i].towerType * 100 + units[i].level * 10 + units[i].attackMode);
                        out.writeInt(units[i].damage);
                        
                    }
                }
                
                for (i = 0; i < achievements.length; ++i) {
                    out.writeInt(achievements[i]);
                }
                
                for (i = 0; i < buttonStates.length; ++i) {
                    out.writeInt(buttonStates[i]);
                }
                
                
                byte[] data = bout.toByteArray();
                bout.close();
                out.close();
                recordStore = RecordStore.openRecordStore(recordName, true);
                // If any record exists, record ID 1 is overwritten. Otherwise the data is added as
                // the first record.
                if (recordStore.getNumRecords() > 0) {
                    recordStore.setRecord(2 - 1, data, 0, data.length);
                
            } else {
                    recordStore.addRecord(data, 0, data.length);
                
            }
                recordStore.closeRecordStore();
                recordStore = null;
            
        } catch (Exception e) {
            e.printStackTrace();
            
        }
    }

    
    
    
    
    
        protected final void hideNotify() {
        // Scene 19 is the state this switches into. Skipping it when already there keeps
        // returnState and returnMenu from being overwritten by 19.
        if (mode != 19) {
            returnMenu = confirmExit;
            returnState = mode;
            // This is true only when mode is 14.
            if (mode != 9 && mode == 14) {
                iconSize = 1;
            }
        }
        // Music is always stopped while the canvas is hidden.
        stopMusic();
        setScene((byte) 19);
    }

    protected final void showNotify() {
    }

    
    private void drawLayout(Graphics graphicsCredits) {
        graphicsCredits.setClip(0, 0, graphicsCredits.getClipWidth(), graphicsCredits.getClipHeight());
        graphicsCredits.setColor(0);
        graphicsCredits.fillRect(0, 0, graphicsCredits.getClipWidth(), graphicsCredits.getClipHeight());
        graphicsCredits.drawImage(background, screenWidth / 2, screenHeight / 2, 3);

        for (int i = 0; i < 3; ++i) {
            // Each credits row holds three (kind, value) pairs, and kind -1 leaves that slot
            // empty.
            if(creditsFrames[creditsIndex][i << 1] == -1) {
                continue;
            }
            int x = buttonX2[i];
            // Kinds 3 and 4 borrow the x of slots 0 and 2.
            if (creditsFrames[creditsIndex][i << 1] == 3) {
                x = buttonX2[0];
            } else if (creditsFrames[creditsIndex][i << 1] == 4) {
                x = buttonX2[2];
            }
            if (creditsFrames[creditsIndex][i << 1] == 5) {
                int j = i;
                // The offsets of {0, -1, -1} move slots 1 and 2 left by one pixel.
                int[] offsets = new int[3];
                offsets[1] = -1 ;
                offsets[2] = -1;
                int[] offsetCopy = offsets;
                // For kind 5, the value is matched against keyIds to pick which image is drawn,
                // and an unmatched value draws nothing.
                if (creditsFrames[creditsIndex][(i << 1) + 1] == this.keyIds[0]) {
                    graphicsCredits.drawImage(this.cursorImage2, x + offsetCopy[j], baseCost + 55, 17);
                } else if (creditsFrames[creditsIndex][(i << 1) + 1] == this.keyIds[1]) {
                    // This indexes iconImages with kind 5, so iconImages needs at least six
                    // entries.
                    graphicsCredits.drawImage(iconImages[creditsFrames[creditsIndex][i << 1]], x, baseCost + 28 + 55, 3);
                } else if (creditsFrames[creditsIndex][(i << 1) + 1] == this.keyIds[2]) {
                    graphicsCredits.drawImage(this.cursorImageAlt, x + offsetCopy[j], baseCost + 55, 17);
                }
            } else {
                // For other kinds, the value is a vertical offset added to the base y of baseCost
                // + 83.
                graphicsCredits.drawImage(iconImages[creditsFrames[creditsIndex][i << 1]], x, creditsFrames[creditsIndex][(i << 1) + 1] + baseCost + 28 + 55, 3);
            }
        }
    }

}
