package com.zenvirex.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;
import unnamed.PromptListener;

final class GameState extends Canvas implements PromptListener, Runnable {
   private SoundPlayer soundPlayer = new SoundPlayer(6, soundNames);
   private int stage = 0;
   private int[] keyBuffer = new int[16];
   private int[] flags = new int[42];
   private byte[][][] tileData;
   private int[] valueTable;
   private int[][] grid;
   private byte[][] records = new byte[300][5];
   private int[] indexTable;
   private int[] offsetTable;
   MIDlet midlet;
   long elapsedTime;
   int[] gameVars;
   private short[] bounds;
   private byte[] cellData;
   private byte[] binData;
   private short counter;
   private int[][] entities;
   private String[] texts;
   static long frameTime;
   private int keyUp;
   private int keyDown;
   private int keyLeft;
   private int keyRight;
   private int keyFire;
   private int flagWater;
   private int keyUpAlt;
   private int keyDownAlt;
   private int pauseCounter;

  // Runs the script of entity i until a command ends its turn for this frame.
  private void runScript(int i)
  {
    int operand = 0;
    boolean running = true;
    // Script 999 skips everything, including the wait countdown, combat and the counters at the
    // end.
    if (entities[i][1] == 999)
      return;
    // Field 37 is a wait in frames. While it is nonzero, the script does not run and only counts
    // down.
    if (entities[i][37] == 0)
    {
      // Bit 0x10000 marks a child attached by command 8, with its parent index in field 45. The
      // child is dropped when the parent's field 34 is 0 or less, or when the parent's script is
      // 0. A script of 0 on entity 0 does not drop its children.
      if (((entities[i][44] & 0x10000) != 0) && ((entities[entities[i][45]][34] <= 0) || ((entities[entities[i][45]][1] == 0) && (entities[i][45] != 0))))
      {
        removeEntity(i);
        return;
      }
      // Each pass runs one 20-byte command. Only commands 1, 6, 60, 61, 62 and 250 clear running,
      // and 70 returns, so a script must reach one of them or this loop never exits within the
      // frame.
      while (running)
      {
        boolean jumped = false;
        int bank = entities[i][0];
        int script = entities[i][1];
        // entities[i][4] is the command index inside the script, so step 3 starts at byte 60 and
        // its opcode is the unsigned byte at 63.
        int pos = entities[i][4] * 20;
        int command = tileData[bank][script][pos + 3] & 0xff;
        switch (command)
        {
          case 1:
            // Field 33 counts frames spent on the current command. At 0 the parameters are loaded
            // once, and every jump resets it to 0.
            if (entities[i][33] == 0)
            {
              entities[i][16] = tileData[bank][script][pos];
              entities[i][10] = tileData[bank][script][pos + 7] & 0xff;
              entities[i][11] = tileData[bank][script][pos + 6] & 0xff;
              entities[i][12] = (tileData[bank][script][pos + 10] & 0xff) | ((tileData[bank][script][pos + 10 + 1] & 0xff) << 8);				//セルの幅
              entities[i][13] = (tileData[bank][script][pos + 8] & 0xff)  | ((tileData[bank][script][pos + 8 + 1] & 0xff) << 8);
              entities[i][14] = tileData[bank][script][pos + 5];
              entities[i][15] = tileData[bank][script][pos + 4];
              if ((tileData[bank][script][pos + 15] & 0xff) == 1)
                entities[i][44] |= 16384;
              else
                entities[i][44] &= -16385;
              if ((tileData[bank][script][pos + 14] & 0xff) == 1)
                entities[i][44] |= 32768;
              else
                entities[i][44] &= -32769;
            }
            if ((entities[i][44] & 0x10000) != 0)
            {
              entities[i][5] = entities[entities[i][45]][5];
              entities[i][6] = entities[entities[i][45]][6];
            }
            // Clearing running before continue exits the loop without reaching the step advance
            // below, so this command stays current next frame.
            entities[i][33]++;
            updateAnimation(i);
            entities[i][2] = 0;
            running = false;
            continue;
          case 2:
            entities[i][17] = (tileData[bank][script][pos + 6] & 0xff) + ((tileData[bank][script][pos + 6 + 1] & 0xff) << 8);
            entities[i][18] = (tileData[bank][script][pos + 4] & 0xff) + ((tileData[bank][script][pos + 4 + 1] & 0xff) << 8);
            entities[i][19] = (tileData[bank][script][pos + 10] & 0xff) + ((tileData[bank][script][pos + 10 + 1] & 0xff) << 8);
            entities[i][20] = (tileData[bank][script][pos + 8] & 0xff) + ((tileData[bank][script][pos + 8 + 1] & 0xff) << 8);
            // Two-byte values are little-endian. Only fields 17 and 18 are sign-folded, so 0xFFFE
            // becomes -2, while fields 19 and 20 stay 0 to 65535.
            if (entities[i][17] > 32767)
              entities[i][17] -= 65536;
            if (entities[i][18] <= 32767)
              break;
            entities[i][18] -= 65536;
            break;
          case 4:
          {
            int dx = (tileData[bank][script][pos + 6] & 0xff) + ((tileData[bank][script][pos + 6 + 1] & 0xff) << 8);
            int dy = (tileData[bank][script][pos + 4] & 0xff) + ((tileData[bank][script][pos + 4 + 1] & 0xff) << 8);
            if (dx > 32767)
              dx -= 65536;
            if (dy > 32767)
              dy -= 65536;
            // Byte 10 at 0 replaces fields 8 and 9; any other value adds to them.
            if (tileData[bank][script][pos + 10] == 0)
            {
              entities[i][8] = dx;
              entities[i][9] = dy;
            }
            else
            {
              entities[i][8] += dx;
              entities[i][9] += dy;
            }
            entities[i][39] = tileData[bank][script][pos];
            entities[i][40] = 0;
            break;
          }
          case 5:
          {
            int varIndex = (tileData[bank][script][pos + 1] & 0xff) + ((tileData[bank][script][pos + 1 + 1] & 0xff) << 8);
            int mode = tileData[bank][script][pos] & 0xff;
            // The low nibble of the mode byte is the operand kind, where 1 indexes gameVars and
            // anything else is a literal. The high nibble is the operation: 1 assigns, 2 adds, 3
            // subtracts, and 0 or above 3 does nothing. Mode 0x21 adds gameVars[operand].
            int value = mode % 16;
            int op = mode / 16;
            if (op != 0)
            {
              operand = (tileData[bank][script][pos + 6] & 0xff) + ((tileData[bank][script][pos + 6 + 1] & 0xff) << 8);
              if (operand > 32767)
                operand -= 65536;
              if (value == 1)
              {
                if (op == 1)
                  gameVars[varIndex] = gameVars[operand];
                else
                if (op == 2)
                  gameVars[varIndex] += gameVars[operand];
                else
                if (op == 3)
                  gameVars[varIndex] -= gameVars[operand];
              }
              else
              if (op == 1)
                gameVars[varIndex] = operand;
              else
              if (op == 2)
                gameVars[varIndex] += operand;
              else
              if (op == 3)
                gameVars[varIndex] -= operand;
            }
            // The test runs after the assignment above, so it sees the updated variable.
            // Conditions are 1 ==, 2 >=, 3 <= and 4 !=. Any other nonzero byte never jumps. Byte
            // 16 picks a literal (0) or gameVars[value].
            byte condition;
            if ((condition = tileData[bank][script][pos + 4]) != 0)
            {
              value = (tileData[bank][script][pos + 8] & 0xff) + ((tileData[bank][script][pos + 8 + 1] & 0xff) << 8) + ((tileData[bank][script][pos + 8 + 2] & 0xff) << 16) + ((tileData[bank][script][pos + 8 + 3] & 0xff) << 24);
              if (value > 0x7fffff)
                value -= 0x1000000;
              if (tileData[bank][script][pos + 16] == 0)
              {
                if (((condition == 1) && (gameVars[varIndex] == value)) || ((condition == 2) && (gameVars[varIndex] >= value)) || ((condition == 3) && (gameVars[varIndex] <= value)) || ((condition == 4) && (gameVars[varIndex] != value)))
                {
                  entities[i][1] = (tileData[bank][script][pos + 14] & 0xff) + ((tileData[bank][script][pos + 14 + 1] & 0xff) << 8);
                  entities[i][4] = (tileData[bank][script][pos + 12] & 0xff) + ((tileData[bank][script][pos + 12 + 1] & 0xff) << 8);
                  entities[i][33] = 0;
                  jumped = true;
                }
              }
              else if (((condition == 1) && (gameVars[varIndex] == gameVars[value])) || ((condition == 2) && (gameVars[varIndex] >= gameVars[value])) || ((condition == 3) && (gameVars[varIndex] <= gameVars[value])) || ((condition == 4) && (gameVars[varIndex] != gameVars[value])))
              {
                entities[i][1] = (tileData[bank][script][pos + 14] & 0xff) + ((tileData[bank][script][pos + 14 + 1] & 0xff) << 8);
                entities[i][4] = (tileData[bank][script][pos + 12] & 0xff) + ((tileData[bank][script][pos + 12 + 1] & 0xff) << 8);
                entities[i][33] = 0;
                jumped = true;
              }
            }
            if ((varIndex == 21) && (value == 0) && (operand == 0))
            {
              System.out.println("キー再取得:" + frameTime);
              break;
            }
            break;
          }
          case 6:
            if (entities[i][33] == 0)
            {
              entities[i][10] = (tileData[bank][script][pos + 6] & 0xff) + ((tileData[bank][script][pos + 6 + 1] & 0xff) << 8);
              entities[i][11] = (tileData[bank][script][pos + 4] & 0xff) + ((tileData[bank][script][pos + 4 + 1] & 0xff) << 8);
              entities[i][12] = (tileData[bank][script][pos + 8] & 0xff) + ((tileData[bank][script][pos + 8 + 1] & 0xff) << 8);
              entities[i][51] = (tileData[bank][script][pos + 14] & 0xff);
              entities[i][52] = (tileData[bank][script][pos + 13] & 0xff);
              entities[i][53] = (tileData[bank][script][pos + 12] & 0xff);
              entities[i][42] = tileData[bank][script][pos] & 0xff;
            }
            entities[i][33]++;
            updateAnimation(i);
            // Field 2 records which frame-ending command is current: 0 for command 1, 6 here, and
            // 1 to 3 for commands 60 to 62.
            entities[i][2] = 6;
            running = false;
            continue;
          case 7:
          {
            int range = (tileData[bank][script][pos + 6] & 0xff) + ((tileData[bank][script][pos + 6 + 1] & 0xff) << 8);
            int threshold = (tileData[bank][script][pos + 4] & 0xff) + ((tileData[bank][script][pos + 4 + 1] & 0xff) << 8);
            if (randomBelow(range + 1) >= threshold)
            {
              entities[i][1] = (tileData[bank][script][pos + 10] & 0xff) + ((tileData[bank][script][pos + 10 + 1] & 0xff) << 8);
              entities[i][4] = (tileData[bank][script][pos + 8] & 0xff) + ((tileData[bank][script][pos + 8 + 1] & 0xff) << 8);
              entities[i][33] = 0;
              jumped = true;
            }
            break;
          }
          case 8:
          {
            byte layerMode = tileData[bank][script][pos + 13];
            int child = allocEntity(0);
            // The child's layer is 0 for mode 0, one above this entity for mode 1, and byte 12 for
            // any other mode.
            if (layerMode == 0)
              entities[child][7] = 0;
            else if (layerMode == 1)
              entities[child][7] = entities[i][7] + 1;
            else
              entities[child][7] = tileData[bank][script][pos + 12] & 0xff;
            entities[child][0] = (tileData[bank][script][pos + 10] & 0xff) + ((tileData[bank][script][pos + 10 + 1] & 0xff) << 8);
            entities[child][1] = (tileData[bank][script][pos] & 0xff) | (tileData[bank][script][pos + 1] & 0xffff);
            entities[child][4] = (tileData[bank][script][pos + 8] & 0xff) + ((tileData[bank][script][pos + 8 + 1] & 0xff) << 8);
            entities[child][5] = (tileData[bank][script][pos + 6] & 0xff) + ((tileData[bank][script][pos + 6 + 1] & 0xff) << 8);
            entities[child][6] = (tileData[bank][script][pos + 4] & 0xff) + ((tileData[bank][script][pos + 4 + 1] & 0xff) << 8);
            // The child inherits this entity's field 36 countdown.
            entities[child][36] = entities[i][36];
            insertSorted(child);
            if (entities[child][5] > 32767)
              entities[child][5] -= 65536;
            if (entities[child][6] > 32767)
              entities[child][6] -= 65536;
            // Byte 17 equal to 1 keeps the spawn position absolute and sets field 41. Otherwise
            // the position is an offset from this entity.
            if (tileData[bank][script][pos + 17] == 1)
            {
              entities[child][41] = 1;
            }
            else
            {
              entities[child][5] += entities[i][5];
              entities[child][6] += entities[i][6];
            }
            // Attaching records the parent in the child and the newest child in field 46 of the
            // parent. A second attached spawn replaces the first in field 46.
            if (tileData[bank][script][pos + 16] == 1)
            {
              entities[child][44] |= 0x10000;
              entities[child][45] = i;
              entities[i][46] = child;
            }
            break;
          }
          case 10:
            entities[i][25] = tileData[bank][script][pos + 4] & 0xff;
            entities[i][26] = tileData[bank][script][pos + 5] & 0xff;
            entities[i][27] = tileData[bank][script][pos + 6] & 0xff;
            entities[i][28] = tileData[bank][script][pos + 7] & 0xff;
            // Bytes 8/9 and 10/11 land in fields 30/29 and 32/31, with each pair swapped.
            entities[i][30] = tileData[bank][script][pos + 8] & 0xff;
            entities[i][29] = tileData[bank][script][pos + 9] & 0xff;
            entities[i][32] = tileData[bank][script][pos + 11] & 0xff;
            entities[i][31] = tileData[bank][script][pos + 10] & 0xff;
            break;
          case 11:
          {
            operand = tileData[bank][script][pos] & 0xff;
            int indirect = tileData[bank][script][pos + 2] & 0xff;
            int value = (tileData[bank][script][pos + 4] & 0xff) + ((tileData[bank][script][pos + 4 + 1] & 0xff) << 8);
            int nextScript = (tileData[bank][script][pos + 6] & 0xff) + ((tileData[bank][script][pos + 6 + 1] & 0xff) << 8);
            if (value > 32765)
              value -= 65536;
            int comparison = tileData[bank][script][pos + 8] & 0xff;
            boolean matched = false;
            if (indirect != 0)
              value = gameVars[value];
            // Comparison 0 is >, 1 is <, 2 is == and 3 is !=. Any other value never jumps. The
            // field compared is named by byte 0.
            switch (comparison)
            {
              case 0:
                if (entities[i][operand] > value)
                  matched = true;
                break;
              case 1:
                if (entities[i][operand] < value)
                  matched = true;
                break;
              case 2:
                if (entities[i][operand] == value)
                  matched = true;
                break;
              case 3:
                if (entities[i][operand] != value)
                  matched = true;
                break;
            }
            if (matched)
            {
              entities[i][1] = nextScript;
              entities[i][4] = 0;
              entities[i][33] = 0;
              jumped = true;
            }
            break;
          }
          case 15:
            entities[i][0] = (tileData[bank][script][pos] & 0xff) + ((tileData[bank][script][pos + 1] & 0xff) << 8);
            // Only one byte holds the script number here, so it is limited to 0 to 255, while the
            // step is two bytes.
            entities[i][1] = tileData[bank][script][pos + 4] & 0xff;
            entities[i][4] = (tileData[bank][script][pos + 6] & 0xff) + ((tileData[bank][script][pos + 6 + 1] & 0xff) << 8);
            entities[i][33] = 0;
            jumped = true;
            break;
          case 20:
          {
            operand = 0;
            int nearest = 99999;
            int target = gameVars[86];
            // Walks the list linked through field 50 from gameVars[86] and stops only after
            // visiting gameVars[87], so that entity must be reachable. Distance to entity 0 is
            // Manhattan: (100,50) to (130,20) gives 60. Candidates need x strictly between
            // gameVars[55] and gameVars[55]+256.
            do
            {
              if ((entities[target][1] != 0) && (binData[entities[target][38] * 26 + 15] != 0) && (isActive(target) == 0) && ((entities[target][44] & 256) == 0))
              {
                int distance = Math.abs(entities[0][5] - entities[target][5]) + Math.abs(entities[0][6] - entities[target][6]);
                if ((nearest > distance) && (gameVars[55] < entities[target][5]) && (gameVars[55] + 256 > entities[target][5]))
                {
                  nearest = distance;
                  operand = target;
                }
              }
              if (target == gameVars[87])
                break;
              target = entities[target][50];
            }
            while (true);
            int varIndex = (tileData[bank][script][pos] & 0xff) + ((tileData[bank][script][pos + 1] & 0xff) << 8);
            // Entity 0 can never be stored because 0 means none was found. The fallback is 255,
            // the value command 21 treats as no target.
            if (operand != 0)
              gameVars[varIndex] = operand;
            else
              gameVars[varIndex] = 255;
            break;
          }
          case 21:
            // A slot holding 255 means no target, as written by command 20, and then nothing
            // jumps.
            if (gameVars[tileData[bank][script][pos]] != 255)
            {
              // Aims at the target's horizontal centre, field 5 plus half of field 12. Entity 0
              // instead uses fixed offsets of +8 in x and -16 in y.
              int dx = entities[gameVars[tileData[bank][script][pos]]][5] + entities[gameVars[tileData[bank][script][pos]]][12] / 2 - entities[i][5];
              int dy = entities[gameVars[tileData[bank][script][pos]]][6] - entities[i][6];
              if (gameVars[tileData[bank][script][pos]] == 0)
              {
                dx = (entities[0][5] + 8) - entities[i][5];
                dy = entities[0][6] - 16 - entities[i][6];
              }
              // Picks one of 16 directions toward the target
              if (dx < 0)
              {
                if (dy < 0)
                {
                  if (Math.abs(dx) * 4 < Math.abs(dy))
                  {
                    operand = 0;
                  }
                  else if (Math.abs(dy) * 4 < Math.abs(dx))
                  {
                    operand = 12;
                  }
                  else
                  {
                    boolean nearVertical = (Math.abs(dx) * 4 < Math.abs(dy) * 3 ? true : false);
                    boolean nearHorizontal = (Math.abs(dx) * 3 > Math.abs(dy) * 4 ? true : false);
                    if (nearVertical)
                      operand = 15;
                    else if (nearHorizontal)
                      operand = 13;
                    else
                      operand = 14;
                  }
                }
                else if (Math.abs(dx) * 4 < Math.abs(dy))
                {
                  operand = 8;
                }
                else if (Math.abs(dy) * 4 < Math.abs(dx))
                {
                  operand = 12;
                }
                else
                {
                  boolean nearVertical = (Math.abs(dx) * 4 < Math.abs(dy) * 3 ? true : false);
                  boolean nearHorizontal = (Math.abs(dx) * 3 > Math.abs(dy) * 4 ? true : false);
                  if (nearVertical)
                    operand = 9;
                  else if (nearHorizontal)
                    operand = 11;
                  else
                    operand = 10;
                }
              }
              else if (dy < 0)
              {
                if (Math.abs(dx) * 4 < Math.abs(dy))
                {
                  operand = 0;
                }
                else if (Math.abs(dy) * 4 < Math.abs(dx))
                {
                  operand = 4;
                }
                else
                {
                  boolean nearVertical = (Math.abs(dx) * 4 < Math.abs(dy) * 3 ? true : false);
                  boolean nearHorizontal = (Math.abs(dx) * 3 > Math.abs(dy) * 4 ? true : false);
                  if (nearVertical)
                    operand = 1;
                  else if (nearHorizontal)
                    operand = 3;
                  else
                    operand = 2;
                }
              }
              else if (Math.abs(dx) * 4 < Math.abs(dy))
              {
                operand = 8;
              }
              else if (Math.abs(dy) * 4 < Math.abs(dx))
              {
                operand = 4;
              }
              else
              {
                boolean nearVertical = (Math.abs(dx) * 4 < Math.abs(dy) * 3 ? true : false);
                boolean nearHorizontal = (Math.abs(dx) * 3 > Math.abs(dy) * 4 ? true : false);
                if (nearVertical)
                  operand = 7;
                else if (nearHorizontal)
                  operand = 5;
                else
                  operand = 6;
              }
              // The sixteen script numbers sit at bytes 4 to 19, so the direction index always
              // stays inside the 20-byte command.
              entities[i][1] = tileData[bank][script][pos + 4 + operand] & 0xff;
              entities[i][4] = 0;
              entities[i][33] = 0;
              jumped = true;
            }
            break;
          case 25:
          {
            int relation;
            // The field compared is named by byte 2. Entity 0 below this entity uses the script at
            // byte 0, equal uses byte 6, and above uses byte 4.
            if (entities[0][tileData[bank][script][pos + 2] & 0xff] < entities[i][tileData[bank][script][pos + 2] & 0xff])
              relation = 0;
            else if (entities[0][tileData[bank][script][pos + 2] & 0xff] == entities[i][tileData[bank][script][pos + 2] & 0xff])
              relation = 1;
            else
              relation = 2;
            int nextScript;
            if (relation == 0)
              nextScript = (tileData[bank][script][pos] & 0xff) + ((tileData[bank][script][pos + 1] & 0xff) << 8);
            else if (relation == 1)
              nextScript = (tileData[bank][script][pos + 6] & 0xff) + ((tileData[bank][script][pos + 6 + 1] & 0xff) << 8);
            else
              nextScript = (tileData[bank][script][pos + 4] & 0xff) + ((tileData[bank][script][pos + 4 + 1] & 0xff) << 8);
            if (nextScript != 0)
            {
              // Stored script numbers here are one-based so that 0 can mean no jump. A stored 5
              // goes to script 4.
              entities[i][1] = nextScript - 1;
              entities[i][4] = 0;
              entities[i][33] = 0;
              jumped = true;
            }
            break;
          }
          case 26:
          {
            int outside;
            // Axis byte 0 measures horizontal distance (field 5), anything else vertical (field
            // 6). Closer than the limit at bytes 8 and 9 uses byte 0, otherwise byte 4.
            if ((tileData[bank][script][pos + 2] & 0xff) == 0)
            {
              if (Math.abs(entities[0][5] - entities[i][5]) < (tileData[bank][script][pos + 8] & 0xff) + ((tileData[bank][script][pos + 9] & 0xff) << 8))
                outside = 0;
              else
                outside = 1;
            }
            else if (Math.abs(entities[0][6] - entities[i][6]) < (tileData[bank][script][pos + 8] & 0xff) + ((tileData[bank][script][pos + 9] & 0xff) << 8))
              outside = 0;
            else
              outside = 1;
            int nextScript;
            if (outside == 0)
              nextScript = (tileData[bank][script][pos] & 0xff) + ((tileData[bank][script][pos + 1] & 0xff) << 8);
            else
              nextScript = (tileData[bank][script][pos + 4] & 0xff) + ((tileData[bank][script][pos + 4 + 1] & 0xff) << 8);
            if (nextScript != 0)
            {
              entities[i][1] = nextScript - 1;
              entities[i][4] = 0;
              entities[i][33] = 0;
              jumped = true;
            }
            break;
          }
          case 30:
          {
            int value = (tileData[bank][script][pos + 4] & 0xff) + ((tileData[bank][script][pos + 4 + 1] & 0xff) << 8);
            int bit;
            // A bit number of 0 loads binData record value, 26 bytes each, into field 38 and takes
            // field 34 from the record's signed first byte. Otherwise the number is one-based,
            // since - binds tighter than <<. Bit 17 touches 0x10000, the attachment flag.
            if ((bit = (tileData[bank][script][pos + 6] & 0xff) + ((tileData[bank][script][pos + 6 + 1] & 0xff) << 8)) == 0)
            {
              entities[i][38] = value;
              entities[i][34] = binData[value * 26];
            }
            else if (value == 0)
              entities[i][44] &= ~(1 << bit - 1);
            else
              entities[i][44] |= (1 << bit - 1);
            break;
          }
          case 35:
          {
            operand = tileData[bank][script][pos];
            int varIndex = (tileData[bank][script][pos + 4] & 0xff) + ((tileData[bank][script][pos + 4 + 1] & 0xff) << 8);
            int field = (tileData[bank][script][pos + 6] & 0xff) + ((tileData[bank][script][pos + 6 + 1] & 0xff) << 8);
            // A selector of 0 means this entity, and n means entity n-1. The selector is a signed
            // byte here.
            if (operand == 0)
              gameVars[varIndex] = entities[i][field];
            else
              gameVars[varIndex] = entities[operand - 1][field];
            break;
          }
          case 36:
          {
            operand = tileData[bank][script][pos] & 0xff;
            int indirect = tileData[bank][script][pos + 2] & 0xff;
            int value = (tileData[bank][script][pos + 4] & 0xff) + ((tileData[bank][script][pos + 4 + 1] & 0xff) << 8);
            int field = (tileData[bank][script][pos + 6] & 0xff) + ((tileData[bank][script][pos + 6 + 1] & 0xff) << 8);
            if (value > 32765)
              value -= 65536;
            if (operand == 0)
            {
              operand = tileData[bank][script][pos + 8] & 0xff;
              if (indirect != 0)
                value = gameVars[value];
              // Operations are 0 set, 1 add, 2 subtract, 3 multiply and 4 divide. Other codes
              // leave the field alone. Dividing by a value of 0 throws ArithmeticException.
              switch (operand)
              {
                case 0:
                  entities[i][field] = value;
                  break;
                case 1:
                  entities[i][field] += value;
                  break;
                case 2:
                  entities[i][field] -= value;
                  break;
                case 3:
                  entities[i][field] *= value;
                  break;
                case 4:
                  entities[i][field] /= value;
                  break;
              }
            }
            else
            {
              if (indirect != 0)
                value = gameVars[value];
              int op;
              switch (op = tileData[bank][script][pos + 8] & 0xff)
              {
                case 0:
                  entities[operand - 1][field] = value;
                  break;
                case 1:
                  entities[operand - 1][field] += value;
                  break;
                case 2:
                  entities[operand - 1][field] -= value;
                  break;
                case 3:
                  entities[operand - 1][field] *= value;
                  break;
                case 4:
                  entities[operand - 1][field] /= value;
                  break;
              }
            }
            break;
          }
          case 40:
          {
            int triggered = 0;
            switch (operand = tileData[bank][script][pos])
            {
              case 9:
                if (getFlagState(keyFire) != 0)
                  triggered = 255;
                break;
              case 10:
                if (getFlagState(flagWater) != 0)
                {
                  triggered = 255;
                  if (gameVars[24] == 11)
                    gameVars[36] = 1;
                }
                break;
              case 11:
                if (getFlagState(42) != 0)
                  triggered = 255;
                break;
              case 12:
                if (getFlagState(keyLeft) != 0)
                  triggered = 255;
                break;
              case 13:
                if ((getFlagState(keyUp) != 0) || (getFlagState(keyUpAlt) != 0))
                  triggered = 255;
                break;
              case 14:
                if (getFlagState(keyRight) != 0)
                  triggered = 255;
                break;
              case 15:
                if ((getFlagState(keyDown) != 0) || (getFlagState(keyDownAlt) != 0))
                  triggered = 255;
                break;
              case 16:
                if (getFlagState(8) != 0)
                {
                  triggered = 255;
                  // Each of these three cases clears the frameTime bit whose number matches the
                  // index passed to getFlagState: bit 8, bit 60 and bit 61.
                  frameTime &= -257L;
                }
                break;
              case 17:
                if (getFlagState(60) != 0)
                {
                  triggered = 255;
                  frameTime &= 0xefffffffffffffffL;
                }
                break;
              case 18:
                if (getFlagState(61) != 0)
                {
                  triggered = 255;
                  frameTime &= 0xdfffffffffffffffL;
                }
                break;
            }
            if (triggered == 255)
            {
              byte targetEntity = tileData[bank][script][pos + 7];
              int nextScript = (tileData[bank][script][pos + 10] & 0xff) + ((tileData[bank][script][pos + 10 + 1] & 0xff) << 8);
              int nextStep = (tileData[bank][script][pos + 8] & 0xff) + ((tileData[bank][script][pos + 8 + 1] & 0xff) << 8);
              // A target byte of 0 redirects this entity, and n redirects entity n-1. jumped is
              // set in both cases, so this entity's step does not advance.
              if (targetEntity == 0)
              {
                entities[i][1] = nextScript;
                entities[i][4] = nextStep;
                entities[i][33] = 0;
              }
              else
              {
                entities[targetEntity - 1][1] = nextScript;
                entities[targetEntity - 1][4] = nextStep;
                entities[targetEntity - 1][33] = 0;
              }
              jumped = true;
            }
            break;
          }
          case 50:
          {
            operand = tileData[bank][script][pos + 2] & 0xff;
            int soundId = tileData[bank][script][pos] & 0xff;
            int loopFlag = tileData[bank][script][pos + 1] & 0xff;
            // Sound 0 stops playback, 1 to 60 play, and higher ids are ignored. A loop byte of 0
            // passes 1 to playSound, and any other value passes 0.
            if (soundId == 0)
              stopSounds();
            else if (soundId <= 60)
            {
              if (loopFlag == 0)
                playSound(soundId, 1);
              else
                playSound(soundId, 0);
            }
            break;
          }
          case 60:
            if (entities[i][33] == 0)
            {
              entities[i][10] = (tileData[bank][script][pos + 6] & 0xff) + ((tileData[bank][script][pos + 6 + 1] & 0xff) << 8);
              entities[i][11] = (tileData[bank][script][pos + 4] & 0xff) + ((tileData[bank][script][pos + 4 + 1] & 0xff) << 8);
              entities[i][12] = (tileData[bank][script][pos + 10] & 0xff) + ((tileData[bank][script][pos + 10 + 1] & 0xff) << 8);
              entities[i][13] = (tileData[bank][script][pos + 8] & 0xff) + ((tileData[bank][script][pos + 8 + 1] & 0xff) << 8);
              entities[i][51] = (tileData[bank][script][pos + 15] & 0xff);
              entities[i][52] = (tileData[bank][script][pos + 14] & 0xff);
              entities[i][53] = (tileData[bank][script][pos + 13] & 0xff);
            }
            entities[i][33]++;
            updateAnimation(i);
            entities[i][2] = 1;
            running = false;
            continue;
          case 61:
            if (entities[i][33] == 0)
            {
              entities[i][10] = (tileData[bank][script][pos + 6] & 0xff) + ((tileData[bank][script][pos + 6 + 1] & 0xff) << 8);
              entities[i][11] = (tileData[bank][script][pos + 4] & 0xff) + ((tileData[bank][script][pos + 4 + 1] & 0xff) << 8);
              entities[i][12] = (tileData[bank][script][pos + 10] & 0xff) + ((tileData[bank][script][pos + 10 + 1] & 0xff) << 8);
              entities[i][13] = (tileData[bank][script][pos + 8] & 0xff) + ((tileData[bank][script][pos + 8 + 1] & 0xff) << 8);
              entities[i][51] = (tileData[bank][script][pos + 15] & 0xff);
              entities[i][52] = (tileData[bank][script][pos + 14] & 0xff);
              entities[i][53] = (tileData[bank][script][pos + 13] & 0xff);
            }
            entities[i][33]++;
            updateAnimation(i);
            entities[i][2] = 2;
            running = false;
            continue;
          case 62:
            if (entities[i][33] == 0)
            {
              entities[i][10] = (tileData[bank][script][pos + 6] & 0xff) + ((tileData[bank][script][pos + 6 + 1] & 0xff) << 8);
              entities[i][11] = (tileData[bank][script][pos + 4] & 0xff) + ((tileData[bank][script][pos + 4 + 1] & 0xff) << 8);
              entities[i][12] = (tileData[bank][script][pos + 10] & 0xff) + ((tileData[bank][script][pos + 10 + 1] & 0xff) << 8);
              entities[i][13] = (tileData[bank][script][pos + 8] & 0xff) + ((tileData[bank][script][pos + 8 + 1] & 0xff) << 8);
              entities[i][51] = (tileData[bank][script][pos + 15] & 0xff);
              entities[i][52] = (tileData[bank][script][pos + 14] & 0xff);
              entities[i][53] = (tileData[bank][script][pos + 13] & 0xff);
            }
            entities[i][33]++;
            updateAnimation(i);
            entities[i][2] = 3;
            running = false;
            continue;
          case 70:
            // gameVars[10] still holds the map being left, because the new one is read only below.
            if (gameVars[10] == 225)
            {
              if (gameVars[92] > gameVars[93] && gameVars[30] == 1)
              {
                saveRecord(12, gameVars[92]);
                saveRecord(36, 0);
              }
              gameVars[7] = 0;
              gameVars[4] = 210;
              stopSounds();
            }
            entities[0][8] = 0;
            entities[0][9] = 0;
            gameVars[76] = 0;
            gameVars[77] = 0;
            gameVars[55] = 0;
            gameVars[56] = 0;
            gameVars[49] = 0;
            // The map number is two bytes at offset 8. Maps from 198 clear the titles, and 182 to
            // 191 except 190 also reset field 6 of entity 0 and start sound 13.
            gameVars[10] = (tileData[bank][script][pos + 8] & 0xff) + ((tileData[bank][script][pos + 8 + 1] & 0xff) << 8);
            loadMap(gameVars[10]);
            drawMap();
            initObjects();
            if (gameVars[10] >= 198)
              setTitles("", "");
            if (gameVars[10] == 181 || gameVars[10] == 190)
              setTitles(texts[149], texts[150]);
            if (gameVars[10] == 198)
              loadImage(0);
            if (gameVars[10] >= 182 && gameVars[10] <= 191 && gameVars[10] != 190)
            {
              gameVars[4] = 100;
              entities[0][6] = 192;
              counter = 0;
              gameVars[27] = 1;
              playSound(13, 0);
            }
            if (gameVars[10] == 223 && gameVars[30] != 1)
            {
              saveRecord(16, gameVars[46]);
              saveRecord(20, gameVars[16]);
              saveRecord(24, gameVars[35]);
              // Copies gameVars[200..237] to record offsets 224 to 372, four bytes apart.
              for (int slot = 0; slot < 38; slot++)
                saveRecord(224 + (slot << 2), gameVars[slot + 200]);

            }
            entities[0][5] = (bounds[0] & 0xff);
            gameVars[11] = 0;
            gameVars[68] = 0;
            gameVars[67] = 0;
            gameVars[64] = 0;
            gameVars[69] = 0;
            gameVars[12] = 0;
            gameVars[62] = 1;
            for (int slot = 100; slot < 200; slot++)
              gameVars[slot] = 0;

            pauseCounter = 1;
            // Returning here skips resolveCombat and the counters at the end of the method for
            // this frame.
            return;

          case 71:
          {
            int cellX = (tileData[bank][script][pos + 4] & 0xff) + ((tileData[bank][script][pos + 4 + 1] & 0xff) << 8);
            int cellY = (tileData[bank][script][pos + 6] & 0xff) + ((tileData[bank][script][pos + 6 + 1] & 0xff) << 8);
            int value = (tileData[bank][script][pos + 8] & 0xff) + ((tileData[bank][script][pos + 8 + 1] & 0xff) << 8);
            // cellData is row-major with width gameVars[53], so width 40 at x=3, y=2 writes index
            // 83. The value keeps only its low byte.
            cellData[cellY * gameVars[53] + cellX] = (byte) value;
            break;
          }

          case 80:
          {
            int lineIndex = (tileData[bank][script][pos + 6] & 0xff) + ((tileData[bank][script][pos + 6 + 1] & 0xff) << 8);
            int titleIndex = (tileData[bank][script][pos + 4] & 0xff) + ((tileData[bank][script][pos + 4 + 1] & 0xff) << 8);
            setTitles(texts[titleIndex], texts[lineIndex]);
            System.out.println(texts[titleIndex] + ":" + texts[lineIndex]);
            break;
          }

          case 250:
            removeEntity(i);
            running = false;
            continue;
        }
        // A jump skips this block, so the jumped-to command runs next in the same frame. Without a
        // jump, the last command wraps back to step 0 and the pass continues. With
        // grid[bank][script] of 5, steps run 0 to 4, and after step 4 comes step 0.
        if (!jumped)
        {
          if (entities[i][4] >= grid[entities[i][0]][entities[i][1]] - 1)
          {
            entities[i][4] = 0;
            continue;
          }
          if (command != 1 && command != 60 && command != 61 && command != 62)
            entities[i][4]++;
        }
      }

    }
    else
    {
      entities[i][37]--;
    }
    // Combat is resolved every frame, also while waiting, and field 36 counts down to 0.
    resolveCombat(i);
    if (entities[i][36] != 0)
      entities[i][36]--;
    // gameVars[21] rises once per bank-2 entity per frame while gameVars[51] is 0.
    if ((gameVars[51] == 0) && (entities[i][0] == 2))
      gameVars[21]++;
  }
}
