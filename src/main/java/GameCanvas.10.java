import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

public final class GameCanvas
        extends FullCanvas implements Runnable {
    private byte gameState = 0;
    private byte choice = 0;
    private int frameCount = 0;
    private byte resultState = 0;
    private byte playMode = 1;
    /**
     * There are 60 board cells, 12 rows of 5, with index = row * 5 + column. Per cell: [0] and [1]
     * are a point tested against a 28 by 18 rect, [2] is the cell kind 0, 1 or 2, [3] is its own
     * index, [4] is the piece on it or -1, and [6] is that piece's side code or -1.
     */
    private short[][] cells = new short[60][7];
    /**
     * Each piece table holds 25 pieces of 7 bytes, one table per side. currentLevel and
     * currentStage select a table with 0 for boardOwner, 1 for boardType and 2 for boardFlags. Per
     * piece: [0] is its own index, [1] its rank, [2] is set to 1 when removed, [3] is its cell or
     * -1, [4] is its side code, and [6] is the rank of the last boardOwner piece it beat. Entry
     * 0's [5] is set to 1 when that side loses a rank 11 piece.
     */
    private byte[][] boardOwner = new byte[25][7];
    private byte[][] boardType = new byte[25][7];
    private byte[][] boardFlags = new byte[25][7];
    // snapshot of the last move, restored by undoMove()
    private byte[] counts = new byte[7];
    private byte[] opponentFlags = new byte[7];
    private short[] fromRow = new short[7];
    private short[] opponentPos = new short[7];
    private byte[] playerMoves = new byte[7];
    private byte[] pieceStat = new byte[7];
    private short[] playerX = new short[7];
    private short[] playerY = new short[7];
    private byte selection = 0;
    private byte counter2 = 0;
    private byte turn = 1;
    private byte otherSide = 0;
    private byte countdown = 30;
    private byte currentLevel = 1;
    private byte currentStage = 0;
    private byte pendingIndex = -1;
    private byte animStep = 0;
    private DirectGraphics directGraphics;
    /**
     * There is one flag per event id 0 to 11. Each event counter below triggers only while its
     * flag is still 0.
     */
    private byte[] credits = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private byte lastCredit = 0;
    private byte damage = 0;
    private byte combo = 0;
    private byte chainCount = 0;
    private byte cursor = 0;
    private byte deathTimer = 0;
    private byte fourCount = 0;
    private byte scrollPos = 0;
    private byte scrollMin = -30;
    private byte scrollStep = 10;
    private byte bonusTimer;
    private byte effectTimer;
    private int tickCount;
    private int startTime;
    private int focused;
    private byte resetFlag;
    private short[][] nodes;
    private short[][] closedList;
    private short closedCount;
    private short[][] moveCoords;

    /**
     * This alternates between saving animStep and restoring it, and resetFlag 0 means nothing is
     * saved. An animStep of 0 therefore cannot be saved, and the next call saves again. Restoring
     * does not clear resetFlag, so once a nonzero value is saved, every later call restores.
     */
    private void swapSavedState() {
        if (this.resetFlag == 0) {
            this.resetFlag = this.animStep;
            runCommand((byte) 2);
            return;
        }
        this.gameState = 2;
        this.animStep = this.resetFlag;
    }

    /**
     * Rank 0 and rank 1 pieces never move. A cell holding an own piece is never a target, and an
     * occupied kind 2 cell cannot be attacked. True is returned only after the steps are queued.
     */
    private final boolean tryMove(byte from, byte to) {
        byte[][] pieces = null;
        if (this.currentLevel == 1) {
            pieces = this.boardType;
        } else if (this.currentLevel == 2) {
            pieces = this.boardFlags;
        } else if (this.currentLevel == 0) {
            pieces = this.boardOwner;
        }
        short piece = this.cells[from][4];
        if (pieces[piece][1] == 1 || pieces[piece][1] == 0) {
            return false;
        }
        if (this.cells[to][4] != -1 && this.cells[to][6] == this.currentLevel) {
            return false;
        }
        if (this.cells[to][4] != -1 && this.cells[to][2] == 2) {
            return false;
        }
        if (this.cells[from][4] == 24 && this.cells[to][4] == 0) {
            return false;
        }
        // Corner and top or bottom row cells get their own neighbour sets, so from - 1 and from ±
        // 5 stay inside 0 to 59. These branches return early, so a piece in row 0 or row 11 only
        // ever gets single orthogonal steps, whatever its cell kind.
        if (from == 0) {
            if (from + 1 == to || from + 5 == to) {
                clearMoveQueue();
                addMove(from, to, (byte) -1);
                return true;
            }
            return false;
        }
        if (from <= 3) {
            if (from + 1 == to || from + 5 == to || from - 1 == to) {
                clearMoveQueue();
                addMove(from, to, (byte) -1);
                return true;
            }
            return false;
        }
        if (from == 4) {
            if (from - 1 == to || from + 5 == to) {
                clearMoveQueue();
                addMove(from, to, (byte) -1);
                return true;
            }
            return false;
        }
        if (from == 55) {
            if (from + 1 == to || from - 5 == to) {
                clearMoveQueue();
                addMove(from, to, (byte) -1);
                return true;
            }
            return false;
        }
        if (from >= 55 && from <= 58) {
            if (from + 1 == to || from - 5 == to || from - 1 == to) {
                clearMoveQueue();
                addMove(from, to, (byte) -1);
                return true;
            }
            return false;
        }
        if (from == 59) {
            if (from - 1 == to || from - 5 == to) {
                clearMoveQueue();
                addMove(from, to, (byte) -1);
                return true;
            }
            return false;
        }
        if (this.cells[from][2] == 0) {
            if (from - 1 == to || from - 5 == to || from + 1 == to || from + 5 == to) {
                clearMoveQueue();
                addMove(from, to, (byte) -1);
                return true;
            }
            return false;
        }
        // Kind 2 cells add the diagonals. From 12 these are 6 (-6), 8 (-4), 16 (+4) and 18 (+6).
        if (this.cells[from][2] == 2) {
            if (from - 1 == to || from - 5 == to || from + 1 == to || from + 5 == to || from - 1 - 5 == to || from - 5 + 1 == to || from + 1 + 5 == to || from + 5 - 1 == to) {
                clearMoveQueue();
                addMove(from, to, (byte) -1);
                return true;
            }
            return false;
        }
        // same neighbourhood checks, seen from the target cell
        if (to == 0) {
            if (to + 1 == from || to + 5 == from) {
                clearMoveQueue();
                addMove(from, to, (byte) -1);
                return true;
            }
            return false;
        }
        if (to <= 3) {
            if (to + 1 == from || to + 5 == from || to - 1 == from) {
                clearMoveQueue();
                addMove(from, to, (byte) -1);
                return true;
            }
            return false;
        }
        if (to == 4) {
            if (to - 1 == from || to + 5 == from) {
                clearMoveQueue();
                addMove(from, to, (byte) -1);
                return true;
            }
            return false;
        }
        if (to == 55) {
            if (to + 1 == from || to - 5 == from) {
                clearMoveQueue();
                addMove(from, to, (byte) -1);
                return true;
            }
            return false;
        }
        if (to >= 55 && to <= 58) {
            if (to + 1 == from || to - 5 == from || to - 1 == from) {
                clearMoveQueue();
                addMove(from, to, (byte) -1);
                return true;
            }
            return false;
        }
        if (to == 59) {
            if (to - 1 == from || to - 5 == from) {
                clearMoveQueue();
                addMove(from, to, (byte) -1);
                return true;
            }
            return false;
        }
        if (this.cells[to][2] == 0) {
            if (to - 1 == from || to - 5 == from || to + 1 == from || to + 5 == from) {
                clearMoveQueue();
                addMove(from, to, (byte) -1);
                return true;
            }
            return false;
        }
        if (this.cells[to][2] == 2) {
            if (to - 1 == from || to - 5 == from || to + 1 == from || to + 5 == from || to - 1 - 5 == from || to - 5 + 1 == from || to + 1 + 5 == from || to + 5 - 1 == from) {
                clearMoveQueue();
                addMove(from, to, (byte) -1);
                return true;
            }
            return false;
        }
        // When both ends are kind 1, rank 3 may follow any path findPath returns. Other ranks move
        // only in straight lines.
        if (this.cells[from][2] == 1 && this.cells[to][2] == 1) {
            if (pieces[piece][1] == 3) {
                if (findPath((short) from, (short) to, (short) 5, (short) 5)) {
                    short target = (short) to;
                    short start = (short) from;
                    clearMoveQueue();
                    // moveCoords[0][0] counts the points stored from index 1. The first point is
                    // the last node in closedList.
                    short last = (short) (this.closedCount - 1);
                    this.moveCoords[0][0] = 0;
                    this.moveCoords[0][1] = 0;
                    this.moveCoords[0][0] = (short) (this.moveCoords[0][0] + 1);
                    this.moveCoords[this.moveCoords[0][0]][0] = this.closedList[last][0];
                    this.moveCoords[this.moveCoords[0][0]][1] = this.closedList[last][1];
                    short node = this.closedList[last][5];
                    byte prevCell = (byte) start;
                    int steps = 0;
                    // walk the found path back through its parent links and turn each point into a cell move
                    for (; this.closedCount > 0 && node >= 0; node = this.nodes[node][5]) {
                        // When moveCoords is full, the newest point overwrites the last slot
                        // instead of extending the list.
                        if (this.moveCoords[0][0] >= this.moveCoords.length - 1) {
                            this.moveCoords[this.moveCoords[0][0]][0] = this.nodes[node][0];
                            this.moveCoords[this.moveCoords[0][0]][1] = this.nodes[node][1];
                        } else {
                            this.moveCoords[0][0] = (short) (this.moveCoords[0][0] + 1);
                            this.moveCoords[this.moveCoords[0][0]][0] = this.nodes[node][0];
                            this.moveCoords[this.moveCoords[0][0]][1] = this.nodes[node][1];
                        }
                        short x = this.moveCoords[this.moveCoords[0][0]][0];
                        short y = this.moveCoords[this.moveCoords[0][0]][1];
                        for (byte cell = 0; cell < 60; cell++) {
                            // A point belongs to the first cell whose 28 by 18 rect contains it.
                            // Points inside no cell add no move.
                            if (isWithinRect(x, y, this.cells[cell][0], this.cells[cell][1], (short) 28, (short) 18)) {
                                byte previous = prevCell;
                                prevCell = cell;
                                // The first matched cell is joined to target with connectCells.
                                // Each later one queues a move from itself to the cell matched
                                // just before it, so steps are queued from the target end back
                                // toward the start.
                                if (steps == 0) {
                                    connectCells((short) cell, target);
                                } else {
                                    addMove(prevCell, previous, (byte) -1);
                                }
                                steps++;
                                break;
                            }
                        }
                    }
                    // If no path point fell inside a cell, start is joined to target directly.
                    if (steps == 0) {
                        connectCells(start, target);
                    }
                    return true;
                }
                return false;
            }
            int rowFrom = from / 5;
            int rowTo = to / 5;
            int colFrom = from % 5;
            int colTo = to % 5;
            boolean moved = false;
            if (colFrom == colTo) {
                // A straight column run is refused when either end is one of these cells. Cells
                // between the ends are not checked against this list.
                if (from == 26 || from == 28 || from == 31 || from == 33 || from == 6 || from == 7 || from == 8 || from == 51 || from == 52 || from == 53 || to == 26 || to == 28 || to == 31 || to == 33 || to == 6 || to == 7 || to == 8 || to == 51 || to == 52 || to == 53) {
                    return false;
                }
                clearMoveQueue();
                int step;
                int cell;
                if (rowFrom < rowTo) {
                    // Each intermediate cell is queued before it is tested, and any occupied one
                    // empties the whole queue. From 10 to 25 this tests 15 and 20, then queues 25
                    // untested, since an occupied target was already limited to an enemy piece
                    // above. The direction codes are 1 down, 0 up, 3 right, 2 left.
                    for (step = 1; step < rowTo - rowFrom; step++) {
                        cell = from + 5 * step;
                        addMove((byte) (cell - 5), (byte) cell, (byte) 1);
                        if (this.cells[cell][4] != -1) {
                            clearMoveQueue();
                            return false;
                        }
                    }
                    cell = from + 5 * step;
                    addMove((byte) (cell - 5), (byte) cell, (byte) 1);
                } else {
                    for (step = 1; step < rowFrom - rowTo; step++) {
                        cell = from - 5 * step;
                        addMove((byte) (cell + 5), (byte) cell, (byte) 0);
                        if (this.cells[cell][4] != -1) {
                            clearMoveQueue();
                            return false;
                        }
                    }
                    cell = from - 5 * step;
                    addMove((byte) (cell + 5), (byte) cell, (byte) 0);
                }
                moved = true;
            } else if (rowFrom == rowTo && (rowFrom == 1 || rowFrom == 5 || rowFrom == 6 || rowFrom == 10)) {
                clearMoveQueue();
                int step;
                int cell;
                if (colFrom < colTo) {
                    for (step = 1; step < colTo - colFrom; step++) {
                        cell = from + step;
                        addMove((byte) (cell - 1), (byte) cell, (byte) 3);
                        if (this.cells[cell][4] != -1) {
                            clearMoveQueue();
                            return false;
                        }
                    }
                    cell = from + step;
                    addMove((byte) (cell - 1), (byte) cell, (byte) 3);
                } else {
                    for (step = 1; step < colFrom - colTo; step++) {
                        cell = from - step;
                        addMove((byte) (cell + 1), (byte) cell, (byte) 2);
                        if (this.cells[cell][4] != -1) {
                            clearMoveQueue();
                            return false;
                        }
                    }
                    cell = from - step;
                    addMove((byte) (cell + 1), (byte) cell, (byte) 2);
                }
                moved = true;
            }
            return moved;
        }
        return false;
    }


    /**
     * Returns 0 for a move onto an empty cell, 1 when both pieces go, 2 when the attacker is
     * removed and 5 when it wins. When the defender has rank 0, it returns 3, 4, 6 or 7 by the
     * pair of sides; other pairs give 8 in the win branch and 1 in the trade branch.
     */
    private final int resolveMove(byte from, byte to) {
        // The snapshot is taken before any change so undoMove can revert this call. The second
        // copy is refreshed only when currentLevel is 1.
        clearBackup();
        byte[][] attackerBackup = null;
        byte[][] defenderBackup = null;
        if (this.currentLevel == 1) {
            attackerBackup = this.boardType;
        } else if (this.currentLevel == 2) {
            attackerBackup = this.boardFlags;
        } else if (this.currentLevel == 0) {
            attackerBackup = this.boardOwner;
        }
        if (this.currentStage == 1) {
            defenderBackup = this.boardType;
        } else if (this.currentStage == 2) {
            defenderBackup = this.boardFlags;
        } else if (this.currentStage == 0) {
            defenderBackup = this.boardOwner;
        }
        int idx;
        for (idx = 0; idx < 7; idx++) {
            this.fromRow[idx] = this.cells[from][idx];
            this.opponentPos[idx] = this.cells[to][idx];
            if (this.currentLevel == 1) {
                this.playerX[idx] = this.cells[from][idx];
                this.playerY[idx] = this.cells[to][idx];
            }
        }
        for (idx = 0; idx < 7; idx++) {
            this.counts[idx] = attackerBackup[this.cells[from][4]][idx];
            if (this.currentLevel == 1) {
                this.playerMoves[idx] = attackerBackup[this.cells[from][4]][idx];
            }
            // With an empty target, opponentFlags keeps the -1 marker from clearBackup.
            if (this.cells[to][4] != -1) {
                this.opponentFlags[idx] = defenderBackup[this.cells[to][4]][idx];
                if (this.currentLevel == 1) {
                    this.pieceStat[idx] = defenderBackup[this.cells[to][4]][idx];
                }
            }
        }
        byte[][] attackers = null;
        byte[][] defenders = null;
        if (this.currentLevel == 1) {
            attackers = this.boardType;
        } else if (this.currentLevel == 2) {
            attackers = this.boardFlags;
        } else if (this.currentLevel == 0) {
            attackers = this.boardOwner;
        }
        if (this.currentStage == 1) {
            defenders = this.boardType;
        } else if (this.currentStage == 2) {
            defenders = this.boardFlags;
        } else if (this.currentStage == 0) {
            defenders = this.boardOwner;
        }
        short piece = this.cells[from][4];
        if (this.cells[to][4] == -1) {
            attackers[piece][3] = to;
            this.cells[to][4] = piece;
            this.cells[from][4] = -1;
            this.cells[from][6] = -1;
            this.cells[to][6] = this.currentLevel;
            playMusic(14, 1);
            return 0;
        }
        short enemy = this.cells[to][4];
        // Rank 2 on either side, or equal ranks, removes both pieces.
        if (attackers[piece][1] == 2 || defenders[enemy][1] == 2 || attackers[piece][1] == defenders[enemy][1]) {
            // both pieces are removed
            this.focused = 2;
            if (attackers[piece][1] == 11) {
                attackers[0][5] = 1;
                playMusic(8, 1);
            } else {
                playMusic(9, 1);
            }
            if (defenders[enemy][1] == 11) {
                defenders[0][5] = 1;
                playMusic(8, 1);
            } else {
                playMusic(9, 1);
            }
            // For a pair of sides not listed here, control falls through and the trade returns 1.
            if (defenders[enemy][1] == 0) {
                setPendingState(to);
                attackers[piece][3] = -1;
                attackers[piece][2] = 1;
                this.cells[from][4] = -1;
                this.cells[from][6] = -1;
                defenders[enemy][3] = -1;
                defenders[enemy][2] = 1;
                this.cells[to][4] = -1;
                this.cells[to][6] = -1;
                if (this.currentLevel == 1 && this.currentStage == 0) {
                    if (attackers[piece][1] == 3 && this.credits[2] == 0) {
                        setEventFlag(2);
                    }
                    return 3;
                }
                // This pair also resets currentLevel to 1 and currentStage to 0 before returning.
                if (this.currentStage == 1 && this.currentLevel == 0) {
                    this.currentLevel = 1;
                    this.currentStage = 0;
                    return 4;
                }
                if (this.currentLevel == 1 && this.currentStage == 2) {
                    return 6;
                }
                if (this.currentLevel == 2 && this.currentStage == 1) {
                    return 7;
                }
            }
            if ((this.currentLevel == 1 && attackers[piece][1] == 11 && defenders[enemy][1] == 2) || (this.currentLevel == 0 && attackers[piece][1] == 2 && defenders[enemy][1] == 11)) {
                selectCard(from, to, 1);
            } else if ((this.currentLevel == 1 && attackers[piece][1] == 11 && defenders[enemy][1] == 11) || (this.currentLevel == 0 && attackers[piece][1] == 11 && defenders[enemy][1] == 11)) {
                selectCard(from, to, 2);
            } else {
                selectCard(from, to, 3);
            }
            boolean deathCredit = false;
            // deathTimer counts trades between a rank 2 piece and a rank 11 or 10 piece with
            // boardOwner involved. The second such trade raises event 9.
            if ((this.currentLevel == 1 && this.currentStage == 0 && attackers[piece][1] == 2 && (defenders[enemy][1] == 11 || defenders[enemy][1] == 10)) || (this.currentLevel == 0 && (attackers[piece][1] == 11 || attackers[piece][1] == 10) && defenders[enemy][1] == 2)) {
                this.deathTimer = (byte) (this.deathTimer + 1);
                if (this.credits[9] == 0 && this.deathTimer == 2) {
                    deathCredit = true;
                }
            }
            attackers[piece][3] = -1;
            attackers[piece][2] = 1;
            this.cells[from][4] = -1;
            this.cells[from][6] = -1;
            defenders[enemy][3] = -1;
            defenders[enemy][2] = 1;
            this.cells[to][4] = -1;
            this.cells[to][6] = -1;
            if (deathCredit) {
                setEventFlag(9);
            }
            setPendingState(to);
            return 1;
        }
        // Higher or equal rank wins, except that a rank 1 defender is beaten only by rank 3. Equal
        // ranks never reach here.
        if (attackers[piece][1] >= defenders[enemy][1] && (attackers[piece][1] == 3 || defenders[enemy][1] != 1)) {
            // the attacker wins
            if (defenders[enemy][1] == 0 && attackers[piece][1] != 11) {
                attackers[piece][3] = to;
                this.cells[to][4] = piece;
                this.cells[from][4] = -1;
                this.cells[from][6] = -1;
                this.cells[to][6] = this.currentLevel;
                defenders[enemy][3] = -1;
                defenders[enemy][2] = 1;
                setPendingState(to);
                playMusic(7, 1);
                if (this.currentLevel == 1 && this.currentStage == 0) {
                    if (attackers[piece][1] == 3 && this.credits[2] == 0) {
                        setEventFlag(2);
                    }
                    return 3;
                }
                if (this.currentStage == 1 && this.currentLevel == 0) {
                    this.currentLevel = 1;
                    this.currentStage = 0;
                    return 4;
                }
                if (this.currentLevel == 1 && this.currentStage == 2) {
                    return 6;
                }
                if (this.currentLevel == 2 && this.currentStage == 1) {
                    return 7;
                }
                return 8;
            }
            if (this.currentLevel == 1) {
                this.focused = 3;
                selectCard(from, to, 0);
            } else {
                this.focused = 1;
                selectCard(from, to, 1);
            }
            playMusic(5, 1);
            boolean damageCredit = false;
            boolean comboCredit = false;
            boolean chainCredit = false;
            boolean cursorCredit = false;
            // Event counters count only battles involving the boardOwner side, from the other
            // side's view. Here its winner beat a boardOwner piece; in the loss branch a
            // boardOwner attacker lost. Rank 11 beating 10 or 9 counts toward damage in both
            // directions. The thresholds are damage 3, combo 2, chain 2, cursor 3 and fourCount 2.
            // The == test together with a 0 credit makes each event fire once.
            if (this.currentStage == 0) {
                attackers[piece][6] = defenders[enemy][1];
                if (attackers[piece][1] == 11 && (defenders[enemy][1] == 10 || defenders[enemy][1] == 9)) {
                    this.damage++;
                    if (this.credits[3] == 0 && this.damage == 3) {
                        damageCredit = true;
                    }
                }
                if (attackers[piece][1] == 10 && defenders[enemy][1] == 9) {
                    this.combo = (byte) (this.combo + 1);
                    if (this.credits[4] == 0 && this.combo == 2) {
                        comboCredit = true;
                    }
                }
                if (attackers[piece][1] == 9 && defenders[enemy][1] == 8) {
                    this.chainCount++;
                    if (this.credits[5] == 0 && this.chainCount == 2) {
                        chainCredit = true;
                    }
                }
                if (attackers[piece][1] == 3 && defenders[enemy][1] == 1) {
                    this.cursor++;
                    if (this.credits[8] == 0 && this.cursor == 3) {
                        cursorCredit = true;
                    }
                }
            }
            // Credits are raised only after the cells and piece tables reflect the battle, so
            // setEventFlag's saveProgress and command 27 run after the board change.
            attackers[piece][3] = to;
            this.cells[to][4] = piece;
            this.cells[from][4] = -1;
            this.cells[from][6] = -1;
            this.cells[to][6] = this.currentLevel;
            defenders[enemy][3] = -1;
            defenders[enemy][2] = 1;
            if (damageCredit) {
                setEventFlag(3);
            }
            if (comboCredit) {
                setEventFlag(4);
            }
            if (chainCredit) {
                setEventFlag(5);
            }
            if (cursorCredit) {
                setEventFlag(8);
            }
            setPendingState(to);
            return 5;
        }
        // the attacker loses
        if (attackers[piece][1] == 11) {
            attackers[0][5] = 1;
        }
        if (this.currentLevel == 1) {
            this.focused = 1;
            if (attackers[piece][1] == 11 &&
                    defenders[enemy][1] == 1) {
                selectCard(from, to, 3);
            } else {
                selectCard(from, to, 2);
            }
        } else {
            this.focused = 3;
            selectCard(from, to, 0);
        }
        playMusic(6, 1);
        boolean damageCredit = false;
        boolean comboCredit = false;
        boolean chainCredit = false;
        boolean fourCredit = false;
        if (this.currentLevel == 0) {
            defenders[enemy][6] = attackers[piece][1];
            if (attackers[piece][1] == 10 || attackers[piece][1] == 9) {
                if (defenders[enemy][1] == 11) {
                    this.damage++;
                    if (this.credits[3] == 0 && this.damage == 3) {
                        damageCredit = true;
                    }
                }
                if (attackers[piece][1] == 9 &&
                        defenders[enemy][1] == 10) {
                    this.combo++;
                    if (this.credits[4] == 0 && this.combo == 2) {
                        comboCredit = true;
                    }
                }
            }
            if (attackers[piece][1] == 8 && defenders[enemy][1] == 9) {
                this.chainCount++;
                if (this.credits[5] == 0 && this.chainCount == 2) {
                    chainCredit = true;
                }
            }
            // Rank 11 and rank 10 attackers lose to rank 1, following the rule above.
            if ((attackers[piece][1] == 11 || attackers[piece][1] == 10) && defenders[enemy][1] == 1) {
                this.fourCount++;
                if (this.credits[10] == 0 && this.fourCount == 2) {
                    fourCredit = true;
                }
            }
        }
        // Only the attacker is removed; the defender keeps its cell.
        attackers[piece][3] = -1;
        attackers[piece][2] = 1;
        this.cells[from][4] = -1;
        this.cells[from][6] = -1;
        if (damageCredit) {
            setEventFlag(3);
        }
        if (comboCredit) {
            setEventFlag(4);
        }
        if (chainCredit) {
            setEventFlag(5);
        }
        if (fourCredit) {
            setEventFlag(10);
        }
        setPendingState(to);
        return 2;
    }


    // marks the move snapshot as empty
    private final void clearBackup() {
        // Element 3 of a saved cell and element 0 of a saved piece hold indices, so -1 there marks
        // that part empty.
        this.fromRow[3] = -1;
        this.opponentPos[3] = -1;
        this.counts[0] = -1;
        this.opponentFlags[0] = -1;
        if (this.currentLevel == 1) {
            this.playerMoves[0] = -1;
            this.pieceStat[0] = -1;
            this.playerX[3] = -1;
            this.playerY[3] = -1;
        }
    }


    // restores the board from the move snapshot
    private final void undoMove() {
        // Two snapshots are undone. The primary one holds the most recent move. The second one
        // (playerX, playerY, playerMoves, pieceStat) is written only while currentLevel is 1.
        // After a side 1 move and a reply, one call reverts the reply first and then the side 1
        // move. This order matters because both moves can touch the same cells and pieces.
        clearMoveQueue();
        byte[][] movedPieces = null;
        byte[][] hitPieces = null;
        // Element 4 of a saved piece row picks its table: 1 for boardType, 0 for boardOwner, the
        // same codes currentLevel uses.
        if (this.counts[4] == 1) {
            movedPieces = this.boardType;
        } else if (this.counts[4] == 0) {
            movedPieces = this.boardOwner;
        }
        // opponentFlags[0] stays -1 when the move went to an empty cell, and then there is no hit
        // piece to restore.
        if (this.opponentFlags[0] != -1) {
            if (this.opponentFlags[4] == 1) {
                hitPieces = this.boardType;
            } else if (this.opponentFlags[4] == 0) {
                hitPieces = this.boardOwner;
            }
        }
        int idx;
        for (idx = 0; idx < 7; idx++) {
            // Each saved row goes back to the cell named by its own element 3, so cells[c][3] must
            // hold c. Likewise, element 0 of a piece row must hold that piece's index.
            this.cells[this.fromRow[3]][idx] = this.fromRow[idx];
            this.cells[this.opponentPos[3]][idx] = this.opponentPos[idx];
        }
        for (idx = 0; idx < 7; idx++) {
            movedPieces[this.counts[0]][idx] = this.counts[idx];
            // Restoring a rank 11 piece clears the marker on entry 0 that resolveMove sets when a
            // rank 11 piece is lost.
            if (movedPieces[this.counts[0]][1] == 11) {
                movedPieces[0][5] = 0;
            }
            if (this.opponentFlags[0] != -1) {
                hitPieces[this.opponentFlags[0]][idx] = this.opponentFlags[idx];
                if (hitPieces[this.opponentFlags[0]][1] == 11) {
                    hitPieces[0][5] = 0;
                }
            }
        }
        for (idx = 0; idx < 7; idx++) {
            this.cells[this.playerX[3]][idx] = this.playerX[idx];
            this.cells[this.playerY[3]][idx] = this.playerY[idx];
        }
        for (idx = 0; idx < 7; idx++) {
            this.boardType[this.playerMoves[0]][idx] = this.playerMoves[idx];
            if (this.pieceStat[0] != -1) {
                this.boardOwner[this.pieceStat[0]][idx] = this.pieceStat[idx];
                if (this.boardOwner[this.pieceStat[0]][1] == 11) {
                    this.boardOwner[0][5] = 0;
                }
            }
        }
        // The side roles come back from turn and otherSide, not from the snapshot.
        this.currentLevel = this.turn;
        this.currentStage = this.otherSide;
        clearBackup();
    }


    /**
     * Results 3, 4 and 5 show result screens 0, 1 and 2, and only 3 and 4 also start music. Any
     * other value only resets state. resultState is written after the cleanup calls.
     */
    private final void endRound(byte result) {
        clearTimers();
        clearEffects();
        resetSelection();
        setPendingState(8);
        switch (result) {
            case 3:
                showResult((byte) 0);
                playMusic(11, 1);
                break;
            case 4:
                showResult((byte) 1);
                playMusic(12, 1);
                break;
            case 5:
                showResult((byte) 2);
                break;
            default:
                break;
        }
        this.resultState = result;
    }


    private final void resetRound(byte mode) {
        this.countdown = 30;
        this.pendingIndex = -1;
        this.resultState = 0;
        this.frameCount = 1;
    }


    /**
     * id must be 0 to 11, the size of credits. The flag is saved before command 27 runs.
     */
    private final void setEventFlag(int id) {
        this.credits[id] = 1;
        this.lastCredit = (byte) id;
        saveProgress();
        runCommand((byte) 27);
    }

}
