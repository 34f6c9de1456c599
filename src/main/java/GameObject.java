/*
 * Runs every actor of a tile-based side-scrolling game: the player (type 0), enemies, pickups,
 * platforms, ropes, switches, save points and spawners all share this one class and pick their
 * behaviour from the numeric type. load decodes a short record into fields and a start state.
 * update runs once per frame: it folds direct posX/posY edits into 8-bit fixed-point positions,
 * integrates velocity and one-shot acceleration, then runs the per-type state machine, which calls
 * shared helpers for terrain probing, collisions, damage and spawning. paint draws each object and
 * advances its animation. Many fields are static and shared by all instances, above all the tile
 * probe results that probeGround writes, so an object must read them straight after its own probe.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class GameObject
{
    /**
     * The timers, including hurtCooldownTime, all count down in frameMillis units. damageTable is
     * indexed by attackLevel 0 to 3. nearRange and farRange are [gap, width, up, down] for the
     * sense box in update.
     */
    static
    {
        // Runs once when the class is loaded. reset() leaves all of these fields unchanged, so
        // attack level, combo level and the bonus counters keep whatever values they last had.
        bonusTotal = 0;
        bonusTimer = 0;
        bonusActive = false;
        hurtCooldownTime = 900;
        flightMode = false;
        invincible = false;
        nearRange = new int[]{0, 12, 10, 10};
        farRange = new int[]{0, 50, 10, 10};
        damageTable = new int[]{10, 13, 15, 20};
        attackLevel = 0;
        comboLevel = 0;
    }

    /**
     * Used by spawnObject for transient actors, which then get their fields set one by one instead
     * of through load.
     */
    public GameObject()
    {
    }

    public GameObject(short[] data, int index, int count)
    {
        // load sets id, so it must run before the spawnTable entry is keyed by it. A second object
        // with the same id replaces the earlier entry, and respawn then rebuilds from that record.
        load(data);
        spawnTable.put(new Integer(id), new int[]{index, count});
    }

    /**
     * Grounded input handler for the player. It returns true while the player stays grounded or
     * starts a walk, and false after it has put the player into a fall. It sets canAct and
     * canInteract first, so the jump and attack checks in update accept input only when this
     * method ran on a grounded player.
     */
    private boolean handleKeys()
    {
        canAct = true;
        canInteract = true;
        // Actions 0 and 1 are the standing actions, so any velocity left over from a walk or
        // knockback is dropped here.
        if(action == 1 || action == 0)
        {
            velX = 0;
            velY = 0;
        }
        // Pressing toward the current facing starts or keeps a walk. Pressing the other way only
        // turns the player around and resets span during this call, so the walk starts on a later
        // update if the key is still down.
        if(GameCanvas.isKeyDown(4112))
        {
            if(facingLeft)
            {
                return startWalk();
            }
            facingLeft = true;
            span = 0;
        } else
        if(GameCanvas.isKeyDown(8256))
        {
            if(!facingLeft)
            {
                return startWalk();
            }
            facingLeft = false;
            span = 0;
        } else
        if(action == 3 && moveTicks >= 8 && action != 4)
        {
            setAction(4);
            velX = 0;
            return true;
        }
        boolean handled;
        // With no floor tile and nothing to ride, every grounded action turns into a fall. The
        // flags are cleared so update neither jumps nor attacks this frame.
        if(!onGround && standingOn == null)
        {
            startFallAt(0);
            canAct = false;
            canInteract = false;
            handled = false;
        } else
        {
            if(action == 14)
            {
                velX = 0;
                // Action 14 is held while key mask 16388 is off. When it comes on, the player
                // tries to return to standing through action 12.
                if(!GameCanvas.isKeyDown(16388) && !GameCanvas.isKeyHeld(16388))
                {
                    // A press of key mask 33024 drops the player through the floor only when the
                    // foot tile is 15 or the player is riding something. When that something is a
                    // type 50 or type 33 platform, the player stays on it.
                    if(!GameCanvas.isKeyHeld(33024) && !GameCanvas.isKeyDown(33024) || footTile != 15 && standingOn == null)
                    {
                        if(GameCanvas.isKeyDown(4112))
                        {
                        }
                    } else
                    if(standingOn == null || standingOn.type != 50 && standingOn.type != 33)
                    {
                        startFallAt(0);
                        // Moving 24 px puts the player one whole tile lower, below the tile of
                        // value 15, before the fall starts.
                        posY += 24;
                        standingOn = null;
                    }
                } else
                {
                    // Scans every tile column covered by the box, in the row just above its top
                    // edge. Example: bounds[0] 50 and bounds[2] 70 check only column 2, the row
                    // above bounds[1] / 24.
                    int left = bounds[0];
                    int right = bounds[2];
                    int highest = 0;
                    for(int column = left / 24; column <= right / 24; column++)
                    {
                        int tile = GameCanvas.getTile(column, bounds[1] / 24 - 1);
                        if(tile > highest)
                        {
                            highest = tile;
                        }
                    }
                    // stand up only when there is room above
                    if(highest <= 15)
                    {
                        setAction(12);
                    }
                    // Clearing input here stops the same press from being read again on the next
                    // update.
                    GameCanvas.clearKeys();
                }
            } else
            if(action == 13)
            {
                velX = 0;
                if(isAnimationDone())
                {
                    setAction(14);
                }
            } else
            if(action == 12)
            {
                velX = 0;
                if(isAnimationDone())
                {
                    setAction(1);
                }
            } else
            if(!GameCanvas.isKeyDown(33024) && !GameCanvas.isKeyHeld(33024))
            {
                // An idle player in action 0 switches to action 1 on every update where
                // GameCanvas.idleFrames is a multiple of 100.
                if(action == 0 && GameCanvas.idleFrames % 100 == 0)
                {
                    setAction(1);
                } else
                if(action == 4)
                {
                    // Action 4 keeps any remaining velX, so it goes on sliding along a slope until
                    // its animation ends.
                    if(velX != 0)
                    {
                        applySlopeVelocity();
                    }
                    if(isAnimationDone())
                    {
                        setAction(0);
                    }
                } else
                if(action != 1 || isAnimationDone())
                {
                    // Any other action returns to 0 unless it is an unfinished action 1. Action 20
                    // returns to 14 instead.
                    setAction(action == 20 ? 14 : 0);
                }
            } else
            {
                // A press of key mask 33024 starts action 13. The keys are cleared so the press is
                // not read again.
                setAction(13);
                GameCanvas.clearKeys();
            }
            handled = true;
        }
        return handled;
    }

    /**
     * Turns horizontal speed into vertical speed for the slope tile under the feet. Tiles 16 and
     * 17 are full slopes (velY = ±velX), tiles 18/19 and 20/21 are half slopes (velY = ±velX/2),
     * and any other tile leaves velY alone. It reads the shared footTile, so it must follow this
     * object's own probeGround or resolveTerrain.
     */
    private void applySlopeVelocity()
    {
        if(footTile != 18 && footTile != 19)
        {
            if(footTile != 21 && footTile != 20)
            {
                if(footTile == 16)
                {
                    velY = velX;
                } else
                {
                    if(footTile != 17)
                    {
                        return;
                    }
                    velY = -velX;
                }
            } else
            {
                // Unary minus binds before the shift, so velX 2048 gives -1024 here, 4 px up per
                // update.
                velY = -velX >> 1;
            }
        } else
        {
            velY = velX >> 1;
        }
        // Upward slope speed is dropped for every type except 70. Climbing is then left to the
        // floor snap in resolveTerrain.
        if(velY < 0 && type != 70)
        {
            velY = 0;
        }
    }

    /**
     * Starts or continues a walk. It returns false and starts a fall when there is no floor and
     * nothing to ride. Otherwise the player walks at velX ±2048, which is 8 px per update because
     * pixel positions are fixedX >> 8.
     */
    private boolean startWalk()
    {
        velY = 0;
        boolean walking;
        if(!onGround && standingOn == null)
        {
            startFallAt(0);
            canAct = false;
            canInteract = false;
            walking = false;
        } else
        {
            // moveTicks is reset only on entering action 3, so the count builds up across repeated
            // calls while the walk goes on.
            if(action != 3)
            {
                moveTicks = 0;
            }
            setAction(3);
            int speed = 2048;
            if(facingLeft)
            {
                velX = -speed;
            } else
            {
                velX = speed;
            }
            applySlopeVelocity();
            walking = true;
        }
        return walking;
    }

    /**
     * Lands the player from a fall or jump. It puts the feet on the last pixel row above the tile
     * boundary below the box, picks a light or heavy landing animation and stops horizontal
     * motion.
     */
    private void land()
    {
        // Example: bounds[3] 100 gives (101 / 24) * 24 = 96, and the decrement makes posY 95. If
        // the foot tile is not solid and not 15 while the tile below is solid (24 or more), the
        // player goes a further tile down, to 119.
        posY = (bounds[3] + 1) / 24 * 24;
        posY--;
        if(footTile < 24 && footTile != 15 && belowFootTile >= 24)
        {
            posY += 24;
        }
        // A small downward speed is left in place. Only velX is cleared, below.
        velY = 512;
        // a long fall uses the heavy landing
        setAction(GameCanvas.player.posY - fallStartY > 85 ? 9 : 8);
        sprinting = false;
        shortPress = false;
        // actionReady lets the player do one air attack (action 19) per jump. Only landing sets it
        // again.
        actionReady = true;
        velX = 0;
    }

    private void resetMotion()
    {
        accelY = 0;
        accelX = 0;
        velY = 0;
        velX = 0;
    }

    /**
     * Uses the player's attack box, not the player's body, so this is true only while an attack
     * reaches this object.
     */
    private boolean overlapsPlayer()
    {
        return boxesOverlap(GameCanvas.player.attackBox, bounds);
    }

    /**
     * Compares pixel positions. When they are equal the object faces right.
     */
    private void facePlayerPosition()
    {
        facingLeft = GameCanvas.player.posX < posX;
    }

    private void facePlayer()
    {
        // Compares fixed-point positions, so a sub-pixel difference is enough to turn the object.
        // It faces left whenever it is right of the player.
        facingLeft = fixedX - GameCanvas.player.fixedX > 0;
    }

    /**
     * True when any occupied trigger slot lies within approxDistance 80 of this box's centre. The
     * scan visits the 7 triples that start at 0, 3 … 18, so triggerSlots needs at least 21
     * entries.
     */
    private boolean isNearTrigger()
    {
        for(int slot = 0; slot < 20; slot += 3)
        {
            if(GameCanvas.triggerSlots[slot] != 0 && GameCanvas.approxDistance(GameCanvas.triggerSlots[slot + 1] - (bounds[0] + bounds[2] >> 1), GameCanvas.triggerSlots[slot + 2] - (bounds[1] + bounds[3] >> 1)) < 80)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Run by type 73 objects that are not hidden. Visible actors other than this one are skipped
     * when they carry flag 0x400 or are in state 3, 5, 6 or 7.
     */
    private void crushActors()
    {
        for(int index = 0; index < GameCanvas.visibleActorCount; index++)
        {
            GameObject other = GameCanvas.drawList[index];
            if(other != null && other != this && (other.flags & 0x400) == 0 && other.state != 7 && other.state != 3 && other.state != 5 && other.state != 6)
            {
                // anchorY 1 serves as the switch that makes a type 73 object harmful. Each
                // overlapping interactable actor or type 70 takes 20 damage on every update the
                // overlap lasts.
                if(anchorY == 1 && (other.isInteractable() || other.type == 70) && other.bounds != null && boxesOverlap(other.bounds, bounds))
                {
                    other.applyDamage(20, false);
                } else
                if(anchorY == 1 && other.type == 50 && other.state <= 101)
                {
                    // A type 50 rope platform in state 101 or lower checks this box against its
                    // rope, so this object can cut the rope.
                    other.checkSwingTrigger(bounds);
                }
            }
        }
    }

    /**
     * On touch, this writes the checkpoint into saveData at fixed byte offsets: 14 id, 16 x, 18 y,
     * 20 facing (one byte), 23 max health, 27 stars, 29 coins, 31 attack level, 33 combo level, 35
     * and 37 upgrade scores, 39 flag bits, 41, 45 and 47 for stats 0, 2 and 3, and 49 for stat 4 in
     * thousands. Shorts take two bytes, so any new field must avoid these.
     */
    private void checkSavePoint()
    {
        if(boxesOverlap(bounds, GameCanvas.player.bounds))
        {
            // The checkpoint id is read before it is overwritten. saveRecord(true) runs only when
            // that offset held 0, which is the first checkpoint of a save. All values are cast to
            // short, so anything above 32767 wraps.
            short previous = GameCanvas.readShortAt(GameCanvas.saveData, 14);
            GameCanvas.writeShort(GameCanvas.saveData, 14, (short)id);
            GameCanvas.writeShort(GameCanvas.saveData, 16, (short)posX);
            GameCanvas.writeShort(GameCanvas.saveData, 18, (short)posY);
            GameCanvas.writeByte(GameCanvas.saveData, 20, GameCanvas.player.facingLeft ? 1 : 0);
            GameCanvas.writeShort(GameCanvas.saveData, 47, (short)GameCanvas.stats[3]);
            GameCanvas.writeShort(GameCanvas.saveData, 45, (short)GameCanvas.stats[2]);
            GameCanvas.writeShort(GameCanvas.saveData, 41, (short)GameCanvas.stats[0]);
            // Stat 4 is stored in thousands and truncated: 12345 is stored as 12.
            GameCanvas.writeShort(GameCanvas.saveData, 49, (short)(GameCanvas.stats[4] / 1000));
            GameCanvas.writeShort(GameCanvas.saveData, 23, (short)GameCanvas.healthMax);
            GameCanvas.writeShort(GameCanvas.saveData, 27, (short)GameCanvas.bonusStars);
            GameCanvas.writeShort(GameCanvas.saveData, 29, (short)GameCanvas.coinCount);
            GameCanvas.writeShort(GameCanvas.saveData, 31, (short)attackLevel);
            GameCanvas.writeShort(GameCanvas.saveData, 33, (short)comboLevel);
            GameCanvas.writeShort(GameCanvas.saveData, 39, (short)GameCanvas.flagBits);
            for(int slot = 0; slot < 2; slot++)
            {
                GameCanvas.writeShort(GameCanvas.saveData, 35 + (slot << 1), (short)GameCanvas.upgradeScores[slot]);
            }
            if(previous == 0)
            {
                GameCanvas.saveRecord(true);
            }
            // The save point removes itself, so touching it again does nothing. The loop then
            // writes every actor that has a storeSlot other than -1 through saveActor.
            GameCanvas.removeActor(this);
            for(int index = 0; index < GameCanvas.actorCount; index++)
            {
                if(GameCanvas.actors[index] != null && GameCanvas.actors[index].storeSlot != -1)
                {
                    GameCanvas.saveActor(GameCanvas.actors[index], GameCanvas.actors[index].storeSlot);
                }
            }
            for(int index = 0; index < GameCanvas.maxActors; index++)
            {
                if(GameCanvas.actorSaveFlags[index] == -1)
                {
                    // Actors marked removed get the action byte of their record set to -1.
                    // Records are 15 bytes apart.
                    GameCanvas.actorSaveData[index * 15] = -1;
                }
            }
        }
    }

    /**
     * Creates a transient actor and adds it to the canvas. The new object is also left in the
     * static field spawned, and the callers that change it further read it straight after this
     * call, because the next spawn overwrites that field. id -1 makes respawn remove the object
     * instead of rebuilding it from level data.
     */
    private GameObject spawnObject(int objectType, int spriteId, int actionId, int offsetX, int offsetY, int objectStartState, boolean scatter)
    {
        spawned = new GameObject();
        spawned.id = -1;
        spawned.linkedId = -1;
        spawned.screenDistance = 2;
        spawned.type = objectType;
        spawned.sprite = GameCanvas.getSprite(spriteId);
        spawned.setAction(actionId);
        // Pickups (type 35) that are spawned here get a 6000 ms lifetime: originX 0 switches on
        // the expiry countdown in updatePickup, which level pickups turn off with originX -1.
        if(objectType == 35)
        {
            spawned.span = 6000;
            spawned.originX = 0;
            if((GameCanvas.player.flags & 0x1000) != 0)
            {
                spawned.flags |= 0x1000;
            }
            // Scattered pickups start in state 105 and cannot be collected for hitTimer 500. Their
            // random speed is multiplied by 256 on x and 512 on y, each with a random sign.
            if(scatter)
            {
                spawned.state = 105;
                spawned.hitTimer = 500;
                spawned.velX = GameCanvas.randomRange(2, 4) << 8;
                if(GameCanvas.randomRange(0, 2) == 0)
                {
                    spawned.velX = -spawned.velX;
                }
                spawned.velY = GameCanvas.randomRange(2, 4) << 9;
                if(GameCanvas.randomRange(0, 2) == 0)
                {
                    spawned.velY = -spawned.velY;
                }
            }
        }
        spawned.startState = objectStartState;
        spawned.posX = posX + offsetX;
        spawned.posY = posY + offsetY;
        // Scattered objects face away from the spawner. Flag bit 1 mirrors facingLeft, as update
        // does at its end.
        spawned.facingLeft = scatter ? !facingLeft : facingLeft;
        if(spawned.facingLeft)
        {
            spawned.flags |= 1;
        } else
        {
            spawned.flags &= ~1;
        }
        spawned.updateBounds();
        GameCanvas.addActor(spawned);
        return spawned;
    }

    /**
     * Changes the action and restarts its animation only when the action is new. Setting the
     * current action again changes nothing. It clears flag 0x40, which stops frame advance in
     * paint, and marks the bounds so update recomputes them at its end.
     */
    private void setAction(int newAction)
    {
        if(type == 0 && newAction == 7)
        {
            // For the player, entering action 7 records the height where the fall began. land()
            // uses it to choose the heavy landing.
            fallStartY = posY;
        }
        if(newAction != action)
        {
            prevAction = action;
            action = newAction;
            frame = 0;
            frameTick = 0;
            flags &= ~0x40;
            boundsDirty = true;
        }
    }

    /**
     * The sign of frameTick and action chooses the drawing: an animated sequence when frameTick >=
     * 0, a single static frame when only action >= 0, and parts by frame when both are negative.
     * It draws into the static graphics field, which must be set first.
     */
    private void draw(int cameraX, int cameraY)
    {
        if(sprite != null)
        {
            if(frameTick >= 0)
            {
                sprite.drawSequenceFrame(graphics, action, frame, posX, posY, flags, cameraX, cameraY);
            } else
            if(action >= 0)
            {
                sprite.drawFrame(graphics, action, posX, posY, flags);
            } else
            if(frame >= 0)
            {
                sprite.drawParts(graphics, frame, posX, posY, flags, cameraX, cameraY);
            }
        }
    }

    /**
     * Runs the shared attack-effect actor from the player's attack actions 15 to 20. On the
     * attack's first tick it shows the effect sequence playerAction - 15 from sprite 11 at the
     * player's position, so action 17 plays sequence 2. While that sequence is unfinished it is
     * left alone. Otherwise flags 0x80 and 0x400 hide it.
     */
    private static void updateEffect(int playerAction, int playerFrame, int playerTick)
    {
        if(playerAction >= 15 && playerAction <= 20)
        {
            if(playerFrame == 0 && playerTick == 0)
            {
                GameCanvas.attackEffect.sprite = GameCanvas.sprites[11];
                GameCanvas.attackEffect.action = playerAction - 15;
                GameCanvas.attackEffect.frame = 0;
                GameCanvas.attackEffect.frameTick = 0;
                GameCanvas.attackEffect.flags &= ~0x80;
                GameCanvas.attackEffect.flags &= ~0x400;
                GameCanvas.attackEffect.posX = GameCanvas.player.posX;
                GameCanvas.attackEffect.posY = GameCanvas.player.posY;
                GameCanvas.attackEffect.facingLeft = GameCanvas.player.facingLeft;
                return;
            }
            if(!GameCanvas.attackEffect.isAnimationDone())
            {
                return;
            }
        }
        GameCanvas.attackEffect.flags |= 0x80;
        GameCanvas.attackEffect.flags |= 0x400;
    }

    /**
     * Damages the player. It is ignored while the player is in action 11 or this object is in
     * action 10. cooldownTimer blocks further hits for hurtCooldownTime (900), counted down in
     * update by frameMillis. Damage 500 always passes the cooldown check, and that is the value
     * type 73 objects use.
     */
    private void hurt(int hitType, int damage, int force, GameObject source)
    {
        if(GameCanvas.player.action != 11 && action != 10)
        {
            boolean hit;
            if(cooldownTimer > 0 && damage != 500)
            {
                hit = false;
            } else
            {
                cooldownTimer = hurtCooldownTime;
                // invincible keeps health unchanged, but the hit still plays its sound, knockback
                // and effect. Health never goes below 0.
                if(GameCanvas.healthCurrent > 0 && !invincible)
                {
                    GameCanvas.healthCurrent -= damage;
                    if(GameCanvas.healthCurrent < 0)
                    {
                        GameCanvas.healthCurrent = 0;
                    }
                }
                hit = true;
            }
            if(hit)
            {
                GameCanvas.playMusic(7);
                // Only a player in state 0 enters the knockback action 10.
                if(state == 0)
                {
                    setAction(10);
                }
                if(!GameCanvas.censored)
                {
                    spawnObject(39, 10, 1, 0, -GameCanvas.randomRange(10, 20), 302, GameCanvas.random.nextInt() % 2 == 0);
                }
                // The player turns to face the source. When hurt by its own tile hazard, the
                // source is the player itself, so the test is false and it faces right.
                facingLeft = source.posX < posX;
                velX = 0;
                if(velX < 0 ? wallLeft : velX <= 0 && facingLeft ? wallLeft : wallRight)
                {
                    velX = 0;
                }
            }
        }
    }

    /**
     * Enters a new state and runs that state's entry actions for the object's type. It does
     * nothing when the state is unchanged unless force is set, which applyDamage uses to restart
     * the hit reaction on every hit. state is assigned after the type switch, so an entry action
     * reads the old state.
     */
    private void changeState(int newState, boolean force)
    {
        if(force || newState != state)
        {
            typeSwitch:
            switch(type)
            {
            case 1:
                switch(newState)
                {
                case 1:
                    setAction(1);
                    break;

                // Hit reaction: action 4, turned toward the player, motion stopped.
                case 2:
                    setAction(4);
                    facePlayerPosition();
                    resetMotion();
                    break;

                case 3:
                    if(!GameCanvas.censored)
                    {
                        spawnObject(39, 10, 2, 0, -20, 302, facingLeft);
                    }
                    break;

                case 4:
                    phase = 0;
                    break;

                case 101:
                    setAction(1);
                    break;

                case 102:
                    // kindLevel 0 attacks with action 2, any other level with action 3.
                    if(kindLevel() == 0)
                    {
                        setAction(2);
                    } else
                    {
                        setAction(3);
                    }
                    velX = 0;
                    break;

                case 103:
                    setAction(0);
                    resetMotion();
                    // The cooldown before chasing again is 500 for kindLevel 1 and 400 for the
                    // others, counted down in update's state 103.
                    if(kindLevel() == 1)
                    {
                        counter = 500;
                        break;
                    }
                    counter = 400;
                    break;

                case 104:
                    // The type 56 child runs its own sequence. Update's state 104 waits until the
                    // child reaches its state 102 before this enemy appears.
                    spawnObject(56, 12, 9, 0, 0, -1, false);
                    spawned.changeState(100, false);
                    spawned.counter = 0;
                    spawned.variant = 1;
                    child = spawned;
                    break;

                case 105:
                    setActionQuiet(5);
                    facePlayerPosition();
                    break;

                default:
                    break;
                }
                break;

            case 5:
            {
                int idleAction = direction == 8 ? 0 : 2;
                switch(newState)
                {
                case 3:
                    if(direction == 8)
                    {
                        setAction(1);
                    } else
                    {
                        setAction(3);
                    }
                    resetMotion();
                    break;

                case 101:
                    setAction(idleAction);
                    // A random starting frame keeps several copies from animating in step.
                    frame = GameCanvas.randomRange(0, sprite.frameCount(action) - 1);
                    break;

                default:
                    break;
                }
                break;
            }

            case 52:
                switch(newState)
                {
                case 103:
                    counter = 500;
                    break;

                default:
                    break;
                }
                break;

            case 70:
                // Type 70 always turns toward the player before any entry action.
                facePlayer();
                switch(newState)
                {
                case 0:
                    flags &= ~0x80;
                    break;

                case 2:
                    // Launch: velY -850 sends the object upward. velX sends it away from the
                    // player, or away from target when one is set: an object left of the player
                    // gets -600. The target is then dropped.
                    velY = -850;
                    if(target == null)
                    {
                        facePlayerIfFar(600);
                        velX = -(fixedX - GameCanvas.player.fixedX < 0 ? 600 : -600);
                    } else
                    {
                        if(abs(target.fixedX - fixedX) > 600)
                        {
                            facingLeft = target.posX < posX;
                        }
                        velX = (fixedX - target.fixedX < 0 ? -1 : 1) * 600;
                        target = null;
                    }
                    // For kind 1, swingValue works as a flag. 0 means the launch animation is
                    // still to play. Update's state 2 sets it to 1 and only then lets landing lead
                    // to state 102.
                    if(kind == 1)
                    {
                        if(state == 106)
                        {
                            swingValue = 1;
                            break;
                        }
                        setAction(3);
                        swingValue = 0;
                        break;
                    }
                    if(kind == 3)
                    {
                        // Launching a kind 3 object drops its rope box and turns it into a
                        // pushable kind 1 object.
                        cells = null;
                        pushable = true;
                        kind = 1;
                    }
                    break;

                case 3:
                    if(!GameCanvas.censored)
                    {
                        spawnObject(39, 10, 2, 0, -10, 302, facingLeft);
                    }
                    break;

                case 102:
                    resetMotion();
                    break;

                case 103:
                    setAction(2);
                    counter = 2000;
                    break;

                case 104:
                    setAction(3);
                    break;

                case 105:
                    counter = 1024;
                    setAction(0);
                    break;

                case 106:
                    setAction(5);
                    break;

                case 107:
                    resetMotion();
                    setAction(3);
                    break;

                case 108:
                    resetMotion();
                    break;

                case 109:
                    setAction(1);
                    break;

                case 110:
                    resetMotion();
                    break;

                case 111:
                    swingValue = 0;
                    resetMotion();
                    counter = 200;
                    setAction(3);
                    break;

                case 114:
                    // Sets up the pendulum swing: a 1024 start speed, a 45 unit angle limit and a
                    // step of 32, driven by updateSwing.
                    setAction(4);
                    resetMotion();
                    swingCentered = false;
                    swingAmplitude = 1024;
                    baseAmplitude = 1024;
                    baseSwingLimit = 45;
                    swingLimit = 45;
                    swingStep = 32;
                    baseSwingStep = 32;
                    counter = 0;
                    phase = 1;
                    savedPhase = 1;
                    span = 1;
                    swingValue = swingAmplitude;
                    savedSpeed = swingAmplitude;
                    break;

                case 115:
                    resetMotion();
                    swingValue = 0;
                    // Rope drop: the current x and the top of the box become the pivot. The object
                    // then falls at velY 425 until the rope length is reached in update's state
                    // 115.
                    originX = posX;
                    updateBounds();
                    anchorY = bounds[1];
                    setAction(3);
                    velY = 425;
                    break;

                default:
                    resetMotion();
                    break;
                }
                break;

            case 73:
                switch(newState)
                {
                case 104:
                    setActionQuiet(1);
                    updateBounds();
                    // If the object would appear inside the view, it goes back to spawnX before
                    // settling on the ground.
                    if(boxesOverlap(bounds, GameCanvas.viewBounds))
                    {
                        posX = spawnX;
                    }
                    updateBounds();
                    settleToGround();
                    break;

                case 105:
                    break;

                default:
                    // For any other state this skips the shared setup below, but state is still
                    // assigned after the switch.
                    break typeSwitch;
                }
                setActionQuiet(1);
                // States 104 and 105 both arm the object: anchorY 1 makes update hurt the player
                // and crush actors it touches. The carried type 28 object is held in action 6, so
                // it does not follow the player and moves with this object instead.
                anchorY = 1;
                activated = 1;
                carried = spawnObject(28, 11, 0, 0, 0, startState + 1, false);
                carried.setAction(6);
                break;

            default:
                break;
            }
            state = newState;
        }
    }

    /**
     * Lets the player ride this object by treating box as a floor. Attaching and detaching work
     * through the static standingOn, so only one object can carry the player at a time. update
     * moves the rider by the carrier's velocity.
     */
    private void carryPlayer(int unusedMargin, int[] box)
    {
        if(bounds != null)
        {
            if(standingOn == null)
            {
                // Predicts where the player's y will be one update from now, in pixels.
                int nextFeetY = GameCanvas.player.fixedY + GameCanvas.player.velY >> 8;
                // Attaches when the player is falling or still, has feet no more than 5 px below
                // the box top, is strictly inside its x range, and will reach the top next update.
                if(GameCanvas.player.velY >= 0 && GameCanvas.player.posY <= box[1] + 5 && GameCanvas.player.posX > box[0] && GameCanvas.player.posX < box[2] && (nextFeetY >= box[1] + (velY >> 8) || nextFeetY >= box[1]))
                {
                    standingOn = this;
                    GameCanvas.player.setAction(8);
                    GameCanvas.player.posY = box[1] + 1;
                    rideDone = false;
                }
            } else
            if(standingOn == this)
            {
                GameCanvas.player.updateBounds();
                // Detaches when the player is not falling, no longer overlaps the box and moves up
                // relative to it, or when the player's x leaves the box.
                if(GameCanvas.player.action != 7 && !boxesOverlap(GameCanvas.player.bounds, box) && GameCanvas.player.velY - velY < 0 || GameCanvas.player.posX > box[2] || GameCanvas.player.posX < box[0])
                {
                    standingOn = null;
                    GameCanvas.player.velX = 0;
                    GameCanvas.player.velY = 0;
                } else
                if(standingOn.type == 33)
                {
                    // Each carrier type holds the rider at its own offset. Type 33 uses 4 px below
                    // its top while moving down and 1 px otherwise. Type 39 also adds its child's
                    // velX to the player.
                    GameCanvas.player.posY = box[1] + (standingOn.velY >= 0 ? 4 : 1);
                } else
                if(standingOn.type == 50)
                {
                    GameCanvas.player.posY = box[1];
                } else
                if(standingOn.type == 39)
                {
                    GameCanvas.player.posY = box[1] + 1;
                    if(child != null)
                    {
                        GameCanvas.player.velX += child.velX;
                    }
                } else
                {
                    // The default case also copies the carrier's vertical speed to the player.
                    GameCanvas.player.velY = velY;
                    GameCanvas.player.posY = box[1] + 5;
                }
            }
        }
    }

    /**
     * Flag 0x100 marks an object as someone's target and is cleared on the old target. A type 52
     * object checks this flag and does not react to attacks while it is set.
     */
    private void setTarget(GameObject newTarget)
    {
        if(target != null)
        {
            target.flags &= ~0x100;
            target = null;
        }
        if(newTarget != null)
        {
            target = newTarget;
            newTarget.flags |= 0x100;
        }
    }

    /**
     * Handles death. It uses up a life, then either rebuilds a level object from its record and
     * starts a respawn delay, or removes the object. Flag 4 always revives. Example: lives 1 drops
     * to 0 and revives; lives 0 drops to -1 and does not revive unless flag 4 is set.
     */
    private void respawn(boolean ignored)
    {
        pushable = false;
        ignoredCollider = null;
        boolean revive = false;
        lives--;
        int remaining = lives;
        if(lives < -1)
        {
            remaining = -1;
        }
        if((flags & 4) != 0 || remaining >= 0)
        {
            revive = true;
        }
        state = 0;
        velX = 0;
        velY = 0;
        accelX = 0;
        accelY = 0;
        if(id >= 0)
        {
            // Only level objects (id 0 and up) are rebuilt. Each spawnTable entry holds a byte
            // offset into levelData and a count of shorts.
            int[] entry = (int[])spawnTable.get(new Integer(id));
            if(entry != null)
            {
                // rebuild the spawn record from the little-endian level bytes
                int offset = entry[0];
                for(int index = 0; index < entry[1]; index++)
                {
                    // Only the low byte is masked, so the high byte brings the sign: bytes 0xFF,
                    // 0xFF give 255 + (-1 << 8) = -1.
                    GameCanvas.recordBuffer[index] = (short)((GameCanvas.levelData[offset++] & 0xff) + (GameCanvas.levelData[offset++] << 8));
                }
                load(GameCanvas.recordBuffer);
                if(revive)
                {
                    flags &= ~0x20;
                }
                // load reads lives again from the stat table, so the reduced count is put back
                // after it.
                lives = remaining;
            }
        } else
        {
            GameCanvas.removeActor(this);
        }
        flags |= 0x400;
        flags |= 0x800;
        // 0x800 was set just above, so the test depends only on revive. An object that will not
        // revive is removed. A reviving one goes to state 5, where startRespawnDelay clears 0x400
        // again.
        if((flags & 0x800) != 0 && !revive)
        {
            GameCanvas.removeActor(this);
        }
        if(revive)
        {
            startRespawnDelay();
        }
    }

    /**
     * Main terrain pass. probeGround refreshes the shared tile probes and returns a floor offset.
     * The method then snaps onto floors or below ceilings, and with checkWalls it detects walls
     * and pushes the box out of them. Callers read wallLeft, wallRight, hitCeiling, onGround and
     * the tile statics afterwards. With checkWalls false only the vertical snap is done.
     */
    private void resolveTerrain(boolean checkWalls, boolean ignored)
    {
        int groundOffset = probeGround();
        prevHeadTile = headTile;
        int top = bounds[1];
        wallLeft = false;
        wallRight = false;
        hitCeiling = false;
        leftTile = 0;
        rightTile = 0;
        if(snapVertical)
        {
            if(velY >= 0 && footTile >= 15)
            {
                // Moving down onto a floor tile lifts the object by the offset probeGround found.
                posY -= groundOffset;
            } else
            if(headTile >= 24)
            {
                hitCeiling = true;
                // A solid head tile pushes the object down just below it: top 50 moves by 24 - 2 +
                // 1 = 23 to 73, one pixel into the next row.
                posY += 24 - top % 24 + 1;
            }
        }
        if(type != 0 || standingOn == null)
        {
            // For the player while riding, the bounds are not recomputed at this point.
            updateBounds();
        }
        // The side probes sit one pixel outside the box. The lowest probed row is 12 px above the
        // bottom, so the floor row is not read as a wall.
        int left = bounds[0] - 1;
        int right = bounds[2] + 1;
        int upper = bounds[1];
        int lower = bounds[3] - 12;
        if(checkWalls)
        {
            int upperLeftInner = GameCanvas.getTile(left / 24 + 1, upper / 24);
            int upperRightInner = GameCanvas.getTile(right / 24 - 1, upper / 24);
            int lowerLeftInner = GameCanvas.getTile(left / 24 + 1, lower / 24);
            int lowerRightInner = GameCanvas.getTile(right / 24 - 1, lower / 24);
            for(int row = upper / 24; row <= lower / 24; row++)
            {
                int leftValue = GameCanvas.getTile(left / 24, row);
                // Each side keeps the highest tile value it meets row by row. The scan stops at
                // the first row that finds a wall.
                if(leftValue > leftTile)
                {
                    leftTile = leftValue;
                    if(leftValue >= 24)
                    {
                        wallLeft = true;
                        // slopes at the feet are walkable, not walls
                        if(row == lower / 24 && (lowerLeftInner == 16 || lowerLeftInner == 18 || lowerLeftInner == 19))
                        {
                            wallLeft = false;
                        }
                    }
                }
                int rightValue = GameCanvas.getTile(right / 24, row);
                if(rightValue > rightTile)
                {
                    rightTile = rightValue;
                    if(rightValue >= 24)
                    {
                        wallRight = true;
                        if(row == lower / 24 && (lowerRightInner == 17 || lowerRightInner == 20 || lowerRightInner == 21))
                        {
                            wallRight = false;
                        }
                    }
                }
                if(wallLeft || wallRight)
                {
                    break;
                }
            }
            // Type 39 objects inside a wall move a whole tile away from it when the inner upper
            // tile is 16 or more.
            if(type == 39)
            {
                if(wallLeft)
                {
                    if(upperLeftInner >= 16)
                    {
                        posX += 24;
                    }
                } else
                if(wallRight && upperRightInner >= 16)
                {
                    posX -= 24;
                }
            }
            updateBounds();
            if(checkWalls)
            {
                // Walls on both sides cancel out: both flags are cleared and no push is made.
                if(wallLeft == wallRight)
                {
                    wallRight = false;
                    wallLeft = false;
                } else
                if(velX <= 0)
                {
                    if(wallLeft)
                    {
                        // Pushes right to the next tile boundary: bounds[0] 49 gives left 48 and a
                        // shift of 24 - 0 - 1 = 23, so the box's left edge becomes 72, just past
                        // the wall column that spans 48 to 71. probeGround then refreshes the tile
                        // probes at the new x.
                        posX += 24 - (left + 24) % 24 - 1;
                        probeGround();
                    } else
                    {
                        // Pushes left by how far the right probe reaches into its column:
                        // bounds[2] 100 gives right 101 and 101 % 24 = 5, so the right edge
                        // becomes 95, just before the wall column that starts at 96.
                        posX -= right % 24;
                        probeGround();
                    }
                } else
                if(wallRight)
                {
                    posX -= right % 24;
                    probeGround();
                } else
                {
                    posX += 24 - (left + 24) % 24 - 1;
                    probeGround();
                }
            }
            updateBounds();
            // The centre is recorded for alignToTiles, which can keep the centre fixed when a new
            // action changes the box size.
            lastCenterX = bounds[0] + bounds[2] >> 1;
            lastCenterY = bounds[1] + bounds[3] >> 1;
            return;
        }
    }

    /**
     * Type 50 objects are cut down when box touches their rope. The rope is the 10 px wide line
     * from anchorY down to posY. Objects that swing on their own (autoSwing) are never cut.
     */
    private void checkSwingTrigger(int[] box)
    {
        setScratchBox(0);
        if(boxesOverlap(box, scratchBox) && autoSwing == 0)
        {
            state = 102;
        }
    }

    /**
     * Writes solid (24) or empty (0) tiles over box, counting a tile only when the box covers at
     * least half of it in that direction. Example: a box from x 10 to 48 covers column (22 / 24) =
     * 0 to column (36 / 24) = 1.
     */
    private static void markTiles(int[] box, boolean clear)
    {
        int column = (box[0] + 12) / 24;
        int lastColumn = (box[2] - 12) / 24;
        int firstRow = (box[1] + 12) / 24;
        int lastRow = (box[3] - 12) / 24;
        for(; column <= lastColumn; column++)
        {
            for(int row = firstRow; row <= lastRow; row++)
            {
                if(clear)
                {
                    GameCanvas.setTile(column, row, 0);
                } else
                {
                    GameCanvas.setTile(column, row, 24);
                }
            }
        }
    }

    /**
     * Decodes a level record: [0] type, [1] id, [2] and [3] position, [4] action, [5] flags. With
     * flag 8, [6] to [9] give a trigger box as x and y offsets plus width and height. The meaning
     * of later entries depends on the type. It is used both at creation and by respawn.
     */
    private void load(short[] data)
    {
        id = data[1];
        posX = data[2];
        posY = data[3];
        fixedX = posX << 8;
        fixedY = posY << 8;
        type = data[0];
        facingLeft = (data[5] & 1) != 0;
        flags = data[5];
        // SHEETS maps type to a sprite index, with -1 for no sprite, and needs an entry for every
        // type loaded.
        if(SHEETS[type] != -1)
        {
            sprite = GameCanvas.getSprite(SHEETS[type]);
        }
        // The action is set quietly before the type switch, because type 38 reads it to choose its
        // phase.
        setActionQuiet(data[4]);
        if((flags & 8) != 0)
        {
            if(triggerBox == null)
            {
                triggerBox = new int[4];
            }
            triggerBox[0] = data[6] + posX;
            triggerBox[1] = data[7] + posY;
            triggerBox[2] = triggerBox[0] + data[8];
            triggerBox[3] = triggerBox[1] + data[9];
        }
        switch(type)
        {
        case 0:
            startState = 101;
            // Loading the player refills health to the maximum.
            GameCanvas.healthCurrent = GameCanvas.healthMax;
            health = 3;
            break;

        case 1:
            variant = data[10];
            // Variants 4 and up share the KINDS entries of variants 0 to 3 and start hidden
            // (0x80): variant 6 uses KINDS[2] = 2.
            kind = KINDS[variant < 4 ? variant : variant - 4];
            if(variant >= 4)
            {
                flags |= 0x80;
            }
            statRow = data[11];
            health = getStat(0);
            lives = getStat(2);
            // A record with a nonzero lives stat starts hidden in the respawn delay (state 5)
            // instead of appearing at once.
            if(lives != 0)
            {
                startRespawnDelay();
            }
            senseBox = new int[4];
            startState = 2;
            linkedId = data[12];
            // A linked enemy starts with activated 1, which makes it harmless until its link phase
            // runs out in update.
            if(linkedId != -1)
            {
                activated = 1;
                break;
            }
            if(variant < 4)
            {
                pushable = true;
            }
            break;

        case 5:
            kind = KINDS[data[6]];
            statRow = data[7];
            startState = 100;
            span = getStat(1);
            originX = getStat(2);
            updateBounds();
            // Action 0 gives direction 8. Action 2 gives 2 when facing left and 1 otherwise. Any
            // other action leaves direction at 0.
            if(data[4] == 0)
            {
                direction = 8;
                break;
            }
            if(data[4] == 2)
            {
                direction = facingLeft ? 2 : 1;
            }
            break;

        case 20:
            startState = 300;
            flags |= 0x80;
            phase = data[11];
            counter = data[10];
            break;

        case 21:
            flags |= 0x200;
            flags |= 0x1000;
            break;

        case 28:
            startState = 102;
            flags |= 0x80;
            break;

        case 33:
            phase = data[10];
            originX = data[12];
            counter = data[12];
            // span is the lift's top speed in 1/256 px: data[11] = 2 gives 512, which is 2 px per
            // update.
            span = data[11] << 8;
            startState = 3;
            break;

        case 35:
            startState = 103;
            span = 1;
            // originX -1 turns off the pickup expiry, so level pickups stay until collected.
            originX = -1;
            break;

        case 38:
            linkedId = data[7];
            if(linkedId != -1)
            {
                flags |= 0x1000;
            }
            counter = 3500;
            kind = data[6];
            // Action 0 selects actions 1, 2 and 0 for the switch. Any other action selects 19, 20
            // and 18.
            phase = action == 0 ? 0 : 1;
            break;

        case 45:
            activeRange = 4;
            break;

        case 50:
            activeRange = 4;
            originX = posX;
            amplitude = data[6];
            // The pivot sits amplitude pixels below the spawn y. The base values are kept so
            // updatePlatform can restore the swing after a ride.
            anchorY = posY + amplitude;
            swingAmplitude = data[7];
            baseAmplitude = data[7];
            baseSwingLimit = data[9];
            swingLimit = data[9];
            swingStep = data[8];
            baseSwingStep = data[8];
            autoSwing = data[10];
            if(autoSwing == 1)
            {
                state = 101;
            }
            counter = 0;
            phase = data[11];
            savedPhase = data[11];
            span = 1;
            swingValue = swingAmplitude;
            savedSpeed = swingAmplitude;
            initTriggerBox();
            break;

        case 51:
            activeRange = 2;
            break;

        case 52:
            activeRange = 2;
            span = data[6];
            startState = 1;
            break;

        case 53:
            activeRange = 2;
            amplitude = data[6];
            anchorY = posY + amplitude;
            linkedId = data[7];
            initTriggerBox();
            break;

        case 61:
            activeRange = 3;
            updateBounds();
            // A breakable block is split into 24 px cells: a 72 by 48 box gives 3 columns
            // (originX), 2 rows and 6 entries in cells, all intact (0) at first.
            span = bounds[2] - bounds[0];
            originX = span / 24;
            amplitude = bounds[3] - bounds[1];
            cells = new int[originX * (amplitude / 24)];
            if(type == 61)
            {
                counter = data[8];
            }
            startState = 319;
            break;

        case 70:
            kind = data[10];
            // The rope length is given in tiles. A kind 3 object with no length gets 96 px, which
            // is 4 tiles.
            ropeLength = data[12] * 24;
            if(kind == 3 && ropeLength == 0)
            {
                ropeLength = 96;
            }
            statRow = data[13];
            health = getStat(0);
            lives = getStat(2);
            if(lives != 0)
            {
                startRespawnDelay();
            }
            startState = 2;
            break;

        case 73:
            kind = data[10];
            swingValue = data[11] << 8;
            solid = true;
            anchorY = 0;
            startState = 100;
            break;

        case 74:
            activeRange = 4;
            kind = data[12];
            swingValue = data[13] << 8;
            direction = data[10];
            phase = data[11];
            linkedId = data[14];
            amplitude = data[15];
            break;

        default:
            break;
        }
        // This repeats the action set above, so it does anything only if a type case changed
        // action.
        setAction(data[4]);
        if(type == 0)
        {
            // The player drops tile by tile until it stands on a floor.
            settleToGround();
        } else
        if(type == 21)
        {
            // Types 21 and 20 take their boxes from the record instead of from a sprite.
            bounds = new int[4];
            attackBox = new int[4];
            visualBox = new int[4];
            bounds[0] = data[7] + posX;
            bounds[1] = data[8] + posY;
            bounds[2] = bounds[0] + data[9];
            bounds[3] = bounds[1] + data[10];
        } else
        if(type == 20)
        {
            bounds = new int[4];
            attackBox = new int[4];
            visualBox = new int[4];
            bounds[0] = posX;
            bounds[1] = posY;
            bounds[2] = bounds[0] + data[12];
            bounds[3] = bounds[1] + data[13];
        } else
        {
            updateBounds();
        }
    }

    /**
     * Tests whether segment P1-P2 meets segment P3-P4. Both numerators must share the
     * denominator's sign and be no larger in size, which puts both crossing parameters between 0
     * and 1. Parallel or collinear segments never count. Example: (0,0)-(10,10) against
     * (0,10)-(10,0) gives denominator 200 and numerators 100 and 100, so they meet. The products
     * are ints, so coordinates must stay small enough for them to fit.
     */
    private static boolean segmentsIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4)
    {
        int denominator = -(x2 - x1) * (y4 - y3) + (y2 - y1) * (x4 - x3);
        boolean hit;
        if(denominator == 0)
        {
            hit = false;
        } else
        {
            int numeratorA = -(x3 - x1) * (y4 - y3) + (y3 - y1) * (x4 - x3);
            int numeratorB = (x2 - x1) * (y3 - y1) - (y2 - y1) * (x3 - x1);
            hit = !sameSign(denominator, numeratorA) ? false : abs(numeratorA) > abs(denominator) ? false : !sameSign(denominator, numeratorB) ? false : abs(numeratorB) <= abs(denominator);
        }
        return hit;
    }

    /**
     * Boxes are [left, top, right, bottom] with inclusive edges, so boxes that only share an edge
     * or corner overlap: [0,0,10,10] meets [10,10,20,20]. A box of zero width and zero height
     * overlaps nothing.
     */
    private static boolean boxesOverlap(int[] first, int[] second)
    {
        return first[0] > second[2] ? false
                : first[2] < second[0] ? false
                : first[1] > second[3] ? false
                : first[3] < second[1] ? false
                : first[0] == first[2] && first[1] == first[3] ? false : second[0] != second[2] || second[1] != second[3];
    }

    private static int abs(int value)
    {
        return value < 0 ? -value : value;
    }

    /**
     * Sets an action and moves the object so chosen reference points stay where they were. Bit 1
     * sets the action after the moves, keeping the old box; otherwise the new action's box is
     * used. x: bit 4 keeps the centre from the last resolveTerrain; bit 8 snaps posX to a tile
     * centre. y: bit 0x20 keeps the centre, others snap to tile rows.
     */
    private void alignToTiles(int newAction, int alignFlags)
    {
        if((alignFlags & 1) == 0)
        {
            setAction(newAction);
            updateBounds();
        }
        if((alignFlags & 4) != 0)
        {
            int centerX = bounds[0] + bounds[2] >> 1;
            posX += lastCenterX - centerX;
        } else
        if((alignFlags & 8) != 0)
        {
            // posX 50 sits 2 px into column 2 and becomes 50 - (2 - 12) = 60, the centre of that
            // column (48 to 71).
            posX -= posX % 24 - 12;
        }
        if((alignFlags & 0x2000) != 0)
        {
            // Example: bounds[3] 100 puts posY on 95, the last row of the tile above. Bit 0x4000
            // rounds to the nearest row boundary instead.
            posY = bounds[3] / 24 * 24 - 1;
        } else
        if((alignFlags & 0x4000) != 0)
        {
            posY = (bounds[3] + 12) / 24 * 24 - 1;
        } else
        if((alignFlags & 0x100) != 0)
        {
            posY = bounds[1] / 24 * 24 - 1;
        } else
        if((alignFlags & 0x20) != 0)
        {
            int centerY = bounds[1] + bounds[3] >> 1;
            posY += lastCenterY - centerY;
        } else
        if((alignFlags & 0x400) != 0)
        {
            posY += posY - bounds[1];
        }
        if((alignFlags & 1) != 0)
        {
            setAction(newAction);
        }
    }

    /**
     * Takes amount off health and spawns a hit effect. A survivor may be forced back into hit
     * state 2 and cannot be hit again by the player until hitTimer, 200 here, counts below 0 in
     * update. A killed object enters state 3, which update turns into respawn, and adds 1 to stat
     * 0.
     */
    private void applyDamage(int amount, boolean react)
    {
        health -= amount;
        if(!GameCanvas.censored)
        {
            spawnObject(39, 10, 1, 0, -GameCanvas.randomRange(10, 20), 302, GameCanvas.random.nextInt() % 2 == 0);
        }
        if(health > 0)
        {
            if(react)
            {
                changeState(2, true);
            }
            hitTimer = 200;
        } else
        {
            changeState(3, false);
            GameCanvas.addStat(0, 1);
        }
        GameCanvas.playMusic(8);
    }

    /**
     * Player attack damage is damageTable[attackLevel] scaled by roll / 10. At attack level 2, a
     * roll of 12 gives 15 * 12 / 10 = 18.
     */
    private boolean checkHitByPlayer(boolean react)
    {
        boolean hit;
        if(state != 3 && hitTimer < 0 && (0x4000 & flags) == 0 && (0x400 & flags) == 0)
        {
            if(overlapsPlayer())
            {
                int roll = GameCanvas.randomRange(8, 14);
                applyDamage(damageTable[attackLevel] * roll / 10, react);
                // During an attack action (15 to 20) an extra effect is spawned.
                boolean attacking = GameCanvas.player.action >= 15 && GameCanvas.player.action <= 20;
                if(attacking)
                {
                    spawnObject(39, 10, 0, 0, -GameCanvas.randomRange(10, 20), 302, true);
                }
                hit = true;
            } else
            {
                hit = false;
            }
        } else
        {
            hit = false;
        }
        return hit;
    }

    /**
     * Tests whether outer contains inner, with inclusive edges. Any exception, such as a null box,
     * makes the result false.
     */
    private static boolean contains(int[] outer, int[] inner)
    {
        boolean inside = false;
        try
        {
            inside = outer[0] > inner[0] ? false : outer[2] < inner[2] ? false : outer[1] > inner[1] ? false : outer[3] >= inner[3];
        }
        catch(Exception exception)
        {
        }
        return inside;
    }

    /**
     * Gives a chase speed of 1 px per update toward the player, or 0 when the two are within 256
     * fixed units (1 px). An offset of -1000 means the player is to the right, so it returns +256.
     */
    private int chaseSpeed(int range)
    {
        int offset = fixedX - GameCanvas.player.fixedX;
        return abs(offset) > 256 ? offset < 0 ? 256 : -256 : 0;
    }

    private static int clampPush(int limit, int push)
    {
        // Returns push capped at 11, so one update never moves an actor by more than 11 px.
        // Negative values pass through unchanged.
        return push > 11 ? 11 : push;
    }

    /**
     * Clears the static references that tie the class to one game. Tile probe statics and the
     * progression values in the static block are left as they are.
     */
    public static void reset()
    {
        cheatMode = false;
        standingOn = null;
        spawned = null;
        selected = null;
        GameCanvas.player = null;
    }

    private void startFallAt(int speed)
    {
        // 36 is bits 0x20 and 4, so the fall keeps the box centre on both axes. Gravity 384 is
        // added every update, 1.5 px per update squared.
        alignToTiles(7, 36);
        velY = speed;
        accelY = 384;
    }

    private static boolean sameSign(int first, int second)
    {
        // Zero counts as sharing a sign with any value.
        return first >= 0 && second >= 0 || first <= 0 && second <= 0;
    }

    /**
     * This reads entry index of row statRow in GameCanvas.intTables: table 0 for types 1 and 5,
     * table 2 for type 70, three entries per row. Other types use stride 0 and always read
     * intTables[0][index]. For types 1 and 70, index 0 is health, 1 is contact damage and 2 is
     * lives.
     */
    private int getStat(int index)
    {
        int table = 0;
        int stride = 0;
        switch(type)
        {
        case 1:
            table = 0;
            stride = 3;
            break;

        case 5:
            table = 0;
            stride = 3;
            break;

        case 70:
            table = 2;
            stride = 3;
            break;

        default:
            break;
        }
        return GameCanvas.intTables[table][stride * statRow + index];
    }

    /**
     * Starts a fall at the given speed. Objects other than the player keep their vertical centre,
     * and those not in hit state 2 move to state 1, which for type 1 leads back to the chase.
     */
    private void fall(int speed)
    {
        if(GameCanvas.player != this)
        {
            alignToTiles(action, 32);
        }
        velY = speed;
        accelY = 384;
        if(GameCanvas.player != this && state != 2)
        {
            changeState(1, false);
        }
    }

    /**
     * Turns toward the player only when more than abs(range) fixed units apart. With 256 that is 1
     * px, so an object right on the player's x does not flip each update.
     */
    private void facePlayerIfFar(int range)
    {
        if(abs(GameCanvas.player.fixedX - fixedX) > abs(range))
        {
            facingLeft = GameCanvas.player.posX < posX;
        }
    }

    private void setScratchBox(int unused)
    {
        // The box is the rope of a type 50 or 53 object: 10 px wide, from the pivot at anchorY
        // down to the object.
        scratchBox[0] = posX - 5;
        scratchBox[2] = posX + 5;
        scratchBox[1] = anchorY;
        scratchBox[3] = posY;
    }

    /**
     * counter runs down by frameMillis, the same step every other timer here uses, so all timer
     * values share one unit.
     */
    private void decrementTimer()
    {
        counter -= GameCanvas.frameMillis;
    }

    /**
     * Same as setAction but without the bounds refresh and without the fall record.
     */
    private void setActionQuiet(int newAction)
    {
        if(newAction != action)
        {
            prevAction = action;
            action = newAction;
            frame = 0;
            frameTick = 0;
            flags &= ~0x40;
        }
    }

    private int kindLevel()
    {
        // Reads bits 1 to 4 of kind: kind 2 and 3 give 1, kind 4 gives 2, kind 0 and 1 give 0.
        return kind >> 1 & 0xf;
    }

    private boolean isAnimationDone()
    {
        // An animation counts as done on the last tick of its last frame. A frame with duration 0
        // counts as done at once. Example: 4 frames of duration 3 finish at frame 3, frameTick 2.
        // In this class frames advance only in paint.
        boolean done;
        if(frame != sprite.frameCount(action) - 1)
        {
            done = false;
        } else
        {
            int duration = sprite.getFrameDuration(action, frame);
            done = duration == 0 || frameTick == duration - 1;
        }
        return done;
    }

    /**
     * Whether other objects may damage this one. It is false with flag 0x4000, in the dead and
     * respawn states 3, 5, 6 and 7, and for hidden type 1 variants 4 and up in state 0 or 104.
     * Otherwise only a type 1 object that is not activated, or a type 70 object in state 103, is
     * interactable.
     */
    private boolean isInteractable()
    {
        boolean interactable;
        if((0x4000 & flags) != 0)
        {
            interactable = false;
        } else
        if(state != 5 && state != 6 && state != 7 && state != 3)
        {
            if(state != 0 && state != 104 || type != 1 || variant < 4)
            {
                if(type == 1)
                {
                    if(activated != 1)
                    {
                        return true;
                    }
                } else
                if(type == 70 && state == 103)
                {
                    return true;
                }
                interactable = false;
            } else
            {
                interactable = false;
            }
        } else
        {
            interactable = false;
        }
        return interactable;
    }

    /**
     * Hides the object and starts a 1500 unit countdown that updateRespawn runs through states 5,
     * 6 and 7.
     */
    private void startRespawnDelay()
    {
        state = 5;
        flags &= ~0x400;
        flags |= 0x80;
        counter = 1500;
    }

    /**
     * The trigger box covers the object's width from the pivot at anchorY down to its bottom, so
     * it takes in the whole rope. isVisible uses this box for types 50 and 53.
     */
    private void initTriggerBox()
    {
        activeRange = 4;
        updateBounds();
        if(triggerBox == null)
        {
            triggerBox = new int[4];
        }
        triggerBox[0] = bounds[0];
        triggerBox[1] = anchorY;
        triggerBox[2] = bounds[2];
        triggerBox[3] = bounds[3];
    }

    /**
     * Samples tiles in the column at posX around the box's head and feet into the shared statics,
     * and reports ground. The return value is how many pixels the feet have sunk into the floor,
     * less any slope depth. snapVertical tells resolveTerrain whether to apply it.
     */
    private int probeGround()
    {
        updateBounds();
        int offset = 0;
        int top = bounds[1];
        int bottom = bounds[3];
        onGround = false;
        snapVertical = velY != 0;
        int column = posX / 24;
        headTile = GameCanvas.getTile(column, top / 24);
        headTileBelow = GameCanvas.getTile(column, top / 24 + 1);
        footTile = GameCanvas.getTile(column, bottom / 24);
        aboveFootTile = GameCanvas.getTile(column, bottom / 24 - 1);
        belowFootTile = GameCanvas.getTile(column, bottom / 24 + 1);
        leftFootTile = GameCanvas.getTile(column - 1, bottom / 24);
        rightFootTile = GameCanvas.getTile(column + 1, bottom / 24);
        if(headTile >= 15)
        {
            snapVertical = true;
        }
        // Ground is a foot tile of 15 or more; an empty foot tile under a solid tile for a box at
        // least 24 tall, meaning it has sunk through; or, for a box wider than 29 px, floor tiles
        // on both sides.
        if(footTile >= 15 || footTile == 15 || footTile == 0 && aboveFootTile >= 24 && bottom - top >= 24 || bounds[2] - bounds[0] > 29 && leftFootTile >= 15 && rightFootTile >= 15)
        {
            // Example: bottom 100 gives offset 4, and lifting by 4 puts the bottom on 96, the top
            // row of that floor tile.
            offset = bottom % 24;
            // If the tile above the foot is also floor, the feet are a whole tile too deep. The
            // offset grows by 24 and the probe values move up one row.
            if(aboveFootTile >= 15)
            {
                offset += 24;
                belowFootTile = footTile;
                footTile = aboveFootTile;
            }
            if(offset > 0)
            {
                snapVertical = true;
            }
            // With solid tiles at and below the head, no snap is made, so the object is not pushed
            // up into the ceiling.
            if(headTile >= 24 && headTileBelow >= 24)
            {
                snapVertical = false;
            }
            onGround = true;
            // slope tiles lower the floor depending on the position inside the tile
            if(footTile >= 18 && footTile <= 21)
            {
                // Half slopes drop 1 px per 2 px across the tile. At posX % 24 = 10, tile 18
                // lowers the floor by 5 px, tile 19 by 17 and tile 20 by 19.
                int half = posX % 24 >> 1;
                if(footTile == 18)
                {
                    offset -= half;
                } else
                if(footTile == 19)
                {
                    offset -= half + 12;
                } else
                if(footTile == 20)
                {
                    offset -= 12 - half + 12;
                } else
                if(footTile == 21)
                {
                    offset -= 12 - half;
                }
                snapVertical = true;
            } else
            if(footTile == 16)
            {
                // Full slope tiles drop 1 px per 1 px across: tile 16 at posX % 24 = 6 lowers the
                // floor by 6 px, tile 17 by 18.
                offset -= posX % 24;
                snapVertical = true;
            } else
            if(footTile == 17)
            {
                offset -= 24 - posX % 24;
                snapVertical = true;
            }
        }
        return offset;
    }

    /**
     * Runs the respawn delay and returns true while it lasts. State 5 counts down until the
     * counter reaches 800, state 6 lasts one update, and state 7 counts the rest down to 0. Then
     * the object returns to state 0 and shows again.
     */
    private boolean updateRespawn()
    {
        boolean respawning;
        switch(state)
        {
        case 5:
            decrementTimer();
            if(counter <= 800)
            {
                state = 6;
            }
            respawning = true;
            break;

        case 6:
            state = 7;
            respawning = true;
            break;

        case 7:
            decrementTimer();
            if(counter <= 0)
            {
                if(triggerBox != null)
                {
                    // The trigger box becomes a copy of the player's box at this moment, so a type
                    // 1 object in state 0 finds the player inside it unless the player has moved
                    // off.
                    System.arraycopy(GameCanvas.player.bounds, 0, triggerBox, 0, 4);
                }
                changeState(0, false);
                flags &= ~0x80;
            }
            respawning = true;
            break;

        default:
            respawning = false;
            break;
        }
        return respawning;
    }

    /**
     * Like land() but with no action change: it puts the feet on the floor row and stops all
     * motion.
     */
    private void snapToFloor()
    {
        posY = (bounds[3] + 1) / 24 * 24;
        posY--;
        if(footTile < 24 && footTile != 15 && belowFootTile >= 24)
        {
            posY += 24;
        }
        velY = 0;
        velX = 0;
    }

    /**
     * Pushes this object out of every solid visible actor along x. It returns bits for the
     * non-player case: 2 when pushed back to the left, 1 when pushed back to the right. The player
     * always gets 0.
     */
    private int resolveSolidCollisions()
    {
        int blocked = 0;
        for(int index = GameCanvas.visibleActorCount - 1; index >= 0; index--)
        {
            if(GameCanvas.drawList[index] != null && GameCanvas.drawList[index] != this && GameCanvas.drawList[index].solid)
            {
                GameObject other = GameCanvas.drawList[index];
                other.updateBounds();
                if(type == 0)
                {
                    // The player is blocked only when below the other object's top, so standing on
                    // it does not push. The ridden object, pushable objects and type 73 do not
                    // block the player.
                    if(other != standingOn && boxesOverlap(other.bounds, bounds) && posY > other.bounds[1] && !other.pushable && other.type != 73)
                    {
                        if(posX < other.posX && bounds[2] - other.bounds[0] > 0)
                        {
                            // The player moves back by the overlap: bounds[2] 110 against
                            // other.bounds[0] 100 moves it 10 px left.
                            posX -= bounds[2] - other.bounds[0];
                        } else
                        if(posX > other.posX && other.bounds[2] - bounds[0] > 0)
                        {
                            posX += other.bounds[2] - bounds[0];
                        }
                    }
                } else
                {
                    if(type == 0 && other == standingOn && (bounds[0] > other.bounds[2] || bounds[2] < other.bounds[0]) && standingOn.type != 50)
                    {
                        standingOn = null;
                        startFallAt(0);
                    }
                    // Either object can exempt the other through ignoredCollider. Non-player
                    // objects use >= here, so boxes that only touch still set a blocked bit while
                    // moving 0 px.
                    if(boxesOverlap(other.bounds, bounds) && other.ignoredCollider != this && ignoredCollider != other)
                    {
                        if(posX < other.posX && bounds[2] - other.bounds[0] >= 0)
                        {
                            posX -= bounds[2] - other.bounds[0];
                            blocked |= 2;
                        } else
                        if(posX > other.posX && other.bounds[2] - bounds[0] >= 0)
                        {
                            posX += other.bounds[2] - bounds[0];
                            blocked |= 1;
                        }
                    }
                }
            }
        }
        return blocked;
    }

    /**
     * The player shoves pushable actors that are not respawning, moving them or itself by the
     * overlap capped at 11 px: an overlap of 15 moves 11. pushingLeft and pushingRight stay set
     * until the end of the player's update, so pushes in one direction are only partly repeated in
     * the same update. Each shoved actor gets pushed set, and type 1 uses that to stop.
     */
    private void pushActors()
    {
        updateBounds();
        for(int index = GameCanvas.visibleActorCount - 1; index >= 0; index--)
        {
            GameObject other = GameCanvas.drawList[index];
            if(other != null && other != this && (other.flags & 0x400) == 0 && other.pushable && other.state != 5 && other.state != 6 && other.state != 7)
            {
                other.updateBounds();
                if(boxesOverlap(other.bounds, bounds) && posY > other.bounds[1])
                {
                    if(posX < other.posX)
                    {
                        // A pushable actor that already touches a wall on the far side is not
                        // moved; the player is moved back instead, unless the player already
                        // pushed this way this update.
                        if(velX <= 0 && GameCanvas.player.onGround)
                        {
                            if(other.wallRight)
                            {
                                if(!pushingRight)
                                {
                                    posX -= bounds[2] - other.bounds[0];
                                }
                            } else
                            {
                                other.posX += clampPush(11, bounds[2] - other.bounds[0]);
                            }
                        } else
                        if(!wallLeft && !pushingRight)
                        {
                            posX -= clampPush(11, bounds[2] - other.bounds[0]);
                        } else
                        {
                            other.posX += clampPush(11, bounds[2] - other.bounds[0]);
                        }
                        pushingRight = true;
                    } else
                    if(posX >= other.posX)
                    {
                        if(velX >= 0 && GameCanvas.player.onGround)
                        {
                            if(other.wallLeft)
                            {
                                if(!pushingLeft)
                                {
                                    posX += other.bounds[2] - bounds[0];
                                }
                            } else
                            {
                                other.posX -= clampPush(11, other.bounds[2] - bounds[0]);
                            }
                        } else
                        if(!wallRight && !pushingLeft)
                        {
                            posX += clampPush(11, other.bounds[2] - bounds[0]);
                        } else
                        {
                            other.posX -= clampPush(11, other.bounds[2] - bounds[0]);
                        }
                        pushingLeft = true;
                    }
                    other.pushed = true;
                }
            }
        }
    }

    /**
     * Drops the object a tile at a time until probeGround finds a floor. velY 512 makes each probe
     * snap onto the floor it finds. It returns only once a floor is found somewhere below.
     */
    private void settleToGround()
    {
        while(true)
        {
            velY = 512;
            resolveTerrain(false, true);
            velY = 0;
            if(onGround)
            {
                return;
            }
            posY += 24;
        }
    }

    /**
     * Frees the first trigger slot holding this id. Other slots with the same id are left.
     */
    private void clearTriggerSlot()
    {
        for(int slot = 0; slot < 20; slot += 3)
        {
            if(GameCanvas.triggerSlots[slot] == id)
            {
                GameCanvas.triggerSlots[slot] = 0;
                break;
            }
        }
    }

    /**
     * Steps the pendulum used by type 50 and type 70. counter is the angle in 16.16 form (counter
     * >> 16), moved by swingValue << 8 each update in direction phase. Speed 1024 advances 4 angle
     * units per update. swingValue is the speed: it drops by swingStep on the way out and rises on
     * the way back.
     */
    private void updateSwing()
    {
        int speed = swingValue >= 0 ? swingValue : 0;
        if(phase == 1)
        {
            counter += speed << 8;
        } else
        {
            counter -= speed << 8;
        }
        // At exactly counter 0, the bottom of the swing, the speed is reset to swingAmplitude and
        // span flips so the speed starts to fall. The test is an exact match, so it fires only
        // when the steps land exactly on 0.
        if(counter == 0 && !swingCentered)
        {
            swingValue = swingAmplitude;
            span = -span;
            swingTurned = true;
            swingCentered = true;
        }
        // The swing turns when the angle reaches ±swingLimit (45 gives ±45 << 16) or the speed
        // runs out. phase and span flip, and swingTurned skips the next speed change.
        if(counter < swingLimit << 16 && swingValue > 0)
        {
            if(counter <= -(swingLimit << 16) || swingValue <= 0)
            {
                phase = -phase;
                span = -span;
                if(swingValue > 0)
                {
                    swingTurned = true;
                }
                swingCentered = false;
            }
        } else
        {
            phase = -phase;
            span = -span;
            if(swingValue > 0)
            {
                swingTurned = true;
            }
            swingCentered = false;
        }
        if(!swingTurned)
        {
            swingValue -= span * swingStep;
        } else
        {
            swingTurned = false;
        }
    }

    /**
     * Runs a pickup (type 35). State 0 waits to be collected, 100 grants the reward, 101 finishes
     * and removes the pickup, 102 waits for a second hit on a chest, and 104 to 106 are release
     * and drop delays. counter is how many reward rounds are left: 2 for a chest (action 4), 1 for
     * anything else.
     */
    private void updatePickup()
    {
        switch(state)
        {
        case 0:
            if(action == 4)
            {
                counter = 2;
            } else
            {
                counter = 1;
            }
            if(action < 4)
            {
                // Half the player's height in fixed units (height << 8, halved), so the pull aims
                // at the player's middle.
                int halfHeight = GameCanvas.player.bounds[3] - GameCanvas.player.bounds[1] << 7;
                distance = GameCanvas.approxDistance(GameCanvas.player.fixedX - fixedX, GameCanvas.player.fixedY - fixedY - halfHeight);
                // pickups close enough are pulled towards the player
                if(distance <= (id == -1 ? 40960 : 10240))
                {
                    velX = distance == 0 ? 0 : (GameCanvas.player.fixedX - fixedX << 10) / distance;
                    velY = distance == 0 ? 0 : (GameCanvas.player.fixedY - halfHeight - fixedY << 10) / distance;
                    if(GameCanvas.player.velX < 0 && !GameCanvas.player.wallLeft || GameCanvas.player.velX > 0 && !GameCanvas.player.wallRight)
                    {
                        velX += GameCanvas.player.velX;
                    }
                    if(GameCanvas.player.velY != 0)
                    {
                        velY += GameCanvas.player.velY;
                    }
                }
            }
            // Small pickups (actions below 4) are collected by touching the player's body. A chest
            // needs the attack box.
            if(action < 4 ? boxesOverlap(GameCanvas.player.bounds, bounds) : overlapsPlayer())
            {
                startCollect();
            }
            // Spawned pickups are collected automatically when their 6000 unit lifetime runs out.
            if(originX != -1)
            {
                span -= GameCanvas.frameMillis;
                if(span <= 0)
                {
                    startCollect();
                }
            }
            break;

        case 100:
            phase += GameCanvas.frameMillis;
            // Small pickups grant their reward 500 units after collection. A chest grants it when
            // its opening animation reaches frame 1.
            if(action < 4 && phase >= 500 || action == 5 && frame == 1)
            {
                if(span > 0)
                {
                    switch(action)
                    {
                    case 0:
                    {
                        GameCanvas.healthCurrent += 10;
                        if(GameCanvas.healthCurrent > GameCanvas.healthMax)
                        {
                            GameCanvas.healthCurrent = GameCanvas.healthMax;
                        }
                        break;
                    }

                    case 1:
                        GameCanvas.bonusStars++;
                        GameCanvas.addStat(3, 1);
                        // The fourth star sets game state 32 and starts the count again.
                        if(GameCanvas.bonusStars >= 4)
                        {
                            GameCanvas.setGameState(32);
                            GameCanvas.bonusStars = 0;
                        }
                        break;

                    case 2:
                    case 3:
                    {
                        GameCanvas.coinCount += 20;
                        if(GameCanvas.coinCount > 9999)
                        {
                            GameCanvas.coinCount = 9999;
                        }
                        GameCanvas.addStat(2, 20);
                        break;
                    }

                    case 5:
                        if(counter == 1)
                        {
                            for(int drop = 0; drop < 2; drop++)
                            {
                                spawnObject(35, 13, 3, 0, 10, 308, true);
                            }
                        }
                        break;

                    default:
                        break;
                    }
                    // The first health, star or coin pickup sets flag bit 1 << action and shows
                    // text 52 + action: a star sets bit 2 and shows text 53.
                    if(action <= 2 && (GameCanvas.flagBits & 1 << action) == 0)
                    {
                        GameCanvas.flagBits |= 1 << action;
                        GameCanvas.pendingTextId = 52 + action;
                        GameCanvas.setGameState(33);
                    }
                }
                // After a chest's first round, counter 2 becomes 1 and the chest goes back to
                // state 102 to wait for another hit. action is assigned directly, so frame and
                // frameTick carry over. The second round spawns two more drops, ends at 0 and
                // finishes in state 101.
                counter--;
                if(counter <= 0)
                {
                    state = 101;
                    // reachedEnd is true for one update only, because state 101 clears it.
                    GameCanvas.reachedEnd = true;
                    if(action == 5)
                    {
                        setAction(6);
                        GameCanvas.playMusic(6);
                    }
                    break;
                }
                state = 102;
                action = 4;
            }
            break;

        case 101:
            GameCanvas.reachedEnd = false;
            if(!isAnimationDone() && action >= 4)
            {
                break;
            }
            GameCanvas.removeActor(this);
            break;

        case 102:
            if(action < 4 ? boxesOverlap(GameCanvas.player.bounds, bounds) : overlapsPlayer())
            {
                startCollect();
                phase = 0;
            }
            break;

        case 104:
            startCollect();
            GameCanvas.player.flags &= ~0x1000;
            flags &= ~0x1000;
            phase = 0;
            velX = 0;
            velY = 0;
            break;

        case 105:
            hitTimer -= GameCanvas.frameMillis;
            if(hitTimer <= 0)
            {
                state = 0;
            }
            break;

        case 106:
            hitTimer -= GameCanvas.frameMillis;
            if(hitTimer <= 0)
            {
                state = 0;
                flags &= ~0x80;
            }
            break;

        default:
            break;
        }
    }

    /**
     * Starts collection (state 100). A small pickup spawns its effect: sequences 3, 4 and 5 for
     * actions 0, 1 and 2 and above. A chest (action 4) opens into action 5 and drops three spawned
     * pickups.
     */
    private void startCollect()
    {
        state = 100;
        if(action < 4)
        {
            int effect = action;
            if(action > 2)
            {
                effect = 2;
            }
            spawnObject(39, 10, effect + 3, 0, 0, 308, false);
            if(effect == 2)
            {
                // The coin effect keeps screen coordinates: 55 px above the player, ±10 px at
                // random. Its phase holds the value, 10 for action 3 and 5 for the others.
                spawned.swingValue = GameCanvas.player.posX - GameCanvas.cameraX + GameCanvas.randomRange(-10, 10);
                spawned.anchorY = GameCanvas.player.posY - GameCanvas.cameraY - 55;
                spawned.amplitude = 0;
                if(action == 3)
                {
                    spawned.phase = 10;
                } else
                {
                    spawned.phase = 5;
                }
                // Coins dropped by spawned pickups add up in bonusTotal. Each one restarts
                // bonusTimer at 350, and update counts it down with frameMillis. When it passes 0
                // the total and bonusActive are cleared.
                if(id == -1)
                {
                    if(!bonusActive)
                    {
                        bonusActive = true;
                    }
                    bonusTotal += spawned.phase;
                    if(bonusTimer >= 0)
                    {
                        bonusTimer = 350;
                        spawned.phase = -1;
                    }
                }
            }
            spawned.flags |= 0x1000;
        } else
        if(action == 4)
        {
            setAction(5);
            GameCanvas.playMusic(6);
            for(int drop = 0; drop < 3; drop++)
            {
                spawnObject(35, 13, 2, 0, 10, 308, true);
            }
        }
        if(action == 2)
        {
            if(!firstCoinCollected)
            {
                firstCoinCollected = true;
            }
        } else
        if(action == 0 && !firstHealthCollected)
        {
            firstHealthCollected = true;
        }
    }

    /**
     * Runs a breakable block (type 61). While the player's attack box overlaps it, every cell
     * under the attack breaks and leaves a debris piece. The block is removed once every cell is
     * broken. An action 0 block just plays its animation once and is removed.
     */
    private void updateBreakable()
    {
        if(action != 0)
        {
            if(boxesOverlap(GameCanvas.player.attackBox, bounds))
            {
                int[] hitBox = GameCanvas.player.attackBox;
                if(cells != null)
                {
                    for(int cell = 0; cell < cells.length; cell++)
                    {
                        // Cells are stored row by row: with 3 columns, cell 4 is row 1, column 1,
                        // a 24 px box 24 px right of and 24 px below the block's corner.
                        int row = cell / originX;
                        int column = cell % originX;
                        scratchBox[0] = bounds[0] + column * 24;
                        scratchBox[1] = bounds[1] + row * 24;
                        scratchBox[2] = scratchBox[0] + 24;
                        scratchBox[3] = scratchBox[1] + 24;
                        // Every cell's tiles are cleared and then made solid again only while the
                        // cell is intact, so broken cells become passable.
                        markTiles(scratchBox, true);
                        if(cells[cell] == 0 && boxesOverlap(hitBox, scratchBox))
                        {
                            cells[cell] = 1;
                            spawnObject(61, 16, 0, scratchBox[0] - posX + GameCanvas.randomRange(-10, 10), scratchBox[1] - posY + GameCanvas.randomRange(-10, 10), 302, false);
                        }
                        if(cells[cell] == 0)
                        {
                            markTiles(scratchBox, false);
                        }
                    }
                }
            }
            boolean allBroken = true;
            for(int cell = 0; cell < cells.length; cell++)
            {
                if(cells[cell] == 0)
                {
                    allBroken = false;
                }
            }
            if(allBroken)
            {
                GameCanvas.removeActor(this);
            }
        } else
        if(isAnimationDone())
        {
            GameCanvas.removeActor(this);
        }
    }

    /**
     * Runs a swinging rope platform (type 50). State 0 waits for a rider, 101 swings on the rope,
     * 102 falls after the rope is cut, 103 plays the landing and 104 stays at the pivot height.
     * The player can ride in every state except 103 and 104.
     */
    private void updatePlatform()
    {
        if(state != 103 && state != 104)
        {
            carryPlayer(5, bounds);
        }
        switch(state)
        {
        case 0:
            // rideDone stops a timed-out ride from starting again. carryPlayer clears it only when
            // the player steps back on.
            if(standingOn == this && !rideDone)
            {
                state = 101;
                rideTimer = 2000;
            }
            checkSwingTrigger(GameCanvas.player.attackBox);
            break;

        case 101:
        {
            rideTimer -= GameCanvas.frameMillis;
            updateSwing();
            int radius = Math.abs(amplitude);
            // The target point lies on a circle of radius abs(amplitude) around (originX,
            // anchorY), using 8-bit fractional sine and cosine of the angle. The velocity is set
            // to the whole distance in fixed units, so update lands on the point in one step.
            int targetY = (anchorY << 8) + radius * GameCanvas.cosLookup(counter >> 16) >> 8;
            int targetX = (originX << 8) + radius * GameCanvas.sinLookup(counter >> 16) >> 8;
            velY = targetY - posY << 8;
            velX = targetX - posX << 8;
            if(standingOn != this && counter == 0 && autoSwing == 0)
            {
                state = 0;
                resetMotion();
            }
            // When the 2000 unit ride runs out at the bottom of a swing, every swing value is
            // restored from the base copies and the platform returns to its start.
            if(rideTimer < 0 && counter == 0 && autoSwing == 0)
            {
                state = 0;
                swingLimit = baseSwingLimit;
                swingStep = baseSwingStep;
                swingAmplitude = baseAmplitude;
                posX = originX;
                posY = anchorY - amplitude;
                span = 1;
                counter = 0;
                swingValue = savedSpeed;
                phase = savedPhase;
                rideDone = true;
                resetMotion();
            }
            checkSwingTrigger(GameCanvas.player.attackBox);
            break;
        }

        case 102:
            // accelY is used up on every update, so gravity 192 is set again each time.
            accelY = 192;
            if(counter != 0)
            {
                updateSwing();
            }
            for(int index = 0; index < GameCanvas.visibleActorCount; index++)
            {
                GameObject other = GameCanvas.drawList[index];
                if(other != null && (other.flags & 0x400) == 0)
                {
                    // A falling platform hits interactable actors more than 25 px below it for 100
                    // damage, and stops at the first one.
                    if(other.isInteractable() && boxesOverlap(other.bounds, bounds) && posY < other.posY - 25)
                    {
                        other.applyDamage(100, false);
                        velX = 0;
                        break;
                    }
                    if(other.type == 45 && other.state == 0)
                    {
                        int[] topBox = new int[4];
                        topBox[0] = other.bounds[0];
                        topBox[2] = other.bounds[2];
                        topBox[1] = other.bounds[1] - 5;
                        topBox[3] = other.bounds[3];
                        // A type 45 floor in state 0 that is hit from up to 5 px above gets the
                        // impact x in its span, loses its tiles and starts collapsing in state
                        // 100. paint uses that x for the ripple.
                        if(boxesOverlap(topBox, bounds))
                        {
                            other.span = posX;
                            markTiles(other.bounds, true);
                            other.state = 100;
                            break;
                        }
                    }
                }
            }
            resolveTerrain(false, true);
            if(onGround)
            {
                state = 103;
                setActionQuiet(16);
                GameCanvas.playMusic(6);
                accelY = 0;
                velY = 0;
            }
            if(boxesOverlap(GameCanvas.player.bounds, bounds) && GameCanvas.player.posY < posY - 25)
            {
                // Type 50 has no stat row, so getStat reads intTables[0][1].
                GameCanvas.player.hurt(4, getStat(1), 0, this);
            }
            break;

        case 103:
            standingOn = null;
            accelY = 0;
            velY = 0;
            if(isAnimationDone())
            {
                state = 104;
            }
            if(counter != 0)
            {
                updateSwing();
            }
            break;

        case 104:
            posY = anchorY;
            break;

        default:
            break;
        }
    }

    /**
     * Drops the boxes and the next link. updateBounds allocates bounds and attackBox again on its
     * next call.
     */
    final void releaseBounds()
    {
        bounds = null;
        attackBox = null;
        visualBox = null;
        next = null;
    }

    /**
     * Recomputes bounds, attackBox and visualBox in world space and returns bounds. Trigger-box
     * types copy triggerBox. Other objects read the sprite's boxes 0, 1 and -1 for the current
     * frame (or static part when frameTick < 0) and add posX and posY. It clears boundsDirty,
     * which setAction sets.
     */
    public final int[] updateBounds()
    {
        boundsDirty = false;
        if(bounds == null)
        {
            bounds = new int[4];
            attackBox = new int[4];
        }
        int[] result;
        if(triggerBox != null && (type == 21 || type == 45 || type == 20 || type == 23 || type == 74))
        {
            bounds[0] = triggerBox[0];
            bounds[1] = triggerBox[1];
            bounds[2] = triggerBox[2];
            bounds[3] = triggerBox[3];
            result = bounds;
        } else
        {
            if(sprite != null)
            {
                if(frameTick >= 0)
                {
                    sprite.computeFrameBounds(bounds, action, frame, 0, flags, 0, 0);
                } else
                if(action >= 0)
                {
                    sprite.getPartSize(bounds, action);
                } else
                if(frame >= 0)
                {
                    sprite.computeBounds(bounds, frame, 0, flags, 0, 0);
                }
                if(frameTick >= 0)
                {
                    sprite.computeFrameBounds(attackBox, action, frame, 1, flags, 0, 0);
                } else
                {
                    sprite.computeBounds(attackBox, action, 1, flags, 0, 0);
                }
                if(visualBox == null)
                {
                    visualBox = new int[4];
                }
                if(frameTick >= 0)
                {
                    sprite.computeFrameBounds(visualBox, action, frame, -1, flags, 0, 0);
                } else
                {
                    sprite.computeBounds(visualBox, action, -1, flags, 0, 0);
                }
                visualBox[0] += posX;
                visualBox[1] += posY;
                visualBox[2] += posX;
                visualBox[3] += posY;
            }
            bounds[0] += posX;
            bounds[1] += posY;
            bounds[2] += posX;
            bounds[3] += posY;
            // an empty collision box falls back to the visual box
            if(bounds[0] == bounds[2] && bounds[1] == bounds[3])
            {
                for(int index = 0; index < 4; index++)
                {
                    bounds[index] = visualBox[index];
                }
            }
            attackBox[0] += posX;
            attackBox[1] += posY;
            attackBox[2] += posX;
            attackBox[3] += posY;
            result = bounds;
        }
        return result;
    }

    public final boolean isVisible()
    {
        // screenDistance counts whole screens from the screen centre (camera + 320, + 180): an
        // object 700 px right and 100 px down of it scores 700 / 320 + 100 / 180 = 2. Only objects
        // within activeRange, 1 by default, are tested further.
        int dx = posX - (GameCanvas.cameraX + 320);
        int dy = posY - (GameCanvas.cameraY + 180);
        int absDy = dy < 0 ? -dy : dy;
        screenDistance = (dx < 0 ? -dx : dx) / 320 + absDy / 180;
        boolean visible;
        if(type == 28)
        {
            visible = true;
        } else
        if(type == 21 && id == -1)
        {
            visible = true;
        } else
        if(screenDistance <= activeRange)
        {
            updateBounds();
            // Types 21 and 23 count as visible while they touch the player, or always when they
            // have no box. Type 45, and any object with no visual box, uses bounds. Types 50 and
            // 53 use the rope box. Others use visualBox.
            visible = type != 21 && type != 23 ? type != 45 && visualBox != null ? type != 50 && type != 53 ? boxesOverlap(GameCanvas.viewBounds, visualBox) : boxesOverlap(triggerBox, GameCanvas.viewBounds) : boxesOverlap(GameCanvas.viewBounds, bounds)
                    : bounds == null ? true : boxesOverlap(GameCanvas.player.bounds, bounds);
        } else
        {
            visible = false;
        }
        return visible;
    }

    /**
     * Draws the object and advances its animation. Several types draw extra parts or return early,
     * which skips the sprite draw and the frame advance. Type 74 returns false at once and is
     * never drawn.
     */
    public final boolean paint()
    {
        switch(type)
        {
        case 1:
            if(activated == 1 && state == 0)
            {
                return true;
            }
            break;

        case 35:
            if(state != 100 && state != 101 || action >= 4)
            {
                break;
            }
            return true;

        case 45:
        {
            if(state == 101)
            {
                return true;
            }
            // A collapsing floor is drawn as 32 px segments. While intact, each segment shows
            // frame 0 of the current action.
            int left = bounds[0];
            int width = bounds[2] - bounds[0];
            for(int segment = 0; segment < width / 32; segment++)
            {
                if(state == 0)
                {
                    GameCanvas.sprites[15].drawSequenceFrame(graphics, action, 0, posX - GameCanvas.cameraX + (segment << 5), posY - GameCanvas.cameraY, flags, 0, 0);
                } else
                {
                    // The collapse spreads from the impact x in span: stage is counter / 100, and
                    // each segment starts one stage later for every 32 px it lies from the impact.
                    // Example: counter 300 gives stage 3, so a segment two away is at stage 1.
                    int distanceToImpact = Math.abs(span - (left + segment * 32)) / 32;
                    int stage = counter / 50 >> 1;
                    if(stage - distanceToImpact < 0)
                    {
                        GameCanvas.sprites[15].drawSequenceFrame(graphics, action, 0, posX - GameCanvas.cameraX + (segment << 5), posY - GameCanvas.cameraY, flags, 0, 0);
                    } else
                    {
                        stage -= distanceToImpact;
                    }
                    int offsetY = 0;
                    // From stage 4 a segment falls 20 px per stage after an initial 100 and cycles
                    // frames 2 to 4: stage 6 draws frame 4 at 140 px down.
                    if(stage >= 4)
                    {
                        offsetY = (stage - 4) * 20 + 100;
                        stage = (stage - 4) % 3 + 2;
                    }
                    GameCanvas.sprites[15].drawSequenceFrame(graphics, 5, stage, posX - GameCanvas.cameraX + (segment << 5), posY - GameCanvas.cameraY + offsetY, 0, 0, 0);
                }
            }
            return true;
        }

        case 50:
        {
            int screenX = originX - GameCanvas.cameraX;
            int screenY = posY - GameCanvas.cameraY - 5;
            int anchorScreenY = anchorY - GameCanvas.cameraY;
            int angle = counter >> 16;
            int hangY = anchorScreenY + Math.abs(amplitude >> 1);
            int fixedHangY = (anchorScreenY << 8) + Math.abs(amplitude >> 1) * GameCanvas.cosLookup(angle);
            // The rope hangs from the pivot to the platform, or to half the amplitude below the
            // pivot once the rope is cut (state 102 and up).
            GameCanvas.drawRope(screenX, anchorScreenY, state >= 102 ? hangY : screenY, angle, autoSwing, fixedHangY);
            if(state == 104)
            {
                return true;
            }
            break;
        }

        case 53:
        {
            int screenX = posX - GameCanvas.cameraX;
            int screenY = posY - GameCanvas.cameraY;
            int anchorScreenY = anchorY - GameCanvas.cameraY;
            int hangY = anchorScreenY + Math.abs(amplitude >> 1);
            GameCanvas.drawRope(screenX, anchorScreenY, state >= 101 ? hangY : screenY, 0, 0, hangY << 8);
            if(state == 102)
            {
                return true;
            }
            break;
        }

        case 61:
            if(action != 0)
            {
                // A broken block passes its cell array to the sprite so broken cells are left out.
                // The filter is turned off again after the draw at the end of this method.
                sprite.skipFlags = cells;
                sprite.filterFlagged = true;
            }
            break;

        case 70:
            // A hanging kind 3 object draws its rope from the pivot to its centre as three
            // parallel one-pixel lines, the middle one in a second colour.
            if(kind == 3 && (state == 115 || state == 114))
            {
                int ropeX = originX;
                int ropeY = anchorY;
                int endX = posX;
                int endY = bounds[3] + bounds[1] >> 1;
                GameCanvas.setClipRect(graphics, 0, 0, 640, 360);
                updateBounds();
                graphics.setColor(8947848);
                graphics.drawLine(ropeX - GameCanvas.cameraX - 1, ropeY - GameCanvas.cameraY, endX - GameCanvas.cameraX - 1, endY - GameCanvas.cameraY);
                graphics.drawLine(ropeX - GameCanvas.cameraX + 1, ropeY - GameCanvas.cameraY, endX - GameCanvas.cameraX + 1, endY - GameCanvas.cameraY);
                graphics.setColor(16777215);
                graphics.drawLine(ropeX - GameCanvas.cameraX, ropeY - GameCanvas.cameraY, endX - GameCanvas.cameraX, endY - GameCanvas.cameraY);
            }
            break;

        case 74:
            return false;

        default:
            break;
        }
        int dx = posX - (GameCanvas.cameraX + 320);
        int dy = posY - (GameCanvas.cameraY + 180);
        int absDy = dy < 0 ? -dy : dy;
        screenDistance = (dx < 0 ? -dx : dx) / 320 + absDy / 180;
        // Objects two or more screens away skip the full visibility test, except types 50 and 53,
        // whose ropes can reach the view.
        boolean visible = screenDistance >= 2 && type != 50 && type != 53 ? false : isVisible();
        // Flag 0x80 hides the object. Flag 0x10 draws it only while isVisible is true.
        if(((flags & 0x10) == 0 || visible) && (flags & 0x80) == 0)
        {
            if(type == 33 && standingOn == this)
            {
                // A type 33 lift carrying the player is drawn offset by its vertical step,
                // matching the rider, whom update has already moved.
                draw(GameCanvas.cameraX, GameCanvas.cameraY - (velY >> 8));
            } else
            {
                draw(GameCanvas.cameraX, GameCanvas.cameraY);
            }
        }
        // A running pause holds the animation. When it reaches 0 it becomes -1 so the next call
        // advances frames again.
        if(pauseTicks > 0)
        {
            pauseTicks--;
            if(pauseTicks == 0)
            {
                pauseTicks--;
            }
        } else
        if(GameCanvas.gameState != 32 && ((flags & 0x40) == 0 && sprite != null && frameTick >= 0))
        {
            int duration = sprite.getFrameDuration(action, frame);
            if(duration != 0)
            {
                frameTick++;
                if(duration <= frameTick)
                {
                    frameTick = 0;
                    frame++;
                    if(frame >= sprite.frameCount(action))
                    {
                        frame = 0;
                        pauseTicks = 0;
                    }
                }
            }
        }
        boolean drawn;
        if(sprite == null)
        {
            drawn = false;
        } else
        {
            sprite.filterFlagged = false;
            drawn = true;
        }
        return drawn;
    }

    /**
     * GameCanvas.triggerSlots holds up to 7 triples [id, x, y], and id 0 marks a free slot. An id
     * already present is not added again, and with every slot taken nothing is stored.
     */
    public final void registerTrigger()
    {
        // Steps 0, 3 … 18 visit the 7 triples.
        for(int slot = 0; slot < 20; slot += 3)
        {
            if(GameCanvas.triggerSlots[slot] == id)
            {
                return;
            }
        }
        for(int slot = 0; slot < 20; slot += 3)
        {
            if(GameCanvas.triggerSlots[slot] == 0)
            {
                GameCanvas.triggerSlots[slot] = id;
                GameCanvas.triggerSlots[slot + 1] = posX;
                GameCanvas.triggerSlots[slot + 2] = posY;
                return;
            }
        }
    }

    /**
     * Advances one object by one frame. It first moves a rider with its carrier, then integrates
     * position from velocity and velocity from acceleration, then runs the state machine for the
     * type. At the end it caps falling speed, refreshes dirty bounds and copies facing into flag
     * bit 1 for drawing. The acceleration is used once and cleared, so a state has to set gravity
     * again on every update.
     */
    public final void update()
    {
        if(standingOn == this)
        {
            GameCanvas.player.posX += velX >> 8;
            GameCanvas.player.posY += velY >> 8;
        }
        // Adds any direct posX change since the last update to fixedX and keeps the sub-pixel
        // part. Example: fixedX 1000 is posX 3; setting posX to 5 adds (5 - 3) << 8 = 512, giving
        // 1512.
        fixedX += posX - (fixedX >> 8) << 8;
        fixedY += posY - (fixedY >> 8) << 8;
        fixedX += velX;
        fixedY += velY;
        velX += accelX;
        velY += accelY;
        accelX = 0;
        accelY = 0;
        posX = fixedX >> 8;
        posY = fixedY >> 8;
        hitTimer -= GameCanvas.frameMillis;
        typeSwitch:
        switch(type)
        {
        case 0:
        {
            // Flight mode moves the player 20 px per update along the held direction, with no
            // terrain or gravity.
            if(cheatMode && flightMode)
            {
                velY = 0;
                velX = 0;
                if(GameCanvas.isKeyHeld(4112) || GameCanvas.isKeyDown(4112))
                {
                    facingLeft = true;
                    velX = -5120;
                } else
                if(GameCanvas.isKeyHeld(8256) || GameCanvas.isKeyDown(8256))
                {
                    velX = 5120;
                    facingLeft = false;
                } else
                if(GameCanvas.isKeyHeld(16388) || GameCanvas.isKeyDown(16388))
                {
                    velY = -5120;
                } else
                if(GameCanvas.isKeyHeld(33024) || GameCanvas.isKeyDown(33024))
                {
                    velY = 5120;
                }
                break;
            }
            // bonusTimer is started by startCollect. Once it runs below 0, the coin chain total is
            // thrown away.
            if(bonusActive && bonusTimer >= 0)
            {
                bonusTimer -= GameCanvas.frameMillis;
            }
            if(bonusActive && bonusTimer < 0)
            {
                bonusTotal = 0;
                bonusActive = false;
                bonusTimer = 0;
            }
            if(cooldownTimer > 0)
            {
                cooldownTimer -= GameCanvas.frameMillis;
            }
            // Zero health forces the death action 11. A player in another state first goes back to
            // state 0 with the player sprite.
            if(GameCanvas.healthCurrent <= 0 && action != 11)
            {
                if(state != 0)
                {
                    state = 0;
                    sprite = GameCanvas.getSprite(SHEETS[0]);
                    flags &= ~0x40;
                    if(!onGround && standingOn == null)
                    {
                        setActionQuiet(7);
                    } else
                    {
                        setActionQuiet(1);
                    }
                }
                setActionQuiet(11);
            }
            // Falling is capped at 2560, 10 px per update. fastFallTicks counts the updates spent
            // at the cap.
            if(velY > 2560)
            {
                velY = 2560;
                fastFallTicks++;
            } else
            {
                fastFallTicks = 0;
            }
            // pushActors runs before resolveTerrain, so it reads the player's wall flags from the
            // previous update.
            pushActors();
            resolveTerrain(true, true);
            // Walking across a single empty column between two non-empty foot tiles clears the
            // input.
            if(footTile == 0 && leftFootTile != 0 && rightFootTile != 0 && action == 3)
            {
                GameCanvas.clearKeys();
            }
            canAct = false;
            canInteract = false;
            hopOver = false;
            // A tile of value 2 at the feet, head or just above the feet starts the death action
            // 11. A tile of value 3 costs 1 health, limited by the hurt cooldown.
            if(footTile != 2 && headTile != 2 && aboveFootTile != 2)
            {
                if(footTile == 3 || headTile == 3 || aboveFootTile == 3)
                {
                    hurt(4, 1, 0, this);
                }
            } else
            {
                setActionQuiet(11);
            }
            switch(action)
            {
            case 3:
                // Walking counts moveTicks, which handleKeys uses to end the walk, then shares the
                // grounded input handling.
                moveTicks++;
                // fall through

            case 0:
            case 1:
            case 4:
            case 12:
            case 13:
            case 14:
                if(!handleKeys())
                {
                    canAct = false;
                    startFallAt(0);
                }
                break;

            case 5:
            case 6:
                canInteract = true;
                // A jump uses gravity 384 and 8 px per update across. With shortPress set, it
                // uses double gravity and 6 px across.
                if(shortPress)
                {
                    accelY = 768;
                    velX = facingLeft ? -1536 : 1536;
                } else
                {
                    accelY = 384;
                    velX = facingLeft ? -2048 : 2048;
                }
                // A jump that hits a solid tile above the head turns into a fall at once.
                if(prevHeadTile >= 24 && velY < 0)
                {
                    startFallAt(0);
                }
                if(velY > 0 && (footTile >= 15 || standingOn != null))
                {
                    land();
                }
                // A jump with horizontal speed uses action 5, a straight jump action 6.
                if(velX != 0 && action != 5)
                {
                    setAction(5);
                } else
                if(velX == 0 && action != 6)
                {
                    setAction(6);
                }
                if(isAnimationDone())
                {
                    if(velY + accelY > 0)
                    {
                        alignToTiles(7, 36);
                        resolveTerrain(true, true);
                        break;
                    }
                    setAction(action);
                }
                break;

            case 7:
                canInteract = true;
                // A fall that follows knockback (action 10) keeps slowing by 1024 per update.
                if(prevAction == 10)
                {
                    accelX = 1024 * (velX > 0 ? -1 : 1);
                }
                if(footTile < 15 && standingOn == null)
                {
                    accelY = 384;
                    break;
                }
                land();
                break;

            case 8:
            case 9:
                velX = 0;
                velY = 0;
                accelY = 0;
                // During the landing pause, key mask 16388 held switches to action 6. Key code 2
                // held while facing left, or 8 while facing right, switches to action 5.
                if(GameCanvas.isKeyHeld(16388))
                {
                    setAction(6);
                } else
                if(facingLeft && GameCanvas.isKeyHeld(2) || !facingLeft && GameCanvas.isKeyHeld(8))
                {
                    setAction(5);
                }
                // Key mask 94334 pressed ends the landing pause at once through the grounded
                // handler.
                if(GameCanvas.isKeyDown(94334))
                {
                    handleKeys();
                    break;
                }
                if(isAnimationDone())
                {
                    setAction(0);
                }
                break;

            case 10:
                if(velX != 0)
                {
                    // Knockback slows by 1024 per update against its direction and never goes up
                    // or down.
                    accelX = 1024 * (velX > 0 ? -1 : 1);
                }
                velY = 0;
                accelY = 0;
                if(!onGround && standingOn == null)
                {
                    startFallAt(0);
                }
                // Knockback stops at a solid tile on the side opposite the facing, and the box is
                // kept inside viewBounds.
                if((facingLeft ? rightTile : leftTile) >= 24)
                {
                    velX = 0;
                }
                if(isAnimationDone())
                {
                    setAction(1);
                }
                if(velX > 0)
                {
                    if(bounds[2] >= GameCanvas.viewBounds[2])
                    {
                        velX = 0;
                        posX -= bounds[2] - GameCanvas.viewBounds[2];
                    }
                    break;
                }
                if(velX < 0 && bounds[0] <= GameCanvas.viewBounds[0])
                {
                    velX = 0;
                    posX += GameCanvas.viewBounds[0] - bounds[0];
                }
                break;

            case 11:
                // Health is forced to 0 on the second frame of the death animation. When the
                // animation ends, game state 12 is set. The label break skips the rest of the
                // player logic.
                if(frame == 1 && frameTick == 0)
                {
                    GameCanvas.healthCurrent = 0;
                }
                velX >>= 2;
                velY = 0;
                accelY = 0;
                if(isAnimationDone())
                {
                    GameCanvas.setGameState(12);
                }
                updateEffect(action, frame, frameTick);
                break typeSwitch;

            case 19:
                // The air attack holds the player still until its animation ends and then falls.
                // On the ground it lands. Otherwise it joins the shared attack handling below.
                if(isAnimationDone())
                {
                    chainStep = 0;
                    startFallAt(0);
                    accelY = 384;
                } else
                {
                    velX = 0;
                    velY = 0;
                }
                if(onGround)
                {
                    land();
                    break;
                }
                // fall through

            case 15:
            case 16:
            case 17:
            case 18:
                decrementTimer();
                canInteract = false;
                velX = 0;
                if(queuedAction == -1)
                {
                    // the first half of the table holds attack actions, the second half their keys
                    int half = (comboTable.length + 1) / 2;
                    // comboLevel sets how many links can chain, up to 3. With comboLevel 2, action
                    // 15 with its key held queues 16, and 16 queues 17, but 17 chains no further.
                    for(int step = 0; step < Math.min(half - 1, comboLevel); step++)
                    {
                        if(action == comboTable[step] && GameCanvas.isKeyHeld(comboTable[step + half]))
                        {
                            queuedAction = comboTable[step + 1];
                            break;
                        }
                    }
                }
                // In the air the queued attack starts on its last frame. Without one, handleKeys
                // ends the attack.
                if(!onGround && standingOn == null)
                {
                    if(frame >= sprite.frameCount(action) - 1)
                    {
                        chainStep = 0;
                        if(queuedAction != -1)
                        {
                            velX = 0;
                            chainStep = -1;
                            setAction(queuedAction);
                            queuedAction = -1;
                            break;
                        }
                        handleKeys();
                    }
                    break;
                }
                // On the ground the queued attack starts on the last frame. chainStep -1 skips the
                // short lockout that follows an unchained attack.
                if(queuedAction != -1)
                {
                    if(frame >= sprite.frameCount(action) - 1)
                    {
                        chainStep = -1;
                        setAction(queuedAction);
                        queuedAction = -1;
                    }
                    break;
                }
                if(isAnimationDone())
                {
                    chainStep = 0;
                    handleKeys();
                }
                break;

            case 20:
                canInteract = false;
                if(isAnimationDone())
                {
                    chainStep = 0;
                    setAction(14);
                }
                break;

            default:
                if(isAnimationDone() && !handleKeys())
                {
                    startFallAt(0);
                }
                break;
            }
            // After an attack ends, chainStep 0 counts up for three updates with attacks blocked,
            // then returns to -1.
            if(chainStep != -1)
            {
                if(chainStep < 3)
                {
                    chainStep++;
                    canInteract = false;
                } else
                {
                    chainStep = -1;
                    canInteract = true;
                }
            }
            // A player wedged between two tiles of value exactly 24, with a foot tile of 1 or
            // less, cannot attack.
            if(leftTile == 24 && rightTile == 24 && footTile <= 1)
            {
                canInteract = false;
            }
            // The attack key: in the air it gives one air attack per jump, in action 14 it gives
            // action 20, and otherwise it gives the grounded attack 15.
            if(canInteract && GameCanvas.isKeyHeld(65568))
            {
                if(!onGround && standingOn == null)
                {
                    if(actionReady)
                    {
                        setAction(19);
                        velX = 0;
                        velY = 0;
                        actionReady = false;
                    }
                } else
                if(action == 14)
                {
                    setAction(20);
                } else
                {
                    setAction(15);
                    velY = 0;
                }
            }
            // Jumping needs canAct, which only handleKeys sets on a grounded player. velY -4096 is
            // 16 px per update upward. Key mask 16388 gives a straight jump, key mask 10 a forward
            // jump with sprinting set, which keeps its horizontal speed in the air.
            if(canAct && GameCanvas.isKeyHeld(16398))
            {
                velY = 0;
                if(GameCanvas.isKeyHeld(16388))
                {
                    sprinting = false;
                    shortPress = false;
                    setAction(6);
                    velX = 0;
                    velY = -4096;
                } else
                if(GameCanvas.isKeyHeld(10))
                {
                    sprinting = true;
                    shortPress = false;
                    setAction(5);
                    velX = GameCanvas.isKeyHeld(2) ? -1536 : 1536;
                    velY = -4096;
                }
                if(!GameCanvas.isKeyHeld(16388))
                {
                    if(GameCanvas.isKeyHeld(8))
                    {
                        facingLeft = false;
                    } else
                    {
                        facingLeft = true;
                    }
                }
                standingOn = null;
            }
            // In the air the direction masks set velX to ±2048. Turning around clears sprinting.
            if((GameCanvas.isKeyHeld(12378) || GameCanvas.isKeyDown(12378)) && action != 19 && !onGround && standingOn == null)
            {
                if(!GameCanvas.isKeyHeld(4114) && !GameCanvas.isKeyDown(4114))
                {
                    if(GameCanvas.isKeyHeld(8264) || GameCanvas.isKeyDown(8264))
                    {
                        velX = 2048;
                        if(facingLeft)
                        {
                            facingLeft = false;
                            sprinting = false;
                        }
                    }
                } else
                {
                    velX = -2048;
                    if(!facingLeft)
                    {
                        facingLeft = true;
                        sprinting = false;
                    }
                }
            }
            // Without sprinting and with no direction key pressed, an airborne player has no
            // horizontal drift.
            if(!onGround && !sprinting && !GameCanvas.isKeyDown(4114) && !GameCanvas.isKeyDown(8264))
            {
                velX = 0;
            }
            if(action == 21 || action == 18 || action == 17 || action == 16 || action == 15)
            {
                velX = 0;
            }
            updateEffect(action, frame, frameTick);
            resolveSolidCollisions();
            // The push flags last for one update and are cleared after collisions.
            pushingLeft = false;
            pushingRight = false;
            break;
        }

        case 1:
            // A linked enemy finds its target on the first update and stays activated (harmless)
            // until it has one. Without a link it is active.
            if(linkedId != -1 && target == null)
            {
                setTarget(GameCanvas.findActorById(linkedId));
                activated = 1;
            } else
            if(target == null)
            {
                activated = 0;
            }
            switch(state)
            {
            case 0:
                // A waiting enemy wakes when the player enters its trigger box: hidden variants
                // reveal through state 104, others start chasing. A type 51 target is started, and
                // phase 300 becomes the time before the enemy turns harmful.
                if(boxesOverlap(GameCanvas.player.bounds, triggerBox))
                {
                    if(variant >= 4)
                    {
                        changeState(104, false);
                    } else
                    {
                        changeState(101, false);
                    }
                    if(target != null && target.type == 51)
                    {
                        target.state = 100;
                        phase = 300;
                        pushable = true;
                        GameCanvas.playMusic(6);
                    }
                }
                break;

            case 1:
                accelY = 384;
                changeState(101, false);
                break;

            case 2:
                decrementTimer();
                if(isAnimationDone())
                {
                    changeState(101, false);
                }
                break;

            case 3:
                setTarget(null);
                // The label break skips the rest of this update. Hidden variants stay hidden for
                // 5000 units and count that down in state 5 themselves, since updateRespawn runs
                // only for variants below 4.
                respawn(true);
                if(variant >= 4)
                {
                    state = 5;
                    flags &= ~0x400;
                    flags |= 0x80;
                    counter = 5000;
                }
                break typeSwitch;

            case 4:
                velX = 0;
                phase++;
                break;

            case 5:
                if(variant >= 4)
                {
                    decrementTimer();
                    if(counter <= 0)
                    {
                        changeState(0, false);
                    }
                    break typeSwitch;
                }
                break;

            case 101:
            {
                facePlayerIfFar(256);
                velX = chaseSpeed(256);
                if(variant >= 4)
                {
                    velX <<= 1;
                }
                // The sense box reaches ahead in the facing direction: 12 px wide for most kinds
                // and 50 px for kindLevel 1, and 10 px past the top and bottom. Example: facing
                // right with bounds[2] 100 gives x from 100 to 112.
                int[] range = kindLevel() == 1 ? farRange : nearRange;
                if(facingLeft)
                {
                    senseBox[2] = bounds[0] - range[0];
                    senseBox[0] = senseBox[2] - range[1];
                } else
                {
                    senseBox[0] = bounds[2] + range[0];
                    senseBox[2] = senseBox[0] + range[1];
                }
                senseBox[1] = bounds[1] - range[2];
                senseBox[3] = bounds[3] + range[3];
                if(boxesOverlap(GameCanvas.player.bounds, senseBox))
                {
                    changeState(102, false);
                }
                break;
            }

            case 102:
                if(isAnimationDone())
                {
                    changeState(103, false);
                }
                break;

            case 103:
                decrementTimer();
                if(counter <= 0)
                {
                    changeState(101, false);
                }
                break;

            case 104:
                if(child.state == 102)
                {
                    pushable = true;
                    changeState(105, false);
                    flags &= ~0x80;
                }
                break;

            case 105:
                if(isAnimationDone())
                {
                    changeState(101, false);
                    child = null;
                }
                break;

            default:
                break;
            }
            if(variant < 4 && updateRespawn())
            {
                break;
            }
            // phase counts down outside states 0 and 4. Once a linked enemy's phase goes negative,
            // it stops being activated and can hurt and be hurt.
            if(state != 0 && state != 4)
            {
                phase -= GameCanvas.frameMillis;
                if(target != null && phase < 0)
                {
                    activated = 0;
                }
            }
            if((velX != 0 || velY != 0) && state != 104)
            {
                resolveSolidCollisions();
            }
            if(pushed)
            {
                velX = 0;
                pushed = false;
            }
            if(state != 104 && state != 105 && (variant < 4 || state != 0) && state != 0)
            {
                // Kinds with bit 0 set walk off ledges and fall. Others stop at the edge.
                boolean canFall = (kind & 1) == 1;
                if(GameCanvas.player != this)
                {
                    resolveTerrain(true, true);
                }
                boolean onSlope = footTile >= 16 && footTile <= 21;
                if(!onSlope && velY > 0 && footTile >= 15 && ignoredCollider != null)
                {
                    snapToFloor();
                }
                applySlopeVelocity();
                if(!onSlope && (velX < 0 && leftFootTile < 15 || velX > 0 && rightFootTile < 15) && ignoredCollider == null)
                {
                    if(!canFall)
                    {
                        velX = 0;
                    } else
                    if(!onGround)
                    {
                        fall(velY);
                    }
                }
                // An enemy with no floor and no vertical speed starts a fall, which also sends it
                // to state 1.
                if(velY == 0 && !onGround)
                {
                    fall(velY);
                }
            }
            // Idle action 0 and walk action 1 follow whether it is moving.
            if(velX == 0 && action == 1)
            {
                setAction(0);
            } else
            if(velX != 0 && action == 0)
            {
                setAction(1);
            }
            // Contact damage is stat 1 through the enemy's attack box. It is skipped for an
            // activated enemy and on any update where the player's attack hits it.
            if(activated != 1 && state != 104 && (variant < 4 || state != 0) && !checkHitByPlayer(true) && boxesOverlap(GameCanvas.player.bounds, attackBox))
            {
                GameCanvas.player.hurt(4, getStat(1), 0, this);
            }
            break;

        case 5:
            switch(state)
            {
            case 0:
                changeState(101, false);
                break;

            // A hazard near an active trigger slot hides and waits in state 3. It comes back in
            // state 0 once no trigger is within range.
            case 3:
                if(isAnimationDone())
                {
                    setAction(direction == 8 ? 0 : 2);
                    flags |= 0x80;
                    if(!isNearTrigger())
                    {
                        changeState(0, false);
                        flags &= ~0x80;
                    }
                }
                break;

            default:
                break;
            }
            if(isNearTrigger())
            {
                System.out.println("heart by tester 111111");
                changeState(3, false);
                break;
            }
            // Touching an armed hazard costs the player stat 0 of its row.
            if(state != 3 && boxesOverlap(GameCanvas.player.bounds, bounds))
            {
                GameCanvas.player.hurt(4, getStat(0), 0, this);
            }
            break;

        case 20:
            switch(action)
            {
            case 4:
                if(GameCanvas.player.action != 11 && boxesOverlap(GameCanvas.player.bounds, bounds))
                {
                    GameCanvas.setGameState(15);
                }
                break;

            case 10:
                GameCanvas.setGameState(12);
                break;

            default:
                break;
            }
            break;

        case 21:
            if(bounds != null)
            {
                // A one-shot zone marks counter 1 when the player enters. With phase 0 it removes
                // itself as soon as the player leaves.
                if(boxesOverlap(GameCanvas.player.bounds, bounds))
                {
                    counter = 1;
                }
                if(phase == 0 && counter == 1 && !boxesOverlap(GameCanvas.player.bounds, bounds))
                {
                    GameCanvas.removeActor(this);
                }
            }
            break;

        case 23:
            checkSavePoint();
            break;

        case 28:
            // The follower stays on the player unless a type 73 object holds it in action 6 and
            // moves it instead.
            if(action != 6)
            {
                facingLeft = GameCanvas.player.facingLeft;
                posX = GameCanvas.player.posX;
                posY = GameCanvas.player.posY;
            }
            break;

        case 30:
            switch(state)
            {
            // With mode 0, the first attack plays action 1 and rests in action 2. A second attack
            // plays action 3, turns solid off and removes the object. It turns to face away from
            // the player each time.
            case 0:
                solid = true;
                if(action == 0)
                {
                    mode = 0;
                }
                if(overlapsPlayer())
                {
                    facingLeft = GameCanvas.player.posX > posX;
                    state = 102;
                    if(mode == 0)
                    {
                        setAction(1);
                    }
                }
                break;

            case 101:
                if(overlapsPlayer())
                {
                    state = 102;
                    if(mode == 0)
                    {
                        facingLeft = GameCanvas.player.posX > posX;
                        if(action == 2)
                        {
                            setAction(3);
                            solid = false;
                        }
                    }
                }
                break;

            case 102:
                // For mode 0 this waits for the end of animations 1 and 3. Any other mode never
                // gets past here.
                if(!isAnimationDone() && (mode != 0 || action != 1) || mode != 0)
                {
                    break;
                }
                if(action == 1)
                {
                    state = 101;
                    setAction(2);
                    break;
                }
                if(action == 3)
                {
                    state = 103;
                }
                break;

            case 103:
                GameCanvas.removeActor(this);
                break;

            default:
                break;
            }
            break;

        case 33:
        {
            updateBounds();
            resolveTerrain(true, true);
            decrementTimer();
            if(standingOn == null)
            {
                setAction(12);
                int height = bounds[3] - bounds[1];
                // idle lifts follow the player's height inside their track
                if(GameCanvas.player.posY >= triggerBox[1] + height && GameCanvas.player.posY <= triggerBox[3] - height)
                {
                    // The lift's speed is proportional to the gap: 10 px gives (10 << 4) = 160,
                    // about 0.6 px per update.
                    velY = GameCanvas.player.posY - posY + height << 4;
                } else
                if(GameCanvas.player.posY < triggerBox[1] + height)
                {
                    velX = 0;
                    if(posY > triggerBox[1] + height)
                    {
                        velY = -512;
                    } else
                    {
                        velY = 0;
                    }
                } else
                if(GameCanvas.player.posY > triggerBox[3] - height)
                {
                    velX = 0;
                    if(posY < triggerBox[3])
                    {
                        velY = 512;
                    } else
                    {
                        velY = 0;
                    }
                }
            } else
            if(standingOn == this)
            {
                switch(state)
                {
                case 0:
                    if(standingOn == this)
                    {
                        state = 102;
                    }
                    break;

                case 102:
                    // With a rider, the lift speeds up at 256 per update up to span. The rider's
                    // action 14 or 20 sends it down instead.
                    accelY = -256;
                    if(velY <= -span)
                    {
                        velY = -span;
                    }
                    if(GameCanvas.player.action != 14 && GameCanvas.player.action != 20)
                    {
                        break;
                    }
                    state = 104;
                    break;

                case 104:
                    accelY = 256;
                    if(velY >= span)
                    {
                        velY = span;
                    }
                    if(GameCanvas.player.action != 14 && GameCanvas.player.action != 20)
                    {
                        state = 102;
                    }
                    break;

                default:
                    break;
                }
                // The lift stops at the ends of its track. A rider standing 10 px or more off its
                // centre drives it sideways at 2 px per update, which halves its vertical speed.
                if(state == 104 || state == 102)
                {
                    if(bounds[1] <= triggerBox[1] && velY < 0)
                    {
                        velY = 0;
                    } else
                    if(bounds[3] >= triggerBox[3] && velY > 0)
                    {
                        velY = 0;
                    }
                    if(GameCanvas.player.posX <= posX - 10)
                    {
                        velX = -512;
                        setAction(14);
                    } else
                    if(GameCanvas.player.posX >= posX + 10)
                    {
                        velX = 512;
                        setAction(15);
                    } else
                    {
                        velX = 0;
                        setAction(13);
                    }
                    if(action == 14 || action == 15)
                    {
                        velY >>= 1;
                    }
                }
            }
            // The lift cannot leave the track sideways or move into a wall.
            if(bounds[2] <= triggerBox[2] && !wallRight || velX <= 0)
            {
                if((bounds[0] < triggerBox[0] || wallLeft) && velX < 0)
                {
                    velX = 0;
                }
            } else
            {
                velX = 0;
            }
            carryPlayer(5, bounds);
            break;
        }

        case 35:
            updatePickup();
            break;

        case 38:
            if(linkedId != -1 && target == null)
            {
                setTarget(GameCanvas.findActorById(linkedId));
                flags |= 0x1000;
            }
            switch(state)
            {
            // An attack turns the switch on (action 1 or 19), sets the linked target's switch and
            // registers a trigger slot.
            case 0:
                if(overlapsPlayer())
                {
                    state = 100;
                    setAction(phase == 0 ? 1 : 19);
                    if(linkedId != -1)
                    {
                        GameCanvas.setSwitch(target.phase, true);
                    }
                    registerTrigger();
                }
                break;

            case 100:
                counter -= GameCanvas.frameMillis;
                // Kind 0 switches stay on for 3500 units, play the off animation for 1500 and then
                // reset: the linked switch goes off and the trigger slot is freed. Other kinds
                // stay on.
                if(counter <= 0 && kind == 0)
                {
                    setAction(phase == 0 ? 2 : 20);
                    state = 101;
                    counter = 1500;
                }
                break;

            case 101:
                counter -= GameCanvas.frameMillis;
                if(counter <= 0)
                {
                    state = 0;
                    setAction(phase == 0 ? 0 : 18);
                    counter = 3500;
                    if(linkedId != -1)
                    {
                        GameCanvas.setSwitch(target.phase, false);
                    }
                    clearTriggerSlot();
                }
                break;

            default:
                break;
            }
            break;

        case 39:
        {
            decrementTimer();
            updateBounds();
            if(isAnimationDone())
            {
                GameCanvas.removeActor(this);
            }
            break;
        }

        case 45:
            switch(state)
            {
            case 0:
                // An intact floor keeps its tiles solid every update. phase only cycles from 0 to
                // 999.
                phase += GameCanvas.frameMillis;
                if(phase >= 1000)
                {
                    phase = 0;
                }
                markTiles(bounds, false);
                break;

            case 100:
                counter += GameCanvas.frameMillis;
                // The collapse lasts 300 units for action 4 and 1000 for others. It then sets flag
                // 0x200, and the floor is removed on the next update.
                if(counter >= (action == 4 ? 300 : 1000))
                {
                    state = 101;
                    flags |= 0x200;
                }
                break;

            case 101:
                GameCanvas.removeActor(this);
                break;

            default:
                break;
            }
            break;

        case 50:
            updatePlatform();
            break;

        case 51:
            switch(state)
            {
            case 100:
                if(action != 5)
                {
                    setAction(5);
                    break;
                }
                if(isAnimationDone())
                {
                    state = 101;
                    setAction(6);
                }
                break;

            default:
                break;
            }
            break;

        case 52:
        {
            updateBounds();
            solid = false;
            switch(state)
            {
            case 0:
                // A targeted item box (flag 0x100) ignores attacks.
                if(overlapsPlayer() && (flags & 0x100) == 0)
                {
                    if(action == 0)
                    {
                        setAction(1);
                    }
                    state = 101;
                    GameCanvas.playMusic(5);
                }
                break;

            case 101:
                if(isAnimationDone())
                {
                    if(span >= 0)
                    {
                        // At a health maximum of 180 or more the box gives health (action 0)
                        // instead of its set item. A star box (span 1) stops a player in state 0
                        // in action 21 for the pickup.
                        if(GameCanvas.healthMax >= 180)
                        {
                            span = 0;
                        }
                        if(span == 1)
                        {
                            if(GameCanvas.player.state == 0)
                            {
                                GameCanvas.player.setAction(21);
                            }
                            GameCanvas.player.velX = 0;
                            GameCanvas.player.velY = 0;
                        }
                        spawnObject(35, 13, span, 0, 0, 308, false);
                    }
                    if(action == 1)
                    {
                        setAction(2);
                    }
                    counter = 1000;
                    state = 102;
                }
                break;

            case 102:
                decrementTimer();
                if(action == 2)
                {
                    if(counter < 0)
                    {
                        setAction(3);
                    }
                    break;
                }
                if(isAnimationDone())
                {
                    GameCanvas.removeActor(this);
                }
                break;

            case 103:
                decrementTimer();
                // A falling box uses gravity 384 until it hits the floor, then waits out its
                // counter before it can be opened again.
                if(onGround)
                {
                    resetMotion();
                    if(counter <= 0)
                    {
                        changeState(0, false);
                    }
                    break;
                }
                accelY = 384;
                resolveTerrain(false, true);
                if(velY > 0 && footTile >= 15)
                {
                    snapToFloor();
                    resetMotion();
                }
                break;

            case 104:
                decrementTimer();
                if(counter <= 0)
                {
                    state = 105;
                    setAction(0);
                }
                break;

            case 105:
                if(boxesOverlap(GameCanvas.player.attackBox, bounds))
                {
                    setAction(1);
                    state = 101;
                }
                break;

            default:
                break;
            }
            break;
        }

        case 53:
            if(linkedId != -1 && target == null)
            {
                setTarget(GameCanvas.findActorById(linkedId));
            }
            switch(state)
            {
            case 0:
                // Attacking the rope drops the weight with gravity.
                setScratchBox(0);
                if(boxesOverlap(GameCanvas.player.attackBox, scratchBox))
                {
                    state = 101;
                }
                break;

            case 101:
                accelY = 384;
                // A weight landing on its target finishes in state 102. A type 38 switch is turned
                // on directly, as an attack would, including the linked switch and the trigger
                // slot.
                if(target != null && boxesOverlap(target.bounds, bounds))
                {
                    state = 102;
                    if(target.type == 38)
                    {
                        target.state = 100;
                        target.setAction(1);
                        if(target.linkedId != -1)
                        {
                            GameCanvas.setSwitch(target.target.phase, true);
                        }
                        target.registerTrigger();
                        target.flags &= ~0x100;
                    }
                }
                break;

            case 102:
                accelY = 0;
                velY = 0;
                posY = anchorY;
                setTarget(null);
                break;

            default:
                break;
            }
            break;

        case 56:
            activated = 0;
            // activated is 2 on levels 6 and 7 and 0 elsewhere.
            if(GameCanvas.currentLevel == 6 || GameCanvas.currentLevel == 7)
            {
                activated = 2;
            }
            switch(state)
            {
            // A spawned child plays action 9, waits 500 units, then plays 9 again for variant 1 or
            // 11 otherwise. The parent enemy appears when the child enters state 102, and the
            // child is removed afterwards.
            case 100:
                if(action != 9)
                {
                    setAction(9);
                }
                if(isAnimationDone())
                {
                    counter = 500;
                    state = 101;
                    setAction(10);
                }
                break;

            case 101:
                decrementTimer();
                if(counter <= 0)
                {
                    state = 102;
                    setAction(variant == 1 ? 9 : 11);
                }
                break;

            case 102:
                if(isAnimationDone())
                {
                    state = 103;
                }
                break;

            case 103:
                GameCanvas.removeActor(this);
                break;

            default:
                break;
            }
            break;

        case 61:
            updateBreakable();
            break;

        case 70:
            activated = 0;
            switch(state)
            {
            case 0:
                // The player in the trigger box wakes a type 70 object: kind 1 starts walking
                // (105), kind 3 starts crawling (110).
                if(boxesOverlap(GameCanvas.player.bounds, triggerBox) || contains(triggerBox, GameCanvas.player.bounds))
                {
                    pushable = true;
                    switch(kind)
                    {
                    case 1:
                        changeState(105, false);
                        break;

                    case 3:
                        changeState(110, false);
                        break;

                    default:
                        break;
                    }
                }
                // A waiting kind 3 object presses upward at -212 each update until it touches a
                // ceiling.
                if(kind == 3)
                {
                    pushable = false;
                    velY = -212;
                    resolveTerrain(true, true);
                    if(hitCeiling)
                    {
                        velY = 0;
                    }
                }
                break;

            case 2:
                accelY = 384;
                resolveTerrain(true, true);
                switch(kind)
                {
                case 1:
                    // A launched kind 1 object first plays its launch animation. Only after that
                    // does landing take it to state 102.
                    if(isAnimationDone())
                    {
                        setAction(5);
                        swingValue = 1;
                    }
                    if(onGround)
                    {
                        resetMotion();
                        if(swingValue == 1)
                        {
                            changeState(102, false);
                        }
                    }
                    break;

                default:
                    break;
                }
                break;

            case 3:
                respawn(true);
                break typeSwitch;

            case 102:
                if(isAnimationDone())
                {
                    changeState(103, false);
                }
                break;

            case 103:
                resolveTerrain(true, true);
                // Tiles of value 0 and 1 count as empty for type 70, so it falls there.
                if(footTile <= 1)
                {
                    accelY = 384;
                } else
                {
                    velY = 0;
                }
                decrementTimer();
                if(counter <= 0)
                {
                    switch(kind)
                    {
                    case 1:
                        changeState(104, false);
                        break;

                    default:
                        break;
                    }
                }
                break;

            case 104:
                if(isAnimationDone())
                {
                    switch(kind)
                    {
                    case 1:
                    case 3:
                        changeState(108, false);
                        break;

                    default:
                        break;
                    }
                }
                break;

            case 105:
                facePlayer();
                // Walks toward the player at 1 px per update with light gravity 96. An empty tile
                // below the foot tile sends it into state 107.
                velX = chaseSpeed(256);
                resolveTerrain(true, true);
                applySlopeVelocity();
                if(footTile <= 1)
                {
                    accelY = 96;
                    if(belowFootTile <= 1)
                    {
                        changeState(107, false);
                    }
                } else
                {
                    velY = 0;
                }
                distance = GameCanvas.approxDistance(GameCanvas.player.fixedX - fixedX, GameCanvas.player.fixedY - fixedY) >> 8;
                // Within 20 px of the player its counter runs down, and at 0 it stops and enters
                // state 109.
                if(distance < 20)
                {
                    decrementTimer();
                    if(counter <= 0)
                    {
                        velX = 0;
                        changeState(109, false);
                    }
                }
                if((velX > 0 && rightFootTile < 24 || velX < 0 && leftFootTile < 24 || footTile < 24 || velX > 0 && rightTile < 24 && rightTile > 1
                        || velX < 0 && leftTile < 24 && leftTile > 1) && footTile > 1)
                {
                    changeState(107, false);
                }
                break;

            case 106:
                if(counter > 0)
                {
                    decrementTimer();
                }
                facePlayer();
                velX = chaseSpeed(256);
                resolveTerrain(true, true);
                applySlopeVelocity();
                if(footTile <= 1)
                {
                    accelY = 384;
                }
                // It returns to walking only on solid ground under and beside its feet after its
                // counter has run out.
                if(rightFootTile >= 24 && leftFootTile >= 24 && footTile >= 24 && counter <= 0)
                {
                    changeState(108, false);
                }
                break;

            case 107:
                if(isAnimationDone())
                {
                    counter = 1000;
                    changeState(106, false);
                }
                break;

            case 108:
                if(isAnimationDone())
                {
                    changeState(105, false);
                }
                break;

            case 109:
                if(isAnimationDone())
                {
                    counter = 2048;
                    changeState(105, false);
                }
                break;

            case 110:
                resolveTerrain(true, true);
                facePlayer();
                velX = chaseSpeed(256);
                edgeCheck:
                {
                    // It stops when the side tile ahead is more than 1, or when the tile above and
                    // ahead of its top is empty.
                    if((velX >= 0 || leftTile <= 1) && (velX <= 0 || rightTile <= 1))
                    {
                        // stop before walking off the ceiling edge
                        if(velX < 0)
                        {
                            updateBounds();
                            int top = bounds[1];
                            if(GameCanvas.getTile(posX / 24 - 1, (top - 3) / 24) <= 1)
                            {
                                velX = 0;
                                break edgeCheck;
                            }
                        }
                        if(velX > 0)
                        {
                            updateBounds();
                            int top = bounds[1];
                            if(GameCanvas.getTile(posX / 24 + 1, (top - 3) / 24) <= 1)
                            {
                                velX = 0;
                            }
                        }
                    } else
                    {
                        velX = 0;
                    }
                }
                distance = abs(GameCanvas.player.fixedX - fixedX) >> 8;
                // A kind 3 object drops on its rope when within 195 px of the player horizontally.
                if(kind == 3 && distance < 195)
                {
                    changeState(115, false);
                }
                break;

            case 111:
                accelY = 384;
                if(swingValue == 0 && isAnimationDone())
                {
                    swingValue = 1;
                    setAction(5);
                }
                resolveTerrain(true, true);
                decrementTimer();
                // After being hit while crawling, it falls, and once counter 200 has run out over
                // a slope tile of 16 or more it enters the stunned state 102.
                if(counter <= 0 && footTile >= 16)
                {
                    changeState(102, false);
                }
                break;

            case 114:
            {
                updateSwing();
                updateBounds();
                int radius = Math.abs(amplitude);
                // Same circle as the swinging platform, but around the box centre, so the middle
                // of the object follows the rope end. cells is reused here as a 4-value box: the
                // rope length above and 640 px to each side.
                int targetY = ((anchorY << 8) + radius * GameCanvas.cosLookup(counter >> 16) >> 8) + (bounds[3] - bounds[1] >> 1);
                int targetX = (originX << 8) + radius * GameCanvas.sinLookup(counter >> 16) >> 8;
                velY = targetY - posY << 8;
                velX = targetX - posX << 8;
                if(cells == null)
                {
                    cells = new int[4];
                }
                cells[3] = bounds[3];
                cells[1] = bounds[1] - ropeLength;
                cells[0] = bounds[0] - 640;
                cells[2] = bounds[2] + 640;
                break;
            }

            case 115:
            {
                if(swingValue == 0 && isAnimationDone())
                {
                    swingValue = 1;
                }
                updateBounds();
                // When the drop has stretched the rope past ropeLength, the object is pulled back
                // to that length, the rope length becomes the swing radius and the pendulum
                // starts.
                if((bounds[3] + bounds[1] >> 1) - anchorY > ropeLength)
                {
                    amplitude = ropeLength;
                    posY -= (bounds[3] + bounds[1] >> 1) - anchorY - ropeLength;
                    velY = 0;
                    if(cells == null)
                    {
                        cells = new int[4];
                        updateBounds();
                        cells[3] = bounds[3];
                        cells[1] = bounds[1] - ropeLength;
                        cells[0] = bounds[0] - 640;
                        cells[2] = bounds[2] + 640;
                    }
                    changeState(114, false);
                }
                break;
            }

            default:
                break;
            }
            if(velY > 2560)
            {
                velY = 2560;
            }
            if(!updateRespawn())
            {
                ropeCheck:
                {
                    if(kind == 3)
                    {
                        // The rope is cut when the attack box touches the object or crosses any of
                        // its four edges. The object then becomes a pushable kind 1 and is
                        // launched.
                        if(!boxesOverlap(bounds, GameCanvas.player.attackBox))
                        {
                            // the rope is cut when an attack crosses it
                            int ropeX = originX;
                            int ropeY = anchorY;
                            int endX = posX;
                            int endY = bounds[3] + bounds[1] >> 1;
                            int[] hitBox = GameCanvas.player.attackBox;
                            int left = hitBox[0];
                            int top = hitBox[1];
                            int right = hitBox[2];
                            int bottom = hitBox[3];
                            if(!segmentsIntersect(ropeX, ropeY, endX, endY, left, top, right, top) && !segmentsIntersect(ropeX, ropeY, endX, endY, left, top, left, bottom)
                                    && !segmentsIntersect(ropeX, ropeY, endX, endY, right, bottom, right, top) && !segmentsIntersect(ropeX, ropeY, endX, endY, right, bottom, left, bottom))
                            {
                                break ropeCheck;
                            }
                        }
                        cells = null;
                        pushable = true;
                        kind = 1;
                        changeState(2, false);
                    } else
                    if(state != 3 && boxesOverlap(bounds, GameCanvas.player.attackBox))
                    {
                        // A stunned object (102 or 103) is nudged 1 px away from the player and
                        // takes damage without reacting. A crawler goes to 111. Others are
                        // launched unless already in state 2.
                        if(state != 103 && state != 102)
                        {
                            if(state == 110)
                            {
                                changeState(111, false);
                            } else
                            if(state != 2)
                            {
                                changeState(2, false);
                            }
                        } else
                        {
                            posX += fixedX - GameCanvas.player.fixedX > 0 ? 1 : -1;
                            resolveTerrain(true, true);
                            applySlopeVelocity();
                            checkHitByPlayer(false);
                        }
                    }
                }
                // Contact hurts the player with stat 1 except while dead or stunned.
                if(state != 3 && state != 103 && state != 102 && boxesOverlap(bounds, GameCanvas.player.bounds))
                {
                    GameCanvas.player.hurt(4, getStat(1), 0, this);
                }
            }
            break;

        case 73:
        {
            switch(state)
            {
            case 104:
            case 105:
                resolveTerrain(true, true);
                // An empty foot tile next to a solid tile of value 24 still counts as ground.
                if(footTile == 0 && (leftFootTile == 24 || rightFootTile == 24))
                {
                    onGround = true;
                }
                // On the ground the roller waits out counter, then moves at swingValue in its
                // facing direction. A fall sets a 100 unit delay before it moves again after
                // landing.
                if(onGround)
                {
                    resetMotion();
                    decrementTimer();
                    if(counter <= 0)
                    {
                        velX = facingLeft ? -swingValue : swingValue;
                    }
                    applySlopeVelocity();
                } else
                {
                    velX = 0;
                    accelY = 384;
                    counter = 100;
                }
                // Turning at walls is allowed only after phase has counted below 0.
                if(phase < 0)
                {
                    if(wallLeft)
                    {
                        facingLeft = false;
                    }
                    if(wallRight)
                    {
                        facingLeft = true;
                    }
                }
                phase -= GameCanvas.frameMillis;
                break;

            default:
                break;
            }
            if(carried != null)
            {
                carried.facingLeft = facingLeft;
                carried.posX = posX;
                carried.posY = posY;
                carried.mode = 0;
            }
            if((flags & 0x80) == 0)
            {
                // Damage 500 always passes the player's hurt cooldown.
                if(anchorY == 1 && boxesOverlap(GameCanvas.player.bounds, bounds))
                {
                    GameCanvas.player.hurt(4, 500, 0, this);
                }
                crushActors();
            }
            resolveSolidCollisions();
            break;
        }

        case 74:
            switch(state)
            {
            case 0:
                // The spawner creates a roller at its own position when the player enters its
                // trigger box. Kind 1 rollers start harmless, others harmful. The static spawned
                // is cleared because the roller is kept locally.
                if(boxesOverlap(GameCanvas.player.bounds, triggerBox))
                {
                    changeState(100, false);
                    originX = 0;
                }
                break;

            case 100:
            {
                GameObject created = spawnObject(73, 18, 0, 0, 0, 100, false);
                created.spawnX = posX;
                if(kind == 1)
                {
                    created.anchorY = 0;
                    created.activated = 0;
                } else
                {
                    created.anchorY = 1;
                    created.activated = 1;
                }
                created.kind = kind;
                created.swingValue = swingValue;
                created.flags |= 0x10;
                created.solid = true;
                created.facingLeft = direction == 2;
                created.changeState(104, false);
                spawned = null;
                counter = phase;
                changeState(101, false);
                break;
            }

            case 101:
                decrementTimer();
                // With a positive phase the spawner re-arms after that many units. With phase 0 or
                // less it stays in state 101 and spawns no more.
                if(phase > 0 && counter <= 0)
                {
                    changeState(0, false);
                }
                break;

            case 102:
                decrementTimer();
                if(counter <= 0)
                {
                    changeState(100, false);
                }
                break;

            default:
                break;
            }
            break;

        default:
            break;
        }
        // Every type is capped at 10 px per update of fall.
        if(velY > 2560)
        {
            velY = 2560;
        }
        if(boundsDirty)
        {
            updateBounds();
        }
        // Flag bit 1 mirrors facing for the sprite calls, which take the flags.
        if(facingLeft)
        {
            flags |= 1;
        } else
        {
            flags &= ~1;
        }
    }

    /**
     * Marks a breakable block's whole box solid again, whether or not cells are broken.
     */
    public final void refreshGrid()
    {
        if(type == 61)
        {
            markTiles(bounds, false);
        }
    }

    /**
     * The tile probe statics below are shared by all objects. probeGround and resolveTerrain write
     * them for the object that called them last.
     */
    private static int rightTile;
    private static int leftFootTile;
    private static int rightFootTile;
    private static boolean actionReady;
    private static boolean snapVertical;
    private static int prevHeadTile;
    /**
     * Static, so only one object at a time can carry the player.
     */
    private static GameObject standingOn;
    private static GameObject spawned;
    private static int lastCenterX;
    private static int lastCenterY;
    private static int headTile;
    private static int headTileBelow;
    private static int aboveFootTile;
    private static int footTile;
    private static int belowFootTile;
    private static int leftTile;
    /**
     * The player's hurt cooldown, counted down in frameMillis units.
     */
    private static int cooldownTimer;
    private static int fallStartY;
    private static int fastFallTicks;
    private static int moveTicks;
    private static boolean canAct;
    private static boolean sprinting;
    private static boolean canInteract;
    /**
     * -1 when idle. Otherwise it counts the updates after an attack during which attacks are
     * blocked.
     */
    private static int chainStep;
    private static boolean hopOver;
    private static boolean firstHealthCollected;
    private static boolean firstCoinCollected;
    public static boolean cheatMode;
    public static GameObject selected;
    public static Graphics graphics;
    static boolean shortPress;
    private static Hashtable spawnTable = new Hashtable();
    /**
     * Entries 0 to 3 are the chainable attack actions. Entries 4 to 7 are the keys that must be
     * held to chain from the action with the same index.
     */
    private static int[] comboTable = {15, 16, 17, 18, 65568, 65568, 65568, 65568};
    private static int[] scratchBox = new int[4];
    private static int[] SHEETS = {3, 6, -1, -1, -1, 7, -1, -1, -1, -1, -1, -1, 10, 12, 13, 14, 15, 16, 17, 18, 9, 8, -1,
            -1, -1, -1, -1, -1, 11, -1, 15, 12, 12, 12, -1, 13, -1, -1, 12, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            12, 12, 14, 12, 12, -1, 12, 15, -1, -1, -1, 16, -1, -1, -1, -1, -1, -1, -1, -1, 17, -1, -1, 18, 18, -1, -1};
    /**
     * Maps variant numbers to kind values. kindLevel reads bits 1 to 4 of these values.
     */
    private static int[] KINDS = {0, 1, 2, 3, 0, 2, 4, 0, 1, 2, 3, 0, 0};
    private static int bonusTotal;
    private static int bonusTimer;
    private static boolean bonusActive;
    private static int hurtCooldownTime;
    public static boolean flightMode;
    public static boolean invincible;
    private static int[] nearRange;
    private static int[] farRange;
    private static int[] damageTable;
    public static int attackLevel;
    public static int comboLevel;
    /**
     * Position in 1/256 px. posY and posX are the pixel parts that update derives.
     */
    private int fixedY;
    private int frameTick;
    int[] bounds;
    private int[] attackBox;
    private int[] triggerBox;
    private int[] cells;
    private boolean boundsDirty;
    private SpriteSheet sprite;
    private GameObject child;
    private GameObject carried;
    private int velY;
    private int accelX;
    private int accelY;
    private boolean solid;
    private boolean pushed;
    private boolean pushingLeft;
    private boolean pushingRight;
    private GameObject ignoredCollider;
    private int variant;
    private int hitTimer;
    public int fixedX;
    private boolean wallLeft;
    private boolean wallRight;
    private boolean hitCeiling;
    private boolean swingTurned;
    private boolean swingCentered;
    private int distance;
    private int swingLimit;
    private int baseSwingLimit;
    private int swingStep;
    private int baseSwingStep;
    private int swingAmplitude;
    private int baseAmplitude;
    private int autoSwing;
    private int activated;
    private int health;
    private int span;
    private int originX;
    private int swingValue;
    private int amplitude;
    private int anchorY;
    /**
     * General timer or counter whose meaning depends on the type. The pendulum uses it as a 16.16
     * angle.
     */
    private int counter;
    /**
     * Multi-use field: swing direction (±1), link delay, switch action set or spawn timer,
     * depending on the type.
     */
    private int phase;
    private int mode;
    private int linkedId;
    private int[] senseBox;
    private int kind;
    private int statRow;
    private int direction;
    public int flags;
    private int rideTimer;
    private int savedPhase;
    private int savedSpeed;
    private boolean rideDone;
    private int ropeLength;
    private int lives;
    public int frame;
    public int[] visualBox;
    public GameObject next;
    public GameObject target;
    public int velX;
    public int posX;
    public int posY;
    public boolean pushable;
    public boolean facingLeft;
    public int id;
    public int type;
    /**
     * -1 means the object is not written by the save point.
     */
    public int storeSlot;
    public int startState;
    public int state;
    public boolean onGround;
    /**
     * -1 until the first action change. The fall and land code compares it with the knockback
     * action.
     */
    private int prevAction = -1;
    /**
     * -1 means no chained attack is waiting.
     */
    private int queuedAction = -1;
    public int action = -1;
    public int screenDistance = 10;
    private int activeRange = 1;
    private int pauseTicks = 0;
    private int spawnX = 0;
    private boolean locked = false;
}
