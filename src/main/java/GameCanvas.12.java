import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameCanvas extends FullCanvas  implements Runnable{

    private byte phase=0;
    private byte phase2=0;
    private byte subState=0;
    private short timeLeft=200;

    private byte cursor=0;
    private byte boardPhase=0;

    private short[][] cells=new short[60][7];
    private byte[][] boardOwner=new byte[25][7];
    private byte[][] boardType=new byte[25][7];
    private byte[] counts=new byte[7];
    private short[] fromRow=new short[7];
    private byte counter2=0;
    private byte turn=1;
    private boolean[] enabled={false,true,false};
    private byte currentLevel=1;

    private final Font font=Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_PLAIN,Font.SIZE_SMALL);
    private final int fontHeight=font.getHeight();
    private final int cellWidth=font.charWidth('\u53e3');
    private Graphics graphics;
    private DirectGraphics directGraphics;

    private long frameCounter=0;

    private int menuIndex=0;
    private byte scrollOffset=0;
    private Image[][] sprites=new Image[27][];

    private boolean enabled2=true;
    private int frameCounter2;

    private boolean firstRun=true;
    private boolean itemOwned=false;
    private boolean canSave=false;
    private boolean helpSeen=false;
    private int animTick=0;

    private int originX;

    private int elapsed2;
    private final int menuItemHeight;
    private final int panelWidth;
    private final int panelHeight;
    private int scrollIndex;
    private byte[] dialogOptions;
    private final byte[] easyWeights ;
    private final byte[] mediumWeights ;
    private final byte[] hardWeights ;

    private byte entryCount;
    private byte[][] candidates;
    private final byte[] cellCodes ;

    private int boardSize;
    private short[][] nodes;
    private short openCount;
    private short[][] closedList;
    private short closedCount;
    private boolean confirmPending;
    private boolean rechargeNeeded;
    private int buyCount;
    private int buyIndex;
    private byte dirtyFlags;

    private int lastKey;
    private byte accountFlag;
    private String defaultPhone;
    private String contactCode;
    private byte saveFlags;
    private String phoneNumber;
    private String helpUrl;
    private boolean firstRun2;
    private boolean adsShown;
    private String greeting;
    private boolean hasSignature;
    private String signature;
    private int dateStamp;
    private Date currentDate;
    private Calendar calendar;
    private boolean notifyEnabled;
    private short[] bgPixels;


    private void paintPanel()
    {
        // Centres the panel on the 240x320 screen; for example, panelWidth 200 gives windowX 20.
        int windowX = (240-panelWidth)>>1;
        int windowY = (320-panelHeight)>>1;
        drawWindow(windowX,windowY,panelWidth,panelHeight);
        // The title bar sits above the panel and leaves a 2-pixel gap before it.
        drawWindow(windowX,windowY-20-fontHeight-6,panelWidth,20+fontHeight+4);

        graphics.setColor(0x4090c8);
        graphics.drawString(layoutMessages[8] +timeLeft,120,(windowY-10-fontHeight-3),Graphics.TOP|Graphics.HCENTER);

        if(subState==0)
        {
            // The two sprites bob in opposite phase on alternate frames.
            graphics.drawImage(sprites[4][11],windowX+panelWidth-19-2, windowY+((frameCounter&1)==0?0:1)+panelHeight-19 ,Graphics.TOP|Graphics.LEFT);

            drawSprite(sprites[4][ 11 ],windowX+panelWidth-19-2,windowY+(((frameCounter&1)==0?1:0))+panelHeight-19-10-2,0,0,7, 5, 2, 0);
        
            graphics.drawImage(sprites[4][9], windowX+10+4,windowY+10+4+((fontHeight-6)>>1)+((menuIndex-scrollOffset)*(fontHeight+1)),Graphics.LEFT|Graphics.TOP);
            int centerX=windowX+19+15+((5*cellWidth)>>1);
            int startY=windowY+10+4;
            
            // Shows five rows starting at scrollOffset, so dialogOptions needs at least
            // scrollOffset+5 entries.
            for(int i=0;i<5;++i)
            {
                graphics.setColor(0x4090c8);
                if(menuIndex==i+scrollOffset)
                    graphics.setColor(0x60f8f8);

                graphics.drawString(menuLabels[dialogOptions[i+scrollOffset]],centerX , startY+i*(fontHeight+1) ,Graphics.TOP|Graphics.HCENTER);
            }

            drawFooter(3);
        }
        else if(subState==1)
            drawWinPopup();
        else
            drawLosePopup();
    }
    /**
     * entryCount indexes candidates directly, so candidates needs a free row for every step added
     * before entryCount is cleared.
     */
    private final void addPathStep(byte index,byte targetIndex)
    {
        candidates[entryCount][0]=index;
        candidates[entryCount][1]=targetIndex;
        ++entryCount;
    }

    /**
     * Scans boardOwner slots 23 down to 4 and makes the first move onto targetIndex that
     * isPathClear accepts. It returns -1 if none qualifies.
     */
    private final int chooseRowMove(byte targetIndex)
    {
        byte[] cls=null;
        for(int i=23;i>=4;--i)
        {
            cls=boardOwner[ i ];
            if(cls[2]==0&&cells[cls[3]][2]!=3)
            {
                if(tryMove(cls[3],targetIndex))
                {
                    if(cells[targetIndex][4]==-1)
                    {
                        if(isPathClear(cls[1],targetIndex))
                        {
                            // isPathClear runs tryMove for other pieces in between, so tryMove is
                            // called again for this piece just before applyMove.
                            tryMove(cls[3],targetIndex);
                            return applyMove(cls[3],targetIndex);
                        }
                    }else
                    {
                        byte dummy=boardType[cells[targetIndex][4]][1];
                        // An occupied target is taken only if its level is not above this piece's
                        // and is neither 1 nor 2, or if this piece is level 3 and the target is
                        // level 1.
                        if((cls[1]>=dummy&&dummy!=1&&dummy!=2)||(cls[1]==3&&dummy==1))
                        {
                            if(isPathClear(cls[1],targetIndex))
                            {
                                tryMove(cls[3],targetIndex);
                                return applyMove(cls[3],targetIndex);
                            }
                        }
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Returns false if any active boardType piece in slots 9 to 24 with a level above the given
     * one can move onto targetIndex.
     */
    private final boolean isPathClear(int level,int targetIndex)
    {
        for(int i=24;i>8;--i)
        {
            if(boardType[i][2]==0&&boardType[i][1]>level&&tryMove(boardType[i][3],(byte)targetIndex))
            {
                return false;
            }
        }
        return true;
    }

    private final int findFirstFreeMove(int gpcCode){
        byte index;
        for(int i=0;i<cellCodes.length;++i)
        {
            index=cellCodes[i];
            if(cells[index][4]==-1&&tryMove((byte)gpcCode,(byte)index))
                return applyMove((byte)gpcCode,(byte)index);
        }
        return -1;
    }

    /**
     * gpcCode is added to each piece's cell index as an offset. The resulting cell must lie in
     * 0..59, be empty, and reach gpcTarget through findPath before the move is tried.
     */
    private final int findAdjacentMove(int gpcCode,int gpcTarget){
        if(cells[gpcTarget][2]==1)
        {
            for(int i=6;i<=8;++i)
            {
                if(boardOwner[i][2]!=0||cells[boardOwner[i][3]][2]==3)
                    continue;

                int index=boardOwner[i][3]+gpcCode;
                if(index<0||index>=60||cells[index][4]!=-1||!findPath((short)index,(short)gpcTarget,(short)5,(short)5))
                    continue;
                if(tryMove(boardOwner[i][3],(byte)index))
                    if(isPathClear(boardOwner[i][1],index))
                    {
                        tryMove(boardOwner[i][3],(byte)index);
                        return applyMove(boardOwner[i][3],(byte)index);
                    }

            }
        }
        return -1;
    }



    /**
     * Move passes run in a fixed priority order, and each returns on the first accepted move.
     * boardPhase must be 0, 1 or 2; otherwise cls stays null and the first weight lookup throws.
     */
    private final int chooseBestMove()
    {
        int index=0;
        randomByte();

        byte[] cls=null;
        byte[] cls2=null;
        switch(boardPhase)
        {
            case 0:
                cls=easyWeights;
                break;
            case 1:
                cls=mediumWeights;
                break;
            case 2:
                cls=hardWeights;
                break;

        }

        for(int i=4;i<=5;++i)
        {
            cls2=boardOwner[i];
            if(boardOwner[i][2]!=0||cells[cls2[3]][2]==3)
                continue;
            for(int j=24;j>=19;--j)
            {
                if(boardType[j][2]!=0||cells[boardType[j][3]][2]==3)
                    continue;
                if(tryMove(cls2[3],boardType[j][3])){
                    // A target whose [6] is 9 or more is taken at once, without a random draw.
                    if(boardType[j][6]>=9)
                        return applyMove(cls2[3],boardType[j][3]);
                    else{
                        // A draw below the weight accepts the move, so a weight of 30 accepts
                        // draws 0 to 29.
                        index=randomByte()%100;
                        if(index<cls[1])
                            return applyMove(cls2[3],boardType[j][3]);
                        else
                            addPathStep(cls2[3],boardType[j][3]);
                    }
                }
            }
        }

        for(int i=6;i<=8;++i)
        {
            cls2=boardOwner[i];
            if(boardOwner[i][2]!=0||cells[cls2[3]][2]==3)
                continue;

            for(int j=4;j<=8;++j)
            {
                if(boardType[j][2]!=0||cells[boardType[j][3]][2]==3)continue;
                if(boardType[j][6]==-1)
                {
                    if(tryMove(cls2[3],boardType[j][3]))
                    {
                        index=randomByte()%100;
                        if(index<cls[2])
                            return applyMove(cls2[3],boardType[j][3]);
                    }
                }
            }
        }

        for(int i=24;i>8;--i)
        {
            cls2=boardOwner[i];
            if(boardOwner[i][2]!=0||cells[cls2[3]][2]==3)continue;
            
            for(int j=24;j>=6;--j)
            {
                if(boardType[j][2]!=0||cells[boardType[j][3]][2]==3)
                    continue;
                if(boardType[j][6]==-1)
                {
                    if(tryMove(cls2[3],boardType[j][3]))
                    {
                        // A piece that is not stronger than the target uses weight [2]. A stronger
                        // one uses weight [1] and is remembered as a fallback when the draw fails.
                        if(cls2[1]<=boardType[j][1])
                        {
                            index=randomByte()%100;
                            if(index<cls[2])
                                return applyMove(cls2[3],boardType[j][3]);
                        }
                        else
                        {
                            index=randomByte()%100;
                            if(index<cls[1])
                                return applyMove(cls2[3],boardType[j][3]);
                            else
                                addPathStep(cls2[3],boardType[j][3]);
                        }
                    }
                }
            }
        }

        for(int i=9;i<=16;++i)
        {
            cls2=boardOwner[i];
            if(boardOwner[i][2]!=0||cells[cls2[3]][2]==3)continue;

            // Unlike the passes above, this one does not skip targets standing on a cells[][2]==3
            // cell.
            for(int j=3;j>=1;--j)
            {
                if(boardType[j][2]!=0||boardType[j][6]!=-1)
                    continue;
                if(tryMove(cls2[3],boardType[j][3]))
                {
                    index=randomByte()%100;
                    if(index<cls[2])
                        return applyMove(cls2[3],boardType[j][3]);
                }
            }
        }

        // fall back to a random move remembered above
        if(entryCount!=0)
        {
            // The entryCount check above keeps the modulo from dividing by zero. entryCount is not
            // reset in this method, so steps remembered by earlier calls stay eligible.
            index=randomByte()%entryCount;
            tryMove(candidates[index][0],candidates[index][1]);
            return applyMove(candidates[index][0],candidates[index][1]);
        }
        return -1;
    }


    private static int indexOfNode(short[][] nodes, int count, short x , short y)
    {
        for(int i=0;i<count;++i)
        {
            if(nodes[i][0]==x&&nodes[i][1]==y) return i;
        }
        return (-1);
    }

    /**
     * Inclusive box test with half-sizes offsetX>>1 and offsetY>>1; offsets of 5 allow a
     * difference of up to 2 on each axis.
     */
    private static boolean isWithinRect(short x1,short y1, short x2, short y2, short offsetX, short offsetY)
    {
        if(x1 >=(x2-(offsetX>>1))
           &&x1 <=(x2+(offsetX>>1))
           &&y1 >=(y2-(offsetY>>1))
           &&y1 <=(y2+(offsetY>>1)))
            return (true);
        return (false);
    }

    private static short manhattanDistance(short x1, short y1, short x2, short y2)
    {
        return ((short)(Math.abs(x1-x2) +Math.abs(y1-y2)));
    }
    /**
     * A* search over the 60-cell board, five cells per row. It returns true once a neighbour's
     * coordinates fall within 2 of the target's in both axes, and false on no path, on the
     * iteration cap, or on any exception. The start cell must have cells[][2]==1; the start is not
     * checked for being free.
     */
    private boolean findPath(short startIndex, short targetIndex, short offsetX, short offsetY)
    {
        try{
            if(cells[startIndex][2]!=1)
                return (false);

            this.confirmPending = false;

            short nextIndex = (-1);
            short dx = 0;
            short dy = 0;

            short startRow  = cells[startIndex][0];
            short startCol  = cells[startIndex][1];

            short targetRow = cells[targetIndex][0];
            short targetCol = cells[targetIndex][1];

            int loop = 0;

            //初始化open表
            this.closedCount  = 0;
            this.openCount  = 0;

            // Node rows hold [0],[1] the coordinates copied from cells, [2] F, [3] G, [4] H, [5]
            // the parent's open-table index, and [6] 0 while open or 2 once closed.
            nodes[this.openCount][0] = startRow;//row
            nodes[this.openCount][1] = startCol;//col
            nodes[this.openCount][3] = 0;//G
            nodes[this.openCount][4] = manhattanDistance(nodes[this.openCount][0],nodes[this.openCount][1],targetRow,targetCol);//H
            nodes[this.openCount][2] = (short)(nodes[this.openCount][3]+nodes[this.openCount][4]);//F = G + H
            nodes[this.openCount][5] = (-1);
            nodes[this.openCount][6] = 0;//used

            short currentIndex = startIndex;
            short openIndex = this.openCount;
            ++this.openCount;

            while(!confirmPending&&this.nodes[openIndex][6]==0)
            {
                // The cap only sets confirmPending, so the iteration in progress runs to its end.
                // A target hit in that last pass still returns true.
                if((++loop)>100)
                    confirmPending=true;

                for(int dir=0;dir<4;++dir)
                {
                    boolean validCheck=true;
                    
                    switch(dir)
                    {
                        // Cases 0 and 2 together cut the links between cells 26 and 31 and between
                        // 28 and 33 in both directions.
                        case 0:         
                            if(currentIndex!=26&&currentIndex!=28)
                                nextIndex = (short)(currentIndex+5);
                            else
                                validCheck=false;
                            break;

                        case 1:
                            // The %5 tests stop a sideways step from wrapping into the next row;
                            // for example, cell 10 has no left neighbour even though cell 9
                            // exists.
                            if((currentIndex%5)!=0)
                                nextIndex = (short)(currentIndex-1);
                            else
                                validCheck=false;
                            break;

                        case 2:
                            if(currentIndex!=31&&currentIndex!=33)
                                nextIndex = (short)(currentIndex-5);
                            else 
                                validCheck=false;
                            break;

                        case 3:
                            if((currentIndex%5)!=4)
                                nextIndex = (short)(currentIndex+1);
                            else 
                                validCheck=false;
                            break;
                    }

                    // When a direction is rejected, dx and dy keep the previous neighbour's
                    // values, and the target test below uses them.
                    if(validCheck&&nextIndex>=0&&nextIndex<60)
                    {
                        dx=cells[nextIndex][0];
                        dy=cells[nextIndex][1];
                    }

                    if(validCheck)
                    {
                        //已经在closed表中, 就不再对它进行检测
                        if(nextIndex>=0&&nextIndex<60&&cells[nextIndex][2]==1&&cells[nextIndex][4]==-1
                           &&indexOfNode(this.closedList,this.closedCount, dx, dy) == -1)
                        {
                            int found = indexOfNode(this.nodes,this.openCount, dx, dy);
                            if(found != -1)
                            {
                                // Every step costs boardSize>>1. An open node is relinked to the
                                // current node only when that makes its G strictly smaller.
                                if(this.nodes[found][3]>this.nodes[openIndex][3]+(boardSize>>1))
                                {
                                    this.nodes[found][3] = (short)(this.nodes[openIndex][3]+(boardSize>>1));
                                    this.nodes[found][2] = (short)(this.nodes[found][3]+this.nodes[found][4]);
                                    this.nodes[found][5] = openIndex;
                                }
                            }else
                            {
                                //不在open表中, 把它追加进去
                                this.nodes[this.openCount][0] = dx;
                                this.nodes[this.openCount][1] = dy;
                                this.nodes[this.openCount][3] = (short)(this.nodes[openIndex][3]+(boardSize>>1));
                                this.nodes[this.openCount][4] = manhattanDistance(this.nodes[this.openCount][0],this.nodes[this.openCount][1],targetRow,targetCol);
                                this.nodes[this.openCount][2] = (short)(this.nodes[this.openCount][3]+this.nodes[this.openCount][4]);
                                this.nodes[this.openCount][5] = openIndex;
                                this.nodes[this.openCount][6] = 0;
                                ++this.openCount;
                            }
                        }
                    }

                    // This test ignores whether the neighbour is walkable or occupied, so a target
                    // cell holding a piece still counts as reached.
                    if(isWithinRect(dx,dy,targetRow,targetCol,(short)5,(short)5))
                    {
                        confirmPending=true;
                        for(int i=0;i<nodes[openIndex].length;++i)
                            this.closedList[this.closedCount][i]=this.nodes[openIndex][i];
                        this.nodes[openIndex][6] = 2;
                        closedCount++;
                        return confirmPending;
                    }
                }

                //把刚搜索过的节点放到closed表里面
                for(int i=0;i<nodes[openIndex].length;++i)
                    this.closedList[this.closedCount][i]=this.nodes[openIndex][i];
                this.nodes[openIndex][6] = 2;
                ++this.closedCount;

                // 下面我们把F值最小的节点作为新的出发点
                int minF = 1000000;

                // If no open node is left, openIndex keeps pointing at the node just closed. Its
                // [6] is 2, so the while loop ends and the method returns false.
                for(int i=0;i<openCount;++i)
                {
                    if(this.nodes[i][6] != 2&&this.nodes[i][2] < minF)
                    {
                        minF = this.nodes[i][2];
                        openIndex = (short)i;
                    }
                }

                short bestRow=nodes[openIndex][0];
                short bestCol=nodes[openIndex][1];
                // Coordinates are mapped back to a cell index by taking the first cell within ±14
                // and ±9 of them. Cell coordinates must be spaced so that only the intended cell
                // matches.
                for(int i=0;i<60;++i)
                {
                    if(isWithinRect(bestRow,bestCol,cells[i][0],cells[i][1],(short) 28,(short)18))
                    {
                        currentIndex=(short)i;
                        break;
                    }
                }
            }
            return false;
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Queues a move as two single steps when start and target are diagonal neighbours (index
     * difference 4 or 6) or two apart in a line. The middle cell is picked to avoid the cut links
     * near 26, 28, 31 and 33. Any other pair becomes one direct move.
     */
    private final void connectCells(short startIndex,short targetIndex)
    {
        if(targetIndex-6==startIndex)
        {
            // For example, 26 to 32 goes through 27, right first, because the step from 26 down to
            // 31 is cut.
            if(startIndex==26||startIndex==28||startIndex==8||startIndex==33)
            {
                addMove((byte)startIndex,(byte)(targetIndex-5),(byte)-1);
                addMove((byte)(targetIndex-5),(byte)targetIndex,(byte)-1);
            }else
            {
                addMove((byte)startIndex,(byte)(targetIndex-1),(byte)-1);
                addMove((byte)(targetIndex-1),(byte)targetIndex,(byte)-1);
            }
        }
        else if(targetIndex-4==startIndex)
        {
            // For example, 26 to 30 goes through 25, left first, for the same reason.
            if(startIndex==26||startIndex==28||startIndex==6||startIndex==31)
            {
                addMove((byte)startIndex,(byte)(targetIndex-5),(byte)-1);
                addMove((byte)(targetIndex-5),(byte)targetIndex,(byte)-1);
            }else
            {
                addMove((byte)startIndex,(byte)(targetIndex+1),(byte)-1);
                addMove((byte)(targetIndex+1),(byte)targetIndex,(byte)-1);
            }

        }
        else if(targetIndex+4==startIndex)
        {
            // For example, 31 to 27 goes through 32, right first, because the step from 31 up to
            // 26 is cut.
            if(startIndex==31||startIndex==33||startIndex==53||startIndex==28)
            {
                addMove((byte)startIndex,(byte)(startIndex+1),(byte)-1);
                addMove((byte)(startIndex+1),(byte)targetIndex,(byte)-1);
            }
            else{
                addMove((byte)startIndex,(byte)(startIndex-5),(byte)-1);
                addMove((byte)(startIndex-5),(byte)targetIndex,(byte)-1);
            }
        }
        else if(targetIndex+6==startIndex)
        {
            if(startIndex==31||startIndex==33||startIndex==51||startIndex==26)
            {
                addMove((byte)startIndex,(byte)(startIndex-1),(byte)-1);
                addMove((byte)(startIndex-1),(byte)targetIndex,(byte)-1);
            }else
            {
                addMove((byte)startIndex,(byte)(startIndex-5),(byte)-1);
                addMove((byte)(startIndex-5),(byte)targetIndex,(byte)-1);
            }
        }
        else if(startIndex%5==targetIndex%5&&startIndex+10==targetIndex)
        {
            addMove((byte)startIndex,(byte)(startIndex+5),(byte)-1);
            addMove((byte)(startIndex+5),(byte)targetIndex,(byte)-1);
        }
        else if(startIndex%5==targetIndex%5&&startIndex-10==targetIndex)
        {
            addMove((byte)startIndex,(byte)(startIndex-5),(byte)-1);
            addMove((byte)(startIndex-5),(byte)targetIndex,(byte)-1);
        }
        else if(startIndex/5==targetIndex/5&&startIndex+2==targetIndex)
        {
            // A two-column jump queues a move only in rows 1, 5, 6 and 10; in any other row it
            // queues nothing.
            if((startIndex/5)==1||(startIndex/5)==5||(startIndex/5)==6||(startIndex/5)==10)
            {
                addMove((byte)startIndex,(byte)(startIndex+1),(byte)-1);
                addMove((byte)(startIndex+1),(byte)targetIndex,(byte)-1);
            }
        }
        else if(startIndex/5==targetIndex/5&&startIndex-2==targetIndex)
        {
            if((startIndex/5)==1||(startIndex/5)==5||(startIndex/5)==6||(startIndex/5)==10)
            {
                addMove((byte)startIndex,(byte)(startIndex-1),(byte)-1);
                addMove((byte)(startIndex-1),(byte)targetIndex,(byte)-1);
            }
        }
        else
        {

            addMove((byte)startIndex,(byte)targetIndex,(byte)-1);
        }
    }

    private final void clearScreen()
    {
        // The clip is reset first so that a clip left over from earlier drawing cannot limit the
        // clear.
        graphics.setClip(0,0,240,320);    
        graphics.setColor(0x06171a);
        graphics.fillRect(0,0,240,320);
    }

    /**
     * The first call loads settings and the date, sets firstRun2 and calls itself once; the repeat
     * call then runs command 50. The recursion is at most one level deep.
     */
    private void enterMode(int mode)
    {
        final int NAMED_ENTRY=50;
        if(mode==0)
            rechargeNeeded=true;
        else rechargeNeeded=false;

        // The byte cast wraps mode values above 127; for example, 200 becomes -56.
        buyIndex=(byte)mode;
        if(firstRun2){
            accountFlag=0;
            runCommand((byte)NAMED_ENTRY);
        }else{
            loadSettings();
            updateDate();
            firstRun2=true;
            enterMode(mode);
        }
        
    }

    private void beginTurn()
    {
        // hideNotify treats accountFlag 1 as an active turn.
        accountFlag =1;
        undo();
    }

    private final void updateDate()
    {
        calendar=Calendar.getInstance();
        currentDate=new Date();
        currentDate.setTime(System.currentTimeMillis());
        calendar.setTime(currentDate);
        // Calendar.MONTH counts from 0, so January adds 0 and December adds 1100.
        dateStamp =calendar.get(Calendar.YEAR)*10000;
        dateStamp +=calendar.get(Calendar.MONTH)*100;
        dateStamp +=calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * The field order here must match loadSettings exactly. Optional strings are written only when
     * their flag is true. Any failure, including writeUTF on a null string, is swallowed and
     * nothing is written.
     */
    private void saveSettings(){
        try{
            RecordStore recordStore;
            boolean isNewRecord;
            try{
                recordStore = RecordStore.openRecordStore("__sfSmsInfo",false);
                isNewRecord=false;
            }catch(RecordStoreNotFoundException e){
                recordStore = RecordStore.openRecordStore("__sfSmsInfo",true);
                isNewRecord=true;
            }
            ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
            dataOutputStream.writeInt(dateStamp);

            dataOutputStream.writeUTF(phoneNumber);

            dataOutputStream.writeUTF(helpUrl);
        
            dataOutputStream.writeBoolean(adsShown);
            if(adsShown)
                dataOutputStream.writeUTF(greeting);
        
            dataOutputStream.writeBoolean(hasSignature);
            if(hasSignature)
                dataOutputStream.writeUTF(signature);
        
            dataOutputStream.writeBoolean(notifyEnabled);
            dataOutputStream.writeInt(animTick);
            dataOutputStream.writeBoolean(canSave);
            dataOutputStream.writeBoolean(helpSeen);
            dataOutputStream.writeBoolean(firstRun);
            dataOutputStream.writeBoolean(itemOwned);
            // A newly created store receives its first record as id 1, which setRecord and
            // getRecord use afterwards.
            if(isNewRecord)
                recordStore.addRecord(byteOutputStream.toByteArray(), 0, byteOutputStream.size());
            else recordStore.setRecord(1,byteOutputStream.toByteArray(), 0, byteOutputStream.size());

            dataOutputStream.close();
            byteOutputStream.close();
            recordStore.closeRecordStore();
        }catch(Exception e){
            }
    }

    private final void loadSettings(){
        try{
            RecordStore recordStore=null;
            try{
                recordStore = RecordStore.openRecordStore("__sfSmsInfo",false);

                byte[] response  = recordStore.getRecord(1);

                ByteArrayInputStream byteInputStream = new ByteArrayInputStream(response);
                DataInputStream dataInputStream = new DataInputStream(byteInputStream);
                // the stored date stamp is skipped
                dataInputStream.readInt();

                phoneNumber = dataInputStream.readUTF();
                helpUrl=dataInputStream.readUTF();

                adsShown=dataInputStream.readBoolean();
                if(adsShown)
                    greeting=dataInputStream.readUTF();

                hasSignature=dataInputStream.readBoolean();
                if(hasSignature)    
                    signature=dataInputStream.readUTF();
        
                notifyEnabled=dataInputStream.readBoolean();
                animTick=dataInputStream.readInt();
                canSave=dataInputStream.readBoolean();
                helpSeen=dataInputStream.readBoolean();
                firstRun=dataInputStream.readBoolean();
                itemOwned=dataInputStream.readBoolean();

                dataInputStream.close();
                byteInputStream.close();
                recordStore.closeRecordStore();
            }catch(RecordStoreNotFoundException e){
                // If the store is missing, the defaults are used and written at once. For other
                // failures, fields read before the failure keep their new values.
                phoneNumber=defaultPhone;
                helpUrl=contactCode;
                saveSettings();
            }
            }catch(java.lang.Exception e){
            }
    }

    

    /**
     * The whole image is one fill, so every pixel ends up the same. The low 12 bits hold colour;
     * when they are non-zero, the alpha nibble is cut down to its 0x4 bit (0xF123 becomes 0x4123),
     * otherwise the pixel becomes fully transparent. The table holds 76,800 shorts.
     */
    private final void buildShadowMask(){
        bgPixels=new short[240*320];

        Graphics m_graphics;
        Image img=DirectUtils.createImage(240,320,0);
        DirectGraphics dg=DirectUtils.getDirectGraphics(m_graphics=img.getGraphics());

        m_graphics.setColor(0x1e2223);
        m_graphics.fillRect(0,0,240,320);
        dg.getPixels(bgPixels,0,240,0,0,240,320,DirectGraphics.TYPE_USHORT_4444_ARGB);

        int m=bgPixels.length;
        while(--m>=0)
            if((bgPixels[m]&0xfff)!=0)
                bgPixels[m]&=0x4fff;
            else
                bgPixels[m]=0;
            
        // Requested after dropping the temporary full-screen image.
        System.gc();
    }
    
    protected final void hideNotify()
    {
        if(enabled2)
            stopMusic();
        menuIndex=0;
        frameCounter2 =0;
        // A pending turn or key press sets bit 2 in saveFlags when buyCount is 1500, otherwise in
        // dirtyFlags. With neither pending, every saveFlags bit except bit 0 is cleared.
        if(accountFlag ==1||lastKey!=0)
        {
            if(buyCount==1500)
                saveFlags|=2;
            else
                dirtyFlags|=2;
        }else
        {
            saveFlags&=1;
        }
        // Cleared so that the next hide does not see a stale key.
        lastKey=0;
    }

    protected final void showNotify()
    {
        // Music is restarted only in phase 1.
        if(phase==1){
            playMusic(2,-1);
        }
    }

}
