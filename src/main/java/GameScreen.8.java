import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏主流程屏幕。
 */
public final class GameScreen extends Canvas {
    public static BuildSlot[] units;
    private int[] sortKeys;
    private int[] sortIndex;
    public static boolean musicEnabled = true;
    public static int stageIndex = 0;
    // 塔位数据。
    private static Vector towers;
    private Tower current;
    private byte selectedType;
    public static int gold = 3500;
    public static Image logoImage;
    // Screen status
    private static byte mode;
    private static int animTick;
    private static byte pendingAction;
    private String[] logoFiles = {"logo_SP.png", "logo_CP.png"};
    private int maxCount = 10;
    private static int[] achievements = new int[13];
    // 累计击杀的敌军数
    public static int lastKey2;
    private int banNum;
    private int mapTop;
    private int evilMilitary;
    private int[] banNums = new int[20];
    private int[] fjNums = new int[7];

    private static Font font;
    public static int battleState = 0;
    public static int[] counts = new int[7];
    private static int lives = 15;
    private static boolean defeat;
    private static int waveIndex = 1;
    // 本波敌军总数
    private int itemCount = 0;
    public static int cursorMode = 0;
    public static Graphics screenGraphics;
    public static int offsetX;
    public static int offsetY;
    private static int viewX;
    private static int viewY;
    public static int mapWidth = 0;
    public static int mapHeight = 0;
    private int frameCounter;
    private boolean achievementShowing;
    private static boolean buildMenuOpen;
    private static boolean waveActive = false;
    private boolean cutscenePlaying;
    // 截至出现在界面的敌军数(供使用)
    public static int activeCount;
    // 死掉的敌军数
    public static int aliveCount;
    private int offsetDx;
    private int offsetDy;
    static byte[] eventFlags = new byte[35];

    private void drawEnemies(Graphics graphics) {
        if (waveActive) {
            if (musicEnabled) {
                // One new unit is revealed every 20 frames until itemCount units are out.
                if (frameCounter % 20 == 0 && activeCount < itemCount) {
                    activeCount++;
                }
            } else if (frameCounter % 20 == 0 && activeCount < itemCount) {
                activeCount++;
            }
        }
        removeDeadAndSort();
        // Units before cursorMode are never drawn or moved. After the sort, position l1 holds the
        // index of a unit in units, not the unit itself.
        for (int l1 = cursorMode; l1 < activeCount; l1++) {
            if (sortIndex[l1] == -1 || sortKeys[l1] == -1) {
                continue;
            }
            // A one-shot: clears every stun, then resets GameConfig.mode on the last visible
            // position so this does not repeat next frame.
            if (battleState == 5 && GameConfig.mode == 1) {
                if (units[sortIndex[l1]].stunned) {
                    units[sortIndex[l1]].stunned = false;
                    units[sortIndex[l1]].animator.setAction(units[sortIndex[l1]].direction, units[sortIndex[l1]].sprite);
                }
                if (l1 == activeCount - 1) {
                    GameConfig.mode = 0;
                }
            }
            if (units[sortIndex[l1]].active) {
                BuildSlot l3 = units[sortIndex[l1]];
                Graphics g2 = graphics;
                BuildSlot l2 = l3;
                l3.screenX = (int) offsetX + l2.posX + 4;
                l2.screenY = (int) offsetY + l2.posY;
                g2.setColor(0xFF0000);
                if (battleState == 4) {
                    if (GameConfig.mode == 1) {
                        l2.frozen = true;
                    } else {
                        l2.frozen = false;
                    }
                }

                // The probe point is the current position plus one step plus radius in the walking
                // direction, so the tile tested is the one the leading edge will enter. Only the
                // step itself is applied below.
                if (l2.direction != 4 && !l2.frozen) {
                    BuildSlot l5 = l2;
                    boolean flag = true;
                    int k3 = l2.posX;
                    int j4 = l2.posY;
                    // 方向：0上 1下 2左 3右 4死亡
                    switch (l5.direction) {
                        case 0:
                            j4 -= l5.speedY + l5.radius;
                            break;
                        case 1:
                            j4 += l5.speedY + l5.radius;
                            break;
                        case 2:
                            k3 -= l5.speedX + l5.radius;
                            break;
                        case 3:
                            k3 += l5.speedX + l5.radius;
                            break;
                        default:
                            break;
                    }
                    // Positions are allowed to reach up to one radius past the right and bottom
                    // edges; anything beyond blocks movement without turning.
                    if (k3 - l5.radius < 0 || k3 + l5.radius > mapWidth + (l5.radius << 1) || j4 - l5.radius < 0 || j4 + l5.radius > mapHeight + (l5.radius << 1)) {
                        flag = false;
                    } else if (BuildSlot.isWalkable(k3 / 16, j4 / 16)) {
                        l5.goStraight = 0;
                        flag = true;
                    } else {
                        flag = false;
                        // Tile 6: a vertical walker turns left or right at random. A horizontal
                        // walker facing tile 1 beyond picks down, up or straight with one third
                        // each; straight sets goStraight so the next blocked probe lets it pass.
                        if (TileMap.getTile(k3 / 16, j4 / 16) == 6) {
                            switch (l5.direction) {
                                case 0:
                                case 1:
                                    l5.direction = MathUtil.random(0, 100) % 2 == 1 ? 2 : 3;
                                    l5.animator.setAction(l5.direction, l5.sprite);
                                    break;
                                case 2:
                                case 3:
                                    if (l5.goStraight == 1) {
                                        flag = true;
                                        break;
                                    }
                                    if (TileMap.getTile(k3 / 16 + (l5.direction == 3 ? 1 : -1), j4 / 16) == 1) {
                                        int l4 = MathUtil.random(0, 100) % 3;
                                        System.out.println("/////////////////////////////////" + l4);
                                        switch (l4) {
                                            case 0:
                                                l5.direction = 1;
                                                l5.animator.setAction(l5.direction, l5.sprite);
                                                break;
                                            case 1:
                                                l5.direction = 0;
                                                l5.animator.setAction(l5.direction, l5.sprite);
                                                break;
                                            case 2:
                                                l5.animator.setAction(l5.direction, l5.sprite);
                                                l5.goStraight = 1;
                                                flag = true;
                                                break;
                                        }
                                        break;
                                    }
                                    l5.direction = MathUtil.random(0, 100) % 2 == 1 ? 1 : 0;
                                    l5.animator.setAction(l5.direction, l5.sprite);
                                    break;
                            }
                        } else if (TileMap.getTile(k3 / 16, j4 / 16) >= 7) {
                            boolean flag1 = MathUtil.random(0, 100) % 2 == 1;
                            int j3 = 0;
                            switch (l5.direction) {
                                default:
                                    break;

                                case 0: // '\0'
                                    if (l5.goStraight == 1) {
                                        flag = true;
                                        break;
                                    }
                                    if (TileMap.getTile(k3 / 16, j4 / 16 - 1) == 1) {
                                        if (TileMap.getTile(k3 / 16, j4 / 16 - 2) == 1 && flag1) {
                                            flag = true;
                                            if (l5.goStraight == 0) {
                                                l5.goStraight = 1;
                                            }
                                            break;
                                        }
                                        l5.goStraight = 0;
                                        System.out.println("左右选择 =" + TileMap.getTile(k3 / 16, j4 / 16));
                                        if (TileMap.getTile(k3 / 16, j4 / 16) == 9) {
                                            l5.direction = 2;
                                            l5.animator.setAction(l5.direction, l5.sprite);
                                            break;
                                        }
                                        l5.direction = 3;
                                        l5.animator.setAction(l5.direction, l5.sprite);
                                        break;
                                    }
                                    if (TileMap.getTile(k3 / 16, j4 / 16) == 9) {
                                        j3 = 2;
                                    } else {
                                        j3 = 3;
                                    }
                                    l5.direction = j3;
                                    l5.animator.setAction(l5.direction, l5.sprite);
                                    break;

                                case 1: // '\001'
                                    if (l5.goStraight == 1) {
                                        flag = true;
                                        break;
                                    }
                                    if (TileMap.getTile(k3 / 16, j4 / 16 + 1) == 1) {
                                        if (TileMap.getTile(k3 / 16, j4 / 16 + 2) == 1 && flag1) {
                                            flag = true;
                                            if (l5.goStraight == 0) {
                                                l5.goStraight = 1;
                                            }
                                            break;
                                        }
                                        l5.goStraight = 0;
                                        if (TileMap.getTile(k3 / 16, j4 / 16) == 9) {
                                            l5.direction = 3;
                                            l5.animator.setAction(l5.direction, l5.sprite);
                                            break;
                                        }
                                        l5.direction = 2;
                                        l5.animator.setAction(l5.direction, l5.sprite);
                                        break;
                                    }
                                    if (TileMap.getTile(k3 / 16, j4 / 16) == 9) {
                                        j3 = 2;
                                    } else {
                                        j3 = 3;
                                    }
                                    l5.direction = j3;
                                    l5.animator.setAction(l5.direction, l5.sprite);
                                    break;

                                case 2: // '\002'
                                    if (l5.goStraight == 1) {
                                        flag = true;
                                        break;
                                    }
                                    if (TileMap.getTile(k3 / 16 - 1, j4 / 16) == 1) {
                                        if (TileMap.getTile(k3 / 16 - 2, j4 / 16) == 1 && flag1) {
                                            flag = true;
                                            if (l5.goStraight == 0) {
                                                l5.goStraight = 1;
                                            }
                                            break;
                                        }
                                        l5.goStraight = 0;
                                        if (TileMap.getTile(k3 / 16, j4 / 16) == 7) {
                                            if (stageIndex == 4) {
                                                // On stage 4 the unit snaps to the left edge of its
                                                // column before turning vertical. For example, k3 =
                                                // 37 gives posX 32.
                                                l5.posX = (int) ((k3 / 16) << 4);
                                            }
                                            l5.direction = 0;
                                            l5.animator.setAction(l5.direction, l5.sprite);
                                            break;
                                        }
                                        l5.direction = 1;
                                        l5.animator.setAction(l5.direction, l5.sprite);
                                        break;
                                    }
                                    if (TileMap.getTile(k3 / 16, j4 / 16) == 7) {
                                        j3 = 0;
                                    } else {
                                        j3 = 1;
                                    }
                                    l5.direction = j3;
                                    l5.animator.setAction(l5.direction, l5.sprite);
                                    break;

                                case 3: // '\003'
                                    if (l5.goStraight == 1) {
                                        flag = true;
                                        break;
                                    }
                                    if (TileMap.getTile(k3 / 16 + 1, j4 / 16) == 1) {
                                        if (TileMap.getTile(k3 / 16 + 2, j4 / 16) == 1 && flag1) {
                                            System.out.println("可以向右走");
                                            flag = true;
                                            if (l5.goStraight == 0) {
                                                l5.goStraight = 1;
                                            }
                                            break;
                                        }
                                        l5.goStraight = 0;
                                        if (TileMap.getTile(k3 / 16, j4 / 16) == 7) {
                                            if (stageIndex == 4) {
                                                l5.posX = (int) ((k3 / 16) << 4);
                                            }
                                            l5.direction = 0;
                                            l5.animator.setAction(l5.direction, l5.sprite);
                                            break;
                                        }
                                        l5.direction = 1;
                                        l5.animator.setAction(l5.direction, l5.sprite);
                                        break;
                                    }
                                    if (TileMap.getTile(k3 / 16, j4 / 16) == 7) {
                                        j3 = 0;
                                    } else {
                                        j3 = 1;
                                    }
                                    l5.direction = j3;
                                    l5.animator.setAction(l5.direction, l5.sprite);
                                    break;
                            }
                        } else {
                            // Any other blocked tile: the probe is pulled 4 px back for right/down
                            // walkers and pushed 4 px for left/up ones, then a perpendicular way
                            // out is tried. Vertical walkers try right, then left, else keep
                            // direction. Horizontal walkers go down if walkable, else up.
                            int l6 = l5.direction;
                            int i5 = j4;
                            int k5 = k3;
                            int i6 = l6;
                            BuildSlot l7 = l5;
                            if (i6 == 3 || i6 == 1) {
                                k5 -= 4;
                                i5 -= 4;
                            } else {
                                k5 += 4;
                                i5 += 4;
                            }
                            int k8;
                            switch (i6) {
                                default:
                                    k8 = 0;
                                    break;

                                case 0: // '\0'
                                case 1: // '\001'
                                    if (BuildSlot.isWalkable(k5 / 16 + 1, i5 / 16)) {
                                        k8 = 3;
                                    } else if (BuildSlot.isWalkable(k5 / 16 - 1, i5 / 16)) {
                                        k8 = 2;
                                    } else {
                                        k8 = i6;
                                    }
                                    break;
                                case 2: // '\002'
                                case 3: // '\003'
                                    if (BuildSlot.isWalkable(k5 / 16, i5 / 16 + 1)) {
                                        k8 = 1;
                                    } else {
                                        BuildSlot.isWalkable(k5 / 16, i5 / 16 - 1);
                                        k8 = 0;
                                    }
                                    break;
                            }

                            l7.direction = k8;
                            l7.animator.setAction(l7.direction, l7.sprite);
                        }
                    }
                    if (flag) {
                        BuildSlot l9 = l2;
                        switch (l2.direction) {
                            case 0:
                                l9.posY -= l9.speedY;
                                break;
                            case 1:
                                l9.posY += l9.speedY;
                                break;
                            case 2:
                                l9.posX -= l9.speedX;
                                break;
                            case 3:
                                l9.posX += l9.speedX;
                                break;
                            default:
                                break;
                        }
                    }
                    l2.update();
                    BuildSlot l8 = l2;
                    // 用集合表示区域
                    int ai[] = new int[4];
                    ai[0] = l8.screenX - l8.hitRadius;
                    ai[1] = l8.screenX + l8.hitRadius;
                    ai[2] = l8.screenY - l8.hitRadius;
                    ai[3] = l8.screenY + l8.hitRadius;
                    Image img_yingzi = ImageLoader.getImage("/yingzi_1.png");

                    g2.drawImage(img_yingzi, l2.screenX, l2.screenY - 20, Graphics.HCENTER | Graphics.TOP);

                } else if (l2.dying) {
                    BuildSlot lj2 = l2;
                    // The death animation advances every frame. Each frame the animator reports
                    // state[4] == 1, it switches to the follow-up action (deathAction + 3) and
                    // counts one tick. After 30 ticks the unit is marked dead and paid out on the
                    // next sort pass.
                    lj2.deathSprite.draw(g2, lj2.screenX, lj2.screenY, false, false, lj2.deathAnimator.state[0]);
                    lj2.deathAnimator.nextFrame(lj2.deathSprite, -1, false);
                    if (lj2.deathAnimator.state[4] == 1) {
                        lj2.deathAnimator.setAction(lj2.deathAction + 3, lj2.deathSprite);
                        lj2.deathTicks++;
                    }
                    if (lj2.deathTicks == 30) {
                        lj2.dying = false;
                        lj2.deathTicks = 0;
                        lj2.dead = true;
                    }
                }
                BuildSlot l10 = l2;
                switch (l2.type) {
                    default:
                        break;

                    case 2: // '\002'
                        if (l10.stunned) {
                            BuildSlot l11 = l10;
                            l10.idleTicks = 0;
                            l11.animator.setAction(5, l11.sprite);
                            boolean flag2 = true;
                            BuildSlot l12 = l11;
                            l11.stunTicks++;
                            // GameConfig.mapWidth must be between 1 and 1000, or the divisor
                            // becomes zero and this throws. With a value of 100, a stun lasts 10
                            // frames.
                            if (l12.stunTicks % (1000 / GameConfig.mapWidth) == 0) {
                                l12.stunSeconds++;
                            }
                            boolean flag3;
                            if (l12.stunSeconds == 1) {
                                l12.stunTicks = 0;
                                l12.stunSeconds = 0;
                                flag3 = true;
                            } else {
                                flag3 = false;
                            }
                            if (flag3) {
                                l10.animator.setAction(l10.direction, l10.sprite);
                                l10.stunned = false;
                            }
                        } else {
                            l10.idleTicks++;
                            // Runs only on the first frame after a stun ends, restoring the
                            // walking animation once.
                            if (l10.idleTicks == 1) {
                                l10.animator.setAction(l10.direction, l10.sprite);
                            }
                        }
                        break;
                }
                // Only drawn inside 0..240 × 0..279. The animator still advances off screen, so
                // frames stay in step.
                if (l2.screenX > 0 && l2.screenX < 240 && l2.screenY > 0 && l2.screenY < 279) {
                    l2.sprite.draw(graphics, l2.screenX, l2.screenY, false, false, l2.animator.state[0]);
                }
                l2.animator.nextFrame(l2.sprite, -1, false);
                BuildSlot l11 = l2;
                if (l11.effectPlaying) {
                    Graphics g3 = graphics;
                    BuildSlot lj3 = l11;
                    if (l11.hp > 0 && lj3.screenX > 0 && lj3.screenX < 240 && lj3.screenY > 0 && lj3.screenY < 279) {
                        lj3.effectSprite.draw(g3, lj3.screenX, lj3.screenY, false, false, lj3.effectAnimator.state[0]);
                    }
                    lj3.effectAnimator.nextFrame(lj3.effectSprite, 1, false);
                    // When the hit effect finishes, its image is unloaded and references dropped.
                    // damageChanged makes the damage text rebuild from the current damage.
                    if (lj3.effectAnimator.state[4] == 1) {
                        lj3.damageChanged = true;
                        lj3.effectPlaying = false;
                        ImageLoader.unload("/a/" + lj3.effectName);
                        lj3.effectSprite = null;
                        lj3.effectAnimator = null;
                    }
                }
                // A stunned unit has its speed restored to base values here.
                if (l10.stunned) {
                    l10.speedX = l10.baseSpeedX;
                    l10.speedY = l10.baseSpeedY;
                }
                BuildSlot l12 = l10;
                if (!l12.dying && l12.hp > 0) {
                    Graphics g4 = graphics;
                    BuildSlot l13 = l12;
                    char c1 ;
                    char c2 ;
                    int i1;
                    
                    if (l13.damageChanged) {
                        l13.damageText = (new StringBuilder()).append(l13.damage).toString();
                        l13.damageChanged = false;
                    }

                    // 实时显示血条
                    l13.hpBarWidth = (l13.hp * 30) / l13.maxHp;
                    g4.setColor(0xffffff);
                    g4.drawRect(l13.screenX - 15, l13.screenY - l13.radius - 5, 30, 3);
                    g4.setColor(0xff0000);
                    g4.fillRect(l13.screenX + 1 - 15, l13.screenY + 1 - l13.radius - 5, l13.hpBarWidth - 1, 2);

                    if (l13.damageText != null) {
                        // Text rises 4 px per frame and is cleared once past 26, so it shows for 7
                        // frames (4, 8, …, 28). Damage 0 shows the miss image instead of digits.
                        l13.textRise += 4;
                        if (l13.damage == 0) {
                            c1 = 0;
                            c2 = 0;
                            i1 = l13.damage;
                            drawClippedRegion(g4, ImageLoader.getImage("/miss.png"), c1, c2, ImageLoader.getImage("/miss.png").getWidth(), ImageLoader.getImage("/miss.png").getHeight(), 0, l13.screenX - 15, l13.screenY - 15 - l13.textRise, i1);
                        } else {
                            drawImageText(g4, logoImage, "0123456789", l13.damageText, l13.screenX - 15, l13.screenY - 15 - l13.textRise, 0, 0);
                        }
                    }
                    if (l13.textRise > 26) {
                        l13.damageText = null;
                        l13.textRise = 0;
                    }
                }
            }
            // Called for every non-removed unit, including inactive ones and those not drawn this
            // frame.
            applyEntranceZone(units[sortIndex[l1]]);
        }

    }

    /**
     * Builds the draw order for units cursorMode..activeCount-1. It also settles units whose hp
     * has dropped to zero: the first pass starts the death animation, and a later pass, once dead
     * is set, pays the reward and clears the slot. Null slots get key -1, sort to the end, and are
     * skipped by drawEnemies.
     */
    private void removeDeadAndSort() {
        for (int l1 = cursorMode; l1 < activeCount; l1++) {
            if (units[l1] == null) {
                sortKeys[l1] = -1;
                sortIndex[l1] = -1;
                continue;
            }
            if (cutscenePlaying && units[l1].screenX > viewX - 16 && units[l1].screenX < viewX + 48 && units[l1].screenY > viewY - 32 && units[l1].screenY < viewY + 64) {
                units[l1].hp -= 300;
                // The break ends the scan, so at most one unit takes the 300 damage per frame.
                // Units after it keep last frame's keys for this sort.
                break;
            }
            if (units[l1].hp <= 0) {
                if (units[l1].dead) {
                    if (units[l1].escaped == 0) {
                        BuildSlot l;
                        // Parsed as (type - 1) << 1, so killRewards holds a min/max pair per type.
                        // For example, type 3 reads entries 4 and 5. Type 55 pays nothing. The
                        // reward comes from this branch only, which runs once per unit because the
                        // slot is nulled below.
                        gold += (l = units[l1]).type != 55 ? MathUtil.random(GameConfig.killRewards[l.type - 1 << 1], GameConfig.killRewards[(l.type - 1 << 1) + 1]) + l.bonusGold : 0;
                    } else {
                        lives--;
                    }
                    if (musicEnabled) {
                        if (eventFlags[12] == 0 && eventFlags[11] == 1) {
                            ((Tower) towers.elementAt(0)).bonus += 600;
                        }
                    }
                    if (units[l1].type == 5) {
                        if (units[l1].direction < 2) {
                            offsetDx = 0;
                            offsetDy = 20;
                        } else {
                            offsetDx = 20;
                            offsetDy = 0;
                        }
                        // Death of a type 5 unit activates the three following slots. units[l1 +
                        // 1] to units[l1 + 3] must exist and be non-null, or this throws.
                        for (int i1 = 1; i1 < 4; i1++) {
                            units[l1 + i1].active = true;
                            if (i1 == 1) {
                                offsetDx = 0;
                                offsetDy = 0;
                            } else {
                                offsetDx *= i1;
                                offsetDy *= i1;
                            }
                            units[l1 + i1].posX = units[l1].posX + offsetDx;
                            units[l1 + i1].posY = units[l1].posY + offsetDx;
                        }
                    }
                    if (units[l1].type >= 5) {
                        evilMilitary++;
                    }
                    if (units[l1].type >= 2) {
                        mapTop++;
                    }
                    // Counters are compared with ==, so each achievement is set only on the pass
                    // where its counter equals the threshold exactly.
                    if (lastKey2 == 100) {
                        achievements[1] = 1;
                        achievementShowing = true;
                    } else if (lastKey2 == 1000) {
                        achievements[2] = 1;
                        achievementShowing = true;
                    } else if (lastKey2 == 5000) {
                        achievements[3] = 1;
                        achievementShowing = true;
                    } else if (lastKey2 == 10000) {
                        achievements[4] = 1;
                        achievementShowing = true;
                    }
                    if (mapTop == 500) {
                    	// 成就：累计杀敌500
                        achievements[5] = 1;
                        achievementShowing = true;
                    }
                    if (evilMilitary == 50) {
                    	// 成就：累计杀敌中型以上敌军50
                        achievements[6] = 1;
                        achievementShowing = true;
                    }
                    units[l1] = null;

                    // 最后一波敌军全部死亡后进入下一关
                    if (waveIndex == waveData[stageIndex].length - 2) {
                        if (aliveCount == itemCount) {
                            waveIndex = 1;
                            stageIndex++;
                            defeat = true;
                            waveActive = false;
                        }
                    }
                }


                // The kill branch above may have just nulled this slot. It must be skipped before
                // any field is read.
                if (units[l1] == null) {
                    sortKeys[l1] = -1;
                    sortIndex[l1] = -1;
                    continue;
                }
                if (!units[l1].dying) {
                    units[l1].direction = 4;
                    units[l1].animator.setAction(units[l1].direction, units[l1].sprite);
                    BuildSlot l3;
                    (l3 = units[l1]).dying = true;
                    l3.deathSprite = ImageLoader.loadSprite("/a/siwang.dat");
                    l3.deathAnimator = new Animator();
                    if (l3.type <= 3) {
                        l3.deathAction = MathUtil.random(0, 1);
                    } else {
                        l3.deathAction = 2;
                    }
                    // Counted when the death animation starts, not when the slot is cleared, so a
                    // unit still dying already counts toward the stage end and kill achievements.
                    aliveCount++;
                    lastKey2++;
                    l3.deathAnimator.setAction(l3.deathAction, l3.deathSprite);
                    sortKeys[l1] = 0;
                    sortIndex[l1] = l1;
                }

            }
            if (!units[l1].dying) {
                sortKeys[l1] = units[l1].posY;
                sortIndex[l1] = l1;
            } else {
                sortKeys[l1] = 999999;
                sortIndex[l1] = l1;
            }
        }

        // 按纵坐标从大到小排序
        int i1 = 0;
        // Selection-style swap sort, descending by key. Dying units carry 999999, so they come
        // first and are drawn under the living ones. Both arrays are swapped together so that
        // sortIndex keeps pointing at the right unit.
        for (int l1 = cursorMode; l1 < activeCount - 1; l1++) {
            for (int i2 = l1 + 1; i2 < activeCount; i2++) {
                if (sortKeys[l1] < sortKeys[i2]) {
                    int i3 = sortKeys[l1];
                    sortKeys[l1] = sortKeys[i2];
                    sortKeys[i2] = i3;
                    int i4 = sortIndex[l1];
                    sortIndex[l1] = sortIndex[i2];
                    sortIndex[i2] = i4;
                }
            }
        }

    }

    private void checkAchievements() {
        if (banNum == 1) {
            achievements[7] = 1;
            achievementShowing = true;
        } else if (banNum == 5) {
            achievements[8] = 1;
            achievementShowing = true;
        } else if (banNum == 10) {
            achievements[9] = 1;
            achievementShowing = true;
        } else if (banNum == 15) {
            achievements[10] = 1;
            achievementShowing = true;
        }

        int i1 = 0;
        // Sums all but the last three banNums entries.
        for (int i2 = 0; i2 < banNums.length - 3; i2++) {
            i1 += banNums[i2];
        }
        if (i1 == 15) {
            achievements[11] = 1;
            achievementShowing = true;
        }
        // i1 is not reset, so achievement 12 needs banNums (as summed above) plus fjNums to total
        // exactly 15.
        for (int i2 = 0; i2 < fjNums.length; i2++) {
            i1 += fjNums[i2];
        }
        if (i1 == 15) {
            achievements[12] = 1;
            achievementShowing = true;
        }
    }

    /**
     * Places a tower of selectedType at tile (x, y). selectedType must be at least 1, since it
     * indexes towerPrices with selectedType - 1. doOnce forces the tower's fourth argument to 3
     * and ignores i3.
     */
    private void placeItem(int x, int y, boolean addOrUpgrade, boolean doOnce, int i3, boolean isE) {
        // The build menu closes even when the purchase is refused for lack of gold.
        buildMenuOpen = false;
        // Affordability is checked against the full price, even when the discount below would
        // apply.
        if (gold < GameConfig.towerPrices[selectedType - 1]) {
            return;
        }
        if (doOnce) {
            current = new Tower(selectedType, x, y, 3, isE);
        } else {
            current = new Tower(selectedType, x, y, i3, isE);
        }
        if (addOrUpgrade) {
        	// counts[6] 为 1 时造价优惠 200
            if (counts[6] == 1) {
                // Discounted price. For example, a price of 800 costs 600. Gold is only deducted
                // when addOrUpgrade is set.
                gold -= GameConfig.towerPrices[selectedType - 1] - 200;
            } else {
                gold -= GameConfig.towerPrices[selectedType - 1];
            }
        }
        // Marks the tile as built on (10), so later placements see it occupied.
        TileMap.setTile(x, y, (byte) 10, true);
        towers.addElement(current);
        // Resetting the selection means another placement needs a new type choice first.
        selectedType = 0;
    }
}
