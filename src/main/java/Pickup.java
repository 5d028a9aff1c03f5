/*
 * An actor whose creation, event handling, per-tick movement and drawing all branch on its numeric
 * kind. Positions are kept twice: whole pixels in x/posY/z, and fixed point with 10 fractional
 * bits in fixedX/fixedY/fixedZ. Events from the screen or other actors change per-kind fields in
 * handleEvent. Each update then runs that kind's logic, which for kinds 4 and 13 continues into
 * shared path-following and steering. After that, update integrates velocity and advances the
 * animation row chosen by setState. Static spawnCount/spawnLimit and the GameScreen lists are
 * shared by all instances, and destroy both notifies the screen and hands the actor to spawnActor.
 */
import javax.microedition.lcdui.Graphics;

// Multi-purpose actor whose behaviour is selected by its kind.
public class Pickup extends Actor {

	/**
	 * Holds one packed draw offset per state and frame index, and each row must be as long as the
	 * matching frameIds row because draw indexes both with the same frameIndex. draw splits a
	 * nonzero byte into a high nibble for X and a low nibble for Y.
	 */
	public static final byte[][] frameOffsets = {
		{0, 2},
		{0, 0},
		{0, 0},
		{0, 0, 0, 0},
		{0, 0, 0, 0},
		{0, 0, 0, 0},
		{0, 0, 0, 0},
		{0, 0, 0},
		{0, 0, 0}
	};
	
	/**
	 * Animation rows indexed by state, each entry a frame number into sprites. update cycles
	 * frameIndex through a row, so the row length sets how many steps one loop takes.
	 */
	public static final byte[][] frameIds = {
		{4, 5},
		{0, 1},
		{0, 1},
		{9, 10, 9, 11},
		{3, 4, 5, 4},
		{6, 7, 6, 8},
		{0, 1, 0, 2},
		{0, 1, 2},
		{0, 1, 2}
	};
	
	/**
	 * Indexed by state. Update compares this against the GameMidlet.clock elapsed since
	 * lastFrame.
	 */
	public static final short[] frameDurations = {200, 150, 200, 150, 150, 150, 150, 150, 150, 200, 200, 200, 200, 200, 200, 200, 200, 200};

	// Number of kind 5 actors triggered in sequence so far.
	public static int spawnCount;

	// Trigger count at which event 17 is raised.
	public static int spawnLimit;

	// Current animation row in frameIds.
	public int state;

	// Added to the frame number when drawing (kind 4).
	public int spriteRow;

	// Position within the current animation row.
	public int frameIndex;

	// Per-kind value; for walking kinds the path index, or a negative
	// steering mode (-1 / -4 / -5 bounce, -2 chase player, -3 halt).
	public int targetX;

	// Per-kind value (target cell, counter or threshold).
	public int targetY;

	// Amount added to pathStep when the next path point is taken.
	public int step;

	// Horizontal direction wanted: 1 = left, 2 = right, 0 = none.
	public int horizDir;

	// Vertical direction wanted: 3 = up, 4 = down, 0 = none.
	public int vertDir;

	// Turn of the previous update.
	public int lastTurn;

	// Last vertical turn taken (3 / 4).
	public int vertTurn;

	// Last horizontal turn taken (1 / 2).
	public int horizTurn;

	// Set while the vertical way is blocked; horizDir then follows horizTurn.
	public boolean horizBlocked;

	// Set while the horizontal way is blocked; vertDir then follows vertTurn.
	public boolean vertBlocked;

	// Position at creation.
	public int startX;

	// Companion to startX.
	public int startY;

	// Point currently steered towards.
	public int targetPixelX;

	// Companion to targetPixelX.
	public int targetPixelY;

	// Tile X at the end of the previous update.
	public int lastTileX;

	// Tile Y companion to lastTileX.
	public int lastTileY;

	// If false, the animation row is not advanced.
	public boolean animating;

	// Index of the current point within the active path.
	public int pathStep;

	// Per-kind state (alert level, direction, timer or linked actor id).
	public int heading;

	/**
	 * The offsets anchor the sprite's bottom centre at (x, posY), because draw uses x+offsetX and
	 * posY+offsetY. Example: x 5 gives fixedX 5120. Kinds not listed in the switch keep the
	 * defaults, so their state stays 0 and they animate.
	 */
	public Pickup(Sprite[] sprites, int depth, int x, int posY, int kind) {
		super(sprites, depth);
		animating = true;
		this.kind = kind;
		super.x = x;
		super.posY = posY;
		super.fixedX = x << 10;
		super.fixedY = posY << 10;
		super.offsetY = -super.height;
		super.offsetX = -(super.width >> 1);
		super.offsetDepth = -super.depth;

		switch(kind) {
		case 2:
			// targetX/targetY keep the start point, and update's case 2 halts an axis once the
			// next position passes it by step pixels.
			delay = Integer.MAX_VALUE - 1;
			targetX = x;
			targetY = posY;
			animating = false;
			break;

		case 4:
			setState(0);
			step = 1;
			// draw adds z to the Y coordinate, so -8 lifts the sprite 8 pixels. fixedZ must be set
			// too, because update rebuilds z from fixedZ every tick.
			super.z = -8;
			super.fixedZ = super.z << 10;
			// destroy removes kinds 4 and 13 from solids again.
			GameScreen.solids.add(this);
			break;

		case 5:
			facing = -1;
			mode = 5;
			break;

		case 6:
			setState(1);
			break;

		case 8:
			mode = 7;
			facing = -8;
			break;

		case 10:
			mode = 6;
			facing = 1;
			lane = 1;
			group = 1;
			pressed = false;
			super.offsetX = 0;
			super.depth = GameScreen.tileHeight;
			super.offsetDepth = -super.depth;
			break;

		case 11:
			facing = 1;
			mode = 5;
			group = 4;
			lane = 5;
			break;

		case 12:
			facing = 3;
			super.offsetDepth -= 6;
			break;

		case 13:
			turn = 2;
			step = 1;
			mode = 1;
			lane = 2;
			group = 2;
			facing = 1;
			GameScreen.solids.add(this);
			break;

		case 16:
			facing = 0;
			mode = 4;
			break;

		case 18:
			setState(7);
			break;

		case 19:
			setState(8);
			break;

		case 20:
			animating = false;
			// nextInt() % 2 is -1, 0 or 1, so each ground velocity is -1024, 0 or 1024, a pixel
			// per tick either way or none. velZ becomes -1 to -3 pixels per tick (e.g. abs 2 gives
			// -3072), and update case 20 pulls it back by 1024 each tick.
			super.velX = (Actor.random.nextInt() % 2) << 10;
			super.velY = (Actor.random.nextInt() % 2) << 10;
			super.velZ = -(Math.abs(Actor.random.nextInt() % 3) + 1) << 10;
			break;

		case 21:
			state = 0;
			targetX = 0;
			targetY = 10;
			animating = false;
			// -1536 is 1.5 pixels per tick upward with no gravity. update's case 21 counts heading
			// up and destroys the actor after 20 updates.
			super.velZ = -1536;
			break;
		}
		startX = x;
		startY = posY;
	}

	public int getCollisionGroup() {
		return 0;
	}

	/**
	 * Dispatch is on kind first, then on the event code, and codes a kind does not list are
	 * ignored. value and extra carry event-specific data.
	 */
	public void handleEvent(Actor sender, int event, int value, int extra) {
		switch(kind) {
		case 4:
		case 13:
			switch(event) {
			case 10:
				// Resets the alert level to its calm value 0.
				heading = 0;
				break;

			case 16:
				// value becomes the path index. pathStep is not reset here, so walking continues
				// from the current step index of the new path.
				targetX = value;
				break;

			case 38:
				// update then returns before integrating position or advancing animation, which
				// freezes the actor in place.
				targetX = -3;
				break;

			case 39:
				// The steering target is then refreshed to the player's position every tick.
				targetX = -2;
				break;
			}
			break;

		case 5:
			switch(event) {
			case 8:
				// targetX 0 means not yet triggered, and it is set to 1 below so a repeated event
				// 8 does nothing. targetY is this actor's required order, where -1 accepts any
				// position.
				if (targetX == 0) {
					// Example: with spawnCount 2, an actor whose targetY is 2 or -1 advances the
					// sequence, while targetY 3 resets it.
					if(targetY != spawnCount && targetY != -1) {
						// Triggered out of order: reset the whole sequence.
						GameScreen.current.handleEvent(this, 2, 1, 0);
						spawnCount = 0;
						// Every item in lights is cast to Pickup, so that list must hold nothing
						// else.
						for (int index = 0; index < GameScreen.lights.size; ++index) {
							((Pickup)GameScreen.lights.items[index]).targetX = 0;
						}

						// Kind 6 actors are the markers spawned further down, so a reset removes
						// every one of them.
						for (int index = 0; index < GameScreen.actors.size; ++index) {
				            Actor actor = GameScreen.actors.items[index];
				            if(actor.kind == 6) {
				            	actor.destroy();
				            }
				        }
						return;
					}

					GameScreen.current.handleEvent(this, 8, 0, 0);
					++spawnCount;
					// Because this is an equality test, event 17 is raised once, on the exact
					// trigger that reaches the limit.
					if (spawnCount == spawnLimit) {
						GameScreen.current.handleEvent(this, 17, 0, 0);
					}

					targetX = 1;
					// The marker is placed one pixel lower. Its fixedZ must match z because update
					// rebuilds z from fixedZ.
					Actor spawned = new Pickup(GameScreen.fireImages, 10, super.x, super.posY + 1, 6);
					spawned.z = -11;
					spawned.fixedZ = spawned.z << 10;
				}
				break;
			}
			break;

		case 8: {
			// The cell is taken two pixels below the foot point. Example: with tileShift 4, posY
			// 30 gives row 32>>4 = 2.
			int cellX = super.x >> GameScreen.tileShift;
			int cellY = super.posY + 2 >> GameScreen.tileShift;
			int tile = GameScreen.current.tileAt(cellX, cellY);
			switch(event) {
			case 9:
				// Release happens only after a press, and mode += 4 undoes the -4 of event 37, so
				// the two events stay paired.
				if (pressed) {
					pressed = false;
					mode += 4;
					if (tile == 1) {
						GameScreen.current.setTile(0, cellX, cellY);
					}
				}
				break;
				
			case 37:
				boolean clear = true;
				// overlaps runs with mode 3 lower than stored, and the value is restored before
				// any other use.
				mode -= 3;

				for(int index = 0; index < GameScreen.current.players.length; ++index) {
					if (overlaps(GameScreen.current.players[index])) {
						clear = false;
					}
				}

				mode += 3;
				// Pressing happens only when no player overlaps. It turns tile 0 into 1, and
				// release turns 1 back into 0.
				if (clear) {
					pressed = true;
					mode -= 4;
					if (tile == 0) {
						GameScreen.current.setTile(1, cellX, cellY);
					}
				}
				break;
			}
			break;
		}

		case 10:
			switch(event) {
			case 14:
				// A turn is accepted only while standing still. value 1/2/3/4 checks the
				// left/right/upper/lower neighbour, e.g. value 2 at tile (5,7) checks (6,7), and
				// the turn is cancelled unless that tile is 24, 18 or 30.
				if (value != 0 && super.velX == 0 && super.velY == 0) {
					turn = value;
					int nextTileX = tileX;
					int nextTileY = tileY;
					switch(turn) {
					case 1:
						--nextTileX;
						break;

					case 2:
						++nextTileX;
						break;

					case 3:
						--nextTileY;
						break;

					case 4:
						++nextTileY;
					}

					int tile = GameScreen.current.tileAt(nextTileX, nextTileY);
					if (tile != 24 && tile != 18 && tile != 30) {
						turn = 0;
					}
				}
				break;

			case 16:
				targetX = value;
				// -1 means no path. Otherwise the last non-zero turn, kept in heading by update,
				// is resumed.
				if (targetX != -1) {
					turn = heading;
				}
				break;
			}
			break;

		case 11:
			switch(event) {
			case 13:
				// Restarting the counter keeps the chosen frame for three updates, since update
				// sets frame 0 when targetY reaches 3. Values outside 1 to 4 leave the frame
				// unchanged.
				targetY = 0;
				switch(value) {
				case 1:
					super.frame = 1;
					break;

				case 2:
					super.frame = 2;
					break;

				case 3:
					super.frame = 3;
					break;

				case 4:
					super.frame = 4;
				}
				break;
			}
			break;

		case 12:
			switch(event) {
			case 18:
				super.frame = 1;
				// Only targetX 1 to 3 passes a value, as extra 0 to 2, and clearing it makes that
				// happen once.
				if (targetX > 0 && targetX < 4) {
					GameScreen.current.player.handleEvent(this, 6, 3, targetX - 1);
					targetX = 0;
				}
				break;
			}
			break;

		case 14:
			switch(event) {
			case 20:
				// Reports the tile cell the actor stands on, then removes it.
				GameScreen.current.handleEvent(this, 23, super.x >> GameScreen.tileShift, super.posY >> GameScreen.tileShift);
				destroy();
			}
			break;

		case 16:
			switch(event) {
			case 25:
				// heading 1 also stops draw from showing this kind's speech bubble.
				heading = 1;
				GameScreen.current.handleEvent(this, 2, targetX, super.frame);
			}
			break;

		case 17:
			switch(event) {
			case 13:
				if (targetX == 1) {
					destroy();
				}
				break;

			case 32:
				// Example: with targetY 3 and targetX 3, value -1 gives 2, so event 34 is raised.
				// Any value that lands exactly on targetY raises 33, even when it was already
				// full.
				boolean wasFull = false;
				if (targetX == targetY) {
					wasFull = true;
				}

				targetX += value;
				if (targetX == targetY) {
					GameScreen.current.handleEvent(this, 33, 0, 0);
				} else if (wasFull && targetX < targetY) {
					GameScreen.current.handleEvent(this, 34, 0, 0);
				}
			}
			break;

		case 18:
			switch(event) {
			case 13:
				destroy();
				return;
			}
			break;
		}
	}

	/**
	 * Returning early from a branch skips integration, animation and the lastTile/lastTurn
	 * bookkeeping at the end.
	 */
	public void update(int tick) {
	    // >> binds looser than +, so this is (fixedX + velX) >> 10. Example: fixedX 5120 plus velX
	    // 1024 gives 6.
	    int nextX = super.fixedX + super.velX >> 10;
	    int nextY = super.fixedY + super.velY >> 10;
	    // break steering skips the shared kind 4/13 steering and goes straight to integration,
	    // while a plain break from the switch falls into it.
	    steering: {
	    switch(kind) {
	    case 2: {
	    	// Each axis stops once the next position passes the start by step pixels. If no
	    	// velocity was set before the first update, the actor reports and is destroyed at
	    	// once.
	    	if(super.velX > 0) {
	    		if(nextX >= targetX + step) {
	    			super.velX = 0;
	    		}
	    	} else if(super.velX < 0) {
	    		if(nextX <= targetX - step) {
	    			super.velX = 0;
	    		}
	    	} else if(super.velY > 0) {
	    		if(nextY >= targetY + step) {
	    			super.velY = 0;
	            }
	    	} else if(super.velY < 0) {
	    		if(nextY <= targetY - step) {
	    			super.velY = 0;
	            }
	    	}
	    	int index = 0;
	        while(true) {
	           if(index >= GameScreen.entities.size) {
	        	   break;
	           }
	           Actor entity = GameScreen.entities.items[index];
	           if(overlaps(entity)) {
	        	   switch(entity.kind) {
	        	   case 4:
	        	   case 13:
	        		   entity.destroy();
	                   break;
	        	   }
	           }
	           ++index;
	        }

	        if(super.velX == 0 && super.velY == 0) {
	        	// The Y cell is taken at posY + depth/2 - height/2. Example: posY 100, depth 10,
	        	// height 16 gives 97 before the shift.
	        	GameScreen.current.handleEvent(this, 4, super.x >> GameScreen.tileShift, super.posY - (super.offsetDepth >> 1) - (super.height >> 1) >> GameScreen.tileShift);
	        	destroy();
	        }
	        break steering;
	    }
	        
	    case 3:
	    	if(overlaps(GameScreen.current.player)) {
	    		GameScreen.current.player.handleEvent(this, 6, kind, targetX);
	    		destroy();
	    	}
	    	break steering;
	        
	    case 4:
	    	break;

	    case 7:
	        if(overlaps(GameScreen.current.player)) {
	        	GameScreen.current.player.handleEvent(this, 6, kind, 0);
	        	destroy();
	        }
            break steering;
	        
	    case 9:
            // Lives for exactly one update and returns before moving.
            pressed = false;
            destroy();
            return;
	        
	    case 10:
	    	tileX = super.x >> GameScreen.tileShift;
	        // posY - 1 makes a foot point exactly on a tile boundary count in the tile above.
	        // Example: with tileShift 4, posY 32 gives row 1.
	        tileY = super.posY - 1 >> GameScreen.tileShift;
	        // targetY == 0 means first update: this actor leaves renderList exactly once.
	        if(targetY == 0) {
	        	targetY = 1;
	        	GameMidlet.renderList.remove(this);
	        }

	        if(targetX != -1) {
	        	// Path points are checked only on grid-aligned positions, and moving one pixel per
	        	// tick along one axis reaches those exactly.
	        	if(super.x % GameScreen.tileHeight == 0 && super.posY % GameScreen.tileWidth == 0) {
	        		short[] entry = GameScreen.current.pathEntry(targetX, pathStep);
	                // On reaching the current point, the next point sets the turn. Horizontal
	                // differences are tested first, e.g. next (6,3) from tile (5,4) gives turn 2.
	                if(tileX == entry[0] && tileY == entry[1]) {
	                	++pathStep;
	                	short[] next = GameScreen.current.pathEntry(targetX, pathStep);
	                    if(next[0] > tileX) {
	                    	turn = 2;
	                    } else if(next[0] < tileX) {
	                    	turn = 1;
	                    } else if(next[1] < tileY) {
	                    	turn = 3;
	                    } else if(next[1] > tileY) {
	                    	turn = 4;
	                    }
	                }
	            }
	        } else if((super.velX != 0 || super.velY != 0) && super.x % GameScreen.tileHeight == 0 && super.posY % GameScreen.tileWidth == 0) {
	        	// Without a path the actor stops at the next grid-aligned position.
	        	turn = 0;
	        	super.velX = 0;
	        	super.velY = 0;
	        }

	        switch(turn) {
	        case 1:
	            super.velX = -1024;
	            super.velY = 0;
	            break;
	            
	        case 2:
	            super.velX = 1024;
	            super.velY = 0;
	            break;
	            
	        case 3:
	            super.velY = -1024;
	            super.velX = 0;
	            break;
	            
	        case 4:
	        	super.velY = 1024;
	        	super.velX = 0;
	        }

	        // Keeps the last real direction so event 16 can resume it.
	        if(turn != 0) {
	        	heading = turn;
	        }
	        break steering;
	        
	    case 11:
	    	++targetY;
	        if(targetY == 3) {
	        	super.frame = 0;
	        }
	        break steering;
	        
	    case 13: {
	    	if(targetX == -3) {
	    		return;
	    	}
	        tileX = nextX >> GameScreen.tileShift;
	        tileY = nextY >> GameScreen.tileShift;
	        Player player = GameScreen.current.player;
	        // Manhattan distance. Example: player 30 pixels across and 12 down gives 42.
	        int distance = Math.abs(super.x - player.x) + Math.abs(super.posY - player.posY);
	        // Alert ladder: 0 calm, 1 noticed (bubble drawn), 2 chasing. Example: from 0, a player
	        // at 42 raises it to 1, a later tick under 35 raises it to 2, and beyond 47 it drops
	        // to 0. Hiding drops it to 0 unless targetY is 5, which forces 2.
	        if(targetY == 5) {
	        	heading = 2;
	        } else if(!player.hidden && heading == 0 && distance < 45) {
	        	heading = 1;
	        } else if(player.hidden) {
	        	heading = 0;
	        } else if(heading == 1 && distance < 35) {
	        	heading = 2;
	        } else if(distance > 47) {
	        	heading = 0;
	        }
	        // Only a fully alerted crawler moves.
	        if(heading != 2) {
	        	return;
	        }
	        int aheadX = tileX;
	        int aheadY = tileY;
	        // When moving horizontally, the effect with code 4 is applied one velocity step ahead.
	        if(super.velX != 0) {
	        	aheadX = super.x + (super.velX >> 10) >> GameScreen.tileShift;
	        }
	        GameScreen.current.applyTileEffect(this, aheadX, tileY, 4);
	        GameScreen.current.applyTileEffect(this, tileX, tileY, 10);
	        // Code 9 is applied to the tile just left, using the lastTile values saved at the end
	        // of the previous update.
	        if(lastTileX != tileX || lastTileY != tileY) {
	        	GameScreen.current.applyTileEffect(this, lastTileX, lastTileY, 9);
	        }
	        break;
	    }
	        
	    case 17:
	    case 18:
	    	if(heading != -1) {
	            // heading holds a linked actor's id, with -1 meaning none, and the link is dropped
	            // once that actor is gone or no longer overlaps.
	            Actor linked = GameScreen.current.findActorById(heading);
	            if(linked == null || !overlaps(linked)) {
	            	heading = -1;
	            }
	        }
	        break steering;
	        
	    case 20:
			// Gravity of one pixel per tick per tick, ending once the actor is back at ground
			// height or below.
			super.velZ += 1024;
			if (super.fixedZ >= 0) {
				destroy();
			}
			break steering;
	        
	    case 21:
	    	++heading;
	        if(heading == 20) {
	        	destroy();
	        }
	        break steering;

	    default:
	    	break steering;
	    }

	    // Path following and steering shared by kinds 4 and 13.
	    if(targetX == -3) {
	    	return;
	    }
	    tileX = nextX >> GameScreen.tileShift;
	    tileY = nextY >> GameScreen.tileShift;
	    // 1024 in fixed point is one pixel per tick.
	    int speed = 1024;
	    int cornerX = super.x - (GameScreen.tileHeight >> 1);
	    int cornerY = super.posY - (GameScreen.tileWidth >> 1);
	    if(targetX > -1) {
	        // A new point is taken when the current one is reached exactly, or on the first call
	        // while targetPixel is still (0,0). step is 1 for both kinds, so points are visited in
	        // order.
	        if(super.x == targetPixelX && super.posY == targetPixelY || targetPixelX == 0 && targetPixelY == 0) {
	            if(heading == 1 && pathStep == GameScreen.current.pathCounts[targetX] - 1) {
	            	destroy();
	            }
	            pathStep += step;
	            short[] entry = GameScreen.current.pathEntry(targetX, pathStep);
	            targetPixelX = entry[0];
	            targetPixelY = entry[1];
	        }
	    } else if(targetX == -2) {
	    	targetPixelX = GameScreen.current.player.x;
	    	targetPixelY = GameScreen.current.player.posY;
	    }

	    // Bounce modes: reverse when the current tile blocks.
	    if(targetX == -1 || targetX == -4 || targetX == -5) {
	    	int tile = GameScreen.current.tileAt(tileX, tileY);
	        boolean blocked = GameScreen.current.tileBlocks(this, tileX, tileY, tile);
	        // -5 inverts the test, so that mode reverses when the tile does not block.
	        if(targetX == -5) {
	            blocked = !blocked;
	        }
	        if(blocked) {
	            // -1 and -5 reverse horizontally (right becomes left, anything else becomes
	            // right). -4 switches axis instead: left or right become down, and down and up
	            // swap.
	            if(targetX != -1 && targetX != -5) {
	                if(targetX == -4) {
	                    if(turn != 2 && turn != 1) {
	                        if(turn == 4) {
	                            turn = 3;
	                        } else if(turn == 3) {
	                        	turn = 4;
	                        }
	                    } else {
	                    	turn = 4;
	                    }
	                }
	            } else if(turn == 2) {
	            	turn = 1;
	            } else {
	            	turn = 2;
	            }
	        }
	    }

	    // Seek modes steer to targetPixel: a path point, the player, or a position that never
	    // changes.
	    if(targetX != -1 && targetX != -4 && targetX != -5) {
	        int distX = Math.abs(super.x - targetPixelX);
	        int distY = Math.abs(super.posY - targetPixelY);
	        if(!vertBlocked) {
	            vertDir = super.posY < targetPixelY ? 4 : (super.posY == targetPixelY ? 0 : 3);
	        }
	        if(!horizBlocked) {
	            horizDir = super.x < targetPixelX ? 2 : (super.x == targetPixelX ? 0 : 1);
	        }

	        int column = super.x >> GameScreen.tileShift;
	        int row = super.posY >> GameScreen.tileShift;
	        int margin = 1;
	        // Left and right probes sit one pixel beyond the sprite's half-width, and the edges
	        // mark the sprite sides used for the up and down probes. Example: x 40, offsetX -8,
	        // tileShift 4 gives leftProbe 1, rightProbe 3, leftEdge 2, rightEdge 3.
	        int leftProbe = super.x + super.offsetX - margin >> GameScreen.tileShift;
	        int rightProbe = super.x - super.offsetX + margin >> GameScreen.tileShift;
	        int leftEdge = super.x + super.offsetX >> GameScreen.tileShift;
	        int rightEdge = super.x - super.offsetX >> GameScreen.tileShift;
	        int upProbe = super.posY - margin >> GameScreen.tileShift;
	        int downProbe = super.posY + margin >> GameScreen.tileShift;
	        int vertMove = 0;
	        int horizMove = 0;
	        turn = 0;
	        // Probe each direction with the matching velocity set.
	        super.velX = 0;
	        super.velY = -speed;
	        boolean upFree = !GameScreen.current.tileBlocks(this, leftEdge, upProbe, GameScreen.current.tileAt(leftEdge, upProbe))
	        		&& !GameScreen.current.tileBlocks(this, rightEdge, upProbe, GameScreen.current.tileAt(rightEdge, upProbe));
	        super.velY = speed;
	        boolean downFree = !GameScreen.current.tileBlocks(this, leftEdge, downProbe, GameScreen.current.tileAt(leftEdge, downProbe))
	        		&& !GameScreen.current.tileBlocks(this, rightEdge, downProbe, GameScreen.current.tileAt(rightEdge, downProbe));
	        super.velY = 0;
	        super.velX = speed;
	        boolean rightFree = !GameScreen.current.tileBlocks(this, rightProbe, row, GameScreen.current.tileAt(rightProbe, row));
	        super.velX = -speed;
	        boolean leftFree = !GameScreen.current.tileBlocks(this, leftProbe, row, GameScreen.current.tileAt(leftProbe, row));
	        super.velX = 0;
	        if(heading == 1) {
	            // With heading 1 nothing is treated as blocked.
	            leftFree = true;
	            rightFree = true;
	            downFree = true;
	            upFree = true;
	        }

	        // A blocked wanted vertical way starts a horizontal detour, unless a vertical detour
	        // is active. Otherwise a blocked horizontal way starts a vertical one, so at most one
	        // detour runs at a time.
	        if(vertDir == 3 && !upFree || vertDir == 4 && !downFree) {
	            if(!vertBlocked) {
	            	horizBlocked = true;
	            }
	        } else if((horizDir == 1 && !leftFree || horizDir == 2 && !rightFree) && !horizBlocked) {
	        	vertBlocked = true;
	        }

	        if(horizBlocked) {
	            // A detour keeps its last turn and flips it only when that side is blocked.
	            if(horizTurn == 1 && !leftFree) {
	            	horizTurn = 2;
	            } else if(horizTurn == 2 && !rightFree) {
	            	horizTurn = 1;
	            }

	            horizDir = horizTurn;
	        }

	        if(vertBlocked) {
	            if(vertTurn == 3 && !upFree) {
	            	vertTurn = 4;
	            } else if(vertTurn == 4 && !downFree) {
	            	vertTurn = 3;
	            }

	            vertDir = vertTurn;
	        }

	        // Snapshots let the code detect a detour that ends this tick.
	        boolean wasHorizBlocked = horizBlocked;
	        boolean wasVertBlocked = vertBlocked;
	        // A free move in the wanted direction ends the detour on the other axis.
	        if(vertDir == 3 && upFree) {
	            horizBlocked = false;
	            vertMove = 3;
	        } else if(vertDir == 4 && downFree) {
	        	horizBlocked = false;
	            vertMove = 4;
	        }

	        if(horizDir == 1 && leftFree) {
	        	vertBlocked = false;
	            horizMove = 1;
	        } else if(horizDir == 2 && rightFree) {
	        	vertBlocked = false;
	            horizMove = 2;
	        }

	        // Prefers the axis with the shorter gap. Example: distX 30, distY 5 moves vertically
	        // first. A detour that just ended overrides this, and the vertical detour test wins
	        // because it runs last.
	        boolean verticalFirst = distY < distX;

	        if(wasHorizBlocked != horizBlocked) {
	        	verticalFirst = true;
	        }

	        if(wasVertBlocked != vertBlocked) {
	        	verticalFirst = false;
	        }

	        // Takes the preferred axis if it is free and falls back to the other. turn stays 0
	        // when neither is free.
	        if(verticalFirst) {
	            if(vertMove == 3) {
	            	turn = 3;
	            } else if(vertMove == 4) {
	            	turn = 4;
	            } else if(horizMove == 1) {
	            	turn = 1;
	            } else if(horizMove == 2) {
	            	turn = 2;
	            }
	        } else if(horizMove == 1) {
	        	turn = 1;
	        } else if(horizMove == 2) {
	        	turn = 2;
	        } else if(vertMove == 3) {
	        	turn = 3;
	        } else if(vertMove == 4) {
	        	turn = 4;
	        }
	    }

	    // Animation rows change only when the turn changes. Kind 4 uses row 2 for vertical or
	    // still and row 0 for horizontal. Kind 13 uses rows 3 to 6 per direction and keeps its row
	    // when turn becomes 0.
	    if(lastTurn != turn) {
	        if(kind == 4) {
	            if(turn != 2 && turn != 1) {
	            	setState(2);
	            } else {
	            	setState(0);
	            }
	        }

	        if(kind == 13) {
	            switch(turn) {
	            case 1:
	            	setState(3);
	                break;
	                
	            case 2:
	            	setState(4);
	                break;
	                
	            case 3:
	            	setState(5);
	                break;
	                
	            case 4:
	            	setState(6);
	            }
	        }
	    }

	    // horizTurn and vertTurn remember the last turn per axis for detours. A turn of 0 leaves
	    // the velocity as it was: zero after seek probing, unchanged in bounce modes.
	    switch(turn) {
	    case 1:
	    	horizTurn = 1;
	    	super.velX = -speed;
	    	super.velY = 0;
	    	break;
	    
	    case 2:
	    	horizTurn = 2;
	    	super.velX = speed;
	    	super.velY = 0;
	    	break;
	    
	    case 3:
	    	vertTurn = 3;
	    	super.velY = -speed;
	    	super.velX = 0;
	    	break;
	    
	    case 4:
	    	vertTurn = 4;
	    	super.velY = speed;
	    	super.velX = 0;
	    }

	    if(kind == 4) {
	    	// Added to the frame in draw; 0 for left, down or standing still, otherwise 2.
	    	if(super.velX <= 0 && super.velY >= 0) {
	    		spriteRow = 0;
	    	} else {
	    		spriteRow = 2;
	    	}
	    }
	    }

		fixedX += velX;
		fixedY += velY;
		fixedZ += velZ;
		x = fixedX >> 10;
		posY = fixedY >> 10;
		z = fixedZ >> 10;
		// frameIndex advances once duration has elapsed since lastFrame. A smaller index than
		// before within the same state means the row wrapped, e.g. 2 to 0 in a row of three. A
		// state change is not counted as a wrap because lastState differs.
		if(animating) {
			duration = frameDurations[state];
			if (GameMidlet.clock - lastFrame >= duration) {
				lastFrame = GameMidlet.clock;
	            frameIndex++;
	            frameIndex %= frameIds[state].length;
	        }
	        if(frameIndex < lastFrameImage && lastState == state) {
	            onFrameEnd();
	        }
	        lastFrameImage = frameIndex;
	        frame = frameIds[state][frameIndex];
	        lastState = state;
		}
		// Saved so the next tick can tell when the actor has left a tile.
		lastTileX = tileX;
		lastTileY = tileY;
		lastTurn = turn;
	}

	// Called when the animation row wraps around.
	public void onFrameEnd() {
		// Kind 19 plays its row once and is removed at the first wrap.
		switch(kind) {
	    case 19:
	    	destroy();
	    	break;
	    }
	}

	/**
	 * Kinds 4, 13 and 16 play a sound and report their position through events 40 and 29, with
	 * kind 13 at targetY 5 also sending 47. They then fall through to leave entities and solids
	 * like kinds 14, 17, 18 and 8. Kind 24 leaves only entities.
	 */
	public void destroy() {
		switch(kind) {
	    case 4:
	    case 13:
	    case 16:
	    	Sprite.playSound(1, false);
	        GameScreen.current.handleEvent(this, 40, super.x, super.posY + 1);
	        GameScreen.current.handleEvent(this, 29, super.x, super.posY);
	        if(kind == 13 && targetY == 5) {
	            GameScreen.current.handleEvent(this, 47, super.x, super.posY);
	        }
	        // fall through
	    case 14:
	    case 18:
	    case 17:
	    case 8:
	    	GameScreen.entities.remove(this);
	    	GameScreen.solids.remove(this);
	    	break;
	    case 24:
		    GameScreen.entities.remove(this);
		    break;
	    }
	    // Every kind leaves the game at the next flush.
	    GameScreen.current.spawnActor(this);
	}

	/**
	 * Calling it with the current state changes nothing, so animation keeps running. Otherwise it
	 * restarts the row and shows its first frame at once, before the next update.
	 */
	public void setState(int newState) {
		if (state != newState) {
			state = newState;
			lastFrame = GameMidlet.clock;
			duration = frameDurations[state];
			frame = frameIds[state][0];
			frameIndex = 0;
		}
	}

	/**
	 * A negative frame draws nothing.
	 */
	public void draw(Graphics graphics, int viewX, int viewY) {
		if (frame >= 0) {
			int shiftX = 0;
			int shiftY = 0;
			if(frameOffsets[state][frameIndex] != 0) {
	            byte packed = frameOffsets[state][frameIndex];
	            // Example: a packed 0x23 gives shiftX 2 and shiftY 3, each 0 to 15.
	            shiftX = packed >> 4 & 15;
	            shiftY = packed & 15;
	        }
	
	        if(kind == 4 || kind == 13 || kind == 16 || kind == 14) {
	        	// The shadow is centred on x and sits just above posY. It ignores z, so it stays
	        	// on the ground while the sprite is lifted.
	        	GameScreen.shadowImages[1].draw(graphics, super.x + super.offsetX + viewX + (super.width >> 1) - (GameScreen.shadowImages[1].width >> 1), super.posY + super.offsetY + viewY + super.height - (GameScreen.shadowImages[1].height >> 1) - 2);
	        }
	        
	        if(kind == 20) {
	            // Drawn at ground position, without z or offsetY.
	            sprites[1].draw(graphics, super.x + super.offsetX + viewX + shiftX, super.posY + viewY - 2 + shiftY);
	        }
	
	        // spriteRow shifts the frame number, so sprites must have frame + spriteRow entries.
	        // Adding z means a negative z draws higher.
	        sprites[frame + spriteRow].draw(graphics, super.x + super.offsetX + viewX + shiftX, super.posY + viewY + super.z + super.offsetY + shiftY);
	        if(kind != 6) {
	        	GameScreen.current.drawLedges(graphics, this, viewX, viewY);
	        }

	        if(kind == 13) {
	            // Noticed state: the bubble is drawn 3 pixels above the sprite top.
	            if(heading == 1) {
	                int halfWidth = GameScreen.speechImages[1].width >> 1;
	                int bubbleHeight = GameScreen.speechImages[1].height;
	                GameScreen.speechImages[1].draw(graphics, super.x - halfWidth + viewX + shiftX, super.posY + viewY + super.z + super.offsetY + shiftY - bubbleHeight - 3);
	            }
	        } else if(kind == 16 && heading == 0 && targetX != -1 && step == 0) {
	            int halfWidth = GameScreen.speechImages[0].width >> 1;
	            int bubbleHeight = GameScreen.speechImages[0].height;
	            GameScreen.speechImages[0].draw(graphics, super.x - halfWidth + viewX + shiftX, super.posY + viewY + super.z + super.offsetY + shiftY - bubbleHeight - 3);
	        }
	    }
	}
}
