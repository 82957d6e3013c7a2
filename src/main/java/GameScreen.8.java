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
    private short delay;
    /** Текущий тип действия оружия. */
    private byte action;
    /** Отложенный тип действия (-1, если его нет). */
    private byte pendingState;
    private short energy;
    /** Смещение оружия по оси Y. */
    private short offsetY;
    /** Смещение оружия по оси X. */
    private short angle;
    private long lastActionTime;
    /** Предельное смещение при анимации оружия. */
    private int animTarget;
    /** Состояние анимации оружия. */
    private byte actionState;
    public int height;
    private byte bottomMargin;
    /** Клетка карты, в которой стоит игрок. */
    private short currentTile = 0;
    /** Счетчики для анимации. */
    public int counter;
    public int extraBottom;
    /** Движение вбок. */
    private byte leftInput;
    /** Поворот. */
    private byte dirState;
    /** Движение вперед/назад. */
    private byte forwardInput;
    private int frameTick;
    /** Скорость поворота. */
    private int endTime;
    /** Скорость движения. */
    private int moveSpeed;
    /** Игрок упирается в препятствие. */
    private boolean collided = false;
    /** Ширина поля карты. */
    public int mapWidth;
    /** Высота поля карты. */
    public int mapHeight;
    /** Данные о клетках поля. */
    public int[] tileFlags;
    /** Длительности кадров анимации движения. */
    public short[] frameDurations;
    /** Глубина стен по столбцам экрана. */
    public short[] clipTable;
    /** Таблица дверей. */
    public byte[] doorStates;
    public byte[] cellFlags;
    /** Количество элементов карты. */
    public byte spriteCount;
    /** Размеры элементов и бонусов. */
    public byte[][] elementSizes;
    /** Типы элементов. */
    public byte actionQueue[];
    /** Клетки карты, в которых стоят элементы. */
    public short actorTiles[];
    /** Индексы видимых элементов, отсортированные по глубине. */
    public short activeIds[];
    /** Индексы активных спрайтов. */
    public short pathQueue[];
    /** Координаты элементов. */
    public short actorPositions[][];
    /** Данные для рисования элементов. */
    public int[][] actorData;
    private int[][][] frames;
    /** Номер элемента для каждой клетки карты. */
    public byte cellTextureIds[];
    public int cursor;
    /** Расстояния до элементов для сортировки по глубине. */
    public short actorHealth[];
    /** Масштаб элементов. */
    public short actorSpeed[];
    /** Текстуры для рисования активных спрайтов. */
    public int[][] tileTextures;
    /** Активные спрайты. */
    public short activeSprites[][];
    /** Размеры врагов. */
    public byte[][] enemySizes;
    /** Данные о врагах. */
    public short attackTable[][];
    public long lastHitTimes[];
    /** Состояния врагов. */
    private byte elementKind[];
    private int gameMode2;
    private boolean dirty2;
    /** Матрица для вида оружия. */
    private byte animFrames[][];
    /** Кадр анимации оружия. */
    private byte animFrame;
    /** Направление анимации оружия. */
    private byte ammoMode;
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
	int move_x = 0, move_y = 0, cell_target_0_1 = 0, cell_target_0_2 = 0;
	boolean position_changed = false;
	if (forwardInput == 1)
	    move_y = moveSpeed;
	else if (forwardInput == -1)
	    move_y = -moveSpeed;
	if (leftInput == 1)
	    move_x = moveSpeed;
	else if (leftInput == -1)
	    move_x = -moveSpeed;
	if (dirState != 0) {
	    // heading is kept in degrees within 0..359 so that it can index sinTable directly.
	    // dirState 1 lowers it and any other non-zero value raises it.
	    heading += dirState == 1 ? -endTime : endTime;
	    if (heading >= 360)
		heading -= 360;
	    else if (heading < 0)
		heading += 360;
	    position_changed = true;
	}
	if (move_x == 0 && move_y == 0) {
	    // A door the player is standing on, in state 4 or higher, is set back to 1 when the player
	    // makes no move this tick.
	    if (tileFlags[currentTile] == -15
		    && doorStates[cellTextureIds[currentTile]] >= 4)
		doorStates[cellTextureIds[currentTile]] = 1; // close door
	} else {
	    // sinTable holds sines scaled by 4096 and indexed by whole degrees. The rotated step keeps
	    // that scale until the >>12 below. cosAngle is expected to use the same scale.
	    int rotated_x = move_x * cosAngle(heading) - move_y * sinTable[heading];
	    int rotated_y = move_y * cosAngle(heading) + move_x * sinTable[heading];
	    // posX is measured from the middle of the map. Adding mapWidth*64 (half the map width in
	    // world units) moves it to a zero-based grid coordinate. For example, with mapWidth 10,
	    // posX 0 becomes 640.
	    int current_cell_x = posX+(mapWidth<<6);
	    // The Y axis is flipped: cameraY grows the opposite way to the row index. A step is
	    // therefore subtracted from y while it is added to x.
	    int current_cell_y = (mapHeight<<6)-cameraY;
	    int new_x_cell = current_cell_x+(rotated_x>>12);
	    int new_y_cell = current_cell_y-(rotated_y>>12);
	    // The map is a grid of 128-unit cells stored row by row, so x>>7 is the column and y>>7 is
	    // the row. For example, with mapWidth 10 the point (640, 300) is row 2, column 5, which is
	    // cell 25.
	    int cell = ((new_y_cell)>>7)*mapWidth+((new_x_cell)>>7);
	    if(tileFlags[cell] == -3){
		// Stepping onto a bonus cell whose element type is 8 calls advanceStage(2) and returns at
		// once, so no movement is applied.
		if(actionQueue[cellTextureIds[cell]] == 8) {advanceStage(2); return true;}
		useBonus(cellTextureIds[cell]); //Bonus
	    }
	    // A cell blocks movement when its flag is 0 or more, or when it is a door (-15) whose
	    // state is not 2. Negative flags such as -3, -20 and -40 can be walked into.
	    if(tileFlags[cell] >=0 || (tileFlags[cell]==-15&&doorStates[cellTextureIds[cell]]!=2)){
		if((tileFlags[cell]==-15)&&(doorStates[cellTextureIds[cell]] >= 4))
		    doorStates[cellTextureIds[cell]] = 1; // close door
		
		// These are the signed distances that would push the player out of the blocked cell along
		// each axis, keeping a 46-unit gap (radius 45 plus 1) from that cell's edge.
		int cell_center_x =(cell%mapWidth)<<7, cell_center_y = (cell/mapWidth)<<7, pos_x = 0, pos_y = 0;
		if(new_x_cell > current_cell_x)
		    pos_x = -(new_x_cell-cell_center_x+45+1);
		else if(current_cell_x >= new_x_cell)
		    pos_x = 128 -(new_x_cell-cell_center_x)+45+1;
		if(new_y_cell > current_cell_y)
		    pos_y = -(new_y_cell-cell_center_y+45+1);
		else if(current_cell_y >= new_y_cell)
		    pos_y = 128-(new_y_cell-cell_center_y)+45+1;
		int diff_x = Math.abs(pos_x);
		int diff_y = Math.abs(pos_y);
		
		// The first try shifts only the axis that needs the smaller push. This lets the player
		// slide along a wall instead of stopping.
		if(diff_x > diff_y)
		    new_y_cell = new_y_cell + pos_y;
		else
		    new_x_cell = new_x_cell + pos_x;
		cell = ((new_y_cell)>>7)*mapWidth+((new_x_cell)>>7);
		// If the first try still lands in a blocking cell, that shift is undone and the other axis
		// is shifted instead.
		if((tileFlags[cell] >= 0)|| (tileFlags[cell]==-15&&doorStates[cellTextureIds[cell]]!=2)){
		    if(diff_x > diff_y){
			new_y_cell = new_y_cell - pos_y;
			new_x_cell = new_x_cell + pos_x;
		    } else{
			new_x_cell = new_x_cell - pos_x;
			new_y_cell = new_y_cell + pos_y;
		    }
		    cell = ((new_y_cell)>>7)*mapWidth+((new_x_cell)>>7);
		    // If neither single-axis shift works, both shifts are applied.
		    if((tileFlags[cell] >= 0)|| (tileFlags[cell]==-15&&doorStates[cellTextureIds[cell]]!=2)){
			if(diff_x > diff_y){
			    new_y_cell = new_y_cell + pos_y;
			} else{
			    new_x_cell = new_x_cell + pos_x;
			}
		    }
		}
		collided = true;
	    }
	    int cell_target_0 = ((new_y_cell)>>7)*mapWidth+((new_x_cell)>>7);
	    int cell_target_1 = cell_target_0-1;
	    int cell_target_2 = cell_target_0+1;
	    int cell_target_3 = cell_target_0-mapWidth;
	    int cell_target_4 = cell_target_0+mapWidth;
	    // push-out distances from neighbouring solid cells
	    int offset_x = 0;
	    int offset_y = 0;
	    // This is the offset inside the current 128-unit cell. Within 45 of an edge, the player's
	    // radius reaches into the neighbouring cell. So 0..45 checks the left or upper neighbour,
	    // 83..127 checks the right or lower one, and 46..82 checks neither.
	    int add_new_x_cell = Math.abs(new_x_cell)&127,
	    add_new_y_cell = Math.abs(new_y_cell)&127;
	    if(add_new_x_cell<=45){
		if((tileFlags[cell_target_1]<0)&& (tileFlags[cell_target_1]!=-15||doorStates[cellTextureIds[cell_target_1]]==2))
		    cell_target_0_1 = -1;
		else{
		    if((tileFlags[cell_target_1]==-15)&&(doorStates[cellTextureIds[cell_target_1]] >= 4))
			doorStates[cellTextureIds[cell_target_1]] = 1; // close door
		    // The push restores a 46-unit gap. For example, an offset of 30 gives +16, which moves
		    // the player to 46.
		    offset_x = 45-add_new_x_cell+1;
		    cell_target_0_1 = 1;
		}} else if(add_new_x_cell>=(83)){
		    if((tileFlags[cell_target_2]<0)&& (tileFlags[cell_target_2]!=-15||doorStates[cellTextureIds[cell_target_2]]==2))
			cell_target_0_1 = -1;
		    else{
			if((tileFlags[cell_target_2]==-15)&&(doorStates[cellTextureIds[cell_target_2]] >= 4))
			    doorStates[cellTextureIds[cell_target_2]] = 1; // close door
			// For example, an offset of 100 gives -(45-28+1) = -18, which moves the player to 82.
			offset_x = -(45-(128-add_new_x_cell)+1);
			cell_target_0_1 = 1;
		    }}
	    if(add_new_y_cell<=45){
		if((tileFlags[cell_target_3]<0)&& (tileFlags[cell_target_3]!=-15||doorStates[cellTextureIds[cell_target_3]]==2))
		    cell_target_0_2 = -1;
		else{
		    if((tileFlags[cell_target_3]==-15)&&(doorStates[cellTextureIds[cell_target_3]] >= 4))
			doorStates[cellTextureIds[cell_target_3]] = 1; // close door
		    offset_y = 45-add_new_y_cell+1;
		    cell_target_0_2 = 1;
		}} else if(add_new_y_cell>=(83)){
		    if((tileFlags[cell_target_4]<0)&& (tileFlags[cell_target_4]!=-15||doorStates[cellTextureIds[cell_target_4]]==2))
			cell_target_0_2 = -1;
		    else{
			if((tileFlags[cell_target_4]==-15)&&(doorStates[cellTextureIds[cell_target_4]] >= 4))
			    doorStates[cellTextureIds[cell_target_4]] = 1; // close door
			offset_y = -(45-(128-add_new_y_cell)+1);
			cell_target_0_2 = 1;
		    }}
	    // Both side neighbours are open, but the player is near a corner. If the diagonal cell is
	    // a wall, this step's movement is added again along the axis that moved more. The edge
	    // pushes are then dropped.
	    if(cell_target_0_1 < 0&&cell_target_0_2 < 0){
		int cell_target_5;
		int diff_8;
		if(add_new_x_cell<=45)
		    cell_target_5 = cell_target_0-1;
		else
		    cell_target_5 = cell_target_0+1;
		if(add_new_y_cell<=45)
		    diff_8 = cell_target_5-mapWidth;
		else
		    diff_8 = cell_target_5+mapWidth;
		// diagonal neighbour is a wall
		if(tileFlags[diff_8]>=0){
		    int diff_6;
		    int diff_7;
		    if(add_new_x_cell<=(45))
			diff_6 = Math.abs(current_cell_x-new_x_cell);
		    else
			diff_6 = -Math.abs(current_cell_x-new_x_cell);
		    if(add_new_y_cell<=(45))
			diff_7 = Math.abs(current_cell_y-new_y_cell);
		    else
			diff_7 = -Math.abs(current_cell_y-new_y_cell);
		    if(Math.abs(diff_6) < Math.abs(diff_7))
			new_y_cell += diff_7;
		    else
			new_x_cell += diff_6;
		    offset_x = 0;
		    offset_y = 0;
		}}
	    if(offset_x != 0){
		new_x_cell += offset_x;
		collided = true;
	    }
	    if(offset_y != 0){
		new_y_cell += offset_y;
		collided = true;
	    }
	    // collided ends up depending only on whether an edge push was applied here. A true value
	    // set after the cell test above is overwritten when no push happens.
	    if(offset_y == 0 && offset_x == 0)
		collided = false;
	    posX = new_x_cell-(mapWidth	<<6);
	    cameraY = ((mapHeight<<6)-new_y_cell);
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
	// gameMode2 0 moves with updateMovement, and any other value uses updatePosition.
	boolean moved = gameMode2==0?updateMovement():updatePosition();
	if (moved) {
	    delay++;
	    if (delay == frameDurations.length)
		delay = 0;
	}
	// While a weapon animation runs, the tick always reports a change so that the screen is
	// repainted.
	if (actionState > 0) {
	    if (actionState == 1) {
		if (action == 0) {
		    if (offsetY == 0) {
			angle = -16;
			offsetY = -4;
		    } else {
			frameTick = 0;
			if (offsetY < 0) {
			    angle += 12;
			    offsetY += 2;
			}
			if (offsetY >= 0) {
			    actionState = 0;
			    angle = 0;
			    offsetY = 0;
			}
		    }
		} else if (action == 2) {
		    if (animFrame == 0 &&  ammoMode == 0) {
			ammoMode = 1;
		    } else if (ammoMode != 0) {
			if (ammoMode == 1) {
			    // Frames go up 0, 1, 2 and then back down. checkCollisions is called once, when
			    // frame 2 is reached. The angle and offset steps up and down cancel out.
			    animFrame++;
			    if (animFrame == 2) {
				checkCollisions();
			    } else if (animFrame > 2) {
				animFrame = 2;
				ammoMode = -1;
			    }
			    angle -= 12;
			    offsetY += 4;
			}
			if (ammoMode == -1) {
			    animFrame--;
			    if (animFrame < 0) {
				// animFrame is reset to 0 before it indexes animFrames, so the index is never -1.
				ammoMode =  0;
				actionState = 0;
				animFrame = 0;
			    }
			    angle += 12;
			    offsetY -= 4;
			}
			counter = animFrames[animFrame][0];
			extraBottom = animFrames[animFrame][1];
		    }
		} else if (action == 1) {
		    if (ammoMode == 0) {
			if (offsetY == 0) {
			    offsetY = -8;
			    animFrame = 1;
			} else if (offsetY == -8) {
			    ammoMode=1;
			}
		    } else if (ammoMode == 1) {
			// With no energy, the weapon is only lowered back to rest instead of pushing out.
			if (energy == 0) {
			    if (offsetY < 0) {
				offsetY += 4;
			    }
			    if (offsetY >= 0) {
				actionState = 0;
				ammoMode =  0;
				offsetY = 0;
			    }
			} else if (offsetY < animTarget) {
			    angle += 2;
			    offsetY += 14;
			    if (offsetY >= animTarget) {
				ammoMode = -1;
				animFrame = 0;
			    }
			}
		    } else if (ammoMode == -1) {
			if (offsetY > 0) {
			    angle -= 2;
			    offsetY -= 14;
			    if (offsetY <= 0) {
				actionState = 0;
				ammoMode = 0;
				angle = 0;
				offsetY = 0;
			    }
			}
		    }
		}
	    } else if (actionState == 2) {
		if (offsetY < animTarget) {
		    offsetY += 8;
		    angle += 4;
		    if (offsetY >= animTarget) {
			actionState = 3;
			// pendingState holds the action plus 1. It is applied once, when lowering reaches
			// animTarget.
			if(pendingState != -1){
			    action = (byte) (pendingState-1);
			    pendingState = -1; 
			}
			advanceState(actionState==3);
		    }
		}
	    } else if (actionState == 3) {
		if (offsetY > 0) {
		    offsetY -= 8;
		    angle -= 4;
		    if (offsetY <= 0) {
			actionState = 0;
			offsetY = 0;
			angle = 0;
		    }
		}
	    }
	    moved = true;
	}
        if (gameMode2 == 1 && updateTileStates())
            moved = true;
	return moved;
    }

    /**
     * Обрабатывает расчеты входящих значений для вывода на экран изображения
     * спрайтов.
     */
    public void projectSprites() {
	int obj_x, obj_y, projectedAngle, new_current_elem_type, x, width, scale;
	int new_elem = 0, new_elem_z;
	byte type;
	int headAngle = heading - 41;
	int rotatedWidth = heading + 41;
	int half_screen_big_triangle = 41;
	int half_screen_small_triangle = 0;
	int main_angle = heading;
	int viewAngle;
	byte angleOffset_circle = 0;

	// The view window is heading-41 to heading+41 degrees. When it crosses 0, both ends are moved
	// up by 360. For example, heading 10 gives 329..411 with angleOffset_circle 51.
	if (headAngle < 0) {
	    headAngle += 360;
	    rotatedWidth += 360;
	}
	if (rotatedWidth > 360)
	    angleOffset_circle = (byte) (rotatedWidth - 360);

	viewAngle = 360 - main_angle;
	if (viewAngle >= 360)
	    viewAngle -= 360;
	try {

	    for (int main = 0; main < spriteCount; ++main) {

		if (actionQueue[main] != 8
			&& actionQueue[main] != -1) {

		    obj_x = (actorPositions[0][main] - posX);
		    obj_y = (actorPositions[1][main] - cameraY);
		    int xx = Math.abs(obj_x);
		    int yy = Math.abs(obj_y);

		    // Forcing both values to at least 1 avoids dividing by zero. This is needed when a
		    // sprite shares the player's x or y.
		    if (xx == 0)
			xx = 1;
		    if (yy == 0)
			yy = 1;
		    // The smaller component divided by the larger, scaled by 1024, always falls in
		    // 0..1024. atanTable is indexed by this value and gives a result in 0..45, which is
		    // mirrored to cover 45..90.
		    if (xx >= yy) {
			int x_y = ((yy << 10) / xx);
			projectedAngle = atanTable[x_y];
		    } else {
			int x_y = ((xx << 10) / yy);
			projectedAngle = (90 - atanTable[x_y]);
		    }

		    if (obj_y < 0) {
			if (obj_x < 0)
			    projectedAngle = 180 + projectedAngle;
			else
			    projectedAngle = 360 - projectedAngle;
		    } else if (obj_x < 0)
			projectedAngle = 180 - projectedAngle;

		    // Angles below the wrapped part are lifted by 360 so they can be compared with the
		    // unwrapped window. For example, 20 becomes 380.
		    if (projectedAngle < angleOffset_circle)
			projectedAngle += 360;

		    int obj_rotated_x = obj_x + (((-(cosAngle(main_angle)<<1))
						+ ((half_screen_small_triangle - half_screen_big_triangle) * sinTable[main_angle]))
			    >> 12);
		    int obj_rotated_y = obj_y
			    + (((-(sinTable[main_angle]<<1)) -
				    ((half_screen_small_triangle - half_screen_big_triangle) * (cosAngle(main_angle)))) >>
			    12);
		    // This is the sprite's depth along the view direction. It is used both for depth
		    // sorting and for comparing against clipTable.
		    new_current_elem_type = ((obj_rotated_x * cosAngle(viewAngle)
			    >> 12) - (obj_rotated_y * sinTable[viewAngle] >> 12));
		    actorHealth[main] = (short) new_current_elem_type;					// distance for z-sorting
		    
		    if (projectedAngle >= headAngle && projectedAngle<= rotatedWidth) {
			dirty2 = true;
			// The window's upper angle maps to column 0. The result is clamped to 0..130.
			x = ((rotatedWidth - projectedAngle) << 8) / cursor;
			if (x < 0)
			    x = 0;
			else if (x > 130)
			    x = 130;

			if (tileFlags[actorTiles[main]] == -40) {
			    // Scale 113*100/(depth+50) gives 100 at depth 63. >>1<<1 rounds it down to an even
			    // number.
			    actorSpeed[main] = (short) (((113 * 100) / (new_current_elem_type+50))>>1<<1);
			    if (actorSpeed[main] > 100) {
				// Scale above 100 grows at a quarter of the rate. For example, 140 becomes 110.
				actorSpeed[main] = (short) (100 + ((actorSpeed[main] - 100) >> 2));
				actorData[main][3] = ((100 - actorSpeed[main]) >> 1) + 21;
			    } else
				actorData[main][3] = ((100 - actorSpeed[main]) >> 1) + 21;
			    width = elementSizes[actionQueue[main]][0]
				    * actorSpeed[main] / elementSizes[actionQueue[main]][1];
			} else if (tileFlags[actorTiles[main]] == -3) {
			    actorSpeed[main] = (short) (((113 * 100) / (new_current_elem_type+50))>>1<<1);
			    scale = actorSpeed[main];
			    actorData[main][3] = ((100 - actorSpeed[main]) >> 1) + 21;
			    
			    if(!(actionQueue[main] < 3) ) {
				actorSpeed[main] = (short) (actorSpeed[main] >> 1);
				if(actionQueue[main] < 5 && actorSpeed[main] > 45)
				    actorSpeed[main] = 45;
				else if(actionQueue[main]==5 && actorSpeed[main] > 35)
				    actorSpeed[main] = 35;
				actorData[main][3] += scale-actorSpeed[main];
			    } else {
				actorSpeed[main] = (short) (actorSpeed[main] >> 2);
				actorData[main][3] = actorData[main][3] + scale - actorSpeed[main];
			     }
			    width = elementSizes[actionQueue[main]][0]
				    * actorSpeed[main] / elementSizes[actionQueue[main]][1];
			} else {
			    if (elementKind[cellTextureIds[actorTiles[main]]] >= 18) {
				type = (byte) (elementKind[cellTextureIds[actorTiles[main]]]-18);
				// Enemies use the absolute depth, and their scale is clamped to 20..100.
				actorSpeed[main] = (short) (((113 * 100) / (Math.abs(new_current_elem_type)+50)));
				scale = actorSpeed[main];
				if(scale > 100){
				    actorSpeed[main] = 100;
				    scale = 100;
				} else if(scale < 20){
				    actorSpeed[main] = 20;
				    scale = 20;
				}
				actorData[main][3] = ((100 - scale) >> 1) + 18;
				switch(type){
				    case 1: actorSpeed[main] = (short) (2*actorSpeed[main]/3); break;
				    case 2: actorSpeed[main] = (short) (actorSpeed[main]>>1); break;
				    case 3: actorSpeed[main] = (short) (actorSpeed[main]/5); break;
				}
				type+=3;
				actorData[main][3] += scale-actorSpeed[main];
			    } else {
				type =  (byte) (elementKind[cellTextureIds[actorTiles[main]]] < 2 ? 2 : (elementKind[cellTextureIds[actorTiles[main]]] < 10 ? 0 : 1));
				actorSpeed[main] = (short) (((113 * 100) / (Math.abs(new_current_elem_type)+50)));
				if(actorSpeed[main] > 100)
				    actorSpeed[main] = 100;
				else if(actorSpeed[main] < 20)
				    actorSpeed[main] = 20;
				actorData[main][3] = ((100 - actorSpeed[main]) >> 1) + 18;
			    }
			    width = enemySizes[type][0]
				    * actorSpeed[main] / enemySizes[type][1];
			}

			// clipTable has one wall depth for every 2 screen columns, so a column is divided by 2
			// before indexing.
			if(width > 0){
			    int xs =  x - (width / 2);
			    int xs_end =  x - (width / 2)+width;
			    // visible if at least one edge is in front of the walls
			    if(xs >= 0 && xs <= 130 && clipTable[xs >> 1] > new_current_elem_type
				    || xs_end >= 0 && xs_end <= 130 && clipTable[xs_end >> 1] > new_current_elem_type){
				if(tileFlags[actorTiles[main]] == -20) attackTable[cellTextureIds[actorTiles[main]]][5] = 1;
				activeIds[new_elem++] = (short) main;
				actorData[main][0] = x;
				actorData[main][1] = width;
			    }  
			}
			// For a seen enemy, the change in angle and depth since the last frame picks its
			// sprite kind. Kinds 2..9 and 10..17 are two sets of eight, and (k-2)&7 keeps the
			// position within a set. For example, kind 4 becomes 12.
			if(tileFlags[actorTiles[main]] == -20)
			    if(elementKind[cellTextureIds[actorTiles[main]]] < 18)
				if(attackTable[cellTextureIds[actorTiles[main]]][5] == 1)
				    if(elementKind[cellTextureIds[actorTiles[main]]] > 1){
					if(attackTable[cellTextureIds[actorTiles[main]]][10] > projectedAngle){
					    if((elementKind[cellTextureIds[actorTiles[main]]] < 5 
						    || (elementKind[cellTextureIds[actorTiles[main]]] > 9 && elementKind[cellTextureIds[actorTiles[main]]] < 14))){
						elementKind[cellTextureIds[actorTiles[main]]] = (byte) (elementKind[cellTextureIds[actorTiles[main]]] < 5 ? 9 : 17);
					    }
					}else if(attackTable[cellTextureIds[actorTiles[main]]][10] < projectedAngle)
					    if((elementKind[cellTextureIds[actorTiles[main]]] > 5 && elementKind[cellTextureIds[actorTiles[main]]] < 10 
						    || elementKind[cellTextureIds[actorTiles[main]]] > 13)) 
						elementKind[cellTextureIds[actorTiles[main]]] = (byte) (elementKind[cellTextureIds[actorTiles[main]]] > 13 ? 13 : 5);
					if(attackTable[cellTextureIds[actorTiles[main]]][11] < new_current_elem_type){
					    if(elementKind[cellTextureIds[actorTiles[main]]] < 10){
						elementKind[cellTextureIds[actorTiles[main]]] = (byte) (((elementKind[cellTextureIds[actorTiles[main]]]-2)&7)+10);	    	    		    
					    }
					}else if(attackTable[cellTextureIds[actorTiles[main]]][11] > new_current_elem_type){
					    if(elementKind[cellTextureIds[actorTiles[main]]] >= 10){
						elementKind[cellTextureIds[actorTiles[main]]] = (byte) (((elementKind[cellTextureIds[actorTiles[main]]]-2)&7)+2);	    	    		    	
					    }
					}
				    }
		    }
		    // The angle and depth are saved after the comparison above, so the next frame compares
		    // against this one.
		    if(tileFlags[actorTiles[main]] == -20 && elementKind[cellTextureIds[actorTiles[main]]] < 18){
			attackTable[cellTextureIds[actorTiles[main]]][11] = (short) Math.abs(new_current_elem_type);
			attackTable[cellTextureIds[actorTiles[main]]][10] = (short) projectedAngle;
		    }
		}
	    }

	    // This sorts by depth, farthest first, so nearer sprites are painted over farther ones.
	    // The inner loop stops at the first -1, which marks the end of the visible entries.
	    for (int main = 0; main < activeIds.length - 1; ++main) {
		for (int sub = main + 1; sub < activeIds.length && activeIds[sub] != -1; ++sub)
		    if (actorHealth[activeIds[sub]] > actorHealth[activeIds[main]]) {
			new_elem_z = activeIds[sub];
			activeIds[sub] = activeIds[main];
			activeIds[main] = (short) new_elem_z;
		    }
	    }

	} catch (Exception e) {
	    e.printStackTrace();
	    System.out.println("_elementsType  " + actionQueue);
	}

    }



    /**
     * Обрабатывает вывод на экран спрайтов элементов и врагов.
     * 
     * @param g
     */
    public void paintSprites(Graphics g) {
	short idx = 0;
	int obstcaleCase1 = -3, obstcaleCase2 = -40;

	for (int count_sprites = 0; count_sprites < spriteCount; ++count_sprites) {
	    // activeIds is filled from index 0 and ends at the first -1.
	    if (activeIds[count_sprites] == -1)
		break;
	    idx = activeIds[count_sprites];
	    if ((tileFlags[actorTiles[idx]] == obstcaleCase1)
		    || (tileFlags[actorTiles[idx]] == obstcaleCase2)) {
		drawElement(g,idx);
	    } else if (tileFlags[actorTiles[idx]] == -20)
		drawSprite(g,cellTextureIds[actorTiles[idx]]);
	}

	// Each of the 5 pathQueue slots is painted inside its own try, so one failing sprite does not
	// stop the rest from being drawn.
	for (int count_sprites = 0; count_sprites < 5; ++count_sprites) {
		try{
		if(pathQueue[count_sprites]==-1 || activeSprites[pathQueue[count_sprites]] == null) continue;
		paintSprite(g,pathQueue[count_sprites]);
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
    
    public void paintSprite(Graphics g,int id) {
	try{
	int verty_col = 10, verty_src = 0, verty_col_k = 0, horiz_col = 0;
	int offsetElem = 0, elemShtamp[] = null;
	int rowOffset;
	int height = activeSprites[id][11];
	
	int sizeElemShtamp = activeSprites[id][11] * activeSprites[id][10];
	int scale = activeSprites[id][11] >> 1;
	int bCol = -16777216; //background color
	elemShtamp = new int[sizeElemShtamp];
	// This is an 8-bit fixed-point step that stretches 10 texture columns across the sprite width.
	// For example, width 20 gives a step of 128, so each texture column is drawn twice.
	verty_col_k =(verty_col<<8)/height;
	// The animation frame cycles 0, 1, 2.
	activeSprites[id][15] = (short)(++activeSprites[id][15]%3);
	for (rowOffset = -scale; rowOffset < height-scale; rowOffset+=1) {
	    // Off-screen columns do not advance horiz_col, so the buffer starts at the first visible
	    // column. This matches the clamp to 0 before drawing.
	    if (activeSprites[id][14]+rowOffset >= 0 && activeSprites[id][14]+rowOffset <= 131) {
		// Columns behind a nearer wall are skipped but still take space in the buffer. They stay 0
		// there, which drawRGB draws as transparent because processAlpha is true.
		if((activeSprites[id][12]) < clipTable[((activeSprites[id][14]+rowOffset)>>1)]){
		    drawShadedTile(horiz_col, 0, verty_src >> 8, activeSprites[id][10],activeSprites[id][15],tileTextures, verty_col, verty_col, elemShtamp, bCol, activeSprites[id][11],-1);
		}
	    } else
		horiz_col--;
	    verty_src += verty_col_k;
	    horiz_col++;
	}
	horiz_col=activeSprites[id][14]-scale;
	if(horiz_col < 0)
	    horiz_col = 0;
	// activeSprites[id][11] is both the width and the scan length, and [10] is the row count.
	g.drawRGB(elemShtamp, offsetElem, activeSprites[id][11], horiz_col, activeSprites[id][13]+20, activeSprites[id][11], activeSprites[id][10], true);
	elemShtamp = null;
	}catch (Exception e) {
		System.out.println("draw stone");
	}
    }
    
}
