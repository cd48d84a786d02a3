package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Transform;

public final class GameScreen extends BaseCanvas implements Runnable {
   public int[] spriteInfo;
   public Image[] frameImages = new Image[29];
   public byte[][] dataBlocks = new byte[11][];
   public Image[] iconImages = new Image[29];
   public long lastFrameTime;
   public boolean initialized;
   public int width;
   public int height;
   public boolean paused;
   public int frameCount;
   public int tick;
   public int lastKey;
   public int heldKeys;
   public boolean soundOn;
   public int volume;
   public boolean timeTrial;
   public int loadStep;
   public int loadTotal;
   public int debugFlags;
   public int stateTime;
   public boolean soundLoaded;
   public boolean musicPlaying;
   public boolean vibrationOn;
   public TextRenderer textRenderer;
   public long pauseStart;
   public CompositingMode compositingMode;
   public float scaleX = 1.0F;
   public float scaleY = 1.0F;
   public Camera camera;
   public Transform cameraTransform;
   public Transform worldTransform;
   public Transform objectTransform;
   public short[] indices;
   public int gameMode;
   public int raceTime;
   public long lastHudTime;
   public int startSpriteIndex;
   public int trackCount;
   public int finishTime;
   public int cupIndex;
   public int[] checkpointTimes;
   public int[] lapTimes;
   public boolean qualified;
   public boolean threeShown;
   public boolean twoShown;
   public boolean oneShown;
   public boolean goShown;
   public int cameraAngle;
   public int cameraHeight;
   public int cameraDistance;
   public int targetAngle;
   public int targetHeight;
   public int resultState;
   public boolean newRecord;
   public int musicTrack;
   public int effectVolume;
   public int vibration;
   public int resultStep;
   public boolean pauseConfirm;
   public int pauseAction;
   public int baseMode;
   public int pauseTimer;
   public int driftTime;
   public int airTime;
   public Profile profile;
   public RaceInfo race;
   public int position;
   public Car[] cars;
   public int messageEnd;
   public int messageSprite;
   public int[] digitSprites;
   public int wrongWayStart;
   public String messageText;
   public int pauseCursor;
   public int lastReward;
   public boolean allCupsWon;
   public String textBuffer = "";
   public int language = 0;
   public String[] strings = new String[277];
   public Ghost ghost;
   public byte pauseScreen;
   public int scrollLine;
   public int lineHeight;
   public boolean hideScrollBar;
   public int textTop;
   public int lineCount;
   public int viewHeight;
   public boolean scorePending;
   public final int[] finishSprites;
   public final int[] finishAltSprites;
   public final int[] wrongWaySprites;
   public final int[] lapSprites;
   public final int[] positionSprites;
   public final int[] goSprites;
   public final int[] countdownSprites;
   public final int[][] parTimes;
   public static Graphics screenGraphics;

   private void drawHud() {
      long currentTimeMillis;
      // The panel is redrawn only when the millisecond clock has advanced since the last redraw.
      if ((currentTimeMillis = System.currentTimeMillis()) - this.lastHudTime > 0L) {
         this.drawHudPanel();
         this.lastHudTime = currentTimeMillis;
      }
      this.drawRaceInfo();
      if (this.cars[0].wrongWay && !this.cars[0].finished && this.cars[0].speed > 0) {
         if (this.wrongWayStart != 0) {
            // The warning shows only after 1500 ms of continuous wrong-way driving. wrongWayStart
            // holds when that began; 0 means no timing is running.
            if (this.raceTime - this.wrongWayStart > 1500) {
               int x = (this.width >> 1) - 88;
               this.drawSprite(this.wrongWaySprites[this.language], x, this.height >> 1);
            }
         } else {
            this.wrongWayStart = this.raceTime;
         }
      } else if (this.wrongWayStart > 0) {
         this.wrongWayStart = 0;
      }
      this.setClip(0, 0, this.width, this.height);
      if (this.raceTime < 6000) {
         // Countdown: 3, 2, 1, then the start sprite
         int step = (5000 - this.raceTime) / 1000;
         // Java division truncates toward zero, so raceTime 5001 to 5999 would also give step 0
         // and keep the start sprite up. Forcing -1 ends it exactly at 5000.
         if (5000 - this.raceTime < 0) {
            step = -1;
         }
         switch (step) {
            case 0:
               {
                  // spriteInfo holds two packed ints per sprite. The high halves are horizontal
                  // (offset at +0, width at +1) and the low halves vertical (offset at +0, height
                  // at +1).
                  int halfWidth = (short) ((this.spriteInfo[this.goSprites[this.startSpriteIndex] + 1] & ~0xffff) >> 16) >> 1;
                  short offsetX = (short) ((this.spriteInfo[this.goSprites[this.startSpriteIndex] + 0] & ~0xffff) >> 16);
                  int x = (this.width >> 1) - offsetX - halfWidth;
                  this.setClip(0, 0, this.width, this.height);
                  // The shift binds looser than the minus, so y is (height - spriteHeight -
                  // offsetY) / 2.
                  this.drawSprite(this.goSprites[this.language], x,
                        this.height - (short) (this.spriteInfo[this.goSprites[this.startSpriteIndex] + 1] & 0xffff)
                        - (short) (this.spriteInfo[this.goSprites[this.startSpriteIndex] + 0] & 0xffff) >> 1);
                  if (!this.goShown) {
                     this.goShown = true;
                  }
                  // The start step clears the 3, 2, 1 flags and step 3 clears goShown, so each
                  // flag is set once per countdown.
                  this.threeShown = false;
                  this.twoShown = false;
                  this.oneShown = false;
                  break;
               }
            case 1:
               this.setClip(0, 0, this.width, this.height);
               this.drawSprite(this.countdownSprites[step - 1], (this.width >> 1) - 32,
                     this.height - (short) (this.spriteInfo[this.countdownSprites[step - 1] + 1] & 0xffff)
                     - (short) (this.spriteInfo[this.countdownSprites[step - 1] + 0] & 0xffff) >> 1);
               if (!this.oneShown) {
                  this.oneShown = true;
               }
               break;
            case 2:
               this.setClip(0, 0, this.width, this.height);
               this.drawSprite(this.countdownSprites[step - 1], (this.width >> 1) - 32,
                     this.height - (short) (this.spriteInfo[this.countdownSprites[step - 1] + 1] & 0xffff)
                     - (short) (this.spriteInfo[this.countdownSprites[step - 1] + 0] & 0xffff) >> 1);
               if (!this.twoShown) {
                  this.twoShown = true;
               }
               break;
            case 3:
               this.setClip(0, 0, this.width, this.height);
               this.drawSprite(this.countdownSprites[step - 1], (this.width >> 1) - 32,
                     this.height - (short) (this.spriteInfo[this.countdownSprites[step - 1] + 1] & 0xffff)
                     - (short) (this.spriteInfo[this.countdownSprites[step - 1] + 0] & 0xffff) >> 1);
               if (!this.threeShown) {
                  this.threeShown = true;
                  this.goShown = false;
               }
               break;
            default:
               break;
         }
      } else if (this.messageEnd > this.raceTime && this.gameMode == 1) {
         if (this.messageText != null) {
            this.setClip(0, 0, this.width, this.height);
            this.textRenderer.setColor(255, 255, 255);
            this.textRenderer.drawWrapped(this.messageText, 0, this.messageText.length(), this.width - 16, this.width >> 1, (this.height >> 2) + 10, 1, 0, -1, -1);
         } else if (this.messageSprite != -1) {
            this.setClip(0, 0, this.width, this.height);
            this.drawSprite(this.messageSprite, (this.width >> 1) - 68, (this.height >> 1) - 20);
         } else {
            // A message with neither text nor sprite ends at once. Its end moves just behind
            // raceTime, so the next frame clears it.
            this.messageEnd = this.raceTime - 1;
         }
      } else if (this.messageEnd > 0) {
         this.clearMessage();
      }
      if ((this.debugFlags & 2) != 0) {
         // Shows the player's coordinates with their low 8 bits dropped, only while debug bit 2 is
         // set.
         this.textBuffer = "" + (this.cars[0].posX >> 8);
         this.textRenderer.drawString(this.textBuffer, 0, this.textBuffer.length(), this.width - 68, this.height - 68, 0);
         this.textBuffer = "" + (this.cars[0].posY >> 8);
         this.textRenderer.drawString(this.textBuffer, 0, this.textBuffer.length(), this.width - 68, this.height - 58, 0);
         this.textBuffer = "" + (this.cars[0].posZ >> 8);
         this.textRenderer.drawString(this.textBuffer, 0, this.textBuffer.length(), this.width - 68, this.height - 48, 0);
      }
   }

   private void drawRaceInfo() {
      this.setClip(0, 0, this.width, this.height);
      this.drawPosition();
      this.drawLap();
   }

   private void drawHudPanel() {
      this.setClip(0, 0, this.width, this.height);
      this.drawHudBackground();
      this.drawSpeedometer();
      this.drawNitroIcons();
      this.drawHeatBars();
      this.drawBoostBar();
      this.setClip(0, 0, this.width, this.height);
      this.resetClip();
      if (this.gameMode == 1) {
         short spriteHeight = (short) (this.spriteInfo[151] & 0xffff);
         // The height of sprite 150 is the low half of spriteInfo[151]. It is centered in a
         // 16-pixel strip at the bottom, so a 10-pixel sprite sits 3 pixels into it.
         this.drawSprite(150, 0, this.height - 16 + (16 - spriteHeight >> 1));
      }
   }

   private void drawHudBackground() {
      this.drawSprite(206, 0, 0);
   }

   private void drawSpeedometer() {
      int angle;
      // A negative speed would swing the needle below its rest angle, so it is clamped.
      if ((angle = this.cars[0].speed * 3) < 0) {
         angle = 0;
      }
      int needleX = this.sin(angle - 21000);
      int needleY = -this.cos(angle - 21000);
      screenGraphics.setClip(0, 0, this.width, this.height);
      screenGraphics.setColor(16775581);
      // The needle pivots at (13, 13). Shifting the sin and cos results by 11 gives its pixel
      // offset.
      screenGraphics.drawLine(13, 13, 13 + (needleX >> 11), 13 + (needleY >> 11));
   }

   private void drawNitroIcons() {
      for (int i = 0; i < this.cars[0].nitroCount; i++) {
         this.drawSprite(202, 63, 16 - i * 5);
      }
   }

   // Green to red by value; above the range the bar blinks red
   private int heatColor(int value) {
      // Negative means an earlier bar is not yet full; such a bar stays dark green.
      if (value < 0) {
         return 32768;
      }
      if (value > 25600) {
         // Alternates between dark red and red every 256 ms of stateTime.
         if ((this.stateTime & 0x100) != 0) {
            return 8388608;
         }
         return 16711680;
      }
      int red;
      int green;
      int clampedGreen;
      // Worked values: 6400 gives red 127, green 36 + 128 = 164; 12800 gives 255, 200; 25600 gives
      // red clamped from 510 to 255 and green 0.
      return ((red = value * 255 / 12800) > 255 ? 255 : red) << 16 | ((clampedGreen = (green = value < 12800 ? value * 72 / 12800 + 128
            : 200 - (value - 12800) * 200 / 12800) < 0 ? 0 : green) > 255 ? 255 : clampedGreen) << 8 | 0;
   }

   private void drawHeatBars() {
      // Each of the three bars covers 25600 of heat, 76800 in all, the same as maxHeat in
      // finishRace. Each later bar sees the heat less the bars before it. At heat 30000, bar 1
      // blinks (above 25600), bar 2 gets 4400 and bar 3 gets -21200.
      int heat = this.cars[0].heat;
      this.fillRect(71, 6, 18, 14, this.heatColor(heat));
      this.drawSprite(210, 71, 6);
      heat -= 25600;
      this.fillRect(91, 6, 18, 14, this.heatColor(heat));
      this.drawSprite(154, 90, 6);
      heat -= 25600;
      this.fillRect(108, 6, 18, 14, this.heatColor(heat));
      this.drawSprite(142, 108, 6);
   }

   private void drawPosition() {
      this.drawSprite(this.positionSprites[this.language], 72, 35);
      this.drawNumber(this.digitSprites, this.position, 103, 38, 1, 8);
      // The field size is the opponents plus the player.
      this.drawNumber(this.digitSprites, this.race.opponents + 1, 118, 38, 1, 8);
   }

   private void drawLap() {
      this.drawSprite(this.lapSprites[this.language], 54, 47);
      int lap;
      // lap is zero-based and can pass the lap count after finishing, so the shown value stays
      // within 1..laps.
      if ((lap = this.cars[0].lap + 1) < 1) {
         lap = 1;
      } else if (lap > this.race.laps) {
         lap = this.race.laps;
      }
      this.drawNumber(this.digitSprites, lap, 103, 49, 1, 8);
      this.drawNumber(this.digitSprites, this.race.laps, 118, 49, 1, 8);
   }

   // Draws digits right to left, padding with zeros up to minDigits
   private void drawNumber(int[] digits, int value, int x, int y, int minDigits, int spacing) {
      // A value of 0 or below draws no digits here, so only the zero padding appears. Value 42 at
      // x 103 with spacing 8 puts the 2 at 103 and the 4 at 95.
      while (value > 0) {
         this.drawSprite(digits[value % 10], x, y);
         minDigits--;
         value /= 10;
         x -= spacing;
      }
      while (minDigits > 0) {
         this.drawSprite(digits[0], x, y);
         minDigits--;
         x -= spacing;
      }
   }

   private void drawBoostBar() {
      // The clamp writes back into race.boost, not only into the drawn value.
      if (this.race.boost > 100) {
         this.race.boost = 100;
      }
      int boost;
      int percent;
      int barWidth;
      // Width is boost scaled to 0..256, then to 108 pixels. Boost 50 gives 128, and 128 * 108 >>
      // 8 = 54. Zero or negative boost draws nothing.
      if ((barWidth = (percent = ((boost = this.race.boost) << 8) / 100) * 108 >> 8) > 0) {
         int color = 16558596;
         int seconds;
         // seconds - seconds / 2 equals seconds / 2 only for even seconds. A full bar is therefore
         // black during every even second of stateTime.
         if (barWidth >= 108 && (seconds = this.stateTime / 1000) - (seconds >> 1) == seconds >> 1) {
            color = 0;
         }
         this.fillRect(18, 28, barWidth, 5, color);
      }
   }

   private void clearMessage() {
      this.messageEnd = 0;
      this.messageSprite = -1;
      this.messageText = null;
   }

   private void handlePauseKeys(int keys) throws Exception {
      // Input is accepted at most once per 400 ms. stateTime restarts on every accepted call, even
      // when no bit is handled.
      if (this.stateTime < 400) {
         return;
      }
      this.stateTime = 0;
      if (this.pauseScreen == 1) {
         if ((keys & 1) != 1 && (keys & 0x40000) != 0x40000) {
            // Scrolling stops once the last line is in view: scrollLine plus the visible lines
            // must stay below lineCount.
            if (((keys & 2) == 2 || (keys & 0x1000000) == 0x1000000) && this.scrollLine + this.viewHeight / this.lineHeight < this.lineCount) {
               this.scrollLine = this.scrollLine + 1;
            }
         } else if (this.scrollLine > 0) {
            this.scrollLine--;
            if (this.scrollLine < 0) {
               this.scrollLine = 0;
            }
         }
         if ((keys & 0x40) == 0x40 || (keys & 0x200) == 0x200) {
            this.closeText();
            return;
         }
      } else {
         if ((keys & 0x40) == 0x40) {
            this.pauseAction = 1;
            return;
         }
         if (this.pauseScreen == 7) {
            if ((keys & 0x80) == 0x80) {
               this.pauseAction = 2;
               return;
            }
         } else if ((keys & 0x80) != 0x80 && (keys & 0x100) != 0x100 && (keys & 0x200000) != 0x200000 && (keys & 0x200) != 0x200) {
            if ((keys & 1) == 1 || (keys & 0x40000) == 0x40000) {
               // Wraps over the five items and skips hidden ones. Items 0 and 2 are always
               // visible, so the loop ends.
               do {
                  this.pauseCursor--;
                  if (this.pauseCursor < 0) {
                     this.pauseCursor = 4;
                  }
               } while (!this.isPauseItemVisible(this.pauseCursor));
               return;
            }
            if ((keys & 2) == 2 || (keys & 0x1000000) == 0x1000000) {
               do {
                  this.pauseCursor++;
                  if (this.pauseCursor >= 5) {
                     this.pauseCursor = 0;
                  }
               } while (!this.isPauseItemVisible(this.pauseCursor));
               return;
            }
            if (this.pauseCursor == 2) {
               // Volume item: left lowers, right raises
               if ((keys & 4) != 4 && (keys & 0x100000) != 0x100000) {
                  if ((keys & 8) != 8 && (keys & 0x400000) != 0x400000) {
                     return;
                  }
                  // Volume ranges from 0 to 5. Raising it turns sound on; reaching 0 stops sound.
                  if (this.volume < 5) {
                     this.volume++;
                     this.soundOn = true;
                     this.setVolume(this.volume);
                     this.saveSettings(false);
                  }
               } else {
                  if (this.volume > 0) {
                     this.volume--;
                     this.setVolume(this.volume);
                     this.saveSettings(false);
                  }
                  if (this.volume == 0) {
                     this.stopSound();
                  }
               }
               // Settings are applied after saving, then sound 417 plays as feedback at the new
               // volume.
               this.applySettings();
               this.playSound(417);
            }
         } else if (this.pauseCursor != 2) {
            this.pauseAction = 2;
            return;
         }
      }
   }

   private boolean isPauseItemVisible(int item) {
      // In baseMode 2 only items 0 and 2 remain.
      if (this.baseMode == 2) {
         if (item == 4) {
            return false;
         }
         if (item == 1) {
            return false;
         }
         if (item == 3) {
            return false;
         }
      }
      return true;
   }

   private void processPauseAction() throws Exception {
      // Actions run only after drawPauseMenu has drawn the wait sprite 394 and set pauseConfirm.
      // The indicator is therefore on screen for a frame before endRace or restartRace runs.
      if (this.pauseAction != 0 && this.pauseConfirm) {
         if (this.pauseAction == 1) {
            if (this.pauseScreen == 7) {
               this.pauseScreen = 0;
            } else {
               // Back from the main menu takes the same path as item 0.
               this.pauseCursor = 0;
               this.pauseAction = 2;
            }
         }
         // Item 0 restarts with gameMode reset to baseMode, 1 leaves for state 8192, 3 opens text
         // resource 1, and 4 opens confirm screen 7. Confirming there ends the race and goes to
         // state 4097.
         if (this.pauseAction == 2) {
            if (this.pauseScreen == 7) {
               this.cars[0].boostTimer = 0;
               this.driftTime = 0;
               this.airTime = 0;
               this.endRace();
               this.changeState(4097);
            } else if (this.pauseCursor == 0) {
               this.gameMode = this.baseMode;
               this.restartRace();
            } else if (this.pauseCursor == 3) {
               this.endRace();
               this.showText(this.textResource(1), false);
            } else if (this.pauseCursor == 1) {
               if (this.baseMode != 2) {
                  this.endRace();
                  this.changeState(8192);
                  return;
               }
            } else if (this.pauseCursor == 4) {
               this.pauseScreen = 7;
            }
         }
         // Both are cleared so that an action runs only once.
         this.pauseAction = 0;
         this.pauseConfirm = false;
      }
   }

   private void drawPauseMenu() {
      if (this.pauseScreen == 1) {
         this.fillRect(0, 0, this.width, this.height, 6646889);
         this.setClip(0, 4, this.width, this.viewHeight);
         int top = 1024 + this.textTop;
         // lineHeight must be nonzero. One extra line is drawn to fill a partly visible last row.
         this.drawTextLines(top, this.scrollLine, this.viewHeight / this.lineHeight + 1);
         this.fillRect(0, top, this.width, this.viewHeight - top, 255);
         if (this.lineCount * this.lineHeight > this.viewHeight && !this.hideScrollBar) {
            this.setClip(0, 0, this.width, this.height);
            this.fillRect(this.width - 4, 4, 3, this.viewHeight, 16711680);
            // The thumb scales the view to the whole text. With viewHeight 100, lineHeight 10,
            // lineCount 20 and scrollLine 5: thumbY = 94 * 5 / 20 + 4 = 27 and thumbHeight = 94 *
            // 10 / 20 = 47. lineCount is above 0 here because of the enclosing test.
            int thumbY = (this.viewHeight - 6) * this.scrollLine / this.lineCount + 4;
            int thumbHeight;
            if ((thumbHeight = (this.viewHeight - 6) * (this.viewHeight / this.lineHeight) / this.lineCount) > this.viewHeight - 6) {
               thumbHeight = this.viewHeight - 6;
            }
            this.fillRect(this.width - 3, 3 + thumbY, 1, thumbHeight, 16777215);
         }
         this.resetClip();
         this.drawSoftKey(13, 1);
         return;
      }
      this.setClip(0, 0, this.width, this.height);
      int menuHeight = this.height;
      this.fillRect(-2, -2, this.width + 4, menuHeight + 4, 0);
      this.fillRect(-1, -1, this.width + 2, menuHeight + 2, 16777215);
      this.fillRect(0, 0, this.width, menuHeight, 5592405);
      this.fillRect(3, 3, this.width - 6, menuHeight - 6, 6646889);
      int y = 16;
      if (this.pauseScreen == 7) {
         this.textRenderer.drawWrapped(this.strings[42], 0, this.strings[42].length(), this.width - 8, this.width >> 1, this.viewHeight >> 1, 5, 0, -1, -1);
         this.resetClip();
         this.drawSoftKey(3, 1);
         this.drawSoftKey(2, 0);
      } else {
         this.textRenderer.drawString(this.strings[34], 0, this.strings[34].length(), this.width >> 1, 13, 5);
         y += 8;
         // The highlight row comes from the cursor index: 16-pixel rows starting at y 32.
         this.fillRect(0, 32 + 16 * this.pauseCursor, this.width, 16, 8947848);
         if (this.isPauseItemVisible(0)) {
            y += 16;
            this.textRenderer.drawString(this.strings[36], 0, this.strings[36].length(), this.width >> 1, 37, 5);
         }
         if (this.isPauseItemVisible(1)) {
            y += 16;
            this.textRenderer.drawString(this.strings[39], 0, this.strings[39].length(), this.width >> 1, y - 3, 5);
         }
         if (this.isPauseItemVisible(2)) {
            y += 16;
            this.textBuffer = "" + this.strings[203] + " " + this.volume;
            this.textRenderer.drawString(this.textBuffer, 0, this.textBuffer.length(), this.width >> 1, y - 3, 5);
         }
         // The arrows blink on bit 9 of stateTime, and each one hides at its end of the 0..5
         // range.
         if (this.pauseCursor == 2 && (this.stateTime >> 9 & 1) == 1) {
            if (this.volume > 0) {
               this.drawLeftArrow(20, y - 3);
            }
            if (this.volume < 5) {
               this.drawRightArrow(this.width - 20 - 4, y - 3);
            }
         }
         if (this.isPauseItemVisible(3)) {
            y += 16;
            this.textRenderer.drawString(this.strings[28], 0, this.strings[28].length(), this.width >> 1, y - 3, 5);
         }
         if (this.isPauseItemVisible(4)) {
            y += 16;
            this.textRenderer.drawString(this.strings[37], 0, this.strings[37].length(), this.width >> 1, y - 3, 5);
         }
         this.resetClip();
         this.drawSoftKey(36, 1);
         if (this.pauseCursor != 2) {
            this.drawSoftKey(11, 0);
         }
      }
      // pauseConfirm records whether the wait sprite was drawn this frame.
      if (this.pauseAction != 0) {
         this.drawSprite(394, (this.width >> 1) - 8, (this.height >> 1) - 12);
         this.pauseConfirm = true;
      } else {
         this.pauseConfirm = false;
      }
   }

   private void initPause() throws Exception {
      this.pauseTimer = 0;
      this.stateTime = 0;
      this.pauseConfirm = false;
      this.pauseAction = 0;
      this.stopSound();
      this.resetInput();
      // Every pause opens on item 0 of the main menu.
      this.pauseCursor = 0;
      this.pauseScreen = 0;
   }

   private void handleResultKeys(int keys) throws Exception {
      if (this.stateTime < 400) {
         return;
      }
      if (this.resultStep == 0) {
         if ((keys & 0x80) == 0x80 || (keys & 0x100) == 0x100 || (keys & 0x200000) == 0x200000) {
            // Demo sets stateTime to 10000, the limit updateResults checks, instead of advancing
            // the step.
            if (Options.demo) {
               this.stateTime = 10000;
               return;
            }
            this.stateTime = 0;
            this.resultStep++;
            // A failed raceType 2 run goes straight to menu 8 with music 3.
            if (!this.qualified && this.race.raceType == 2) {
               this.playMusic(3);
               this.showMenu(8);
            }
            return;
         }
      } else if (this.resultStep == 1) {
         if ((keys & 0x80) == 0x80 || (keys & 0x100) == 0x100 || (keys & 0x200000) == 0x200000) {
            this.stateTime = 0;
            this.resultStep = 0;
            if (this.timeTrial) {
               this.leaveResults(4097);
               this.saveGhost(this.ghost);
            } else {
               if (this.race.raceType == 2) {
                  if (!this.qualified) {
                     this.playMusic(3);
                  }
                  this.showMenu(8);
                  return;
               }
               this.leaveResults(4097);
            }
            this.resultState = 0;
            return;
         }
      } else {
         // Past step 1, only bit 0x80 continues a qualified run; raceType 2 then goes to state
         // 131072.
         if ((keys & 0x80) == 0x80 && this.qualified) {
            if (this.race.raceType == 2) {
               this.leaveResults(131072);
               return;
            }
            this.leaveResults(4097);
            this.resultState = 0;
            return;
         }
         if ((keys & 0x80) == 0x80 || (keys & 0x100) == 0x100 || (keys & 0x200000) == 0x200000) {
            this.leaveResults(4097);
         }
      }
   }

   private void leaveResults(int state) throws Exception {
      // Turns off the coordinate readout drawn by drawHud.
      this.debugFlags &= ~2;
      this.resultStep = 0;
      this.endRace();
      this.changeState(state);
   }

   private void updateResults(int keys) throws Exception {
      if (this.resultStep == 0) {
         // The race keeps simulating under the finish banner for 10000 ms before the summary.
         this.updateGame(keys);
         if (this.stateTime > 10000) {
            this.resultStep++;
            this.stateTime = 0;
         }
      }
   }

   private void drawResults() {
      // Picks string 217, 218 or 219 for positions 1 to 3 and 220 for any other position.
      int positionText = this.position == 1 ? 217 : this.position == 2 ? 218 : this.position == 3 ? 219 : 220;
      if (this.resultStep == 0) {
         this.drawGame();
         this.textRenderer.setColor(255, 255, 255);
         this.setClip(0, 0, this.width, this.height);
         if (this.gameMode == 5) {
            this.drawSprite(this.finishAltSprites[this.language], (this.width >> 1) - 62, this.height >> 1);
         } else {
            this.drawSprite(this.finishSprites[this.language], (this.width >> 1) - 62, this.height >> 1);
            if (this.race.result == 0 && this.race.opponents > 0 && this.gameMode != 6) {
               this.textRenderer.drawString(this.strings[positionText], 0, this.strings[positionText].length(), this.width >> 1, (this.height >> 1) + 25 + 3, 1);
            }
         }
         this.resetClip();
      } else {
         // Steps beyond 1 draw nothing here, not even the soft key.
         if (this.resultStep != 1) {
            return;
         }
         this.clearScreen();
         this.textRenderer.setColor(255, 255, 255);
         if (this.gameMode == 6) {
            this.textRenderer.drawString(this.strings[206], 0, this.strings[206].length(), this.width >> 1, 20, 1);
         } else if (this.gameMode == 5) {
            this.textRenderer.drawString(this.strings[117], 0, this.strings[117].length(), this.width >> 1, 40, 1);
         } else if (this.allCupsWon) {
            this.textRenderer.drawWrapped(this.strings[98], 0, this.strings[98].length(), this.width - 16, this.width >> 1, 40, 1, 0, -1, -1);
         } else {
            this.textRenderer.drawString(this.strings[239], 0, this.strings[239].length(), this.width >> 1, 40, 1);
            if (this.race.opponents > 0) {
               this.textRenderer.drawString(this.strings[positionText], 0, this.strings[positionText].length(), this.width >> 1, 60, 1);
            }
            this.formatTime(this.finishTime);
            this.textRenderer.drawString(this.textBuffer, 0, this.textBuffer.length(), this.width >> 1, 80, 1);
         }
      }
      this.drawSoftKey(265, 0);
   }

   private void clearScreen() {
      this.setClip(0, 0, this.width, this.height);
      this.setClip(0, 0, this.width, this.height);
      this.fillRect(0, 0, this.width, this.height, 6646889);
   }

   private void finishRace() throws Exception {
      this.stateTime = 0;
      this.resultStep = 0;
      this.pauseTimer = 0;
      this.scorePending = false;
      this.cars[0].spinTimer = 0;
      this.cars[0].boostTimer = 0;
      // raceTime includes the 5000 ms countdown, so finishTime counts from the start signal.
      this.finishTime = this.raceTime - 5000;
      this.formatTime(this.finishTime);
      this.allCupsWon = false;
      this.race.completed = false;
      // Modes 5 and 6 always place the player last.
      if (this.gameMode == 5 || this.gameMode == 6) {
         this.position = this.race.opponents + 1;
      }
      if (this.race.ranked && this.gameMode != 5 && this.gameMode != 6 && this.position == 1) {
         this.race.completed = true;
      }
      if (this.race.completed) {
         this.qualified = true;
         // On a win, full boost from either source drops to 85.
         if (this.profile.boost >= 100 || this.race.boost >= 100) {
            this.profile.boost = 85;
            this.race.boost = 85;
         }
         // There is one row per pair of tracks and one column per stage.
         int parTime = this.parTimes[this.race.trackIndex / 2][this.race.stage];
         int finishTime = this.finishTime;
         int maxHeat = 76800;
         // Points per second under par shrink with the car's heat
         int multiplier = 9;
         // The multiplier shrinks linearly with heat: 38400 gives 9 - (int) 4.5 = 5. At 76800 or
         // more it reaches 0 and is clamped to 1.
         if (this.cars[0].heat != 0 && (multiplier = 9 - (int) (9.0F * ((float) this.cars[0].heat / maxHeat))) < 1) {
            multiplier = 1;
         }
         // For example, par 90000 and finish 75000 with no heat give 15 * 9 = 135. A finish slower
         // than par subtracts points. Integer division means a difference under one second scores
         // 0.
         int points = (parTime - finishTime) / 1000 * multiplier;
         this.profile.score += points;
         // The score is held back through scorePending while locked or in demo.
         if (!isLocked() && !isDemo()) {
            this.submitScore(this.profile.score);
         } else {
            this.scorePending = true;
         }
         this.profile.totalReward += this.race.reward;
         this.lastReward = this.race.reward;
         int cup = this.race.trackIndex / 2;
         // Progress advances only on the furthest stage reached, and never in a time trial.
         if (!this.timeTrial && this.profile.trackProgress[cup] <= this.race.stage) {
            this.profile.trackProgress[cup] = this.race.stage + 1;
            // Stage 4 completes a cup. unlockedCup follows cupsWon up to 3, a fourth win sets
            // allCupsWon, and boost is zeroed.
            if (this.profile.trackProgress[cup] >= 4) {
               this.profile.cupsWon++;
               if (this.profile.cupsWon <= 3) {
                  this.profile.unlockedCup = this.profile.cupsWon;
               }
               if (this.profile.cupsWon > 3) {
                  this.allCupsWon = true;
               }
               this.profile.boost = 0;
               this.race.boost = 0;
            }
            // The profile is saved only when progress advanced; score and reward changes otherwise
            // are not saved here.
            this.profile.save();
         }
      } else {
         this.qualified = false;
      }
      // Mode 6 skips the 10-second finish view and goes straight to the summary.
      if (this.gameMode == 6) {
         this.stateTime = 0;
         this.resultStep = 1;
      }
   }
}
