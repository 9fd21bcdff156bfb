/*
 * Keeps a vertical list of items, works out from firstVisible how many fit in the available
 * height, and moves the focus and that window in response to key codes. handleCommand turns a key
 * into focus movement, into choice cycling on the focused item, or into a picked item. processKey
 * then falls back to the ok or back item, tells the listener, and opens the item's Menu for type
 * 3. updateLabels derives both soft-key labels, which paint draws with the scroll arrows and the
 * visible items. Until layout runs, focusIndex and visibleCount stay at -1.
 */
import java.util.Vector;

public class Menu {

    public int        itemAnchor;
    public int        originX;
    public int        originY;
    public Vector   items;
    public MenuItem focused;
    public MenuItem okItem;
    public MenuItem backItem;
    public boolean  wrapFirst;
    public boolean  wrapLast;
    public GameMain listener;
    public int      width;
    public int      height;
    /**
     * Bits read here: 2 draws every item in state 2, 32 lets focus search past the window to
     * either end, 256 stops wrap-around, 512 shows all items at once, 8192 hides ok labels and
     * ignores key 14.
     */
    public int flags;
    private boolean visible;
    public  int    focusIndex;
    private int    firstVisible;
    private int    visibleCount;
    private String leftLabel;
    private String rightLabel;
    private Image2  icon;
    /**
     * When positive it replaces height as the space the items may fill.
     */
    public int      limitHeight;

    public Menu() {
    }

    public Menu(int width, int height) {
        this.itemAnchor   = 17;
        this.originX      = 0;
        this.originY      = 0;
        this.items        = new Vector();
        this.visible      = true;
        this.focusIndex   = -1;
        this.visibleCount = -1;
        this.limitHeight  = -1;
        this.width  = width;
        this.height = height;
    }

    /**
     * Sets the item's index to its list position; addText adds its lines without doing this.
     */
    public final MenuItem add(MenuItem item) {
        item.index = (short)this.items.size();
        this.items.addElement(item);
        return item;
    }

    public final MenuItem getLastItem() {
        return (MenuItem)this.items.elementAt(this.items.size() - 1);
    }

    public final MenuItem getItem(int index) {
        return (MenuItem)this.items.elementAt(index);
    }

    /**
     * Splits on newlines first, then wraps each piece to the menu width, adding one type-1 item
     * per line. For example "ab\ncd" gives pieces "ab" and "cd"; a trailing newline adds nothing,
     * and empty text gives one blank line.
     */
    public final void addText(String text, int state) {
        MenuItem item;
        if(text.length() == 0) {
            (item = new MenuItem(1, " ")).state   = (byte)state;
            item.spacing = 3;
            this.items.addElement(item);
        } else {
            int start = 0;
            int end;
            if((end = text.indexOf("\n")) < 0) end = text.length();

            while(start < text.length()) {
                String[] lines = wrapText(text.substring(start, end), this.width);

                for(int line = 0; line < lines.length; ++line) {
                    (item = new MenuItem(1, lines[line])).state   = (byte)state;
                    item.spacing = 3;
                    this.items.addElement(item);
                }

                start = end + 1;
                if((end = text.indexOf("\n", start)) < 0) end = text.length();
            }
        }

    }

    public final void layout() {
        this.firstVisible = 0;
        this.focusIndex   = -1;
        int count = this.items.size();

        MenuItem item;
        for(int index = 0; index < count; ++index) if((item = (MenuItem)this.items.elementAt(index)).type == 0) item.state = item.defaultState;

        this.computeVisibleCount();
        int limit = Math.min(this.visibleCount, this.items.size());

        do
            if(++this.focusIndex >= limit) break;
        while(!(item = (MenuItem)this.items.elementAt(this.focusIndex)).isSelectable());

        // If nothing visible is selectable, the loop leaves focusIndex at limit, so the last
        // visible item is focused anyway; with no items it ends at -1 and focused keeps its old
        // value.
        if(this.focusIndex == limit) this.focusIndex = limit - 1;

        if(this.focusIndex >= 0) this.focused = (MenuItem)this.items.elementAt(this.focusIndex);

        this.updateLabels();
    }

    /**
     * Spacing is added after each item but not checked for the last one: with height 50 and items
     * 20 high with spacing 3, bottoms are 20 and 43, and the third would end at 66, so two fit.
     */
    private void computeVisibleCount() {
        int maxHeight = this.height;
        if(this.limitHeight > 0) maxHeight = this.limitHeight;

        if((this.flags & 512) != 0) {
            this.firstVisible = 0;
            this.visibleCount = this.items.size();
        } else {
            int usedHeight = 0;
            int count = this.items.size();
            int index = this.firstVisible;
            if(!this.items.isEmpty()) {
                while(index < count) {
                    MenuItem item = (MenuItem)this.items.elementAt(index);
                    int bottom;
                    if((bottom = usedHeight + item.measure()) > maxHeight) break;

                    usedHeight = bottom + item.spacing;
                    ++index;
                }
            }

            this.visibleCount = index - this.firstVisible;
        }
    }

    private void moveFocus(boolean up) {
        if(this.items.isEmpty()) return;
        if(up) {
            int lowest;
            // lowest is the item just above the window, or the top of the list with flag 32.
            if((lowest = Math.max(0, this.firstVisible - 1)) != 0 && (this.flags & 32) != 0) lowest = 0;
            if(this.focusIndex == lowest && (this.flags & 256) == 0) {
                this.focusIndex = this.items.size() - 1;
                this.focused    = (MenuItem)this.items.elementAt(this.focusIndex);
                // Wrapping to the end shows the last visibleCount items, using the count from the
                // old window.
                this.firstVisible = this.items.size() - this.visibleCount;
                this.computeVisibleCount();
                this.updateLabels();
                return;
            }

            MenuItem item;
            do {
                if(this.focusIndex <= lowest) break;
                item = (MenuItem) this.items.elementAt(--this.focusIndex);
            } while (!item.isSelectable());

            if(this.focusIndex < this.firstVisible) {
                this.firstVisible = this.focusIndex;
                this.computeVisibleCount();
            }
        } else {
            int lastVisible;
            // highest is the item just below the window, clamped to the last item, or the last
            // item itself with flag 32 when one lies below.
            int highest = (lastVisible = this.firstVisible + this.visibleCount - 1) + 1;
            if((highest = Math.min(this.items.size() - 1, highest)) != lastVisible && (this.flags & 32) != 0) highest = this.items.size() - 1;
            if(this.focusIndex == highest && (this.flags & 256) == 0) {
                this.focusIndex = 0;
                this.focused    = (MenuItem)this.items.elementAt(this.focusIndex);
                this.firstVisible = 0;
                this.computeVisibleCount();
                this.updateLabels();
                return;
            }

            MenuItem item;
            do {
                if(this.focusIndex >= highest) break;
                item = (MenuItem) this.items.elementAt(++this.focusIndex);
            } while (!item.isSelectable());

            while(this.focusIndex > lastVisible) {
                ++this.firstVisible;
                this.computeVisibleCount();
                lastVisible = this.firstVisible + this.visibleCount - 1;
            }
        }

        this.focused = (MenuItem)this.items.elementAt(this.focusIndex);
        this.updateLabels();
    }

    /** Shows changed soft keys or focus; the focus itself is kept. */
    public final void refresh() {
        this.updateLabels();
    }

    /**
     * The right label always comes from backItem; the left comes from okItem or the focused item,
     * falling back to labelOf(okItem).
     */
    public final void updateLabels() {
        this.leftLabel  = null;
        this.rightLabel = null;
        if(this.focused != null && (this.flags & 8192) == 0) {
            if(this.okItem != null && this.okItem.type == 4) {
                this.leftLabel = GameMain.tableStrings[0][15];
                // While icon is non-null, paintLabels draws it instead of the left text.
                this.icon      = (Image2)this.okItem.data;
            } else if(this.okItem != null && this.okItem.type == 1) {
                this.leftLabel = (String)this.okItem.data;
            } else if(this.focused.type == 0) {
                if((this.focused.kind == 4 || this.focused.kind == 1 || this.focused.kind == 3) && this.focused.id == -1) {
                    this.leftLabel = GameMain.tableStrings[0][16];
                } else if(this.focused.kind == 5 || this.focused.kind == 6 || this.focused.kind == 7) {
                    this.leftLabel = GameMain.tableStrings[0][33];
                }
            }
        }

        if(this.leftLabel == null) this.leftLabel = labelOf(this.okItem);

        if(this.rightLabel == null) this.rightLabel = labelOf(this.backItem);

    }

    /**
     * Returns null for a null item or any type and kind not listed, leaving that side blank.
     */
    private static String labelOf(MenuItem item) {
        if(item != null) {
            if(item.type == 0) {
                if(item.kind == 4) return (String)item.data;

                if(item.kind == 2) return item.label();

                if(item.kind == 3) return GameMain.tableStrings[0][item.value];
            } else if(item.type == 3) return GameMain.tableStrings[0][item.value];
        }

        return null;
    }

    public final void handleCommand(int key) {
        MenuItem target = null;
        // Key 13 picks the first item whose value is 34 or 5, or has 5 in its upper 16 bits, and
        // then acts as key 15.
        if(key == 13) {
            if(this.items != null) {
                for(int index = 0; index < this.items.size(); ++index) {
                    MenuItem item;
                    if((item = (MenuItem)this.items.elementAt(index)).value == 34 || item.value == 5 || (item.value >> 16) == 5) {
                        target = item;
                        break;
                    }
                }
            }

            key = 15;
        }

        if(key == 18 || key == 9) {
            this.moveFocus(false);
        } else if(key == 17 || key == 3) {
            this.moveFocus(true);
        } else if(this.focused != null && this.focused.type == 0 && ((key == 16 ? 1 : 0) | (key == 6 ? 1 : 0) | (key == 19 || key == 20 ? 1 : 0) | (key == 14 && (this.flags & 8192) == 0 ? 1 : 0)) != 0) {
            target = this.focused;
            int length;
            if(this.focused.type == 0 && (this.focused.kind == 6 || this.focused.kind == 7 || this.focused.kind == 5)) {
                if(this.focused.kind == 6) {
                    // Kind 6 keeps its choices in an int array, kinds 5 and 7 in an object array;
                    // index holds the current choice.
                    length = ((int[])this.focused.data).length;
                } else {
                    length = ((Object[])this.focused.data).length;
                }

                // Cycle through the item's choices
                if(key == 19) {
                    // Key 19 steps back and any other key forward, both wrapping: with 3 choices,
                    // index 2 goes forward to 0 and index 0 back to 2.
                    if(--this.focused.index < 0) this.focused.index = (short)(length - 1);
                } else if(++this.focused.index == length) this.focused.index = 0;
            } else if(key == 19 || key == 20) {
                target = null;
            }
        }

        this.processKey(target, key);
    }

    /**
     * With no item chosen, keys 14, 16 and 6 fall back to okItem and key 15 to backItem; the
     * listener hears of the item before a type-3 item opens its Menu.
     */
    protected final void processKey(MenuItem item, int key) {
        if(key == 13) key = 15;

        if(item == null && (key == 14 || key == 16 || key == 6) && this.okItem != null) item = this.okItem;

        if(item == null && key == 15 && this.backItem != null) item = this.backItem;

        if(item != null) {
            if(this.listener != null) this.listener.onItemSelected(item, this);

            if(item.type == 3) GameMain.instance.showScreen((Menu)item.data);

        }
    }

    protected final void paintLabels(Graphics2 graphics) {
        if(this.visible && (this.leftLabel != null || this.rightLabel != null)) {
            int leftX = -graphics.graphics.getTranslateX() + 1;
            int rightX = -graphics.graphics.getTranslateX() + GameMain.screenWidth - 1;
            if(this.icon != null) {
                int iconY = GameMain.screenHeight + 1 - this.icon.image.getHeight();
                graphics.drawImage(this.icon, leftX, iconY, 36);
            } else if(this.leftLabel != null) Font2.drawString(1, this.leftLabel, leftX, GameMain.screenHeight - 1, 36);

            if(this.rightLabel != null) Font2.drawString(1, this.rightLabel, rightX, GameMain.screenHeight - 1, 40);

        }
    }

    public final void paint(Graphics2 graphics) {
        this.paintLabels(graphics);
        boolean hasMore = this.firstVisible + this.visibleCount < this.items.size();
        boolean hasPrevious = this.firstVisible > 0;
        GameMain.instance.paintScrollArrows(this, hasMore, hasPrevious, this.wrapFirst, this.wrapLast);
        graphics.translate(this.originX, this.originY);
        int remaining = this.visibleCount;

        for(int index = this.firstVisible; index < this.items.size(); ++index) {
            MenuItem item;
            if((item = (MenuItem)this.items.elementAt(index)).type == 0 || item.type == 9) {
                // For type 0 and 9 items, flag 2 forces state 2; otherwise the focused one gets
                // focusedState and the rest defaultState.
                if(index != this.focusIndex) if ((this.flags & 2) != 0) item.state = 2; else item.state = item.defaultState;
                else if((this.flags & 2) != 0) item.state = 2; else item.state = item.focusedState;
            }

            int clipX = -graphics.graphics.getTranslateX();
            graphics.setClip(clipX, -graphics.graphics.getTranslateY(), GameMain.screenWidth, GameMain.screenHeight);
            if(item.kind == 8) {
                Sprite sprite = (Sprite)item.data;
                // value packs two frame numbers, the low byte when not focused and the next byte
                // when focused; 0x0302 gives 2 and 3.
                int normalFrame = item.value & 255;
                int focusedFrame = (item.value >> 8) & 255;
                sprite.setAnim(index == this.focusIndex?focusedFrame : normalFrame);
            }

            if(item.highlighted) graphics.translate(this.originX - graphics.graphics.getTranslateX(), this.originY - graphics.graphics.getTranslateY());
            if(this.listener != null) this.listener.paintItem(this, item, this.itemAnchor);
            else item.paint(graphics, this.itemAnchor, item == this.focused);

            switch(item.kind) {
                case 8:
                    Sprite sprite = (Sprite)item.data;
                    sprite.update();
                    break;
                case 9:
                    break;
                default:
                    // Other items move the drawing point down by their height plus spacing; kinds
                    // 8 and 9 leave it in place.
                    graphics.translate(0, item.spacing + item.measure());
            }

            // Stops after visibleCount items; if that count is 0 the countdown skips past zero and
            // every remaining item is drawn.
            if(--remaining == 0) return;
        }

    }

    public static String[] wrapText(String text, int maxWidth) {
        text = text.replace('|', '\n');
        return Config.splitLines(text, maxWidth, Main.fonts[0], '\n');
    }
}
