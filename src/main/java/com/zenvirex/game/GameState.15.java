package com.zenvirex.game;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.NetworkPromptScreen;
import unnamed.PromptListener;

final class GameState extends Canvas
        implements PromptListener, Runnable {

    private int flag = 0;
    static long frameTime;

    private SoundPlayer soundPlayer = new SoundPlayer(6, musicFiles);

    private int hiScores[];
    private String bossNames[] = {
            "石头人", "重力人", "水晶人", "火车人", "导弹人", "波浪人", "星星人", "螺旋人", "", ""
    };
    int gameVars[];
    private int channelIndex;
    private int pendingPhase;
    private int menuCursor;
    private int menuFlags[];
    private int soundLoops[];
    private int bonusStats[];
    private int bestTimes[];
    private int frameCounter;

    private int frames[];
    private int animFrames[];

    private Image images[];
    private int imageCounts[];

    private byte imageData[];
    private byte fileBuffer[];
    private byte decodedData[];
    private byte header[];

    private int counters3[];

    private Crc32Calculator decoder;
    private ByteArrayOutputStream buffer;
    MIDlet midlet;
    private NetworkPromptScreen keyHandler;
    long elapsedTime2;

    // -----------------------------
    private void loadImage2(int idx) {
        try {
            if (idx == 2) {
                if (images[2] == null) {
                    InputStream flg5;
                    flg5 = getClass().getResourceAsStream("/2.png");
                    // The first read only measures how many bytes the resource yields. The stream
                    // is then reopened, and the bytes are kept in imageData so patchImage can edit
                    // them later.
                    int flg6 = flg5.read(fileBuffer);
                    flg5.close();
                    InputStream in = getClass().getResourceAsStream(
                            "/2.png"
                    );
                    in.read(fileBuffer, 0, flg6);
                    in.close();
                    buffer.write(fileBuffer, 0, flg6);
                    imageData = buffer.toByteArray();
                    images[2] = Image.createImage(imageData, 0, imageData.length);
                }
                // Runs even when the image already exists, so images[2] is always rebuilt from the
                // current, possibly recoloured, imageData.
                images[2] = Image.createImage(imageData, 0, imageData.length);
            } else {
                images[idx] = Image.createImage((new StringBuffer("/")).append(idx).append(".png").toString());
                imageCounts[idx] = 1;
                (new StringBuffer(String.valueOf(idx))).append("読み込み完了").toString();
            }

            System.gc();

        } catch (Exception exception) {
            (new StringBuffer("Grp読み込みエラー:")).append(idx).append(" ").append(exception.toString()).toString();
        }
    }
    // -----------------------------

    // Keeps trying until the image loads
    private void loadImageRetry(int arg0, int arg1) {
        // Never returns if the resource cannot be loaded. Every failure is swallowed and retried
        // at once.
        for (; ; ) {
            try {
                images[arg0] = Image.createImage((new StringBuffer("/")).append(arg1).append(".png").toString());
                imageCounts[arg0] = 1;
                break;
            } catch (Exception exception) {
            }
        }
    }

    private void playStateSound() {
        try {
            int i = 0;
            // A first header byte of 240 overrides the stage selection, and gameVars[10] picks 14
            // or 13.
            if ((header[0] & 0xff) == 240) {
                if (gameVars[10] == 197) {
                    i = 14;
                } else {
                    i = 13;
                }
                playSound(i, 0);
                return;
            }
            // gameVars[9] values outside 0..15 play nothing.
            switch (gameVars[9]) {
                default:
                    break;

                case 0: // '\0'
                    i = 5;
                    playSound(i, 0);
                    break;

                case 1: // '\001'
                    i = 3;
                    playSound(i, 0);
                    break;

                case 2: // '\002'
                    i = 10;
                    playSound(i, 0);
                    break;

                case 3: // '\003'
                    i = 8;
                    playSound(i, 0);
                    break;

                case 4: // '\004'
                    i = 9;
                    playSound(i, 0);
                    break;

                case 5: // '\005'
                    i = 4;
                    playSound(i, 0);
                    break;

                case 6: // '\006'
                    i = 7;
                    playSound(i, 0);
                    break;

                case 7: // '\007'
                    i = 6;
                    playSound(i, 0);
                    break;

                case 8: // '\b'
                case 9: // '\t'
                case 10: // '\n'
                case 11: // '\013'
                    i = 11;
                    playSound(i, 0);
                    break;

                case 12: // '\f'
                case 13: // '\r'
                case 14: // '\016'
                case 15: // '\017'
                    i = 12;
                    playSound(i, 0);
                    break;

            }
        } catch (Exception exception) {
            return;
        }
    }

    private static void addRecord(RecordStore r, int q) throws RecordStoreException {
        // Stored as decimal text so loadRecord can parse it back.
        String s = Integer.toString(q);
        byte[] output = s.getBytes();
        r.addRecord(output, 0, output.length);
    }

    private void patchImage(int x, int y, int r, int g, int b) {
        try {
            buffer.reset();
            imageData[41] = (byte) r;
            imageData[42] = (byte) g;
            imageData[43] = (byte) b;
            // The 62 bytes from offset 37 are a CRC region: 58 bytes are checksummed and the
            // 4-byte CRC follows. Changing bytes 41..43 without recomputing it would make the PNG
            // fail its chunk check in createImage.
            buffer.write(imageData, 37, 62);
            decodedData = decoder.appendCrc(buffer.toByteArray(), 58);
            // Only 62 bytes are copied back, so appendCrc must return at least 37..98's worth of
            // data.
            System.arraycopy(decodedData, 0, imageData, 37, 62);
            images[2] = Image.createImage(imageData, 0, imageData.length);
            System.gc();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    // -----------------------------
    private void recordHighScore(int score) {
        // hiScores is kept in descending order, and the new score bubbles up from slot 4. Example:
        // [50,40,30,20,10] with 35 becomes [50,40,35,30,20]. A score that ties an entry is not
        // inserted above it.
        if (gameVars[30] != 1) return;
        if (hiScores[4] < score) hiScores[4] = score;
        if (hiScores[3] < score) {
            hiScores[4] = hiScores[3];
            hiScores[3] = score;
        }
        if (hiScores[2] < score) {
            hiScores[3] = hiScores[2];
            hiScores[2] = score;
        }
        if (hiScores[1] < score) {
            hiScores[2] = hiScores[1];
            hiScores[1] = score;
        }
        if (hiScores[0] < score) {
            hiScores[1] = hiScores[0];
            hiScores[0] = score;
        }
        System.out.println("HiScore3");
        // Offsets 36..52 step by 4 so each slot gets its own record, 9..13.
        saveRecord(36, hiScores[0]);
        saveRecord(40, hiScores[1]);
        saveRecord(44, hiScores[2]);
        saveRecord(48, hiScores[3]);
        saveRecord(52, hiScores[4]);
    }
    // -----------------------------

    private void playSound(int sound, int loop) {
        int st = 0;
        // Sounds above 23 are effects on the alternating slots 2 and 3. Lower numbers are the
        // foreground track, and menuFlags[0] marks it as playing.
        if (sound > 23) st = 2;
        else menuFlags[0] = 1;
        // gameVars[31] is the sound setting. 0 mutes everything. 1 allows sounds up to 25 plus 29
        // and 34. 2 allows only 15 and above, except 22 and 23.
        if (gameVars[31] == 0) return; //音声設定
        if (gameVars[31] == 1) {
            if (sound > 25) {
                if (sound != 34) {
                    if (sound != 29) return;
                }
            }
        }
        if (gameVars[31] == 2) {
            if (sound < 15) return;
        }
        if (gameVars[31] == 2) {
            if (sound == 22) return;
            if (sound == 23) return;
        }
        if (sound == 36) return;
        try {
            String message;
            // these sounds are only logged, not played
            if (sound == 28 || sound == 31 || sound == 37 || sound == 41 || sound == 42
                    || sound == 44 || sound == 46 || sound == 48 || sound == 50 || sound == 52
                    || sound == 54 || sound == 56 || sound == 58 || sound == 59) {
                message = (new StringBuffer("mmf play:")).append(sound).toString();
                System.out.println(message);
                return;
            }
            if (st == 0) {
                soundLoops[0] = loop;
                bestTimes[0] = sound;
                try {
                    // SoundPlayer is zero-based, so sound n plays entry n-1.
                    soundPlayer.play(sound - 1, loop);
                } catch (Exception e) {
                }
            } else {
                if (bestTimes[2] == 36 || bestTimes[3] == 36) if (sound == 36) return;
                // These three effects take both slots at once and set channelIndex to 34, so the
                // next effect goes to slot 2.
                if (sound == 39 || sound == 51 || sound == 53) {
                    bestTimes[2] = sound;
                    bestTimes[3] = sound;
                    channelIndex = 34;
                    try {
                        soundPlayer.play(sound - 1, loop);
                    } catch (Exception e) {
                    }
                    return;
                }
                // Other effects play only once gameVars[4] reaches 16. Below that they are dropped
                // silently.
                if (gameVars[4] >= 16) {
                    if (channelIndex != 2) {
                        try {
                            soundPlayer.play(sound - 1, loop);
                            bestTimes[2] = sound;
                            channelIndex = 2;
                        } catch (Exception exception2) {
                            System.out.println((new StringBuffer("mPlayErr[2]:")).append(exception2.toString()).toString());
                        }
                        return;
                    }
                    // Only reached when the last effect used slot 2, so effects alternate between
                    // slots 2 and 3.
                    if (channelIndex != 3) {
                        try {
                            soundPlayer.play(sound - 1, loop);
                            bestTimes[3] = sound;
                            channelIndex = 3;
                        } catch (Exception exception3) {
                            System.out.println((new StringBuffer("mPlayErr[3]:")).append(exception3.toString()).toString());
                        }
                        return;
                    }
                }
            }
        } catch (Exception exception) {
            System.out.println((new StringBuffer("mPlay error:")).append(sound).append(" ").append(exception.toString()).toString());
            return;
        }
    }

    private void stopSounds() {
        try {
            SoundPlayer.stopMidi();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        menuFlags[0] = 0;
        menuFlags[1] = 0;
        // 999 marks a slot as holding no sound, and it matches no real sound number.
        bestTimes[0] = 999;
        bestTimes[1] = 999;
        menuFlags[2] = 0;
        menuFlags[3] = 0;
        bestTimes[2] = 999;
        bestTimes[3] = 999;
    }

    private void stopPlayback(int arg) {
        try {
            // MIDI is stopped only when an effect slot holds sound 32. menuFlags[1] is cleared
            // either way.
            if (bestTimes[2] == 32) {
                SoundPlayer.stopMidi();
            }
            if (bestTimes[3] == 32) {
                SoundPlayer.stopMidi();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            //mStoperr1
            String res = exception.toString();
            System.out.println((new StringBuffer("mStoperr1:")).append(res).toString());
        }
        menuFlags[1] = 0;
    }

    private void saveRecord(int tmp, int data) {
        try {
            RecordStore rs = RecordStore.openRecordStore(
                    "rockman5", false
            );
            String res = Integer.toString(data);
            byte buff[] = res.getBytes();
            if (tmp == 0) tmp = 1;
            // The record id is the offset divided by 4, so offsets 36..52 land in records 9..13.
            // The store is opened without create, so it must already exist. Any failure ends the
            // MIDlet.
            rs.setRecord(tmp / 4, buff, 0, buff.length);
            rs.closeRecordStore();
            System.out.println((new StringBuffer("保存完了:")).append(tmp).toString());
        } catch (Exception exception) {
            exception.printStackTrace();
            midlet.notifyDestroyed();
        }
    }

    private int loadRecord(int num) {
        int res = 0;
        try {
            if (num == 0) num = 1;
            RecordStore rs = RecordStore.openRecordStore("rockman5", false);
            // Records hold decimal text written by Integer.toString, so parseInt reads them back.
            // After a failure, 0 is returned while the MIDlet is being destroyed.
            byte kiroku[] = rs.getRecord(num / 4);
            String str = new String(kiroku);
            res = Integer.parseInt(str);
            rs.closeRecordStore();
        } catch (Exception exception) {
            exception.printStackTrace();
            midlet.notifyDestroyed();
        }
        return res;
    }


    private void saveGameData() {
        try {
            RecordStore rs = RecordStore.openRecordStore("rockman5", false);
            for (int cnt = 0; cnt < 38; cnt++) {
                String res = Integer.toString(gameVars[cnt + 200]);
                byte buff[] = res.getBytes();
                // gameVars[200..237] go to records 56..93, since 224 / 4 = 56.
                rs.setRecord((224) / 4 + cnt, buff, 0, buff.length);
            }
            rs.closeRecordStore();
        } catch (Exception exception) {
            exception.printStackTrace();
            midlet.notifyDestroyed();
        }
    }
    // -----------------------------

    protected final void keyPressed(int arg0) {
        // Phase 606 hands raw key codes to the prompt screen and skips the game's bitmask.
        if (gameVars[4] == 606) {
            keyHandler.pressKey(arg0);
            return;
        }
        if (arg0 == 0) return;
        int input = 0;
        switch (arg0) {
            case KEY_NUM1: // '1'
                input = 49;
                break;

            case KEY_NUM3: // '3'
                input = 51;
                break;

            case KEY_NUM5: // '5'
                input = 53;
                break;

            case KEY_NUM7: // '7'
                input = 55;
                break;

            case KEY_NUM9: // '9'
                input = 57;
                break;

            case KEY_NUM2: // '2'
                input = 1;
                break;

            case KEY_NUM4: // '4'
                input = 2;
                break;

            case KEY_NUM8: // '8'
                input = 6;
                break;

            case KEY_NUM6: // '6'
                input = 5;
                break;

            case KEY_STAR: // '*'
                input = 42;
                break;

            case KEY_POUND: // '#'
                input = 35;
                break;

            case KEY_NUM0: // '0'
                input = 48;
                break;

            case -6: // left soft key
                input = 60;
                break;

            case -7: // right soft key
                input = 61;
                break;

            default:
                switch (getGameAction(arg0)) {
                    case Canvas.UP: // '\001'
                        input = 1;
                        break;

                    case Canvas.LEFT: // '\002'
                        input = 2;
                        break;

                    case Canvas.RIGHT: // '\005'
                        input = 5;
                        break;

                    case Canvas.DOWN: // '\006'
                        input = 6;
                        break;

                    case Canvas.FIRE: // '\b'
                        input = 8;
                        break;
                }
                break;
        }
        if (input == 49) {
            frameTime |= 4L;
            // Key 1 also holds bit 2 (left) and bit 48 (key 0), so 1 acts as left plus 0; key 3
            // below does the same with bit 5 (right). Releasing 1 or 3 clears those shared bits
            // even if 4, 6 or 0 is still down.
            frameTime |= 0x1000000000000L;
        }
        if (input == 51) {
            frameTime |= 0x20L;
            frameTime |= 0x1000000000000L;
        }
        // frameTime is a held-key bitmask with bit n set for input code n. Codes go up to 61, so
        // they fit a long. An unmapped key leaves input at 0 and sets bit 0.
        frameTime |= 1L << input;
    }

    protected final void keyReleased(int arg0) {
        if (gameVars[4] == 606) {
            keyHandler.releaseKey(arg0);
            return;
        }
        if (arg0 == 0) return;
        int input = 0;
        switch (arg0) {
            case KEY_NUM1: // '1'
                input = 49;
                break;

            case KEY_NUM3: // '3'
                input = 51;
                break;

            case KEY_NUM5: // '5'
                input = 53;
                break;

            case KEY_NUM7: // '7'
                input = 55;
                break;

            case KEY_NUM9: // '9'
                input = 57;
                break;

            case KEY_NUM2: // '2'
                input = 1;
                break;

            case KEY_NUM4: // '4'
                input = 2;
                break;

            case KEY_NUM8: // '8'
                input = 6;
                break;

            case KEY_NUM6: // '6'
                input = 5;
                break;

            case KEY_STAR: // '*'
                input = 42;
                break;

            case KEY_POUND: // '#'
                input = 35;
                break;

            case KEY_NUM0: // '0'
                input = 48;
                break;

            case -6: // left soft key
                input = 60;
                break;

            case -7: // right soft key
                input = 61;
                break;

            default:
                switch (getGameAction(arg0)) {
                    case 1: // '\001'
                        input = 1;
                        break;

                    case 2: // '\002'
                        input = 2;
                        break;

                    case 5: // '\005'
                        input = 5;
                        break;

                    case 6: // '\006'
                        input = 6;
                        break;

                    case 8: // '\b'
                        input = 8;
                        break;
                }
                break;
        }
        if (input == 49) {
            frameTime &= ~4L;
            frameTime &= ~0x1000000000000L;
        }
        if (input == 51) {
            frameTime &= ~0x20L;
            frameTime &= ~0x1000000000000L;
        }
        frameTime &= ~(1L << input);
    }

    protected final void hideNotify() {
        if (gameVars[4] == 605) return;
        if (gameVars[4] == 606) return;
        // The early returns keep pendingPhase from being overwritten with 605 when the canvas is
        // hidden twice or while the prompt is up.
        pendingPhase = gameVars[4];
        gameVars[4] = 605;
        stopSounds();
    }

    // PromptListener callbacks
    public final void onCancel() {
        // When frameCounter is 16, cancelling returns to phase 16 with gameVars[7] reset.
        // Otherwise it goes to phase 180, like submit and confirm.
        if (frameCounter == 16) {
            gameVars[7] = 0;
            gameVars[4] = 16;
        } else {
            gameVars[4] = 180;
        }
    }

    public final void onDecline() {
        if (frameCounter == 16) {
            gameVars[7] = 0;
            gameVars[4] = 16;
        } else {
            gameVars[4] = 180;
        }
    }

    public final void onSubmit() {
        gameVars[4] = 180;
    }

    public final void onConfirm() {
        gameVars[4] = 180;
    }

}
