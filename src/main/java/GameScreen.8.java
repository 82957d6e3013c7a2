import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Класс, который обрабатывает и отображает игровой экран.
 */
public class GameScreen extends GameCanvas implements Runnable {
    /** Массив спрайтов, элементов, бонусов. */
    public Sprite[] sprites;
    public Sprite[] spritePool;
    public Vector spriteList;
    /** Угол обзора. */
    private int heading = 0;
    private int canvasWidth;
    private int horizon;
    /** Координата игрока по оси X. */
    private int posX = 0;
    /** Координата игрока по оси Y. */
    private int cameraY = 0;
    /** Текущий кадр анимации движения. */
    private short swayIndex;
    /** Текущий тип действия оружия. */
    private byte weapon;
    /** Отложенный тип действия (-1, если его нет). */
    private byte pendingWeapon;
    private short energy;
    /** Смещение оружия по оси Y. */
    private short weaponOffsetY;
    /** Смещение оружия по оси X. */
    private short weaponOffsetX;
    private long lastActionTime;
    /** Предельное смещение при анимации оружия. */
    private int animTarget;
    /** Состояние анимации оружия. */
    private byte weaponState;
    public int height;
    private byte bottomMargin;
    /** Клетка карты, в которой стоит игрок. */
    private short currentTile = 0;
    /** Ширина и высота кадра оружия на экране. */
    public int weaponWidth;
    public int weaponHeight;
    /** Движение вперед/назад. */
    private byte moveKey;
    /** Поворот. */
    private byte turnKey;
    /** Движение вбок. */
    private byte strafeKey;
    private int frameTick;
    /** Скорость поворота. */
    private int turnSpeed;
    /** Скорость движения. */
    private int moveSpeed;
    /** Игрок упирается в препятствие. */
    private boolean collided = false;
    /** Ширина поля карты. */
    public int mapWidth;
    /** Высота поля карты. */
    public int mapHeight;
    /** Данные о клетках поля. */
    public int[] tileTypes;
    /** Смещения оружия по оси Y при ходьбе. */
    public short[] swayHeights;
    /** Глубина стен по столбцам экрана. */
    public short[] clipTable;
    /** Таблица дверей. */
    public byte[] doorStates;
    public byte[] doorTextures;
    /** Количество элементов карты. */
    public byte spriteCount;
    /** Размеры элементов и бонусов. */
    public byte[][] elementSizes;
    /** Типы элементов. */
    public byte elementTypes[];
    /** Клетки карты, в которых стоят элементы. */
    public short elementTiles[];
    /** Индексы видимых элементов, отсортированные по глубине. */
    public short activeIds[];
    /** Индексы активных спрайтов. */
    public short visibleProjectiles[];
    /** Координаты элементов. */
    public short elementPositions[][];
    /** Данные для рисования элементов. */
    public int[][] elementDraw;
    private int[][][] decorationFrames;
    /** Номер элемента для каждой клетки карты. */
    public byte cellEntityIds[];
    public int pixelAngle;
    /** Расстояния до элементов для сортировки по глубине. */
    public short elementDepths[];
    /** Масштаб элементов. */
    public short elementScales[];
    /** Текстуры для рисования активных спрайтов. */
    public int[][] projectileSprites;
    /** Активные спрайты. */
    public short activeSprites[][];
    /** Размеры врагов. */
    public byte[][] enemySizes;
    /** Данные о врагах. */
    public short enemyStats[][];
    public long lastHitTimes[];
    /** Состояния врагов. */
    private byte enemyKinds[];
    private int mazeMode;
    private boolean elementsInView;
    /** Матрица для вида оружия. */
    private byte weaponFrameSizes[][];
    /** Кадр анимации оружия. */
    private byte weaponFrame;
    /** Направление анимации оружия. */
    private byte animDirection;
    /** Таблица синусов. */
    public short sinTable[];
    /** Таблица арктангенсов. */
    public short atanTable[];
    
    
    /**
     * Обрабатывает перемещение игрока по полю, а также сбор бонусов.
     * 
     * @return :boolean true/false
     */
    public boolean updatePosition() {
	int forwardStep = 0, strafeStep = 0, sideX = 0, sideY = 0;
	boolean position_changed = false;
	if (strafeKey == 1)
	    strafeStep = moveSpeed;
	else if (strafeKey == -1)
	    strafeStep = -moveSpeed;
	if (moveKey == 1)
	    forwardStep = moveSpeed;
	else if (moveKey == -1)
	    forwardStep = -moveSpeed;
	if (turnKey != 0) {
	    // heading is kept in degrees within 0..359 so that it can index sinTable directly.
	    // turnKey 1 lowers it and any other non-zero value raises it.
	    heading += turnKey == 1 ? -turnSpeed : turnSpeed;
	    if (heading >= 360)
		heading -= 360;
	    else if (heading < 0)
		heading += 360;
	    position_changed = true;
	}
	if (forwardStep == 0 && strafeStep == 0) {
	    // A door the player is standing on, in state 4 or higher, is set back to 1 when the player
	    // makes no move this tick.
	    if (tileTypes[currentTile] == -15
		    && doorStates[cellEntityIds[currentTile]] >= 4)
		doorStates[cellEntityIds[currentTile]] = 1; // close door
	} else {
	    // sinTable holds sines scaled by 4096 and indexed by whole degrees. The rotated step keeps
	    // that scale until the >>12 below. cosAngle is expected to use the same scale.
	    int rotated_x = forwardStep * cosAngle(heading) - strafeStep * sinTable[heading];
	    int rotated_y = strafeStep * cosAngle(heading) + forwardStep * sinTable[heading];
	    // posX is measured from the middle of the map. Adding mapWidth*64 (half the map width in
	    // world units) moves it to a zero-based grid coordinate. For example, with mapWidth 10,
	    // posX 0 becomes 640.
	    int oldX = posX+(mapWidth<<6);
	    // The Y axis is flipped: cameraY grows the opposite way to the row index. A step is
	    // therefore subtracted from y while it is added to x.
	    int oldY = (mapHeight<<6)-cameraY;
	    int newX = oldX+(rotated_x>>12);
	    int newY = oldY-(rotated_y>>12);
	    // The map is a grid of 128-unit cells stored row by row, so x>>7 is the column and y>>7 is
	    // the row. For example, with mapWidth 10 the point (640, 300) is row 2, column 5, which is
	    // cell 25.
	    int target = ((newY)>>7)*mapWidth+((newX)>>7);
	    if(tileTypes[target] == -3){
		// Stepping onto a bonus cell whose element type is 8 calls advanceStage(2) and returns at
		// once, so no movement is applied.
		if(elementTypes[cellEntityIds[target]] == 8) {advanceStage(2); return true;}
		useBonus(cellEntityIds[target]); //Bonus
	    }
	    // A cell blocks movement when its flag is 0 or more, or when it is a door (-15) whose
	    // state is not 2. Negative flags such as -3, -20 and -40 can be walked into.
	    if(tileTypes[target] >=0 || (tileTypes[target]==-15&&doorStates[cellEntityIds[target]]!=2)){
		if((tileTypes[target]==-15)&&(doorStates[cellEntityIds[target]] >= 4))
		    doorStates[cellEntityIds[target]] = 1; // close door
		
		// These are the signed distances that would push the player out of the blocked cell along
		// each axis, keeping a 46-unit gap (radius 45 plus 1) from that cell's edge.
		int cellX =(target%mapWidth)<<7, cellY = (target/mapWidth)<<7, backX = 0, backY = 0;
		if(newX > oldX)
		    backX = -(newX-cellX+45+1);
		else if(oldX >= newX)
		    backX = 128 -(newX-cellX)+45+1;
		if(newY > oldY)
		    backY = -(newY-cellY+45+1);
		else if(oldY >= newY)
		    backY = 128-(newY-cellY)+45+1;
		int absBackX = Math.abs(backX);
		int absBackY = Math.abs(backY);
		
		// The first try shifts only the axis that needs the smaller push. This lets the player
		// slide along a wall instead of stopping.
		if(absBackX > absBackY)
		    newY = newY + backY;
		else
		    newX = newX + backX;
		target = ((newY)>>7)*mapWidth+((newX)>>7);
		// If the first try still lands in a blocking cell, that shift is undone and the other axis
		// is shifted instead.
		if((tileTypes[target] >= 0)|| (tileTypes[target]==-15&&doorStates[cellEntityIds[target]]!=2)){
		    if(absBackX > absBackY){
			newY = newY - backY;
			newX = newX + backX;
		    } else{
			newX = newX - backX;
			newY = newY + backY;
		    }
		    target = ((newY)>>7)*mapWidth+((newX)>>7);
		    // If neither single-axis shift works, both shifts are applied.
		    if((tileTypes[target] >= 0)|| (tileTypes[target]==-15&&doorStates[cellEntityIds[target]]!=2)){
			if(absBackX > absBackY){
			    newY = newY + backY;
			} else{
			    newX = newX + backX;
			}
		    }
		}
		collided = true;
	    }
	    int cell = ((newY)>>7)*mapWidth+((newX)>>7);
	    int leftCell = cell-1;
	    int rightCell = cell+1;
	    int upCell = cell-mapWidth;
	    int downCell = cell+mapWidth;
	    // push-out distances from neighbouring solid cells
	    int pushX = 0;
	    int pushY = 0;
	    // This is the offset inside the current 128-unit cell. Within 45 of an edge, the player's
	    // radius reaches into the neighbouring cell. So 0..45 checks the left or upper neighbour,
	    // 83..127 checks the right or lower one, and 46..82 checks neither.
	    int inCellX = Math.abs(newX)&127,
	    inCellY = Math.abs(newY)&127;
	    if(inCellX<=45){
		if((tileTypes[leftCell]<0)&& (tileTypes[leftCell]!=-15||doorStates[cellEntityIds[leftCell]]==2))
		    sideX = -1;
		else{
		    if((tileTypes[leftCell]==-15)&&(doorStates[cellEntityIds[leftCell]] >= 4))
			doorStates[cellEntityIds[leftCell]] = 1; // close door
		    // The push restores a 46-unit gap. For example, an offset of 30 gives +16, which moves
		    // the player to 46.
		    pushX = 45-inCellX+1;
		    sideX = 1;
		}} else if(inCellX>=(83)){
		    if((tileTypes[rightCell]<0)&& (tileTypes[rightCell]!=-15||doorStates[cellEntityIds[rightCell]]==2))
			sideX = -1;
		    else{
			if((tileTypes[rightCell]==-15)&&(doorStates[cellEntityIds[rightCell]] >= 4))
			    doorStates[cellEntityIds[rightCell]] = 1; // close door
			// For example, an offset of 100 gives -(45-28+1) = -18, which moves the player to 82.
			pushX = -(45-(128-inCellX)+1);
			sideX = 1;
		    }}
	    if(inCellY<=45){
		if((tileTypes[upCell]<0)&& (tileTypes[upCell]!=-15||doorStates[cellEntityIds[upCell]]==2))
		    sideY = -1;
		else{
		    if((tileTypes[upCell]==-15)&&(doorStates[cellEntityIds[upCell]] >= 4))
			doorStates[cellEntityIds[upCell]] = 1; // close door
		    pushY = 45-inCellY+1;
		    sideY = 1;
		}} else if(inCellY>=(83)){
		    if((tileTypes[downCell]<0)&& (tileTypes[downCell]!=-15||doorStates[cellEntityIds[downCell]]==2))
			sideY = -1;
		    else{
			if((tileTypes[downCell]==-15)&&(doorStates[cellEntityIds[downCell]] >= 4))
			    doorStates[cellEntityIds[downCell]] = 1; // close door
			pushY = -(45-(128-inCellY)+1);
			sideY = 1;
		    }}
	    // Both side neighbours are open, but the player is near a corner. If the diagonal cell is
	    // a wall, this step's movement is added again along the axis that moved more. The edge
	    // pushes are then dropped.
	    if(sideX < 0&&sideY < 0){
		int sideCell;
		int corner;
		if(inCellX<=45)
		    sideCell = cell-1;
		else
		    sideCell = cell+1;
		if(inCellY<=45)
		    corner = sideCell-mapWidth;
		else
		    corner = sideCell+mapWidth;
		// diagonal neighbour is a wall
		if(tileTypes[corner]>=0){
		    int slideX;
		    int slideY;
		    if(inCellX<=(45))
			slideX = Math.abs(oldX-newX);
		    else
			slideX = -Math.abs(oldX-newX);
		    if(inCellY<=(45))
			slideY = Math.abs(oldY-newY);
		    else
			slideY = -Math.abs(oldY-newY);
		    if(Math.abs(slideX) < Math.abs(slideY))
			newY += slideY;
		    else
			newX += slideX;
		    pushX = 0;
		    pushY = 0;
		}}
	    if(pushX != 0){
		newX += pushX;
		collided = true;
	    }
	    if(pushY != 0){
		newY += pushY;
		collided = true;
	    }
	    // collided ends up depending only on whether an edge push was applied here. A true value
	    // set after the cell test above is overwritten when no push happens.
	    if(pushY == 0 && pushX == 0)
		collided = false;
	    posX = newX-(mapWidth	<<6);
	    cameraY = ((mapHeight<<6)-newY);
	    currentTile = tileIndex(posX, cameraY);
	    position_changed = true;
	}

	return position_changed;
    }

    
    /**
     * Обновляет положение игрока и анимацию оружия.
     * 
     * @return :boolean true, если что-то изменилось
     */
    public boolean tick() {
	// mazeMode 0 moves with updateMovement, and any other value uses updatePosition.
	boolean moved = mazeMode==0?updateMovement():updatePosition();
	if (moved) {
	    swayIndex++;
	    if (swayIndex == swayHeights.length)
		swayIndex = 0;
	}
	// While a weapon animation runs, the tick always reports a change so that the screen is
	// repainted.
	if (weaponState > 0) {
	    if (weaponState == 1) {
		if (weapon == 0) {
		    if (weaponOffsetY == 0) {
			weaponOffsetX = -16;
			weaponOffsetY = -4;
		    } else {
			frameTick = 0;
			if (weaponOffsetY < 0) {
			    weaponOffsetX += 12;
			    weaponOffsetY += 2;
			}
			if (weaponOffsetY >= 0) {
			    weaponState = 0;
			    weaponOffsetX = 0;
			    weaponOffsetY = 0;
			}
		    }
		} else if (weapon == 2) {
		    if (weaponFrame == 0 &&  animDirection == 0) {
			animDirection = 1;
		    } else if (animDirection != 0) {
			if (animDirection == 1) {
			    // Frames go up 0, 1, 2 and then back down. attackMonsters is called once, when
			    // frame 2 is reached. The angle and offset steps up and down cancel out.
			    weaponFrame++;
			    if (weaponFrame == 2) {
				attackMonsters();
			    } else if (weaponFrame > 2) {
				weaponFrame = 2;
				animDirection = -1;
			    }
			    weaponOffsetX -= 12;
			    weaponOffsetY += 4;
			}
			if (animDirection == -1) {
			    weaponFrame--;
			    if (weaponFrame < 0) {
				// weaponFrame is reset to 0 before it indexes weaponFrameSizes, so the index is never -1.
				animDirection =  0;
				weaponState = 0;
				weaponFrame = 0;
			    }
			    weaponOffsetX += 12;
			    weaponOffsetY -= 4;
			}
			weaponWidth = weaponFrameSizes[weaponFrame][0];
			weaponHeight = weaponFrameSizes[weaponFrame][1];
		    }
		} else if (weapon == 1) {
		    if (animDirection == 0) {
			if (weaponOffsetY == 0) {
			    weaponOffsetY = -8;
			    weaponFrame = 1;
			} else if (weaponOffsetY == -8) {
			    animDirection=1;
			}
		    } else if (animDirection == 1) {
			// With no energy, the weapon is only lowered back to rest instead of pushing out.
			if (energy == 0) {
			    if (weaponOffsetY < 0) {
				weaponOffsetY += 4;
			    }
			    if (weaponOffsetY >= 0) {
				weaponState = 0;
				animDirection =  0;
				weaponOffsetY = 0;
			    }
			} else if (weaponOffsetY < animTarget) {
			    weaponOffsetX += 2;
			    weaponOffsetY += 14;
			    if (weaponOffsetY >= animTarget) {
				animDirection = -1;
				weaponFrame = 0;
			    }
			}
		    } else if (animDirection == -1) {
			if (weaponOffsetY > 0) {
			    weaponOffsetX -= 2;
			    weaponOffsetY -= 14;
			    if (weaponOffsetY <= 0) {
				weaponState = 0;
				animDirection = 0;
				weaponOffsetX = 0;
				weaponOffsetY = 0;
			    }
			}
		    }
		}
	    } else if (weaponState == 2) {
		if (weaponOffsetY < animTarget) {
		    weaponOffsetY += 8;
		    weaponOffsetX += 4;
		    if (weaponOffsetY >= animTarget) {
			weaponState = 3;
			// pendingWeapon holds the weapon plus 1. It is applied once, when lowering reaches
			// animTarget.
			if(pendingWeapon != -1){
			    weapon = (byte) (pendingWeapon-1);
			    pendingWeapon = -1; 
			}
			cycleWeapon(weaponState==3);
		    }
		}
	    } else if (weaponState == 3) {
		if (weaponOffsetY > 0) {
		    weaponOffsetY -= 8;
		    weaponOffsetX -= 4;
		    if (weaponOffsetY <= 0) {
			weaponState = 0;
			weaponOffsetY = 0;
			weaponOffsetX = 0;
		    }
		}
	    }
	    moved = true;
	}
        if (mazeMode == 1 && updateDoors())
            moved = true;
	return moved;
    }

    /**
     * Обрабатывает расчеты входящих значений для вывода на экран изображения
     * спрайтов.
     */
    public void projectSprites() {
	int dx, dy, projectedAngle, depth, x, width, scale;
	int visibleCount = 0, swap;
	byte frameSet;
	int startAngle = heading - 41;
	int endAngle = heading + 41;
	int viewTurn;
	byte coneOverflow = 0;

	// The view window is heading-41 to heading+41 degrees. When it crosses 0, both ends are moved
	// up by 360. For example, heading 10 gives 329..411 with coneOverflow 51.
	if (startAngle < 0) {
	    startAngle += 360;
	    endAngle += 360;
	}
	if (endAngle > 360)
	    coneOverflow = (byte) (endAngle - 360);

	viewTurn = 360 - heading;
	if (viewTurn >= 360)
	    viewTurn -= 360;
	try {

	    for (int i = 0; i < spriteCount; ++i) {

		if (elementTypes[i] != 8
			&& elementTypes[i] != -1) {

		    dx = (elementPositions[0][i] - posX);
		    dy = (elementPositions[1][i] - cameraY);
		    int absDx = Math.abs(dx);
		    int absDy = Math.abs(dy);

		    // Forcing both values to at least 1 avoids dividing by zero. This is needed when a
		    // sprite shares the player's x or y.
		    if (absDx == 0)
			absDx = 1;
		    if (absDy == 0)
			absDy = 1;
		    // The smaller component divided by the larger, scaled by 1024, always falls in
		    // 0..1024. atanTable is indexed by this value and gives a result in 0..45, which is
		    // mirrored to cover 45..90.
		    if (absDx >= absDy) {
			int ratio = ((absDy << 10) / absDx);
			projectedAngle = atanTable[ratio];
		    } else {
			int ratio = ((absDx << 10) / absDy);
			projectedAngle = (90 - atanTable[ratio]);
		    }

		    if (dy < 0) {
			if (dx < 0)
			    projectedAngle = 180 + projectedAngle;
			else
			    projectedAngle = 360 - projectedAngle;
		    } else if (dx < 0)
			projectedAngle = 180 - projectedAngle;

		    // Angles below the wrapped part are lifted by 360 so they can be compared with the
		    // unwrapped window. For example, 20 becomes 380.
		    if (projectedAngle < coneOverflow)
			projectedAngle += 360;

		    int eyeDx = dx + (((-(cosAngle(heading)<<1))
						+ (-41 * sinTable[heading]))
			    >> 12);
		    int eyeDy = dy
			    + (((-(sinTable[heading]<<1)) -
				    (-41 * (cosAngle(heading)))) >>
			    12);
		    // This is the sprite's depth along the view direction. It is used both for depth
		    // sorting and for comparing against clipTable.
		    depth = ((eyeDx * cosAngle(viewTurn)
			    >> 12) - (eyeDy * sinTable[viewTurn] >> 12));
		    elementDepths[i] = (short) depth;					// distance for z-sorting
		    
		    if (projectedAngle >= startAngle && projectedAngle<= endAngle) {
			elementsInView = true;
			// The window's upper angle maps to column 0. The result is clamped to 0..130.
			x = ((endAngle - projectedAngle) << 8) / pixelAngle;
			if (x < 0)
			    x = 0;
			else if (x > 130)
			    x = 130;

			if (tileTypes[elementTiles[i]] == -40) {
			    // Scale 113*100/(depth+50) gives 100 at depth 63. >>1<<1 rounds it down to an even
			    // number.
			    elementScales[i] = (short) (((113 * 100) / (depth+50))>>1<<1);
			    if (elementScales[i] > 100) {
				// Scale above 100 grows at a quarter of the rate. For example, 140 becomes 110.
				elementScales[i] = (short) (100 + ((elementScales[i] - 100) >> 2));
				elementDraw[i][3] = ((100 - elementScales[i]) >> 1) + 21;
			    } else
				elementDraw[i][3] = ((100 - elementScales[i]) >> 1) + 21;
			    width = elementSizes[elementTypes[i]][0]
				    * elementScales[i] / elementSizes[elementTypes[i]][1];
			} else if (tileTypes[elementTiles[i]] == -3) {
			    elementScales[i] = (short) (((113 * 100) / (depth+50))>>1<<1);
			    scale = elementScales[i];
			    elementDraw[i][3] = ((100 - elementScales[i]) >> 1) + 21;
			    
			    if(!(elementTypes[i] < 3) ) {
				elementScales[i] = (short) (elementScales[i] >> 1);
				if(elementTypes[i] < 5 && elementScales[i] > 45)
				    elementScales[i] = 45;
				else if(elementTypes[i]==5 && elementScales[i] > 35)
				    elementScales[i] = 35;
				elementDraw[i][3] += scale-elementScales[i];
			    } else {
				elementScales[i] = (short) (elementScales[i] >> 2);
				elementDraw[i][3] = elementDraw[i][3] + scale - elementScales[i];
			     }
			    width = elementSizes[elementTypes[i]][0]
				    * elementScales[i] / elementSizes[elementTypes[i]][1];
			} else {
			    if (enemyKinds[cellEntityIds[elementTiles[i]]] >= 18) {
				frameSet = (byte) (enemyKinds[cellEntityIds[elementTiles[i]]]-18);
				// Enemies use the absolute depth, and their scale is clamped to 20..100.
				elementScales[i] = (short) (((113 * 100) / (Math.abs(depth)+50)));
				scale = elementScales[i];
				if(scale > 100){
				    elementScales[i] = 100;
				    scale = 100;
				} else if(scale < 20){
				    elementScales[i] = 20;
				    scale = 20;
				}
				elementDraw[i][3] = ((100 - scale) >> 1) + 18;
				switch(frameSet){
				    case 1: elementScales[i] = (short) (2*elementScales[i]/3); break;
				    case 2: elementScales[i] = (short) (elementScales[i]>>1); break;
				    case 3: elementScales[i] = (short) (elementScales[i]/5); break;
				}
				frameSet+=3;
				elementDraw[i][3] += scale-elementScales[i];
			    } else {
				frameSet =  (byte) (enemyKinds[cellEntityIds[elementTiles[i]]] < 2 ? 2 : (enemyKinds[cellEntityIds[elementTiles[i]]] < 10 ? 0 : 1));
				elementScales[i] = (short) (((113 * 100) / (Math.abs(depth)+50)));
				if(elementScales[i] > 100)
				    elementScales[i] = 100;
				else if(elementScales[i] < 20)
				    elementScales[i] = 20;
				elementDraw[i][3] = ((100 - elementScales[i]) >> 1) + 18;
			    }
			    width = enemySizes[frameSet][0]
				    * elementScales[i] / enemySizes[frameSet][1];
			}

			// clipTable has one wall depth for every 2 screen columns, so a column is divided by 2
			// before indexing.
			if(width > 0){
			    int leftColumn =  x - (width / 2);
			    int rightColumn =  x - (width / 2)+width;
			    // visible if at least one edge is in front of the walls
			    if(leftColumn >= 0 && leftColumn <= 130 && clipTable[leftColumn >> 1] > depth
				    || rightColumn >= 0 && rightColumn <= 130 && clipTable[rightColumn >> 1] > depth){
				if(tileTypes[elementTiles[i]] == -20) enemyStats[cellEntityIds[elementTiles[i]]][5] = 1;
				activeIds[visibleCount++] = (short) i;
				elementDraw[i][0] = x;
				elementDraw[i][1] = width;
			    }  
			}
			// For a seen enemy, the change in angle and depth since the last frame picks its
			// sprite kind. Kinds 2..9 and 10..17 are two sets of eight, and (k-2)&7 keeps the
			// position within a set. For example, kind 4 becomes 12.
			if(tileTypes[elementTiles[i]] == -20)
			    if(enemyKinds[cellEntityIds[elementTiles[i]]] < 18)
				if(enemyStats[cellEntityIds[elementTiles[i]]][5] == 1)
				    if(enemyKinds[cellEntityIds[elementTiles[i]]] > 1){
					if(enemyStats[cellEntityIds[elementTiles[i]]][10] > projectedAngle){
					    if((enemyKinds[cellEntityIds[elementTiles[i]]] < 5 
						    || (enemyKinds[cellEntityIds[elementTiles[i]]] > 9 && enemyKinds[cellEntityIds[elementTiles[i]]] < 14))){
						enemyKinds[cellEntityIds[elementTiles[i]]] = (byte) (enemyKinds[cellEntityIds[elementTiles[i]]] < 5 ? 9 : 17);
					    }
					}else if(enemyStats[cellEntityIds[elementTiles[i]]][10] < projectedAngle)
					    if((enemyKinds[cellEntityIds[elementTiles[i]]] > 5 && enemyKinds[cellEntityIds[elementTiles[i]]] < 10 
						    || enemyKinds[cellEntityIds[elementTiles[i]]] > 13)) 
						enemyKinds[cellEntityIds[elementTiles[i]]] = (byte) (enemyKinds[cellEntityIds[elementTiles[i]]] > 13 ? 13 : 5);
					if(enemyStats[cellEntityIds[elementTiles[i]]][11] < depth){
					    if(enemyKinds[cellEntityIds[elementTiles[i]]] < 10){
						enemyKinds[cellEntityIds[elementTiles[i]]] = (byte) (((enemyKinds[cellEntityIds[elementTiles[i]]]-2)&7)+10);	    	    		    
					    }
					}else if(enemyStats[cellEntityIds[elementTiles[i]]][11] > depth){
					    if(enemyKinds[cellEntityIds[elementTiles[i]]] >= 10){
						enemyKinds[cellEntityIds[elementTiles[i]]] = (byte) (((enemyKinds[cellEntityIds[elementTiles[i]]]-2)&7)+2);	    	    		    	
					    }
					}
				    }
		    }
		    // The angle and depth are saved after the comparison above, so the next frame compares
		    // against this one.
		    if(tileTypes[elementTiles[i]] == -20 && enemyKinds[cellEntityIds[elementTiles[i]]] < 18){
			enemyStats[cellEntityIds[elementTiles[i]]][11] = (short) Math.abs(depth);
			enemyStats[cellEntityIds[elementTiles[i]]][10] = (short) projectedAngle;
		    }
		}
	    }

	    // This sorts by depth, farthest first, so nearer sprites are painted over farther ones.
	    // The inner loop stops at the first -1, which marks the end of the visible entries.
	    for (int i = 0; i < activeIds.length - 1; ++i) {
		for (int j = i + 1; j < activeIds.length && activeIds[j] != -1; ++j)
		    if (elementDepths[activeIds[j]] > elementDepths[activeIds[i]]) {
			swap = activeIds[j];
			activeIds[j] = activeIds[i];
			activeIds[i] = (short) swap;
		    }
	    }

	} catch (Exception e) {
	    e.printStackTrace();
	    System.out.println("_elementsType  " + elementTypes);
	}

    }



    /**
     * Обрабатывает вывод на экран спрайтов элементов и врагов.
     * 
     * @param g
     */
    public void paintSprites(Graphics g) {
	short idx = 0;

	for (int i = 0; i < spriteCount; ++i) {
	    // activeIds is filled from index 0 and ends at the first -1.
	    if (activeIds[i] == -1)
		break;
	    idx = activeIds[i];
	    if ((tileTypes[elementTiles[idx]] == -3)
		    || (tileTypes[elementTiles[idx]] == -40)) {
		drawItem(g,idx);
	    } else if (tileTypes[elementTiles[idx]] == -20)
		drawEnemy(g,cellEntityIds[elementTiles[idx]]);
	}

	// Each of the 5 visibleProjectiles slots has its own try, so one failing sprite does not
	// stop the rest from being drawn.
	for (int i = 0; i < 5; ++i) {
		try{
		if(visibleProjectiles[i]==-1 || activeSprites[visibleProjectiles[i]] == null) continue;
		drawProjectile(g,visibleProjectiles[i]);
		}catch (Exception e) {
		e.printStackTrace();
	    }
	}
    }	
    /**
     * Обрабатывает вывод активного спрайта на экран: собирает его изображение
     * по столбцам, пропуская столбцы, закрытые стенами.
     * 
     * @param g
     * @param id :int
     */
    
    public void drawProjectile(Graphics g,int id) {
	try{
	int sourceSize = 10, sourceX = 0, sourceStep = 0, column = 0;
	int pixels[];
	int relativeColumn;
	int width = activeSprites[id][11];
	
	int pixelCount = activeSprites[id][11] * activeSprites[id][10];
	int halfWidth = activeSprites[id][11] >> 1;
	pixels = new int[pixelCount];
	// This is an 8-bit fixed-point step that stretches 10 texture columns across the sprite width.
	// For example, width 20 gives a step of 128, so each texture column is drawn twice.
	sourceStep =(sourceSize<<8)/width;
	// The animation frame cycles 0, 1, 2.
	activeSprites[id][15] = (short)(++activeSprites[id][15]%3);
	for (relativeColumn = -halfWidth; relativeColumn < width-halfWidth; relativeColumn+=1) {
	    // Off-screen columns do not advance column, so the buffer starts at the first visible
	    // column. This matches the clamp to 0 before drawing.
	    if (activeSprites[id][14]+relativeColumn >= 0 && activeSprites[id][14]+relativeColumn <= 131) {
		// Columns behind a nearer wall are skipped but still take space in the buffer. They stay 0
		// there, which drawRGB draws as transparent because processAlpha is true.
		if((activeSprites[id][12]) < clipTable[((activeSprites[id][14]+relativeColumn)>>1)]){
		    drawShadedTile(column, 0, sourceX >> 8, activeSprites[id][10],activeSprites[id][15],projectileSprites, sourceSize, sourceSize, pixels, -16777216, activeSprites[id][11],-1);
		}
	    } else
		column--;
	    sourceX += sourceStep;
	    column++;
	}
	column=activeSprites[id][14]-halfWidth;
	if(column < 0)
	    column = 0;
	// activeSprites[id][11] is both the width and the scan length, and [10] is the row count.
	g.drawRGB(pixels, 0, activeSprites[id][11], column, activeSprites[id][13]+20, activeSprites[id][11], activeSprites[id][10], true);
	}catch (Exception e) {
		System.out.println("draw stone");
	}
    }
    
}
