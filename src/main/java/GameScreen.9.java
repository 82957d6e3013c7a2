import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {
	
	public int projectionDistance = 176;			//расстояние до плоскости проекции
	
	
	public Sprite sprites[];
	public Sprite enemies[];
	
	
	private int heading = 0;			//угол обзора
	private int canvasWidth;
	
	private int horizon;		//линия горизонта

	private int screenHeight;
	private int posX = 0;											//текущая позиция игрока
	private int cameraY = 0;		
	
	
	private byte bottomMargin;
	public int extraBottom = 0;
	private byte strafeKey;
	
	//размеры мира
	public int mapWidth;		
	public int mapHeight;		
	
	public int tileTypes[];		//карта: номера текстур сторон клетки по байту на сторону, -15 - дверь
	public int[][] wallTextures;			//пиксели текстур стен
	public short[] columnHeight;		//массив высот столбцов
	public short[] clipTable;			//массив для хранения расстояния от камеры до стены в столбце
	public short[] columnTexX;			//массив координат столбцов в текстуре
	public byte[] columnTextureIds;		//массив индексов текстур столбцов
	
	public byte[] doorOffsets;			//для анимации открытия дверей
	public byte[] doorTextures;		//индексы текстур дверей
	
	
	//размеры текстур спрайтов (0 - ширина, 1 - высота)
	public byte elementSizes[][];
	
	
	//отрисовка спрайта
	public byte elementTypes[];			//кадр спрайта (от 6 и выше - анимированный)
	
	public short elementTiles[];			//массив координат тайлов спрайтов
	
	public int elementDraw[][];			//данные спрайта (0 - экранная координата центра по x, 1 - ширина на экране, 3 - экранная координата по y)
	
	private int[][][] decorationFrames;
	private byte decorationSteps[];
	private byte frameIndices[];
	private byte altFrameIndices[];
	public byte cellEntityIds[];
	
	public short elementDepths[];
	public short elementScales[];
	
	public int itemSprites[][];		
	
	public short elementIndex[];
	public byte enemySizes[][];
	
	public int boxPixels[][];
	
	public short enemyStats[][];
	
	private byte[] enemyKinds;
	
	private byte drawOffsetX;
	private byte drawOffsetY;
	
	
	public int[] tanTable;
	public short[] sinTable;
	public int[] stepTable;
	
	public short[] distanceScaleA;			//множители расстояния по углу для пересечений с вертикальными линиями
	public short[] distanceScaleB;			//множители расстояния по углу для пересечений с горизонтальными линиями
	
	
	
	
	
	/**
	 * This scales the texture to width elementDraw[index][1] and height elementScales[index] in an ARGB
	 * buffer, then draws it with alpha. Pixels left unwritten stay 0, which is fully transparent.
	 */
	public void drawItem(Graphics g, int index){
		
		int spriteWidth;
		int spriteHeight;
		int x;
		
		try{
			int centerX = elementDraw[index][1] >> 1;					//центр спрайта по x
			spriteWidth = elementSizes[elementTypes[index]][0];			//ширина текстуры спрайта
			spriteHeight = elementSizes[elementTypes[index]][1];			//высота текстуры спрайта
			int rgb[]= new int[elementDraw[index][1]*elementScales[index]];
			// This is the texture step per screen column in 8.8 fixed point: a 32-wide texture
			// drawn 64 wide gives 128, half a texture column per screen column.
			int sourceStep=(spriteWidth<<8)/elementDraw[index][1];
			int curX = 0;
			int relativeColumn = - centerX;					//выносится из цикла все лишнее
			
			int column=0;
			
			
			
			//проход спрайта по столбцам экрана
			for (int i = 0; i < elementDraw[index][1]; i++,relativeColumn++,column++,curX+=sourceStep){
			int screenX = elementDraw[index][0]+relativeColumn;
				// Only screen columns 0..131 are drawn. clipTable has one entry per two pixels,
				// hence screenX>>1.
				if (screenX >= 0 && screenX <= 131){
					// A column is drawn only where elementDepths is below that column's wall depth
					// plus 20.
					if (elementDepths[index] < clipTable[screenX>>1]+20){
					
					
						//рисования с учетом направления
						if (elementTypes[index] >= 6){
							
							//его надо анимировать
							byte decorationKind = (byte)(elementTypes[index] - 6);
							
							byte step = decorationSteps[cellEntityIds[elementTiles[index]]];
							drawShadedTile(column, 0, curX>>8, elementScales[index],decorationKind == 0 ? frameIndices[step] : altFrameIndices[step], decorationFrames[decorationKind], spriteWidth, spriteHeight, rgb, -16777216, elementDraw[index][1], -1);
						}
						else{
							drawShadedTile(column, 0, curX>>8, elementScales[index], elementTypes[index], itemSprites, spriteWidth, spriteHeight, rgb, -16777216, elementDraw[index][1], -1);
						}
					}
				}
			else{
					// Off-screen columns do not advance column, so the buffer starts at the first
					// visible column. This matches clamping x to 0 below.
					column--;
				}
			}
			
			
			x = elementDraw[index][0]-centerX+drawOffsetX;				//поправляет если рисуем за экраном
			if (x < 0){
					x = 0;
				}

				// The +20 places the sprite below the 20-pixel band drawBackground fills at the
				// top.
				g.drawRGB(rgb, 0, elementDraw[index][1], x, elementDraw[index][3] + 20 - drawOffsetY, elementDraw[index][1], elementScales[index], true);
				
		}
		
		catch (Exception e)
		{
				e.printStackTrace();
				System.out.println("drawElement");
		}
	}
	
	/**
	 * This works like drawItem but takes pixels from boxPixels. enemyKinds selects the box
	 * size row frame and the boxPixels entry layer.
	 */
	private void drawEnemy(Graphics g, int spriteIndex){
		int screenX = 0;
		int halfWidth = 0;
		int layer = 0;
		int frame = 0;
		int rgb[] = null;
		int count = 0;
		int column = 0;
		byte enemyType = elementTypes[elementIndex[spriteIndex]];
		
		try{
			int tint = -16777216;

			// A value of 1 changes the tint for this one draw, then it is set to -1 so
			// it applies only once.
			if (enemyStats[spriteIndex][6] == 1){
				tint = -12632257;
				enemyStats[spriteIndex][6] = -1;
			}

			halfWidth = elementDraw[elementIndex[spriteIndex]][1]  >> 1;
			
			
			// Kinds 18 and up use frame = kind-15 and layer = frame+9, kinds 0 and 1 use frame = 2,
			// kinds 2..9 use frame = 0, and kinds 10..17 use frame = 1.
			if (enemyKinds[spriteIndex] >= 18){

				
				int deathFrame = enemyKinds[spriteIndex] - 18;
				
				frame = 3 + deathFrame;
				layer = frame + 9;
			}
			else{
			
				if (enemyKinds[spriteIndex] < 2){
				
					frame = 2;
					layer = enemyKinds[spriteIndex];
				}
				else{
				
						
						int frontStart = 0;
						int sourceLayer = 0;
						
						if (enemyKinds[spriteIndex] < 10){
					
							frame = 0;
							layer = 2;
							frontStart = 28 * enemySizes[0][0];
							sourceLayer = (enemyKinds[spriteIndex] - 2 & 3) + 4;
							count = 11 * enemySizes[0][0];
						}
						else{
						
							frame=1;
							layer=3;
							frontStart = 28 * enemySizes[1][0];
							sourceLayer = (enemyKinds[spriteIndex] - 2 & 3) + 8;
							count = 11 * enemySizes[0][0];
						}
							
						try{
						
							int j = frontStart;
							
							int endIndexSide = frontStart + (frame == 0 ? 0 : 3) * 21;
							
							int endIndexFace = 549;
								
								// Face pixels are copied from both ends at once. Pixel p goes to
								// j+p, and the pixel counted back from 549 goes to that index plus
								// endIndexSide. For frame == 1, every 25 pixels both targets shift by
								// 3.
								for (int p = 0; p < count; p++){
								
									if (p != 0 && p % 25 == 0 && frame == 1){
									
										j = j + 3;
										endIndexSide = endIndexSide - 3;
									}

									boxPixels[layer][endIndexSide + endIndexFace] = boxPixels[sourceLayer][endIndexFace];
									boxPixels[layer][p + j] = boxPixels[sourceLayer][p];
									endIndexFace--;
								}
						}
						
						catch (Exception e){
						
							e.printStackTrace();
							System.out.println(boxPixels[layer].length);
						}
					}
			}
			
					byte sourceWidth = enemySizes[frame][0];
					byte sourceHeight = enemySizes[frame][1];
					rgb=new int[elementDraw[elementIndex[spriteIndex]][1]*elementScales[elementIndex[spriteIndex]]];
					
					int sourceStep=(sourceWidth<<8)/elementDraw[elementIndex[spriteIndex]][1];
					int curX = 0;
					
					// Kinds 6..9 and 14..17 are mirrored: they start at the last texture column,
					// sourceStep*(width-1), and step backward.
					if ((enemyKinds[spriteIndex] > 5 && enemyKinds[spriteIndex] < 10) 
					|| (enemyKinds[spriteIndex] > 13 && enemyKinds[spriteIndex] < 18)){
					
						// зеркально: идем по текстуре с конца
						curX = sourceStep * elementDraw[elementIndex[spriteIndex]][1] - sourceStep;
						sourceStep*=-1;
					}
						
					int relativeColumn = -halfWidth;
					
					for (int i = 0; i < elementDraw[elementIndex[spriteIndex]][1]; i++, relativeColumn++, column++, curX+=sourceStep){
					
						screenX = elementDraw[elementIndex[spriteIndex]][0]+relativeColumn;
						
					
						if (screenX >= 0 && screenX <= 131){
						
							// The depth margin here is 40, against 20 in drawItem.
							if (elementDepths[elementIndex[spriteIndex]] < clipTable[screenX>>1]+40){
							
								drawShadedTile(column, 0, curX>>8, elementScales[elementIndex[spriteIndex]], layer, boxPixels, sourceWidth, sourceHeight, rgb, tint, elementDraw[elementIndex[spriteIndex]][1], enemyType);
							}
						}
					
						else{			
							column--;
						}
					}	
		}
			catch (Exception e){
			
				e.printStackTrace();
				System.out.println("------");
			}
			

			//рисуем спрайт

			int x = elementDraw[elementIndex[spriteIndex]][0] - halfWidth + drawOffsetX;							//с учетом отклонения
			if (x < 0){
				x = 0;
			}

			g.drawRGB(rgb, 0, elementDraw[elementIndex[spriteIndex]][1], x, elementDraw[elementIndex[spriteIndex]][3] + 20 -drawOffsetY, elementDraw[elementIndex[spriteIndex]][
				1], elementScales[elementIndex[spriteIndex]], true);
			
	}
	
	
	
	/**
	 * This removes one-column spikes and dips from the ray results before they are passed to
	 * drawWallColumn. The first and last columns are never altered.
	 */
	private void drawWallColumns(){
		int length = clipTable.length;
		int threshold = 0;
		int top = 0;
		
		//по всем столбцам
		for (int i = 0; i < length; i++){
			//сравниваем все множество столбцов, если надо сглаживаем
			//и все это добро рисуем текстурами wallTextures
			top = 100 - columnHeight[i];
			top=top>>1;
			
			//если текущая позиция + 2 = меньше числа точек
			if (i + 2 < length){
				threshold = columnHeight[i + 1] >> 3;
				
				// A middle column lower than both neighbours by more than 1/8 of its own height,
				// or higher than both, takes the left neighbour's height. For example, with 80,
				// 60, 80: 60>>3 = 7, both gaps are 20, so it becomes 80. Its texture is replaced
				// only when it differs from both neighbours.
				if ((columnHeight[i] - columnHeight[i + 1] > threshold && columnHeight[i + 2] - columnHeight[i + 1] > threshold)
				|| (columnHeight[i] < columnHeight[i + 1] && columnHeight[i + 2] < columnHeight[i + 1])){
				
					columnHeight[i + 1] = columnHeight[i];
					
					if (columnTextureIds[i + 1] != columnTextureIds[i] && columnTextureIds[i + 1] != columnTextureIds[i + 2]){
					
						columnTextureIds[i + 1] = columnTextureIds[i];
					}
				}
			}
			// A value corrected at i+1 is the one used in the next pass. The x passed is i*2, so
			// 66 columns cover 132 pixels.
			drawWallColumn(i << 1, top, columnTexX[i], columnHeight[i], columnTextureIds[i], wallTextures);
		}
	}
	
	
	//пускает лучи по карте и заполняет высоты, текстуры и расстояния столбцов
	public void castRays(){
	            
		int v_hit_x = 0; 
		int h_hit_y = 0; 
		int h_hit_x = 0;
		int v_hit_y = 0;
		  
		int grid_size_m = 128;
		int startAngle = heading;
		
		int lastVert=-1;
		int lastHoriz=-1;
		int delta_ray = 33;      // половина числа лучей
		int viewTurn = 360 - heading;
		
		
		if(viewTurn>=360){
			viewTurn-=360;
		}
		
		startAngle += 41;
		if(startAngle < 0) {
			startAngle += 360;
		}
		else if(startAngle >= 360) {
			startAngle -= 360;
		}
		
		int angle = startAngle;
		// Quarter degrees keep the 1.25-degree step exact: 5 quarters per ray, wrapping at 1440.
		int angleQuarter = angle << 2;		//угол в четвертях градуса
		
		// There are 66 rays, with p from -33 to 32, filling entries p+33 = 0..65. The fan starts
		// at heading+41 and steps down by 1.25 degrees, spanning 82.5 degrees.
		for (int p = -delta_ray; p < delta_ray; p++) {
			 
			int lateral = (Math.abs(p) < 39) ? p : ((p < 0) ? -39 : 39);
	          	         
			int ray_origin_x = posX + (-(cosAngle(angle)<<1) + lateral * sinTable[angle] >> 12);    
			int ray_origin_y = cameraY + (-(sinTable[angle]<<1) - lateral * cosAngle(angle) >> 12);
	         
			int complement = 90 - angle;
			if ( complement < 0 ) complement += 360;
			else if ( complement >= 360 ) complement -= 360;
			
			// пересечения с горизонтальными линиями сетки
			int refAngle;
			int stepY;
			int horY;
			int horX;
			int rowOffset;
			int yEdgeFix;
			int yDir;
			// For angle in 0..179 the ray moves toward +y. refAngle is the ray angle folded into
			// 0..90 for stepTable lookups, and xDir/yDir give the sign.
			if(angle >=0 && angle < 180) {

				if(angle >= 90) {
					refAngle = 90 - (angle - 90);
				}
				else { 
					refAngle = angle;
				}

				stepY = grid_size_m;
				if (ray_origin_y < 0) {
					horY = ray_origin_y + (Math.abs(ray_origin_y) & 127);
				}
				else {
					horY = ray_origin_y + (stepY - Math.abs(ray_origin_y & 127));
				}
				int delta = (horY - ray_origin_y) * ((angle > 90) ? -tanTable[360 - complement] : tanTable[complement]);
				// Adding 4096 to a negative product before >>12 makes the shift round toward zero
				// instead of toward minus infinity: -4097 gives -1, not -2. The same rounding is
				// used for the other three intersection points.
				horX = (delta + (ray_origin_x << 12) + ((delta < 0) ? 4096 : 0)) >> 12;

				// диагональ: сдвиг на один пиксель
				if( (angle % 45 == 0) && (angle % 90 != 0) ) 
					++horX;
                    
				rowOffset = -1;
				yEdgeFix = 1;
				yDir = 1;
			}
			else {                    
				if(angle<270) {
					refAngle = angle - 180;
				}
				else { 
					refAngle = 90 - (angle - 270);
				}
                
				stepY = -grid_size_m;
				if (ray_origin_y <= 0) {
					horY = ray_origin_y + (stepY + (Math.abs(ray_origin_y) & 127));
				}
				else {
					horY = ray_origin_y - Math.abs(ray_origin_y & 127);
				}
				int delta = (horY - ray_origin_y) * ((angle >= 270) ? tanTable[complement] : -tanTable[360 - complement]);
				horX = (delta + (ray_origin_x << 12) + ((delta < 0) ? 4096 : 0)) >> 12;
				rowOffset = 0;
				yDir = -1;

				// диагональ: сдвиг на один пиксель
				if( (angle % 45 == 0) && (angle % 90 != 0) ) 
					++horX; 
				
				yEdgeFix = -1;
			}
			
			// пересечения с вертикальными линиями сетки
			int stepX;
			int vertX;
			int vertY;
			int colOffset;
			int xDir;
			int xEdgeFix;
			if(angle >=90 && angle < 270) {
				stepX = -grid_size_m;
				if (ray_origin_x <= 0) {
					vertX = ray_origin_x + (stepX + (Math.abs(ray_origin_x) & 127));
				}
				else {
					vertX = ray_origin_x - Math.abs(ray_origin_x & 127);
				}
				int delta = tanTable[(angle >= 180) ? (angle - 180) : angle] * (vertX - ray_origin_x);
				vertY = (delta + (ray_origin_y << 12) + ((delta < 0) ? 4096 : 0)) >> 12;
				colOffset = -1;
				xDir = -1;
                
				// диагональ: сдвиг на один пиксель
				if( (angle % 45 == 0) && (angle % 90 != 0) ) 
					++vertY;
                    
				xEdgeFix = -1;
			}
			else {	
				stepX = grid_size_m;
				if (ray_origin_x < 0) {
					vertX = ray_origin_x + (Math.abs(ray_origin_x) & 127);
				}
				else {
					vertX = ray_origin_x + (stepX - Math.abs(ray_origin_x & 127));
				}
				int delta = tanTable[(angle >= 270) ? (angle - 180) : angle] * (vertX - ray_origin_x);
				vertY = (delta + (ray_origin_y << 12) + ((delta < 0) ? 4096 : 0)) >> 12;
				colOffset = 0;
				xDir = 1;
                
				// диагональ: сдвиг на один пиксель
				if( (angle % 45 == 0) && (angle % 90 != 0) ) 
					++vertY;
				
				xEdgeFix = 1;
			}
			
			int remaining = 2;			//сколько проверок еще не нашли стену
			boolean vertDone = false;
			boolean horDone = false;
			// 2^30 marks a side with no hit yet.
			int vertDist = 1073741824;
			int horDist = 1073741824;
			int vertCell = 0;
			int horCell = 0;
			
			// The loop ends only when both the vertical and the horizontal trace have found a wall
			// or a closed part of a door. Rows and columns are clamped to the map, so a ray that
			// leaves the map keeps testing border cells and stops only if those are solid.
			while (remaining > 0) {
				
				if(!vertDone) {
					
					// The map is centred on the origin with 128-unit cells, and row 0 is at the
					// largest y. A point exactly on a grid line belongs to two cells, so yEdgeFix
					// moves it one unit along the ray's y direction.
					int m_y;
					if (Math.abs(vertY % 128) == 0) {
						m_y = ((mapHeight >> 1)*128) - (vertY + yEdgeFix) >> 7;
					}
					else {
						m_y = ((mapHeight >> 1)*128) - vertY >> 7;
					}
					
					// Above the top edge the point is pinned to row 0 and to the left or right map
					// edge.
					if( vertY > ((mapHeight >> 1)*128) ) {
						m_y = 0;
						vertX = vertX > 0 ? (mapWidth >> 1)*128 : -(mapWidth >> 1)*128;
					}
					
					//проверка выхода за границы массива
					int row = ( m_y >= mapHeight) ? mapHeight-1 : (( m_y < 0) ? 0 : m_y);
					int m_x = (vertX + ((mapWidth >> 1)*128) >> 7) + colOffset;
					int col = ( m_x >= mapWidth) ? mapWidth-1 : (( m_x < 0) ? 0 : m_x);
					
					vertCell = row * mapWidth + col;
					
					//-15 - признак двери
					if (tileTypes[vertCell] >= 0 || tileTypes[vertCell] == -15) {
						int angleIndex = foldAngle(angle);
						boolean door = tileTypes[vertCell] == -15;
						int savedY = vertY;
						int savedX = vertX;
						if (door) {
							//дверь стоит посередине клетки
							vertY += yDir * stepTable[refAngle + 90] >> 1;
							vertX += stepX >> 1;
							int frac = Math.abs(vertY & 127);
							// A crossing whose offset inside the cell lies strictly between
							// doorOffsets and 128 minus doorOffsets passes through, and the trace
							// keeps stepping. Any other offset counts as a hit on the door plane
							// in the middle of the cell.
							if (frac > doorOffsets[cellEntityIds[vertCell]] && frac < 128 - doorOffsets[cellEntityIds[vertCell]]) {
								vertY = savedY;
								vertX = savedX;
							}
							else {
								door = false;
							}
						}
						if (!door) {
							if (angleIndex >= 9) {
								vertDist = Math.abs(Math.abs(vertY - ray_origin_y) * distanceScaleA[angleIndex]) >> 8;
							}
							else {
								vertDist = Math.abs(vertX - ray_origin_x);
							}
							v_hit_x = vertX;
							v_hit_y = vertY;
							vertDone = true;
							remaining--;
						}
					}
					
					if (!vertDone) {
						vertY += yDir * stepTable[refAngle + 90];
						vertX += stepX;
					}
				}
				
				if(!horDone) {
					int m_y = (((mapHeight >> 1)*128) - horY >> 7) + rowOffset;
					int row = ( m_y >= mapHeight) ? mapHeight-1 : (( m_y < 0) ? 0 : m_y);
					
					int m_x;
					if (horX % 128 == 0) {
						m_x = ((mapWidth >> 1)*128) + (horX + xEdgeFix) >> 7;
					}
					else {
						m_x = ((mapWidth >> 1)*128) + horX >> 7;
					}
					
					if( horX < -((mapWidth >> 1)*128) ) {
						m_x = 0;
						horX = -((mapWidth >> 1)*128);
						horY = horY > 0 ? (mapHeight >> 1)*128 : -(mapHeight >> 1)*128;
					}
					
					int col = ( m_x >= mapWidth) ? mapWidth-1 : (( m_x < 0) ? 0 : m_x);
					
					horCell = row * mapWidth + col;
					
					if (tileTypes[horCell] >= 0 || tileTypes[horCell] == -15) {
						int angleIndex = foldAngle(angle);
						boolean solid = tileTypes[horCell] >= 0;
						int savedX = horX;
						int savedY = horY;
						if (!solid) {
							//дверь стоит посередине клетки
							horX += xDir * stepTable[refAngle] >> 1;
							horY += stepY >> 1;
							int frac = Math.abs(horX & 127);
							if (frac > doorOffsets[cellEntityIds[horCell]] && frac < 128 - doorOffsets[cellEntityIds[horCell]]) {
								horX = savedX;
								horY = savedY;
							}
							else {
								solid = true;
							}
						}
						if (solid) {
							if (angleIndex <= 81) {
								horDist = Math.abs((horX - ray_origin_x) * distanceScaleB[angleIndex]) >> 8;
							}
							else {
								horDist = Math.abs(horY - ray_origin_y);
							}
							h_hit_y = horY;
							h_hit_x = horX;
							horDone = true;
							remaining--;
						}
					}
					
					if (!horDone) {
						horX += xDir * stepTable[refAngle];
						horY += stepY;
					}
				}
			}
			
			//берем ближнее пересечение
			if (vertDist > 0 && vertDist < Math.abs(horDist) || horDist == 0) {
				
				// The hit offset inside the 128-unit cell divided by 4 gives texture column 0..31.
				columnTexX[p + 33] = (short) ((v_hit_y & 127) >> 2);
				v_hit_x = (((v_hit_x - this.posX) * cosAngle(viewTurn)) >> 12) 
					- (((v_hit_y - this.cameraY) * sinTable[viewTurn]) >> 12);
				// Depth is measured along the view direction by rotating the hit by -heading.
				// Height is 11300/(depth+50) rounded down to even: depth 100 gives 75, stored as
				// 74. The +50 keeps the divisor positive for any depth above -50.
				columnHeight[p + 33] = (short)(11300 / (v_hit_x + 50) >> 1 << 1);
				clipTable[p + 33] = (short)v_hit_x;
				
				if(tileTypes[vertCell] == -15) {
					columnTextureIds[p + 33] = doorTextures[cellEntityIds[vertCell]];
					if(columnTexX[p + 33] <= 16){
						// Door textures are shifted by 16 - doorOffsets/4 columns, added in the
						// left half and subtracted in the right half.
						columnTexX[p + 33] += 16 - (doorOffsets[cellEntityIds[vertCell]] >> 2);
					}
					else{
						columnTexX[p + 33] -= 16 - (doorOffsets[cellEntityIds[vertCell]] >> 2);
					}
				}
				else {
					// Each side of a cell keeps its texture index in its own byte of tileTypes.
					// The byte read depends on the approach side, given by colOffset or rowOffset.
					columnTextureIds[p + 33] = (byte) (colOffset == -1 ? tileTypes[vertCell] >> 8 & 255 : tileTypes[vertCell] >> 24 & 255);
				}
				
				lastVert = v_hit_x;
				lastHoriz = -1;
			}
			else if (vertDist != 0 && (horDist <= 0 || horDist >= Math.abs(vertDist))) {
				
				//особый случай: расстояния равны
				if (vertDist > 0 && vertDist == horDist && p > -33) {
					
					if( lastVert != -1 ) {
						columnTexX[p + 33] = (short) ((v_hit_y & 127) >> 2);
						v_hit_x = (((v_hit_x - this.posX) * cosAngle(viewTurn)) >> 12) 
							- (((v_hit_y - this.cameraY) * sinTable[viewTurn]) >> 12);
						columnHeight[p + 33] = (short)(11300 / (v_hit_x + 50) >> 1 << 1);
						clipTable[p + 33] = (short)v_hit_x;
						
						if(tileTypes[vertCell] == -15) {
							columnTextureIds[p + 33] = doorTextures[cellEntityIds[vertCell]];
							if(columnTexX[p + 33] <= 16){
								columnTexX[p + 33] += 16 - (doorOffsets[cellEntityIds[vertCell]] >> 2);
							}
							else{
								columnTexX[p + 33] -= 16 - (doorOffsets[cellEntityIds[vertCell]] >> 2);
							}
						}
						else {
							columnTextureIds[p + 33] = (byte) (colOffset == -1 ? tileTypes[vertCell] >> 8 & 255 : tileTypes[vertCell] >> 24 & 255);
						}
						
						lastVert = v_hit_x;
						lastHoriz = -1;
					}
					else if(lastHoriz != -1) {
						columnTexX[p + 33] = (short) ((h_hit_x & 127) >> 2);
						h_hit_x = (((h_hit_x - this.posX) * cosAngle(viewTurn)) >> 12) 
							- (((h_hit_y - this.cameraY) * sinTable[viewTurn]) >> 12);
						columnHeight[p + 33] = (short)(11300 / (h_hit_x + 50) >> 1 << 1);
						clipTable[p + 33] = (short)h_hit_x;
						
						if(tileTypes[horCell] == -15) {
							columnTextureIds[p + 33] = doorTextures[cellEntityIds[horCell]];
							if(columnTexX[p + 33] <= 16){
								columnTexX[p + 33] += 16 - (doorOffsets[cellEntityIds[horCell]] >> 2);
							}
							else{
								columnTexX[p + 33] -= 16 - (doorOffsets[cellEntityIds[horCell]] >> 2);
							}
						}
						else {
							columnTextureIds[p + 33] = (byte) (rowOffset == -1 ? tileTypes[horCell] >> 16 & 255 : tileTypes[horCell] & 255);
						}
						
						lastVert = -1;
						lastHoriz = h_hit_x;
					}
				}
			}
			else {
				columnTexX[p + 33] = (short) ((h_hit_x & 127) >> 2);
				h_hit_x = (((h_hit_x - this.posX) * cosAngle(viewTurn)) >> 12) 
					- (((h_hit_y - this.cameraY) * sinTable[viewTurn]) >> 12);
				columnHeight[p + 33] = (short)(11300 / (h_hit_x + 50) >> 1 << 1);
				clipTable[p + 33] = (short)h_hit_x;
				
				if(tileTypes[horCell] == -15) {
					columnTextureIds[p + 33] = doorTextures[cellEntityIds[horCell]];
					if(columnTexX[p + 33] <= 16){
						columnTexX[p + 33] += 16 - (doorOffsets[cellEntityIds[horCell]] >> 2);
					}
					else{
						columnTexX[p + 33] -= 16 - (doorOffsets[cellEntityIds[horCell]] >> 2);
					}
				}
				else {
					columnTextureIds[p + 33] = (byte) (rowOffset == -1 ? tileTypes[horCell] >> 16 & 255 : tileTypes[horCell] & 255);
				}
				
				lastVert = -1;
				lastHoriz = h_hit_x;
			}
			
			// Heights are held within 12..200.
			if (columnHeight[p+33] < 12) columnHeight[p+33] = 12;
			else if (columnHeight[p+33] > 200) columnHeight[p+33]=200;	
			
			//следующий луч: 5/4 градуса
			angleQuarter -= 5;
			if(angleQuarter < 0) {
				angleQuarter += 1440;
			}
			angle = angleQuarter >> 2;
			if(angle < 0) {
				angle += 360;
			}
		}
	}

/**
 * The lower fill, from horizon/2+20, is drawn last and covers any overlap with the upper one. The
 * previous colour is restored at the end.
 */
private void drawBackground(Graphics g){
		int curColor =g.getColor() ;
		
		g.setColor(0xFF000000);
		g.fillRect(0,0,canvasWidth,20);
		
		
		
		g.setColor(0xFFE4A233);
		
		g.fillRect(0,20,canvasWidth,screenHeight>>1);
		
		g.setColor(0xFF411C06);
		
		g.fillRect(0,(horizon>>1)+20,canvasWidth,(screenHeight>>1)+15);
		
		g.setColor(curColor);
		
	}


}
