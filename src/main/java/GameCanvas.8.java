import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
  private byte phase = 0;
  private byte phase2 = 0;
  private byte subState = 0;
  private byte dir = 0;
  private short timeLeft = 200;
  private byte cursor = 0;
  private byte animFrame2 = 0;
  private byte difficulty = 1;
  // Nokia DirectGraphics flip and rotation manipulations
  private static int[] cellOffsets = {
      0, 8192, 16384, 24576, 8462, 270, 90, 8282
  };
  private byte boardPhase = 0;
  private short[][] cells = new short[30 * 2][7];
  private byte[][] boardOwner = new byte[25][7];
  private byte[][] boardType = new byte[25][7];
  private byte[][] boardFlags = new byte[25][7];
  private byte[][] ghostTable = new byte[8][7];
  private byte[][] directionVectors = new byte[4][2];
  private byte counter2 = 0;
  private byte moveCount = 0;
  private byte[][] moveHistory = new byte[50][2];
  private byte turn = 0x1;
  private boolean[] enabled = {
      false, true, false
  };
  private int[] frameIndex = {
      -1, -1, -1
  };
  private byte pendingIndex = -1;
  private int[] stats = new int[(0x5 + 1)];
  private Graphics graphics;
  private byte animStep2 = 0;
  private byte leftPressed = 0;
  private byte choice = 0;
  private byte dropDelay = 0;
  private byte downPressed = 0;
  private byte chainCount = 0;
  private byte balance = 0;
  private byte bonusTimer = 0;
  private byte deathTimer = 0;
  private long frameCounter = 0L;
  private Image[][] sprites = new Image[0x1B][];
  private final int[][] offsetTable;
  private int animFrame3;
  private int animStep3;
  private byte bestScore;
  private boolean moveLocked;
  private byte[] playerOrder;
  private byte[] garrison;
  private int cameraX;
  private int cameraY;
  private int tick;
  private int bonus;
  private int originX;

  /**
   * b must be 0, 1 or 2; any other value leaves the table null. Units with column 2 non-zero are
   * skipped, and every other unit must already hold a cell index in column 3.
   */
  private void drawCellSprites(byte b) {
    byte[][] defenderTable = null;
    switch (b) {
      case 0: defenderTable = boardOwner; break;
      case 1: defenderTable = boardType; break;
      case 2: defenderTable = boardFlags; break;
    }
    int direction = 0, destTable = 0;
    for (int dest = 0; dest < 25; ++dest) {
      byte[] defender;
      if ((defender = defenderTable[dest])[0x2] != 0) continue;
      final int x = cells[defender[0x3]][0] + originX,
          y = cells[defender[0x3]][0x1];
      if (dest == 0) {
        if (!enabled[b] && defender[0x5] != 1) {
          if (difficulty == 2) {
            drawSprite(sprites[6][frameIndex[b]], x, y, 0, 0, 28, 18, 0, 12);
          } else {
            graphics.drawImage(sprites[26][frameIndex[b] << 1], x - 10, y, Graphics.HCENTER | Graphics.VCENTER);
            drawSprite(sprites[23][frameIndex[b] * 5 + 1], x - 6 + 15, y - 2 + 3, 44, 0, 22, 20, 0, 12);
            graphics.drawImage(sprites[26][(frameIndex[b] << 1) + 1], x - 6 + 15, y - 2 + 3,
                Graphics.HCENTER | Graphics.VCENTER);
          }
        } else if (pendingIndex == cells[defender[0x3]][0x3]) {
          // The selected unit shows on 4 of every 8 frames.
          if ((frameCounter & 7) < 4) {
            drawSprite(sprites[7][0], x, y, 40 * frameIndex[b], 0, 40, 25, 0, 12);
          }
        } else {
          drawSprite(sprites[7][0], x, y, 40 * frameIndex[b], 0, 40, 25, 0, 12);
          graphics.drawImage(sprites[6][16], x, y, Graphics.HCENTER | Graphics.VCENTER);
        }
      } else if (!enabled[b] && defender[0x5] != 1) {
        if (difficulty == 2) {
          drawSprite(sprites[6][frameIndex[b]], x, y, 0, 0, 28, 18, 0, 12);
        } else {
          graphics.drawImage(sprites[26][frameIndex[b] << 1], x - 10, y, Graphics.HCENTER | Graphics.VCENTER);
          drawSprite(sprites[23][frameIndex[b] * 5 + 1], x - 6 + 15, y - 2 + 3, 44, 0, 22, 20, 0, 12);
          graphics.drawImage(sprites[26][(frameIndex[b] << 1) + 1], x - 6 + 15, y - 2 + 3,
              Graphics.HCENTER | Graphics.VCENTER);
        }
      } else if (pendingIndex == cells[defender[0x3]][0x3]) {
        if (difficulty == 2) {
          // blink the selected unit
          if ((frameCounter & 7) < 5) {
            drawSprite(sprites[6][frameIndex[b]], x, y, 28, 0, 28, 18, 0, 12);
            drawSprite(sprites[6][0x8], x - 6, y - 2,
                offsetTable[defender[0x1] - 0x1][0x0] * 11, 0, 11, 12, 0, 12);
            drawSprite(sprites[6][0x8], x + 6, y - 2,
                offsetTable[defender[0x1] - 0x1][0x1] * 11, 0, 11, 12, 0, 12);
          }
        } else {
          if (defender[0x1] == 0x2) {
            drawSprite(sprites[23][frameIndex[b] * 5 + 0x2], x - 6 - 2, y - 2 + 2,
                animFrame3 * 23, 0, 23, 28, 0, 12);
          } else if (defender[0x1] == 0x1) {
            drawSprite(sprites[23][frameIndex[b] * 5 + 0x3], x - 6 - 2, y - 2 + 2,
                animFrame3 * 20, 0, 20, 15, 0, 12);
          } else if (defender[0x1] > 0x2) {
            drawSprite(sprites[23][frameIndex[b] * 5 + 0x4], x - 6 - 2, y - 2 + 5,
                animFrame3 * 17, 0, 17, 12, 0, 12);
            drawSprite(sprites[23][frameIndex[b] * 5 + 0x5], x - 6 - 4,
                y - 2 - 6 + ((animFrame3 & 0x1) == 1 ? -1 : 0),
                (defender[0x1] - 0x3) * 23, 0, 23, 23, 0, 12);
          }
          // Steps 2 and 3 pick frames 0 and 1; from step 4 the frame holds at 2, source x 44, and
          // the rank badge is drawn too.
          if (animStep3 >= 0x2) {
            drawSprite(sprites[23][frameIndex[b] * 5 + 0x1], x - 6 + 15, y - 2 + 3,
                (animStep3 <= 3 ? animStep3 - 0x2 : 0x2) * 22, 0, 22, 20, 0, 12);
            if (animStep3 > 3) {
              drawSprite(sprites[23][0], x - 6 + 13, y - 2 + 1,
                  (defender[0x1] - 0x1) * 13, 0, 13, 13, 0, 12);
            }
          }
        }
      } else if (difficulty == 2) {
        drawSprite(sprites[6][frameIndex[b]], x, y, 28, 0, 28, 18, 0, 12);
        drawSprite(sprites[6][0x8], x - 6, y - 2,
            offsetTable[defender[0x1] - 0x1][0] * 11, 0, 11, 12, 0, 12);
        drawSprite(sprites[6][0x8], x + 6, y - 2,
            offsetTable[defender[0x1] - 0x1][1] * 11, 0, 11, 12, 0, 12);
      } else {
        if (defender[0x1] == 0x2) {
          drawSprite(sprites[23][frameIndex[b] * 5 + 0x2], x - 6 - 2, y - 2 + 2, 0, 0, 23, 28, 0, 12);
        } else if (defender[0x1] == 0x1) {
          drawSprite(sprites[23][frameIndex[b] * 5 + 0x3], x - 6 - 2, y - 2 + 2, 0, 0, 20, 15, 0, 12);
        } else if (defender[0x1] > 0x2) {
          drawSprite(sprites[23][frameIndex[b] * 5 + 0x4], x - 6 - 2, y - 2 + 5, 0, 0, 17, 12, 0, 12);
          drawSprite(sprites[23][frameIndex[b] * 5 + 0x5], x - 6 - 4, y - 2 - 6,
              (defender[0x1] - 0x3) * 23, 0, 23, 23, 0, 12);
        }
        drawSprite(sprites[23][frameIndex[b] * 5 + 0x1], x - 6 + 15, y - 2 + 3, 44, 0, 22, 20, 0, 12);
        drawSprite(sprites[23][0], x - 6 + 13, y - 2 + 1,
            (defender[0x1] - 0x1) * 13, 0, 13, 13, 0, 12);
      }
      if (cells[defender[0x3]][0x2] == 0x2) {
        graphics.drawImage(sprites[6][15], x + 10, y, Graphics.TOP | Graphics.LEFT);
      }
    }
  }

  private final void advanceAnimation() {
    if (difficulty != 2) {
      // animFrame3 advances every second frame and cycles 0 to 3; animStep3 cycles 0 to 7 on every
      // call. The mode with difficulty 2 uses neither.
      if ((frameCounter & 0x1) == 0 && ++animFrame3 > 0x3) {
        animFrame3 = 0;
      }
      if (++animStep3 > 7) {
        animStep3 = 0;
      }
    }
  }

  private final void setPendingState(byte b) {
    bestScore = b;
    moveLocked = true;
  }

  private final void initCellTable() {
    for (int i = 0x0; i < 30 * 2; ++i) {
      // screen position of the cell, the lower half shifted down
      cells[i][0x0] = (short) (32 + i % 5 * 45);
      // Example: cell 31 is column 1, row 6, giving x = 77 and y = 14 + 144 + 18 = 176.
      cells[i][0x1] = (short) (14 + i / 5 * 24 + (i > 29 ? 18 : 0));
      cells[i][0x2] = 0;
      cells[i][0x3] = (short) i;
      cells[i][0x4] = -1;
      cells[i][0x6] = -1;
      // Column 5 is 2 for the two outer rows at each end, 1 for the middle rows 5 and 6, 0
      // otherwise.
      if (i > 9 && i < 50) {
        if (i >= 25 && i <= 34) {
          cells[i][0x5] = 1;
        } else {
          cells[i][0x5] = 0;
        }
      } else {
        cells[i][0x5] = 2;
      }
    }
    for (int i = 0; i < 5; ++i) {
      cells[5 + i][0x2] = 0x1;
      cells[25 + i][0x2] = 0x1;
      cells[30 + i][0x2] = 0x1;
      cells[50 + i][0x2] = 0x1;
    }
    for (int i = 0; i < 10; ++i) {
      cells[5 + 5 * i][0x2] = 0x1;
      cells[9 + 5 * i][0x2] = 0x1;
    }
    // These special cells come after the border loops so their values are the last ones written.
    cells[1][0x2] = 0x3;
    cells[3][0x2] = 0x3;
    cells[56][0x2] = 0x3;
    cells[58][0x2] = 0x3;
    cells[11][0x2] = 0x2;
    cells[13][0x2] = 0x2;
    cells[17][0x2] = 0x2;
    cells[21][0x2] = 0x2;
    cells[23][0x2] = 0x2;
    cells[48][0x2] = 0x2;
    cells[46][0x2] = 0x2;
    cells[42][0x2] = 0x2;
    cells[38][0x2] = 0x2;
    cells[36][0x2] = 0x2;
  }

  /**
   * Row i keeps its own index in column 0, its layer in column 4 and a rank in column 1. Rank 0
   * belongs to unit 0 only, which has its own branch in drawCellSprites and so never indexes
   * offsetTable with rank - 1.
   */
  private final void initLayerTable(byte b) {
    byte[][] arrayOfByte = null;
    switch(b) {
      case 0x0: arrayOfByte = boardOwner; break;
      case 0x1: arrayOfByte = boardType; break;
      case 0x2: arrayOfByte = boardFlags; break;
    }
    for (int i = 0x0; i < 25; ++i) {
      byte[] arrayOfByte1;
      (arrayOfByte1 = arrayOfByte[i])[0x0] = (byte) i;
      arrayOfByte1[0x2] = 0x0;
      arrayOfByte1[0x3] = -1;
      arrayOfByte1[0x4] = b;
      arrayOfByte1[0x5] = 0x0;
      arrayOfByte1[0x6] = -1;
      int j = -1;
      switch(i) {
        case 0x0: j = 0x0; break;
        case 0x1:
        case 0x2:
        case 0x3: j = 0x1; break;
        case 0x4:
        case 0x5: j = 0x2; break;
        case 0x6:
        case 0x7:
        case 0x8: j = 0x3; break;
        case 0x9:
        case 0xA:
        case 0xB: j = 0x4; break;
        case 0xC:
        case 0xD:
        case 0xE: j = 0x5; break;
        case 0xF:
        case 0x10: j = 0x6; break;
        case 0x11:
        case 0x12: j = 0x7; break;
        case 0x13:
        case 0x14: j = 0x8; break;
        case 0x15:
        case 0x16: j = 0x9; break;
        case 0x17: j = 0xA; break;
        case 0x18: j = 0xB; break;
      }
      arrayOfByte1[0x1] = (byte) j;
    }
  }

  private final void clearMoveQueue() {
    for (int i = 0x0; i < 50; ++i) {
      moveCount = 0x0;
      moveHistory[i][0x0] = -1;
      moveHistory[i][0x1] = -1;
    }
  }

  /**
   * Stores a step from cell b to cell b1 on the 5-wide grid. With b2 == -1 the direction comes
   * from the index difference: -5 is 0, +5 is 1, -1 is 2, +1 is 3, then -6, -4, +4, +6 are 4 to 7.
   * Any other difference stays -1, and b == b1 stores nothing. At most 50 steps fit between two
   * clears.
   */
  private final void addMove(byte b, byte b1, byte b2) {
    if (b == b1) return;
    byte b3 = b2;
    if (b2 == -1) {
      if (b - 0x1 == b1) b3 = 0x2;
      else if (b + 0x1 == b1) b3 = 0x3;
      else if (b - 0x5 == b1) b3 = 0x0;
      else if (b + 0x5 == b1) b3 = 0x1;
      else if (b - 0x6 == b1) b3 = 0x4;
      else if (b - 0x4 == b1) b3 = 0x5;
      else if (b + 0x4 == b1) b3 = 0x6;
      else if (b + 0x6 == b1) b3 = 0x7;
    }
    moveHistory[moveCount][0x0] = b;
    moveHistory[moveCount][0x1] = b3;
    ++moveCount;
  }

  private final void resetGameVars() {
    stats[0x0] = 0x0;
    stats[0x1] = 0x0;
    stats[0x2] = 0x0;
    stats[0x5] = 0x0;
    stats[0x3] = -1;
    // computeSpeedFactor runs after stats[0] is cleared, so stats[5] ends at 10.
    stats[0x4] = 0x1;
    computeSpeedFactor();
    counter2 = 0x0;
  }

  private final void setupGhosts() {
    for (int i = 0x0; i < 8; ++i) {
      ghostTable[i][0x1] = 0x0;
      ghostTable[i][0x0] = 0x0;
      ghostTable[i][0x2] = -1;
      ghostTable[i][0x4] = 0x0;
      ghostTable[i][0x6] = 0x0;
      // Entries 1 and stats[3] swap their ids in column 5; every other entry keeps its own index.
      if (i == 1) {
        ghostTable[0x1][0x5] = (byte) stats[0x3];
      } else {
        if (i == stats[0x3])
          ghostTable[i][0x5] = 0x1;
        else ghostTable[i][0x5] = (byte) i;
      }
      byte[] arrayOfByte = ghostTable[i];
      int strength = 0x0;
      // Strength per entry grows with the level in stats[0]; levels other than 0 to 2 leave every
      // strength at 0.
      switch ((byte) stats[0x0]) {
        case 0x0:
          switch(i) {
            case 0x0:
            case 0x1:
            case 0x2:
            case 0x3:
            case 0x4:
            case 0x5: strength = 0x0; break;
            case 0x6:
            case 0x7: strength = 0x1; break;
          }
          break;
        case 0x1:
          switch(i) {
            case 0x0:
            case 0x1: strength = 0x0; break;
            case 0x2:
            case 0x3:
            case 0x4:
            case 0x5: strength = 0x1; break;
            case 0x6:
            case 0x7: strength = 0x2; break;
          }
          break;
        case 0x2:
          switch(i) {
            case 0x0:
            case 0x2: strength = 0x1; break;
            case 0x1: strength = 0x0; break;
            case 0x3:
            case 0x4:
            case 0x5:
            case 0x6:
            case 0x7: strength = 0x2; break;
          }
          break;
      }
      arrayOfByte[0x3] = (byte) strength;
    }
    shuffleGhostOrder();
    updateTargets();
  }

  private final void shuffleGhostOrder() {
    for (int i = 0x1; i < 8; ++i) {
      // Slot 0 never moves; j falls in 1..7 only while randomByte() is non-negative.
      int j = 0x1 + randomByte() % 7;
      byte b = playerOrder[j];
      playerOrder[j] = playerOrder[i];
      playerOrder[i] = b;
    }
    // Order entries 2k and 2k+1 become pair k, so playerOrder needs at least 8 entries.
    for (int i = 0x0; i < 8; ++i) directionVectors[i >> 1][i & 0x1] = playerOrder[i];
  }

  /**
   * Plays pair 0 with a given result: b == 1 means slot 0 wins, otherwise slot 1 wins. Pairs 1 to
   * 3 are decided by strength in column 3, with ties split on the low four bits of randomByte(), 8
   * of 16 values going to slot 0.
   */
  private final void moveGhostPair(byte b) {
    // Pair 0 is skipped once its second entry is already out.
    if (ghostTable[directionVectors[0x0][0x1]][0x2] != 0x2) {
      byte[] arrayOfByte;
      ++(arrayOfByte = ghostTable[directionVectors[0x0][0x0]])[b];
      ghostTable[directionVectors[0x0][0x0]][0x2] = b;
      ++(arrayOfByte = ghostTable[directionVectors[0x0][0x1]])[b == 0x1 ? 0x0 : 0x1];
      ghostTable[directionVectors[0x0][0x1]][0x2] = (byte)(b == 0x1 ? 0x0 : 0x1);
      if (b == 0x1) {
        if (ghostTable[directionVectors[0x0][0x1]][0x4] == 0x0) {
          ghostTable[directionVectors[0x0][0x1]][0x4] = 0x1;
        } else ghostTable[directionVectors[0x0][0x1]][0x2] = 0x2;
      } else {
        if (ghostTable[directionVectors[0x0][0x0]][0x4] == 0x0) {
          ghostTable[directionVectors[0x0][0x0]][0x4] = 0x1;
        } else ghostTable[directionVectors[0x0][0x0]][0x2] = 0x2;
      }
    }
    for (int i = 0x1; i < 0x4; ++i) {
      // A pair with an entry already out plays no match.
      if (ghostTable[directionVectors[i][0x0]][0x2] == 0x2 ||
          ghostTable[directionVectors[i][0x1]][0x2] == 0x2) continue;
      if (ghostTable[directionVectors[i][0x0]][0x3] > ghostTable[directionVectors[i][0x1]][0x3]) {
        advanceFirstGhost(i);
      } else if (ghostTable[directionVectors[i][0x0]][0x3] == ghostTable[directionVectors[i][0x1]][0x3]) {
        if ((randomByte() & 0xf) < 8) advanceFirstGhost(i);
        else advanceSecondGhost(i);
      } else {
        advanceSecondGhost(i);
      }
    }
  }

  /**
   * Pair slot 1 wins here: it gains a win in column 1 and state 1, slot 0 gains a loss in column
   * 0. A first loss only sets the flag in column 4; a second loss sets state 2, which keeps that
   * entry out of all later pairings.
   */
  private final void advanceFirstGhost(int i) {
    byte[] arrayOfByte;
    ++(arrayOfByte = ghostTable[directionVectors[i][0x0]])[0x1];
    ghostTable[directionVectors[i][0x0]][0x2] = 0x1;
    ++(arrayOfByte = ghostTable[directionVectors[i][0x1]])[0x0];
    ghostTable[directionVectors[i][0x1]][0x2] = 0x0;
    if (ghostTable[directionVectors[i][0x1]][0x4] == 0x0) {
      ghostTable[directionVectors[i][0x1]][0x4] = 0x1;
    } else ghostTable[directionVectors[i][0x1]][0x2] = 0x2;
  }

  private final void advanceSecondGhost(int i) {
    byte[] arrayOfByte;
    ++(arrayOfByte = ghostTable[directionVectors[i][0x1]])[0x1];
    ghostTable[directionVectors[i][0x1]][0x2] = 0x1;
    ++(arrayOfByte = ghostTable[directionVectors[i][0x0]])[0x0];
    ghostTable[directionVectors[i][0x0]][0x2] = 0x0;
    if (ghostTable[directionVectors[i][0x0]][0x4] == 0x0) {
      ghostTable[directionVectors[i][0x0]][0x4] = 0x1;
    } else ghostTable[directionVectors[i][0x0]][0x2] = 0x2;
  }

  /**
   * Fills the four pairs. Pair 0 always holds entry 1; the others start from the first unreserved
   * entry, preferring entries with no loss, then entries with one loss still in play, then any.
   * Column 6 marks an entry as taken for this round and is cleared after.
   */
  private final void assignGhostPairs() {
    for (int b = 0x0; b < 4; ++b) {
      byte b2;
      byte b1;
      if (b != 0x0) {
        b2 = 0x0;
        // first free ghost: unbeaten ones, then those still in play, then any
        search: {
          for (int j = 0x0; j < 8; ++j) {
            if (ghostTable[j][0x4] == 0x0 && ghostTable[j][0x6] == 0x0) {
              ghostTable[j][0x6] = 0x1;
              b2 = (byte) j;
              break search;
            }
          }
          for (int j = 0x0; j < 8; ++j) {
            if (ghostTable[j][0x4] == 0x1 && ghostTable[j][0x6] == 0x0 && ghostTable[j][0x2] != 0x2) {
              ghostTable[j][0x6] = 0x1;
              b2 = (byte) j;
              break search;
            }
          }
          for (int j = 0x0; j < 8; ++j) {
            if (ghostTable[j][0x6] == 0x0) {
              ghostTable[j][0x6] = 0x1;
              b2 = (byte) j;
              break search;
            }
          }
        }
        b1 = pickGhostPartner(b2);
      } else {
        b2 = 0x1;
        b1 = pickGhostPartner(0x1);
      }
      directionVectors[b][0x0] = b2;
      directionVectors[b][0x1] = b1;
      ghostTable[b2][0x6] = 0x1;
      ghostTable[b1][0x6] = 0x1;
    }
    for (int b = 0x0; b < 8; ++b) ghostTable[b][0x6] = 0x0;
    // When entry 1 is still in play but was paired with an entry already out, the other pairs are
    // played and pairing is redone until that no longer holds.
    if (!(ghostTable[directionVectors[0x0][0x0]][0x2] != 0x2 &&
        ghostTable[directionVectors[0x0][0x1]][0x2] == 0x2)) return;
    moveGhostPair((byte) 0x0);
    assignGhostPairs();
  }

  /**
   * Picks a partner for entry i, preferring the same loss flag with either both out or an
   * identical win and loss record. After that the choice depends on how many are out: with 4 or 5
   * out, an entry with no loss may take one that is out; with 6 out, any entry still in play is
   * taken; with 5 out, one with the same flag still in play. Otherwise the first unreserved entry
   * is taken, and 0 when none is left.
   */
  private final byte pickGhostPartner(int i) {
    int b = 0;
    byte b1 = 0x0;
    for (b1 = 0x0; b1 < 8; ++b1) {
      if (ghostTable[b1][0x2] == 0x2) ++b;
    }
    for (b1 = 0x0; b1 < 8; ++b1) {
      if (ghostTable[b1][0x6] == 0x1 || b1 == i ||
          ghostTable[i][0x4] != ghostTable[b1][0x4]) continue;
      if (ghostTable[i][0x2] == 0x2 && ghostTable[b1][0x2] == 0x2) {
        if (ghostTable[b1][0x6] != 0x1) {
          ghostTable[b1][0x6] = 0x1;
          return (byte) b1;
        }
      } else {
        if (ghostTable[i][0x1] == ghostTable[b1][0x1] && ghostTable[i][0x0] == ghostTable[b1][0x0]) {
          if (ghostTable[b1][0x6] != 0x1) {
            ghostTable[b1][0x6] = 0x1;
            return (byte) b1;
          }
        }
      }
    }
    for (b1 = 0x0; b1 < 8; ++b1) {
      if (b == 4 ||
          b == 5) { if (b1 != i && ghostTable[i][0x4] == 0x0) {
          if (ghostTable[b1][0x2] == 0x2 && ghostTable[b1][0x6] != 0x1) {
            ghostTable[b1][0x6] = 0x1;
            return (byte) b1;
          }
        }
      } else if (b == 6 && b1 != i && ghostTable[b1][0x2] != 0x2 &&
          ghostTable[b1][0x6] != 0x1) {
        ghostTable[b1][0x6] = 0x1;
        return (byte) b1;
      }
    }
    for (b1 = 0x0; b1 < 8; ++b1) {
      if (b != 5 || b1 == i ||
          ghostTable[i][0x4] != ghostTable[b1][0x4]) continue;
      if (ghostTable[i][0x2] != 0x2 && ghostTable[b1][0x2] != 0x2 &&
          ghostTable[b1][0x6] != 0x1) {
        ghostTable[b1][0x6] = 0x1;
        return (byte) b1;
      }
    }
    for (b1 = 0x0; b1 < 8; ++b1) {
      if (ghostTable[b1][0x6] == 0x0) {
        ghostTable[b1][0x6] = 0x1;
        return (byte) b1;
      }
    }
    return 0x0;
  }

  private final void computeSpeedFactor() {
    int multiplier = 1;
    for (int i = 0; i < stats[0x0]; ++i) {
      multiplier <<= 1;
    }
    // 10 times 2 to the power of stats[0], for example 40 at level 2. The max keeps it from going
    // below 10 once the shift overflows.
    stats[0x5] = Math.max(10, 10 * multiplier);
  }

  /**
   * Reads two little-endian shorts and then their product in bytes into garrison, which must be at
   * least that long. An exception stops the read and is ignored, leaving what was already read in
   * place.
   */
  private final void loadMap2(int i) {
    InputStream inputstream = getClass().getResourceAsStream((new StringBuffer()).append("/map").append(i).toString());
    try {
      cameraX = readShortLE(inputstream);
      cameraY = readShortLE(inputstream);
      int j = cameraX * cameraY;
      inputstream.read(garrison, 0x0, j);
      inputstream.close();
    } catch(Exception exception) {
    }
  }

  private final void placeUpperUnits(byte b) {
    byte[][] arrayOfByte;
    if (b == 0x0) arrayOfByte = boardOwner;
    else arrayOfByte = boardFlags;
    for (int i = 0x0; i < 30; ++i) {
      // 25 marks an empty slot
      if (garrison[29 - i] != 25) {
        // Column 6 records which layer owns the cell and column 4 the unit's index in that layer.
        cells[i][0x6] = b;
        cells[i][0x4] = garrison[29 - i];
        arrayOfByte[garrison[29 - i]][0x3] = (byte) i;
      }
    }
  }

  private final void placeLowerUnits() {
    for (int i = 0x0; i < 30; ++i) {
      if (garrison[i] == 25) continue;
      cells[30 + i][0x6] = 0x1;
      cells[30 + i][0x4] = garrison[i];
      // Column 3 of the unit links it back to its cell, here 30 to 59.
      boardType[garrison[i]][0x3] = (byte) (i + 30);
    }
  }

  private void drawGateFrame(int i, int j) {
    // k alternates 1 and 3 with the parity of tick, so the second layer is shifted by 2 or 6
    // pixels to shimmer.
    int k = (tick - 30 & 0x1) == 0x0 ? 0x1 : 0x3;
    // Five 46 by 48 tiles at (0,0), (50,0), (25,30), (0,55) and (50,55) around the given corner.
    drawSprite(sprites[0x19][0x2 + frameIndex[turn]], i, j, 0x8a, 0x0, 0x2e, 0x30, 0x0, 0x0);
    drawSprite(sprites[0x19][0x2 + frameIndex[turn]], i + 0x32, j, 0x8a, 0x0, 0x2e, 0x30, 0x0, 0x0);
    drawSprite(sprites[0x19][0x2 + frameIndex[turn]], i + 0x19, j + 0x1e, 0x8a, 0x0, 0x2e, 0x30, 0x0, 0x0);
    drawSprite(sprites[0x19][0x2 + frameIndex[turn]], i, j + 0x37, 0x8a, 0x0, 0x2e, 0x30, 0x0, 0x0);
    drawSprite(sprites[0x19][0x2 + frameIndex[turn]], i + 0x32, j + 0x37, 0x8a, 0x0, 0x2e, 0x30, 0x0, 0x0);
    i += k << 1;
    drawSprite(sprites[0x19][0x2 + frameIndex[turn]], i, j, 0xb8, 0x0, 0x2e, 0x30, 0x0, 0x0);
    drawSprite(sprites[0x19][0x2 + frameIndex[turn]], i + 0x32, j, 0xb8, 0x0, 0x2e, 0x30, 0x0, 0x0);
    drawSprite(sprites[0x19][0x2 + frameIndex[turn]], (i + 0x19), j + 0x1e, 0xb8, 0x0,
        0x2e, 0x30, 0x0, 0x0);
    drawSprite(sprites[0x19][0x2 + frameIndex[turn]], i, j + 0x37, 0xb8, 0x0, 0x2e, 0x30,
        0x0, 0x0);
    drawSprite(sprites[0x19][0x2 + frameIndex[turn]], i + 0x32, j + 0x37, 0xb8, 0x0, 0x2e, 0x30, 0x0, 0x0);
  }

}
