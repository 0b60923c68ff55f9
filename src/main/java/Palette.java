/*
 * Runs one race: startRace loads the fonts, the level file, the road textures, the sky images and
 * the minimap, then builds six AiCar opponents and the player's RaceCar before calling resetRace.
 * render is called once per frame. It advances the simulation in fixed 31 ms steps to catch up
 * with the wall clock, then draws everything in order: sky, road surface, roadside segments,
 * raised shapes, cars, side panel, speedometer, minimap and queued overlays. All state is static
 * and shared between these methods. init must run before startRace, because startRace reads
 * speedOffsets and render reads the row buffers it allocates. release drops what startRace loaded.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Palette implements MediaControl {
   /**
    * Counts simulation steps in which the player touched an AI car and collide reported contact;
    * startRace and resetRace set it to zero.
    */
   public static int hitCount;
   public static int pauseCount;
   /**
    * Milliseconds counted in 31 ms steps after the player has finished; once it passes 3000,
    * render calls AppState.finishRace and resets it.
    */
   public static int idleTicks;
   /**
    * Wall-clock time of the previous render call, used to measure how much simulated time the next
    * frame must cover.
    */
   private static long lastFrameTime;
   /**
    * Race time the step loop must reach; it grows by the measured frame time, capped at 1000 ms
    * per frame.
    */
   private static int targetTime;
   /**
    * Simulated race clock in milliseconds, advanced only in 31 ms steps. It starts at -8000, so
    * negative values are the countdown before the start.
    */
   public static int playTime;
   /**
    * One time per lap in milliseconds, kept as multiples of 10. Zero means the lap has not been
    * reached, and negative values can appear during the countdown.
    */
   public static int[] splitTimes = new int[3];
   public static int raceTime;
   /**
    * Holds pairs of elements: a message (String, Image or Image[]) followed by an int[] of {start,
    * duration, 0}; queueOverlay and drawOverlays both rely on this pairing.
    */
   private static Vector messageQueue;
   private static Image minimapImage;
   /**
    * Needle value of the speedometer, weighted two to one toward its previous value and never
    * below 102.
    */
   private static int smoothedRpm;
   /**
    * Speed value shown on the dial; it chases twice playerCar.speed and is printed shifted right
    * by 10.
    */
   private static int displaySpeed;
   /**
    * Shared by formatTime and the lap-time panel, so the buffer formatTime returns is overwritten
    * by its next call.
    */
   private static StringBuffer timeBuffer = new StringBuffer(8);
   public static RaceCar playerCar;
   private static AiCar[] aiCars;
   /**
    * The six AI cars plus the player. Each step sorts it by trackPos, descending, so the index
    * plus one is the race position.
    */
   private static Racer[] allCars;
   /**
    * Per-car speed added to levelSpeed for each opponent, filled by init.
    */
   private static int[] speedOffsets;
   public static int[] defaultColors;
   /**
    * startRace uses only the length of this table (11) to step through grid slots.
    */
   public static int[][] colorSets = {{1400, -8, -8}, {1176, 0, -24}, {1008, 0, 0}, {904, 7, 0}, {472, -8, -24}, {256, 0, 0}, {128, 0, 0}, {0, 0, 0}, {0, -232, -40}, {0, -224, -184}, {0, -240, 16}};
   /**
    * Added to the chosen colorSets index to form the slot passed to each AiCar; one entry per
    * colorSets row.
    */
   private static int[] trackSteps = {2, 2, 0, 0, 3, 3, 0, 0, 0, 0, 0};
   /**
    * Track position of the camera; every render distance is measured from it, so absolute position
    * equals distance plus cameraOffset.
    */
   private static int cameraOffset;
   private static int cameraY;
   public static int tiltSmoothed;
   public static int tiltBoost;
   /**
    * Camera height used when projecting road heights; render sets it each frame to 256 minus the
    * tilt terms.
    */
   public static int horizon;
   public static int nearDistance;
   private static int skyImageA;
   private static int skyImageB;
   private static int skyImageC;
   /**
    * Screen y (0 to 219) of the farthest road row recorded by the last render, with lastDistance
    * as its road distance.
    */
   public static int lastRow;
   public static int lastDistance;
   /**
    * Distance step per screen row, indexed by row plus 88, filled by initHorizon.
    */
   private static int[] depthSteps;
   /**
    * Road rows, five ints each: distance, half width, centre offset, row, route index. A zero
    * distance marks an entry that was not filled this frame.
    */
   private static int[] rowBuffer;
   /**
    * Roadside records, eight ints each: signed distance, width, x offset, y offset, route index,
    * route start, sky scroll and clip bottom.
    */
   private static int[] segmentBuffer;
   private static int[] roadPixels;
   private static int[] lapStartRoadPixels;
   /**
    * Copy of roadPixels blurred vertically, used at higher speeds.
    */
   private static int[] blurredRoadPixels;
   private static int roadWidth;
   private static int roadHeight;
   /**
    * Four flags per screen row at index y times 4. The first three tell whether the left edge,
    * right edge and centre lie within the narrowest road span seen on nearer rows.
    */
   public static boolean[] rowVisible;
   /**
    * One-based finishing place, set when the player completes lap three.
    */
   public static int playerPlace;

   /**
    * Buffers fit the 176x220 screen. rowVisible holds 220 * 4 flags, rowBuffer 177 rows of 5
    * ints, segmentBuffer 17 records of 8, and depthSteps one entry per row from -88 to 88.
    */
   public static void init() {
      defaultColors = new int[Racer.characterTable.length];
      rowVisible = new boolean[880];
      rowBuffer = new int[885];
      segmentBuffer = new int[136];
      depthSteps = new int[177];
      // depthSteps must be allocated before this call, which fills it.
      initHorizon(256);
      speedOffsets = new int[6];
      // Worked values: lanes 0 to 5 give -9100, -7280, -5460, 0, 1820 and 3640, and the last
      // becomes 5460 after the extra 1820.
      int lane = 6;
      while(lane-- > 0) {
         speedOffsets[lane] = (lane - 3) * 1820 + 3640 * ((lane << 1) / 6 - 1);
      }

      speedOffsets[5] += 1820;
   }

   /**
    * Each loading stage bumps AppState.loadingProgress so a progress display can follow.
    * difficulty below 2 picks opponent types 9 to 17, below 3 picks 3 to 8, and otherwise 0 to 2.
    */
   public static void startRace(int level, int carType, int levelSpeed, int difficulty) {
      try {
         hitCount = 0;
         pauseCount = 0;
         idleTicks = 0;
         ResourceStore.flush();
         AppState.loadingProgress++;

         try {
            // Resources 0 to 3 hold font data; all four are loaded and flushed before any of them
            // is parsed.
            ResourceStore.load(0, 1);
            ResourceStore.load(1, 1);
            ResourceStore.load(2, 1);
            ResourceStore.load(3, 1);
            ResourceStore.flush();
         } catch (Exception e) {
            ;
         }

         try {
            // Each font is parsed from its resource bytes, after which the resource is released
            // with mode 3.
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(ResourceStore.getBytes(0)));
            BitmapFont.largeAltFont = BitmapFont.readFont(12, stream, -3, false, 0, 16777215);
            stream.close();
         } catch (Exception e) {
            ;
         }

         ResourceStore.release(0, 3);

         try {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(ResourceStore.getBytes(1)));
            BitmapFont.bigRedFont = BitmapFont.readFont(15, stream, -2, false, 0, 16711744);
            stream.close();
         } catch (Exception e) {
            ;
         }

         ResourceStore.release(1, 3);

         try {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(ResourceStore.getBytes(2)));
            BitmapFont.tinyFont = BitmapFont.readFont(6, stream, -1, false, 0, 16777215);
            // ByteArrayInputStream's mark starts at position 0, so reset rewinds to the beginning
            // and the same data is read again for a second font with another colour.
            stream.reset();
            BitmapFont.tinyRedFont = BitmapFont.readFont(6, stream, -1, false, 0, 16711744);
            stream.close();
         } catch (Exception e) {
            ;
         }

         ResourceStore.release(2, 3);

         try {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(ResourceStore.getBytes(3)));
            BitmapFont.digitFont = BitmapFont.readFont(10, stream, 0, false, 0, 16719904);
            stream.close();
         } catch (Exception e) {
            ;
         }

         ResourceStore.release(3, 3);
         messageQueue = new Vector();
         AppState.buildPauseMenu();
         AppState.loadingProgress++;
         // The resource loaded here with mode 2 is stored again with mode 3 by release.
         ResourceStore.load(786489, 2);
         ResourceStore.flush();
         AppState.loadingProgress++;
         RaceCar.loadAssets();
         AppState.loadingProgress++;
         // stageData[level][0] names the string resource holding the level path, and [2] selects
         // the minimap.
         loadLevel(ResourceStore.getString(AppState.stageData[level][0]), AppState.stageData[level][2]);
         AppState.loadingProgress++;
         Sprite2.loadImages();
         AppState.loadingProgress++;
         TrackSegment.loadResources();
         AppState.loadingProgress++;
         ColorMap.prepare();
         AppState.loadingProgress++;
         aiCars = new AiCar[6];
         int minType = 0;
         int maxType = 2;
         if(difficulty < 2) {
            minType = 9;
            maxType = 17;
         } else if(difficulty < 3) {
            minType = 3;
            maxType = 8;
         }

         // Opponents are placed in mirrored pairs on the starting grid
         int slot = ImageEncoder.nextRandom() % colorSets.length;
         for(int pair = 0; pair < 3; pair++) {
            int entry;
            // (11 << 1) / 6 is 3, so each pair advances the running slot by three colorSets rows.
            // Example: a starting value of 5 gives entry 8, and trackSteps[8] is 0, so the slot is
            // 8.
            slot = (entry = (slot + (colorSets.length << 1) / 6) % colorSets.length) + trackSteps[entry];
            // Maps the random value into the range minType to maxType.
            int type = ImageEncoder.nextRandom() % (maxType - minType + 1) + minType;
            aiCars[pair] = new AiCar(type, speedOffsets[pair] + levelSpeed, slot);
            AppState.loadingProgress++;
            int mirror;
            // Pairs are (0,5), (1,4) and (2,3), so mirror never equals pair and each pass fills
            // two cars. Each mirror car advances the slot by one row (11 / 6 is 1); after the slot
            // of 8 above, it gets 9.
            if((mirror = 5 - pair) != pair) {
               int mirrorType = ImageEncoder.nextRandom() % (maxType - minType + 1) + minType;
               int mirrorEntry;
               slot = (mirrorEntry = (slot + colorSets.length / 6) % colorSets.length) + trackSteps[mirrorEntry];
               aiCars[mirror] = new AiCar(mirrorType, speedOffsets[mirror] + levelSpeed, slot);
            }

            AppState.loadingProgress++;
         }

         playerCar = new RaceCar(carType, defaultColors[carType]);
         AppState.loadingProgress++;
         // The player is stored last here, until the first sort in render moves it by position.
         allCars = new Racer[aiCars.length + 1];
         int count = aiCars.length;
         while(count-- > 0) {
            allCars[count] = aiCars[count];
         }

         allCars[aiCars.length] = playerCar;
         // resetRace sets the clocks, places the cars and empties messageQueue, which must already
         // exist.
         resetRace();
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Level file layout: an int section count, then for each section duration, curvature, kind,
    * image id, image y, three colours, a command list, a model list and an item list, each list
    * led by its count. After all sections come the road image id and three sky image ids. An image
    * id of -1 means the section has no backdrop layer.
    */
   private static void loadLevel(String path, int minimapIndex) {
      int roadImage = -1;

      try {
         DataInputStream stream;
         // path.getClass() is String.class, so a path without a leading slash resolves inside
         // String's package.
         int sectionCount = (stream = new DataInputStream(path.getClass().getResourceAsStream(path))).readInt();
         while(sectionCount-- > 0) {
            int duration = stream.readInt();
            int curvature = stream.readInt();
            int kind = stream.readInt();
            int imageId = stream.readInt();
            int imageY = stream.readInt();
            int primaryColor = stream.readInt();
            int secondaryColor = stream.readInt();
            int overheadColor = stream.readInt();
            TrackSegment track;
            TrackSegment.add(track = new TrackSegment(duration, curvature, kind));
            if(imageId != -1) {
               track.setImage(imageId, imageY);
            }

            track.setColors(primaryColor, secondaryColor);
            track.setOverheadColor(overheadColor);
            int commandCount = stream.readInt();
            while(commandCount-- > 0) {
               track.addCommand(stream.readInt(), stream.readInt());
            }

            int segmentCount = stream.readInt();
            while(segmentCount-- > 0) {
               int modelId = stream.readInt();
               int position = stream.readInt();
               int layer = stream.readInt();
               ColorMap shape;
               (shape = new ColorMap()).read(stream);
               // Each model's ColorMap reads its own data straight from the same stream, so it
               // must consume exactly its bytes for the fields that follow to line up.
               track.addModel(modelId, shape, position, layer);
            }

            int itemCount = stream.readInt();
            while(itemCount-- > 0) {
               int position = stream.readInt();
               int variant = stream.readInt();
               int offsetX = stream.readInt();
               int offsetY = stream.readInt();
               int width = stream.readInt();
               int height = stream.readInt();
               int frame = stream.readInt();
               if(variant == -1) {
                  // this kind of item carries one extra value
                  int extra = stream.readInt();
                  track.addItem(new Sprite2(position, variant, offsetX, offsetY, width, height, frame, extra));
                  continue;
               }

               track.addItem(new Sprite2(position, variant, offsetX, offsetY, width, height, frame));
            }
         }

         // If reading fails before this point, roadImage stays -1.
         roadImage = stream.readInt();
         skyImageA = stream.readInt();
         skyImageB = stream.readInt();
         skyImageC = stream.readInt();
         stream.close();
      } catch (Exception e) {
         ;
      }

      try {
         // roadImage + 1 is the texture used for the first 1024 units of each lap.
         ResourceStore.load(roadImage, 2);
         ResourceStore.load(roadImage + 1, 2);
         ResourceStore.flush();
         AppState.loadingProgress++;
         roadWidth = ResourceStore.getImage(roadImage).getWidth();
         roadHeight = ResourceStore.getImage(roadImage).getHeight();
         // Both arrays take the first image's size, so the second image must be at least that
         // large for its getRGB call to succeed.
         roadPixels = new int[roadWidth * roadHeight];
         lapStartRoadPixels = new int[roadWidth * roadHeight];
         ResourceStore.getImage(roadImage).getRGB(roadPixels, 0, roadWidth, 0, 0, roadWidth, roadHeight);
         ResourceStore.release(roadImage, 3);
         ResourceStore.getImage(roadImage + 1).getRGB(lapStartRoadPixels, 0, roadWidth, 0, 0, roadWidth, roadHeight);
         ResourceStore.release(roadImage + 1, 3);
         AppState.loadingProgress++;
         // Prepared once here, so choosing the blurred texture in render costs nothing per frame.
         blurredRoadPixels = blurPixels(roadPixels, roadWidth);
         AppState.loadingProgress++;
      } catch (Exception e) {
         ;
      }

      try {
         ResourceStore.load(skyImageA, 2);
         ResourceStore.load(skyImageB, 2);
         ResourceStore.load(skyImageC, 2);
         ResourceStore.flush();
         AppState.loadingProgress++;
      } catch (Exception e) {
         ;
      }

      try {
         // Built after all sections have been added, since the minimap covers the whole track.
         minimapImage = TrackSegment.buildMinimap(minimapIndex);
         AppState.loadingProgress++;
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Releases the three sky images loaded by loadLevel; release calls this too.
    */
   public static void unloadSkyImages() {
      ResourceStore.release(skyImageA, 3);
      ResourceStore.release(skyImageB, 3);
      ResourceStore.release(skyImageC, 3);
   }

   /**
    * Clears the race's static references so their images and buffers can be reclaimed, then stores
    * two resources back with mode 3.
    */
   public static void release() {
      messageQueue = null;
      minimapImage = null;
      unloadSkyImages();
      roadPixels = null;
      blurredRoadPixels = null;
      Sprite2.clearCache();
      ColorMap.release();
      TrackSegment.reset();
      BitmapFont.largeAltFont = null;
      BitmapFont.bigRedFont = null;
      BitmapFont.tinyFont = null;
      BitmapFont.tinyRedFont = null;
      BitmapFont.digitFont = null;
      playerCar = null;
      allCars = null;
      aiCars = null;
      RaceCar.gaugeFrame = null;
      RaceCar.gaugeBackdrop = null;
      RaceCar.boostLevel1Icon = null;
      RaceCar.idleBoostIcon = null;
      RaceCar.boostLevel2Icon = null;
      RaceCar.boostLevel3Icon = null;
      RaceCar.gaugeBase = null;
      RaceCar.gaugeFillOrange = null;
      RaceCar.gaugeFillRed = null;
      RaceCar.gaugeFillGreen = null;
      RaceCar.gaugeFillCyan = null;
      RaceCar.starField = null;

      try {
         ResourceStore.store(327869, 3);
         ResourceStore.store(786489, 3);
         ResourceStore.flush();
         ResourceStore.flush();
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Passes the key direction straight to the player car.
    */
   public static void steerPlayer(int direction) {
      playerCar.onKey(direction);
   }

   /**
    * An early return after finishRace skips all drawing for that frame. The road surface and the
    * roadside segments share AppState.bgScanlines: it is filled and drawn, then cleared and
    * reused.
    */
   public static void render(Graphics graphics) {
      long now;
      int elapsed = (int)((now = System.currentTimeMillis()) - lastFrameTime);
      lastFrameTime = now;
      // When the flag is set, the player is moved three laps along and three lap times are
      // invented around an estimated lap time, each shifted by up to about lapTime/32 either way
      // and cut to a multiple of 10. The flag is then cleared, so this runs once.
      if(AppState.cheatFlags[0]) {
         playerCar.trackPos = TrackSegment.getTotalDuration() * 3;
         int lapTime = TrackSegment.getTotalDuration() * 1000 / 60300 * 1000 / ((playerCar.maxSpeed << 1) * 9 / 10240 * 1000 / 60 / 60);
         splitTimes[0] = lapTime + (ImageEncoder.nextRandom() % (lapTime / 16) - lapTime / 32);
         splitTimes[0] -= splitTimes[0] % 10;
         splitTimes[1] = lapTime + (ImageEncoder.nextRandom() % (lapTime / 16) - lapTime / 32);
         splitTimes[1] -= splitTimes[1] % 10;
         splitTimes[2] = lapTime + (ImageEncoder.nextRandom() % (lapTime / 16) - lapTime / 32);
         splitTimes[2] -= splitTimes[2] % 10;
         AppState.cheatFlags[0] = false;
      }

      // A stall longer than one second advances the race by only 1000 ms, so one frame runs at
      // most about 33 steps.
      if(elapsed > 1000) {
         elapsed = 1000;
      }

      targetTime += elapsed;

      // Fixed 31 ms simulation steps
      while(playTime < targetTime) {
         // Exchange sort in descending order of trackPos: each outer pass pulls the smallest
         // remaining value into index outer, leaving the leader at index 0.
         int outer = allCars.length;
         while(outer-- > 0) {
            int inner = outer;
            while(inner-- > 0) {
               if(allCars[outer].trackPos > allCars[inner].trackPos) {
                  Racer swap = allCars[inner];
                  allCars[inner] = allCars[outer];
                  allCars[outer] = swap;
               }
            }
         }

         // The player moves first, so each AI car reacts to the player's new state. Each AI car
         // also gets the car directly ahead of it, or null when it leads.
         playerCar.update();

         for(int index = 0; index < allCars.length; ++index) {
            if(allCars[index] != playerCar) {
               AiCar car = (AiCar)allCars[index];
               car.update(index > 0 ? allCars[index - 1] : null, playerCar);
            }
         }

         // Only contacts for which collide returns true vibrate and count as hits.
         int carIndex = 6;
         while(carIndex-- > 0) {
            if(collide(playerCar, aiCars[carIndex])) {
               AudioManager.vibrate(200);
               ++hitCount;
            }
         }

         // Tests each unordered pair of AI cars once: 15 pairs for six cars.
         int first = aiCars.length;
         while(first-- > 1) {
            int second = first;
            while(second-- > 0) {
               collide(aiCars[first], aiCars[second]);
            }
         }

         // bodyOffset >> 8 is clamped to the range -128 to 64.
         int tilt;
         if((tilt = playerCar.bodyOffset >> 8) > 64) {
            tilt = 64;
         }

         if(tilt < -128) {
            tilt = -128;
         }

         // Moves a quarter of the way toward the new tilt. Example: old 0 and tilt 64 give (0 +
         // 64) >> 2 = 16.
         tiltSmoothed = tiltSmoothed * 3 + tilt >> 2;
         if(tiltBoost > 0) {
            tiltSmoothed = tilt;
         }

         // tiltBoost decays by 7/8 per step, and integer rounding takes 1 to 0. While it is
         // positive, the tilt is applied without smoothing.
         tiltBoost = tiltBoost * 7 >> 3;
         int lap;
         // Integer division truncates toward zero, so a trackPos slightly below zero still counts
         // as lap 0.
         if((lap = playerCar.trackPos / TrackSegment.getTotalDuration()) >= 0) {
            if(lap < 3) {
               // The sound plays only on the first step of laps two and three, while the split is
               // still zero.
               if(splitTimes[lap] == 0) {
                  if(lap == 1) {
                     AudioManager.play(1, false);
                  } else if(lap == 2) {
                     AudioManager.play(2, false);
                  }
               }

               // Rounds playTime toward zero to 10 ms and subtracts the earlier splits, so the
               // entry holds the running time of the current lap. Example: playTime 65437 in lap 1
               // with split 0 at 31000 gives 65430 - 31000 = 34430.
               splitTimes[lap] = playTime - playTime % 10;
               int previous = lap;
               while(previous-- > 0) {
                  splitTimes[lap] -= splitTimes[previous];
               }
            } else if(playerCar.getState() != 3) {
               queueOverlay(new Image[]{ResourceStore.getImage(194), ResourceStore.getImage(193)}, playTime, 3000);
               playerCar.setState(3);
               playerPlace = 0;
               int place = allCars.length;
               while(place-- > 0) {
                  if(allCars[place] == playerCar) {
                     playerPlace = place;
                     break;
                  }
               }

               // Converts the zero-based index to a place; winning also prepares the triangles
               // drawn after the cars.
               if(++playerPlace == 1) {
                  ListMenuScreen.initTriangles();
               }

               raceTime = 0;

               for(int split = 0; split < splitTimes.length; ++split) {
                  raceTime += splitTimes[split];
               }

               AppState.recordRaceTime();
            } else {
               // It takes 97 steps (3007 ms) for idleTicks to pass 3000 and trigger finishRace
               // below.
               idleTicks += 31;
            }
         }

         // playTime moves in 31 ms steps from -8000, so each countdown test is true in exactly one
         // step: the one that crosses its threshold. The test at 0 starts the race by giving every
         // car state 2.
         if(playTime < 0 && playTime + 31 >= 0) {
            queueOverlay(new Image[]{ResourceStore.getImage(194), ResourceStore.getImage(192)}, 0, 2000);
            AudioManager.play(15, true);
            AudioManager.play(6, false);
            playerCar.setState(2);
            int car = 6;
            while(car-- > 0) {
               aiCars[car].setState(2);
            }
         }

         if(playTime < -2000 && playTime + 31 >= -2000) {
            queueOverlay(new Image[]{ResourceStore.getImage(194), ResourceStore.getImage(189)}, -2000, 1500);
            AudioManager.play(5, false);
         }

         if(playTime < -4000 && playTime + 31 >= -4000) {
            queueOverlay(new Image[]{ResourceStore.getImage(194), ResourceStore.getImage(190)}, -4000, 1500);
            AudioManager.play(4, false);
         }

         if(playTime < -6000 && playTime + 31 >= -6000) {
            queueOverlay(new Image[]{ResourceStore.getImage(194), ResourceStore.getImage(191)}, -6000, 1500);
            AudioManager.play(3, false);
         }

         playTime += 31;
      }

      if(idleTicks > 3000) {
         idleTicks = 0;
         AppState.finishRace();
         return;
      }

      // The camera sits 256 units (twice nearDistance) behind the player; all render distances
      // are measured from it.
      cameraOffset = playerCar.trackPos - (nearDistance << 1);
      cameraY = playerCar.depth;
      // The horizon moves with the smoothed tilt, and the depth table is rebuilt to match each
      // frame.
      initHorizon(256 - tiltSmoothed - tiltBoost);
      int routeIndex = 0;
      TrackSegment route = TrackSegment.getRoute(0);
      int routeStart = 0;
      int routeEnd = route.duration;
      int slope = 0;
      int bend = 0;
      int offsetX = 0;
      int row = 88;
      int distance;
      int lastEnd = distance = nearDistance;
      int scroll = 0;

      // Walks from the first route to the one containing the near edge of view. routeIndex wraps
      // modulo the route count, while routeStart and routeEnd keep growing, so they stay in the
      // same absolute units as cameraOffset. scroll sums the curvature of the routes passed over,
      // for the sky offset.
      for(; distance + cameraOffset > routeEnd; routeEnd = routeStart + route.duration) {
         scroll -= ((route.curvature * 176 >> 10) * route.duration >> 3) / 8192;
         routeStart += route.duration;
         route = TrackSegment.getRoute(routeIndex = (routeIndex + 1) % TrackSegment.getCount());
      }

      int shift;
      int skyX;
      // Java's % keeps the sign, so negative shifts get 704 added. Example: a shift of -10 gives
      // -10 + 704 = 694.
      if((shift = scroll - ((route.curvature * 176 >> 10) * (distance + cameraOffset - routeStart) >> 3) / 8192) < 0) {
         skyX = shift % 704 + 704;
      } else {
         skyX = shift % 704;
      }

      // Background strip scrolls with the road curvature
      graphics.setClip(0, 0, 176, 220);
      // Steps left from skyX until x is at or before the screen edge, choosing image A when x lies
      // within half its width, else alternating C and B. The drawing loop below then starts from a
      // matching position.
      int x = skyX;
      boolean alternate = false;
      Image imageB = ResourceStore.getImage(skyImageB);
      Image imageC = ResourceStore.getImage(skyImageC);
      Image imageA = ResourceStore.getImage(skyImageA);

      while(x > 0) {
         if(x <= imageA.getWidth() / 2) {
            x -= imageA.getWidth();
         } else {
            x -= alternate ? imageB.getWidth() : imageC.getWidth();
            alternate = !alternate;
         }
      }

      while(x < 176) {
         // Image A is drawn only where x meets skyX or skyX - 704; other positions alternate B and
         // C. Anchor 20 is TOP | LEFT in MIDP.
         if(x != skyX && x != skyX - 704) {
            graphics.drawImage(alternate ? imageB : imageC, x, 0, 20);
            x += alternate ? imageB.getWidth() : imageC.getWidth();
            alternate = !alternate;
         } else {
            graphics.drawImage(imageA, x, 0, 20);
            x += imageA.getWidth();
         }
      }

      if(route.getImage() != null) {
         graphics.setClip(0, 0, 176, 220);
         Image layer = route.getImage();
         int layerX;
         // Puts the first tile of the section's layer at or left of 0, so the tiles cover the
         // screen's full width.
         if((layerX = skyX % layer.getWidth()) > 0) {
            layerX -= layer.getWidth();
         }

         while(layerX < 176) {
            graphics.drawImage(layer, layerX, route.imageY, 20);
            layerX += layer.getWidth();
         }
      }

      // Height of the road at the camera's point inside the current route. Later heights subtract
      // it, so they are measured from the camera.
      int baseHeight = route.kind * (8192 - ImageEncoder.cos(4096 * (distance + cameraOffset - routeStart) / route.duration) >> 3) >> 11;
      int climb = 0;
      int slot = 0;
      // Every entry is zeroed, because the reader below skips entries whose distance is 0.
      int clear = rowBuffer.length;
      while(clear-- > 0) {
         rowBuffer[clear] = 0;
      }

      // With nearDistance 128, the first step is 128 / 58 = 2.
      int step;
      if((step = nearDistance / 58) < 1) {
         step = 1;
      }

      // Narrowest road span seen so far from the bottom up: the largest left edge and the smallest
      // right edge.
      int leftLimit = Integer.MIN_VALUE;
      int rightLimit = Integer.MAX_VALUE;
      int visibleEnd = 220;

      // Find, for every screen row from the bottom up, the road distance it shows
      while(distance < 8192) {
         // Row 88 maps to screen y 220, just below the screen, so only rows above it are recorded.
         // The half width is 59392 / distance, for example 464 at distance 128, and the centre is
         // the lateral offset projected with the same factor of 58.
         if(rowBuffer[slot] == 0 && row < 88) {
            rowBuffer[slot++] = distance;
            int halfWidth = rowBuffer[slot++] = 59392 / distance;
            int center = rowBuffer[slot++] = (-cameraY + bend) * 58 / distance;
            rowBuffer[slot++] = row;
            rowBuffer[slot++] = routeIndex;
            lastDistance = distance;
            lastRow = row + 132;
            center += 88;
            // The drawn half width is 1280/1024 of the stored one, giving edges at 1.25 times the
            // half width.
            int edge = halfWidth * 1280 >> 10;
            int left = center - edge;
            int right = center + edge;
            if(leftLimit < left) {
               leftLimit = left;
            }

            if(rightLimit > right) {
               rightLimit = right;
            }

            // (row + 132) << 2 is the first flag of this screen row; visibleEnd keeps the lowest
            // such index so that every flag above the last recorded row is cleared afterwards.
            int flag = visibleEnd = row + 132 << 2;
            rowVisible[flag++] = left >= leftLimit - 1 && left <= rightLimit + 1;
            rowVisible[flag++] = right >= leftLimit - 1 && right <= rightLimit + 1;
            rowVisible[flag] = center >= leftLimit - 1 && center <= rightLimit + 1;
         }

         --row;
         int ratio;
         // On hills (kind above 0), the next row's step is divided by the ratio of the following
         // table step to the previous step; every step is kept at least 1.
         if((ratio = depthSteps[row - 1 + 88] / step) < 1) {
            ratio = 1;
         }

         step = depthSteps[row + 88];
         if(route.kind > 0) {
            step /= ratio;
         }

         if(step < 1) {
            step = 1;
         }

         int low;
         int projected;
         // Marches distance forward one step at a time until the projected height of the road at
         // that distance reaches this row or the view limit of 8192. The low end of the final step
         // is kept for the bisection below.
         do {
            low = distance;
            distance += step;

            // When the march crosses into the next route, the finished route's curve is folded
            // into offsetX (lateral offset) and slope (heading), and climb adds its kind, so
            // heights and bends continue across the boundary.
            for(; distance + cameraOffset > routeEnd && distance < 8192; routeEnd = routeStart + route.duration) {
               int span = routeEnd - lastEnd - cameraOffset;
               offsetX += (route.curvature * (8192 - ImageEncoder.cos(span << 11 >> 13)) >> 13) + (span * slope >> 10);
               slope += (ImageEncoder.sin(span << 11 >> 13) >> 3) * route.curvature << 1 >> 13;
               lastEnd = routeEnd - cameraOffset;
               climb += route.kind;
               routeStart += route.duration;
               route = TrackSegment.getRoute(routeIndex = (routeIndex + 1) % TrackSegment.getCount());
            }
         } while((projected = (horizon - ((route.kind * (8192 - ImageEncoder.cos(4096 * (distance + cameraOffset - routeStart) / route.duration)) >> 14) - baseHeight + climb)) * 58 / distance) > row && distance < 8192);

         if(distance >= 8192) {
            break;
         }

         // Bisect until the distance projects exactly onto this row
         int high = distance;
         // Halves the interval between low (projects below the row) and high until the distance
         // projects exactly onto the row or the interval is one unit wide.
         for(; projected != row && high - low > 1 && distance < 8192; distance = (low + high) / 2, projected = (horizon - ((route.kind * (8192 - ImageEncoder.cos(4096 * (distance + cameraOffset - routeStart) / route.duration)) >> 14) - baseHeight + climb)) * 58 / distance) {
            if(projected > row) {
               low = distance;
            } else {
               high = distance;
            }
         }

         // Repeats the route crossing in case the bisected distance still lies past routeEnd.
         for(; distance + cameraOffset > routeEnd && distance < 8192; routeEnd = routeStart + route.duration) {
            int span = routeEnd - lastEnd - cameraOffset;
            offsetX += (route.curvature * (8192 - ImageEncoder.cos(span << 11 >> 13)) >> 13) + (span * slope >> 10);
            slope += (ImageEncoder.sin(span << 11 >> 13) >> 3) * route.curvature << 1 >> 13;
            lastEnd = routeEnd - cameraOffset;
            climb += route.kind;
            routeStart += route.duration;
            route = TrackSegment.getRoute(routeIndex = (routeIndex + 1) % TrackSegment.getCount());
         }

         // Lateral offset at this distance: the bends already passed plus the current route's
         // curve and heading. It becomes the centre of the next recorded row.
         int span = distance - lastEnd;
         bend = offsetX + (route.curvature * (8192 - ImageEncoder.cos(span << 11 >> 13)) >> 13) + (span * slope >> 10);
      }

      while(visibleEnd-- > 0) {
         rowVisible[visibleEnd] = false;
      }

      // Road surface, drawn row by row into the pixel buffer
      int[] pixels = AppState.bgScanlines;
      int top = 219;
      // Reads rowBuffer backwards, one 5-int entry at a time with fields in reverse. Unrecorded
      // entries are still zero and are skipped by depth != 0.
      int cursor = rowBuffer.length - 1;
      // Entries are read from the far end backwards, so the farthest road rows are painted first.
      // top ends as the smallest screen y that holds road.
      while(cursor > 0) {
         int entryRoute = rowBuffer[cursor--];
         int screenY = 132 + rowBuffer[cursor--];
         int centerX = 88 + rowBuffer[cursor--];
         int halfWidth = rowBuffer[cursor--];
         int depth = rowBuffer[cursor--];
         TrackSegment rowRoute = TrackSegment.getRoute(entryRoute);
         if(depth != 0) {
            if(screenY < top) {
               top = screenY;
            }

            int pos = screenY * 176;
            int trackDepth = cameraOffset + depth;
            int roadHalf = halfWidth * 1280 >> 10;
            // The texture repeats every 2048 units of lap position, scaled to its height. Example:
            // a lap position of 3072 becomes 1024, which is the middle texture row.
            int texRow = (trackDepth % TrackSegment.getTotalDuration() % 2048 * roadHeight >> 11) * roadWidth;
            int left = centerX - roadHalf;
            int right = centerX + roadHalf;
            if(left <= 176 && right >= 0) {
               // skip and stop are offsets from the left edge that limit drawing to the 176
               // visible columns.
               int skip = (left < 0 ? 0 : left) - left;
               int stop = (right > 176 ? 176 : right) - left;
               // Texture column per screen pixel in 20.12 fixed point, so that roadHalf pixels
               // span the full texture width. The right half is then drawn mirrored.
               int texStep = 4096 * roadWidth / roadHalf;
               int rowStart = pos;
               int roadStart = pos + skip + left;
               int rowEnd = pos + 176;
               int curbStart;
               // A curb strip one eighth of roadHalf wide lies on each side of the road, clamped
               // to the row.
               if((curbStart = roadStart - roadHalf / 8) < rowStart) {
                  curbStart = rowStart;
               }

               // The blurred copy replaces the plain texture once speed reaches half of
               // maxSpeed. The first 1024 units of each lap use the second road image.
               int[] texture = playerCar.speed < playerCar.maxSpeed >> 1 ? roadPixels : blurredRoadPixels;
               if(trackDepth % TrackSegment.getTotalDuration() < 1024) {
                  texture = lapStartRoadPixels;
               }

               // For this one colour value, only the roadHalf pixels left of the curb are painted;
               // the rest of the row keeps what the buffer already held.
               if(rowRoute.primaryColor == -205450) {
                  for(; pos < curbStart; pos++) {
                     if(pos > curbStart - roadHalf) {
                        pixels[pos] = rowRoute.primaryColor;
                     }
                  }
               } else {
                  while(pos < curbStart) {
                     pixels[pos++] = rowRoute.primaryColor;
                  }
               }

               while(pos < roadStart) {
                  pixels[pos++] = -10461088;
               }

               // Flipped routes darken each texel to half brightness. The mask 0xfefefe clears
               // each channel's low bit so the shift cannot carry between channels, and alpha is
               // forced opaque. Example: channels 255, 128, 64 become 127, 64, 32.
               if(rowRoute.flipped) {
                  int texX = skip * texStep;
                  int remaining = stop - skip;
                  int texLimit = roadWidth << 12;
                  for(; remaining-- > 0 && texX < texLimit; texX += texStep) {
                     pixels[pos++] = (texture[texRow + (texX >> 12)] & 0xfefefe) >> 1 | 0xff000000;
                  }

                  // Once texX has run past the texture width, it is reflected around that edge and
                  // then walked backwards, giving the mirrored right half of the road.
                  if(texX > texLimit) {
                     texX = (texLimit << 1) - texX;
                  }

                  while(true) {
                     texX -= texStep;
                     if(remaining-- <= 0 || texX < 0) {
                        break;
                     }

                     pixels[pos++] = (texture[texRow + (texX >> 12)] & 0xfefefe) >> 1 | 0xff000000;
                  }
               } else {
                  int texX = skip * texStep;
                  int remaining = stop - skip;
                  int texLimit = roadWidth << 12;
                  for(; remaining > 0 && texX < texLimit; texX += texStep, remaining--) {
                     pixels[pos++] = texture[texRow + (texX >> 12)];
                  }

                  if(texX > texLimit) {
                     texX = (texLimit << 1) - texX;
                  }

                  for(int back = texX - texStep; remaining > 0 && back >= 0; back -= texStep, remaining--) {
                     pixels[pos++] = texture[texRow + (back >> 12)];
                  }
               }

               int curbEnd;
               if((curbEnd = pos + roadHalf / 8) > rowEnd) {
                  curbEnd = rowEnd;
               }

               while(pos < curbEnd) {
                  pixels[pos++] = -10461088;
               }

               // The same special colour on the right limits the painting to roadHalf pixels past
               // the curb.
               if(rowRoute.secondaryColor == -205450) {
                  for(; pos < rowEnd; pos++) {
                     if(pos < curbEnd + roadHalf) {
                        pixels[pos] = rowRoute.secondaryColor;
                     }
                  }
                  continue;
               }

               while(pos < rowEnd) {
                  pixels[pos++] = rowRoute.secondaryColor;
               }
               continue;
            }

            // The whole road lies off screen on this row, so the row is filled with one colour.
            int fillEnd = pos + 176;
            while(pos < fillEnd) {
               pixels[pos++] = -12421888;
            }
         }
      }

      // Sends only the rows from top down to the bottom of the screen; rows above keep the sky.
      ImageEncoder.drawRGB(graphics, pixels, top * 176, 176, 0, top, 176, 220 - top);

      // Roadside segments every 512 units of distance
      pixels = AppState.bgScanlines;
      int segRoute = 0;
      TrackSegment segment = TrackSegment.getRoute(0);
      int segStart = 0;
      int segEnd = segment.duration;
      int segSlope = 0;
      int near;
      // First multiple of 512 in absolute track position beyond the near edge, turned back into a
      // camera distance. Example: cameraOffset 1000 and near 128 give ((1128 / 512) + 1) << 9 =
      // 1536, and 1536 - 1000 = 536.
      int marker = (((near = nearDistance) + cameraOffset) / 512 + 1 << 9) - cameraOffset;

      for(; near + cameraOffset > segEnd; segEnd = segStart + segment.duration) {
         segStart += segment.duration;
         segment = TrackSegment.getRoute(segRoute = (segRoute + 1) % TrackSegment.getCount());
      }

      int segBase = segment.kind * (8192 - ImageEncoder.cos(4096 * (near + cameraOffset - segStart) / segment.duration) >> 3) >> 11;
      int segClimb = 0;
      int segScroll = 0;
      int fill = 0;
      int segOffset = 0;
      // The first record sits at the near edge, with no sky scroll and a clip bottom of 220.
      segmentBuffer[fill++] = near;
      segmentBuffer[fill++] = 59392 / near;
      segmentBuffer[fill++] = -cameraY;
      segmentBuffer[fill++] = horizon - ((segment.kind * (8192 - ImageEncoder.cos(4096 * (near + cameraOffset - segStart) / segment.duration)) >> 14) - segBase);
      segmentBuffer[fill++] = segRoute;
      segmentBuffer[fill++] = segStart;
      segmentBuffer[fill++] = 0;
      segmentBuffer[fill++] = 220;
      int minRow = 88;

      for(; marker < 8192; marker += 512) {
         for(; marker + cameraOffset > segEnd && marker < 8192; segEnd = segStart + segment.duration) {
            int span = segEnd - near - cameraOffset;
            segOffset += (segment.curvature * (8192 - ImageEncoder.cos(span << 11 >> 13)) >> 13) + (span * segSlope >> 10);
            segSlope += (ImageEncoder.sin(span << 11 >> 13) >> 3) * segment.curvature << 1 >> 13;
            near = segEnd - cameraOffset;
            segClimb += segment.kind;
            // Sky scroll for roadside shapes, using the doubled curvature.
            segScroll -= ((segment.curvature << 11 >> 10) * span >> 3) / 8192;
            segStart += segment.duration;
            segment = TrackSegment.getRoute(segRoute = (segRoute + 1) % TrackSegment.getCount());
         }

         int span = marker - near;
         int markerX = segOffset + (segment.curvature * (8192 - ImageEncoder.cos(span << 11 >> 13)) >> 13) + (span * segSlope >> 10);
         int markerY = horizon - ((segment.kind * (8192 - ImageEncoder.cos(4096 * (marker + cameraOffset - segStart) / segment.duration)) >> 14) - segBase + segClimb);
         int markerScroll = segScroll - ((segment.curvature << 11 >> 10) * span >> 3) / 8192;
         // minRow is the highest screen row reached so far by nearer markers. A marker that
         // projects below it is hidden, and its record clips at minRow + 132.
         int markerRow = markerY * 58 / marker;
         // a negative distance marks a segment hidden behind a hill
         segmentBuffer[fill++] = minRow >= markerRow ? marker : -marker;
         segmentBuffer[fill++] = 59392 / marker;
         segmentBuffer[fill++] = -cameraY + markerX;
         segmentBuffer[fill++] = markerY;
         segmentBuffer[fill++] = segRoute;
         segmentBuffer[fill++] = segStart;
         segmentBuffer[fill++] = markerScroll;
         segmentBuffer[fill++] = minRow + 132;
         if(minRow > markerRow) {
            minRow = markerRow;
         }
      }

      // The buffer is emptied before the roadside pass paints into it and draws it over the road.
      int clearIndex = pixels.length;
      while(clearIndex-- > 0) {
         pixels[clearIndex] = 0;
      }

      int end = fill;
      // fill now points at the y field of the farthest record; its y, x, width and distance start
      // as the far edge of the first strip.
      fill -= 5;
      int prevY = 132 + segmentBuffer[fill--];
      int prevX = 88 + segmentBuffer[fill--];
      int prevWidth = segmentBuffer[fill--];
      int prevDistance = segmentBuffer[fill--];
      // The overhead fill is drawn at most once per frame, and only when the farthest marker's
      // route has an overhead colour.
      boolean fillPending = segment.overheadColor != 0;

      // Far to near: sprites, flat shapes and the segments themselves
      while(fill > 0) {
         int clipBottom;
         if((clipBottom = segmentBuffer[fill--]) > 219) {
            clipBottom = 219;
         }

         int rowScroll = segmentBuffer[fill--];
         int rowStart = segmentBuffer[fill--];
         TrackSegment rowTrack = TrackSegment.getRoute(segmentBuffer[fill--]);
         int rowY = segmentBuffer[fill--];
         int rowX = segmentBuffer[fill--];
         int rowWidth = segmentBuffer[fill--];
         int signedDistance;
         // Each record is drawn as a strip from its own (near) edge to the previously read (far)
         // edge.
         int rowDistance = (signedDistance = segmentBuffer[fill--]) < 0 ? -signedDistance : signedDistance;
         int screenY = 132 + rowY * 58 / rowDistance;
         int screenX = 88 + rowX * 58 / rowDistance;
         int farDistance = prevDistance < 0 ? -prevDistance : prevDistance;
         int farY = 132 + prevY * 58 / farDistance;
         int farX = 88 + prevX * 58 / farDistance;
         Vector objects;
         // Objects whose position relative to the camera falls in this strip are drawn here. Layer
         // 0 sprites stand at the near edge, layer 1 sprites sweep across the strip, and shapes
         // with shape[0][2] equal to 0 lie flat. Shapes with a positive value wait for the pass
         // after the segments.
         if((objects = rowTrack.getObjects()) != null) {
            int count = objects.size();
            while(count-- > 0) {
               Object object;
               if((object = objects.elementAt(count)) instanceof Sprite2) {
                  Sprite2 sprite;
                  int spritePos;
                  if((spritePos = (sprite = (Sprite2)object).position + rowStart - cameraOffset) >= rowDistance && spritePos < farDistance) {
                     if(sprite.layer == 0) {
                        sprite.drawSprite(rowWidth, screenX, screenY, clipBottom);
                        continue;
                     }

                     if(sprite.layer == 1) {
                        sprite.drawSwept(rowWidth, screenX, screenY, prevWidth, farX, farY, clipBottom);
                     }
                  }
                  continue;
               }

               int[][] shape;
               int shapePos;
               if(object instanceof int[][] && (shapePos = (shape = (int[][])object)[0][1] + rowStart - cameraOffset) >= rowDistance && shapePos < farDistance && shape[0][2] == 0) {
                  graphics.setClip(0, 0, 176, clipBottom);
                  ColorMap.draw(graphics, shape, rowX, rowY, rowDistance, rowScroll);
                  graphics.setClip(0, 0, 176, 220);
               }
            }
         }

         if(fillPending && rowTrack.overheadColor != 0) {
            graphics.setClip(0, 0, 176, clipBottom + 1);
            graphics.setColor(rowTrack.overheadColor);
            graphics.fillRect(screenX - prevWidth * 1280 / 1024, screenY - prevWidth, prevWidth * 2560 / 1024, prevWidth + 1);
            graphics.setClip(0, 0, 176, 220);
            fillPending = false;
         }

         // Stripes alternate every 512 units of absolute track position.
         boolean stripe = ((rowDistance + cameraOffset) / 512 & 1) != 0;
         if(fill > 0) {
            TrackSegment.getRoute(segmentBuffer[fill - 3]);
         }

         // The last argument is true only for the nearest record, whose distance equals
         // nearDistance.
         rowTrack.draw(graphics, screenX, screenY, farX, farY, rowWidth, prevWidth, fill * -4 / 6, stripe, clipBottom + 1, signedDistance == nearDistance);
         prevWidth = rowWidth;
         prevDistance = signedDistance;
         prevY = rowY;
         prevX = rowX;
      }

      ImageEncoder.drawRGB(graphics, pixels, 0, 176, 0, 0, 176, 220);

      // Shapes that stand above the road are drawn over the segments
      int index = end;
      // end - 8 is the distance field of the farthest record, which starts as the far edge. The
      // loop below then reads each nearer record and skips its width field.
      index -= 8;
      int farSigned = segmentBuffer[index--];
      while(index > 0) {
         int clipBottom = segmentBuffer[index--];
         int rowScroll = segmentBuffer[index--];
         int rowStart = segmentBuffer[index--];
         TrackSegment rowTrack = TrackSegment.getRoute(segmentBuffer[index--]);
         int rowY = segmentBuffer[index--];
         int rowX = segmentBuffer[index--];
         index--;
         int signedDistance;
         int rowDistance = (signedDistance = segmentBuffer[index--]) < 0 ? -signedDistance : signedDistance;
         int farDistance = farSigned < 0 ? -farSigned : farSigned;
         Vector objects;
         if((objects = rowTrack.getObjects()) != null) {
            int count = objects.size();
            while(count-- > 0) {
               Object object;
               int[][] shape;
               int shapePos;
               if((object = objects.elementAt(count)) instanceof int[][] && (shapePos = (shape = (int[][])object)[0][1] + rowStart - cameraOffset) >= rowDistance && shapePos < farDistance && shape[0][2] > 0) {
                  graphics.setClip(0, 0, 176, clipBottom);
                  ColorMap.draw(graphics, shape, rowX, rowY, rowDistance, rowScroll);
                  graphics.setClip(0, 0, 176, 220);
               }
            }
         }

         farSigned = signedDistance;
      }

      // Sorted order draws the leader first, so for cars ahead of the player the nearer ones are
      // drawn over the farther ones; the player is drawn last.
      for(int car = 0; car < allCars.length; car++) {
         if(allCars[car] != playerCar) {
            allCars[car].draw(graphics, cameraOffset, -cameraY);
         }
      }

      playerCar.draw(graphics, cameraOffset, -cameraY);
      if(playerPlace == 1 && playerCar.getState() == 3) {
         ListMenuScreen.drawTriangles(graphics);
      }

      // Side panel: position, lap times, car status
      Image frameTop = ResourceStore.getImage(58);
      Image frameFill = ResourceStore.getImage(57);
      int width = frameTop.getWidth();
      int height = frameTop.getHeight();
      graphics.drawImage(frameTop, 176 - width, 3, 20);
      int fillY;
      // The first panel section fits a heading line, the place digits and a small margin; the fill
      // image is tiled down to that height.
      int fillEnd = (fillY = height + 3) + 6 + BitmapFont.smallWhiteFont.height + BitmapFont.bigRedFont.height;
      graphics.setClip(0, fillY, 176, fillEnd - fillY);
      int sectionTop = fillY;
      for(; fillY < fillEnd; fillY += frameFill.getHeight()) {
         graphics.drawImage(frameFill, 176 - width, fillY, 20);
      }

      int textY = sectionTop + 2;
      graphics.setClip(0, 0, 176, 220);
      BitmapFont.tinyFont.drawString(ResourceStore.getString(457), 176 - width + 4, textY, graphics);
      textY += BitmapFont.tinyFont.height + 2;
      // The place number is right-aligned against placeX, and the car count follows it, aligned on
      // the same baseline.
      int placeX = 176 - BitmapFont.largeAltFont.charWidth * 3;
      int place = 0;
      int search = allCars.length;
      while(search-- > 0) {
         if(allCars[search] == playerCar) {
            place = search;
            break;
         }
      }

      place++;
      // After the finish, the place recorded at the finish line is shown instead of the live
      // order.
      if(playerCar.getState() == 3) {
         place = playerPlace;
      }

      int carCount = allCars.length;
      String placeText = Integer.toString(place);
      BitmapFont.bigRedFont.drawString(placeText, placeX - BitmapFont.bigRedFont.stringWidth(placeText), textY, graphics);
      String countText = new StringBuffer().append("/").append(carCount).toString();
      BitmapFont.largeAltFont.drawString(countText, placeX, textY + BitmapFont.bigRedFont.height - BitmapFont.largeAltFont.height, graphics);
      textY += BitmapFont.bigRedFont.height + 2;
      graphics.drawImage(frameTop, 176 - width, textY, 20);
      int timeTop;
      int timeBottom = (timeTop = textY + height) + 10 + BitmapFont.tinyFont.height * 3 + BitmapFont.tinyFont.height;
      graphics.setClip(0, timeTop, 176, timeBottom - timeTop);
      int timeStart = timeTop;
      for(; timeTop < timeBottom; timeTop += frameFill.getHeight()) {
         graphics.drawImage(frameFill, 176 - width, timeTop, 20);
      }

      textY = timeStart + 2;
      graphics.setClip(0, 0, 176, 220);
      BitmapFont.tinyFont.drawString(ResourceStore.getString(459), 176 - width + 4, textY, graphics);
      textY += BitmapFont.tinyFont.height + 2;
      int best = Integer.MAX_VALUE;
      int bestLap = -1;
      int lapsDone;
      // Laps are counted from the camera position, which trails the player by 256, and capped at
      // 3. The best positive split among them is drawn in the red font.
      if((lapsDone = cameraOffset / TrackSegment.getTotalDuration()) > 3) {
         lapsDone = 3;
      }

      int lapIndex = lapsDone;
      while(lapIndex-- > 0) {
         if(splitTimes[lapIndex] > 0 && splitTimes[lapIndex] < best) {
            bestLap = lapIndex;
            best = splitTimes[bestLap];
         }
      }

      for(int split = 0; split < splitTimes.length; split++) {
         // StringBuffer.delete clamps its end to the length, so deleting up to the capacity
         // empties the buffer.
         if(timeBuffer.capacity() > 0) {
            timeBuffer.delete(0, timeBuffer.capacity());
         }

         int time;
         // Splits that are zero or negative, as during the countdown, show AppState.blankScore
         // instead of a time.
         if((time = splitTimes[split] < 0 ? 0 : splitTimes[split]) != 0) {
            formatTime(time);
         } else {
            timeBuffer.append(AppState.blankScore);
         }

         BitmapFont font;
         (font = split == bestLap ? BitmapFont.tinyRedFont : BitmapFont.tinyFont).drawString(timeBuffer.toString(), 176 - font.charWidth * 7, textY, graphics);
         textY += font.height + 2;
      }

      graphics.drawImage(frameTop, 176 - width, textY, 20);
      int statusTop;
      int statusBottom = (statusTop = textY + height) + 6 + BitmapFont.tinyFont.height + RaceCar.gaugeBackdrop.getHeight();
      graphics.setClip(0, statusTop, 176, statusBottom - statusTop);
      int statusStart = statusTop;
      for(; statusTop < statusBottom; statusTop += frameFill.getHeight()) {
         graphics.drawImage(frameFill, 176 - width, statusTop, 20);
      }

      textY = statusStart + 2;
      graphics.setClip(0, 0, 176, 220);
      BitmapFont.tinyFont.drawString(ResourceStore.getString(458), 176 - width + 4, textY, graphics);
      textY += BitmapFont.tinyFont.height + 2;
      playerCar.drawHud(graphics, 176 - width, textY);
      graphics.drawImage(frameTop, 176 - width, textY + (RaceCar.gaugeBackdrop.getHeight() + 2), 20);

      // Speedometer
      Image dial;
      int dialWidth = (dial = ResourceStore.getImage(59)).getWidth();
      int dialHeight = dial.getHeight();
      graphics.drawImage(dial, 176 - dialWidth, 220 - dialHeight - 3, 20);
      graphics.setColor(16777088);
      // The rpm is capped at 1024 and smoothed as (2 × old + new) / 3. Example: the needle angle
      // is (5248 × 1024 >> 10) + 3072 = 8320 at full rpm and 3594 at the floor of 102.
      int rpm = playerCar.rpm > 1024 ? 1024 : playerCar.rpm;
      if((smoothedRpm = ((smoothedRpm << 1) + rpm) / 3) < 102) {
         smoothedRpm = 102;
      }

      int angle;
      // The needle tip is 28 pixels from the hub. The base half-width is a twelfth of that, taken
      // along the perpendicular.
      int needleX = ImageEncoder.cos(angle = (5248 * smoothedRpm >> 10) + 3072) * 28 >> 13;
      int needleY = ImageEncoder.sin(angle) * 28 >> 13;
      int dialX = 176 - dialWidth + 32;
      int dialY = 220 - dialHeight - 3 + 32;
      int baseX = needleY / 12;
      int baseY = needleX / 12;
      BitmapFont digits = BitmapFont.digitFont;
      int diff;
      // Rises by a quarter of the gap while the target is more than 4 higher, and otherwise snaps
      // to the target, so falling speeds show at once. Example: target 4096 from 0 gives 1024,
      // then 1792.
      if((diff = (playerCar.speed << 1) - displaySpeed) > 4) {
         displaySpeed += diff >> 2;
      } else {
         displaySpeed = playerCar.speed << 1;
      }

      String speedText = Integer.toString(displaySpeed >> 10);
      digits.drawString(speedText, 176 - dialWidth + 38 - digits.stringWidth(speedText), 220 - dialHeight - 3 + 51, graphics);
      // Gear 0 is shown as N.
      digits.drawString(playerCar.gear == 0 ? "N" : Integer.toString(playerCar.gear), 176 - dialWidth + 55, 220 - dialHeight - 3 + 42, graphics);
      graphics.fillTriangle(dialX + needleX, dialY + needleY, dialX - baseX - baseY, dialY + baseY - baseX, dialX + baseX - baseY, dialY - baseY - baseX);
      Image hub = ResourceStore.getImage(60);
      graphics.drawImage(hub, dialX - hub.getWidth() / 2, dialY - hub.getHeight() / 2, 20);

      // Minimap with the player and the nearest leader
      graphics.drawImage(minimapImage, 2, 2, 20);
      // The car in first place, or second place when the player leads.
      Racer leader = allCars[0];
      if(allCars[0] == playerCar && allCars.length > 1) {
         leader = allCars[1];
      }

      Image rivalMark = ResourceStore.getImage(61);
      Image playerMark = ResourceStore.getImage(62);
      // The mark of the car ahead is drawn steadily; the other mark blinks, shown while bit 0x100
      // of playTime is set, about 256 ms on and 256 ms off.
      if(playerCar.trackPos > leader.trackPos) {
         int[] point = TrackSegment.minimapPoint(leader.trackPos);
         graphics.drawImage(rivalMark, 2 + point[0] - rivalMark.getWidth() / 2, 2 + point[1] - rivalMark.getHeight() / 2, 20);
         if((playTime & 0x100) > 0) {
            int[] playerPoint = TrackSegment.minimapPoint(playerCar.trackPos);
            graphics.drawImage(playerMark, 2 + playerPoint[0] - playerMark.getWidth() / 2, 2 + playerPoint[1] - playerMark.getHeight() / 2, 20);
         }
      } else {
         int[] point = TrackSegment.minimapPoint(playerCar.trackPos);
         graphics.drawImage(playerMark, 2 + point[0] - playerMark.getWidth() / 2, 2 + point[1] - playerMark.getHeight() / 2, 20);
         if((playTime & 0x100) > 0) {
            int[] rivalPoint = TrackSegment.minimapPoint(leader.trackPos);
            graphics.drawImage(rivalMark, 2 + rivalPoint[0] - rivalMark.getWidth() / 2, 2 + rivalPoint[1] - rivalMark.getHeight() / 2, 20);
         }
      }

      Image cornerIcon = ResourceStore.getImage(67);
      graphics.drawImage(cornerIcon, 3, 217 - cornerIcon.getHeight(), 20);
      // Overlays are drawn last, over everything else.
      drawOverlays(graphics);
   }

   /**
    * Cars interact only within 256 units along the track (wrapDelta measures across the lap
    * boundary) and when their backEdge-to-frontEdge ranges overlap. Rear contacts pass speed and
    * push the hit car forward, and side contacts share steering and push depths apart; both return
    * true. The last case separates the cars without counting a hit.
    */
   private static boolean collide(Racer first, Racer second) {
      int gap;
      if((gap = TrackSegment.wrapDelta(first.trackPos, second.trackPos)) <= 256 && gap >= -256 && first.backEdge <= second.frontEdge && first.frontEdge >= second.backEdge) {
         int value;
         // This branch is chosen only when the previous-step edges, compared with wrapDelta, were
         // not yet overlapping in this direction.
         if(gap > 0 && TrackSegment.wrapDelta(first.prevFront, second.prevRear) >= 0) {
            value = first.speed - second.speed;
            // Example: speeds 3000 and 1800 give value 1200, so first drops to 2200 and second
            // rises to 2400.
            first.speed -= (value << 1) / 3;
            second.speed += value / 2;
            second.trackPos += 256 - gap;
            return true;
         } else if(gap < 0 && TrackSegment.wrapDelta(second.prevFront, first.prevRear) >= 0) {
            value = second.speed - first.speed;
            second.speed -= (value << 1) / 3;
            first.speed += value / 2;
            first.trackPos += gap + 256;
            return true;
         } else if(first.frontEdge > second.backEdge && first.leftEdge <= second.rightEdge) {
            // Both cars take the average steering velocity, are pushed apart in depth by their
            // overlap, and slide in opposite senses.
            value = (first.steerVelocity + second.steerVelocity) / 2;
            first.steerVelocity = value;
            second.steerVelocity = value;
            first.roadXBounce = second.roadXBounce - (second.backEdge - second.rightEdge) / 2;
            second.roadXBounce = first.roadXBounce + (first.frontEdge - first.leftEdge) / 2;
            first.depth -= first.frontEdge - second.backEdge;
            second.depth += first.frontEdge - second.backEdge;
            first.slide(true, first.trackPos < second.trackPos);
            second.slide(false, second.trackPos < first.trackPos);
            return true;
         } else if(second.frontEdge > first.backEdge && second.leftEdge <= first.rightEdge) {
            value = (first.steerVelocity + second.steerVelocity) / 2;
            first.steerVelocity = value;
            second.steerVelocity = value;
            second.roadXBounce = first.roadXBounce - (first.backEdge - first.rightEdge) / 2;
            first.roadXBounce = second.roadXBounce + (second.frontEdge - second.leftEdge) / 2;
            first.depth += second.frontEdge - first.backEdge;
            second.depth -= second.frontEdge - first.backEdge;
            first.slide(false, first.trackPos < second.trackPos);
            second.slide(true, second.trackPos < first.trackPos);
            return true;
         } else {
            // If the gap along the track exceeds the depth difference, the cars are separated
            // along the track. Otherwise both depths are set 149 either side of their average, and
            // both cars spin. Example: depths 1000 and 800 become 1049 and 751.
            if((gap > 0?gap:-gap) > (first.depth > second.depth?first.depth - second.depth:second.depth - first.depth)) {
               if(gap > 0) {
                  second.trackPos += 256 - gap;
               } else {
                  first.trackPos += gap + 256;
               }
            } else {
               value = (first.depth + second.depth) / 2;
               if(first.depth > second.depth) {
                  second.depth = value - 149;
                  first.depth = value + 149;
                  first.spin(false, first.trackPos < second.trackPos);
                  second.spin(true, second.trackPos < first.trackPos);
               } else {
                  first.depth = value - 149;
                  second.depth = value + 149;
                  first.spin(true, first.trackPos < second.trackPos);
                  second.spin(false, second.trackPos < first.trackPos);
               }
            }

            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Also resets nearDistance to 128. Rows 3 and below use 1024 × (5 - row), so row 3 gets 2048.
    * Higher rows use the distance difference between adjacent rows. Example with horizon 256 at
    * row 4: 14848 / 4 - 14848 / 5 = 3712 - 2969 = 743.
    */
   private static void initHorizon(int value) {
      horizon = value;
      nearDistance = 128;

      for(int row = 88; row > -88; --row) {
         if(row <= 3) {
            depthSteps[row + 88] = 1024 * (5 - row);
         } else {
            depthSteps[row + 88] = horizon * 58 / row - horizon * 58 / (row + 1);
         }
      }

   }

   /**
    * Formats as mm'ss"hh into the shared buffer. Example: 83456 gives 01'23"45.
    */
   public static StringBuffer formatTime(int time) {
      if(timeBuffer.capacity() > 0) {
         timeBuffer.delete(0, timeBuffer.capacity());
      }

      int minutes = time / 60000;
      int minuteTens = minutes / 10;
      minutes %= 10;
      int seconds = time % 60000 / 1000;
      int secondTens = seconds / 10;
      seconds %= 10;
      int hundredths = time % 1000 / 10;
      int hundredthTens = hundredths / 10;
      hundredths %= 10;
      timeBuffer.append(minuteTens);
      timeBuffer.append(minutes);
      timeBuffer.append('\'');
      timeBuffer.append(secondTens);
      timeBuffer.append(seconds);
      timeBuffer.append('\"');
      timeBuffer.append(hundredthTens);
      timeBuffer.append(hundredths);
      return timeBuffer;
   }

   /**
    * Makes the next render measure its elapsed time from this moment.
    */
   public static void resetClock() {
      lastFrameTime = System.currentTimeMillis();
   }

   /**
    * playTime and targetTime restart at -8000, so the countdown overlays replay. The six AI cars
    * are placed 512 units apart from 1024 to 3584, even indices at -640 and odd at 640.
    */
   public static void resetRace() {
      hitCount = 0;
      pauseCount = 0;
      idleTicks = 0;
      playTime = -8000;
      lastFrameTime = System.currentTimeMillis();
      targetTime = -8000;
      playerCar.reset();
      smoothedRpm = 0;
      displaySpeed = 0;
      playerCar.setState(1);

      for(int car = 0; car < 6; car++) {
         aiCars[car].reset(512 * (car + 2), (car & 1) > 0?640:-640);
         aiCars[car].setState(1);
      }

      messageQueue.removeAllElements();
      splitTimes[2] = 0;
      splitTimes[1] = 0;
      splitTimes[0] = 0;
      tiltSmoothed = 0;
   }

   /**
    * Adds two elements, the images and then their timing, which drawOverlays reads as a pair.
    */
   private static void queueOverlay(Image[] images, int start, int duration) {
      messageQueue.addElement(images);
      messageQueue.addElement(new int[]{start, duration, 0});
   }

   /**
    * Removes pairs whose start plus duration is before playTime, then draws only the first
    * remaining message each frame. Strings, single images and image stacks are each centred on the
    * screen.
    */
   private static void drawOverlays(Graphics graphics) {
      while(messageQueue.size() > 0) {
         Object message = messageQueue.elementAt(0);
         int[] timing = (int[])messageQueue.elementAt(1);
         if(timing[0] + timing[1] < playTime) {
            messageQueue.removeElementAt(0);
            messageQueue.removeElementAt(0);
         } else {
            int position;
            if(message instanceof String) {
               String text = (String)message;
               BitmapFont font;
               position = 176 - (font = BitmapFont.smallWhiteFont).stringWidth(text) >> 1;
               font.drawString(text, position, 220 - font.height >> 1, graphics);
            } else if(message instanceof Image) {
               Image image = (Image)message;
               graphics.drawImage(image, (176 - image.getWidth()) / 2, (220 - image.getHeight()) / 2, 20);
            } else if(message instanceof Image[]) {
               Image[] images = (Image[])message;

               for(position = 0; position < images.length; ++position) {
                  graphics.drawImage(images[position], (176 - images[position].getWidth()) / 2, (220 - images[position].getHeight()) / 2, 20);
               }
            }
            break;
         }
      }

   }

   // Averages each pixel with the two above and two below it
   private static int[] blurPixels(int[] source, int width) {
      // Every pixel is visited column by column. Neighbours wrap through the array by modulo, so
      // the top rows blend with the bottom rows and the texture stays seamless when tiled. Alpha
      // is forced opaque.
      int length = source.length;
      int[] result = new int[length];

      int column = width;
      while(column-- > 0) {
         int pos = length + column;
         while((pos -= width) >= 0) {
            int red = source[pos] >> 16 & 255;
            int green = source[pos] >> 8 & 255;
            int blue = source[pos] & 255;
            int above2 = (pos - (width << 1) + length) % length;
            red += source[above2] >> 16 & 255;
            green += source[above2] >> 8 & 255;
            blue += source[above2] & 255;
            int above = (pos - width + length) % length;
            red += source[above] >> 16 & 255;
            green += source[above] >> 8 & 255;
            blue += source[above] & 255;
            int below = (pos + width) % length;
            red += source[below] >> 16 & 255;
            green += source[below] >> 8 & 255;
            blue += source[below] & 255;
            int below2 = (pos + (width << 1)) % length;
            red += source[below2] >> 16 & 255;
            green += source[below2] >> 8 & 255;
            blue += source[below2] & 255;
            result[pos] = -16777216 | red / 5 << 16 | green / 5 << 8 | blue / 5;
         }
      }

      return result;
   }

   /**
    * Adds amount to red and green and three quarters of it to blue, clamping each channel to 0 to
    * 255; the result has no alpha byte. Example: channels 128, 128, 128 with -40 become 88, 88,
    * 98.
    */
   public static int shadeColor(int color, int amount) {
      int red;
      if((red = (color >> 16 & 255) + amount) < 0) {
         red = 0;
      }

      if(red > 255) {
         red = 255;
      }

      int green;
      if((green = (color >> 8 & 255) + amount) < 0) {
         green = 0;
      }

      if(green > 255) {
         green = 255;
      }

      int blue;
      if((blue = (color & 255) + amount * 3 / 4) < 0) {
         blue = 0;
      }

      if(blue > 255) {
         blue = 255;
      }

      return red << 16 | green << 8 | blue;
   }
}
