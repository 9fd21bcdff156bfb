/**
 * An animated sprite composed of frames and sequences.
 */
public final class Sprite {

    // --- State fields ---
    public int spriteId;

    // Frame and sequence data
    private long[][] frameMasks;
    /**
     * Each fragment's id is two big-endian bytes. Bit 0x8000 flips that fragment horizontally, and
     * the id is masked with 0x7fff before it indexes fragmentData. A frame is therefore 5 + 4 *
     * fragmentCount bytes long.
     */
    private byte[][] frames; // each byte array: [flags, minX, minY, maxX, maxY], then 4 bytes per fragment (x, y, fragment id)
    /**
     * Holds four shorts per frame (minX, minY, maxX, maxY), filled by computeFrameBounds from
     * fragment offsets and sizes. The size getters read the header bytes in frames instead.
     */
    private short[] frameBounds;
    /**
     * Each sequence starts with three header shorts: type at 0, loop limit at 1 and a third header
     * value at 2. Entries follow from index 3. An entry is 4 shorts (ticks, dx, dy, frame), or 2
     * shorts (ticks, frame) when the type is 4.
     */
    private short[][] sequences;


    // Rendering state
    public int x;
    public int y;
    private byte mode;
    public boolean visible = true;
    /**
     * A value of -1 draws every fragment. A value of 0 or more selects a fragment mask from
     * frameMasks[frameIndex] when that row has such an entry.
     */
    public byte palette = -1;

    /**
     * When nonzero, getMinX and getMaxX report negated X bounds. paint flips fragment placement,
     * but only for frames whose flag bits 0-1 equal 2.
     */
    public byte mirrored = 0;

    // Animation state
    private short frameIndex = 0;
    /**
     * A value of -1 means no sequence is selected, and update does nothing.
     */
    public short sequenceIndex = -1;
    /**
     * Index of the next entry in the current sequence. 3 is the first entry, and -1 means playback
     * has stopped or never started.
     */
    private short sequencePos = -1;
    /**
     * Ticks left on the current entry. update decrements it and moves to the next entry when it
     * reaches -1.
     */
    private short frameTicks;
    /**
     * Counts completed passes through the sequence; update compares it with the sequence's loop
     * limit.
     */
    private short loopCount;

    // === Static state ===
    static Sprite[] sprites;
    /**
     * acquire only raises a count from 0, so each entry is 0 or 1.
     */
    private static int[] spriteRefCounts;
    /**
     * Indexed by image id. An entry stays null until refreshImages loads it.
     */
    public static Image2[] images;
    /**
     * refreshImages reads the low 7 bits as the number of slots, starting at the image's own, to
     * clear when that image is unloaded.
     */
    private static byte[] imageSlotSpans;
    /**
     * readResources sets this for each image that owns fragments. refreshImages only loads or
     * unloads those images.
     */
    private static boolean[] inUse;
    /**
     * Net number of fragment occurrences in acquired templates that point at each image. One
     * fragment used in three frames adds 3.
     */
    private static int[] imageRefCounts;
    /**
     * Holds five bytes per fragment id: source x, source y, width, height and image id.
     */
    private static byte[] fragmentData;

    // === Public API ===

    public Sprite() {
        super();
    }

    public Sprite(int templateId) {
        // Needs allocateSprites and a filled template slot first. All arrays are shared with the
        // template, not copied.
        copyState(sprites[templateId]);
    }

    /**
     * Re-initialises this sprite from a template.
     */
    public final void setSpriteId(int templateId) {
        copyState(sprites[templateId]);
    }

    /**
     * Copies all state from a template sprite.
     */
    private void copyState(Sprite source) {
        // The array fields are assigned by reference, so this sprite and its template read the
        // same frame, mask and sequence data.
        spriteId = source.spriteId;
        frameMasks = source.frameMasks;
        sequences = source.sequences;
        frames = source.frames;
        frameBounds = source.frameBounds;
        x = source.x;
        y = source.y;
        visible = source.visible;
        palette = source.palette;
        mode = source.mode;
        mirrored = source.mirrored;
        frameIndex = source.frameIndex;
        sequenceIndex = source.sequenceIndex;
        sequencePos = source.sequencePos;
        frameTicks = source.frameTicks;
        loopCount = source.loopCount;
    }

    /**
     * Renders this sprite at position (x, y).
     * Iterates all fragments based on palette mask bits.
     */
    public final void paint(int baseX, int baseY) {
        if (!visible) return;
        if (frameIndex == -1) return;

        final int drawX = baseX + x;
        final int drawY = baseY + y;

        final byte[] frameData = frames[frameIndex];
        int mirrorAdjust = 0;
        // Mirroring applies only when the frame's low two flag bits equal 2 and mirrored is set.
        // mirrorAdjust == 2 means the fragment is drawn flipped.
        if ((frameData[0] & 3) == 2 && mirrored != 0) {
            mirrorAdjust = 2;
        }

        // All bits set draws every fragment. The mask is shifted right arithmetically once per
        // fragment, so a mask with bit 63 set also draws fragments past the 64th, and one with bit
        // 63 clear skips them.
        long fragmentMask = -1L;
        // All four checks must pass. Otherwise, including when palette is too large for this
        // frame, the all-fragments mask stays.
        if (palette >= 0 && frameMasks != null &&
                frameMasks[frameIndex] != null && palette < frameMasks[frameIndex].length) {
            fragmentMask = frameMasks[frameIndex][palette];
        }

        final Graphics2 g = Main.getGraphics2();

        // Skips the five header bytes (flags, minX, minY, maxX, maxY).
        int i = 5;
        while (i < frameData.length) {
            // Keeps the mask before shifting; its low bit decides whether the current fragment is
            // drawn.
            final long maskBit = fragmentMask;
            if ((fragmentMask & 1L) == 0L) {
                // A masked-out fragment still consumes its 4 bytes so the next fragment stays
                // aligned.
                i += 4;
                fragmentMask = maskBit >> 1;
            } else {
                final int dx = frameData[i++];
                final byte dy = frameData[i++];
                // Example: bytes 0x80 and 0x05 give 0x8005, which is fragment 5 with the flip bit
                // set.
                int combinedId = (frameData[i++] & 0xff) << 8 | (frameData[i++] & 0xff);
                if ((combinedId & 0x8000) != 0) {
                    combinedId &= 0x7fff;
                    // The toggle is not undone after this fragment, so it carries into the
                    // following fragments drawn in the same call.
                    mirrorAdjust = (mirrorAdjust == 2) ? 0 : 2;
                }

                // Each fragment record in fragmentData is 5 bytes; see the fragmentData field.
                final int offsetIndex = combinedId * 5;
                final int sx = fragmentData[offsetIndex] & 0xff;
                final int sy = fragmentData[offsetIndex + 1] & 0xff;
                final int w = fragmentData[offsetIndex + 2] & 0xff;
                final int h = fragmentData[offsetIndex + 3] & 0xff;
                int imageId = fragmentData[offsetIndex + 4] & 0xff;
                // These sprites draw their fragments from a fixed image
                if (spriteId == 15 || spriteId == 16) {
                    imageId = 18;
                } else if (spriteId == 17 || spriteId == 18) {
                    imageId = 19;
                } else if (spriteId == 19 || spriteId == 20) {
                    imageId = 20;
                } else if (spriteId == 22 || spriteId == 23) {
                    imageId = 22;
                } else if (spriteId == 24 || spriteId == 25) {
                    imageId = 23;
                } else if (spriteId == 26 || spriteId == 27) {
                    imageId = 24;
                } else if (spriteId == 29 || spriteId == 30) {
                    imageId = 26;
                } else if (spriteId == 31 || spriteId == 32) {
                    imageId = 27;
                } else if (spriteId == 33 || spriteId == 34) {
                    imageId = 28;
                } else if (spriteId == 36 || spriteId == 37) {
                    imageId = 30;
                } else if (spriteId == 38 || spriteId == 39) {
                    imageId = 31;
                } else if (spriteId == 40 || spriteId == 41) {
                    imageId = 32;
                } else if (spriteId == 43 || spriteId == 44) {
                    imageId = 34;
                } else if (spriteId == 45 || spriteId == 46) {
                    imageId = 35;
                } else if (spriteId == 47 || spriteId == 48) {
                    imageId = 36;
                } else if (spriteId == 50 || spriteId == 51) {
                    imageId = 38;
                } else if (spriteId == 52 || spriteId == 53) {
                    imageId = 39;
                } else if (spriteId == 54 || spriteId == 2055) {
                    imageId = 40;
                }

                final Image2 sprImg = images[imageId];
                int finalDx = dx;
                if (mirrorAdjust == 2) {
                    // Reflects the fragment about the sprite origin. With dx 3 and w 10, the span
                    // 3..13 becomes -13..-3.
                    finalDx = -dx - w;
                }
                final int finalX = finalDx + drawX;
                final int finalY = dy + drawY;
                // The current clip is saved so it can be restored once the fragment is drawn.
                final int clipX = g.graphics.getClipX();
                final int clipY = g.graphics.getClipY();
                final int clipW = g.graphics.getClipWidth();
                final int clipH = g.graphics.getClipHeight();
                // Clips to the fragment's w by h rectangle. The whole image is then drawn shifted
                // by (sx, sy), so only that source region shows at finalX, finalY.
                g.setClip(finalX, finalY, w, h);
                g.drawImage(sprImg, finalX - sx, finalY - sy, 20);
                g.setClip(clipX, clipY, clipW, clipH);
                fragmentMask = maskBit >> 1;
            }
        }
    }

    /**
     * Advances the animation by one game tick.
     */
    public final void update() {
        if (sequenceIndex != -1) {
            if (sequencePos != -1) {
                final short[] seq = sequences[sequenceIndex];
                if (seq != null) {
                    // Decrementing to -1 ends the current entry, and the loop reads entries until
                    // one has ticks left. An entry with 0 ticks is passed over within the same
                    // call, and its offset is never added.
                    while (--frameTicks == -1) {
                        if (sequencePos == seq.length) {
                            // A loop limit of 0 or less repeats forever. With a limit of 2, the
                            // first end raises loopCount to 1 and restarts, and the second raises
                            // it to 2 and stops.
                            if (++loopCount < seq[1] || seq[1] <= 0) {
                                // Resetting frameTicks to 0 lets the loop read the first entry
                                // again within this same tick.
                                sequencePos = 3;
                                frameTicks = 0;
                            } else {
                                // frameIndex keeps the last entry's frame. The current screen is
                                // notified if there is one, otherwise the game instance.
                                sequencePos = -1;
                                final RaceGameCanvas screen = GameMain.currentScreen;
                                if (screen != null) {
                                    screen.onSprite(this);
                                } else if (GameMain.instance != null) {
                                    GameMain.instance.onSprite(this, sequenceIndex);
                                }
                                // Returning here skips the offset step for the tick on which
                                // playback ends.
                                return;
                            }
                        } else {
                            frameTicks = seq[sequencePos++];
                            // Type-4 entries have no dx and dy, so the two offset slots are
                            // skipped only for other types.
                            if (seq[0] != 4) {
                                sequencePos++;
                                sequencePos++;
                            }
                            frameIndex = seq[sequencePos++];
                        }
                    }
                    // The per-entry offset accumulates into x/y on every tick the
                    // entry stays current, not just once. With a duration of 3 and dx 2, the
                    // sprite moves 8 pixels over the entry's 4 ticks.
                    if (seq[0] != 4) {
                        // sequencePos now points just past the current entry, so -3 and -2 address
                        // its dx and dy.
                        final short offsetX2 = seq[sequencePos - 3];
                        final short offsetY2 = seq[sequencePos - 2];
                        x += offsetX2;
                        y += offsetY2;
                    }
                }
            }
        }
    }

    public final boolean isActive() {
        // True only while a sequence is selected and playing. Finished playback sets sequencePos
        // to -1, and a sprite that never started has -1 too.
        return sequenceIndex >= 0 && sequencePos > 0;
    }

    /**
     * Selects an animation sequence for playback from its first frame.
     */
    public final void setAnim(int seqIndex) {
        // Calling again with the running sequence does not restart it or reset loopCount. A
        // different sequence, or a stopped one, restarts from the first entry.
        if (sequenceIndex != seqIndex || sequencePos == -1) {
            sequenceIndex = (short) seqIndex;
            // frameIndex is not changed here; the first entry's frame is loaded on the next
            // update.
            sequencePos = 3;
            frameTicks = 0;
            loopCount = 0;
        }
    }

    /**
     * Jumps to a specific frame number within the given sequence.
     */
    public final void setFrame(int seqIndex, int frameNumber) {
        int pos;
        final short[] seq = sequences[seqIndex];
        if (seq[0] != 4) {
            // Type other than 4: frame 2 gives 11, then 14, the frame slot of the entry at 11..14.
            // Type 4: frame 2 gives 5, then 8, the frame slot of the entry at 7..8.
            pos = frameNumber * 4 + 3;
        } else {
            pos = frameNumber * 2 + 1;
        }
        pos += 3;
        frameIndex = seq[pos];
        // Points just past the chosen entry, as update leaves it. sequenceIndex and frameTicks
        // stay as they were, so update continues in sequenceIndex from this position.
        sequencePos = (short) (pos + 1);
    }

    /**
     * Returns the current frame index within the active sequence.
     * Returns -1 if no animation is active.
     */
    public final int getFrameNumber() {
        if (!isActive()) {
            return -1;
        }

        int x;
        final short[] seq = sequences[sequenceIndex];
        if (seq[0] != 4) {
            // sequencePos sits one entry past the current one. Position 15 gives (15-3)/4 = 3, and
            // the result is 2.
            x = (sequencePos - 3) / 4;
        } else {
            x = (sequencePos - 3) / 2;
        }
        return x - 1;
    }

    public final int getSequenceCount() {
        return sequences.length;
    }

    public final int getFrameCount() {
        final short seqIdx = sequenceIndex;
        if (seqIdx >= 0) {
            final short[] seq = sequences[seqIdx];
            // Counts entries. For example, a length of 19 of a type other than 4 gives 16 / 4 = 4.
            final int data = seq.length - 3;
            if (seq[0] == 4) {
                return (data) / 2;
            } else {
                return (data) / 4;
            }
        }
        return 0;
    }

    public final int getWidth() {
        // Taken from the current frame's header bytes, with mirroring applied, not from
        // frameBounds.
        return getMaxX() - getMinX();
    }

    public final int getHeight() {
        return getMaxY() - getMinY();
    }

    private int getMinX() {
        // An out-of-range frame index is logged, and 0 is returned instead of throwing.
        if (frameIndex < 0 || frameIndex >= frames.length) {
            Main.log(new StringBuffer().append("ASSERT: spatne zvolena varianta ").append(frameIndex).toString());
            return 0;
        }
        if (mirrored != 0) {
            // Mirrored X range: a frame spanning -4..10 reports -10..4.
            return -frames[frameIndex][3];
        }
        return frames[frameIndex][1];
    }

    public final int getMinY() {
        if (frameIndex < 0 || frameIndex >= frames.length) {
            Main.log(new StringBuffer().append("ASSERT: spatne zvolena varianta ").append(frameIndex).toString());
            return 0;
        }
        // Y bounds ignore mirroring.
        return frames[frameIndex][2];
    }

    private int getMaxX() {
        if (frameIndex < 0 || frameIndex >= frames.length) {
            Main.log(new StringBuffer().append("ASSERT: spatne zvolena varianta ").append(frameIndex).toString());
            return 0;
        }
        if (mirrored != 0) {
            return -frames[frameIndex][1];
        }
        return frames[frameIndex][3];
    }

    private int getMaxY() {
        if (frameIndex < 0 || frameIndex >= frames.length) {
            Main.log(new StringBuffer().append("ASSERT: spatne zvolena varianta ").append(frameIndex).toString());
            return 0;
        }
        return frames[frameIndex][4];
    }

    /**
     * Allocates the image table for a given number of image IDs.
     */
    public static void allocateImages(int count) {
        // Must run before readResources, which writes inUse. Calling it again discards every
        // loaded image and count.
        images = new Image2[count];
        inUse = new boolean[count];
        imageRefCounts = new int[count];
        imageSlotSpans = new byte[count];
    }

    /**
     * Allocates the sprite template and reference count tables.
     */
    public static void allocateSprites(int count) {
        sprites = new Sprite[count];
        spriteRefCounts = new int[count];
    }

    /**
     * Reads a sprite definition from the given reader.
     */
    public final void readDefinition(DataInput input) {
        final short formatVersion = input.readShort();
        final short minorVersion = input.readShort();
        final long maskFlags = input.readLong();

        // Bit 0 selects the layout with a per-frame header plus masks. Bit 1 makes masks 64-bit
        // longs instead of 32-bit ints.
        boolean hasByteOffsets = (maskFlags & 1L) != 0L;
        boolean hasMask = (maskFlags & 2L) != 0L;

        final int frameCount = input.readShort();
        frames = new byte[frameCount][];

        int frameIdx = 0;
        while (frameIdx < frameCount) {
            final short fragmentCount = input.readShort();
            if (fragmentCount == 0) {
                Main.log(new StringBuffer().append("frame with zero fragments: ").append(frameIdx).toString());
            }

            // Example: 3 fragments give 5 + 12 = 17 bytes.
            final byte[] frameData = new byte[5 + (fragmentCount << 2)];

            if (hasByteOffsets) {
                frameData[0] = (byte) input.readUnsignedByte();
                input.readFully(frameData, 1, 4);
                // frameMasks is created only when some frame has masks. Frames without masks keep
                // a null row, and paint then draws all their fragments.
                final short maskEntries = input.readShort();
                if (maskEntries > 0) {
                    if (frameMasks == null) {
                        frameMasks = new long[frameCount][];
                    }
                    frameMasks[frameIdx] = new long[maskEntries];
                    int maskIdx = 0;
                    while (maskIdx < maskEntries) {
                        if (hasMask) {
                            frameMasks[frameIdx][maskIdx] = input.readLong();
                        } else {
                            // The int is sign-extended, so a value with its top bit set turns on
                            // all upper 32 bits of the mask.
                            frameMasks[frameIdx][maskIdx] = input.readInt();
                        }
                        maskIdx++;
                    }
                }
                if (fragmentCount > 0) {
                    input.readFully(frameData, 5, frameData.length - 5);
                }
            } else {
                // Without flag bit 0, the header bytes and fragments are read as one block, and no
                // masks are read.
                input.readFully(frameData);
            }

            frames[frameIdx] = frameData;
            frameIdx++;
        }

        sequences = new short[input.readShort()][];
        int seqIdx = 0;
        while (seqIdx < sequences.length) {
            // the entry count precedes the sequence type in the stream
            final short entryCount = input.readShort();
            final byte sequenceType = input.readByte();
            // Example: 5 entries of type 0 give 5 * 4 + 3 = 23 shorts. The same count of type 4
            // gives 13.
            final int seqLength = entryCount * ((sequenceType == 4) ? 2 : 4) + 3;
            final short[] seqData = new short[seqLength];
            seqData[0] = sequenceType;
            // readByte is signed, so a stored 255 becomes -1, which update treats as loop forever.
            seqData[1] = (short) input.readByte();
            seqData[2] = (short) input.readByte();
            int dataIndex = 3;
            while (dataIndex < seqData.length) {
                seqData[dataIndex++] = input.readShort();
            }
            sequences[seqIdx] = seqData;
            seqIdx++;
        }

        // computeFrameBounds reads fragment sizes from fragmentData, so readResources has to run
        // before this method.
        computeFrameBounds();
    }

    /**
     * Reads fragment resource definitions from the given reader.
     */
    public static void readResources(DataInput input) {
        // The stream gives the total fragment count, then a group count, then for each group a
        // fragment count, an image id byte and 4 bytes per fragment.
        fragmentData = new byte[input.readShort() * 5];
        int fragIdx = 0;
        int imgIdx = input.readShort();

        while (imgIdx > 0) {
            int fragmentCount = input.readShort();
            int imageId = input.readUnsignedByte();
            int fCount = fragmentCount;

            while (fCount > 0) {
                // Fragment ids are positions in read order, numbered without gaps across all
                // groups.
                input.readFully(fragmentData, fragIdx, 4);
                fragIdx += 4;
                // The image id byte is written after each fragment's 4 bytes, as the fifth byte of
                // the record.
                fragmentData[fragIdx++] = (byte) imageId;
                inUse[imageId] = true;
                fCount--;
            }

            imgIdx--;
        }
    }

    /**
     * Acquires a reference to the template for a given sprite ID.
     */
    public static void acquire(int spriteId) {
        // Only a count of 0 is raised, so repeated acquires count once and a single release frees
        // the template's images.
        if (spriteRefCounts[spriteId] == 0) {
            spriteRefCounts[spriteId]++;
            sprites[spriteId].markResources(1);
        }
    }

    /**
     * Releases a reference to the template for a given sprite ID.
     */
    public static void release(int spriteId) {
        // Ids past the table are ignored.
        if (spriteId >= sprites.length) {
            return;
        }
        if (spriteRefCounts[spriteId] > 0) {
            spriteRefCounts[spriteId]--;
            sprites[spriteId].markResources(-1);
        }
    }

    /**
     * Marks all image resources used by this sprite's template for (un)loading.
     */
    private void markResources(int updateFlag) {
        // Counts every fragment occurrence in every frame, masked or not. Acquire with +1 and
        // release with -1 therefore cancel exactly.
        int frameIdx = 0;
        while (frameIdx < frames.length) {
            final byte[] frameData = frames[frameIdx];
            int dataIdx = 5;
            while (dataIdx < frameData.length) {
                // Skips the fragment's x and y bytes.
                dataIdx += 2;
                short combinedId = (short) ((frameData[dataIdx++] & 0xff) << 8);
                combinedId = (short) (combinedId | frameData[dataIdx++] & 0xff);
                if ((combinedId & 0x8000) != 0) {
                    combinedId = (short) (combinedId & 0x7fff);
                }
                // These writes go into the shared fragmentData table. The new image id then holds
                // for that fragment id in later paint, bounds and count work for every sprite that
                // uses it.
                if (spriteId == 15 || spriteId == 16) {
                    fragmentData[combinedId * 5 + 4] = 18;
                } else if (spriteId == 17 || spriteId == 18) {
                    fragmentData[combinedId * 5 + 4] = 19;
                } else if (spriteId == 19 || spriteId == 20) {
                    fragmentData[combinedId * 5 + 4] = 20;
                }
                if (spriteId == 22 || spriteId == 23) {
                    fragmentData[combinedId * 5 + 4] = 22;
                } else if (spriteId == 24 || spriteId == 25) {
                    fragmentData[combinedId * 5 + 4] = 23;
                } else if (spriteId == 26 || spriteId == 27) {
                    fragmentData[combinedId * 5 + 4] = 24;
                }
                if (spriteId == 29 || spriteId == 30) {
                    fragmentData[combinedId * 5 + 4] = 26;
                } else if (spriteId == 31 || spriteId == 32) {
                    fragmentData[combinedId * 5 + 4] = 27;
                } else if (spriteId == 33 || spriteId == 34) {
                    fragmentData[combinedId * 5 + 4] = 28;
                } else if (spriteId == 36 || spriteId == 37) {
                    fragmentData[combinedId * 5 + 4] = 30;
                } else if (spriteId == 38 || spriteId == 39) {
                    fragmentData[combinedId * 5 + 4] = 31;
                } else if (spriteId == 40 || spriteId == 41) {
                    fragmentData[combinedId * 5 + 4] = 32;
                } else if (spriteId == 43 || spriteId == 44) {
                    fragmentData[combinedId * 5 + 4] = 34;
                } else if (spriteId == 45 || spriteId == 46) {
                    fragmentData[combinedId * 5 + 4] = 35;
                } else if (spriteId == 47 || spriteId == 48) {
                    fragmentData[combinedId * 5 + 4] = 36;
                } else if (spriteId == 50 || spriteId == 51) {
                    fragmentData[combinedId * 5 + 4] = 38;
                } else if (spriteId == 52 || spriteId == 53) {
                    fragmentData[combinedId * 5 + 4] = 39;
                } else if (spriteId == 54 || spriteId == 55) {
                    fragmentData[combinedId * 5 + 4] = 40;
                }
                // The slot is read after the override above, so acquire, release and paint all
                // count against the same image.
                final int imageSlot = fragmentData[combinedId * 5 + 4] & 0xff;
                imageRefCounts[imageSlot] += updateFlag;
                // A negative count is logged but kept, so refreshImages will neither load nor
                // unload that image.
                if (imageRefCounts[imageSlot] < 0) {
                    Main.log(new StringBuffer().append("Sprite.markResources: INVALID spriteId=").append(spriteId).append(" refcount[").append(imageSlot).append("]=").append(imageRefCounts[imageSlot]).toString());
                }
            }
            frameIdx++;
        }
    }

    /**
     * Scans image refcounts and loads or unloads image resources as needed.
     */
    public static void refreshImages() {
        // Unloads run in a first pass and loads in a second, so each image's final state follows
        // its count.
        final int imageCount = imageRefCounts.length;

        int imageId = 0;
        while (imageId < imageCount) {
            if (inUse[imageId] && imageRefCounts[imageId] == 0 && images[imageId] != null) {
                images[imageId] = null;
                // Clears the image's own slot plus following slots, as many as the span's low 7
                // bits, then forgets the span.
                final int slotSpan = imageSlotSpans[imageId] & 0x7f;
                imageSlotSpans[imageId] = 0;
                int spanIdx = 0;
                while (spanIdx < slotSpan) {
                    images[imageId + spanIdx] = null;
                    spanIdx++;
                }
            }
            imageId++;
        }

        int loadCount = 0;
        imageId = 0;
        while (imageId < imageCount) {
            if (inUse[imageId] && imageRefCounts[imageId] > 0 && images[imageId] == null) {
                // The file name comes from the id: image 7 loads "/s7.png".
                images[imageId] = Main.loadSprite(new StringBuffer().append("/s").append(imageId).append(".png").toString());
                System.out.println(new StringBuffer().append("i = ").append(imageId).toString());
                ++loadCount;
                // Calls GameMain.tickIfLoading after every fourth load (4, 8, 12, and so on).
                if ((loadCount & 3) == 0) {
                    GameMain.tickIfLoading();
                }
            }
            imageId++;
        }

    }

    /**
     * Copies all state except the sprite ID from another sprite.
     */
    public final void copyFrom(Sprite source) {
        // Keeps this sprite's own spriteId, so paint still applies this sprite's own image
        // override.
        frameMasks = source.frameMasks;
        sequences = source.sequences;
        frames = source.frames;
        frameBounds = source.frameBounds;
        x = source.x;
        y = source.y;
        visible = source.visible;
        palette = source.palette;
        mode = source.mode;
        mirrored = source.mirrored;
        frameIndex = source.frameIndex;
        sequenceIndex = source.sequenceIndex;
        sequencePos = source.sequencePos;
        frameTicks = source.frameTicks;
        loopCount = source.loopCount;
    }

    /**
     * Computes and caches bounding boxes for all frames.
     */
    private void computeFrameBounds() {
        final int frameCount = frames.length;
        // Four shorts per frame, laid out as minX, minY, maxX, maxY.
        final short[] bounds = new short[frameCount * 4];
        int idx = 0;

        int frameIdx = 0;
        while (frameIdx < frameCount) {
            int minX = Integer.MAX_VALUE;
            int minY = Integer.MAX_VALUE;
            // Equals Integer.MIN_VALUE + 1, so any fragment replaces it. A frame with no fragments
            // stores (short) casts of the extremes: -1, -1, 1, 1.
            int maxX = -2147483647;
            int maxY = -2147483647;

            final byte[] frameData = frames[frameIdx];
            int dataIdx = 5;
            while (dataIdx < frameData.length) {
                final byte fragX = frameData[dataIdx];
                final byte fragY = frameData[dataIdx + 1];
                int combinedId = (frameData[dataIdx + 2] & 0xff) << 8 | (frameData[dataIdx + 3] & 0xff);
                if ((combinedId & 0x8000) != 0) {
                    combinedId &= 0x7fff;
                }
                final int offsetIndex = combinedId * 5;
                final int w = fragmentData[offsetIndex + 2] & 0xff;
                final int h = fragmentData[offsetIndex + 3] & 0xff;
                // Fragment offsets are signed bytes, so they range from -128 to 127.
                minX = Math.min(minX, fragX);
                minY = Math.min(minY, fragY);
                maxX = Math.max(maxX, fragX + w);
                maxY = Math.max(maxY, fragY + h);
                dataIdx += 4;
            }

            bounds[idx++] = (short) minX;
            bounds[idx++] = (short) minY;
            bounds[idx++] = (short) maxX;
            bounds[idx++] = (short) maxY;
            frameIdx++;
        }

        frameBounds = bounds;
    }
}
