import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {
   private byte state = 0;
   private byte previousState = 0;
   private byte subState = 0;
   private byte selection = 0;
   private short timeLimit = 200;
   private int score = 0;
   private byte phase = 0;
   private byte result = 0;
   private byte gameLevel = 1;
   private int offsetX = 0;
   private int offsetY = 0;
   private byte cursorRow = 0;
   private byte cursorColumn = 0;
   private byte cursorItem = 0;
   private byte[][] moveList = new byte[50][2];
   private byte playerSide = 1;
   private byte enemySide = 0;
   /**
    * -1 marks an empty slot, which clearLaneSlots restores.
    */
   private int[] laneSlots = new int[]{-1, -1, -1};
   private byte laneIndex = 0;
   private byte turnTime = 30;
   private byte currentSide = 1;
   private byte otherSide = 0;
   private byte selectedPiece = -1;
   private byte menuSelection = 0;
   private final int fontHeight = this.font.getHeight();
   private Graphics g;
   private byte lastEvent = 0;
   private byte eatCount = 0;
   private byte pileCount = 0;
   private byte flagCount = 0;
   private byte bombCount = 0;
   private byte deadCount = 0;
   private byte stepCount = 0;
   private byte roundCount = 0;
   private Random rnd;
   private boolean fullRepaint = true;
   private boolean paused = false;
   private int stateTimer = 0;
   private int tick;
   private int loadProgress;
   private boolean drawingLoadBar;
   private Image[][] images = new Image[27][];
   /**
    * Image count for each of the 27 resource sets. Each must match the number of records in its
    * resource.
    */
   private final byte[] imageCounts = new byte[]{12, 8, 2, 2, 13, 1, 17, 2, 3, 5, 12, 4, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 41, 5, 18, 16};
   private final int[][] particles = new int[30][6];
   private byte effectIndex = 0;
   private boolean soundOn = true;
   private int introFrame = 0;
   private Image bkGround;
   private int logoIndex;
   private final byte[] titleRowHeights = new byte[]{87, 18, 9};
   private int titleGap;
   private int titleX;
   private int[] titleRowY = new int[3];
   private boolean titleReady;
   // pairs of x offset and width of each letter in the title strip image
   private final byte[] letterOffsets = new byte[]{0, 5, 5, 5, 10, 4, 14, 7, 21, 4, 25, 3, 28, 3, 31, 4, 35, 3, 38, 4, 42, 4, 46, 4, 50, 4, 54, 3, 57, 3, 60, 4, 64, 2, 66, 2, 68, 4, 72, 4, 76, 5};
   private byte spriteCount;
   // per sprite: x, y, motion type, steps or frames, two motion parameters, frame width or letter index
   private int[][] sprites = new int[26][7];
   private Image[] spriteImages;
   private VolumeControl vc;
   private int volume = 60;
   private static String[] soundFiles = new String[]{"/sfstart.mid", "/sfquit.mid", "/mainmenu.mid", "/start.wav", "/select.wav", "/eat.wav", "/pileup.wav", "/byeat.wav", "/flag.wav", "/alldie.wav", "/bomb.wav", "/win.mid", "/lose.mid", "/goal.mid", "/move.wav"};
   private InputStream isp;
   private Player player;
   private int lastTrack = -1;
   private int currentTrack = -1;
   private int keyCode = 0;
   private int keyState = 0;
   private byte menuLevel;
   private int recordValue;

   private final void updateLoadBar(int n0) {
      if (n0 == 0) {
         this.loadImageSet(2);
      }
      // Advances one percent per repaint, and serviceRepaints blocks until each frame is painted
      // with drawingLoadBar set. A target at or below the current progress paints nothing.
      while(this.loadProgress < n0) {
         ++this.loadProgress;
         this.drawingLoadBar = true;
         this.repaint();
         this.serviceRepaints();
         this.drawingLoadBar = false;
      }
      // Reaching 100 resets progress and frees the bar images, so the next bar must start with
      // updateLoadBar(0).
      if (this.loadProgress >= 100) {
         this.loadProgress = 0;
         this.unloadImageSet(2);
      }
   }

   private final void drawLoadBar() {
      this.g.setClip(0, 0, 240, 320);
      this.g.setColor(0);
      this.g.fillRect(0, 0, 240, 320);
      if (this.loadProgress > 0) {
         int n0 = 240 - this.images[2][0].getWidth() >> 1;
         // Centered vertically, then moved down by 10 pixels.
         int n1 = 320 - this.images[2][0].getHeight() + 20 >> 1;
         // Filled width: 45 percent of a 200-pixel bar is 90 pixels.
         int n2 = this.loadProgress * this.images[2][0].getWidth() / 100;
         this.g.setColor(538728);
         this.g.fillRect(n0, n1, this.images[2][0].getWidth(), this.images[2][0].getHeight());
         this.g.setColor(4772088);
         this.g.fillRect(n0, n1, 2, this.images[2][0].getHeight());
         this.g.fillRect(n0 + this.images[2][0].getWidth() - 2, n1, 2, this.images[2][0].getHeight());
         this.g.drawString(new StringBuffer().append(this.loadProgress).append("%").toString(), n0 + this.images[2][0].getWidth() + 2, n1 - (this.fontHeight - 5 >> 1), 20);
         // The clip reveals only the filled part of the full bar image.
         this.g.setClip(n0, n1, n2, this.images[2][0].getHeight());
         this.g.drawImage(this.images[2][0], n0, n1, 0);
         this.g.setClip(0, 0, 240, 320);
         // Bit 1 of progress picks one of two marker frames, so the marker at the fill edge
         // alternates every two percent.
         this.draw(this.images[2][1], n0 + n2, n1 - 1, ((this.loadProgress >> 1 & 1) == 0 ? 0 : 1) * (this.images[2][1].getWidth() >> 1), 0, this.images[2][1].getWidth() >> 1, this.images[2][1].getHeight(), 0, 6);
         // From 82 on, each painted frame adds one more percent, so the last stretch takes about
         // half as many repaints.
         if (this.loadProgress >= 82) {
            ++this.loadProgress;
         }
      }
   }

   private void loadAllImageSets() {
      for (int n0 = 1; n0 < 27; ++n0) {
         if (n0 != 0 && n0 != 1 && n0 != 2) {
            // Sets 0 to 2 are loaded elsewhere. Progress runs from 13 for set 3 to 82 for set 26,
            // and each value is shown before its set loads.
            this.updateLoadBar(n0 * 80 / 27 + 5);
            this.loadImageSet(n0);
         }
      }
   }

   private void resetGame() {
      this.timeLimit = 200;
      this.score = 0;
      this.phase = 0;
      this.currentSide = this.playerSide;
      this.otherSide = this.enemySide;
      this.turnTime = 30;
      this.selectedPiece = -1;
      this.clearPending();
      this.initLayerTable(this.playerSide);
      this.initLayerTable(this.enemySide);
      this.clearMoveQueue();
      this.resetBoard();
      this.roundCount = this.stepCount = this.deadCount = this.bombCount = this.flagCount = this.pileCount = this.eatCount = 0;
      this.setDefaultFlags();
      // The enemy layer comes from a map picked by randomByte() % 22. Map 2 is loaded afterwards
      // for the second layer, so each load must precede its apply.
      this.loadMap2(this.randomByte() % 22);
      this.applyMapLayerA(this.enemySide);
      this.loadMap2(2);
      this.applyMapLayerB();
   }

   private void loadImageSet(int n0) {
      // Returns on any existing array, even one only partly filled by loadImageFrame or by a load
      // that failed midway.
      if (this.images[n0] != null) {
         return;
      }
      try {
         this.images[n0] = new Image[this.imageCounts[n0]];
         InputStream inputStream = this.getClass().getResourceAsStream(this.resourcePaths[n0]);
         byte[] data = null;
         for (int n2 = 0; n2 < this.imageCounts[n0]; ++n2) {
            // Each image is stored as a 2-byte little-endian length followed by that many bytes of
            // image data. The buffer grows only for a longer record.
            short n3 = readShortLE(inputStream);
            if (data == null || data.length < n3) {
               data = new byte[n3];
            }
            inputStream.read(data, 0, n3);
            this.images[n0][n2] = Image.createImage(data, 0, n3);
         }
         inputStream.close();
         return;
      } catch (Exception ex) {
         ex.printStackTrace();
         return;
      }
   }

   private void loadImageFrame(int n0, int n1) {
      try {
         if (this.images[n0] != null && this.images[n0][n1] != null) {
            return;
         }
         // Creates the set array so a single frame can load alone. After that, loadImageSet treats
         // the set as loaded and leaves its other frames empty.
         if (this.images[n0] == null) {
            this.images[n0] = new Image[this.imageCounts[n0]];
         }
         InputStream inputStream = this.getClass().getResourceAsStream(this.resourcePaths[n0]);
         byte[] data = null;
         int n2 = 0;
         // Skips the earlier records by their length prefixes to reach frame n1.
         while (n2 < n1) {
            inputStream.skip(readShortLE(inputStream));
            ++n2;
         }
         data = new byte[n2 = readShortLE(inputStream)];
         inputStream.read(data, 0, n2);
         this.images[n0][n1] = Image.createImage(data, 0, n2);
         inputStream.close();
         return;
      } catch (Exception ex) {
         ex.printStackTrace();
         return;
      }
   }

   private void unloadImageSet(int n0) {
      // Only sets 0, 1 and 2 are ever released; other indices are ignored.
      if (n0 == 0 || n0 == 1 || n0 == 2) {
         if (this.images[n0] == null) {
            return;
         }
         this.images[n0] = null;
         System.gc();
      }
   }

   private final void initParticles() {
      for (int n0 = 0; n0 < 30; ++n0) {
         this.particles[n0][0] = this.randomByte() % 240;
         this.particles[n0][1] = this.randomByte() % 80 + 80;
         this.particles[n0][2] = this.randomByte() & 1;
         this.particles[n0][3] = this.randomByte() % 3 + 1;
         this.particles[n0][4] = this.randomByte() % 3 + 1;
         this.particles[n0][5] = 16753474;
      }
   }

   private void clearLaneSlots() {
      for (int n0 = 0; n0 < this.laneSlots.length; ++n0) {
         this.laneSlots[n0] = -1;
      }
   }

   private void updateSprites(int n0, int n1) {
      if (!this.titleReady) {
         this.loadImageSet(1);
         // With row heights 87, 18 and 9: total 114, gap min(15, 206 >> 2 = 51) = 15, top (320 -
         // 114 - 30) >> 1 = 88. That gives rows at 131 (center of row 0), 190 and 223.
         int total = this.titleRowHeights[0] + this.titleRowHeights[1] + this.titleRowHeights[2];
         this.titleGap = Math.min(15, Math.abs(320 - total >> 2));
         int top = 320 - total - (this.titleGap << 1) >> 1;
         this.titleRowY[0] = top + (this.titleRowHeights[0] >> 1);
         this.titleRowY[1] = top + this.titleRowHeights[0] + this.titleGap;
         this.titleRowY[2] = this.titleRowY[1] + this.titleRowHeights[1] + this.titleGap;
         this.titleX = 240 - this.images[1][7].getWidth() >> 1;
         this.titleReady = true;
      }
      int n3 = this.spriteCount - 1;
      while (n3 >= 0) {
         int[] nArray = this.sprites[n3];
         switch (nArray[2]) {
            case 1: {
               if (nArray[3] > 0) {
                  // Moves 1/[3] of the remaining distance each frame. The last step divides by 1,
                  // so the sprite lands exactly on the target whatever was lost to rounding
                  // before.
                  nArray[0] += (nArray[4] - nArray[0]) / nArray[3];
                  nArray[1] += (nArray[5] - nArray[1]) / nArray[3];
                  --nArray[3];
               }
               break;
            }
            case 2: {
               // Counts down to 1 and then holds the last frame.
               if (nArray[4] > 1) {
                  --nArray[4];
               }
               break;
            }
            case 3: {
               if (nArray[3] > 0) {
                  int n4 = (nArray[4] - nArray[0]) / nArray[3];
                  int n5 = (nArray[5] - nArray[1]) / nArray[3];
                  nArray[0] += n4;
                  nArray[1] += n5;
                  // Keeps the direction of the final step as ±8 for the bounce.
                  if (--nArray[3] == 0) {
                     nArray[4] = n4 > 0 ? 8 : (n4 < 0 ? -8 : 0);
                     nArray[5] = n5 > 0 ? 8 : (n5 < 0 ? -8 : 0);
                  }
                  break;
               }
               // After arrival only sprites whose last step had no horizontal part bounce, and [5]
               // holds ±8 in the direction of travel. Worked from y 320 to 223 in 4 steps: the
               // arrival step is -25, so [5] is -8, and y then goes 215, 223, 227 (after halving
               // to -4), 223. It stays there while [3] keeps falling below -3.
               if (nArray[4] == 0) {
                  switch (nArray[3]) {
                     // Falls through into case 0 on purpose, so the fourth bounce frame moves
                     // forward by the halved amount.
                     case -3: {
                     }
                     case 0: {
                        nArray[0] += nArray[4];
                        nArray[1] += nArray[5];
                        break;
                     }
                     // Halves the offset, then falls through into case -1 to step back by the
                     // half.
                     case -2: {
                        nArray[4] >>= 1;
                        nArray[5] >>= 1;
                     }
                     case -1: {
                        nArray[0] -= nArray[4];
                        nArray[1] -= nArray[5];
                        break;
                     }
                  }
                  --nArray[3];
               }
               break;
            }
            case 4: {
               if (nArray[3] > 0) {
                  // One diagonal step per frame around a diamond. The four steps sum to zero, so
                  // each full cycle returns to the start; [3] counts the cycles left.
                  switch (nArray[5]) {
                     case 0: {
                        nArray[0] -= nArray[4];
                        nArray[1] += nArray[4];
                        break;
                     }
                     case 1: {
                        nArray[0] -= nArray[4];
                        nArray[1] -= nArray[4];
                        break;
                     }
                     case 2: {
                        nArray[0] += nArray[4];
                        nArray[1] -= nArray[4];
                        break;
                     }
                     case 3: {
                        nArray[0] += nArray[4];
                        nArray[1] += nArray[4];
                        break;
                     }
                  }
                  if (++nArray[5] >= 4) {
                     nArray[5] = 0;
                     --nArray[3];
                  }
               }
               break;
            }
         }
         --n3;
      }
      // Mode 0 stops at frame 35, so this branch runs only in other modes. There letters 8 to 20
      // rise from the bottom edge instead of appearing in place.
      if (n0 != 0 && n1 >= 18) {
         if (n1 >= 18 && n1 < 31) {
            this.addSprite(null, this.titleX + this.letterOffsets[n1 - 10 << 1], 320, 3, 0, 4, this.titleX + this.letterOffsets[n1 - 10 << 1], this.titleRowY[2], n1 - 10, -1);
         }
         switch (n1) {
            case 50: {
               this.setSpriteState(2, 2, 4, 4, 4, 1);
               break;
            }
            case 51: {
               this.setSpriteState(3, 2, 4, 4, 4, 1);
               break;
            }
            case 52: {
               this.setSpriteState(4, 2, 4, 4, 4, 1);
               break;
            }
            case 58: {
               // A single step to (1000, 1000) moves sprite 0 off-screen at once.
               this.setSpriteState(0, 1, 0, 1, 1000, 1000);
               this.setSpriteState(1, 2, 4, 4, 4, 1);
               break;
            }
            case 63: {
               this.setSpriteState(15, 3, 0, 4, -10, this.titleRowY[2]);
               break;
            }
         }
         // Frames 53 to 62 send sprites 5 to 14 off the left edge and 25 down to 16 off the right,
         // one pair per frame; sprite 15 goes at frame 63.
         if (n1 > 52 && n1 < 63) {
            int n2 = n1 - 52;
            this.setSpriteState(n2 + 4, 3, 0, 4, -10, this.titleRowY[2]);
            this.setSpriteState(26 - n2, 3, 0, 4, 240, this.titleRowY[2]);
         }
      } else {
         switch (n1) {
            case 1: {
               if (n0 == 0) {
                  this.playMusic(0, 1);
               } else {
                  this.playMusic(1, 1);
               }
               this.addSprite(this.images[1][1], 120, 0, 1, 12, 4, 120, this.titleRowY[0], 0 , -1);
               break;
            }
            case 5: {
               this.removeSprite(0);
               this.addSprite(this.images[1][0], 120, this.titleRowY[0], 2, 12, 4, 4, 0, 0, -1);
               break;
            }
            case 8: {
               this.addSprite(this.images[1][5], 120, this.titleRowY[0] + 2, 0, 12, 0, 0, 0, 0, 0);
               this.addSprite(this.images[1][2], 90, this.titleRowY[1], 2, 4, 4, 4, 0, 0, -1);
               this.addSprite(this.images[1][3], 120, this.titleRowY[1], 2, 4, 4, 4, 0, 0, -1);
               this.addSprite(this.images[1][4], 150, this.titleRowY[1], 2, 4, 4, 4, 0, 0, -1);
               this.addSprite(this.images[1][6], 15, this.titleRowY[1], 1, 12, 3, this.titleX, this.titleRowY[2], 0, -1);
               break;
            }
            case 10: {
               // Slot 5 is the last one here, so the lower indices stay put. The letter sprite
               // that takes slot 5 is then given one diamond cycle of 2-pixel steps.
               this.removeSprite(5);
               this.addSprite(null, this.titleX, this.titleRowY[2], 3, 0, 0, 0, 0, 0, -1);
               this.setSpriteState(5, 4, 0, 1, 2, 0);
               break;
            }
            case 14: {
               // Frames 14 and 15 push the first three letters left of their places, and frame 17
               // sets them back exactly.
               this.setSpriteState(5, 3, 0, 3, this.titleX - 8, this.titleRowY[2]);
               this.setSpriteState(6, 3, 0, 3, this.titleX + this.letterOffsets[2] - 4, this.titleRowY[2]);
               break;
            }
            case 15: {
               this.setSpriteState(7, 3, 0, 2, this.titleX + this.letterOffsets[4] - 2, this.titleRowY[2]);
               break;
            }
            case 17: {
               this.setSpriteState(5, 3, 0, 3, this.titleX, this.titleRowY[2]);
               this.setSpriteState(6, 3, 0, 3, this.titleX + this.letterOffsets[2], this.titleRowY[2]);
               this.setSpriteState(7, 3, 0, 2, this.titleX + this.letterOffsets[4], this.titleRowY[2]);
               break;
            }
         }
         if (n1 >= 10 && n1 < 13) {
            // Letters 1 to 3 slide in from the right edge at frames 10 to 12.
            this.addSprite(null, 240, this.titleRowY[2], 3, 0, 4, this.titleX + this.letterOffsets[n1 - 9 << 1], this.titleRowY[2], n1 - 9, -1);
            return;
         }
         if (n1 >= 14 && n1 <= 17) {
            this.addSprite(null, this.titleX + this.letterOffsets[n1 - 10 << 1], 320, 3, 0, 4, this.titleX + this.letterOffsets[n1 - 10 << 1], this.titleRowY[2], n1 - 10, -1);
            return;
         }
         // Frames 25 to 31 place letters 8 to 20 in pairs with no motion. Frame 31 adds only
         // letter 20, the last of the 21 letters in the offset table.
         if (n1 >= 25 && n1 <= 31) {
            int n6 = (n1 - 25 << 1) + 8;
            this.addSprite(null, this.titleX + this.letterOffsets[n6 << 1], this.titleRowY[2], 3, 0, 0, this.titleX + this.letterOffsets[n6 << 1], this.titleRowY[2], n6, -1);
            if (n1 < 31) {
               this.addSprite(null, this.titleX + this.letterOffsets[n6 + 1 << 1], this.titleRowY[2], 3, 0, 0, this.titleX + this.letterOffsets[n6 + 1 << 1], this.titleRowY[2], n6 + 1, -1);
            }
            return;
         }
      }
   }

   private void drawSprites() {
      this.g.setColor(16777215);
      this.g.fillRect(0, 0, 240, 320);
      for (int n0 = 0; n0 < this.spriteCount; ++n0) {
         int[] nArray = this.sprites[n0];
         int n1 = nArray[0];
         int n2 = nArray[1];
         if (nArray[2] == 3 || nArray[2] == 4) {
            // Draws the whole letter strip shifted so that letter [6] lands on the sprite x,
            // clipped to that letter's width.
            n1 -= this.letterOffsets[nArray[6] << 1];
            this.g.setClip(n1 + this.letterOffsets[nArray[6] << 1], n2, this.letterOffsets[(nArray[6] << 1) + 1], 320);
            this.g.drawImage(this.images[1][7], n1, n2, 0);
         } else if (nArray[2] == 2) {
            // [4] counts down to 1, so the frame index runs from [3]-[4] up to [3]-1. When [5] is
            // 1 the index counts the other way.
            int n3 = nArray[3] - nArray[4];
            if (nArray[5] == 1) {
               n3 = nArray[3] - n3 - 2;
            }
            // Shifts the strip left by the frame offset and clips to one frame width at the sprite
            // position, so only that frame shows.
            n1 -= nArray[6] * n3;
            this.g.setClip(n1 + nArray[6] * n3, n2, nArray[6], 320);
         }
         if (nArray[2] != 3 && nArray[2] != 4) {
            this.g.drawImage(this.spriteImages[n0], n1, n2, 0);
         }
         this.g.setClip(0, 0, 240, 320);
      }
   }

   private void addSprite(Image image, int n0, int n1, int n2, int n3, int n4, int n5, int n6, int n7, int n8) {
      if (this.spriteImages == null) {
         this.spriteImages = new Image[26];
      }
      if (this.spriteCount < 26) {
         int[] nArray = this.sprites[this.spriteCount];
         // A valid index puts the new sprite in that slot and moves the old occupant to the end.
         // Slots are drawn in order, so the new sprite goes underneath the later ones.
         if (n8 >= 0 && n8 < this.spriteCount) {
            this.sprites[this.spriteCount] = this.sprites[n8];
            this.spriteImages[this.spriteCount] = this.spriteImages[n8];
            this.spriteImages[n8] = image;
            this.sprites[n8] = nArray;
            nArray = this.sprites[n8];
         } else {
            this.spriteImages[this.spriteCount] = image;
         }
         // Only type 3 may pass a null image; every other type reads the image size.
         if (n2 == 3) {
            nArray[6] = n7;
         } else {
            int n9 = image.getWidth();
            int n10 = image.getHeight();
            if (n2 == 2) {
               n9 /= n4;
               nArray[6] = n9;
            }
            int n11 = 0;
            int n12 = 0;
            // Anchor bits: 1 puts the right edge at x and 4 centers horizontally; 2 puts the
            // bottom row at y and 8 centers vertically. A 40-pixel frame with bit 4 moves left by
            // 20.
            if ((n3 & 1) != 0) {
               n11 = 0 - n9;
            } else if ((n3 & 4) != 0) {
               n11 = 0 - (n9 >> 1);
            }
            if ((n3 & 2) != 0) {
               n12 = 0 - (n10 - 1);
            } else if ((n3 & 8) != 0) {
               n12 = 0 - ((n10 >> 1) - 1);
            }
            n0 += n11;
            n1 += n12;
            // Type 1 targets get the same anchor shift, so the sprite arrives aligned the way it
            // started.
            if (n2 == 1) {
               n5 += n11;
               n6 += n12;
            }
         }
         nArray[0] = n0;
         nArray[1] = n1;
         nArray[2] = n2;
         nArray[3] = n4;
         nArray[4] = n5;
         nArray[5] = n6;
         ++this.spriteCount;
      }
   }

   private void setSpriteState(int n0, int n1, int n2, int n3, int n4, int n5) {
      if (n0 < this.spriteCount) {
         int[] nArray = this.sprites[n0];
         if (n1 == 1) {
            int n6 = this.spriteImages[n0].getWidth();
            int n7 = this.spriteImages[n0].getHeight();
            if ((n2 & 1) != 0) {
               n4 -= n6;
            } else if ((n2 & 4) != 0) {
               n4 -= n6 >> 1;
            }
            if ((n2 & 2) != 0) {
               n5 -= n7 - 1;
            } else if ((n2 & 8) != 0) {
               n5 -= (n7 >> 1) - 1;
            }
         }
         nArray[2] = n1;
         nArray[3] = n3;
         nArray[4] = n4;
         nArray[5] = n5;
      }
   }

   private void removeSprite(int n0) {
      if (n0 >= 0) {
         if (n0 < this.spriteCount) {
            int[] nArray = this.sprites[n0];
            // Fills the hole with the last sprite, so removing any slot but the last changes that
            // sprite's index.
            this.sprites[n0] = this.sprites[--this.spriteCount];
            this.sprites[this.spriteCount] = nArray;
            this.spriteImages[n0] = null;
            this.spriteImages[n0] = this.spriteImages[this.spriteCount];
            this.spriteImages[this.spriteCount] = null;
         }
      } else {
         // A negative index clears every sprite and drops the image array, which addSprite
         // recreates.
         this.spriteCount = 0;
         this.spriteImages = null;
      }
   }

   private void restartGame() {
      this.reset();
      this.state = 1;
      this.stateTimer = 0;
      this.menuLevel = 0;
      this.menuSelection = 0;
   }

   private static short readShortLE(InputStream inputStream) throws IOException {
      // Two bytes, low first: 0x34 then 0x12 gives 0x1234. The result is a signed short, so only
      // lengths up to 32767 come out positive.
      return (short)(inputStream.read() & 255 | inputStream.read() << 8 & 65280);
   }

   private void playMusic(int n0, int n1) {
      if (!this.soundOn) {
         return;
      }
      // With sound off, neither lastTrack nor currentTrack changes.
      this.lastTrack = this.currentTrack;
      this.currentTrack = n0;
      try {
         // The same track with a live player is restarted without being reloaded.
         if (this.lastTrack != this.currentTrack || this.player == null) {
            this.stopMusic();
            if (soundFiles[n0].endsWith(".mid")) {
               this.isp = this.getClass().getResourceAsStream(soundFiles[n0]);
               this.player = Manager.createPlayer(this.isp, "audio/midi");
            } else {
               this.isp = this.getClass().getResourceAsStream(soundFiles[n0]);
               this.player = Manager.createPlayer(this.isp, "audio/x-wav");
            }
            this.player.realize();
            this.player.prefetch();
         }
         this.vc = (VolumeControl)((Controllable)this.player).getControl("VolumeControl");
         this.vc.setLevel(this.volume);
         // setLoopCount throws while the player is already started, so it is guarded on its own
         // and start still runs.
         try {
            this.player.setLoopCount(n1);
         } catch (Exception exception) {}
         this.player.start();
      } catch (Exception exception) {
         return;
      }
   }

   private void stopMusic() {
      try {
         // Each release step has its own try, so one failure does not skip the others. The cleared
         // references make playMusic build a new player.
         if (this.player != null) {
            try {
               // 400 is Player.STARTED, so only a running player is stopped.
               if (this.player.getState() == 400) {
                  try {
                     this.player.stop();
                  } catch (Exception exception) {}
               }
            } catch (Exception exception) {}
            try {
               this.player.deallocate();
            } catch (Exception exception) {}
            try {
               this.player.close();
            } catch (Exception exception) {}
            try {
               this.isp.close();
            } catch (Exception exception) {}
            this.player = null;
            this.isp = null;
         }
      } catch (Exception exception) {
         return;
      }
   }

   private final boolean loadOptions() {
      RecordStore recordStore = null;
      try {
         recordStore = RecordStore.openRecordStore("SetOption", false);
         byte[] byArray = recordStore.getRecord(1);
         ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byArray);
         DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
         // Record 1 holds a boolean for sound, then a byte for the level. If the level read fails,
         // soundOn has already changed.
         this.soundOn = dataInputStream.readBoolean();
         this.gameLevel = dataInputStream.readByte();
         dataInputStream.close();
         byteArrayInputStream.close();
         recordStore.closeRecordStore();
         return true;
      } catch (Exception exception) {
         // A missing store or record returns false; otherwise only the reads above change the
         // fields.
         if (recordStore != null) {
            try {
               recordStore.closeRecordStore();
            } catch (Exception exception2) {
            }
         }
         return false;
      }
   }

   protected final void keyPressed(int n0) {
      try {
         this.keyCode = n0;
         // 0 marks a held key and keyReleased sets -1; keyCode keeps the last key after release.
         this.keyState = 0;
      } catch (Exception exception) {
         exception.printStackTrace();
      }
   }

   protected final void keyReleased(int n0) {
      this.keyState = -1;
   }

   private final void updateIntro() {
      if (this.logoIndex == 2) {
         if (this.introFrame == 0) {
            // Forced on for the title music; loadOptions later replaces it with the stored setting
            // if one exists.
            this.soundOn = true;
         }
         // The title animation runs for frames 1 to 35, then the loading sequence below runs once.
         if (++this.introFrame <= 35) {
            this.updateSprites(0, this.introFrame);
            return;
         }
         this.removeSprite(-1);
         this.titleReady = false;
         this.loadProgress = 0;
         this.introFrame = 0;
         // Title images are freed before the bar images load, so the two sets are never held at
         // once.
         this.unloadImageSet(1);
         this.updateLoadBar(0);
         this.rnd = new Random();
         this.rnd.setSeed(System.currentTimeMillis());
         this.fullRepaint = true;
         this.updateLoadBar(5);
         this.tick = 0;
         this.paused = false;
         this.initParticles();
         this.loadImageSet(0);
         this.loadAllImageSets();
         // Progress is already at least 82 here, so this call paints nothing.
         this.updateLoadBar(80);
         this.loadOptions();
         this.loadCredits();
         this.buildShadowMask();
         this.updateLoadBar(100);
         this.state = 8;
         return;
      }

      // Each logo image is loaded once. If loading fails it stays null and is tried again next
      // frame.
      if (this.bkGround == null) {
         try {
            this.bkGround = Image.createImage(new StringBuffer().append("/l").append(this.logoIndex).append(".png").toString());
         } catch (Exception exception) {}
      }
      // Each of the two logos lasts 11 updates.
      if (++this.introFrame > 10 && this.logoIndex < 2) {
         this.bkGround = null;
         ++this.logoIndex;
         this.introFrame = 0;
      }
   }

   private final void drawLogo() {
      this.g.drawImage(this.images[5][0], 0, 0, 20);
   }

   private final void resetCounters() {
      this.offsetX = 0;
      this.offsetY = 0;
   }
}
